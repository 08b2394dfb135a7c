package xcnf.core.diagramm;

import xcnf.core.diagramm.jfreechart.CategoryKurvenSource;

/**
 * Stands for the curves beyond the curve limit of a category diagram: it has no values and only
 * names the overflow in the legend.
 */
public final class OverflowCategoryKurvenSource extends CategoryKurvenSource {

    public OverflowCategoryKurvenSource(Kurve kurve) {
        super(kurve);
    }

    @Override
    public String getLegend(int series) {
        // Every series shows the same overflow text, shared with OverflowXYKurvenSource.
        return OverflowXYKurvenSource.OVERFLOW_LEGEND;
    }
}
