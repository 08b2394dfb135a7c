package xcnf.core.diagramm.jfreechart;

import xcnf.core.diagramm.Kurve;

/**
 * Source of a marker curve: each series is a horizontal line at its first y value, drawn from
 * the smallest to the largest x of the real data of the plot (see {@link #setMinMax}).
 */
public class MarkerKurvenSource extends XYKurvenSource {

    private long min;
    private long max;
    private boolean rangeSet;

    public MarkerKurvenSource(Kurve kurve) {
        super(kurve);
    }

    public void setMinMax(long min, long max) {
        this.min = min;
        this.max = max;
        this.rangeSet = true;
    }

    /**
     * Two points per series once the range is known, none before.
     */
    @Override
    public int getItemCount(int series) {
        // Series -1, and series without data, give no points, so no line is drawn for them.
        return series == -1 || !rangeSet || super.getItemCount(series) == 0 ? 0 : 2;
    }

    @Override
    public Double getX(int series, int item) {
        // The series is ignored: every line spans the same min to max.
        return (double) (item == 0 ? min : max);
    }

    @Override
    public Number getY(int series, int item) {
        // Both ends take the y of the first data point, which keeps the line horizontal.
        return super.getY(series, 0);
    }
}
