package xcnf.core.diagramm.jfreechart;

import java.util.List;

/**
 * The choices of the edit controls that an {@link EditableChartPanel} follows.
 */
public interface EditOptions {

    /**
     * SELECT marks points by a time range; EDIT drags one point of the chosen curve.
     */
    State getState();

    /**
     * The curves chosen for selecting or editing.
     */
    List<XYKurvenSource> getSelectedDatasets();

    /**
     * While this is true, the panel leaves every mouse event to normal chart zooming.
     */
    boolean isZoomEnabled();

    void setSelected(XYKurvenSource... sources);

    void addSelected(XYKurvenSource... sources);

    /**
     * Switches zoom on temporarily, or back off.
     */
    void setZoom(boolean zoom);
}
