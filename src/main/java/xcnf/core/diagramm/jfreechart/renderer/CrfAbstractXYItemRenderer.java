package xcnf.core.diagramm.jfreechart.renderer;

import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;

/**
 * Base of the configurable factories of XY renderers; their renderers show the point values as
 * tool tips.
 */
public abstract class CrfAbstractXYItemRenderer extends CrfAbstractRenderer {

	/**
	 * The return type is narrowed so subclasses hand back XY renderers.
	 */
	@Override
	public abstract AbstractXYItemRenderer createRenderer(int series);

	/**
	 * This overloads the base method instead of overriding it; a call through an AbstractRenderer
	 * reference adds no tool tips.
	 */
	protected void configureRenderer(AbstractXYItemRenderer renderer, int series) throws ConfigurationException {
		super.configureRenderer(renderer, series);
		renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator());
	}
}
