package xcnf.core.diagramm.jfreechart;

import org.jfree.chart.renderer.category.BarRenderer;

/**
 * Bar renderer for curves whose display type has no renderer of its own; bars start at zero.
 */
public class FallbackBarRenderer extends BarRenderer {

    private static final long serialVersionUID = 1L;

    public FallbackBarRenderer() {
        super();
        // The range axis takes in the base, so bars are not cut off above zero.
        setIncludeBaseInRange(true);
    }
}
