package xcnf.core.diagramm.jfreechart;

import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYItemRenderer;

import xcnf.core.diagramm.KurvenBeschreibung;

/**
 * Kurve eines Stapeldiagramms: the series of its source are drawn as stacked areas.
 */
public final class StackedXYKurve extends XYKurve {

    public StackedXYKurve(KurvenBeschreibung beschreibung) {
        super(beschreibung);
    }

    /**
     * Reuses the description's renderer only if it already stacks; otherwise a stacked area
     * renderer in the curve's colour is made.
     */
    @Override
    public XYItemRenderer getRenderer() {
        if (getKurveBeschreibung().getRenderer(getSeries()) instanceof StackedXYAreaRenderer2 stackedRenderer) {
            return stackedRenderer;
        }
        // A new renderer is made on every call, and only series 0 gets the colour and legend flag.
        final StackedXYAreaRenderer2 renderer = new StackedXYAreaRenderer2();
        renderer.setSeriesPaint(0, getColor());
        renderer.setSeriesVisibleInLegend(0, getKurveBeschreibung().isLegendVisible());
        return renderer;
    }
}
