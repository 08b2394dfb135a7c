package xcnf.core.diagramm;

import java.util.stream.Stream;

/**
 * Art einer Kurve: normale Messwertkurve oder Markierung, die nicht in die Zeitachsen-Skalierung
 * eingeht. Unknown ids fall back to KURVE.
 */
public enum Kurvenart {
    /**
     * The ids are the stored values.
     */
    KURVE(1, "Kurve"), MARKER(2, "Marker");

    private final int id;
    private final String title;

    Kurvenart(final int id, final String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public static Kurvenart getForId(final int id) {
        // Unknown ids, for example 0 or 3, give KURVE.
        return Stream.of(values()).filter(art -> art.getId() == id).findFirst().orElse(KURVE);
    }

    @Override
    public String toString() {
        return title;
    }
}
