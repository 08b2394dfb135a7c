package xcnf.core.diagramm.jfreechart;

/**
 * Mode of the {@link EditPanel}: select points, or edit the values of one curve.
 */
public enum State {
    /**
     * SELECT marks points by a time range; EDIT drags single values.
     */
    SELECT, EDIT
}
