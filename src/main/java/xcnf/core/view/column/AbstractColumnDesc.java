/*
 * Describes one view column, filled from a positional XCNF_COLUMN result row and then used for
 * display, export, queries and persistence. load reads the type block with loadType, continues at
 * the index it returns with loadCap, and only then runs parseParams and postProcessInitSelect. The
 * layout and position setters change public fields; the mask and select setters also set private
 * change flags, and save writes only the flagged columns back. Select values become SQL through
 * getCondition, cell values are converted through apply, loadInitialValue and loadValue, and the
 * update value generator and the decimal separator are computed lazily once.
 */
package xcnf.core.view.column;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.table.TableColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.api.view.column.Column;
import xcnf.core.app.XCNFSettings;
import xcnf.core.configurable.ConfigTypeValueGenerator;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.JdbcUtils;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.parser.LexException;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.checker.LegacyColumnChecker;
import xcnf.core.view.column.checker.LegacyEditChecker;
import xcnf.core.view.column.checker.LegacyNotNullChecker;
import xcnf.core.view.column.checker.LegacyValueChecker;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.style.StylerFactory;
import xcnf.core.view.column.value.generator.ValueGenerator;
import xcnf.core.view.column.value.generator.ValueGeneratorFactory;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.CompositeCondition;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.structured.AbstractStructuredViewModel;

/**
 * Abstract column description for model, view and persistence.
 * In addition to EditDesc it contains information about the correspondence of this column to the database,
 * as loaded from the {@code XCNF_COLUMN} table.
 */
public abstract class AbstractColumnDesc extends EditDesc implements Column, UnaryOperator<Object> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractColumnDesc.class);
    public static final int NULL_VALUE = -1;
    /**
     * Codes compared with the loaded sqlType in loadType; when either one matches, the data size
     * is set to Integer.MAX_VALUE.
     */
    private static final int ORACLE_JDBC_ORACLE_TYPES_CLOB = 2005;
    private static final int ORACLE_JDBC_ORACLE_TYPES_OPAQUE = 2007;
    /** data type, loaded by {@link #loadType(ResultSet, int)} */
	public String dataType;
	/** default width of a {@link javax.swing.JTable} column */
	public static final int DEFAULT_COLUMN_SIZE = new TableColumn().getWidth();
    /**	type params, parsed by {@link #parseClasses()} */
    public String typeParams;
    /** table synonym, loaded by {@link #loadType(ResultSet, int)} */
    private String tableSyn;
    /**	init type, loaded by {@link #loadType(ResultSet, int)} */
	private String initType;
    /**	init params, loaded by {@link #loadType(ResultSet, int)} */
	private String initParams;
    /**	update type, loaded by {@link #loadType(ResultSet, int)} */
	private String updateType;
	/**	update params, loaded by {@link #loadType(ResultSet, int)} */
	private String updateParams;
	/** {@link java.sql.Types sqlType} of this column
	 * loaded by {@link #loadType(ResultSet, int)} */
	protected int sqlType = Types.VARCHAR;
	/**
	 * Second flag read by loadCap.
	 */
	public boolean viewable;
    /**
     * Read and written only through isAdded and setAdded; it takes no part in equals or hashCode.
     */
    private boolean added;
    /** column may be present in layout */
    public boolean columnPresent;
    /** position of column headers on the layout */
    public int columnPosition;
    /** column may present in export */
    public boolean exportPresent;
    /** position of column in export */
    public int exportPosition;
    /** column may present in sort */
    public boolean sortPresent;
    /** position of column in sort order (PRIO) */
    public int sortPosition;
    /** column may present in filter */
    public boolean filterPresent;
    /** position of column in filter order (PRIO) */
    public int filterPosition;
    /** pane of column in queries */
    public String maskPane;
    /** position of column in queries (PRIO) */
    public int maskPosition;
    /** set when maskPane, maskPosition, selectPane or selectPosition changed; only changed values are saved */
    private boolean maskPaneI, maskPositionI, selectPaneI, selectPositionI;
    /** pane of column in queries */
    public String selectPane;
    /** position of column in selects */
    public int selectPosition;
    /** width of column on layout */
	public int columnWidth;
    /** width of export column width */
	public int columnExportWidth;
    public boolean sortDesc;
    public boolean sortCtrl;
    public int apNr;
	public boolean virtual;
    /**
     * Excludes the column from saveLayout but not from saveExportLayout.
     */
    public boolean slave;
    /**
     * Loaded by loadType and returned by isHidden; when true, neither layout nor export layout is
     * saved.
     */
    public boolean dependent;
    public boolean importable;
    /**
     * Both loaded near the end of loadType and exposed through final getters.
     */
    private String uri;
    private String comments;

    public String columnTableLabel;
    public String columnMaskLabel;
    public String columnCnfLabel;

    public Object listComparator;

    protected AbstractColumnDesc() {
        this(null);
    }

    /**
     * Only the name is set here; every other field keeps its default until load or the setters
     * fill it.
     */
    protected AbstractColumnDesc(String columnName) {
        this.columnName = columnName;
    }

    /**
     * full constructor for AbstractColumnDesc
     *
     * @param tableSyn  table synonym
     * @param dbColumn  original database column name
     */
    protected AbstractColumnDesc(String tableSyn, String dbColumn) {
		// columnName stays null with this constructor.
		this.tableSyn = tableSyn;
        this.dbColumn = dbColumn;
	}

    /**
     * The base class reports no encoding; subclasses can override.
     */
    public boolean isEncoded() {
        return false;
    }

    /**
     * The coalesce chain returns the tool tip, else the label, else the stored column name.
     */
    public static String getToolTip(ViewContext ctx, String viewName, String columnName) {
        try {
            String cmd = "select coalesce(coalesce(tool_tip,column_label),column_name) from xcnf_column where view_name=? and column_name=?";
            // When no row matches, the passed column name is returned instead.
            return SqlExecutor.selectOptionalValue(ctx, cmd, String.class, viewName, columnName).orElse(columnName);
        } catch (SQLException masked) {
            // A SQLException is logged and swallowed, so callers get the column name as a fallback
            // rather than an exception.
            Loggers.logMaskedThrowable(logger, masked);
            return columnName;
        }
    }

	public final void setTableSyn(String tableSyn) {
        this.tableSyn = tableSyn;
    }

    public final String getTableSyn() {
        return tableSyn;
    }

    public final void setImportable(boolean importable) {
        this.importable = importable;
    }

    public final boolean isImportable() {
        return importable;
    }

    public final boolean isHidden() {
        return dependent;
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getComments() {
        return this.comments;
    }

    /**
     * Raw JDBC objects go through loadValue, so a subclass that overrides loadValue also controls
     * conversion here; the base yields a string or null.
     */
    public Object getResultSetValue(ResultSet resultSet, int columnIndex) throws SQLException {
        return loadValue(resultSet.getObject(columnIndex));
    }

    /**
     * The base class returns -1 for every input.
     */
    public int getKeyIndex(AbstractColumnDesc[] columnDescs) {
        return -1;
    }

    /** whether the column layout of this column is to be saved */
    public boolean saveLayout() {
        // A present column that is dependent or slave is left out; for example columnPresent true
        // with slave true gives false.
        return columnPresent && !dependent && !slave;
    }

	/**
	 * Unlike saveLayout, the slave flag does not matter here.
	 */
	public boolean saveExportLayout() {
        return exportPresent && !dependent;
    }

    /** checks whether the values are consistent */
	public abstract boolean check();

    /**
     * The rest string returned by parseClasses is dropped here; overriders can call parseClasses
     * themselves to use it.
     */
    public void parseParams() {
        parseClasses();
    }

    /**
     * loads whole column description based on ResultSet and {@link #parseParams()}.
     *
     * @param resultSet From XCNF_COLUMN
     * @throws SQLException on missing columns or wrong data type
     */
    public final void load(ResultSet resultSet) throws SQLException {
        // loadType reads the type block starting at column 1 and returns the next unread index,
        // which loadCap continues from, so the two blocks must stay in this order.
        int start = loadType(resultSet, 1);
        loadCap(start, resultSet);
        // Parsing runs after both blocks are loaded, followed by postProcessInitSelect.
        parseParams();
        postProcessInitSelect();
	}

    /**
     * Reads a fixed positional layout: starting at 1, it consumes columns 1 to 35 (the ninth is
     * skipped) and returns 36, so adding or removing a selected column shifts every later field.
     */
    private int loadType(ResultSet resultSet, int columnIndexOffset) throws SQLException {
        int columnIndex = columnIndexOffset;
        viewName = resultSet.getString(columnIndex++);
		columnName = resultSet.getString(columnIndex++);
		columnLabel = resultSet.getString(columnIndex++);
        // A missing label falls back to the column name, and the mask label below falls back to
        // this result, giving the chain mask label, label, column name.
        if (columnLabel == null) {
            columnLabel = columnName;
        }
		maskLabel = resultSet.getString(columnIndex++);
        if (maskLabel == null) {
            maskLabel = columnLabel;
        }
        dbColumn = resultSet.getString(columnIndex++);
        setColumnExpression(resultSet.getString(columnIndex++));
		tableSyn = resultSet.getString(columnIndex++);
		dataType = resultSet.getString(columnIndex++);

		// this column is not used
		columnIndex++;
        // editorFactoryType is replaced only when a value is stored, so a null keeps whatever it
        // already held.
        String edtType = resultSet.getString(columnIndex++);
        if (edtType != null)
            editorFactoryType = edtType;
		editorFactoryParams = resultSet.getString(columnIndex++);

		initType = resultSet.getString(columnIndex++);
        initParams = resultSet.getString(columnIndex++);

		updateType = resultSet.getString(columnIndex++);
		updateParams = resultSet.getString(columnIndex++);

        // getInt returns 0 for SQL NULL, so wasNull decides whether the size is applied; a NULL
        // leaves the current size untouched, and the same pattern follows for precision and scale.
        int loadedDataSize = resultSet.getInt(columnIndex++);
        if (!resultSet.wasNull())
            setDataSize(loadedDataSize);

        int loadedDataPrecision = resultSet.getInt(columnIndex++);
        if (!resultSet.wasNull())
            setDataPrecision(loadedDataPrecision);

        int loadedDataScale = resultSet.getInt(columnIndex++);
        if (!resultSet.wasNull())
            setDataScale(loadedDataScale);

        setInitSelectUnprocessed(resultSet.getString(columnIndex++));

        selectEnabled = SqlTools.getXcnfEncodedBooleanFrom(resultSet, columnIndex++);
        notNull = SqlTools.getXcnfEncodedBooleanFrom(resultSet, columnIndex++);
        usrNotNull = SqlTools.getXcnfEncodedBooleanFrom(resultSet, columnIndex++);
		// Types.VARCHAR is passed as the second argument, the same value the field starts with.
		sqlType = JdbcUtils.getInt(resultSet, Types.VARCHAR, columnIndex++);
        if (sqlType == ORACLE_JDBC_ORACLE_TYPES_CLOB || sqlType == ORACLE_JDBC_ORACLE_TYPES_OPAQUE) {
            setDataSize(Integer.MAX_VALUE);
        }

        // Both colour numbers start from the same stored value.
        maskColourNr = JdbcUtils.getInt(resultSet, 0, columnIndex++);
        tableColourNr = maskColourNr;

        // lower three bits hold the table alignment, the next three the mask alignment
        int al = JdbcUtils.getInt(resultSet, 0, columnIndex++) | align;
        // align is ORed in first, so bits already set in its low six bits carry over. al & 7 keeps
        // the table alignment; al & 0x38 keeps the mask part. Example with align 0 and stored 17:
        // setAlign(1), then setMaskAlign(16) adds 0x80, giving align 129.
        setAlign(al & 7);
        setMaskAlign(al & 0x38);

        // Positions default to -1 here, and the fields are assigned directly rather than through
        // the setters, so the change flags stay false and save does not write loaded values back.
        maskPane = resultSet.getString(columnIndex++);
        maskPosition = JdbcUtils.getInt(resultSet, -1, columnIndex++);
        selectPane = resultSet.getString(columnIndex++);
        selectPosition = JdbcUtils.getInt(resultSet, -1, columnIndex++);
        dependent = SqlTools.getXcnfEncodedBooleanFrom(resultSet, columnIndex++);
        importable = SqlTools.getXcnfEncodedBooleanFrom(resultSet, columnIndex++);

        // The field this.columnIndex, not the local counter, receives the stored position;
        // parseSelect and autoUpdate use that field.
        this.columnIndex = resultSet.getInt(columnIndex++);
        this.uri = resultSet.getString(columnIndex++);
        this.comments = resultSet.getString(columnIndex++);
        apNr = resultSet.getInt(columnIndex++);
        // With an offset of 1 this returns 36, where loadCap starts.
        return columnIndex;
	}

    /**
     * Keeps align and the Swing alignment derived from it in step; writing align alone would leave
     * alignment stale.
     */
    protected void setAlign(int alignToSet) {
        align = alignToSet;
        alignment = ColumnDescs.alignToSwing(align);
    }

    /**
     * The user alignment is merged into the current bits by ColumnDescs.calcUsrAlign, and the
     * Swing value is recomputed.
     */
    public final void setUsrAlign(int alignToSet) {
        align = ColumnDescs.calcUsrAlign(align, alignToSet);
        alignment = ColumnDescs.alignToSwing(align);
    }

    /**
     * The three mask bits are cleared first, so a new value replaces the old one rather than
     * adding to it.
     */
    private void setMaskAlign(int alignToSet) {
        align &= ~0x40;
        align &= ~0x80;
        align &= ~0x100;
        // Only 8, 16 and 32 map to a bit; 0 or a combination such as 24 leaves no mask bit set.
        switch (alignToSet) {
        case 8:
            align |= 0x40;
            break;
        case 16:
            align |= 0x80;
            break;
        case 32:
            align |= 0x100;
            break;
        default:
            break;
        }
    }

    /**
     * Reads five capability columns after the type block and returns the next index, 41 when the
     * type block started at 1.
     */
    private int loadCap(int start, ResultSet resultSet) throws SQLException {
        int count = start;
        setSelectable(SqlTools.getXcnfEncodedBooleanFrom(resultSet, count++));
		viewable = SqlTools.getXcnfEncodedBooleanFrom(resultSet, count++);
        editable = JdbcUtils.getInt(resultSet, 0, count++);
        // The stored flag is negated, so a stored true makes the mask not editable.
        meditable = !SqlTools.getXcnfEncodedBooleanFrom(resultSet, count++);
        writeable = JdbcUtils.getInt(resultSet, 0, count++);
		return count;
	}

    /** from Objects like Date, BigDecimal of database
     * to Object handled by TableModel (mostly String) */
    public Object loadValue(Object value) {
        // For example, a BigDecimal 1.50 becomes "1.50" and SQL NULL stays null.
        return value == null ? null : value.toString();
	}

    //column operations

    public boolean isHiddenKey() {
        return false;
    }

    /**
     * String.valueOf turns a null into the text "null", unlike formatValue, which returns null.
     */
    public String getStoreValueFor(Object value) {
        return String.valueOf(value);
    }

    /**
	 * Formats a value; e.g. Currency -> Number for display.
	 * @param value
	 * @return formated string
	 */
    public String formatValue(Object value) {
        return value == null ? null : value.toString();
    }

	/**
	 * Formats a value for CSV export.
	 * @param value
	 * @return String for export
	 */
    public String csvValue(Object value) {
		// Export follows formatValue, so overriding formatValue also changes CSV output unless
		// csvValue is overridden too.
		return formatValue(value);
	}

	/** converts column data to compare objects 
	 * @param rowIndex table row index
     * @param value
     * @return Object to compare
	 */
	public Object getValueForSort(int rowIndex, Object value) {
		// The base sort key is the cell value itself.
		return value;
	}

    /** converts a value to our representation,
     * unless it already is of the column class or a structured no-value
     * @param value value to convert
     * @return object representing value
     */
    @Override
    public final Object apply(Object value) {
        if (value != null) {
            Class<?> columnClass = getColumnClass();
            // Values that already have the column class, and structured no-values, pass through
            // unchanged; for example, a String in a String column is returned as is.
            if (columnClass.isAssignableFrom(value.getClass()) || value instanceof AbstractStructuredViewModel.NoValue) {
                return value;
            }
        }
        // null and values of other classes are converted, with null arriving as loadValue(null).
        return loadInitialValue(value);
    }

    /**
     * parses value to our representation; an empty string is treated as null
     * @param value value to parse
     * @return object representing value
     */
    public Object loadInitialValue(Object value) {
        // An empty string is treated exactly like null, so "" and null give the same result.
        if (value instanceof String stringValue && stringValue.isEmpty()) {
                return loadValue(null);
        }
        return loadValue(value);
	}

    /**
     * The base version only delegates; the declared ParseException lets subclasses report parse
     * failures.
     */
    public Object silentlyLoadInitialValue(Object value) throws ParseException {
        return loadInitialValue(value);
    }

    public final boolean isAdded() {
		return added;
	}

	public final void setAdded(boolean added) {
		this.added = added;
	}

    /** present in layout switcher.
     *
     */
    public final void setColumnPresent(boolean value) {
        this.columnPresent = value;
    }

    public final void setColumnPosition(int value) {
        this.columnPosition = value;
    }

    /**
     * get position in a column layout
     * @return column position
     */
    public final int getColumnPosition() {
        return columnPosition;
    }

    public final void setExportPresent(boolean value) {
        this.exportPresent = value;
        // Enabling export raises a width below 70 to 70; for example, 40 becomes 70 and 120 stays.
        // Disabling leaves the width as it is.
        if (value && columnExportWidth < 70) {
            columnExportWidth = 70;
        }
	}

	public final void setExportPosition(int value) {
        this.exportPosition = value;
	}
	
	public final void setSortPresent(boolean value) {
        this.sortPresent = value;
	}
	
	public final void setSortPosition(int position) {
		this.sortPosition = position;
	}
	
	public final void setFilterPresent(boolean value) {
        this.filterPresent = value;
	}
	
	public final void setFilterPosition(int position) {
		this.filterPosition = position;
	}

    public final void setMaskPane(String value) {
        // The change flag is set only on a real change, with null compared safely: "A" to "A" sets
        // nothing, null to "A" or "A" to null sets it.
        if ((value != null && !value.equals(maskPane)) || (value == null && maskPane != null)) {
            this.maskPane = value;
            this.maskPaneI = true;
        }
    }

    public final void setMaskPosition(int value) {
        // Re-setting the same position does not flag it for saving.
        if (maskPosition != value) {
            this.maskPosition = value;
            this.maskPositionI = true;
        }
    }

    public final void setSelectPane(String value) {
        if ((value != null && !value.equals(selectPane)) || (value == null && selectPane != null)) {
            this.selectPane = value;
            this.selectPaneI = true;
        }
    }

    public final void setSelectPosition(int value) {
        if (selectPosition != value) {
            this.selectPosition = value;
            this.selectPositionI = true;
        }
    }
	
	public final void setColumnWidth(int value) {
        this.columnWidth = value;
	}

	public final void setColumnExportWidth(int value) {
        this.columnExportWidth = value;
	}

	final String getUpdateParams() {
		return updateParams;
	}

	final String getUpdateType() {
		return updateType;
	}

	public final String getInitParams() {
		return initParams;
	}

	public final String getInitType() {
		return initType;
	}

	final void setUpdateParams(String updateParams) {
		this.updateParams = updateParams;
	}

	final void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public final void setInitParams(String initParams) {
		this.initParams = initParams;
	}

	final void setInitType(String initType) {
		this.initType = initType;
	}

	public final void removeUpdaterKonfiguration() {
		updateParams = null;
		updateType = null;
	}

	public final void removeInitalizerKonfiguration() {
		initParams = null;
		initType = null;
	}

	public final boolean hasUpdaterKonfiguration() {
		return updateType != null || updateParams != null;
	}

	public final boolean hasInitalizerKonfiguration() {
		return initType != null || initParams != null;
	}

	public final void save(ViewContext ctx) throws SQLException {
		// Each flagged field is appended to one UPDATE statement; if none is flagged, nothing is
		// executed.
		boolean typeModified = false;
        StringBuilder updateTypeStmt = new StringBuilder("update xcnf_column set ");
		// firstTypeValue is set to true before any column is appended.
		firstTypeValue = true;
        if (maskPaneI) {
            saveTypeString(updateTypeStmt, "MASK_PANE", maskPane);
			typeModified = true;
		}
        if (maskPositionI) {
            // -1 is handed to saveTypeInt as its last argument, the same value loadType uses when
            // the position is NULL.
            saveTypeInt(updateTypeStmt, "MASK_POSITION", maskPosition, -1);
			typeModified = true;
		}
        if (selectPaneI) {
            saveTypeString(updateTypeStmt, "SELECT_PANE", selectPane);
			typeModified = true;
		}
        if (selectPositionI) {
            saveTypeInt(updateTypeStmt, "SELECT_POSITION", selectPosition, -1);
			typeModified = true;
		}

		if (typeModified) {
            // Single quotes in the view and column names are doubled before being placed inside
            // the literals.
            updateTypeStmt.append(" where view_name = '").append(String.valueOf(viewName).replace("'", "''")).append("' and column_name = '").append(String.valueOf(columnName).replace("'", "''")).append('\'');
            SqlExecutor.executeCmdInTransaction(ctx, updateTypeStmt.toString());
		}
	}

    /** restores the select value and its enabled, negated and modifier state
     * 
     * @param criteriaValue stored select value as string
     * @param enabled select enabled
     * @param negated select negated
     * @param modifier Object that says that select is interval beginning or end 
     */
    @Override
    protected final boolean doLoadSelectValue(String criteriaValue, boolean enabled, boolean negated, Modifier modifier) {
        // The value is loaded first, the flags are then applied regardless of the outcome, and the
        // load result is returned.
        boolean res = loadSelectValue(criteriaValue);
        setEnabled(enabled);
        setNegated(negated);
        setModifier(modifier);
        return res;
    }
    /** stores the select value and its enabled, negated and modifier state
     * 
     * @param csm model of the stored criteria
     */
    @Override
    public final void storeSelectValue(CriteriaSaveModel csm, long context) {
        // Without a save model, nothing is stored.
        if (csm == null) {
            return;
        }
        final String csv = getSelectValueToStore();
        String criteriaName = columnName;
        // Rows are matched on CRITERIA_NAME equal to this column's name: -1 inserts a new row with
        // the context, otherwise the found row is updated and the context is not used.
        int index = ViewModels.findRowByStringValue(csm,"CRITERIA_NAME", criteriaName);

        if (index == -1) {
            csm.insertRow(viewName,columnName,context,csv, isEnabled(), isNegated(), getModifier());
        } else {
            csm.updateRow(index,csv, isEnabled(), isNegated(), getModifier());
        }
    }

    protected String getSelectValueToStore() {
        // A null select value stays null rather than becoming the text "null".
        return Objects.toString(getSelectValue(), null);
    }

	@Override
	public Condition getCondition() {
		Object selectValue = getSelectValue();
		// Empty input means IS NULL; for example, column SQL T.A with negation gives "T.A IS NOT
		// NULL".
		if (selectValue == null || "".equals(selectValue)) {
            return Condition.of(getColumnSQL() + " IS" + (selectNegated ? " NOT" : "") + " NULL");
		}
        // The wildcard means the reverse, IS NOT NULL, or IS NULL when negated.
        if (XCNFSettings.getInstance().getWildcardString().equals(selectValue)) {
            return Condition.of(getColumnSQL() + " IS" + (selectNegated ? "" : " NOT") + " NULL");
        }
		try {
			Condition parsedSelect = getSelectTerm();

			// An unnegated term that is not composite, not a single term and not already starting
			// with "(" is wrapped in parentheses, so "a=1 or a=2" becomes "(a=1 or a=2)" and stays
			// grouped when combined.
			if (!selectNegated && !(parsedSelect instanceof CompositeCondition) && !parsedSelect.isSingleTerm() && !parsedSelect.getSQL().startsWith("(")) {
				parsedSelect = Condition.of("(%s)".formatted(parsedSelect.getSQL()), parsedSelect.getBindings().toArray());
			}
			parsedSelect = selectNegated ? parsedSelect.negate() : parsedSelect;
			// For a nullable column, a negated term is ORed with IS NULL; SQL negation alone would
			// drop rows whose value is NULL.
			return !isNotNull() && selectNegated ? CompositeCondition.of(Condition.Operand.OR, parsedSelect, Condition.of("%s IS NULL".formatted(getColumnSQL()))) : parsedSelect;
		} catch (LexException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
		}
        // A lexing failure is logged and yields an empty condition, so the column adds no
        // restriction.
        return Condition.of();
	}

    @Override
    public boolean isOr() {
        return false;
    }

    public String getColumnSQL() {
		return ColumnDescs.columnSqlOf(this);
	}

    public final String parseSelect(final String query) throws LexException {
        // The query is tokenized; the numeric arguments are passed to the parser as they stand.
        Stream stream = new Stream("");
		stream.parse(query, 1, 1, 38);
		Symbol symbol = stream.nextSymbol();
        // A leading select keyword is skipped, in any letter case.
        if ("select".equalsIgnoreCase(symbol.getValue())) {
			symbol = stream.nextSymbol();
		}
        // A first symbol of type 43 returns the column name directly; any type other than 107 is
        // pushed back so that the column loop reads it again.
        if (symbol.getType() == 43) {
            return columnName;
        }
        if (symbol.getType() != 107) {
            stream.pushbSym();
        }
        int index = 0;
        // The loop runs columnIndex times; for example, with columnIndex 2 it skips two column
        // expressions and returns the third.
        while (index++ < columnIndex) {
            ColumnDescs.parseColumn(stream, true);
        }
        return ColumnDescs.parseColumn(stream, true);
	}

	public abstract String xmlType();

    public Object xmlObject(String value) {
        if (value == null) {
            return null;
        }
        // Unlike loadInitialValue, both null and "" return a plain null here without calling
        // loadValue.
        if (value.isEmpty()) {
            return null;
        }
        return loadInitialValue(value);
	}

	public int getSqlType() {
		return sqlType;
	}

    /**
     * Memoized, so the generator is built on the first autoUpdate, and later changes to updateType
     * or updateParams do not affect it; a thrown exception is not cached, so the next call tries
     * again.
     */
    private final Supplier<Optional<ValueGenerator>> updateValueGeneratorSupplier = Suppliers.memoize(() -> {
        if (updateType == null && updateParams == null) {
            return Optional.empty();
        }
        // updateParams are tried first as a configured generator; only if that yields nothing is a
        // factory named by updateType instantiated.
        if (updateParams != null) {
            Optional<ValueGenerator> configuredValueGenerator = ConfigTypeValueGenerator.newValueGeneratorInstanceFrom(new ConfigTypeValueGenerator(), this, updateParams);
            if (configuredValueGenerator.isPresent()) {
                return Optional.of(configuredValueGenerator.get());
            }
        }
        try {
            ValueGeneratorFactory vgf = ViewContexts.newInstanceOf(getViewContext(), updateType, ValueGeneratorFactory.class);
            return Optional.of(vgf.newGenerator(getViewContext(), updateParams));
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
            // Reflection failures become an IllegalArgumentException naming the type and
            // parameters.
            throw new IllegalArgumentException("can't create value generator '" + updateType + "(" + updateParams + ")", exc);
        }
    });

    public void autoUpdate(ViewModel model, int row) throws Exception {
        // Without an update configuration the model is left untouched; otherwise the generated
        // value is written into this column's index for the given row.
        if (updateValueGeneratorSupplier.get().isPresent()) {
            model.setValue(updateValueGeneratorSupplier.get().get().makeValue(model, row, columnIndex, null), row, columnIndex);
        }
    }

    /**
     * parses object dependent classes out of the type params:
     * {@code {r name params}} for renderer
     * {@code {s name params}} for styler
     * {@code {e name params}} for EditChecker
     * {@code {n name params}} for NotNullChecker
     * {@code {v name params}} for ValueChecker
     * other tags are handed to {@link #parseSpecificClass(char, String)}
     *
     * @return rest parameter
     */
    protected final String parseClasses() {
        // No type params means no parsing and no rest.
        if (typeParams == null)
            return null;

        String params = typeParams;
        // Each pass removes the first brace group and searches again; for example, "{r Foo a b} x
        // {v Bar}" installs renderer "Foo a b", then value checker "Bar", and returns "x".
        for (int pos = params.indexOf('{'); pos != -1; pos = params.indexOf('{')) {

            int endPos = params.indexOf('}', pos);
            // An opening brace without a closing one fails the whole parse.
            if (endPos == -1) {
                throw new IllegalArgumentException("invalid type params on column " + columnName);
            }

            // The tag character sits right after the brace and is skipped; the text up to the
            // closing brace, trimmed, is the class name plus parameters.
            String typeAndMore = params.substring(pos + 2, endPos).trim();            
            String rest = params.substring(0, pos) + params.substring(endPos + 1);
            rest = rest.trim();

            switch (params.charAt(pos + 1)) {
            case 'r':
                parseRenderer(typeAndMore);
                break;
            case 's':
            //{s styler x y}
                Iterator<String> splittedTypeAndMore = Splitter.on(' ').omitEmptyStrings().split(typeAndMore).iterator();
                // The first word names the styler factory and the remaining words are joined with
                // single spaces; for example, "Foo x  y" gives factory Foo with parameters "x y".
                this.setStyler(newStylerFactoryOf(splittedTypeAndMore.next()).newStylerOf(this.columnName, Joiner.on(' ').join(splittedTypeAndMore)));
                break;
            case 'e':
                parseEditChecker(typeAndMore);
                break;
            case 'n':
                parseNotNullChecker(typeAndMore);
                break;
            case 'v':
                parseValueChecker(typeAndMore);
                break;
            default:
                // Unknown tags go to parseSpecificClass, which subclasses can override to handle
                // their own tags.
                parseSpecificClass(params.charAt(pos + 1), typeAndMore);
            }
            params = rest;
        }
        // A rest that is empty after trimming is reported as null.
        return params.isEmpty() ? null : params;
    }

    private StylerFactory newStylerFactoryOf(String type) {
        try {
            return ViewContexts.newInstanceOf(getViewContext(), type, StylerFactory.class);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
            // Unlike the renderer and checker paths, failures here are wrapped in an
            // IllegalStateException.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * custom tag
     * @param tag character after {
     * @param typeAndMore string after character tag
     */
    protected void parseSpecificClass(char tag, String typeAndMore) {
        // The base class only logs a warning and ignores the tag.
        logger.atWarn().log(() -> String.format( "discarded unexpected specific class parameters on custom tag '%s' encountered: %s", tag, typeAndMore ));
    }

    /**
     * Initialize Renderer
     * @param type renderer classname and space separated params
     */
    protected final void parseRenderer(String type) {
        // Empty input leaves the current renderer unchanged.
        if (type==null || type.isEmpty())
            return;
        String params = null;
        String className = type;
        // Splits at the first space: "Foo a  b" gives class Foo and params "a  b", trimmed at the
        // ends with inner spacing kept; without a space the params are null.
        int pos = type.indexOf(' ');
        if (pos != -1) {
            params = type.substring(pos + 1).trim();
            className = type.substring(0, pos);
        }
        try {
            // The renderer gets its context and params before it is installed.
            CellRenderer renderer = ViewContexts.newInstanceOf(getViewContext(), className, CellRenderer.class);
            renderer.setViewContext(getViewContext());
            renderer.setParams(params);
            setCellRenderer(renderer);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
            throw new IllegalArgumentException("can't make Renderer " + className + " for column " + columnName + " of view " + viewName, exc);
        }
    }

    private final void parseEditChecker(String type) {
        editChecker = buildChecker(type, LegacyEditChecker.class);
    }

    /**
     * Set not null checker
     * @param type check class name
     */
    protected final void parseNotNullChecker(String type) {
        notNullChecker = buildChecker(type, LegacyNotNullChecker.class);
    }


    /**
     * Null or empty input returns null, which clears any existing checker. Otherwise the text is
     * split on any whitespace: the first token is the class, and the rest are joined with single
     * spaces or become null; for example, "Foo  x\ty" gives Foo with params "x y".
     */
    private <T extends LegacyColumnChecker> T buildChecker(String checkerDeclaration, Class<T> designatedClassType) {
        if (Strings.isNullOrEmpty(checkerDeclaration)) {
            return null;
        }

        Iterable<String> splittedDeclaration = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(checkerDeclaration);
        Iterator<String> declarationPartsIterator = splittedDeclaration.iterator();
        final String className = declarationPartsIterator.next();
        try {
            T checker = ViewContexts.newInstanceOf(getViewContext(), className, designatedClassType);
            String params = declarationPartsIterator.hasNext() ? Joiner.on(' ').join(declarationPartsIterator) : null;
            checker.setParams(params);
            return checker;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
            throw new IllegalArgumentException("can't make Checker " + className + " for column " + columnName + " of view " + viewName, exc);
        }
    }

    /**
     * Set value checker
     * @param type check class name
     */
    protected final void parseValueChecker(String type) {
        valueChecker = buildChecker(type, LegacyValueChecker.class);
    }

    /**
     * Delegates to clone, so both return the same kind of copy.
     */
    public AbstractColumnDesc makeClone () {
        return this.clone();
    }

    @Override
    public AbstractColumnDesc clone() {
        AbstractColumnDesc clonedColumnDesc = (AbstractColumnDesc) super.clone();
        CellRenderer rendererToClone = clonedColumnDesc.getCellRenderer();
        // The copy receives its own renderer copy, so changing one column's renderer does not
        // touch the other's; a null renderer stays null.
        clonedColumnDesc.setCellRenderer(rendererToClone != null ? rendererToClone.makeClone() : null);
        return clonedColumnDesc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class equality, so instances of different subclasses are never equal. added, the
        // three label fields and listComparator are not compared.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AbstractColumnDesc that = (AbstractColumnDesc) o;
        return Objects.equals(dataType, that.dataType)
                && Objects.equals(typeParams, that.typeParams)
                && Objects.equals(tableSyn, that.tableSyn)
                && Objects.equals(initType, that.initType)
                && Objects.equals(initParams, that.initParams)
                && Objects.equals(updateType, that.updateType)
                && Objects.equals(updateParams, that.updateParams)
                && Objects.equals(sqlType, that.sqlType)
                && Objects.equals(viewable, that.viewable)
                && Objects.equals(columnPresent, that.columnPresent)
                && Objects.equals(columnPosition, that.columnPosition)
                && Objects.equals(exportPresent, that.exportPresent)
                && Objects.equals(exportPosition, that.exportPosition)
                && Objects.equals(sortPresent, that.sortPresent)
                && Objects.equals(sortPosition, that.sortPosition)
                && Objects.equals(filterPresent, that.filterPresent)
                && Objects.equals(filterPosition, that.filterPosition)
                && Objects.equals(maskPane, that.maskPane)
                && Objects.equals(maskPosition, that.maskPosition)
                && Objects.equals(selectPane, that.selectPane)
                && Objects.equals(selectPosition, that.selectPosition)
                && Objects.equals(columnWidth, that.columnWidth)
                && Objects.equals(columnExportWidth, that.columnExportWidth)
                && Objects.equals(sortDesc, that.sortDesc)
                && Objects.equals(sortCtrl, that.sortCtrl)
                && Objects.equals(apNr, that.apNr)
                && Objects.equals(virtual, that.virtual)
                && Objects.equals(slave, that.slave)
                && Objects.equals(dependent, that.dependent)
                && Objects.equals(importable, that.importable)
                && Objects.equals(uri, that.uri)
                && Objects.equals(comments, that.comments);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the same fields that equals compares, so equal objects
        // hash alike.
        return 31 * super.hashCode() + Objects.hash(dataType, typeParams, tableSyn, initType, initParams, updateType, updateParams, sqlType, viewable, columnPresent, columnPosition, exportPresent, exportPosition, sortPresent, sortPosition, filterPresent, filterPosition, maskPane, maskPosition, selectPane, selectPosition, columnWidth, columnExportWidth, sortDesc, sortCtrl, apNr, virtual, slave, dependent, importable, uri, comments);
    }

    @Override
    public String toString() {
        // The hex suffix is the content-based hashCode, so it changes whenever a compared field
        // changes.
        return MoreObjects.toStringHelper(this)
                .add("viewName", viewName)
                .add("columnName", columnName)
                .add("dataType", dataType)
                .addValue("...")
                .toString()
                + "@" + Integer.toHexString(hashCode());
    }

    /**
     * Computed once on first use; the result, including the fallback, is cached for the lifetime
     * of this object.
     */
    protected final Supplier<Character> decimalSeparatorSupplier = Suppliers.<Character>memoize(() -> {
        try {
            // Takes the first character of the session's NLS_NUMERIC_CHARACTERS value.
            return SqlExecutor.selectSingleValue(getViewContext(), "select substr(value,1,1)decimal_character from nls_session_parameters where PARAMETER='NLS_NUMERIC_CHARACTERS'", Character.class);
        } catch (SQLException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
            // If the query fails, the default locale's decimal separator is used instead.
            return DecimalFormatSymbols.getInstance().getDecimalSeparator();
        }
    });

}
