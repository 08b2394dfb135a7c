package xcnf.core.diagramm;

import xcnf.core.diagramm.jfreechart.XYKurvenSource;

/**
 * Stands for the curves beyond the curve limit: it has no points and only names the overflow in
 * the legend.
 */
public final class OverflowXYKurvenSource extends XYKurvenSource {

    /**
     * Package-private so OverflowCategoryKurvenSource shows the same text.
     */
    static final String OVERFLOW_LEGEND = "Weitere Kurven (nicht dargestellt)";

    public OverflowXYKurvenSource(Kurve kurve) {
        super(kurve);
    }

    @Override
    public String getLegend(int series) {
        return OVERFLOW_LEGEND;
    }
}
