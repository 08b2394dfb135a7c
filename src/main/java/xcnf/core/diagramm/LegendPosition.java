package xcnf.core.diagramm;

import java.util.stream.Stream;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.ui.RectangleEdge;

/**
 * Position of a legend or an axis. As axis location, TOP and BOTTOM place a domain axis and LEFT
 * and RIGHT place a range axis; a range axis at TOP or BOTTOM stays on the left. Unknown ids fall
 * back to BOTTOM.
 */
public enum LegendPosition {
    /**
     * As an axis location: a domain axis on top, a range axis on the left.
     */
    TOP(1, "oben", RectangleEdge.TOP, AxisLocation.TOP_OR_LEFT),
    BOTTOM(2, "unten", RectangleEdge.BOTTOM, AxisLocation.BOTTOM_OR_LEFT),
    /**
     * Same location as BOTTOM: a range axis goes left, a domain axis bottom.
     */
    LEFT(3, "links", RectangleEdge.LEFT, AxisLocation.BOTTOM_OR_LEFT),
    /**
     * A range axis goes right, a domain axis bottom.
     */
    RIGHT(4, "rechts", RectangleEdge.RIGHT, AxisLocation.BOTTOM_OR_RIGHT);

    private final int id;
    private final String title;
    private final RectangleEdge rectangleEdge;
    private final AxisLocation axisLocation;

    LegendPosition(final int id, final String title, final RectangleEdge rectangleEdge, final AxisLocation axisLocation) {
        this.id = id;
        this.title = title;
        this.rectangleEdge = rectangleEdge;
        this.axisLocation = axisLocation;
    }

    public int getId() {
        return id;
    }

    public RectangleEdge getRectangleEdge() {
        return rectangleEdge;
    }

    public AxisLocation getAxisLocation() {
        return axisLocation;
    }

    public static LegendPosition getForId(final int id) {
        // Unknown ids, for example 0 or 5, give BOTTOM.
        return Stream.of(values()).filter(position -> position.getId() == id).findFirst().orElse(BOTTOM);
    }

    @Override
    public String toString() {
        return title;
    }
}
