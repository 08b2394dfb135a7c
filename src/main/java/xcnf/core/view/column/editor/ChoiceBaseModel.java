package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.util.Arrays;
import java.util.stream.IntStream;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescLong;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Datenmodell für ein ComboBox-Feld, das mit einer XCNF-Schlüsselliste assoziiert wird.
 * <p>
 * Ausgewählte Datenelemente sind mit SEL=true markiert. Dabei wird eine Sortierspalte mit der
 * Anwahlreihenfolge (ab 0) befüllt.
 */
public sealed class ChoiceBaseModel extends SimpleViewModel permits ColumnBaseModel {

    private static final long serialVersionUID = 1L;
    /**
     * Fixed column layout: SEL, SELECTED_SORT, SYMBOL and KEY are always there; DEFAULT_SORT,
     * VALID and LEAF only when configured; info columns follow at startInfo.
     */
    public static final int SEL = 0;
    public static final int SELECTED_SORT = 1;
    public static final int SYMBOL = 2;
    public static final int KEY = 3;
    public static final int DEFAULT_SORT = 4;
    public static final int VALID = 5;
    public static final int LEAF = 6;

    /**
     * The index arrays skip SEL and SELECTED_SORT, which are not copied from the keylist, so slot
     * i belongs to column i + 2.
     */
    private static final int INDEX_OFFSET = 2;
    private static final String SEL_COLUMN_NAME = "SEL";
    private static final String SYMBOL_COLUMN_NAME = "Symbol";
    protected AbstractColumnDesc[] myCd;
    protected boolean hasSortColumn;
    protected boolean hasKeyColumn;
    private String[] infoColumns;
    private int startInfo;
    private boolean fixed;
    protected boolean hasValidColumn;
    protected boolean hasLeafColumn;

    @ConfigurableConstructor
    public ChoiceBaseModel(
            @ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewContext viewContext) {
        super(viewContext);
    }

    /**
     * Sets the names of additional info columns taken from the key list.
     *
     * @param infoColumn Names of columns to add to this base model
     */
    public final void setInfoColumns(final String[] infoColumn) {
        // Must be called before setKeylistModel, because the column array is sized from these
        // names there.
        this.infoColumns = infoColumn.clone();
    }

	/**
	 * Lädt die Einzelelemente aus einer Schlüsselliste.
	 * 
	 * @param keylistName  Name der Schlüsselliste.
	 * @param sortColumn   Name der Spalte, nach der die Einzelelemente sortiert werden (oder null).
	 * @param validColumn  Name der Spalte, die Auskunft über Gültigkeit der Einzelelemente geben (oder null).
	 * @param leafColumn   Name der Spalte mit dem Blatt-Kennzeichen der Einzelelemente (oder null).
	 */
    public final void setKeylistModel(final String keylistName, final String sortColumn, final String validColumn, final String leafColumn) {
        hasKeyColumn = true;
        hasSortColumn = sortColumn != null;
        hasValidColumn = validColumn != null;
        hasLeafColumn = leafColumn != null;
        // The base size of 4 covers SEL, SELECTED_SORT, SYMBOL and KEY. DEFAULT_SORT, VALID and
        // LEAF keep fixed indices, so the size reaches just past the highest configured one and
        // an earlier optional column left out stays an empty slot.
        int size = 4;
        if (hasSortColumn) {
            size = DEFAULT_SORT + 1;
        }
        if (hasValidColumn) {
            size = VALID + 1;
        }
        if (hasLeafColumn) {
            size = LEAF + 1;
        }
        int infoSize = 0;
        if (this.infoColumns != null) {
            infoSize = this.infoColumns.length;
        }
        // Example: sort and valid columns plus two info columns give size 6 and an array of 8,
        // with info columns at 6 and 7.
        this.myCd = new AbstractColumnDesc[size + infoSize];

        /* fill column array */
        Keylist<?, ?> keylist = ViewContexts.getKeylist(getViewContext(), keylistName);
        ViewModel keylistModel = keylist.getBaseModel();
        this.myCd[SEL] = createSelColumnDesc();
        this.myCd[SELECTED_SORT] = createSelectedSortColumnDesc();
        this.myCd[SYMBOL] = createSymbolColumnDesc();
		if (hasSortColumn) {
			this.myCd[DEFAULT_SORT] = createDefaultSortColumnDesc(keylist, sortColumn);
        } else if (size > DEFAULT_SORT) {
            // An empty slot still needs a column, left unfilled.
            this.myCd[DEFAULT_SORT] = new ColumnDescInteger("DefaultSort");
            this.myCd[DEFAULT_SORT].setColumnPosition(DEFAULT_SORT);
            this.myCd[DEFAULT_SORT].columnIndex = DEFAULT_SORT;
        }
        this.myCd[KEY] = createKeyColumnDesc(keylist);
		if (size > VALID) {
			this.myCd[VALID] = createValidColumnDesc();
		}
		if (hasLeafColumn) {
			this.myCd[LEAF] = createLeafColumnDesc();
		}
        // NOTE: others are init when selection is changing

        this.mySortIndex = SELECTED_SORT;

        /* query column indizes */
        int[] srcIndex = new int[size - INDEX_OFFSET + infoSize];
        int[] dstIndex = new int[size - INDEX_OFFSET + infoSize];
        // -1 marks slots with no source column, for example an unconfigured optional column.
        Arrays.fill(srcIndex, -1);
        Arrays.fill(dstIndex, -1);

        srcIndex[SYMBOL - INDEX_OFFSET] = keylist.getValueIndex();
        dstIndex[SYMBOL - INDEX_OFFSET] = SYMBOL;
        srcIndex[KEY - INDEX_OFFSET] = keylist.getKeyIndex();
        dstIndex[KEY - INDEX_OFFSET] = KEY;
        if (hasSortColumn) {
            configureSrcAndDstIndex(keylistModel, sortColumn, DEFAULT_SORT, srcIndex, dstIndex);
        }
        if (hasValidColumn) {
            configureSrcAndDstIndex(keylistModel, validColumn, VALID, srcIndex, dstIndex);
        }
        if (hasLeafColumn) {
        	configureSrcAndDstIndex(keylistModel, leafColumn, LEAF, srcIndex, dstIndex);
        }

        // Info columns start directly after the last fixed or optional column.
        this.startInfo = size;

        for (int i = 0; i < infoSize; i++) {
            srcIndex[size - INDEX_OFFSET + i] = keylistModel.findColumn(this.infoColumns[i]);
            if (srcIndex[size - INDEX_OFFSET + i] == -1) {
                throw createMissingColumnException(this.infoColumns[i]);
            }
            dstIndex[size - INDEX_OFFSET + i] = size + i;
            myCd[size + i] = keylistModel.getColumnDesc(srcIndex[size - INDEX_OFFSET + i]).makeClone();
            myCd[size + i].columnIndex = size + i;
            // Info-Spalten sind nicht editierbar
            myCd[size + i].editable = 0;
        }

        setColumnDesc(this.myCd);
        // Rows are loaded with SEL false and SELECTED_SORT -1 from the init params, then the
        // keylist columns are pasted and confirmed.
        init(0);
        // Slots of optional columns left out have no source and are not pasted.
        int[] pasted = IntStream.range(0, srcIndex.length).filter(i -> srcIndex[i] != -1).toArray();
        paste(keylistModel, null, IntStream.of(pasted).map(i -> srcIndex[i]).toArray(),
                IntStream.of(pasted).map(i -> dstIndex[i]).toArray(), true, false);
        confirm();
    }

    /**
     * Creates an exception in case of missing columns.
     * 
     * @param columnName Name of the missing column.
     * @return Exception instance.
     */
    private static IllegalArgumentException createMissingColumnException(String columnName) {
        return new IllegalArgumentException("can't find column " + columnName);
    }

    /**
     * Configures source and destination indices for the column map.
     * 
     * @param keylistModel Model of the key list
     * @param columnName Current column name.
     * @param baseIndex Base index to apply the index offset of this class to.
     * @param srcIndex Indices of the source columns.
     * @param dstIndex Indices of the destination columns.
     * 
     * @throws IllegalArgumentException in case of missing columns.
     */
    private static void configureSrcAndDstIndex(ViewModel keylistModel, String columnName, int baseIndex,
            int[] srcIndex, int[] dstIndex) {
        srcIndex[baseIndex - INDEX_OFFSET] = keylistModel.findColumn(columnName);
		if (srcIndex[baseIndex - INDEX_OFFSET] == -1) {
			throw createMissingColumnException(columnName);
        }
        dstIndex[baseIndex - INDEX_OFFSET] = baseIndex;
    }

    /**
     * Creates data column description for the leaf element flag.
     * @return Column-description of the leaf element flag.
     */
	private static AbstractColumnDesc createLeafColumnDesc() {
		AbstractColumnDesc d;
		d = new ColumnDescBoolean();
		d.columnName = "Leaf";
		d.columnPosition = LEAF;
        d.columnIndex = LEAF;
		return d;
	}

    /**
     * Creates data column description for the valid element flag.
     * @return Column-description of the valid element flag.
     */
	private static AbstractColumnDesc createValidColumnDesc() {
		AbstractColumnDesc d;
		d = new ColumnDescBoolean();
		d.columnName = "Valid";
		d.columnPosition = VALID;
       d.columnIndex = VALID;
		return d;
	}

    /**
     * Creates data column description for the key-identifier.
     * @param keylist Key-list to construct the key-column for.
     * @return Column-description of the key-identifier-column.
     */
    private static AbstractColumnDesc createKeyColumnDesc(final Keylist<?, ?> keylist) {
        ViewModel keylistModel = keylist.getBaseModel();
        boolean isLong = keylistModel.getColumnDesc(keylist.getKeyIndex()) instanceof ColumnDescLong;
        AbstractColumnDesc d = isLong ? new ColumnDescLong() : new ColumnDescInteger();
        d.columnName = "Key";
        d.columnPosition = KEY;
        d.columnIndex = KEY;
        return d;
    }

    /**
     * Creates data column description for the default sort element flag.
     * @param keylist Key-list containing the sort column.
     * @param sortColumnName Name of the column used for sorting.
     * @return Column-description of the default sort element flag column.
     */
    private static AbstractColumnDesc createDefaultSortColumnDesc(final Keylist<?, ?> keylist, final String sortColumnName) {
		ViewModel keylistModel = keylist.getBaseModel();
		int sortColumn = keylistModel.findColumn(sortColumnName);
		if (sortColumn != -1) {
        boolean isString = keylistModel.getColumnDesc(sortColumn) instanceof ColumnDescString;
        AbstractColumnDesc d;
        d = isString ? new ColumnDescString() : new ColumnDescInteger();
        d.columnName = "DefaultSort";
        d.columnPosition = DEFAULT_SORT;
        d.columnIndex = DEFAULT_SORT;
        return d;
		} else {
			throw new IllegalStateException(
					"Configured sort column '" + sortColumnName + "' not found in keylist '" + keylist + "'.");
		}
	}

    /**
     * Creates selection column description for this model.
     *
     * @return Column-description of the selection column.
     */
    protected static AbstractColumnDesc createSelColumnDesc() {
        AbstractColumnDesc d;
        d = new ColumnDescBoolean();
        d.setColumnName(SEL_COLUMN_NAME);
        d.columnLabel = SEL_COLUMN_NAME;
        d.maskLabel = SEL_COLUMN_NAME;
        // The selection column is the only editable column the model itself defines.
        d.editable = 2;
        d.setColumnPosition(SEL);
        d.columnIndex = SEL;
        d.setInitParams("false");
        return d;
    }

    /**
     * Creates column description that keeps track of the selection order.
     *
     * @return Column-description of the selected sorting column.
     */
    protected static AbstractColumnDesc createSelectedSortColumnDesc() {
        AbstractColumnDesc d;
        d = new ColumnDescInteger();
        d.setColumnName("SelectedSort");
        d.setColumnPosition(SELECTED_SORT);
        d.columnIndex = SELECTED_SORT;
        // -1 marks a row that is not selected; selected rows are numbered from 0 in the order they
        // were chosen.
        d.setInitParams("-1");
        return d;
    }

    /**
     * Creates the column description for the symbol column.
     * @return Column description for the symbol column.
     */
    protected static AbstractColumnDesc createSymbolColumnDesc() {
        AbstractColumnDesc symbolDesc;
        symbolDesc = new ColumnDescString();
        symbolDesc.setColumnName(SYMBOL_COLUMN_NAME);
        symbolDesc.columnLabel = SYMBOL_COLUMN_NAME;
        symbolDesc.columnPresent = true;
        symbolDesc.setColumnPosition(SYMBOL);
        symbolDesc.columnIndex = SYMBOL;
        return symbolDesc;
    }

    /**
     * @return true if a sort column is configured
     */
    public final boolean hasSortColumn() {
        return this.hasSortColumn;
    }

    /**
     * Erhöht die Sortierspalte für die Anzahl der bereits selektierten Elemente.
     *
     * @param rowIndex Index of selected row.
     */
    private void addSelValue(int rowIndex) {
        // The new row gets the highest order among selected rows plus one. Example: orders 0 and 1
        // in use give 2; no selection gives 0.
        int max = -1;

        int rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            Boolean included = ViewModels.getValueAt(this, i, SEL, Boolean.class);
            // Unboxing assumes SEL is never null; the init param "false" fills it for every row.
            if (included) {
                int sort = ViewModels.getValueAt(this, i, SELECTED_SORT, Integer.class);
                if (sort > max) {
                    max = sort;
                }
            }
        }
        setValueAt(max + 1, rowIndex, SELECTED_SORT);
    }

    /**
     * Korrigiert Selektions-Reihenfolge dieser Liste nach Buchung von SEL == false.
     *
     * @param rowIndex Index of selected row
     */
    private void removeSel(int rowIndex) {
        int baseRowSort = ViewModels.getValueAt(this, rowIndex, SELECTED_SORT, Integer.class);

        int rows = getRowCount();
        for (int i = 0; i < rows; i++) {
            Boolean included = ViewModels.getValueAt(this, i, SEL, Boolean.class);
            if (included) {
                int currentRowSort = ViewModels.getValueAt(this, i, SELECTED_SORT, Integer.class);
                // Rows chosen later move up one, so the numbers stay continuous. Example: removing
                // order 1 from 0,1,2 leaves 0,1.
                if (currentRowSort > baseRowSort) {
                    setValueAt(currentRowSort - 1, i, SELECTED_SORT);
                }
            }
        }
        this.setValueAt(-1, rowIndex, SELECTED_SORT);
    }

    /*
     * (non-Javadoc)
     *
     * @see xcnf.core.view.model.SimpleViewModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(Object o, int rowIndex, int columnIndex) {
        Object oldValue = getValueAt(rowIndex, columnIndex);
        super.setValueAt(o, rowIndex, columnIndex);
        // Order is kept up only on a real change of SEL and only while not fixed; setting the same
        // value twice does not renumber. A null value here throws.
        if (columnIndex == SEL && !this.fixed && !o.equals(oldValue)) {
            boolean add = (Boolean) o;
            if (add) {
                this.addSelValue(rowIndex);
            } else {
                this.removeSel(rowIndex);
            }
        }
    }

    /**
     * Erfragt den Startindex der Info-Spalten.
     *
     * @return Startindex der Info-Spalten
     */
    public final int getStartInfo() {
        return this.startInfo;
    }

    /**
     * Fixiert das Modell: danach wird die Auswahlreihenfolge nicht mehr gepflegt und nicht mehr sortiert.
     */
    public final void setFixed() {
        this.fixed = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see xcnf.core.view.model.SimpleViewModel#sort(int,boolean)
     */
    @Override
    public final boolean sort(int column, boolean ascending) {
        // A fixed model refuses any sort and reports true without reordering rows.
        return this.fixed || super.sort(column, ascending);
    }

}
