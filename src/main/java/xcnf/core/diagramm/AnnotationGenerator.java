package xcnf.core.diagramm;

import java.util.List;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.plot.Marker;

/**
 * Creates the annotations and range markers drawn for the trend of a curve.
 */
public interface AnnotationGenerator {

    /**
     * Annotations lie at x-y data coordinates of the curve's plot.
     */
    List<XYAnnotation> geneateTrendAnnotations(Kurve kurve, Trendutils.TrendData trend);

    /**
     * Markers mark bands of values across the plot.
     */
    List<Marker> generateRangeMarkers(Kurve kurve, Trendutils.TrendData trend);
}
