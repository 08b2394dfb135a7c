/*
 * Eight rotation choices in 45-degree steps, each with a numeric id, a display title and an angle
 * in radians derived from the id. getForId maps a stored id back to its constant.
 */
package xcnf.core.diagramm;

import java.util.stream.Stream;

public enum Rotation {
    KEINE(0, "keine"), DEGREE_45(1, "45 Grad"), DEGREE_90(2, "90 Grad"),
    DEGREE_135(3, "135 Grad"), DEGREE_180(4, "180 Grad"), DEGREE_225(5, "225 Grad"),
    DEGREE_270(6, "270 Grad"), DEGREE_315(7, "315 Grad");
    private final int    id;
    private final String title;
    private final double angle;

    Rotation(final int rotationId, final String title) {
        this.id = rotationId;
        this.title = title;
        // The angle is the id times π/4 radians: DEGREE_90 with id 2 gives π/2 ≈ 1.571, and
        // DEGREE_315 with id 7 gives 7π/4.
        this.angle = rotationId * Math.PI / 4;
    }

    public int getId() {
        return id;
    }

    /**
     * Searches all constants for the id; an unknown id such as 8 or -1 yields KEINE rather than
     * null.
     */
    public static Rotation getForId(final int darstellungsId) {
        return Stream.of(Rotation.values())
                     .filter(darstellung -> darstellung.getId() == darstellungsId)
                     .findFirst()
                     .orElse(KEINE);
    }

    public double getAngle() {
        return angle;
    }

    /**
     * Returns the title, so the constant shows its display text wherever it is turned into a
     * string.
     */
    public String toString() {
        return title;
    }
}
