package xcnf.core.diagramm.jfreechart.renderer;

import org.jfree.chart.renderer.AbstractRenderer;

/**
 * Creates the renderer of a curve from its configured settings.
 */
public interface ConfigurableRendererFactory {

	/**
	 * @param series the series the renderer is set up for
	 */
	AbstractRenderer createRenderer(int series);
}
