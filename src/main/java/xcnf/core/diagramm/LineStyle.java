/*
 * Maps stored numeric line style ids to three constants with German titles; toString returns that
 * title, and a lookup by id never yields null.
 */
package xcnf.core.diagramm;

import java.util.stream.Stream;

/**
 * Strichart einer Linie. Unknown ids fall back to SOLID.
 */
public enum LineStyle {
    SOLID(1, "durchgezogen"), DASHED(2, "gestrichelt"), DOTTED(3, "gepunktet");

    private final int id;
    private final String title;

    LineStyle(final int id, final String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans the constants in declaration order; an id outside 1 to 3, such as 0, gives SOLID.
     */
    public static LineStyle getForId(final int id) {
        return Stream.of(values()).filter(style -> style.getId() == id).findFirst().orElse(SOLID);
    }

    @Override
    public String toString() {
        return title;
    }
}
