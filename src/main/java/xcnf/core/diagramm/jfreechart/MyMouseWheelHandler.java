/*
 * Handles the mouse wheel for a SelectableChartPanel, zooming zoomable plots and rotating pie
 * plots wherever the pointer is, without a prior click. Over a value axis it rescales just that
 * axis around the value under the pointer. Inside the data area it zooms whichever of the domain
 * and range axes the panel allows, anchored at the pointer. Elsewhere the event is ignored.
 */
package xcnf.core.diagramm.jfreechart;

import jakarta.annotation.Nonnull;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.AxisEntity;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.Zoomable;
import org.jfree.chart.ui.RectangleEdge;

/**
 * Behandelt das Mausrad für ein {@link SelectableChartPanel}: Zoomen über einer Wertachse oder im Datenbereich,
 * Drehen bei Tortendiagrammen. Das ChartPanel muss dafür nicht vorher angeklickt werden.
 *
 */
final class MyMouseWheelHandler implements MouseWheelListener, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each wheel event scales by 1.1 or 1/1.1 (about 0.909); only the sign of the rotation counts,
     * not its size.
     */
    private static final double ZOOM_FACTOR = 0.1;

    private final SelectableChartPanel chartPanel;

    public MyMouseWheelHandler(@Nonnull SelectableChartPanel chartPanel) {
        super();
        this.chartPanel = chartPanel;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent event) {
        JFreeChart chart = chartPanel.getChart();

        if (chart == null) {
            return;
        }

        Plot plot = chart.getPlot();
        if (plot instanceof Zoomable zoomable) {
            handleZoomable(zoomable, event);
        } else if (plot instanceof PiePlot<?> piePlot) {
            // Any other plot type ignores the wheel.
            piePlot.handleMouseWheelRotation(event.getWheelRotation());
        }
    }

    private void handleZoomable(Zoomable zoomable, MouseWheelEvent event) {
        // recall that the plotArea is re-calculated every time the
        // chart is redrawn...
        ChartRenderingInfo info = chartPanel.getChartRenderingInfo();
        PlotRenderingInfo pinfo = info.getPlotInfo();
        Point2D point = chartPanel.translateScreenToJava2D(event.getPoint());
        // findAxis reports the axis entity under the point, if any. Only value axes are zoomed; a
        // category axis falls through to the data-area branch.
        AxisEntity axisEntity = chartPanel.findAxis(point);

        if (axisEntity != null && (axisEntity.getAxis() instanceof ValueAxis valueAxis)) {
            Plot plot = (Plot) zoomable;

            // Notification is paused during the change and then restored to its previous state, so
            // listeners do not see intermediate states.
            boolean notifyState = plot.isNotify();
            plot.setNotify(false);
            int clicks = event.getWheelRotation();

            double zoomPercent = 1.0 + ZOOM_FACTOR;
            // A negative rotation (wheel turned away from the user) shrinks the range, which zooms
            // in; a positive one widens it.
            if (clicks < 0) {
                zoomPercent = 1.0 / zoomPercent;
            }

            Rectangle2D axisArea = axisEntity.getArea().getBounds2D();
            Rectangle2D dataArea = pinfo.getDataArea();

            // A pointer left or right of the data area is over a vertical axis, so its y
            // coordinate is converted; otherwise the axis is horizontal and the x coordinate is
            // used. RIGHT and TOP only select that orientation.
            if (point.getX() < dataArea.getMinX() || point.getX() > dataArea.getMaxX()) {
                double anchor = valueAxis.java2DToValue(point.getY(), axisArea, RectangleEdge.RIGHT);
                valueAxis.resizeRange2(zoomPercent, anchor);
            } else {
                double anchor = valueAxis.java2DToValue(point.getX(), axisArea, RectangleEdge.TOP);
                valueAxis.resizeRange2(zoomPercent, anchor);
            }
            plot.setNotify(notifyState);
        } else {
            // Zoom is anchored at the pointer, so points outside the data area are ignored.
            if (!pinfo.getDataArea().contains(point)) {
                return;
            }

            Plot plot = (Plot) zoomable;
            boolean notifyState = plot.isNotify();
            plot.setNotify(false);
            int clicks = event.getWheelRotation();

            double axisZoom = 1.0 + ZOOM_FACTOR;
            if (clicks < 0) {
                axisZoom = 1.0 / axisZoom;
            }

            if (chartPanel.isDomainZoomable()) {
                zoomable.zoomDomainAxes(axisZoom, pinfo, point, true);
            }

            if (chartPanel.isRangeZoomable()) {
                zoomable.zoomRangeAxes(axisZoom, pinfo, point, true);
            }

            plot.setNotify(notifyState);
        }
    }
}
