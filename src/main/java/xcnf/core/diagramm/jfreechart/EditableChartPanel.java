/*
 * Lets the user change curve values in place by taking over mouse press, drag and release whenever
 * options are set and zoom is off; otherwise each event goes to the ordinary panel handling. In
 * SELECT state a press stores the start x, each drag rebuilds the time range and its one interval
 * marker, and the release selects the points in that range and notifies the listeners. In EDIT
 * state a press picks the nearest point, each drag writes its y value at once, and the release
 * records a single undo entry for the whole drag. delete and interpolate write through setY as
 * well; each non-empty batch of changes goes onto the undo stack and clears the redo stack.
 */
package xcnf.core.diagramm.jfreechart;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.Layer;

import xcnf.core.view.model.ViewModel;

/**
 * Chart panel whose curve values can be changed. Following the {@link EditOptions}: in SELECT
 * mode a horizontal drag marks a time range whose points of the chosen curves are selected, to be
 * deleted or interpolated; in EDIT mode a point of the chosen curve is dragged to a new value. In
 * zoom mode the panel zooms as usual. Every change can be undone and redone.
 */
public class EditableChartPanel extends SelectableChartPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Translucent fill for the range marker (alpha 60 of 255), so the curves behind it stay
     * visible.
     */
    private static final Color RANGE_COLOR = new Color(120, 120, 255, 60);

    /** One changed cell: its source, view row and y column with the values before and after. */
    private record Change(XYKurvenSource source, int row, int column, Object oldValue, Object newValue) {
    }

    /**
     * While this is null, isEditing is false and every mouse event goes to the selectable panel's
     * handling.
     */
    private transient EditOptions options;
    /**
     * Each entry holds the changes of one user action; push and pop work at the front, so the
     * newest action is undone first.
     */
    private final Deque<List<Change>> undoStack = new ArrayDeque<>();
    private final Deque<List<Change>> redoStack = new ArrayDeque<>();
    /**
     * Only markers added by this panel are kept here, so removeMarkers leaves other domain markers
     * of the plots in place.
     */
    private final List<Marker> markers = new ArrayList<>();

    /** The marked time range, in domain axis values, or null. */
    private double[] timeRange;
    /**
     * Domain value where a SELECT drag began; null means no drag is running, which makes drag and
     * release skip the range handling.
     */
    private Double dragStartX;

    private XYKurvenSource editSource;
    private int editSeries;
    /**
     * Index of the point being dragged in EDIT mode, or -1 when there is none.
     */
    private int editItem = -1;
    /**
     * Raw model value read at the press, so the release can record one change covering the whole
     * drag even though setY ran on every drag step.
     */
    private Object editOldValue;

    public EditableChartPanel(JFreeChart chart, boolean properties, boolean save, boolean print, boolean zoom, boolean tooltips) {
        super(chart, properties, save, print, zoom, tooltips);
    }

    public void setOptions(EditOptions options) {
        this.options = options;
    }

    private boolean isEditing() {
        return options != null && !options.isZoomEnabled();
    }

    @Override
    public void mousePressed(MouseEvent event) {
        if (!isEditing()) {
            super.mousePressed(event);
            return;
        }
        // The plot under the pointer; null when the pointer lies in no subplot, and then the press
        // is ignored.
        final XYPlot plot = plotAt(event);
        if (plot == null) {
            return;
        }
        if (options.getState() == State.SELECT) {
            dragStartX = domainValue(plot, event);
        } else {
            startPointEdit(plot, event);
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        if (!isEditing()) {
            super.mouseDragged(event);
            return;
        }
        final XYPlot plot = plotAt(event);
        if (plot == null) {
            return;
        }
        if (options.getState() == State.SELECT && dragStartX != null) {
            final double x = domainValue(plot, event);
            // min and max keep the range ordered for a leftward drag: a start at 50 dragged to 20
            // gives [20, 50].
            timeRange = new double[] {Math.min(dragStartX, x), Math.max(dragStartX, x)};
            // The previous marker is removed first, so only the current range is shown while
            // dragging.
            removeMarkers();
            drawMarker(plot);
        } else if (options.getState() == State.EDIT && editItem >= 0) {
            // Each drag step writes the value straight into the model; no undo entry is made until
            // the release.
            setY(editSource, editSeries, editItem, rangeValue(plot, event));
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (!isEditing()) {
            super.mouseReleased(event);
            return;
        }
        if (options.getState() == State.SELECT && dragStartX != null) {
            dragStartX = null;
            final XYPlot plot = plotAt(event);
            if (plot != null && doSelectionByTime(plot)) {
                fireSelection();
            }
        } else if (options.getState() == State.EDIT && editItem >= 0) {
            // The new value is read back from the model, so it is whatever the last drag step
            // wrote.
            final int row = editSource.getViewModelRowIndex(editSeries, editItem);
            final int column = editSource.yCol[editSeries];
            record(List.of(new Change(editSource, row, column, editOldValue, editSource.myModel.getValueAt(row, column))));
            editSource.setModified(editSeries, editItem, true);
            // Cleared so later drags and releases do nothing until the next press finds a point.
            editItem = -1;
        }
    }

    /**
     * Picks the point of the chosen editable curve nearest to the mouse in x.
     */
    private void startPointEdit(XYPlot plot, MouseEvent event) {
        // Reset first, so a press that finds no editable curve does not go on to move the
        // previously edited point.
        editItem = -1;
        final double x = domainValue(plot, event);
        for (XYKurvenSource source : options.getSelectedDatasets()) {
            if (!source.isEditable() || plot.indexOf(source) < 0) {
                continue;
            }
            double best = Double.MAX_VALUE;
            for (int item = 0; item < source.getItemCount(0); item++) {
                final double distance = Math.abs(source.getXValue(0, item) - x);
                // Strict < keeps the earlier item on a tie; for a pointer at x 10.4 and items at
                // 10 and 11, item at 10 is chosen. Only series 0 is searched.
                if (distance < best) {
                    best = distance;
                    editSource = source;
                    editSeries = 0;
                    editItem = item;
                }
            }
        }
        if (editItem >= 0) {
            // The raw model value is stored, not the shown y, so undo restores the cell exactly.
            editOldValue = editSource.myModel.getValueAt(editSource.getViewModelRowIndex(editSeries, editItem), editSource.yCol[editSeries]);
        }
    }

    /**
     * Selects the points of the chosen curves of the plot that lie in the marked time range.
     *
     * @return false when no range is marked
     */
    public boolean doSelectionByTime(XYPlot plot) {
        // Returning false lets mouseReleased skip notifying the listeners.
        if (timeRange == null || options == null) {
            return false;
        }
        for (XYKurvenSource source : options.getSelectedDatasets()) {
            if (plot.indexOf(source) < 0) {
                continue;
            }
            for (int series = 0; series < source.getSeriesCount(); series++) {
                for (int item = 0; item < source.getItemCount(series); item++) {
                    final double x = source.getXValue(series, item);
                    // Bounds are inclusive, and points outside the range are deselected, so the
                    // selection is replaced rather than extended.
                    source.setSelection(series, item, x >= timeRange[0] && x <= timeRange[1]);
                }
            }
        }
        return true;
    }

    public void drawMarker(XYPlot plot) {
        if (timeRange == null) {
            return;
        }
        final IntervalMarker marker = new IntervalMarker(timeRange[0], timeRange[1], RANGE_COLOR);
        markers.add(marker);
        plot.addDomainMarker(marker, Layer.BACKGROUND);
    }

    public void removeMarkers(XYPlot plot) {
        markers.forEach(marker -> plot.removeDomainMarker(marker, Layer.BACKGROUND));
    }

    public void removeMarkers() {
        // Markers are removed from every subplot and also from the chart's own plot when it is an
        // XY plot; the list is cleared only afterwards, because the removal calls read it.
        getXYPlots().forEach(this::removeMarkers);
        if (getChart() != null && getChart().getPlot() instanceof XYPlot xyPlot) {
            removeMarkers(xyPlot);
        }
        markers.clear();
    }

    /**
     * Empties the selected points of the chosen editable curves.
     */
    public void delete() {
        final List<Change> changes = new ArrayList<>();
        // Writing null empties the cell; all deleted points form one undo step.
        forSelectedPoints((source, series, item) -> changes.add(setY(source, series, item, null)));
        record(changes);
    }

    /**
     * Replaces the selected points of the chosen editable curves by the straight line between the
     * nearest unselected points before and after them; points without both neighbours stay.
     */
    public void interpolate() {
        final List<Change> changes = new ArrayList<>();
        forSelectedPoints((source, series, item) -> {
            // Neighbours that are selected or empty (NaN) are skipped, so a run of selected points
            // is bridged between real values on both sides.
            int before = item - 1;
            while (before >= 0 && (source.isSelected(series, before) || Double.isNaN(source.getYValue(series, before)))) {
                before--;
            }
            int after = item + 1;
            while (after < source.getItemCount(series) && (source.isSelected(series, after) || Double.isNaN(source.getYValue(series, after)))) {
                after++;
            }
            if (before >= 0 && after < source.getItemCount(series)) {
                final double x0 = source.getXValue(series, before);
                final double x1 = source.getXValue(series, after);
                final double y0 = source.getYValue(series, before);
                final double y1 = source.getYValue(series, after);
                final double x = source.getXValue(series, item);
                // Linear interpolation: with (x0 0, y0 2) and (x1 10, y1 12), a point at x 4 gets
                // 2 + 10 * 4 / 10 = 6; equal x of the neighbours takes y0 and avoids dividing by
                // zero.
                changes.add(setY(source, series, item, x1 == x0 ? y0 : y0 + (y1 - y0) * (x - x0) / (x1 - x0)));
            }
        });
        record(changes);
    }

    private interface PointAction {
        void apply(XYKurvenSource source, int series, int item);
    }

    /**
     * Visits each selected point of the chosen sources that are editable; does nothing without
     * options.
     */
    private void forSelectedPoints(PointAction action) {
        if (options == null) {
            return;
        }
        for (XYKurvenSource source : options.getSelectedDatasets()) {
            if (!source.isEditable()) {
                continue;
            }
            for (int series = 0; series < source.getSeriesCount(); series++) {
                for (int item = 0; item < source.getItemCount(series); item++) {
                    if (source.isSelected(series, item)) {
                        action.apply(source, series, item);
                    }
                }
            }
        }
    }

    /**
     * Writes a shown y value back to the model, undoing the source's factor and offset.
     */
    private static Change setY(XYKurvenSource source, int series, int item, Double y) {
        final ViewModel model = source.myModel;
        final int row = source.getViewModelRowIndex(series, item);
        final int column = source.yCol[series];
        final Object oldValue = model.getValueAt(row, column);
        // Converts the shown value back to the model value: with offset 5 and faktor 2, a shown 25
        // is stored as 10. Null passes through as an empty cell.
        final Double value = y == null ? null : (y - source.offset) / source.faktor;
        model.setValueAt(value, row, column);
        source.setModified(series, item, true);
        return new Change(source, row, column, oldValue, value);
    }

    private void record(List<Change> changes) {
        // An empty batch is not recorded, so undo never takes a step that changes nothing; a new
        // change clears redo, as those entries no longer follow from the current values.
        if (!changes.isEmpty()) {
            undoStack.push(changes);
            redoStack.clear();
        }
    }

    public void undo() {
        if (!undoStack.isEmpty()) {
            final List<Change> changes = undoStack.pop();
            // Applied in reverse, so a cell changed twice in one batch ends at the value it had
            // before the first change.
            changes.reversed().forEach(change -> change.source().myModel.setValueAt(change.oldValue(), change.row(), change.column()));
            redoStack.push(changes);
        }
    }

    public void redo() {
        if (!redoStack.isEmpty()) {
            final List<Change> changes = redoStack.pop();
            // Applied in the original order, so the last new value of a cell wins.
            changes.forEach(change -> change.source().myModel.setValueAt(change.newValue(), change.row(), change.column()));
            undoStack.push(changes);
        }
    }

    public boolean isUndoEmpty() {
        return undoStack.isEmpty();
    }

    public boolean isRedoEmpty() {
        return redoStack.isEmpty();
    }

    /**
     * Back to the full data range, without a marked time range.
     */
    public void resetView() {
        // Clears the range before removing markers, so a later drawMarker call without a new drag
        // draws nothing.
        timeRange = null;
        removeMarkers();
        restoreAutoBounds();
    }

    private XYPlot plotAt(MouseEvent event) {
        final PlotRenderingInfo info = getChartRenderingInfo().getPlotInfo();
        final Point2D point = translateScreenToJava2D(event.getPoint());
        final List<XYPlot> plots = getXYPlots();
        // With a single plot it is returned wherever the pointer is, without asking the rendering
        // info.
        if (plots.size() == 1) {
            return plots.get(0);
        }
        final int index = info.getSubplotIndex(point);
        // An index outside the list of subplots yields null.
        return index >= 0 && index < plots.size() ? plots.get(index) : null;
    }

    private Rectangle2D dataAreaOf(XYPlot plot) {
        final PlotRenderingInfo info = getChartRenderingInfo().getPlotInfo();
        final List<XYPlot> plots = getXYPlots();
        final int index = plots.indexOf(plot);
        // A combined plot uses its subplot's data area, so the axis conversion matches the subplot
        // the pointer is over; a single plot uses the whole data area.
        return plots.size() > 1 && index >= 0 && index < info.getSubplotCount()
                ? info.getSubplotInfo(index).getDataArea()
                : info.getDataArea();
    }

    private double domainValue(XYPlot plot, MouseEvent event) {
        final Point2D point = translateScreenToJava2D(event.getPoint());
        // Screen points are first translated to Java2D space, so the value stays right when the
        // panel scales the chart.
        return plot.getDomainAxis().java2DToValue(point.getX(), dataAreaOf(plot), plot.getDomainAxisEdge());
    }

    private double rangeValue(XYPlot plot, MouseEvent event) {
        final Point2D point = translateScreenToJava2D(event.getPoint());
        return plot.getRangeAxis().java2DToValue(point.getY(), dataAreaOf(plot), plot.getRangeAxisEdge());
    }
}
