/*
 * Lists the chart kinds a diagram can be configured as, each with a numeric id for lookup from
 * stored configuration and a display title that toString returns.
 */
package xcnf.core.diagramm;

import java.util.stream.Stream;

public enum DiagramType {

    ZEITDIAGRAMM(1, "Zeitachse"),

    ORTSDIAGRAMM(2, "Textachse"),

    STAPELDIAGRAMM(3, "Stapel"),

    ZAHLENDIAGRAMM(4, "Zahlenachse"),

    KUCHENDIAGRAMM(5, "Kuchen"),

    STAPEL_BALKENDIAGRAMM(6, "Stapel (Kategorie)");

    private final int diagramTypeId;
    private final String title;

    DiagramType(final int diagramTypeId, final String title) {
        this.diagramTypeId = diagramTypeId;
        this.title = title;
    }

    public int getId() {
        return this.diagramTypeId;
    }

    /**
     * Scans all constants for a matching id; an unknown id, such as 0 or 7, falls back to
     * ZEITDIAGRAMM rather than null.
     */
    public static DiagramType getForId(final int diagramTypeId) {
        return Stream.of(DiagramType.values())
                .filter(diagramType -> diagramType.getId() == diagramTypeId)
                .findFirst()
                .orElse(ZEITDIAGRAMM);
    }

    @Override
    public String toString() {
        return this.title;
    }
}
