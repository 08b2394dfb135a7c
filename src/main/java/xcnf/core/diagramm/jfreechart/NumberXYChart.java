/*
 * Builds the domain axis of an XY chart as a plain number axis labelled from the diagram
 * description, applies optional font sizes for the tick labels and the axis label, and lets the
 * axis range follow the data.
 */
package xcnf.core.diagramm.jfreechart;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;

import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.DiagrammBeschreibung;

/**
 * XY chart whose domain axis is a number axis.
 */
public final class NumberXYChart extends AbstractXYChart {

    public NumberXYChart(Diagramm diagramm) {
        super(diagramm);
    }

    @Override
    protected ValueAxis createDomainAxis(DiagrammBeschreibung diagramDesc) {
        final NumberAxis axis = new NumberAxis(diagramDesc.getAxisDescription());
        // Zero is not forced into the range, so data between 1000 and 1010 keeps a tight axis
        // instead of one spanning 0 to 1010.
        axis.setAutoRangeIncludesZero(false);
        // Font sizes apply only when the description sets them; otherwise the axis keeps its
        // default fonts.
        if (diagramDesc.getTickLabelFontSize() != null) {
            axis.setTickLabelFont(axis.getTickLabelFont().deriveFont(diagramDesc.getTickLabelFontSize()));
        }
        if (diagramDesc.getLabelFontSize() != null) {
            axis.setLabelFont(axis.getLabelFont().deriveFont(diagramDesc.getLabelFontSize()));
        }
        return axis;
    }

    /**
     * The axis follows the data of all datasets.
     */
    @Override
    protected void doDomainAxisAutoScale(ValueAxis domainAxis, DiagrammBeschreibung diagramDesc, XYPlot plot) {
        // Auto range rescales the axis from the current data whenever the datasets change.
        domainAxis.setAutoRange(true);
    }
}
