/*
 * Builds a cross-tab window from a master and a detail view. The selected master rows are copied
 * into a new model, and an options dialog picks detail columns for the titles, the rows and the
 * values. A reduced detail model then loads only the columns that are needed. The copy is extended
 * in a fixed order: makeReducedDetail fills the column descs, multiplyMaster adds one master copy
 * per distinct row value, and extendMaster adds one column per distinct title and fills its cells
 * by matching string keys. Finally a read-only frame is opened. The steps share state through the
 * instance fields, so each instance is meant for a single call to open.
 */
package xcnf.core.view.panel;

import java.awt.Component;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.keylist.BuildinKeylist;
import xcnf.core.keylist.KeylistManager;
import xcnf.core.parser.LexException;
import xcnf.core.parser.SqlSplitter;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.util.Loggers;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.ColumnDescVirtual;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.renderer.CenterRenderer;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.ViewQuery;

/**
 * Each instance keeps the step results in its fields, and these fields are only valid in the order
 * set by open.
 */
@SuppressWarnings("ClassOnlyUsedInOnePackage")
final class CrossProduct {
    private static final Logger logger = LoggerFactory.getLogger(CrossProduct.class);
    /**
     * View name of the options dialog, passed to both initOptions and openOptions.
     */
    private static final String OPTIONS_VIEWNAME = "XCNF_CROSS";
    /**
     * Binds each option column to the SLI_Cross keylist built from the detail columns. Key 0 is
     * the "<x>" entry; for VALUE_COLUMN it means no value column, so cells show "x". The
     * TITLE_COLUMN and ROW_COLUMN editors carry the extra KEY condition.
     */
    private static final String OPTIONS_COLUMN_MODIFIER =
            "TITLE_COLUMN typeParams SLI_Cross\n" +
            "TITLE_COLUMN editorParams \"SLI_Cross : [ 0 != KEY ]\"\n" +
            "ROW_COLUMN typeParams SLI_Cross\n" +
            "ROW_COLUMN editorParams \"SLI_Cross : [ 0 != KEY ]\"\n" +
            "VALUE_COLUMN typeParams SLI_Cross\n" +
            "VALUE_COLUMN editorParams SLI_Cross\n" +
            "TITLE_SORT typeParams SLI_Cross\n" +
            "TITLE_SORT editorParams \"SLI_Cross VALUE KEY\"";

    private final ViewModel master;
    /**
     * Cloned so that later changes to the caller's array do not alter the rows that are crossed.
     */
    private final int[] selected;
    private final ViewModel detail;

    /**
     * Fresh copy of the detail view whose query selects only the link, title, row, value and sort
     * columns. The columnIndex of each kept desc is renumbered to its position in that reduced
     * select.
     */
    private ViewModel reducedDetail;

    private Component myLocator;
    /**
     * Copy of the selected master rows; it is widened in place into the cross-tab model that the
     * frame shows.
     */
    private ViewModel myViewModel;
    private ViewPanel myOptionsPanel;

    /**
     * Option values from setOptions. The attribute indices are 1-based keylist keys, so key k+1
     * means detail column k.
     */
    private Integer myColumnAtt;
    private Integer myRowAtt;
    private boolean myInterval;
    private Integer myValueAtt;
    /**
     * Width given to every generated title column; it is 80 when the option is absent.
     */
    private int myColumnAttWidth;
    private boolean myAllDetails;
    private String myTitleSort;

    private AbstractColumnDesc[] myLinkCd;
    private AbstractColumnDesc myValueCd;
    private AbstractColumnDesc myTitleCd;
    private AbstractColumnDesc myRowCd;
    /**
     * Index in myViewModel of the row-value column added by multiplyMaster; it is only set when a
     * row column is chosen.
     */
    private int myMasterRowIndex;
    /**
     * Master column index for each key link, in the same order as myLinkCd. It is filled lazily by
     * getMasterKey.
     */
    private int[] masterKeyIndices;
    /**
     * Column count before extendMaster adds columns. The virtual column sits at this index and the
     * title columns follow it.
     */
    private int myMasterColumns;

    public CrossProduct(final ViewModel master, final int[] selected,
            final ViewModel detail) {
        this.master = master;
        this.selected = selected.clone();
        this.detail = detail;
    }

    //-----------------------------------------------------------------------
    // create keylist, which contains all columns of detail tab
    //-----------------------------------------------------------------------
    private BuildinKeylist<Integer, String> makeKeylist(final String name, final ViewModel detail)
    {
        // Entries are key 0 "<x>" followed by one entry per detail column. For example, columns
        // A(a) and B(b) give {0:"<x>", 1:"A(a)", 2:"B(b)"}.
        final int columns = detail.getColumnCount();
        final Object[][] value = new Object[columns + 1][2];
        value[0][0] = Integer.valueOf(0);
        value[0][1] = "<x>";
        for (int k = 0; k < columns; ++k) {
            final AbstractColumnDesc columnDesc = detail.getColumnDesc(k);
            value[k + 1][0] = Integer.valueOf(k + 1);
            value[k + 1][1] = columnDesc.getColumnLabel() + "(" + columnDesc.getColumnName() + ")";
        }
        // Uses myViewModel's context, so this may only run after open has assigned myViewModel.
        final BuildinKeylist<Integer, String> keylist = new BuildinKeylist<>(myViewModel.getViewContext(), name, value);
        keylist.load();
        return keylist;
    }

    //-----------------------------------------------------------------------
    // open
    //-----------------------------------------------------------------------
    public void open(final Component locator) throws IOException, SQLException {
        myLocator = locator;
        myViewModel = master.copy(selected, false);
        myViewModel.confirm();
        final ViewDesc viewDesc = myViewModel.getViewDesc();
        // Stores options and layouts under a context made from the detail view name, so each
        // detail pairing keeps its own settings.
        viewDesc.layoutContext = "$cp$" + detail.getViewDesc().getViewName();
        BuildinKeylist<Integer, String> keylist = null;
        try {
            keylist = loadOptions();
            // A true result means the dialog was dismissed without a result, so nothing is built
            // or shown.
            if (doOptions()) {
                return;
            }
        } finally {
            // Runs also when the dialog is cancelled or throws, so the keylist is deregistered
            // once the options are read.
            if (keylist != null) {
                myViewModel.getViewContext().getInstance(KeylistManager.class).remove(keylist);
            }
        }
        // The order matters. The reduced detail and column descs must exist before multiplyMaster
        // sorts by the row column. multiplyMaster must add its column before extendMaster records
        // myMasterColumns, so the row column counts as a master column.
        makeReducedDetail();
        multiplyMaster();
        extendMaster();
        // Runs before the layout is loaded, so a first opening already finds a saved default
        // layout in profile 0.
        checkInsertLayout(viewDesc);
        final ViewContext ctx = myViewModel.getViewContext();
        ViewDesc.loadViewLayout(ctx, viewDesc, viewDesc.getViewName(), ViewContexts.getLayoutProfileFor(ctx), false);
        // Clears columnPresent on every column before the stored column layout is applied.
        for (int k = 0; k < viewDesc.getColumnDescs().length; ++k) {
            viewDesc.getColumnDescs()[k].columnPresent = false;
        }
        ColumnDescs.loadColumnLayout(viewDesc.getColumnDescs(), viewDesc.getColumnLayout(), myViewModel);
        // The shown model is computed in memory here; the frame turns editing off and disables the
        // refresh and select actions.
        final ViewFrameGenerator vfg = ViewFrameGenerator.generator(myViewModel.getViewContext())
                .viewModifier((viewContext, viewDesc2modify) ->
        {
            viewDesc2modify.setEditable(false);
            ViewDescs.disableActionsForView(viewDesc2modify, StdFunc.ActionType.REFRESH);
            ViewDescs.disableActionsForView(viewDesc2modify, StdFunc.ActionType.SELECT);
        });
        vfg.setViewModel(myViewModel, viewDesc);
        final ViewFrame viewFrame = vfg.generateViewFrame();
        viewFrame.setVisible(true);
        viewFrame.setTitle(master.getViewDesc().getViewTitle() + " x " + detail.getViewDesc().getViewTitle());
    }

    /**
     * Counts profile 0 layouts for this view name and layout context. Only when there are none
     * does it append an entry for the value columns with width 80, make the view scrollable and
     * save it as profile "0".
     */
    private void checkInsertLayout(final ViewDesc viewDesc) throws SQLException {
        final String profileExistsSql = "select count(*) from xcnf_view_layout where profile_nr=0 and view_name=? and " +
                "context=?"; // (:viewName:, :context:)
        final Integer count = SqlExecutor.selectSingleValue(myViewModel.getViewContext(), profileExistsSql,
                Integer.class, viewDesc.getViewName(), viewDesc.layoutContext);
        if (count == 0) {
            viewDesc.setColumnLayout(viewDesc.getColumnLayout() + "<Wert-Spalten> 0 " + 80);
            viewDesc.setScrollable(true);
            viewDesc.save(myViewModel.getViewContext(), "0");
        }
    }

    //-----------------------------------------------------------------------
    // Options
    //-----------------------------------------------------------------------
    private BuildinKeylist<Integer, String> loadOptions()
    {
        // Parses the per-column typeParams and editorParams overrides that initOptions applies to
        // the option columns.
        final ColumnDescModifier columnDescModifier = ColumnDescModifier.of(OPTIONS_COLUMN_MODIFIER);
        final ViewContext viewContext = myViewModel.getViewContext();
        final BuildinKeylist<Integer, String> sliCrossKeylist = makeKeylist("SLI_Cross", detail);
        // Registers an SLI_Cross keylist in the context's KeylistManager, under the name the
        // option columns refer to.
        viewContext.getInstance(KeylistManager.class).add(makeKeylist("SLI_Cross", detail));
        final String layoutProfile = ViewContexts.getLayoutProfileFor(viewContext);
        final String layoutContext = myViewModel.getViewDesc().layoutContext;
        // The panel is created before the dialog opens, so setOptions can read its initial values
        // and doOptions can show it.
        myOptionsPanel = XViewDialogs.initOptions(viewContext, OPTIONS_VIEWNAME, null, layoutProfile, layoutContext, null, columnDescModifier);
        setOptions();
        return sliCrossKeylist;
    }

    /**
     * Returns true when openOptions yields null, which tells open to stop. Otherwise it rereads
     * the options the user confirmed.
     */
    private boolean doOptions()
    {
        final ViewContext viewContext = myViewModel.getViewContext();
        final String layoutProfile = ViewContexts.getLayoutProfileFor(viewContext);
        final String layoutContext = myViewModel.getViewDesc().layoutContext;
        final ViewPanel result = XViewDialogs.openOptions(viewContext, myLocator, OPTIONS_VIEWNAME, myOptionsPanel, layoutProfile, layoutContext, true);
        if (result == null) {
            return true;
        }
        setOptions();
        return false;
    }

    private void setOptions() {
        // Every option is read from row 0 of the options model.
        final ViewModel optionsModel = myOptionsPanel.getViewModel();
        myColumnAtt = ViewModels.getValueAt(optionsModel, 0, "TITLE_COLUMN", Integer.class);
        myRowAtt = ViewModels.getValueAt(optionsModel, 0, "ROW_COLUMN", Integer.class);
        myInterval = ViewModels.getValueAt(optionsModel, 0, "INTERVAL", Boolean.class);
        myValueAtt = ViewModels.getValueAt(optionsModel, 0, "VALUE_COLUMN", Integer.class);
        // Read quietly because the column may be absent; a null width falls back to 80.
        final Integer width = ViewModels.getValueAtQuietly(optionsModel, 0, "COLUMN_WIDTH", Integer.class);
        myColumnAttWidth = width != null ? width : 80;
        myAllDetails = ViewModels.getValueAt(optionsModel, 0, "ALL_DETAILS", Boolean.class);
        myTitleSort = ViewModels.getValueAt(optionsModel, 0, "TITLE_SORT", String.class);
    }

    //---------------------------------------------------------------------------------
    // build a detail model that only selects the link, title, row and value columns
    //---------------------------------------------------------------------------------
    private void makeReducedDetail() throws IOException {
        // Generated afresh from the detail view name, so the query and column rewrites below leave
        // the detail model untouched.
        reducedDetail = ViewModelGenerator.generator(myViewModel.getViewContext())
                .viewName(detail.getViewDesc().getViewName())
                .generateViewModel();
        final List<AbstractColumnDesc> columnList = new ArrayList<>();
        final LinkDesc linkDesc = detail.getLinkDesc();
        final LinkColumnDesc[] linkColumnDescs = linkDesc.linkColumn;
        // Key-link detail columns, looked up in reducedDetail by name. They are collected first,
        // so they are always in the reduced select and can be used by getKey.
        myLinkCd = Arrays.stream(linkColumnDescs)
                .filter(LinkColumnDesc::isKeyLink)
                .map(linkColumnDesc -> {
                    final String detailColumn = linkColumnDesc.getDetailColumn();
                    final AbstractColumnDesc detailColumnDesc =
                            ViewModels.findColumnDesc(reducedDetail, detailColumn);
                    CrossProduct.checkAddColumn(detailColumnDesc, columnList);
                    return detailColumnDesc;
                })
                .toArray(AbstractColumnDesc[]::new);
        myValueCd = null;
        final AbstractColumnDesc[] columnDescs = reducedDetail.getAllColumnDescs();
        // Options are 1-based, hence the minus 1. For example, TITLE_COLUMN 3 picks detail column
        // 2. The row column is optional, and the value column is used only for keys above 0.
        myTitleCd = columnDescs[myColumnAtt - 1];
        checkAddColumn(myTitleCd, columnList);
        myRowCd = myRowAtt != null ? columnDescs[myRowAtt - 1] : null;
        checkAddColumn(myRowCd, columnList);
        myValueCd = myValueAtt > 0 ? columnDescs[myValueAtt - 1] : null;
        checkAddColumn(myValueCd, columnList);
        // Sort columns are resolved while columnIndex still holds original select positions. They
        // are also added to columnList so they get selected.
        final List<AbstractColumnDesc> sortColumns = getSortColumns(columnList);
        final StringBuilder buf = new StringBuilder();
        final SqlSplitter spl = new SqlSplitter();
        String query = reducedDetail.getViewDesc().getQuery();
        // The select list is rebuilt from only the chosen columns. The from clause is kept, and
        // the where clause is kept only when the view has one.
        spl.parseSql(query);
        buf.append("select");
        final String select = spl.getSelect(true);
        parseColumns(columnList, select, buf);
        // Called after parseColumns has renumbered the descs, so it yields reduced-query indices.
        final int[] sortIndex = getSortIndex(sortColumns);
        buf.append("\nfrom\n").append(spl.getFrom(false));
        final boolean containsWhere = reducedDetail.getViewDesc().isContainsWhere();
        if (containsWhere) {
            buf.append("\nwhere\n").append(spl.getWhere(false));
        }
        query = buf.toString();
        reducedDetail.getViewDesc().setQuery(query);
        // parseColumns gave the kept descs the indices 0 to size-1, one each, so every array slot
        // is filled.
        final int size = columnList.size();
        final AbstractColumnDesc[] newCds = new AbstractColumnDesc[size];
        for (final AbstractColumnDesc columnDesc : columnList) {
            newCds[columnDesc.columnIndex] = columnDesc;
        }
        reducedDetail.setColumnDesc(newCds);
        reducedDetail.getDbi().setQuery(ViewQuery.of(query), containsWhere);
        // The order-by is dropped; row order comes from the in-memory sorts below.
        reducedDetail.getDbi().setOrderBy(null);
        // Unless all details are wanted, the reduced detail is linked to the master and restricted
        // to the selected rows.
        if (!myAllDetails) {
            reducedDetail.setMasterModel(master, linkDesc);
            reducedDetail.setMasterRows(selected);
        }
        reducedDetail.refresh();
        // getSortIndex reversed the TITLE_SORT order, so the first listed column is sorted last.
        for (final int element : sortIndex) {
            reducedDetail.sort(element, true);
        }
    }

    /**
     * Parses whitespace-separated 1-based numbers from TITLE_SORT. For example, "3 1" yields the
     * descs of columns 2 and 0 of the still full reducedDetail. Tokens that are not numbers are
     * logged and skipped, and a null or blank option gives an empty list. The trimmed text is
     * stored back into myTitleSort.
     */
    private List<AbstractColumnDesc> getSortColumns(final List<AbstractColumnDesc> list) {
        final List<AbstractColumnDesc> sortColumns = new ArrayList<>();
        if (myTitleSort == null) {
            return sortColumns;
        }
        myTitleSort = myTitleSort.trim();
        if (myTitleSort.isEmpty()) {
            return sortColumns;
        }
        final StringTokenizer tokenizer = new StringTokenizer(myTitleSort);
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            try {
                final int columnIndex = Integer.parseInt(token) - 1;
                final AbstractColumnDesc columnDesc = reducedDetail.getColumnDesc(columnIndex);
                sortColumns.add(columnDesc);
                if (list != null) {
                    checkAddColumn(columnDesc, list);
                }
            } catch (final NumberFormatException ignored) {
                Loggers.logIgnoredThrowable(logger, ignored);
            }
        }
        return sortColumns;
    }

    /**
     * Reverses the list while reading indices. For example, descs with indices 2 and 0 give [0,
     * 2].
     */
    private static int[] getSortIndex(final List<AbstractColumnDesc> sortColumns) {
        final int size = sortColumns.size();
        final int[] sortIndex = new int[size];
        for (int k = 0; k < size; ++k) {
            final AbstractColumnDesc sortColumn = sortColumns.get(size - 1 - k);
            sortIndex[k] = sortColumn.columnIndex;
        }
        return sortIndex;
    }

    /**
     * Null descs are ignored and duplicates skipped, so a column chosen both as title and sort
     * column is selected once.
     */
    private static void checkAddColumn(final AbstractColumnDesc columnDesc,
                                final Collection<AbstractColumnDesc> list) {
        if ((columnDesc != null) && !list.contains(columnDesc)) {
            list.add(columnDesc);
        }
    }

    /**
     * Walks the original select expressions in order. Each expression whose position equals a
     * listed desc's columnIndex is appended, and that desc is renumbered to the next count. For
     * example, listed indices {4, 1} emit expression 1 as column 0 and expression 4 as column 1.
     * It returns as soon as all listed columns are emitted; with an empty list it returns after
     * the first expression without appending.
     */
    private static void parseColumns(final Collection<AbstractColumnDesc> columnList,
                              final String select, final StringBuilder buf)
            throws LexException {
        final int size = columnList.size();
        final Stream stream = new Stream("");
        stream.parse(select, 1, 1, 38);
        Symbol sym = stream.nextSymbol();
        // A leading select keyword is skipped, since the caller has already written it into the
        // buffer.
        if ("select".equals(sym.getValue())) {
            sym = stream.nextSymbol();
        }
        if (sym.getType() != 107) {
            stream.pushbSym();
        }
        int count = 0;
        for (int index = 0; true; ++index) {
            final String sel = ColumnDescs.parseColumn(stream, false);
            for (final AbstractColumnDesc columnDesc : columnList) {
                if (index == columnDesc.columnIndex) {
                    columnDesc.columnIndex = count;
                    addColumn(buf, sel, count++);
                    break;
                }
            }
            if (count >= size) {
                return;
            }
        }
    }

    /**
     * Puts a comma before every column except the first, and each column on its own indented line.
     */
    private static void addColumn(final StringBuilder buf, final String sel,
            final int count) {
        if (count > 0) {
            buf.append(',');
        }
        buf.append("\n    ").append(sel);
    }

    /**
     * Does nothing without a row column. Otherwise it appends a non-editable clone of the row
     * column, named "$cd" plus its index, and records that index in myMasterRowIndex.
     */
    private void multiplyMaster() {
        if (myRowCd == null) {
            return;
        }
        final AbstractColumnDesc newCd = myRowCd.makeClone();
        final int currentColumn = myViewModel.getColumnCount();
        myMasterRowIndex = currentColumn;
        newCd.columnIndex = myViewModel.getColumnCount();
        newCd.columnName = "$cd" + currentColumn;
        newCd.editable = 0;
        final AbstractColumnDesc[] newCds = new AbstractColumnDesc[1];
        newCds[0] = newCd;
        myViewModel.addColumns(newCds);
        final int rowColumn = reducedDetail.findColumn(myRowCd.columnName);
        final Map<Object, Object> rowValues = new HashMap<>();

        // Sorting decides which value goes into the original master rows and the order in which
        // the copies are appended.
        reducedDetail.sort(rowColumn, true);
        int row = 0;
        int rows = reducedDetail.getRowCount();
        // The first distinct row value is written into the existing master rows, so they serve as
        // its copies. Every further distinct value gets a new full copy of the original master
        // rows, so with 3 master rows and 4 distinct values the model ends with 12 rows. If the
        // reduced detail has no rows, the master rows get a null row value.
        Object value =
                rows > 0 ? reducedDetail.getValueAt(row++, rowColumn) : null;
        for (int j = 0; j < myViewModel.getRowCount(); ++j) {
            myViewModel.setValueAt(value, j, currentColumn);
        }
        final boolean initalizerEnabled = myViewModel.isRowInitalizationEnabled();
        // Row initialization is off while rows are copied, and the finally restores the previous
        // setting.
        myViewModel.setRowInitializationEnabled(false);
        try {
            // The instance itself stands in for a null value. A null key would be
            // indistinguishable from an absent one in the get check, and so a null row value is
            // still tracked as a distinct value.
            value = value != null ? value : this;
            rowValues.put(value, value);
            // Captured before any insert, so only the original master rows are copied, never the
            // copies.
            final int mRows = myViewModel.getRowCount();
            for (int i = 1; i < rows; ++i, ++row) {
                value = reducedDetail.getValueAt(row, rowColumn);
                value = value != null ? value : this;
                if (rowValues.get(value) == null) {
                    rowValues.put(value, value);
                    value = value == this ? null : value;
                    for (int j = 0; j < mRows; ++j) {
                        final int newRow = myViewModel.insertRow();
                        copyRow(myViewModel, j, newRow);
                        myViewModel.setValueAt(value, newRow, currentColumn);
                    }
                }
            }
        } finally {
            myViewModel.setRowInitializationEnabled(initalizerEnabled);
        }
    }

    /**
     * Copies every column, including the row column; the caller then overwrites that column.
     */
    private static void copyRow(final ViewModel viewModel, final int src,
            final int dst) {
        final int columns = viewModel.getColumnCount();
        for (int k = 0; k < columns; ++k) {
            final Object value = viewModel.getValueAt(src, k);
            viewModel.setValueAt(value, dst, k);
        }
    }

    /**
     * For each reduced detail row, the title is the rendered title value, or "<null>" when it is
     * null. The cell value is the value column, or "x" when there is none. Each new title adds a
     * non-editable clone of the value column desc, or a string desc, labelled with the title.
     * Values are keyed as title + "$" + getKey, and the first non-null value for a key wins.
     */
    private void extendMaster() {
        final Set<Object> titles = new HashSet<>();
        final Map<String, Object> map = new HashMap<>();
        Object value;
        int currentColumn;
        myMasterColumns = myViewModel.getColumnCount();
        currentColumn = myMasterColumns;
        final List<AbstractColumnDesc> addColumns = new ArrayList<>();
        // A non-editable virtual column placed first among the added columns; the fill loop below
        // skips it.
        final AbstractColumnDesc virtualCd = ColumnDescVirtual.makeColumnDescVirtual(1, "[Wert-Spalten]");
        virtualCd.columnIndex = currentColumn++;
        virtualCd.columnLabel = virtualCd.columnName;
        virtualCd.maskLabel   = virtualCd.columnLabel;
        virtualCd.editable = 0;

        int rows = reducedDetail.getRowCount();
        for (int i = 0; i < rows; ++i) {
            Object title = reducedDetail.getValueAt(i, myTitleCd.columnIndex);
            if (title == null) {
                title = "<null>";
            } else {
                final AbstractColumnDesc columnDesc = reducedDetail.getColumnDesc(myTitleCd.columnIndex);
                title = columnDesc.getRenderedValue(reducedDetail, i, title);
            }
            value = myValueCd != null ? reducedDetail.getValueAt(i, myValueCd.columnIndex) : "x";
            if (titles.add(title)) {
                final AbstractColumnDesc newCd = myValueCd != null ? myValueCd.makeClone() : new ColumnDescString();
                if (newCd.typeParams == null) {
                    newCd.typeParams = "";
                }
                // A center renderer is added only when typeParams has no '{' block yet.
                if (newCd.typeParams.indexOf('{') == -1) {
                    newCd.typeParams +=
                            " {r <t>" + CenterRenderer.class.getName() + "</t> }";
                }
                newCd.columnIndex = currentColumn;
                newCd.columnName = "$cd" + currentColumn++;
                newCd.columnLabel = (String) title;
                newCd.maskLabel = newCd.columnLabel;
                newCd.editable = 0;
                newCd.dependent = true;
                newCd.columnWidth = myColumnAttWidth;
                addColumns.add(newCd);
            }
            // For example, title "Q1", row value "A" and link value 17 give "Q1$A/17". The master
            // row with row column "A" and key 17 gets that value in the column labelled "Q1".
            final String key = title + "$" + getKey(i);
            if ((map.get(key) == null) && (value != null)) {
                map.put(key, value);
            }
        }
        final AbstractColumnDesc[] newCds = new AbstractColumnDesc[addColumns.size() + 1];
        newCds[0] = virtualCd;
        for (int k = 1; k < newCds.length; ++k) {
            newCds[k] = addColumns.get(k - 1);
        }
        myViewModel.addColumns(newCds);
        rows = myViewModel.getRowCount();
        final int columns = myViewModel.getColumnCount();
        // Rebuilds the same key form from each master row, using the column label as the title.
        // Cells with no matching detail are set to null.
        for (int i = 0; i < rows; ++i) {
            final String key = getMasterKey(i);
            for (int k = myMasterColumns + 1; k < columns; ++k) {
                final String columnLabel = myViewModel.getColumnDesc(k).getColumnLabel();
                final String mapKey = columnLabel + "$" + key;
                myViewModel.setValueAt(map.get(mapKey), i, k);
            }
        }
        if (myInterval) {
            fillInterval();
        }
        myViewModel.confirm();
    }

    /**
     * Adds the master key columns and the row column to the comparison set. For each row whose row
     * value is null, it copies each non-null title cell down into the following rows. The copying
     * stops at the first row whose compared values differ, so it only reaches rows that linkSort
     * left adjacent.
     */
    private void fillInterval() {
        myViewModel.linkSort();
        final int[] mkIndex = Arrays.copyOf(masterKeyIndices, masterKeyIndices.length + 1);
        mkIndex[mkIndex.length - 1] = myMasterRowIndex;
        final int columns = myViewModel.getColumnCount();
        final int rows = myViewModel.getRowCount();
        for (int row = 0; row < rows; ++row) {
            final Object iValue = myViewModel.getValueAt(row, myMasterRowIndex);
            if (iValue == null) {
                for (int column = myMasterColumns + 1; column < columns; ++column) {
                    final Object value = myViewModel.getValueAt(row, column);
                    if (value != null) {
                        for (int j = row + 1; j < rows; ++j) {
                            boolean equal = true;
                            for (final int element : mkIndex) {
                                final Object vMk = myViewModel.getValueAt(j, element);
                                if (!Objects.equals(vMk, myViewModel.getValueAt(row, element))) {
                                    equal = false;
                                    break;
                                }
                            }
                            if (!equal) {
                                break;
                            }
                            myViewModel.setValueAt(value, j, column);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts with the row value, or a single space when it is null, then appends the link values
     * separated by '/'. For example, row value "A" with links 17 and 3 gives "A/17/3"; without a
     * row column it gives "17/3".
     */
    private String getKey(final int row) {
        final StringBuilder key = new StringBuilder();
        if (myRowCd != null) {
            final Object value = reducedDetail.getValueAt(row, myRowCd.columnIndex);
            key.append(value == null ? " " : value);
        }
        for (final AbstractColumnDesc element : myLinkCd) {
            final Object value = reducedDetail.getValueAt(row, element.columnIndex);
            appendValue(key, value);
        }
        return key.toString();
    }

    /**
     * A null value appends a single space, so the position of each key part is kept.
     */
    private static void appendValue(final StringBuilder key, final Object value) {
        if (key.length() > 0) {
            key.append('/');
        }
        key.append(Objects.toString(value, " "));
    }

    /**
     * Builds the key the same way as getKey, but from master columns, so matching detail and
     * master rows produce equal strings. Values are compared as text, which is why both sides must
     * render them the same way.
     */
    private String getMasterKey(final int row) {
        final StringBuilder key = new StringBuilder();
        if (masterKeyIndices == null) {
            initMasterKeyIndices();
        }
        if (myRowCd != null) {
            final Object value = myViewModel.getValueAt(row, myMasterRowIndex);
            key.append(value == null ? " " : value);
        }
        for (final int element : masterKeyIndices) {
            final Object value = myViewModel.getValueAt(row, element);
            appendValue(key, value);
        }
        return key.toString();
    }

    /**
     * Uses the same key-link filter and order as myLinkCd, so each master index pairs with the
     * detail column at the same position.
     */
    private void initMasterKeyIndices() {
        final LinkColumnDesc[] lcd = detail.getLinkDesc().linkColumn;
        masterKeyIndices = Arrays.stream(lcd)
                .filter(LinkColumnDesc::isKeyLink)
                .mapToInt(element -> myViewModel.findColumn(element.getMasterColumn()))
                .toArray();
    }
}
