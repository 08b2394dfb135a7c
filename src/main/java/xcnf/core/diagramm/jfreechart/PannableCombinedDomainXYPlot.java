package xcnf.core.diagramm.jfreechart;

import java.awt.geom.Point2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

/**
 * Combined plot whose range axes can be panned too: a vertical pan moves the range axes of every
 * sub plot.
 */
public class PannableCombinedDomainXYPlot extends CombinedDomainXYPlot {

    private static final long serialVersionUID = 1L;

    public PannableCombinedDomainXYPlot(ValueAxis domainAxis) {
        super(domainAxis);
    }

    @Override
    public void panRangeAxes(double percent, PlotRenderingInfo info, Point2D source) {
        // Panning is ignored when the plot is not range pannable.
        if (!isRangePannable()) {
            return;
        }
        // The pointer position is not used, so every sub plot moves together.
        for (XYPlot subplot : getSubplots()) {
            for (int i = 0; i < subplot.getRangeAxisCount(); i++) {
                final ValueAxis axis = subplot.getRangeAxis(i);
                if (axis != null) {
                    // An inverted axis takes the negated percent, so its content moves the same
                    // way on screen.
                    axis.pan(axis.isInverted() ? -percent : percent);
                }
            }
        }
    }
}
