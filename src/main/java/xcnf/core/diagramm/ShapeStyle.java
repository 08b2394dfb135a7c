/*
 * Maps stored numeric point shape ids to four constants with German titles; Darstellung uses
 * CIRCLE for both of its kinds that draw points.
 */
package xcnf.core.diagramm;

import java.util.stream.Stream;

/**
 * Form der Punkte einer Kurve. Unknown ids fall back to CIRCLE.
 */
public enum ShapeStyle {
    CIRCLE(1, "Kreis"), SQUARE(2, "Quadrat"), DIAMOND(3, "Raute"), TRIANGLE(4, "Dreieck");

    private final int id;
    private final String title;

    ShapeStyle(final int id, final String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans the constants in declaration order; an id outside 1 to 4, such as 0 or 5, gives CIRCLE
     * instead of null.
     */
    public static ShapeStyle getForId(final int id) {
        return Stream.of(values()).filter(style -> style.getId() == id).findFirst().orElse(CIRCLE);
    }

    @Override
    public String toString() {
        return title;
    }
}
