/*
 * Draws a chart for the rows of a view model inside a Swing mask pane and keeps the table
 * selection and the chart selection in step. Settings come either from JSON through the editor map
 * built in getConfigEditor, or from a plain "name link" parameter string. build loads the diagram
 * description by name, chooses the source model (the parent view's model or one reached through a
 * link), and registers the listeners. refreshGraph then redraws from a copy of graphViewModel each
 * time the pane is shown, the data changes or the selection changes. configure or parseParams must
 * run before build, and close removes the listeners that build added.
 */
package xcnf.core.diagramm;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.EditorFactory;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorMap;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorSubclass;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.configurable.ConfigTypeMaskPane;
import xcnf.core.configurable.XcnfEditContext;
import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.jfreechart.KurvenSource;
import xcnf.core.diagramm.jfreechart.SelectableChartPanel;
import xcnf.core.diagramm.jfreechart.XYKurvenSource;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.swing.MovingComponentHolder;
import xcnf.core.swing.XJButton;
import xcnf.core.view.form.pane.MaskPaneAdapter;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.table.DataModel;

/**
 * Serves as the selection listener of the parent table when no data link is configured, and as a
 * Configurable so its settings can be edited and read as JSON.
 */
public final class GraphMaskPane extends MaskPaneAdapter implements ListSelectionListener, Configurable<ConfigTypeMaskPane.MaskPaneConfigContext, XcnfEditContext> {

    /**
     * Splits plain parameters on a space or a newline. For "chartName linkName" the first token is
     * the graph BDO name and the optional second token is the data view link name.
     */
    private final static Pattern PARAMS_SPLIT_PATTERN = Pattern.compile("[ \n]");

    private final static Logger LOGGER = LoggerFactory.getLogger(GraphMaskPane.class);

    private ViewPanel parentViewPanel;
    private ViewModel sourceViewModel;
    private ViewModel graphViewModel;
    private ViewPanel selectViewPanel;
    /**
     * Stays -1 until build finds the column of the first active curve's first x column name in the
     * selecting view. It stays -1 when a data link is used, because selectViewPanel is then null.
     */
    private int xColumnIndex = -1;
    /**
     * An empty Optional means the parent view's own data is drawn. The field is null until
     * configure or parseParams sets it, and build dereferences it, so one of those must run first.
     */
    private Optional<LinkDesc> optionalDataViewLinkDesc;
    private String graphBdoName;
    private boolean selectedOnly;
    private Diagramm graph;
    private SelectableChartPanel graphComp;
    private JPanel jPanelTop;
    private MovingComponentHolder container;
    private JPanel jPanelGraphPane;
    private java.util.List<KurvenBeschreibung> kurvenBeschreibungen;
    /**
     * Together with xColSelMaxValue, holds the x range of the current selection. Both are reset to
     * MAX_VALUE and MIN_VALUE before each recompute, so the first readable value sets both ends.
     */
    private long xColSelMinValue;
    private long xColSelMaxValue;
    /**
     * Starts true so that refreshGraph does nothing until build has finished. During a redraw it
     * blocks reentrant redraws.
     */
    private boolean refreshing = true;
    private AbstractCmdPanel cmdPanel;
    private AnnotationGenerator annotationGenerator;
    /**
     * Filled by configure, which appends one matcher per list entry. modifyKurven applies them to
     * the curve sources before each chart build.
     */
    private final java.util.List<Utils.KurvenSourceMatcher> matchers = new ArrayList<>();
    /**
     * Together with annotations, rebuilt by analyseKurven on each redraw and then added to every
     * XY plot of the new chart.
     */
    private final java.util.List<Marker> markers = new ArrayList<>();
    private final java.util.List<XYAnnotation> annotations = new ArrayList<>();
    private boolean hideSelectionButton;
    private boolean hideResetButton;
    private boolean hideExtractButton;
    private EditorMap<Configurable<ConfigTypeMaskPane.MaskPaneConfigContext, XcnfEditContext>> configEditor;
    private EditorString editorGraphBdoName;
    private EditorString editorDataViewLinkName;
    private EditorBoolean editorSelectedOnly;
    private EditorSubclass<ConfigTypeMaskPane.MaskPaneConfigContext, DataModel, AnnotationGenerator> editorAnnotationGenerator;
    private EditorList<Utils.KurvenSourceMatcher, EditorClass<ConfigTypeMaskPane.MaskPaneConfigContext, DataModel, Utils.KurvenSourceMatcher>> editorMatchers;
    private EditorBoolean editorHideSelectionButton;
    private EditorBoolean editorHideResetButton;
    private EditorBoolean editorHideExtractButton;
    private EditorString editorGroovyStatusScript;
    /**
     * When empty, enableStatus returns true for every row. Otherwise the Groovy script decides.
     */
    String groovyStatusScript = "";
    /**
     * Stays MULTI_CURVE unless build finds a DefaultGraphCmdPanel, which takes the mode from the
     * diagram description, or unless setMergeGraphs changes it.
     */
    private Multiple mergeGraphs = Multiple.MULTI_CURVE;
    /**
     * Kept as fields so that close can remove the same listener instances that build registered. A
     * fresh method reference would be a different object, and its removal would do nothing.
     */
    private final ListSelectionListener parentSelectionListener = this::parentChanged;
    private final TableModelListener dataChangeListener = this::dataChanged;

    @Override
    public EditorMap<Configurable<ConfigTypeMaskPane.MaskPaneConfigContext, XcnfEditContext>> getConfigEditor(ConfigTypeMaskPane.MaskPaneConfigContext ctx, XcnfEditContext edtCtx) {
        // The editors are created once and cached, so later calls return the same map whatever
        // context they pass. The boolean editors take their defaults from the field values current
        // at that first call.
        if (configEditor == null) {
            DataModel dataModel = edtCtx.getDataModel();
            editorGraphBdoName = new EditorString("", 1, "GraphBDO Name", "Name of the Graph BDO used to style the graph.");

            // A null default means an absent dataViewLinkName leaves the link empty, so the parent
            // view's data is drawn.
            editorDataViewLinkName = new EditorString(null, 1, "DataviewLink Name", "Name link of the parent View, that points to the view that contains "
                    + "the data to be drawn. If left empty, the data in the parent view is drawn.");
            editorSelectedOnly = new EditorBoolean(selectedOnly, "Selected Only", "Only draw the selected values instead of all values.");
            editorAnnotationGenerator = new EditorSubclass<>(ctx, dataModel, AnnotationGenerator.class, "Annotations", "The class generating the annotations.");
            // The factory creates one class editor for each entry of the "modifiers" list.
            EditorFactory<EditorClass<ConfigTypeMaskPane.MaskPaneConfigContext, DataModel, Utils.KurvenSourceMatcher>> factory = () -> new EditorClass<>(ctx, dataModel, Utils.KurvenSourceMatcher.class);
            editorMatchers = new EditorList<>(factory);
            editorHideSelectionButton = new EditorBoolean(hideSelectionButton, "Hide selection button", "Hide selection button in panel.");
            editorHideResetButton = new EditorBoolean(hideResetButton, "Hide reset button", "Hide reset button in panel.");
            editorHideExtractButton = new EditorBoolean(hideExtractButton, "Hide extract button", "Hide extract button in panel.");
            editorGroovyStatusScript = new EditorString("", 100, "Groovy Status Script", "Execute Groovy Script to disable status");

            configEditor = new EditorMap<>();
            // The keys are the JSON member names. The flag tells the configurable library whether
            // the key may be omitted, and only graphBdoName and groovyScript are registered as not
            // optional.
            configEditor.addOption("graphBdoName", editorGraphBdoName, false);
            configEditor.addOption("dataViewLinkName", editorDataViewLinkName, true);
            configEditor.addOption("selectedOnly", editorSelectedOnly, true);
            configEditor.addOption("annotations", editorAnnotationGenerator, true);
            configEditor.addOption("modifiers", editorMatchers, true);
            configEditor.addOption("hideSelectionButton", editorHideSelectionButton, true);
            configEditor.addOption("hideResetButton", editorHideResetButton, true);
            configEditor.addOption("hideExtractButton", editorHideExtractButton, true);
            configEditor.addOption("groovyScript", editorGroovyStatusScript, false);
        }
        return configEditor;
    }

    @Override
    public void configure(JsonElement configuration, ConfigTypeMaskPane.MaskPaneConfigContext ctx, XcnfEditContext edtCtx, ConfigEditor<?> ingoredConfigEditor) throws ConfigurationException {
        // The view panel is set first because the link lookup below resolves the link name against
        // parentViewPanel. With a null ctx, as in the parseParams path, the panel must already
        // have been set.
        if (ctx != null) {
            if (ctx.viewPanel != null) {
                setViewPanel(ctx.viewPanel);
            }
            if (ctx.columnModel != null) {
                setColumnModel(ctx.columnModel);
            }
        }

        // Makes sure the editors exist before the configuration is applied to them.
        getConfigEditor(ctx, edtCtx);
        configEditor.setConfig(configuration);
        graphBdoName = editorGraphBdoName.getValue();
        String dataViewLinkName = editorDataViewLinkName.getValue();
        optionalDataViewLinkDesc = getOptionalDataViewLinkDesc(dataViewLinkName);
        selectedOnly = editorSelectedOnly.getValue();
        hideSelectionButton = editorHideSelectionButton.getValue();
        hideResetButton = editorHideResetButton.getValue();
        hideExtractButton = editorHideExtractButton.getValue();
        groovyStatusScript = editorGroovyStatusScript.getValue();
        annotationGenerator = editorAnnotationGenerator.getValue();
        for (EditorClass<ConfigTypeMaskPane.MaskPaneConfigContext, DataModel, Utils.KurvenSourceMatcher> matcherEd : editorMatchers) {
            matchers.add(matcherEd.getValue());
        }
    }

    @Override
    public void parseParams(String params, DataModel model) {
        // Parameters containing '{' are treated as JSON, for example {"graphBdoName": "x",
        // "selectedOnly": true}. If parsing or configuring fails, the error is logged and the
        // whole string falls through to the plain split below.
        if (params.contains("{")) {
            try {
                JsonElement parsed = JsonParser.parseString(params);
                XcnfEditContext editContext = new XcnfEditContext(model.getViewContext());
                editContext.setDataModel(model);
                // The context is null here, so the view panel and column model stay unchanged.
                configure(parsed, null, editContext, null);
                return;
            } catch (JsonParseException | ConfigurationException exc) {
                LOGGER.error("GraphMaskPane requires a json configuration like {\"graphBdoName\": \"chemieMessreihen\"}", exc);
            }
        }
        // For example, "kurven link1" gives the name "kurven" and the link "link1", while a single
        // token gives an empty link. The other settings keep their current values in this path.
        String[] split = PARAMS_SPLIT_PATTERN.split(params);
        graphBdoName = split[0];
        optionalDataViewLinkDesc = getOptionalDataViewLinkDesc(split.length > 1 ? split[1] : null);
    }

    private Optional<LinkDesc> getOptionalDataViewLinkDesc(String dataViewLinkName) {
        return dataViewLinkName == null ? Optional.empty() : Optional.of(LinkDescs.getLinkDesc(parentViewPanel, dataViewLinkName));
    }

    /**
     * Returns false for a negative row, for a missing view model, or when TOP_M_MST_TYP cannot be
     * read as an Integer (the -1 fallback). Otherwise a new shell runs the script with that value
     * bound, and only a result whose text parses as "true" (in any case) enables the status.
     */
    private boolean enableGroovyStatusScript(int row) {
        if (parentViewPanel.getViewModel() != null && row >= 0) {
            int mstTyp = ViewModels.getOptionalValueAt(parentViewPanel.getViewModel(), row, "TOP_M_MST_TYP", Integer.class).orElse(-1);
            if (mstTyp == -1) {
                return false;
            }
            Binding binding = new Binding();
            GroovyShell shell = new GroovyShell(binding);
            shell.setVariable("TOP_M_MST_TYP", mstTyp);
            Script script = shell.parse(groovyStatusScript);
            Object result = script.run();
            return result != null && Boolean.parseBoolean(result.toString());
        }
        return false;
    }

    @Override
    public boolean enableStatus(int row) {
        if (groovyStatusScript.isEmpty()) {
            return true;
        }
        return enableGroovyStatusScript(row);
    }

    public boolean hideSelectionButton() {
        return hideSelectionButton;
    }

    public boolean hideResetButton() {
        return hideResetButton;
    }

    public boolean hideExtractButton() {
        return hideExtractButton;
    }

    @Override
    public void build(String parameters, int columns, ViewPanel viewPanel) {
        setViewPanel(viewPanel);
        try {
            if (optionalDataViewLinkDesc.isPresent()) {
                sourceViewModel = ViewModelGenerators.generateViewModel(parentViewPanel.getViewModel(), optionalDataViewLinkDesc.get());
                parentViewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().addListSelectionListener(parentSelectionListener));
            } else {
                sourceViewModel = parentViewPanel.getViewModel();
                selectViewPanel = parentViewPanel;
                selectViewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().addListSelectionListener(this));
            }
            // In selectedOnly mode without a link, the chart draws a separate copy, which
            // selectionInTableChanged later replaces with a copy of only the selected rows, so the
            // parent model is never the drawn one.
            graphViewModel = (optionalDataViewLinkDesc.isEmpty() && selectedOnly) ? makeCopyOf(sourceViewModel) : sourceViewModel;
            ViewContext viewContext = viewPanel.getViewContext();
            // Uses the smallest BDO_NR with the configured name and BDO type 500 as the diagram
            // description passed to Diagramm.
            String query = "select min(BDO_NR) from GEW_BDO where NAME=? and BDO_TYP_NR=500";
            Long bdoNr = SqlExecutor.selectSingleValue(viewContext, query, Long.class, graphBdoName);
            graph = new Diagramm(viewContext, bdoNr, null);
            kurvenBeschreibungen = graph.getKurvenBeschreibungen();
            // Uses selectViewPanel, which is null when a link is set, so the index is -1 in that
            // case.
            xColumnIndex = findXColumnIndexFor(selectViewPanel, kurvenBeschreibungen);
            // The merge mode is taken from the diagram description only when the command panel can
            // display it. Otherwise the MULTI_CURVE default stays. That panel also prints the
            // diagram of the selected rows to PDF.
            if (cmdPanel instanceof DefaultGraphCmdPanel) {
                mergeGraphs = graph.getDiagrammBeschreibung().getMultible();
                ((DefaultGraphCmdPanel) cmdPanel).setMerge(mergeGraphs);
                cmdPanel.add(new XJButton(new DiagrammPrintAction("Drucken", viewPanel, bdoNr, false)));
            }
            // buildGui calls refreshGraph, but refreshing is still true at this point, so no chart
            // is drawn here. The first drawing happens when GraphPaintHandler sees the panel
            // shown, or on a later refresh.
            buildGui();
            // Registered only after the GUI exists, so any later data change in the source model
            // triggers a redraw.
            sourceViewModel.addTableModelListener(dataChangeListener);
            refreshing = false;
            getMaskPanel().addComponentListener(new GraphPaintHandler());
        } catch (SQLException | ViewGeneratorException e) {
            Global.err(viewPanel.getViewContext(), "Could not build GraphMaskPane for BDO: " + graphBdoName, e);
        }
    }

    /**
     * Takes the first x column name of the first active curve description and returns its column
     * index in the selecting view. It returns -1 when there is no selecting view, no description,
     * no active description or no x column name.
     */
    private static int findXColumnIndexFor(ViewPanel selectViewPanel, Collection<KurvenBeschreibung> kurvenBeschreibungen) {
        if (selectViewPanel == null || kurvenBeschreibungen.isEmpty()) {
            return -1;
        }
        Optional<KurvenBeschreibung> firstActivekurvenBeschreibung = kurvenBeschreibungen.stream().filter(KurvenBeschreibung::isAktiv).findFirst();
        if (firstActivekurvenBeschreibung.isPresent()) {
            String[] xColNames = firstActivekurvenBeschreibung.get().getXColNamesAsArray();
            if (xColNames.length > 0) {
                return ViewModels.findColumn(selectViewPanel.getViewModel(), xColNames[0]);
            }
        }
        return -1;
    }

    /**
     * Fires on the parent table's selection when a link is used. It ignores intermediate adjusting
     * events, moves the linked model to the new master rows, and reloads and redraws only while
     * the pane is on screen.
     */
    private void parentChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        try {
            sourceViewModel.setMasterRows();
            if (jPanelTop != null && jPanelTop.isShowing()) {
                graphViewModel.refresh();
                refresh();
            }
        } catch (IOException exc) {
            LOGGER.error("Failed to refresh graph model.", exc);
        }
    }

    private void dataChanged(TableModelEvent event) {
        LOGGER.trace("Data Changed, refreshing graph. Event: {}", event);
        refreshGraph();
    }

    /**
     * container wraps jPanelTop so that pushGraphToFrame can put the same panel into a separate
     * window. A command panel set before build goes south here, and one set later is added by
     * setCmdPanel.
     */
    private void buildGui() {
        jPanelTop = new JPanel(new BorderLayout());
        container = new MovingComponentHolder(jPanelTop);
        jPanelGraphPane = new JPanel(new BorderLayout());
        jPanelTop.add(jPanelGraphPane, BorderLayout.CENTER);
        if (cmdPanel != null) {
            jPanelTop.add(cmdPanel, BorderLayout.SOUTH);
        }
        refreshGraph();
    }

    public void pushGraphToFrame() {
        // Opens a separate window with a new holder for jPanelTop. Closing the window clears that
        // holder's client, and the window disposes itself when the holder reports that the panel
        // has moved.
        JFrame graphFrame = new JFrame(parentViewPanel.getViewModel().getCurrentTitle() + " - Grafik");
        MovingComponentHolder frameGraphHolder = new MovingComponentHolder(jPanelTop);
        graphFrame.add(frameGraphHolder);
        graphFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        graphFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                frameGraphHolder.setClient(null);
            }
        });
        frameGraphHolder.addMovingComponentListener(graphFrame::dispose);
        graphFrame.pack();
        graphFrame.setVisible(true);
    }

    public void resetZoom() {
        // Clears the domain bounds first and then resets the range axis to fit the data.
        JFreeChart chart = graph.getChart();
        if (chart != null) {
            Utils.setDomainBounds(chart, null);
            Utils.resetRangeAxis(chart);
        }
    }

    public void zoomToSelection() {
        // Needs max greater than min. A single selected point (max equals min), an empty selection
        // (still MAX and MIN) or no selection yet (0 and 0) leaves the zoom unchanged. For
        // selected x values 100 and 250, the domain becomes 100 to 250.
        if (xColSelMaxValue <= xColSelMinValue) {
            return;
        }
        AxisBounds zeitraum = new AxisBounds(xColSelMinValue, xColSelMaxValue);
        JFreeChart chart = graph.getChart();
        Utils.setDomainBounds(chart, zeitraum);
        Utils.resetRangeAxis(chart);
    }

    public void setMergeGraphs(Multiple merge) {
        mergeGraphs = merge;
        refreshGraph();
    }

    @Override
    public JPanel getMaskPanel() {
        return container;
    }

    @Override
    public void setCmdPanel(AbstractCmdPanel pnl) {
        LOGGER.debug("ComandPanel Set to {}.", pnl);
        cmdPanel = pnl;
        if (cmdPanel == null) {
            return;
        }
        if (cmdPanel instanceof DefaultGraphCmdPanel) {
            ((DefaultGraphCmdPanel) cmdPanel).setGraphMaskPane(this);
        }
        if (jPanelTop != null) {
            jPanelTop.add(cmdPanel, BorderLayout.SOUTH);
        }
    }

    @Override
    public void setViewPanel(ViewPanel viewPanel) {
        if (parentViewPanel != viewPanel) {
            LOGGER.debug("ViewPanel changed from {} to {}.", parentViewPanel, viewPanel);
            parentViewPanel = viewPanel;
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        selectionInTableChanged();
    }

    /**
     * In selectedOnly mode, the previous copy's satellite is deregistered, graphViewModel becomes
     * a copy of just the selected rows, and the chart is redrawn if it is showing. Otherwise the
     * selected rows' keys are marked in the existing chart, and their x values widen the selection
     * range.
     */
    private void selectionInTableChanged() {
        if (selectViewPanel == null) {
            return;
        }
        xColSelMinValue = Long.MAX_VALUE;
        xColSelMaxValue = Long.MIN_VALUE;
        // just draw new graph with selectedOnly()
        final int[] rows = ViewPanels.selectedModelRowsOf(selectViewPanel);
        if (selectedOnly) {
            if (graphViewModel != null && graphViewModel.getSatellite() != null) {
                graphViewModel.getSatellite().deregister();
            }
            graphViewModel = sourceViewModel.copy(rows, true);
            if (!jPanelTop.isShowing()) {
                return;
            }
            refreshGraph();
        } else if (graphComp != null) {
            ViewModel viewModel = selectViewPanel.getViewModel();
            // else set selected points in the graph_comp
            java.util.List<Object[]> selectedKeys = new ArrayList<>();
            for (int row : rows) {
                Object[] key = viewModel.getKeys(row);
                selectedKeys.add(key);
                addToSelectRange(viewModel, row);
            }
            Utils.setSelection(selectedKeys, graph);
            graphComp.selectionChanged();
        }
    }

    /**
     * Mirrors a chart selection into the table by matching each model row's keys against the
     * selected keys. Adjusting is set to true so the individual changes are ignored by
     * valueChanged. The final non-adjusting event then reaches valueChanged once, which recomputes
     * the range and applies the table selection back to the chart.
     */
    private void selectionInGraphChanged(java.util.List<Object[]> newSelection) {
        LOGGER.debug("Graph selected {} data points.", newSelection.size());
        if (selectViewPanel == null) {
            return;
        }
        xColSelMinValue = Long.MAX_VALUE;
        xColSelMaxValue = Long.MIN_VALUE;
        selectViewPanel.getOptionalJTable().ifPresent(table -> {
            ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.setValueIsAdjusting(true);
            selectionModel.clearSelection();
            ViewModel viewModel = selectViewPanel.getViewModel();
            int rows = viewModel.getRowCount();
            for (int row = 0; row < rows; row++) {
                Object[] key = viewModel.getKeys(row);
                if (Utils.keyInKeyList(newSelection, key)) {
                    // Rows that are filtered out of the table view convert to -1 and are not
                    // selected there. Their x values still count towards the selection range.
                    int viewRow = table.convertRowIndexToView(row);
                    if (viewRow >= 0) {
                        selectionModel.addSelectionInterval(viewRow, viewRow);
                    }
                    addToSelectRange(viewModel, row);
                }
            }
            selectionModel.setValueIsAdjusting(false);
            // Scrolls to the first selected view row. With no selection this is -1, a row outside
            // the table, whose empty rect scrolls nothing.
            int firstSelected = table.getSelectedRow();
            table.scrollRectToVisible(new Rectangle(table.getCellRect(firstSelected, 0, true)));
        });
    }

    /**
     * Rows whose x value cannot be read as a long (default MIN_VALUE) are skipped. For example, x
     * values 5 and then 3 give min 3 and max 5.
     */
    private void addToSelectRange(ViewModel viewModel, int row) {
        long xVal = Utils.getValueAsLong(viewModel, row, xColumnIndex, Long.MIN_VALUE);
        if (xVal != Long.MIN_VALUE) {
            xColSelMaxValue = Math.max(xColSelMaxValue, xVal);
            xColSelMinValue = Math.min(xColSelMinValue, xVal);
        }
    }

    /**
     * Runs only when an annotation generator is configured. It looks only at the first curve
     * description, and only when that description has exactly one curve with an XY source. If no
     * trend can be calculated, the cleared lists stay empty, so the chart gets no markers or
     * annotations.
     */
    private void analyseKurven() {
        // Nur den ersten
        if (annotationGenerator == null) {
            return;
        }
        markers.clear();
        annotations.clear();
        int kurvenCount = kurvenBeschreibungen.get(0).getKurven().size();
        LOGGER.debug("Found {} kurven", kurvenCount);
        if (kurvenCount == 1) {
            Kurve kurve = kurvenBeschreibungen.get(0).getKurven().get(0);
            KurvenSource source = kurve.getSource();
            if (source instanceof XYKurvenSource) {
                XYKurvenSource xySource = (XYKurvenSource) source;
                int itemCount = xySource.getItemCount();
                LOGGER.debug("Found {} rows", itemCount);
                Trendutils.TrendData trend = Trendutils.calculateTrend(xySource, 0);
                if (trend == null) {
                    return;
                }
                LOGGER.debug("yMin {}; yMax {}.", trend.yMin, trend.yMax);
                LOGGER.debug("Found trend with slope {}; y0 {}; stdErr {}.", trend.slope, trend.yStart, trend.stdErr);
                annotations.addAll(annotationGenerator.geneateTrendAnnotations(kurve, trend));
                markers.addAll(annotationGenerator.generateRangeMarkers(kurve, trend));
            }
        }
    }

    /**
     * Each matcher, in list order, is offered every curve source of the first curve description.
     */
    private void modifyKurven() {
        for (Utils.KurvenSourceMatcher matcher : matchers) {
            for (Kurve kurve : kurvenBeschreibungen.get(0).getKurven()) {
                matcher.matchSource(kurve.getSource());
            }
        }
    }

    /**
     * Skips the work while another redraw is running or while the pane is not on screen. The old
     * chart is destroyed, and the merge mode and the current pane size are written into the
     * description. Every curve description then gets a fresh copy of graphViewModel carrying its
     * raw rows, modifiers run, and the trend analysis runs before buildChart so the markers are
     * ready for the new plot.
     */
    private void refreshGraph() {
        if (refreshing || !container.isShowing()) {
            return;
        }
        refreshing = true;
        try {
            LOGGER.debug("Loading {} data points in graph.", this.graphViewModel.getRowCount());
            graph.destroy();
            DiagrammBeschreibung diagrammBeschreibung = graph.getDiagrammBeschreibung();
            diagrammBeschreibung.setMultible(mergeGraphs);
            Dimension dim = getMaskPanel().getSize();
            diagrammBeschreibung.setSize(dim);
            ViewModel copiedGraphViewModel = makeCopyOf(this.graphViewModel);
            // The copy receives graphViewModel's current raw rows and row count, so the chart
            // draws the data as it is at this moment.
            copiedGraphViewModel.getRawModel().setData(graphViewModel.getRawModel().getRowCount(), graphViewModel.getRawModel().getData());
            for (KurvenBeschreibung kurvenBeschreibung : kurvenBeschreibungen) {
                kurvenBeschreibung.setDataViewModel(copiedGraphViewModel);
            }
            modifyKurven();
            analyseKurven();
            jPanelGraphPane.removeAll();
            graph.buildChart();
            JFreeChart chart = graph.getChart();
            if (chart != null) {
                Plot plot = chart.getPlot();
                // Both a single XY plot and every subplot of a combined-domain plot get the same
                // markers and annotations.
                if (plot instanceof XYPlot xyPlot) {
                    addMarkersAndAnnotationsToPlot(xyPlot);
                }
                if (plot instanceof CombinedDomainXYPlot cdxyPlot) {
                    cdxyPlot.getSubplots().stream().forEach(this::addMarkersAndAnnotationsToPlot);
                }
            }
            JComponent comp = graph.getContent();
            // Without chart content, a centred label is shown instead, and the method returns,
            // with refreshing still reset by the finally block.
            if (comp == null) {
                jPanelGraphPane.add(new JLabel("Keine Daten selektiert.", SwingConstants.CENTER), BorderLayout.CENTER);
                return;
            }
            if (comp instanceof SelectableChartPanel) {
                graphComp = (SelectableChartPanel) comp;
                // Each rebuild yields a new panel, and the listener is added to that new panel, so
                // clicks in the chart reach selectionInGraphChanged.
                graphComp.addMesswertSelectionListener(this::selectionInGraphChanged);
            }
            // This adds comp, so content that is not a SelectableChartPanel is still shown.
            jPanelGraphPane.add(comp);
            jPanelGraphPane.revalidate();
            jPanelGraphPane.repaint();
        } finally {
            // Resetting here means an exception or an early return cannot leave further redraws
            // blocked.
            refreshing = false;
        }
    }

    /**
     * Markers go onto the range (y) axis, and annotations go onto the plot itself.
     */
    private void addMarkersAndAnnotationsToPlot(XYPlot xyPlot) {
        markers.stream().forEach(xyPlot::addRangeMarker);
        annotations.stream().forEach(xyPlot::addAnnotation);
    }

    @Override
    public void close() {
        if (jPanelGraphPane != null) {
            jPanelGraphPane.removeAll();
        }
        if (graphComp != null) {
            graphComp.clearSelection();
            graphComp = null;
        }
        if (graph != null) {
            graph.destroy();
            graph = null;
        }
        // Detaches the selection and data listeners added in build.
        if (selectViewPanel != null) {
            selectViewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().removeListSelectionListener(this));
        }
        if (parentViewPanel != null) {
            parentViewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().removeListSelectionListener(parentSelectionListener));
        }
        if (sourceViewModel != null) {
            sourceViewModel.removeTableModelListener(dataChangeListener);
        }
    }

    @Override
    public void refresh() {
        refreshGraph();
    }

    @Override
    public boolean doRefresh(boolean force) {
        // The force flag is ignored, and false is returned on every call.
        refreshGraph();
        return false;
    }

    /**
     * Draws the chart when the mask panel becomes visible, because refreshGraph does nothing while
     * the pane is hidden.
     */
    private final class GraphPaintHandler extends ComponentAdapter {

        @Override
        public void componentShown(ComponentEvent event) {
            try {
                // Only a linked model is reloaded before drawing, since an unlinked graph model
                // shares the parent view's data. A cancelled reload is logged at debug level only.
                if (optionalDataViewLinkDesc.isPresent()) {
                    ViewModels.refreshModelInBackground(graphViewModel);
                }
                refresh();
            } catch (CancellationException exc) {
                LOGGER.debug("", exc);
            } catch (ExecutionException exc) {
                LOGGER.error("Failed to refresh graph model.", exc);
            }
        }

        /**
         * Remove graph from JPanel once the top panel is no longer showing.
         */
        @Override
        public void componentHidden(ComponentEvent event) {
            // isShowing is checked so that the chart is kept while jPanelTop is still displayed
            // somewhere else, such as in a separate window.
            if (!jPanelTop.isShowing()) {
                jPanelGraphPane.removeAll();
            }
        }
    }

    /**
     * Builds a copy generator for the given model and ties it to that model's master model through
     * the link when one is configured. It then adds the source's additional columns to the
     * generated model. The parameter hides the field of the same name.
     */
    private ViewModel makeCopyOf(ViewModel sourceViewModel) {
        ViewModelGenerator<?> viewModelGenerator = ViewModelGenerators.emptyCopyGeneratorFor(sourceViewModel, true);
        if (optionalDataViewLinkDesc.isPresent()) {
            viewModelGenerator.masterModel(sourceViewModel.getMasterModel(), optionalDataViewLinkDesc.get());
        }
        return ViewModelGenerators.addAdditionalColumns(viewModelGenerator.generateViewModel(), sourceViewModel);
    }
}
