/*
 * Turns one row of curve configuration into chart curves. init copies the row's columns into
 * fields, loadData or refresh fill a view model from the database, and makeKurven groups that
 * model's rows by the key columns and builds one curve per group, or a single curve for a stacked
 * diagram. The diagram type of the owning Diagramm decides the curve class, the sort order and the
 * curve limit. A configuration model must be set before any loading, because kurvenCheck rejects a
 * missing view name or curve number. getRenderer, getNumberAxis and getRangeAxis turn the
 * configured look into a renderer and a value axis.
 */
package xcnf.core.diagramm;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.renderer.AbstractRenderer;

import xcnf.core.configurable.ConfigTypeXdColumnList;
import xcnf.core.configurable.ConfigTypeXdRenderer;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.diagramm.jfreechart.CategoryKurve;
import xcnf.core.diagramm.jfreechart.KurvenSource;
import xcnf.core.diagramm.jfreechart.NumberAxisMultiLine;
import xcnf.core.diagramm.jfreechart.StackedCategoryKurve;
import xcnf.core.diagramm.jfreechart.StackedXYKurve;
import xcnf.core.diagramm.jfreechart.XYKurve;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.util.Iterators;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDateGroup;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.editor.ColorEditor;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.CompositeCondition;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.GenericSelectBdo;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.ExtendedTableModel;
import xcnf.core.view.table.TableModels;

/**
 * <p>Beschreibung einer Kurve eines Diagramms.</p>
 *
 * <p>Liest die Kurven-Konfiguration aus einer Zeile eines Tabellenmodells, l&auml;dt die Kurvendaten
 * &uuml;ber ein View-Model und erzeugt daraus passend zum Diagrammtyp die Kurven-Implementierungen.</p>
 */
public final class KurvenBeschreibung {

    /**
     * Id passed to the getForId lookups of Darstellung, LineStyle, ShapeStyle, LegendPosition and
     * Kurvenart when the column is absent. Unlike the other fields, these enum fields are
     * therefore overwritten on every init rather than keeping their earlier value.
     */
    private static final int DEFAULT_ENUM = -1;

    /**
     * Curve limit forced for stacked bar diagrams. It replaces the default of 20 in maxKurven,
     * both in makeKurven and in getKurvenImpl.
     */
    private static final int MAX_KURVEN_STAPEL = 100;

    /**
     * Aus den Daten erzeugte Kurven. Beim Stapeldiagramm wird eine einzige Kurve f&uuml;r alle
     * Serien erzeugt, sonst eine Kurve je Serie.
     */
    private final List<Kurve> kurven = new ArrayList<>(1);

    /**
     * Configuration rows read by init. setKurvenProperties supplies a one-row model and uses row
     * 0.
     */
    private ExtendedTableModel kurvenBeschreibungsModel;

    /**
     * Holds the loaded curve data. It is null until loadData or setDataViewModel runs, and it is
     * reset to null whenever a new configuration model is set, so the next refresh goes through
     * loadData.
     */
    private ViewModel kurvenDataModel;

    /**
     * Index of the configuration row inside kurvenBeschreibungsModel that init reads.
     */
    private int row;

    /* Das Diagramm, zu dem diese Kurve gehört */
    private final Diagramm diagramm;

    /**
     * Context number given to the data view panel; data is only refreshed in loadData when this is
     * non-null. If SELECT_BDO_NR is absent, init falls back to the curve number read just before
     * it.
     */
    private Long selectBdoNr;
    private Long kurveBdoNr;

    private String viewName;
    /**
     * WHERE_TERM from the configuration, exposed through getWhereTerm and toString. loadData,
     * refresh and refreshExternal combine the curve selection with their own condition argument
     * instead.
     */
    private Condition whereTerm = Condition.of();
    private String keyColNames;
    private String yColNames;
    private String xColName;
    private String legend;
    private String yDescription;
    private String yConstantDescription = "";
    private String keyYAchse;
    private boolean isLegendVisible = true;
    private boolean isVisible = true;
    private boolean isItemLabelVisible;
    private boolean isYGridVisible;
    private Darstellung darstellungsArt;
    private Kurvenart kurvenart;
    private LineStyle linienArt;
    private LineStyle yGridStyle;
    private ShapeStyle punktArt;
    private Double lineWidth;
    private Double shapeSize;
    private Integer itemLabelFontSize;
    private Integer maxItemLabels;
    private Integer maxSymbols;
    private Integer yAxisDescriptionRotation;
    private Integer yGridlineWidth;
    private Integer labelRotation;
    private Double minY;
    private Double maxY;
    private Double numberOfMinTicks;
    private Double tick;
    private Float mTickLabelFontSize;
    private Float mLabelFontSize;
    private LegendPosition axisPosition;
    private Color axisColor;
    private Color yGridlineColor;
    private Color areaColor;
    private String headerText;
    private String subHeaderText;
    private Color rgbBeschriftung;
    private String kurvenSourceClassName;

    /**
     * RENDERER definition. init stores an empty string when the column is absent, so it is null
     * only before the first init.
     */
    private String rendererDef;
    /**
     * Upper bound on the number of curve groups. If there are more groups than this, makeKurven
     * shows one overflow curve instead; a value of 0 or below disables the check.
     */
    private int maxKurven = 20;
    private RendererInitializer rendererInitialiser;

    private String spaltenKurvenselektion;
    private String spaltenTemplate;
    /**
     * Scale factor and offset from FAKTOR and OFFSET, defaulting to 1 and 0 so that the values
     * stay unchanged when the columns are absent.
     */
    private Double faktor = 1.;
    private Double offset = 0.;

    /**
     * Cleared through AKTIV or setAktiv; loadData returns immediately while this is false.
     */
    private boolean aktiv = true;

    private boolean trend;
    private boolean mittel;

    /**
     * Name of a NumberAxis subclass for getNumberAxis. Like rendererDef, it becomes an empty
     * string on each init when AXISCLASS is absent.
     */
    private String axisClass;

    private Color color;

    private boolean isAxisInverse;

    /*
     * Auswahlbedingung der Kurve; wird bei jedem Refresh mit der jeweiligen Zusatzbedingung verknüpft.
     */
    private Condition curveSelectTerm = Condition.of();

    private DrawingSupplier drawingSupplier;

    /**
     * Only stores the owner; no configuration is read until setKurvenBeschreibungsModel or
     * setKurvenProperties runs.
     */
    public KurvenBeschreibung(Diagramm diagramm) {
        this.diagramm = diagramm;
    }

    public String getYDescription() {
        return yDescription;
    }

    public Color getColor() {
        return (color);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public DrawingSupplier getDrawingSupplier() {
        return drawingSupplier;
    }

    public void setDrawingSupplier(DrawingSupplier drawingSupplier) {
        this.drawingSupplier = drawingSupplier;
    }

    public Condition getWhereTerm() {
        return whereTerm;
    }

    public String getKeyColNames() {
        return keyColNames;
    }

    public String getYColNames() {
        return yColNames;
    }

    public String[] getYColNamesAsArray() {
        return colNamesToArray(getYColNames());
    }

    public String getXColName() {
        return xColName;
    }

    /**
     * Liefert die X-Spaltennamen als Array.
     */
    public String[] getXColNamesAsArray() {
        return colNamesToArray(getXColName());
    }

    public Darstellung getDarstellungsArt() {
        return darstellungsArt;
    }

    public String getLegend() {
        return legend;
    }

    public LineStyle getLineStyle() {
        return linienArt;
    }

    public ShapeStyle getShapeStyle() {
        return punktArt;
    }

    public Double getLineWidth() {
        return (lineWidth);
    }

    public Double getShapeSize() {
        return (shapeSize);
    }

    public Double getMinY() {
        return (minY);
    }

    public Double getMaxY() {
        return (maxY);
    }

    public Double getMinorTickSize() {
        return (numberOfMinTicks);
    }

    public Double getMajorTickSize() {
        return (tick);
    }

    public Diagramm getDiagramm() {
        return diagramm;
    }

    public List<Kurve> getKurven() {
        // Returns an unmodifiable snapshot, so callers cannot add or remove entries in the
        // internal list that makeKurven rebuilds.
        return List.copyOf(kurven);
    }

    public void setKurvenBeschreibungsModel(ExtendedTableModel kurvenBeschreibungsModel, int row) {
        // Dropping the data model here makes the next refresh reload through loadData with the new
        // configuration. Existing curves are left in place until makeKurven runs again.
        this.kurvenBeschreibungsModel = kurvenBeschreibungsModel;
        this.row = row;
        this.kurvenDataModel = null;
        init();
    }

    /**
     * Lädt bzw. aktualisiert Kurven-Daten aus der Datenbank entsprechend der Kurven-Konfiguration.
     * Lädt und verwaltet das View-Model über das die Daten zugreifbar sind.
     *
     * @param empty ist <code>true</code>, werden keine Daten geladen und keine Kurven erzeugt.
     * @param whereTerm Zusatzbedingungen an das SQL-Statement, z.B. Datumsbereiche.
     */
    public void loadData(boolean empty, Condition whereTerm) throws IOException {
        // An inactive curve loads nothing and leaves any earlier curves and data model as they
        // are.
        if (!aktiv) {
            return;
        }

        // Fails fast with IllegalStateException before any panel is built, when the view name or
        // the curve number is missing.
        kurvenCheck();

        // Recomputed on every load so that later refresh and refreshExternal calls AND their
        // conditions with the selection of the current configuration.
        curveSelectTerm = buildCurveSelectTerm();

        // The panel is built without data only to obtain a configured view model and the
        // case-sensitivity setting of its select dialog. It is closed right afterwards, while the
        // model stays in use.
        ViewPanel dataViewPanel = ViewPanelGenerator.generator(diagramm.getViewContext())
                .viewName(viewName)
                .noData()
                .generateViewPanel();
        if (selectBdoNr != null) {
            dataViewPanel.setContext(selectBdoNr);
        }
        dataViewPanel.init();
        SelectDialogPanel dialog = dataViewPanel.getSelectDialogPanel(null, true, false);
        kurvenDataModel = dataViewPanel.getViewModel();
        kurvenDataModel.setCaseSensitive(dialog.isCaseSensitive());
        dataViewPanel.close();
        /* Deaktivierte ColumnDescDateGroups mit ihrer Gruppe verbinden */
        AbstractColumnDesc[] allColumnDescs = kurvenDataModel.getAllColumnDescs();
        // Disabled date-group columns are attached to their group before any data is read, so that
        // grouping applies to the query even though the columns are not enabled themselves.
        for (Selector selector : allColumnDescs) {
            if (!selector.isEnabled()) {
                if (selector instanceof ColumnDescDateGroup dateGroup) {
                    dateGroup.connectToGroup();
                }
            }
        }

        if (!empty) {
            if (selectBdoNr != null) {
                // The curve selection and the caller's extra condition must both hold. For
                // example, the key selection of the curve ANDed with a date range keeps only that
                // curve's rows within the range.
                Condition refreshTerm = CompositeCondition.of(Condition.Operand.AND, curveSelectTerm, whereTerm);
                kurvenDataModel.refresh(refreshTerm);
            }
            // Runs even when no refresh happened above, so the curves are then built from whatever
            // rows the model already holds.
            makeKurven();
        }
    }

    /**
     * Ermittelt die Auswahlbedingung der Kurve über View-Name, Kurven-BDO-Nr. und Schlüsselspalten.
     */
    private Condition buildCurveSelectTerm() throws IOException {
        // Passes null instead of an empty key array, so that GenericSelectBdo receives no key
        // columns when KEY_PARAMS is blank.
        GenericSelectBdo genericSelectBdo = new GenericSelectBdo(diagramm.getViewContext());
        String[] names = getKeyColNamesAsArray();
        return genericSelectBdo.getSelectTerm(viewName, kurveBdoNr, null,
            names.length > 0 ? names : null);
    }

    /**
     * Aktualisiert die Kurvendaten; lädt sie, falls noch kein Datenmodell existiert.
     */
    public void refresh(Condition whereTerm) throws IOException {
        // Checked before the branch, so a missing view name or curve number fails even when a data
        // model already exists.
        kurvenCheck();

        // Reuses the loaded model and only reruns the query and rebuilds the curves. Without a
        // model, the full setup in loadData is needed first.
        if (kurvenDataModel != null) {
            kurvenDataModel.refresh(CompositeCondition.of(Condition.Operand.AND, curveSelectTerm, whereTerm));
            makeKurven();
        } else {
            loadData(false, whereTerm);
        }
    }

    /**
     * @throws IllegalStateException Diagramm wurde nicht für Datenbanknutzung konfiguriert.
     */
    private void kurvenCheck() {
        if (Strings.isNullOrEmpty(viewName) || kurveBdoNr == null) {
            throw new IllegalStateException(
                "Diagramm wurde nicht für Datenbanknutzung konfiguriert, "
                    + "da kein View-Name oder keine Bdo-Nr. für die Kurve angegeben ist.");
        }
    }

    public void setDataViewModel(ViewModel viewModel) {
        // Uses an externally supplied model as is. The curve selection is reset to the no-argument
        // Condition.of(), so a later refresh ANDs only its own condition onto it.
        kurvenDataModel = viewModel;
        curveSelectTerm = Condition.of();
        makeKurven();
    }

    /**
     * @return View-Model über das die Daten zugreifbar sind.
     */
    public ViewModel getDataViewModel() {
        return kurvenDataModel;
    }

    /**
     * Setzt die Konfigurationsdaten für die Kurve aus einer Eigenschaften-Map.
     * Fehlende Werte werden aus dem View-Model "XD_KURVE" bezogen.
     */
    public void setKurvenProperties(ViewContext viewContext,
                                    Map<Integer, Object> configurationsDatenModel) {
        // The anonymous subclass supplies the XD_KURVE view model to the configuration model,
        // presumably for values missing from the map. Suppliers.memoize generates it on the first
        // getViewModel call and reuses that instance afterwards.
        setKurvenBeschreibungsModel(new DiagramConfigurationsModel(viewContext, configurationsDatenModel) {
            private final Supplier<ViewModel> xdKurveSupplier =
                Suppliers.memoize(() -> ViewModelGenerators.generateViewModel(viewContext,
                    "XD_KURVE", true));

            @Override
            protected ViewModel getViewModel() {
                return xdKurveSupplier.get();
            }
        }, 0);
        // Runs init a second time on the same row. Most fields read the same value again, and
        // SELECT_BDO_NR falls back to the curve number from the first pass.
        init();
    }

    private void init() {
        // Each column is optional. An absent value keeps the field's current content, so values
        // from an earlier configuration survive unless the new row overrides them.
        keyColNames = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "KEY_PARAMS", String.class).orElse(keyColNames);
        kurveBdoNr = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "KURVE_NR", Long.class).orElse(kurveBdoNr);
        yColNames = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "Y_COLS", String.class).orElse(yColNames);
        xColName = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "X_COL", String.class).orElse(xColName);
        legend = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "LEGEND", String.class).orElse(legend);
        yDescription = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "Y_DESCRIPTION", String.class).orElse(yDescription);

        // Must follow the KURVE_NR read above, because its fallback is the curve number just
        // loaded. For example, with KURVE_NR 7 and no SELECT_BDO_NR, the panel context becomes 7.
        selectBdoNr = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "SELECT_BDO_NR", Long.class).orElse(kurveBdoNr);
        viewName = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "VIEW_NAME", String.class).orElse(viewName);
        whereTerm = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "WHERE_TERM", String.class).map(Condition::of).orElse(whereTerm);

        keyYAchse = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "KEYS_Y_ACHSE", String.class).orElse(keyYAchse);
        headerText = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "HEADER_TEXT", String.class).orElse(headerText);
        subHeaderText = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "SUB_HEADER_TEXT", String.class).orElse(subHeaderText);

        isLegendVisible = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "LEGENDE_SICHTBAR", Boolean.class).orElse(isLegendVisible);
        isVisible = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "KURVE_SICHTBAR", Boolean.class).orElse(isVisible);
        isItemLabelVisible = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "BESCHRIFTUNG", Boolean.class).orElse(isItemLabelVisible);

        darstellungsArt = Darstellung.getForId(TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "DARSTELLUNGS_ART", Integer.class).orElse(DEFAULT_ENUM));
        linienArt = LineStyle.getForId(TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "STRICH_ART", Integer.class).orElse(DEFAULT_ENUM));
        yGridStyle = LineStyle.getForId(TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "STRICH_ART_GITTERLINIE", Integer.class).orElse(DEFAULT_ENUM));
        punktArt = ShapeStyle.getForId(TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "SYMBOL", Integer.class).orElse(DEFAULT_ENUM));
        axisPosition = LegendPosition.getForId(TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "POSITION", Integer.class).orElse(DEFAULT_ENUM));

        // Integer columns are widened to Double here, and to Float for the font sizes below,
        // through a stream so that an absent value still falls back to the old field.
        lineWidth = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "LINIEN_STAERKE", Integer.class).stream().map(Integer::doubleValue)
            .findFirst().orElse(lineWidth);
        itemLabelFontSize = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "BESCHRIFTUNG_GROESSE", Integer.class).orElse(itemLabelFontSize);
        shapeSize = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "SYMBOL_GROESSE", Integer.class).stream().map(Integer::doubleValue)
            .findFirst().orElse(shapeSize);

        maxY = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MAX", Double.class).orElse(maxY);
        minY = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MIN", Double.class).orElse(minY);
        numberOfMinTicks = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MIN_TICKS", Double.class).orElse(numberOfMinTicks);
        tick = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MAX_TICKS", Double.class).orElse(tick);
        maxItemLabels = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MAX_ANZAHL_BESCHR", Integer.class).orElse(maxItemLabels);
        maxSymbols = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MAX_ANZ_SYMB", Integer.class).orElse(maxSymbols);

        yConstantDescription = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "DESCRIPTION", String.class).orElse(yConstantDescription);

        isYGridVisible = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "GITTERLINIE", Boolean.class).orElse(isYGridVisible);
        yAxisDescriptionRotation = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "ACHSE_DESCRIPTION_ROTATION", Integer.class).orElse(yAxisDescriptionRotation);
        yGridlineWidth = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "GITTERLINIE_STAERKE", Integer.class).orElse(yGridlineWidth);
        labelRotation = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "ACHSE_BESCHRIFTUNG_ROTATION", Integer.class).orElse(labelRotation);
        mTickLabelFontSize = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "TICK_FONT_SIZE", Integer.class)
            .stream().map(Integer::floatValue).findFirst().orElse(mTickLabelFontSize);
        mLabelFontSize = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "DESCRIPTION_FONT_SIZE", Integer.class)
            .stream().map(Integer::floatValue).findFirst().orElse(mLabelFontSize);
        // Strings that decodeColor cannot turn into a color yield null and are filtered out, so an
        // unreadable RGB entry keeps the previous color instead of clearing it.
        color = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
                row, "RGB", String.class)
            .stream().map(ColorEditor::decodeColor).filter(Objects::nonNull).findFirst().orElse(color);
        axisColor = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
                row, "RGB_COLOR", String.class)
            .stream().map(ColorEditor::decodeColor).filter(Objects::nonNull).findFirst().orElse(axisColor);
        yGridlineColor = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
                row, "RGB_GITTERLINIE", String.class)
            .stream().map(ColorEditor::decodeColor).filter(Objects::nonNull).findFirst().orElse(yGridlineColor);
        areaColor = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
                row, "RGB_2", String.class)
            .stream().map(ColorEditor::decodeColor).filter(Objects::nonNull).findFirst().orElse(areaColor);
        rgbBeschriftung = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "RGB_BESCHRIFTUNG", String.class)
            .stream().map(ColorEditor::decodeColor).filter(Objects::nonNull).findFirst().orElse(rgbBeschriftung);

        kurvenart = Kurvenart.getForId(TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "ART", Integer.class).orElse(DEFAULT_ENUM));
        spaltenKurvenselektion = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "SPALTEN_KURVENSELEKTION", String.class).orElse(spaltenKurvenselektion);
        spaltenTemplate = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "SPALTEN_TEMPLATE", String.class).orElse(spaltenTemplate);

        faktor = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "FAKTOR", Double.class).orElse(faktor);
        offset = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "OFFSET", Double.class).orElse(offset);
        aktiv = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "AKTIV", Boolean.class).orElse(aktiv);

        trend = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "TREND", Boolean.class).orElse(trend);
        mittel = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "MITTEL", Boolean.class).orElse(mittel);

        // Defaults to an empty string rather than the previous value, so a row without RENDERER or
        // AXISCLASS resets any renderer or axis class from an earlier configuration.
        rendererDef = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "RENDERER", String.class).orElse("");
        axisClass = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "AXISCLASS", String.class).orElse("");
        kurvenSourceClassName = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "KURVEN_SOURCE", String.class).orElse(kurvenSourceClassName);
        isAxisInverse = TableModels.getOptionalValueAt(kurvenBeschreibungsModel,
            row, "AXIS_INVERSE", Boolean.class).orElse(isAxisInverse);
    }

    private void unloadData() {
        // Clears the rows but keeps the model object; destroy then releases the model itself.
        if (kurvenDataModel != null) {
            kurvenDataModel.clear();
        }
    }

    /**
     * Löscht alle zugehörigen Kurven
     */
    public void destroyKurven() {
        // Each curve is destroyed before the list is emptied; makeKurven calls this first so that
        // rebuilt curves never pile up next to old ones.
        for (Kurve kurve : kurven) {
            kurve.destroy();
        }
        kurven.clear();
    }

    /**
     * Löscht alle zugehörigen Daten und Kurven.
     * <p>Dieses Objekt kann nach einem destroy-Aufruf nicht wieder verwendet werden.</p>
     */
    public void destroy() {
        // The model field is not reset to null, which is why the object cannot be reused
        // afterwards.
        destroyKurven();
        unloadData();
        if (kurvenDataModel != null) {
            kurvenDataModel.destroy();
        }
    }

    /**
     * <p>Ermittelt Anfangsindices (Kurvenindices) für Kurven in einem ViewModel.</p>
     * <p>Das Model wird dazu nach den Schlüsselspalten sortiert; jeder Wechsel der Schlüsselwerte
     * beginnt eine neue Kurve.</p>
     *
     * @return Startzeilen der Kurven; leer, wenn das Model keine Zeilen hat.
     */
    private static List<Integer> getOffsetsforKurveninViewModel(ViewModel model, String[] keyNames) {
        // Worked example: key column values A,A,B,B,B,C after sorting give the offsets [0,2,5],
        // which are three curves starting at rows 0, 2 and 5.
        int rows = model.getRowCount();

        List<Integer> offsets = new ArrayList<>();
        if (rows <= 0) {
            return offsets;
        }

        // Without key columns, all rows form one curve starting at row 0.
        if (keyNames.length == 0) {
            offsets.add(0);
            return offsets;
        }
        int[] keys = new int[keyNames.length];
        for (int i = 0; i < keyNames.length; i++) {
            keys[i] = model.findColumn(keyNames[i].trim());
            if (keys[i] < 0) { // Schlüsselspalte fehlt: eine einzige Kurve
              offsets.add(0);
              return offsets;
            }
        }

        // The model is sorted once per key column in turn, so that rows with equal keys sit next
        // to each other for the scan below.
        for (int i = 0; i < keyNames.length; i++) {
            model.sort(keys[i], true);
        }
        // Starting at -1 makes the first row compare unequal, so row 0 always opens the first
        // curve. The inner loop then skips to the first row whose keys differ, which the outer
        // loop turns into the next offset.
        int offset = -1;
        int rowIndex = 0;
        while (rowIndex < rows) {
            if (!equalCurve(model, offset, rowIndex, keys)) {
                offset = rowIndex;
                offsets.add(offset);
                while ((rowIndex < rows) && equalCurve(model, offset, rowIndex, keys)) {
                    rowIndex++;
                }
            }
        }
        return offsets;
    }

    private static boolean equalCurve(ViewModel model, int row1, int row2, int[] keys) {
        // A null key array treats all rows as one curve. A negative first row, as the -1 start
        // offset in the scan, never matches.
        if (keys == null) {
            return true;
        }
        if (row1 < 0) {
            return false;
        }

        // Objects.equals lets two null key values count as the same curve.
        return IntStream.of(keys)
            .allMatch(key -> Objects.equals(model.getValueAt(row1, key), model.getValueAt(row2, key)));
    }
    
/* Optische Eigenschaften *************************************************************************/

    public boolean isLegendVisible() {
        return isLegendVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isItemLabelVisible() {
        return isItemLabelVisible;
    }

    public Integer getItemLabelFontSize() {
        return itemLabelFontSize;
    }

    public Integer getMaxItemLabels() {
        return maxItemLabels;
    }

    public Integer getMaxSymbols() {
        return maxSymbols;
    }

    public LegendPosition getAxisPosition() {
        return axisPosition;
    }

    public Color getAxisColor() {
        return axisColor;
    }

    public Color getBeschriftungColor() {
        return rgbBeschriftung;
    }

    public String getConstantAxisDescription() {
        return yConstantDescription;
    }

    public Integer getAxisDescriptionRotation() {
        return yAxisDescriptionRotation;
    }

    public boolean isYGridVisible() {
        return isYGridVisible;
    }

    public LineStyle getYGridlineStyle() {
        return yGridStyle;
    }

    public Integer getYGridlineWidth() {
        return yGridlineWidth;
    }

    public Color getYGridlineColor() {
        return yGridlineColor;
    }

    public Integer getLabelRotation() {
        return labelRotation;
    }

    public Color getAreaColor() {
        return areaColor;
    }

/* Sonstige Datenfelder ***************************************************************************/

    public String getKeysYAchse() {
        return keyYAchse;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getSubHeaderText() {
        return subHeaderText;
    }

    public Float getTickLabelFontSize() {
        return mTickLabelFontSize;
    }

    public Float getLabelFontSize() {
        return mLabelFontSize;
    }

    public Kurvenart getKurvenart() {
        return kurvenart;
    }

    public String getSpaltenKurvenselektion() {
        return spaltenKurvenselektion;
    }

    public String getSpaltenTemplate() {
        return spaltenTemplate;
    }

    public void setSpaltenTemplate(String spaltenTemplate) {
        this.spaltenTemplate = spaltenTemplate;
    }

    public Double getFaktor() {
        return faktor;
    }

    public Double getOffset() {
        return offset;
    }

    /**
     * Ist die Kurve aktiv.
     * <p>Nur aktive Kurven laden Daten.</p>
     */
    public boolean isAktiv() {
        return aktiv;
    }

    public boolean isAxisInverse() {
        return isAxisInverse;
    }

    public void setAktiv(boolean aktiv) {
        this.aktiv = aktiv;
    }

    public void setMaxKurven(int maxKurven) {
        this.maxKurven = maxKurven;
    }

    public boolean isTrend() {
        return (trend);
    }

    public void setTrend(boolean trend) {
        this.trend = trend;
    }

    public boolean isMittel() {
        return (mittel);
    }

    public void setMittel(boolean mittel) {
        this.mittel = mittel;
    }

    public String[] getKeyColNamesAsArray() {
        return colNamesToArray(getKeyColNames());
    }

    /**
     * Replaces the normal source with an overflow source: a category source for category curves,
     * an XY source for every other type.
     */
    private final Kurve makeDummyKurve() {
        // The curve class still follows the diagram type. Only its source is swapped, and no view
        // model is handed to the new source here.
        Kurve kurve = getKurvenImpl(this);
        kurve.setSource((kurve instanceof CategoryKurve || kurve instanceof StackedCategoryKurve)
            ? new OverflowCategoryKurvenSource(kurve) : new OverflowXYKurvenSource(kurve));
        return kurve;
    }

    private boolean isZeitDiagramm() {
        return getDiagramm().getDiagrammBeschreibung().getDiagramType() == DiagramType.ZEITDIAGRAMM;
    }

    private boolean isStapelDiagramm() {
        return getDiagramm().getDiagrammBeschreibung().getDiagramType() == DiagramType.STAPELDIAGRAMM;
    }

    private boolean isOrtsDiagramm() {
        return getDiagramm().getDiagrammBeschreibung().getDiagramType() == DiagramType.ORTSDIAGRAMM;
    }

    private boolean isZahlenDiagramm() {
        return getDiagramm().getDiagrammBeschreibung().getDiagramType() == DiagramType.ZAHLENDIAGRAMM;
    }

    private boolean isStapelBalkenDiagramm() {
        return getDiagramm().getDiagrammBeschreibung().getDiagramType() == DiagramType.STAPEL_BALKENDIAGRAMM;
    }

    private void makeKurven() {
        // Old curves are destroyed first, so an empty model or an early return below leaves no
        // curves at all.
        destroyKurven();

        // Ensure model is sorted by X-col (time-diagram, number-diagram)
        ensureModelIsSorted();

        // Must come after the sort above: the key sort inside getOffsetsforKurveninViewModel runs
        // on the already X-sorted model.
        List<Integer> listOffsets = getOffsetsforKurveninViewModel(kurvenDataModel, getKeyColNamesAsArray());
        if (listOffsets.isEmpty()) {
            return;
        }

        // The limit stays raised at 100 afterwards, as the field is overwritten, not restored.
        if (isStapelBalkenDiagramm()) {
            setMaxKurven(MAX_KURVEN_STAPEL);
        }
        // With the default limit of 20, for example, 25 key groups produce one overflow curve and
        // no real curves.
        if (maxKurven > 0 && listOffsets.size() > maxKurven) {
            // Zu viele Kurven: nur eine Überlauf-Kurve anzeigen
            kurven.add(makeDummyKurve());
            return;
        }

        // A single group hands the whole model to one curve; several groups need offsets and row
        // counts per series.
        if (listOffsets.size() == 1) {
            makeSingleKurve();
        } else {
            makeMultibleSeriesKurves(listOffsets);
        }
    }

    private void makeMultibleSeriesKurves(List<Integer> listOffsets) {
        int[] rowCounts = new int[listOffsets.size()];
        int[] offsetsField = new int[listOffsets.size()];
        // One extra slot holds the row count as an end marker, so that every group's size is the
        // next offset minus its own. Example: offsets [0,2,5] and 7 rows give [0,2,5,7] and sizes
        // 2, 3 and 2.
        Integer[] offsets = new Integer[listOffsets.size() + 1];
        listOffsets.toArray(offsets);
        offsets[offsets.length - 1] = kurvenDataModel.getRowCount();
        for (int i_offsets = 0; i_offsets < offsets.length - 1; i_offsets++) {
            int rows = offsets[i_offsets + 1] - offsets[i_offsets];
            // Other diagram types get one curve per group, with the series index equal to the
            // group's position.
            if (!isStapelDiagramm()) {
                Kurve kurve = getKurvenImpl(this);
                KurvenSource source = kurve.getSource();
                source.setViewModel(kurvenDataModel, new int[]{offsets[i_offsets]}, new int[]{rows});

                kurve.setSeries(i_offsets);
                kurven.add(kurve);
            } else {
                // A stacked diagram only collects the start and size of each group here; the
                // single curve is built after the loop.
                rowCounts[i_offsets] = rows;
                offsetsField[i_offsets] = offsets[i_offsets];
            }
        }

        if (isStapelDiagramm()) {
            // Eine Kurve mit allen Serien des Stapels
            Kurve kurve = getKurvenImpl(this);
            KurvenSource source = kurve.getSource();
            // All groups go into one source, one start and count per series, and setSeries is not
            // called for this curve.
            source.setViewModel(kurvenDataModel, offsetsField, rowCounts);
            kurven.add(kurve);
        }
    }

    private void makeSingleKurve() {
        Kurve kurve = getKurvenImpl(this);
        KurvenSource source = kurve.getSource();
        // Hands over the whole model rather than offsets, since there is just one group.
        source.setViewModel(kurvenDataModel);
        kurve.setSeries(0);
        kurven.add(kurve);
    }

    /**
     * Sortiert das Datenmodell bei Zeit- und Zahlendiagrammen nach der X-Spalte,
     * sofern die Sortierung der View sie nicht bereits enthält.
     */
    private void ensureModelIsSorted() {
        // Only time and number diagrams need X order. Category-based types keep the row order of
        // the view.
        if (isZeitDiagramm() || isZahlenDiagramm()) {
            int xcol = kurvenDataModel.findColumn(getXColName());
            // If the X column is not in the model, no sort takes place.
            if (xcol >= 0) {
                String viewOrder = kurvenDataModel.getViewDesc().getViewOrder();
                // Skips the extra sort when the view's ORDER text already contains the X column
                // name.
                boolean alreadySorted = (viewOrder != null) && viewOrder.contains(getXColName());
                if (!alreadySorted) {
                    kurvenDataModel.sort(xcol, true);
                }
            }
        }
    }

    /**
     * <p>Lädt die Kurvendaten neu, eingeschränkt auf die Schlüsselwerte aller Zeilen des
     * übergebenen Models.</p>
     * <p>Berücksichtigt werden nur Schlüsselspalten, die in beiden Models vorhanden sind.</p>
     */
    public void refreshExternal(ViewModel model) throws IOException {
        // Only key columns found in both the external model and the curve model are used, and this
        // needs a loaded kurvenDataModel. Column ids come from the external model, while the SQL
        // names come from the curve model's column descriptions.
        String[] names = getKeyColNamesAsArray();
        List<Integer> colIds = new ArrayList<>(names.length);
        List<String> columnNames = new ArrayList<>();
        for (String name : names) {
            int colId = model.findColumn(name);
            if (colId >= 0) {
                int keyId = kurvenDataModel.findColumn(name);
                if (keyId >= 0) {
                    colIds.add(colId);
                    columnNames.add(ColumnDescs.qualifiedColumnNameOf(kurvenDataModel.getColumnDesc(keyId)));
                }
            }
        }
        // Without a shared key column or without external rows, no IN condition can be built, and
        // the data and curves stay unchanged.
        if (columnNames.isEmpty()) {
            return;
        }

        int rows = model.getRowCount();
        if (rows == 0) {
            return;
        }

        // The column list is joined as "(A,B)", and every external row supplies one value tuple
        // through mapRowColumns, so the IN condition matches on the combined key.
        String externalSelectSQL = SqlTools.toInCondition(
            columnNames.stream().collect(Collectors.joining(",", "(", ")")),
            Iterators.toIterable(IntStream.range(0, rows).iterator()),
            rowIndex -> mapRowColumns(rowIndex, colIds, model));
        Condition externalSelectTerm = Condition.of(externalSelectSQL);
        // ANDed with the curve selection from the last loadData, so only this curve's rows
        // matching one of the external key tuples remain.
        kurvenDataModel.refresh(CompositeCondition.of(Condition.Operand.AND, curveSelectTerm, externalSelectTerm));
        makeKurven();
    }

    private static String mapRowColumns(int rowIndex, Collection<Integer> colIds, ViewModel model) {
        // Numbers are written as they are and everything else is quoted with single quotes
        // doubled. For example, a row holding 5 and O'Neil gives (5,'O''Neil').
        return colIds.stream()
            .map(colId -> model.getValueAt(rowIndex, colId))
            .map(val -> val instanceof Number ? val.toString()
                : "'" + String.valueOf(val).replace("'", "''") + "'")
            .collect(Collectors.joining(",", "(", ")"));
    }

    /**
     * Erzeugt die zum Diagrammtyp passende Kurven-Implementierung.
     */
    private static Kurve getKurvenImpl(KurvenBeschreibung beschreibung) {
        Kurve kurve;
        // The type is read from the diagram description at call time, so the same description can
        // produce different curve classes if the diagram type changes.
        var type = beschreibung.getDiagramm().getDiagrammBeschreibung().getDiagramType();
        switch (type) {
            case ZEITDIAGRAMM:
            case ZAHLENDIAGRAMM:
                kurve = new XYKurve(beschreibung);
                break;
            // Location and pie diagrams both use category-based curves.
            case ORTSDIAGRAMM:
            case KUCHENDIAGRAMM:
                kurve = new CategoryKurve(beschreibung);
                break;
            case STAPELDIAGRAMM:
                kurve = new StackedXYKurve(beschreibung);
                break;
            case STAPEL_BALKENDIAGRAMM:
                // Side effect: raises this description's curve limit to 100. makeKurven sets the
                // same limit before its check, so it applies from the first check on.
                beschreibung.setMaxKurven(MAX_KURVEN_STAPEL);
                kurve = new StackedCategoryKurve(beschreibung);
                break;
            default:
                // Any diagram type not listed above throws instead of returning a curve.
                throw new MatchException(null, null);
        }

        return kurve;
    }

    public NumberAxis getNumberAxis(String label) {
        // A blank class name, which init stores when AXISCLASS is absent, selects the multi-line
        // default axis. Otherwise the class is loaded through the data model's view context, so a
        // data model must exist.
        if (axisClass.isBlank()) {
            return new NumberAxisMultiLine(label);
        } else {
            try {
                // A class that cannot be found or instantiated surfaces as
                // IllegalArgumentException with the cause attached.
                return ViewContexts.newInstanceOf(kurvenDataModel.getViewContext(),
                        axisClass, NumberAxis.class, label);
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
                throw new IllegalArgumentException("Axis class not found", exc);
            }
        }
    }

    /**
     * @param series Erlaubt unterschiedliche Renderer für unterschiedliche Datenserien.
     *
     * @return Der aus der Renderer-Definition erzeugte Renderer (kann <code>null</code> sein),
     * nachbearbeitet durch den gesetzten {@link RendererInitializer}.
     */
    public AbstractRenderer getRenderer(int series) {
        // The series index lets a renderer definition vary per series. An empty Optional from
        // initFrom becomes null.
        AbstractRenderer renderer = (rendererDef == null) ? null
            : ConfigTypeXdRenderer
            .initFrom(kurvenDataModel.getViewContext(), rendererDef, series)
            .orElse(null);
        // The initializer is called even when no renderer was produced, so it receives null in
        // that case.
        if (rendererInitialiser != null) {
            rendererInitialiser.init(renderer);
        }
        return renderer;
    }

    /**
     * @return Getter for rendererInitialiser.
     */
    public RendererInitializer getRendererInitialiser() {
        return rendererInitialiser;
    }

    /**
     * Setzt den Initialisierer für Renderer; darf <code>null</code> sein.
     */
    public void setRendererInitialiser(RendererInitializer rendererInitialiser) {
        this.rendererInitialiser = rendererInitialiser;
    }

    public String getKurvenSourceClassName() {
        return kurvenSourceClassName;
    }

    /**
     * Setzt den Namen der Klasse, die das Interface KurvenSource implementiert.
     */
    public void setKurvenSourceClassName(String kurvenSourceClassName) {
        this.kurvenSourceClassName = kurvenSourceClassName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("selectBdoNr", selectBdoNr)
            .add("kurveBdoNr", kurveBdoNr)
            .add("viewName", viewName)
            .add("whereTerm", whereTerm)
            .add("keyColNames", keyColNames)
            .toString();
    }

    private static String[] colNamesToArray(String colNames) {
        // Null or empty input gives an empty array, which callers treat as having no key, Y or X
        // columns.
        if (Strings.isNullOrEmpty(colNames)) {
            return new String[0];
        }

        // The configured column-list syntax is tried first; only if it yields no names is the
        // plain pattern split used.
        List<String> nameList = ConfigTypeXdColumnList.parseFrom(colNames);
        if (!nameList.isEmpty()) {
            return nameList.toArray(String[]::new);
        }

        // Fallback: einfache Trennung per KEYNAMES_SPLIT_PATTERN
        return Utils.KEYNAMES_SPLIT_PATTERN.splitAsStream(colNames).map(String::trim).toArray(String[]::new);
    }

    ValueAxis getRangeAxis(String achsenDescription) {
        // A non-empty constant description is placed before the label with one space. For example,
        // "Druck" and "bar" give "Druck bar".
        String constant = getConstantAxisDescription().isEmpty() ? ""
            : getConstantAxisDescription() + " ";
        NumberAxis valueAxis = getNumberAxis(constant + achsenDescription);
        valueAxis.setInverted(isAxisInverse());
        // Auto range leaves out zero, so the axis fits the data range instead of always starting
        // at 0.
        valueAxis.setAutoRangeIncludesZero(false);
        valueAxis.setAutoRange(true);
        valueAxis.setMinorTickMarksVisible(true);
        // The minor tick setting only matters when a major tick is set, because the count is
        // derived from their ratio. For example, a major tick of 10 and a minor of 2 give (int) 5
        // minor ticks.
        if (getMajorTickSize() != null) {
            valueAxis.setTickUnit(new NumberTickUnit(getMajorTickSize()));
            if (getMinorTickSize() != null) {
                valueAxis.setMinorTickCount((int) (getMajorTickSize() / getMinorTickSize()));
            }
        }
        // One axis color is applied to the line, tick labels, tick marks and label alike.
        if (getAxisColor() != null) {
            valueAxis.setAxisLinePaint(getAxisColor());
            valueAxis.setTickLabelPaint(getAxisColor());
            valueAxis.setTickMarkPaint(getAxisColor());
            valueAxis.setLabelPaint(getAxisColor());
        }
        if (getTickLabelFontSize() != null) {
            // deriveFont keeps the axis's current font face and style and changes only the size.
            valueAxis.setTickLabelFont(valueAxis.getTickLabelFont()
                .deriveFont(getTickLabelFontSize()));
        }
        if (getLabelFontSize() != null) {
            valueAxis.setLabelFont(valueAxis.getLabelFont()
                .deriveFont(getLabelFontSize()));
        }
        if (getAxisDescriptionRotation() != null) {
            // The configured rotation counts in steps of 45 degrees. For example, 2 becomes 2 * PI
            // / 4 = PI / 2, a quarter turn.
            valueAxis.setLabelAngle(getAxisDescriptionRotation() * Math.PI / 4);
        }
        // Any non-zero label rotation only switches the tick labels to vertical; the rotation
        // amount itself is not used for them.
        if (getLabelRotation() != null && getLabelRotation() != 0) {
            valueAxis.setVerticalTickLabels(true);
        }
        return valueAxis;
    }
}
