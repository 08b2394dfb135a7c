package xcnf.core.diagramm;

import java.util.stream.Stream;

/**
 * Darstellungsart einer Kurve with the shape, line width and line style it suggests; null where
 * the kind draws no shape or no line. Unknown ids fall back to LINIE.
 */
public enum Darstellung {
    /**
     * The ids are the stored values. Lookup matches the id, not the ordinal.
     */
    LINIE(1, "Linie", null, 1, LineStyle.SOLID),
    /**
     * Points only: with no thickness and no line style, no line is suggested.
     */
    PUNKTE(2, "Punkte", ShapeStyle.CIRCLE, null, null),
    LINIE_PUNKTE(3, "Linie mit Punkten", ShapeStyle.CIRCLE, 1, LineStyle.SOLID),
    /**
     * Suggests neither shape nor line.
     */
    BALKEN(4, "Balken", null, null, null);

    private final int id;
    private final String title;
    private final ShapeStyle shapeStyle;
    private final Integer thickness;
    private final LineStyle lineStyle;

    Darstellung(final int id, final String title, final ShapeStyle shapeStyle, final Integer thickness, final LineStyle lineStyle) {
        this.id = id;
        this.title = title;
        this.shapeStyle = shapeStyle;
        this.thickness = thickness;
        this.lineStyle = lineStyle;
    }

    public int getId() {
        return id;
    }

    public ShapeStyle getShapeStyle() {
        return shapeStyle;
    }

    public Integer getThickness() {
        return thickness;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public static Darstellung getForId(final int id) {
        // Unknown ids, for example 0 or 5, give LINIE rather than failing.
        return Stream.of(values()).filter(darstellung -> darstellung.getId() == id).findFirst().orElse(LINIE);
    }

    @Override
    public String toString() {
        return title;
    }
}
