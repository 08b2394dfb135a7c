package xcnf.core.diagramm;

/**
 * How the curves of a diagram are combined: all in one plot, one sub plot per plot key, or one
 * sub plot per curve.
 */
public enum Multiple {
    /**
     * Ids start at 0, unlike the other enums here.
     */
    MULTI_CURVE(0, "mehrere Kurven in einem Diagramm"),
    MULTI_DIAGRAMM(1, "mehrere Diagramme"),
    NO_COMBINE(2, "ein Diagramm je Kurve");

    private final int id;
    private final String title;

    Multiple(final int id, final String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    /**
     * The stored MULTIBLE flag: true gives one sub plot per plot key, false one common plot.
     */
    public static Multiple getForBool(final boolean multiple) {
        // NO_COMBINE is never derived from the stored flag.
        return multiple ? MULTI_DIAGRAMM : MULTI_CURVE;
    }

    @Override
    public String toString() {
        return title;
    }
}
