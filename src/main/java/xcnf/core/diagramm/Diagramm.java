/*
 * Wraps one configured chart: its description selects a chart implementation, its curve
 * descriptions load the data, and the chart and its Swing panel are built lazily and cached. The
 * three-argument constructor reads the diagram and curve configuration through view models, and
 * init builds one curve description per row. loadData and setEditable drop the cached chart or
 * panel so the next getChart or getChartPanel rebuilds it, and destroy clears the cache and
 * destroys every curve description. Size is not stored here but delegated to the description, so
 * panel layout and bitmap export use the same dimensions.
 */
package xcnf.core.diagramm;

import com.google.common.base.Strings;

import jakarta.annotation.Nonnull;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.jfreechart.CategoryChart;
import xcnf.core.diagramm.jfreechart.Chart;
import xcnf.core.diagramm.jfreechart.EditPanel;
import xcnf.core.diagramm.jfreechart.EditableChartPanel;
import xcnf.core.diagramm.jfreechart.NumberXYChart;
import xcnf.core.diagramm.jfreechart.PieChart;
import xcnf.core.diagramm.jfreechart.SelectableChartPanel;
import xcnf.core.diagramm.jfreechart.StackedCategoryDiagram;
import xcnf.core.diagramm.jfreechart.StackedXYDiagram;
import xcnf.core.diagramm.jfreechart.XYChart;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;

public final class Diagramm {

    private static final Logger LOGGER = LoggerFactory.getLogger(Diagramm.class);

    public static final double AXIS_MARGIN = 0.02;


    private JFreeChart chart;
    private final Chart jfdiagramm;
    private ChartPanel chartPanel;
    private boolean editable;

    private ViewContext context;

    private final List<KurvenBeschreibung> kurvenBeschreibungen = new ArrayList<>();


    private final DiagrammBeschreibung diagrammBeschreibung;

    private Long bdoNr;

    public Diagramm(@Nonnull final DiagrammBeschreibung diagrammBeschreibung) {
        this.diagrammBeschreibung = diagrammBeschreibung;
        // The switch covers every DiagramType constant, so each description yields exactly one
        // chart implementation, which receives this instance as its owner.
        this.jfdiagramm = switch (diagrammBeschreibung.getDiagramType()) {
            case ORTSDIAGRAMM -> new CategoryChart(this);
            case ZEITDIAGRAMM -> new XYChart(this);
            case KUCHENDIAGRAMM -> new PieChart(this);
            case ZAHLENDIAGRAMM -> new NumberXYChart(this);
            case STAPELDIAGRAMM -> new StackedXYDiagram(this);
            case STAPEL_BALKENDIAGRAMM -> new StackedCategoryDiagram(this);
        };
    }

    /**
     * bdoNr and context must be assigned before init, because init builds its where term and its
     * view model from them.
     */
    public Diagramm(final ViewContext context, final Long bdoNr, final List<Long> kurvenNr) {
        this(new DiagrammBeschreibung(ViewModelGenerators.generateViewModel(context, "XD_DIAGRAMM_KONFIGURATION", "B.BDO_NR="+bdoNr)));
        this.bdoNr = bdoNr;
        this.context = context;
        this.init(kurvenNr);
    }

    private void clearChart() {
        this.chartPanel = null;
        this.chart = null;
    }

    /**
     * Clears the cached chart and panel first so the next getChart reflects the new data; only
     * active curve descriptions load, each with its own where term, and empty is passed through
     * unchanged.
     */
    public void loadData(final boolean empty) throws IOException{
        this.clearChart();

        for (final var beschreibung : this.kurvenBeschreibungen) {
            if (beschreibung.isAktiv()) {

                beschreibung.loadData(empty, beschreibung.getWhereTerm());
            }
        }
    }

    /**
     * Builds the chart once and caches it; a null result is not cached, so later calls try again.
     * Rendering hints are applied only to a non-null chart.
     */
    public final JFreeChart getChart() {
        if (this.chart == null && this.jfdiagramm != null) {
            this.chart = jfdiagramm.getChart();

            if (this.chart != null) {
                this.chart.setRenderingHints(newDefaultRenderingHints());
            }
        }
        return chart;
    }

    private static RenderingHints newDefaultRenderingHints() {
        final RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        return hints;
    }

    public final ChartPanel getChartPanel() {
        if (this.chartPanel == null) {
            final var contentChart = this.getChart();
            if (contentChart == null) {
                return null;
            }
            // The panel class follows editable, which the cast in getContent relies on; the
            // maximum draw size is capped at the description's size, so a larger panel scales the
            // drawing instead of redrawing at full resolution.
            this.chartPanel = editable ? new EditableChartPanel(contentChart, false, true, true, true, true)
                    : new SelectableChartPanel(contentChart, false, true, true, true, true);
            final Dimension suggestedSize = diagrammBeschreibung.getSize();
            this.chartPanel.setMaximumDrawWidth(suggestedSize.width);
            this.chartPanel.setMaximumDrawHeight(suggestedSize.height);
            this.chartPanel.setMouseWheelEnabled(true);
        }
        // Preferred size is reset on every call, even for a cached panel, so a setSize since the
        // last call takes effect.
        doPanelLayout(this.chartPanel);

        return this.chartPanel;
    }

    public final JComponent getContent() {
        // In edit mode getChartPanel builds an EditableChartPanel, so the cast holds; a new
        // EditPanel wrapper is created on each call.
        return this.isEditable() ? new EditPanel((EditableChartPanel) this.getChartPanel()) : this.getChartPanel();
    }

    void writeBitmap(final OutputStream os) throws IOException{
        final JFreeChart outputChart = this.getChart();
        if (outputChart != null) {
            Dimension size = getSize();
            ChartUtils.writeChartAsPNG(os, outputChart, size.width, size.height);
        }
    }

    /**
     * quality is used as both the horizontal and the vertical scale factor, so an 800x600 size at
     * quality 2 gives a 1600x1200 PNG.
     */
    void writeBitmap(final OutputStream os, final int quality) throws IOException{
        final JFreeChart outputChart = this.getChart();
        if (outputChart != null) {
            Dimension size = getSize();
            ChartUtils.writeScaledChartAsPNG(os, outputChart, size.width, size.height, quality, quality);
        }
    }

    private void doPanelLayout(final ChartPanel cp) {
        cp.setPreferredSize(getSize());
    }


    /**
     * Replaces any earlier list with one description per model row, each bound to its row index.
     */
    private void initKurvenbeschreibungen(final ViewModel kurvenBeschreibungsModel) {
        final int rowCount = kurvenBeschreibungsModel.getRowCount();

        this.kurvenBeschreibungen.clear();
        for (int i=0; i<rowCount; i++) {
            final KurvenBeschreibung beschreibung = new KurvenBeschreibung(this);
            beschreibung.setKurvenBeschreibungsModel(kurvenBeschreibungsModel, i);
            this.kurvenBeschreibungen.add(beschreibung);
        }
    }

    public void disposeDiagrammVisualization() {
        this.clearChart();

        for (final var beschreibung : this.getKurvenBeschreibungen()) {
            beschreibung.destroy();
        }
    }

    public void setEditable(final boolean isEditable) {
        // Only a real change discards the panel, since the panel class depends on the mode; the
        // chart itself stays cached.
        if (this.editable != isEditable) {
            this.chartPanel = null;
        }
        this.editable = isEditable;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public boolean buildChart() {
        return getChart() != null;
    }

    public String getName() {
        return this.diagrammBeschreibung.getName();
    }

    public List<KurvenBeschreibung> getKurvenBeschreibungen() {
        // Returns an unmodifiable copy, so callers cannot change the internal list and must use
        // the methods below.
        return List.copyOf(kurvenBeschreibungen);
    }

    public void setKurvenBeschreibungen(final List<KurvenBeschreibung> beschreibungen) {
        this.kurvenBeschreibungen.clear();
        this.kurvenBeschreibungen.addAll(beschreibungen);
    }

    public void addKurvenBeschreibung(final KurvenBeschreibung beschreibung) {
        this.kurvenBeschreibungen.add(beschreibung);
    }

    public void clearKurvenBeschreibungen() {
        this.kurvenBeschreibungen.clear();
    }

    @Nonnull
    public DiagrammBeschreibung getDiagrammBeschreibung() {
        return this.diagrammBeschreibung;
    }

    public void setSize(final Dimension size) {
        getDiagrammBeschreibung().setSize(size);
    }

    public Dimension getSize() {
        return getDiagrammBeschreibung().getSize();
    }

    public ViewContext getViewContext() {
        return this.context;
    }

    private void init(final List<Long> kurvenNr) {
        // Restricts curves to this diagram; a non-empty kurvenNr list narrows them further with an
        // IN condition on X.KURVE_NR, while null or empty loads all curves of the diagram.
        final StringBuilder whereTerm = new StringBuilder("X.DIAGRAMM_NR=")
                .append(this.bdoNr);

        if (kurvenNr != null && !kurvenNr.isEmpty()) {
            SqlTools.appendInCondition(whereTerm.append(" AND "), "X.KURVE_NR", kurvenNr);
        }
        final ViewModel kurvenBeschreibungsmodel = ViewModelGenerators.generateViewModel(context, "XD_KURVE", whereTerm.toString());

        this.initKurvenbeschreibungen(kurvenBeschreibungsmodel);
    }

    public List<Kurve> getKurven() {
        final List<Kurve> kurven = new ArrayList<>();
        for (final KurvenBeschreibung beschreibung : this.getKurvenBeschreibungen()) {
            kurven.addAll(beschreibung.getKurven());
        }
        return kurven;
    }

    public void destroy() {
        this.disposeDiagrammVisualization();
        LOGGER.debug("Destroyed diagramm: {}", this);
    }


    public String getWindowsTitle() {
        String title = getDiagrammBeschreibung().getTitleText();
        // Falls back to the diagram name when the title text is null or empty.
        return Strings.isNullOrEmpty(title) ? getName() : title;
    }
}
