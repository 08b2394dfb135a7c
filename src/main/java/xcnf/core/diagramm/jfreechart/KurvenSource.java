/*
 * Feeds one chart curve from rows of a ViewModel and serves as that curve's chart dataset,
 * selection holder and edit target. setViewModel must run first: it maps each series to a run of
 * view rows, sizes the per-item selection flags, resolves the x and y columns by name from the
 * curve description, and registers this object on the model. After that, model loads, refresh
 * ends, clears, table edits and finished table selection changes each reach the registered
 * DatasetChangeListeners as a DatasetChangeEvent. Legend, header and axis texts are filled from
 * the description's templates using the first row of a series.
 */
package xcnf.core.diagramm.jfreechart;

import com.google.common.base.Strings;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.diagramm.Darstellung;
import xcnf.core.diagramm.Editable;
import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.Selection;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelEvent;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.panel.SimpleViewPanel;

/**
 * Diese Klasse ist die Quelle der Daten einer Kurve in einem Diagramm.
 * <br>Die Daten stammen aus einem ViewModel; Änderungen am Model und an der Tabellenauswahl werden als
 * DatasetChangeEvent an die Listener weitergegeben.
 *
 */
public class KurvenSource
    implements TableModelListener, ViewModelListener, ListSelectionListener, Selection, Editable, Dataset {

    private static final Logger LOG = LoggerFactory.getLogger(KurvenSource.class);

    private final Kurve kurve;

    /**
     * Null until setViewModel runs; most methods below dereference it and need that call first.
     */
    protected ViewModel myModel;
    protected JTable table;
    private final List<DatasetChangeListener> listeners = new ArrayList<DatasetChangeListener>();
    /**
     * Holds, for each series, the value index of each item as returned by ViewModel.getValueIndex;
     * getRowIndex turns an entry back into a model row. Each inner array has at least one slot, so
     * a series with zero rows still holds one entry (0), which getDataRowCount then counts as 1.
     */
    protected int[][] map = new int[0][];
    /**
     * Set by setXCols; xCol is -1 when only start and end columns are named.
     */
    protected int xCol;
    protected int startXCol;
    protected int endXCol;
    /**
     * One resolved column index per y column name. isModified and setModified index it by series,
     * while setDataValueAt indexes it by column.
     */
    protected int[] yCol;
    protected DatasetGroup group;

    /**
     * Ein Seleketionsarray, welches jeden einzelnen Wert repräsentiert.
     */
    private boolean[][] mSelectionMap;

    /**
     * Gibt an ob es auswahlbar ist.
     */
    private boolean mIsSelectable;

    /**
     * Read from the curve description once in the constructor. setFaktor changes only this
     * source's copy, and offset is never reread.
     */
    protected Double faktor;
    protected Double offset;


    protected KurvenSource(Kurve kurve) {
        super();
        this.kurve = kurve;

        this.faktor = kurve.getKurveBeschreibung().getFaktor();
        this.offset = kurve.getKurveBeschreibung().getOffset();
    }

    public void setViewModel(ViewModel model) {
        // Sets up a single series that covers every model row, starting at row 0.
        setViewModel(model, new int[] { 0 }, new int[] { model.getRowCount() });
    }

    @Override
    public void viewModelCleared(ViewModelEvent event) {
        // Charts stay registered and are told that the data has changed.
        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    @Override
    public void viewModelLoaded(ViewModelEvent event) {
        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    @Override
    public void viewModelRefreshEnded(ViewModelEvent event) {
        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    @Override
    public void viewModelRefreshStarted(ViewModelEvent event) {
        // do nothing
    }

    @Override
    public void tableChanged(TableModelEvent event) {
        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Skips intermediate events while a selection is still being dragged, so a drag notifies
        // charts once, when it ends.
        if (!event.getValueIsAdjusting()) {
            fireDataChanged(new DatasetChangeEvent(this, this));
        }
    }

    public void setViewModel(ViewModel model, int[] offsets, int[] rowCounts) {
        // Mismatched arrays are ignored silently, and the previous model, mapping and selection
        // stay in place.
        if (offsets.length != rowCounts.length) {
            return;
        }

        myModel = Objects.requireNonNull(model);
        map = new int[offsets.length][];
        mSelectionMap = new boolean[offsets.length][];

        Darstellung darstellung = kurve.getKurveBeschreibung().getDarstellungsArt();
        // Only point-based representations start out selectable. setSelectable may change this
        // later, and the next setViewModel resets it.
        mIsSelectable = darstellung == Darstellung.LINIE_PUNKTE || darstellung == Darstellung.PUNKTE;

        for (int i = 0; i < offsets.length; i++) {
            map[i] = new int[rowCounts[i] > 0 ? rowCounts[i] : 1];

            // Unlike map, this array has exactly rowCounts[i] flags, so the selection methods
            // reject every item of an empty series.
            mSelectionMap[i] = new boolean[rowCounts[i]];
            Arrays.fill(mSelectionMap[i], false);

            for (int j = 0; j < rowCounts[i]; j++) {
                // Example: offsets {0, 10} with rowCounts {10, 5} make item 2 of series 1 read
                // view row 12.
                map[i][j] = myModel.getValueIndex(offsets[i] + j);
            }
        }

        // Both setters fire their own change event, so one setViewModel call notifies listeners
        // three times in all.
        setXCols(kurve.getKurveBeschreibung().getXColNamesAsArray(), model);
        setYCols(kurve.getKurveBeschreibung().getYColNamesAsArray(), model);

        // Registration happens on every call; after it, model and table events reach the handlers
        // above.
        myModel.addTableModelListener(this);
        model.addViewModelListener(this);
        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    public int getViewModelRowIndex(int series, int item) {
        // Converts a chart position back to a model row through the stored value index.
        return myModel.getRowIndex(map[series][item]);
    }

    public String getAchsenDescription() {
        String achsenDescriptionTemplate = kurve.getKurveBeschreibung().getYDescription();
        // Uses the first item of series 0, so at least one series must exist. The template is
        // passed to Utilities.buildString with '@' and that row.
        return achsenDescriptionTemplate != null ? Utilities.buildString(achsenDescriptionTemplate, '@', myModel, myModel.getRowIndex(map[0][0])) : "";
    }

    public void setJTable(JTable table) {
        this.table = table;
        // The table must be non-null; afterwards its selection changes trigger valueChanged.
        this.table.getSelectionModel().addListSelectionListener(this);
    }

    public ViewModel getViewModel() {
        return myModel;
    }

    protected void setXCols(String[] names, ViewModel model) {
        // ein Name: x; zwei Namen: Start und Ende; drei Namen: Start, x und Ende
        switch (names.length) {
        case 1:
            xCol = model.findColumn(names[0]);
            startXCol = model.findColumn(names[0]);
            endXCol = model.findColumn(names[0]);
            break;
        case 2:
            xCol = -1;
            startXCol = model.findColumn(names[0]);
            endXCol = model.findColumn(names[1]);
            break;
        case 3:
            xCol = model.findColumn(names[1]);
            startXCol = model.findColumn(names[0]);
            endXCol = model.findColumn(names[2]);
        // Any other number of names leaves the previous x column indices unchanged, yet the event
        // below is still fired.
        default:
            // do nothing
        }

        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    private void setYCols(String[] names, ViewModel model) {
        if (model == null) {
            return;
        }

        // Names are trimmed before the lookup, so " b" finds column "b".
        yCol = Stream.of(names).mapToInt(name -> model.findColumn(name.trim())).toArray();
        fireDataChanged(new DatasetChangeEvent(this, this));
    }

    public int getDataRowCount() {
        // Counts series 0 only; other series may hold a different number of items.
        return map.length > 0 ? map[0].length : 0;
    }

    public void addChangeListener(DatasetChangeListener listener) {
        // Add and remove lock on this object; fireDataChanged then walks the list in registration
        // order.
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(DatasetChangeListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    public DatasetGroup getGroup() {
        return group;
    }

    public void setGroup(DatasetGroup group) {
        this.group = group;
    }

    private void fireDataChanged(DatasetChangeEvent event) {
        LOG.debug("fireDataChanged: {}", event);

        // Each listener is called synchronously on the calling thread.
        for (DatasetChangeListener listener : listeners) {
            listener.datasetChanged(event);
        }
    }

    void setDataValueAt(Number num, int row, int col) {
        // Always maps through series 0, whatever col is. The write is skipped silently when the
        // base model reports the cell as not editable.
        int rowIndex = myModel.getRowIndex(map[0][row]);
        if (myModel.getBaseModel().isCellEditable(rowIndex, yCol[col])) {
            myModel.getBaseModel().setValueAt(num, rowIndex, yCol[col]);
        }
    }

    public void removeAlListeners() {
        // Drops the chart listeners only; this object stays registered on the model and the table.
        listeners.clear();
    }

    public String getPlotKey() {
        // Plots use the same key as axes, so curves with equal axis keys share a plot.
        return getAxisKey();
    }

    /**
     * Dieser Key kodiert alle Informationen, die für die Darstellung der Achse notwendig sind.
     * <br>Mit diesem String wird bestimmt, welche Achse von mehreren als 'dieselbe' gilt.
     */
    public String getAxisKey() {
        // An empty description or empty keys are written as "null", so description "Temp" with
        // empty keys starts the key with "Tempnull". The remaining properties follow as their
        // string forms, with no separators.
        String keysYAchse = getTemplateText(kurve.getKurveBeschreibung().getKeysYAchse());
        String axisDesc = getAchsenDescription();
        return (axisDesc.isEmpty() ? "null" : axisDesc)
                + (!keysYAchse.isEmpty() ? keysYAchse : "null")
                + kurve.getKurveBeschreibung().getMinY()
                + kurve.getKurveBeschreibung().getMaxY()
                + kurve.getKurveBeschreibung().getAxisColor()
                + kurve.getKurveBeschreibung().getAxisPosition()
                + kurve.getKurveBeschreibung().getMajorTickSize()
                + kurve.getKurveBeschreibung().getMinorTickSize()
                + kurve.getKurveBeschreibung().getAxisDescriptionRotation()
                + kurve.getKurveBeschreibung().getLabelRotation()
                + kurve.getKurveBeschreibung().isAxisInverse();
    }

    public Kurve getKurve() {
        return kurve;
    }

    public String getLegend(int series) {
        // Filled from the first row of the given series; a series beyond the mapping yields "".
        return getTemplateText(kurve.getKurveBeschreibung().getLegend(), series);
    }

    public String getHeaderText() {
        return getTemplateText(kurve.getKurveBeschreibung().getHeaderText());
    }

    public String getSubHeaderText() {
        return getTemplateText(kurve.getKurveBeschreibung().getSubHeaderText());
    }

    private String getTemplateText(String template) {
        return getTemplateText(template, 0);
    }

    private String getTemplateText(String template, int series) {
        try {
            // Null or empty templates, and series beyond map, yield empty text without calling
            // buildString.
            return !Strings.isNullOrEmpty(template) && series < map.length
                    ? Utilities.buildString(template, '@', myModel, myModel.getRowIndex(map[series][0]))
                    : "";
        } catch (ArrayIndexOutOfBoundsException exc) {
            // Index errors are logged as masked and shown as empty text.
            Loggers.logMaskedThrowable(LOG, exc);
            return "";
        } catch (Exception exc) {
            Loggers.logHandledThrowable(LOG, exc);
            // Any other failure is logged, and its message becomes the displayed text, which may
            // be null.
            return exc.getMessage();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setSelection(int series, int item, boolean selection) {
        // Out-of-range upper indices are ignored, and so is the call when the source is not
        // selectable. A stored flag stays set even if the source later becomes non-selectable.
        if (isSelectable() && series < mSelectionMap.length && item < mSelectionMap[series].length) {
            mSelectionMap[series][item] = selection;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSelected(int series, int item) {
        // Does not consult isSelectable, so flags set earlier stay visible.
        return series < mSelectionMap.length && item < mSelectionMap[series].length && mSelectionMap[series][item];
    }

    /** {@inheritDoc} */
    @Override
    public void setSelection(int series, int itemStart, int itemEnd, boolean selection) {
        // Example: itemStart 2 and itemEnd 5 mark items 2, 3 and 4. An itemEnd beyond the series
        // length rejects the whole range.
        if (isSelectable() && itemStart >= 0 && series < mSelectionMap.length && itemEnd <= mSelectionMap[series].length) {
            // Die Endposition ist exklusiv.
            Arrays.fill(mSelectionMap[series], itemStart, itemEnd, selection);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void clearSelection() {
        // Runs regardless of isSelectable, as does selectAll.
        for (boolean[] inner : mSelectionMap) {
            Arrays.fill(inner, false);
        }
    }

    @Override
    public boolean isSelectable() {
        return mIsSelectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        mIsSelectable = selectable;
    }

    /** Liefert eine sinvolle Darstellung, wenn man es mal im Debugger brauch ;) */
    @Override
    public String toString() {
        return getLegend(0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEditable() {
        // Requires exactly one y column, and checks editability only for model row 0 of that
        // column; setDataValueAt still checks each cell on the base model.
        return yCol.length == 1 && myModel.getRowCount() > 0 && myModel.isCellEditable(0, yCol[0]);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isModified() {
        return myModel.getBaseModel().isModified();
    }

    @Override
    public void save() {
        // Saving goes through the view panel's commit. With any other parent type an error is
        // logged and nothing is stored.
        Object parent = myModel.getViewPanel();

        if (parent instanceof SimpleViewPanel viewPanel) {
            viewPanel.doCommit();
        } else {
            LOG.error("Can not save, parent is not a ViewPanel.");
        }
    }

    @Override
    public void selectAll() {
        for (boolean[] inner : mSelectionMap) {
            Arrays.fill(inner, true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isModified(int series, int item) {
        // Uses yCol[series], so series and y columns must line up one to one.
        return myModel.getBaseModel().isModified(myModel.getRowIndex(map[series][item]), yCol[series]);
    }

    /** {@inheritDoc} */
    @Override
    public void setModified(int series, int item, boolean modified) {
        myModel.getBaseModel().setModified(modified, myModel.getRowIndex(map[series][item]), yCol[series]);
    }

    /**
     * Bietet nun die Möglichkeit die NumberFormat Instanz zu besorgen.
     * @return Optional mit der NumberFormat Instanz, leer wenn keine vorhanden ist.
     */
    public Optional<NumberFormat> getNumberFormat() {
        // Only the first y column decides the format; a non-double column or a missing format
        // gives an empty Optional.
        if (yCol.length < 1) {
            return Optional.empty();
        } else {
            AbstractColumnDesc columnDesc = myModel.getColumnDesc(yCol[0]);

            return Optional.ofNullable(columnDesc instanceof ColumnDescDouble
                    ? ((ColumnDescDouble) columnDesc).getNumberFormat() : null);

        }
    }

    /**
     * Liefert den Faktor.
     */
    public Double getFaktor() {
        return faktor;
    }

    /**
     * Setzt den Faktor.
     */
    public void setFaktor(Double faktor) {
        this.faktor = faktor;
    }

}
