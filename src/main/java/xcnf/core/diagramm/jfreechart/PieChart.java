/*
 * Builds a multiple-pie chart from the diagram's first visible curve description, drawing one pie
 * per row of that curve's category dataset. A chart is produced only when that description has
 * exactly one curve, and that curve must be a CategoryKurve backed by a CategoryKurvenSource.
 * Otherwise, or when no description is visible, getChart returns null. A shared pie template with
 * a transparent background and key-only labels is configured once and handed to MultiplePiePlot
 * for drawing the pies.
 */
package xcnf.core.diagramm.jfreechart;

import java.awt.Font;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.MultiplePiePlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.util.TableOrder;

import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.KurvenBeschreibung;

/**
 * Tortendiagramm basieren auf einem CategoryDataSet.
 *
 */
public final class PieChart extends Chart {

    /**
     * Maximale Labelbreite relativ zur Plotgroesse.
     */
    private static final double LABEL_WIDTH = 0.2;

    /**
     * Grenzwert fuer {@link MultiplePiePlot#setLimit(double)}.
     */
    private static final double LIMIT = 0.02;


    public PieChart(Diagramm diagramm) {
        super(diagramm);
    }

    @Override
    public JFreeChart getChart() {
        // Only the first visible description counts; any later visible ones are ignored.
        return mDiagramm.getKurvenBeschreibungen().stream()
            .filter(KurvenBeschreibung::isVisible)
            .findFirst()
            .map(beschreibung -> {
                // Hat die Beschreibung genau eine Kurve, dann wird ein PieDiagramm generiert
                if (beschreibung.getKurven().size() == 1) {
                    // Both casts throw ClassCastException if the curve or its source is of another
                    // type.
                    CategoryKurve catKurve = (CategoryKurve) beschreibung.getKurven().get(0);
                    CategoryKurvenSource dataset = (CategoryKurvenSource) catKurve.getSource();

                    // Zuerst den Plot erzeugen.
                    MultiplePiePlot multiplePiePlot = makeMultiplePiePlot(dataset, LIMIT, LABEL_WIDTH);

                    // Dann den Chart
                    JFreeChart multiplePiePlotChart = new JFreeChart(
                            null, JFreeChart.DEFAULT_TITLE_FONT, multiplePiePlot,
                            mDiagramm.getDiagrammBeschreibung().isLegendVisible());

                    // Titel und Untertitel nach dem Erzeugen des Charts setzen.
                    doDiagrammTitleLayout(multiplePiePlotChart);

                    return multiplePiePlotChart;
                } else {
                    return null;
                }
            })
            .orElse(null);
    }

    private static MultiplePiePlot makeMultiplePiePlot(CategoryKurvenSource dataset,
            double limit, double labelWithRelativeToPlotSize) {
        MultiplePiePlot multiplePiePlot = new MultiplePiePlot(dataset);
        // BY_ROW makes each dataset row one pie, with the columns as its sections.
        multiplePiePlot.setDataExtractOrder(TableOrder.BY_ROW);
        // Sections below 2% of a pie's total are merged into one aggregated section.
        multiplePiePlot.setLimit(limit);
        // A null background and outline leave the plot transparent and without a border.
        multiplePiePlot.setBackgroundPaint(null);
        multiplePiePlot.setOutlineStroke(null);
        multiplePiePlot.setPieChart(makePieChart(labelWithRelativeToPlotSize));
        return multiplePiePlot;
    }

    private static JFreeChart makePieChart(double labelWithRelativeToPlotSize) {
        JFreeChart pieChart = new JFreeChart(makePiePlot(labelWithRelativeToPlotSize));

        // Title style shared by every pie: bold 14-point SansSerif, placed at the top.
        TextTitle seriesTitle = new TextTitle("Series Title", new Font("SansSerif", Font.BOLD, 14));
        seriesTitle.setPosition(RectangleEdge.TOP);
        pieChart.setTitle(seriesTitle);

        // The outer chart carries the legend, controlled by the diagram description, so the
        // per-pie template has none.
        pieChart.removeLegend();
        pieChart.setBackgroundPaint(null);
        return pieChart;
    }

    private static PiePlot<?> makePiePlot(double labelWithRelativeToPlotSize) {
        // No dataset here; MultiplePiePlot supplies each pie's data while drawing.
        PiePlot<? extends Comparable<?>> piePlot = new PiePlot(null);
        piePlot.setBackgroundPaint(null);
        piePlot.setOutlineStroke(null);
        // Labels may take at most 20% of the plot width.
        piePlot.setMaximumLabelWidth(labelWithRelativeToPlotSize);
        // Null values get no section and no label.
        piePlot.setIgnoreNullValues(true);
        // {0} shows only the section key, without value or percentage.
        piePlot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}"));

        PieToolTipGenerator tooltipGenerator = new StandardPieToolTipGenerator();
        piePlot.setToolTipGenerator(tooltipGenerator);
        return piePlot;
    }
}
