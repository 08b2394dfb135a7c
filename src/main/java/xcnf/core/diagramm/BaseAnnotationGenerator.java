package xcnf.core.diagramm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.List;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;

/**
 * Draws the trend as a dashed line in the colour of the curve and marks the band of one standard
 * error around the mean of the trend line.
 */
public class BaseAnnotationGenerator implements AnnotationGenerator {

    /**
     * 1.5 wide, dashes of 6 on and 4 off, starting at phase 0.
     */
    private static final BasicStroke TREND_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {6f, 4f}, 0f);

    @Override
    public List<XYAnnotation> geneateTrendAnnotations(final Kurve kurve, final Trendutils.TrendData trend) {
        // Curves without a colour get a black trend line.
        final Color color = kurve.getColor() != null ? kurve.getColor() : Color.BLACK;
        return List.of(new XYLineAnnotation(trend.xStart, trend.yStart, trend.xEnd, trend.getYEnd(), TREND_STROKE, color));
    }

    @Override
    public List<Marker> generateRangeMarkers(final Kurve kurve, final Trendutils.TrendData trend) {
        // The midpoint of the line's two ends. For example, yStart 2 and yEnd 6 give 4; with
        // stdErr 1 the band runs from 3 to 5.
        final double mean = (trend.yStart + trend.getYEnd()) / 2;
        // Alpha 80 of 255 keeps the band translucent over the curve.
        final IntervalMarker marker = new IntervalMarker(mean - trend.stdErr, mean + trend.stdErr, new Color(200, 200, 255, 80));
        return List.of(marker);
    }
}
