/*
 * Fits a least-squares line to one series of an XYKurvenSource in two passes: the first sums x, y,
 * x², xy and tracks the ranges, and the second sums the squared residuals. BaseAnnotationGenerator
 * draws the result from xStart to xEnd and bands its mean by stdErr.
 */
package xcnf.core.diagramm;

import xcnf.core.diagramm.jfreechart.XYKurvenSource;

/**
 * Linear regression over the points of one series.
 */
public final class Trendutils {

    private Trendutils() {
    }

    /**
     * Trend line y = yStart + slope * (x - xStart) with the standard error of the residuals and
     * the value range of the data.
     */
    public static final class TrendData {
        public final double xStart;
        public final double xEnd;
        public final double yStart;
        public final double slope;
        public final double stdErr;
        public final double yMin;
        public final double yMax;

        TrendData(double xStart, double xEnd, double yStart, double slope, double stdErr, double yMin, double yMax) {
            this.xStart = xStart;
            this.xEnd = xEnd;
            this.yStart = yStart;
            this.slope = slope;
            this.stdErr = stdErr;
            this.yMin = yMin;
            this.yMax = yMax;
        }

        /**
         * Evaluates the line at xEnd; for example, yStart 1, slope 2, xStart 0 and xEnd 3 give 7.
         */
        public double getYEnd() {
            return yStart + slope * (xEnd - xStart);
        }

        @Override
        public String toString() {
            return "TrendData[xStart=" + xStart + ", xEnd=" + xEnd + ", yStart=" + yStart + ", slope=" + slope
                   + ", stdErr=" + stdErr + ", yMin=" + yMin + ", yMax=" + yMax + "]";
        }
    }

    /**
     * Points whose x or y is NaN are skipped. Returns null with fewer than two usable points or
     * when all x values are equal.
     */
    public static TrendData calculateTrend(final XYKurvenSource source, final int series) {
        if (series >= source.getSeriesCount()) {
            return null;
        }
        final int count = source.getItemCount(series);
        int n = 0;
        double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
        // Starts at the extremes so the first usable point sets each bound; it uses -MAX_VALUE
        // because MIN_VALUE is the smallest positive double.
        double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        for (int item = 0; item < count; item++) {
            final double x = source.getXValue(series, item);
            final double y = source.getYValue(series, item);
            if (Double.isNaN(x) || Double.isNaN(y)) {
                continue;
            }
            n++;
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumXY += x * y;
            xMin = Math.min(xMin, x);
            xMax = Math.max(xMax, x);
            yMin = Math.min(yMin, y);
            yMax = Math.max(yMax, y);
        }
        // n·Σx² − (Σx)² is n² times the variance of x, so it is zero when all x are equal; x
        // values 1, 2, 3 give 3·14 − 36 = 6.
        final double denominator = n * sumXX - sumX * sumX;
        if (n < 2 || denominator == 0) {
            return null;
        }
        // Points (1,2), (2,4), (3,6) give slope (3·28 − 6·12)/6 = 2 and intercept (12 − 2·6)/3 =
        // 0.
        final double slope = (n * sumXY - sumX * sumY) / denominator;
        final double intercept = (sumY - slope * sumX) / n;
        double sumSquares = 0;
        for (int item = 0; item < count; item++) {
            final double x = source.getXValue(series, item);
            final double y = source.getYValue(series, item);
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                final double residual = y - (intercept + slope * x);
                sumSquares += residual * residual;
            }
        }
        // Divides by n − 2 because two parameters are fitted; with exactly two points the line
        // passes through both, so 0 is used.
        final double stdErr = n > 2 ? Math.sqrt(sumSquares / (n - 2)) : 0;
        // yStart is the fitted value at xMin, not the y of any data point.
        return new TrendData(xMin, xMax, intercept + slope * xMin, slope, stdErr, yMin, yMax);
    }
}
