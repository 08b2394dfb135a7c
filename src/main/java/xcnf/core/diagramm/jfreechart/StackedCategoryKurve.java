/*
 * Supplies the stacked bar renderer for a category curve: the one configured in the curve
 * description for this series when it is a StackedBarRenderer, otherwise a new one without
 * shadows.
 */
package xcnf.core.diagramm.jfreechart;

import org.jfree.chart.renderer.category.StackedBarRenderer;

import xcnf.core.diagramm.KurvenBeschreibung;

public final class StackedCategoryKurve extends CategoryKurve {

    public StackedCategoryKurve(KurvenBeschreibung beschreibung) {
        super(beschreibung);
    }

    @Override
    public StackedBarRenderer getRenderer() {
        KurvenBeschreibung kurveDesc = getKurveBeschreibung();
        if (kurveDesc.getRenderer(getSeries()) instanceof StackedBarRenderer stackedBarRenderer)
            return stackedBarRenderer;

        StackedBarRenderer renderer = new StackedBarRenderer();
        renderer.setShadowVisible(false);
        return renderer;
    }

}
