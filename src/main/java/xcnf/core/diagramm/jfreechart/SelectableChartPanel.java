package xcnf.core.diagramm.jfreechart;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

import xcnf.core.view.model.ViewModel;

/**
 * Chart panel in which clicking a point of a selectable curve selects it (with Ctrl: toggles it
 * and keeps the others); the listeners then get the keys of the view rows of all selected points.
 * The mouse wheel zooms around the pointer.
 */
public class SelectableChartPanel extends ChartPanel {

    private static final long serialVersionUID = 1L;

    private final List<Consumer<List<Object[]>>> selectionListeners = new ArrayList<>();
    private transient MyMouseWheelHandler wheelHandler;

    public SelectableChartPanel(JFreeChart chart, boolean properties, boolean save, boolean print, boolean zoom, boolean tooltips) {
        super(chart, properties, save, print, zoom, tooltips);
        addChartMouseListener(new ChartMouseListener() {
            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
                // Only points of selectable curve sources react to a click.
                if (event.getEntity() instanceof XYItemEntity item && item.getDataset() instanceof KurvenSource source && source.isSelectable()) {
                    final boolean add = event.getTrigger().isControlDown();
                    // Without Ctrl the click replaces the selection in every source.
                    if (!add) {
                        clearSelection();
                    }
                    // Without Ctrl this is always true; with Ctrl the point's state flips.
                    source.setSelection(item.getSeriesIndex(), item.getItem(), !add || !source.isSelected(item.getSeriesIndex(), item.getItem()));
                    selectionChanged();
                    fireSelection();
                }
            }

            @Override
            public void chartMouseMoved(ChartMouseEvent event) {
                // nothing to do
            }
        });
    }

    /**
     * Installs the panel's own wheel handler instead of the standard one.
     */
    @Override
    public void setMouseWheelEnabled(boolean flag) {
        // Repeated calls with true add no second listener, and the standard wheel handler of
        // ChartPanel is never installed.
        if (flag && wheelHandler == null) {
            wheelHandler = new MyMouseWheelHandler(this);
            addMouseWheelListener(wheelHandler);
        } else if (!flag && wheelHandler != null) {
            removeMouseWheelListener(wheelHandler);
            wheelHandler = null;
        }
    }

    @Override
    public boolean isMouseWheelEnabled() {
        return wheelHandler != null;
    }

    /**
     * The axis drawn at the given point (in Java2D coordinates), or null.
     */
    public AxisEntity findAxis(Point2D point) {
        // There are no entities before the chart has been rendered with entity collection.
        if (getChartRenderingInfo().getEntityCollection() == null) {
            return null;
        }
        for (Object entity : getChartRenderingInfo().getEntityCollection().getEntities()) {
            // The first axis whose area holds the point is returned.
            if (entity instanceof AxisEntity axisEntity && axisEntity.getArea().contains(point)) {
                return axisEntity;
            }
        }
        return null;
    }

    public void addMesswertSelectionListener(Consumer<List<Object[]>> listener) {
        // Listeners are called in the order they were added.
        selectionListeners.add(listener);
    }

    /**
     * Redraws the chart after the selection of its sources changed.
     */
    public void selectionChanged() {
        if (getChart() != null) {
            getChart().fireChartChanged();
        }
    }

    public void clearSelection() {
        getSources().forEach(KurvenSource::clearSelection);
        selectionChanged();
    }

    /**
     * Tells the listeners the keys of the view rows of all selected points.
     */
    protected void fireSelection() {
        final List<Object[]> keys = new ArrayList<>();
        for (KurvenSource source : getSources()) {
            final ViewModel viewModel = source.getViewModel();
            // Only XY sources with a view model can report row keys.
            if (viewModel == null || !(source instanceof XYKurvenSource xySource)) {
                continue;
            }
            for (int series = 0; series < xySource.getSeriesCount(); series++) {
                for (int item = 0; item < xySource.getItemCount(series); item++) {
                    if (source.isSelected(series, item)) {
                        keys.add(viewModel.getKeys(source.getViewModelRowIndex(series, item)));
                    }
                }
            }
        }
        // Listeners get the list even when it is empty, such as after the selection was cleared.
        selectionListeners.forEach(listener -> listener.accept(keys));
    }

    /**
     * The curve sources of all (sub) plots.
     */
    protected List<KurvenSource> getSources() {
        final List<KurvenSource> sources = new ArrayList<>();
        if (getChart() == null) {
            return sources;
        }
        for (XYPlot plot : getXYPlots()) {
            for (int i = 0; i < plot.getDatasetCount(); i++) {
                if (plot.getDataset(i) instanceof KurvenSource source) {
                    sources.add(source);
                }
            }
        }
        return sources;
    }

    protected List<XYPlot> getXYPlots() {
        final Plot plot = getChart() == null ? null : getChart().getPlot();
        // For a combined plot only the sub plots are returned, not the combined plot itself.
        if (plot instanceof CombinedDomainXYPlot combined) {
            return combined.getSubplots();
        }
        // Plots of any other type give an empty list.
        return plot instanceof XYPlot xyPlot ? List.of(xyPlot) : List.of();
    }
}
