package xcnf.core.diagramm;

/**
 * Lower and upper bound of an axis.
 */
public final class AxisBounds {
    public final double lowerBound;
    public final double upperBound;

    /**
     * Values are kept as given, with no check that lowerBound is below upperBound.
     */
    public AxisBounds(final double lowerBound, final double upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }
}
