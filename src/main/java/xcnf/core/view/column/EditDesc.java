/*
 * Describes one column of a view: its database metadata, labels, search-criteria state, edit
 * flags, colours, and the runtime helpers (editor, renderer, view model, checkers) used to show
 * and edit it. The editor is built on first use from editorFactoryType and editorFactoryParams, or
 * from a default text editor, and then kept; select editors are built new on each call. The select
 * value comes from initSelect (a generator spec if it starts with '[', otherwise raw text), from a
 * CriteriaSaveModel row, or from the setters. Colours come from the styler first, then from the
 * colour numbers, then from cell editability. Subclasses supply the column class, the select term
 * and how loaded criteria are applied.
 */
package xcnf.core.view.column;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import jakarta.annotation.Nonnull;

import java.awt.Color;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import javax.swing.SwingConstants;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.parser.LexException;
import xcnf.core.util.XColourUtils;
import xcnf.core.view.SqlSave;
import xcnf.core.view.column.checker.LegacyChoiceValueChecker;
import xcnf.core.view.column.checker.LegacyEditChecker;
import xcnf.core.view.column.checker.LegacyNotNullChecker;
import xcnf.core.view.column.checker.LegacyValueChecker;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorFactory;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.column.style.Styler;
import xcnf.core.view.column.value.generator.ValueGenerator;
import xcnf.core.view.column.value.generator.ValueGeneratorFactory;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

public abstract class EditDesc extends SqlSave implements Selector, Cloneable {
    /**
     * Equals 448, covering the bits 64, 128 and 256 that maskAlignToSwing reads from align.
     */
    public static final int MASK_ALIGN = 7 << 6;
    /**
     * Values for editable; getEditable returns one of these when no editChecker is set.
     */
    public static final int VIEW_ONLY = 0, ON_INSERT = 1, EDITABLE = 2;
    /**
     * Values for writeable; isWriteable treats any nonzero value as writable, so WRITEABLE,
     * WRITABLE_OWNER and WRITABLE_AGENT all count.
     */
    public static final int READ_ONLY = 0, WRITEABLE = 2, WRITABLE_OWNER = 8, WRITABLE_AGENT = 9;

    public enum Editable {
        VIEW_ONLY, ON_INSERT, EDITABLE
    }

    /**
     * May stay null; getViewContext then falls back to the global context on every call, without
     * storing it.
     */
    private ViewContext context;

    public final void setViewContext(ViewContext context) {
        this.context = context;
    }

    public final ViewContext getViewContext() {
        return context == null ? Global.getViewContext() : context;
    }

    // general information about the database column
    private Optional<Styler> styler = Optional.empty();
    public String viewName;
    public int columnIndex;
    public String columnName;
    public String columnLabel;
    public String maskLabel;
    public String dbColumn;
    /**
     * The column expression and the three size fields below are nullable; their getters wrap them
     * as Optional.
     */
    private String columnExpression;
    private Integer dataSize;
    private Integer dataPrecision;
    private Integer dataScale;
    // constraint of the database column
    boolean notNull;
    /**
     * Combined with notNull and the notNullChecker in isNotNull(DataModel, int).
     */
    boolean usrNotNull;
    // information for select dialog
    public boolean selectEnabled;
    /**
     * A value starting with '[' is a generator spec; any other value is loaded as select text by
     * postProcessInitSelect.
     */
    private String initSelect;
    // type of the factory for creating a mask field
    public String editorFactoryType;
    /**
     * Passed as a raw string to legacy editor factories; factories of type EditorFactory receive
     * this descriptor instead.
     */
    public String editorFactoryParams;
    // coloring
    public int maskColourNr;
    public int tableColourNr;
    // basic attributes
    public int align;
    public transient int alignment = SwingConstants.LEFT; 

    public transient boolean selectNegated;
    public transient Modifier modifier = Modifier.NONE;
    /**
     * configuration information to create the mask item
     * editable/writeable information
     */
    private boolean selectable;
    /**
     * Static edit mode; per-row results come from editChecker when one is set.
     */
    public int editable;
    protected boolean meditable;
    public int writeable;
    /**
     * runtime information for view and mask item
     *
     * The editor is created lazily by getEditor().
     */
    protected transient Editor<?> editor;
    private transient CellRenderer cellRenderer;
    /**
     * runtime information about data (i.e. rows/columns)
     */
    private transient ViewModel viewModel;
    @Deprecated(forRemoval = false)
    public Object selectValue;

    public EditDesc() {

    }

    public final String getColumnExpression() {
        return columnExpression;
    }

    final void setColumnExpression(String columnExpression) {
        this.columnExpression = columnExpression;
    }

    public final Optional<Integer> getDataSize() {
        return Optional.ofNullable(dataSize);
    }

    public final void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }

    public final Optional<Integer> getDataPrecision() {
        return Optional.ofNullable(dataPrecision);
    }

    public final void setDataPrecision(Integer dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public final Optional<Integer> getDataScale() {
        return Optional.ofNullable(dataScale);
    }

    public final void setDataScale(Integer dataScale) {
        this.dataScale = dataScale;
    }

    public final boolean isNotNull() {
        return notNull;
    }

    @Deprecated(forRemoval = false)
    public final void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public final boolean isUsrNotNull() {
        return usrNotNull;
    }

    @Deprecated(forRemoval = false)
    public final void setUsrNotNull(boolean usrNotNull) {
        this.usrNotNull = usrNotNull;
    }

    protected final void setStyler(Styler styler) {
        this.styler = Optional.ofNullable(styler);
    }

    public final boolean isMeditable() {
        return meditable;
    }

    public final void setMeditable(boolean meditable) {
        this.meditable = meditable;
    }

    // search for colums
    public static int getIndexByName(EditDesc[] eds, String name) {
        // Linear search that returns the first entry whose columnName equals name, or -1. Every
        // entry must have a non-null columnName, because equals is called on it.
        for (int i = 0; i < eds.length; i++) {
            if (eds[i].columnName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the value and converts it to a internal format.
     */
    public Object checkValue(Object value) throws ParseException {
        // The base version passes the value through unchanged.
        return value;
    }

    /**
     * Checks the value and converts it to a internal format.
     */
    public Object checkValue(Object value, DataModel model, int row, int column) throws ParseException {
        CellRenderer renderer = getCellRenderer();
        // Only a renderer that also implements ValueParser converts the value; any other renderer,
        // or none, leaves it as given.
        if (renderer instanceof ValueParser) {
            value = ((ValueParser) renderer).parseValue(value, model, row, column);
        }
        return value;
    }

    public Object checkSelectValue(Object value) throws LexException {
        if (value == null) {
            return null;
        }
        // Swaps in the candidate so that getSelectTerm builds its term from it. The finally block
        // restores the previous value even when a LexException is thrown, so a failed check never
        // changes the stored select value.
        Object old = selectValue;
        selectValue = value;
        try {
            getSelectTerm(); // we simply do a syntax check of the implemented term
        } finally {
            selectValue = old;
        }
        return value;
    }

    /**
     * Builds the query condition from selectValue; checkSelectValue relies on it throwing
     * LexException for bad syntax.
     */
    protected abstract Condition getSelectTerm() throws LexException;

    /**
     * Parse the value/format it to a internal format.
     */
    public Object parseValue(Object value) throws ParseException {
        return value;
    }

    /**
     * Parse the select value / format it to a internal format.
     */
    public Object parseSelectValue(Object value) {
        return value;
    }

    public abstract Class<?> getColumnClass();

    public final String getColumnName() {
        return columnName;
    }

    public final void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public final String getColumnLabel() {
        // The label is expanded through the view context on each call, so it follows later context
        // changes.
        return ViewContexts.expandProperty(getViewContext(), columnLabel);
    }

    @Override
    public final String getMaskLabel() {
        return ViewContexts.expandProperty(getViewContext(), maskLabel);
    }

    public final void setRenderer(CellRenderer renderer) {
        setCellRenderer(renderer);
    }

    @Nonnull
    public Editor<?> getEditor() {
        // Built once and cached; setEditor replaces the cached editor and clone clears it.
        if (editor == null) {
            try {
                LegacyEditorFactory<? extends MaskField, ? extends MaskField> editorFactory = createEditorFactory();
                // With no factory configured, a default editor is used. An EditorFactory receives
                // this descriptor, while a legacy factory receives only the parameter string.
                if (editorFactory == null) {
                    editor = newEditor();
                } else {
                    editor = editorFactory instanceof EditorFactory
                        ? ((EditorFactory) editorFactory).getEditor(getViewContext(), this)
                        : editorFactory.getEditor(getViewContext(), editorFactoryParams);
                }
            } catch (IllegalArgumentException iae) {
                // Rethrows with the column name added, keeping the original exception as the
                // cause.
                throw new IllegalArgumentException(
                    "Illegal editor configuration for column '%s' encountered.".formatted(getColumnName()), iae);
            }
        }
        return editor;
    }

    public Editor<? extends MaskField> getSelectEditor() {
        // Not cached: each call creates a new factory and a new select editor.
        LegacyEditorFactory<? extends MaskField, ? extends MaskField> legacyEditorFactory = createEditorFactory();
        if (legacyEditorFactory == null) {
            return newSelectEditor();
        }
        return legacyEditorFactory instanceof EditorFactory<? extends MaskField, ? extends MaskField> editorFactory
            ? editorFactory.getSelectEditor(getViewContext(), this)
            : legacyEditorFactory.getSelectEditor(getViewContext(), editorFactoryParams);
    }

    protected LegacyEditorFactory<? extends MaskField, ? extends MaskField> createEditorFactory() {
        return Editors.createEditorFactory(getViewContext(), editorFactoryType, editorFactoryParams);
    }

    protected Editor<? extends MaskField> newEditor() {
        // The default editor and the default select editor are both plain text editors; subclasses
        // override these.
        return Editors.createTextEditor(getViewContext(), null);
    }

    protected Editor<? extends MaskField> newSelectEditor() {
        return Editors.createTextEditor(getViewContext(), null);
    }

    public MaskField createDataField() {
        return getEditor().newDataField();
    }

    @Override
    public MaskField createSelectField() {
        MaskField mf = getSelectEditor().newDataField();
        // Select fields allow multiple edit and work in select mode, unlike the fields from
        // createDataField.
        mf.setMultipleEdit(true);
        mf.setSelectMode(true);
        return mf;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // Clearing selectable also clears selectEnabled, while setSelectEnabled stores true only
        // when the column is selectable.
        if (!selectable) {
            this.selectEnabled = false; // force selectEnabled to false, if not selectable.
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectEnabled(boolean selectEnabled) {
        this.selectEnabled = selectEnabled && this.selectable; // enable only selectable fields..
    }

    public final String getInitSelect() {
        return initSelect;
    }

    public final void setInitSelect(String initSelect) {
        // Stores the value first so that postProcessInitSelect reads the new one.
        setInitSelectUnprocessed(initSelect);
        postProcessInitSelect();
    }
    
    /**
     * Lets a subclass store the text without generating or loading a select value yet, and call
     * postProcessInitSelect later.
     */
    protected final void setInitSelectUnprocessed(String initSelect) {
        this.initSelect = initSelect;
    }
    
    protected final void postProcessInitSelect() {
        if (initSelect != null) {
            // The '[' prefix selects the generator path; any other non-null text goes through
            // loadSelectValue.
            if (initSelect.charAt(0) == '[') {
                generateSelectValue(initSelect);
            } else {
                loadSelectValue(initSelect);
            }
        }
    }

    private void generateSelectValue(String value) {
        // Splits on whitespace and drops empty tokens. For "[ X p1 p2 ] z", type is "X" and params
        // is "p1 p2 " with a trailing space, and tokens after "]" are ignored. The bracket must be
        // its own token, since the first token is discarded whatever it holds.
        Iterator<String> splittedValue = Splitter
            .on(CharMatcher.whitespace())
            .omitEmptyStrings()
            .split(value)
            .iterator();
        splittedValue.next(); // [
        String type = splittedValue.next();
        StringBuilder params = new StringBuilder();
        while (splittedValue.hasNext()) {
            String token = splittedValue.next();
            if ("]".equals(token)) {
                break;
            }
            params.append(token).append(' ');
        }
        try {
            // The type name is resolved through the view context to a ValueGeneratorFactory. Empty
            // params are passed as null, and the value is generated for row -1 of this column.
            ValueGeneratorFactory valueGeneratorFactory =
                ViewContexts.newInstanceOf(getViewContext(), type, ValueGeneratorFactory.class);
            ValueGenerator valueGenerator =
                valueGeneratorFactory.newGenerator(getViewContext(), params.length() == 0 ? null : params.toString());
            selectValue = valueGenerator.makeValue(getViewModel(), -1, columnIndex, null);
        } catch (Exception exc) {
            // Any failure, including a missing type, is wrapped with the raw spec text.
            throw new IllegalArgumentException("can't generate value from " + value, exc);
        }
    }

    @Override
    public boolean loadSelectValue(String value) {
        // The base version stores the raw text and returns false.
        selectValue = value;
        return false;
    }

    @Override
    public Object getSelectValue() {
        return selectValue;
    }

    @Override
    public void setSelectValue(Object selectValue) {
        this.selectValue = selectValue;
    }

    @Override
    public boolean isEnabled() {
        return selectEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Writes selectEnabled directly, without the selectable check that setSelectEnabled
        // applies.
        selectEnabled = enabled;
    }

    @Override
    public Modifier getModifier() {
        return modifier;
    }

    @Override
    public void setModifier(Modifier modifier) {
        this.modifier = modifier;
    }

    @Override
    public boolean isNegated() {
        return selectNegated;
    }

    @Override
    public void setNegated(boolean negated) {
        selectNegated = negated;
    }

    public String getRenderedValue(DataModel model, int row, Object value) {
        CellRenderer renderer = getRenderer();
        // Without a renderer the value is shown through toString, and null is shown as "".
        return renderer != null ? renderer.getText(model, value, row, columnIndex) : Objects.toString(value, "");
    }

    //set return value to true, if the field should handled like a multi-line-field (ENTER inserts new line,
    // instead of leaving the field)
    public boolean ignoreEnter() {
        return false;
    }

    @Override
    public CellRenderer getRenderer() {
        return getCellRenderer();
    }

    /*-------------------------------------------------------------------------+
    |   Checker/Editor classes                                                 |
    +-------------------------------------------------------------------------*/
    transient LegacyEditChecker editChecker;
    transient LegacyNotNullChecker notNullChecker;
    transient LegacyValueChecker valueChecker;

    public final boolean isNotNull(DataModel dataModel, int row) {
        // The checker is consulted only when both static flags are false.
        return notNull
            || usrNotNull
            || notNullChecker != null && notNullChecker.isNotNull(getViewContext(), dataModel, row, columnIndex);
    }

    public int getEditable(DataModel dataModel, int row) {
        // A set editChecker decides per row; otherwise the static editable value applies to every
        // row.
        return editChecker != null ? editChecker.getEditable(getViewContext(), dataModel, row, columnIndex) : editable;
    }

    public Object checkValue(Object value, DataModel dataModel, int row)
        throws Exception {
        // Without a valueChecker the value is accepted unchanged.
        return valueChecker != null
            ? valueChecker.checkValue(getViewContext(), value, dataModel, row, columnIndex)
            : value;
    }

    // maps the alignment bits of the mask to the Swing alignment constants
    public int maskAlignToSwing() {
        // Only the masked bits count. For example, align 131 (128 plus 3) gives 128 and so RIGHT;
        // a mix such as 192 matches no case and falls back to LEFT.
        return switch (align & MASK_ALIGN) {
            case 64 -> SwingConstants.CENTER;
            case 128 -> SwingConstants.RIGHT;
            case 256 -> SwingConstants.LEFT;
            default -> SwingConstants.LEFT;
        };
    }

    //  automatic color support of table cells
    public Color getTableColor(int rowIndex) {
        // A styler takes precedence over the configured colour numbers.
        if (styler.isPresent()) {
            return styler.get()
                .styleOf(getViewModel(), rowIndex)
                .getTableBackgroundColor();
        }
        // A colour number of 0 means none is configured, and NONE_COLOR is returned.
        return tableColourNr != 0 ? XColourUtils.getColor(tableColourNr) : XcnfRenderer.NONE_COLOR;
    }

    //automatic color support of mask fields
    public Color getMaskColor(int rowIndex) {
        if (styler.isPresent()) {
            return styler.get()
                .styleOf(getViewModel(), rowIndex)
                .getBackgroundColor();
        }
        // Without a colour number, the background shows whether the cell is editable.
        return maskColourNr != 0 ? XColourUtils.getColor(maskColourNr) : getMaskColorByEditability(rowIndex);
    }

    private Color getMaskColorByEditability(int rowIndex) {
        // Reads the viewModel field directly, so setViewModel must have been called before this is
        // used.
        return viewModel.isCellEditable(rowIndex, columnIndex)
            ? XCNFSettings.getInstance().getEnabledColor()
            : XCNFSettings.getInstance().getReadonlyBackgroundColor();
    }

    public Optional<Color> getForegroundColor(int rowIndex) {
        if (styler.isPresent()) {
            return styler.get()
                .styleOf(getViewModel(), rowIndex)
                .getForegroundColor();
        }
        // Empty when no styler is set, which leaves the foreground to the caller.
        return Optional.empty();
    }

    public final LegacyValueChecker getValueChecker() {
        return valueChecker;
    }

    public final void setValueChecker(LegacyValueChecker checker) {
        this.valueChecker = checker;
    }

    public void setLastValue(Object value) {
        // Only choice checkers record the last value; for other checkers, or none, the call does
        // nothing.
        if (valueChecker instanceof LegacyChoiceValueChecker) {
            ((LegacyChoiceValueChecker) valueChecker).setLastValue(value);
        }
    }

    public final ViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public final CellRenderer getCellRenderer() {
        return cellRenderer;
    }

    public final void setCellRenderer(CellRenderer myRenderer) {
        this.cellRenderer = myRenderer;
    }

    public final void setEditor(Editor<? super MaskField> editor) {
        this.editor = editor;
    }

    public final boolean isWriteable() {
        return writeable != 0;
    }

    public final boolean isSelectEnabled() {
        return selectEnabled;
    }

    @Override
    protected Object clone() {
        try {
            // Shallow copy: the renderer, view model and checkers are shared with the original.
            // The editor is cleared so the clone builds its own on first getEditor.
            EditDesc clonedEditDesc = (EditDesc) super.clone();
            clonedEditDesc.editor = null;
            return clonedEditDesc;
        } catch (CloneNotSupportedException exc) {
            // Reached only if cloning were unsupported, and EditDesc implements Cloneable.
            throw new IllegalStateException(exc); // can't happen!
        }
    }

    @Override
    public final boolean loadSelectValue(CriteriaSaveModel csm) {
        // A null or empty model returns false and leaves the current select state unchanged.
        if (csm == null || csm.getRowCount() == 0) {
            return false;
        }
        // A missing row for this column resets the criteria instead of keeping the old ones.
        int index = ViewModels.findRowByStringValue(csm, "CRITERIA_NAME", columnName);
        if (index == -1) {
            return resetSelectValue();
        }
        // Reads the value, enabled flag, negation and modifier from the matching row and passes
        // them to the subclass.
        return doLoadSelectValue(//
                                 ViewModels.getValueAt(csm, index, "CRITERIA_VALUE", String.class),
                                 ViewModels.getValueAt(csm, index, "IS_ENABLED", Boolean.class),
                                 ViewModels.getValueAt(csm, index, "CRITERIA_NEGATED", Boolean.class), //
                                 recieveModifier(csm, index));
    }

    private boolean resetSelectValue() {
        // The reset state is no value, disabled, not negated, and no modifier.
        return doLoadSelectValue(null, false, false, Modifier.NONE);
    }

    protected Modifier recieveModifier(CriteriaSaveModel csm, int index) {
        // Subclasses may override this to read the modifier differently; the base reads the
        // CRITERIA_MODIFIER string.
        return Modifier.of(ViewModels.getValueAt(csm, index, "CRITERIA_MODIFIER", String.class));
    }

    /**
     * Subclasses apply the loaded criteria; the meaning of the boolean result is up to them.
     */
    protected abstract boolean doLoadSelectValue(String value, boolean enabled, boolean negated, Modifier modifier);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class and superclass equality before fields are
        // compared.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        EditDesc editDesc = (EditDesc) o;
        // Compares the configuration fields only. Runtime state such as the editor, renderer, view
        // model, checkers, styler, context, select value, negation and modifier does not affect
        // equality.
        return Objects.equals(viewName, editDesc.viewName)
            && Objects.equals(columnIndex, editDesc.columnIndex)
            && Objects.equals(columnName, editDesc.columnName)
            && Objects.equals(columnLabel, editDesc.columnLabel)
            && Objects.equals(maskLabel, editDesc.maskLabel)
            && Objects.equals(dbColumn, editDesc.dbColumn)
            && Objects.equals(columnExpression, editDesc.columnExpression)
            && Objects.equals(dataSize, editDesc.dataSize)
            && Objects.equals(dataPrecision, editDesc.dataPrecision)
            && Objects.equals(dataScale, editDesc.dataScale)
            && Objects.equals(notNull, editDesc.notNull)
            && Objects.equals(usrNotNull, editDesc.usrNotNull)
            && Objects.equals(selectEnabled, editDesc.selectEnabled)
            && Objects.equals(initSelect, editDesc.initSelect)
            && Objects.equals(editorFactoryType, editDesc.editorFactoryType)
            && Objects.equals(editorFactoryParams, editDesc.editorFactoryParams)
            && Objects.equals(maskColourNr, editDesc.maskColourNr)
            && Objects.equals(tableColourNr, editDesc.tableColourNr)
            && Objects.equals(align, editDesc.align)
            && Objects.equals(selectable, editDesc.selectable)
            && Objects.equals(editable, editDesc.editable)
            && Objects.equals(meditable, editDesc.meditable)
            && Objects.equals(writeable, editDesc.writeable);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, added to the superclass hash, so equal descriptors
        // hash alike.
        return super.hashCode() + Objects.hash(viewName, columnIndex, columnName, columnLabel, maskLabel, dbColumn,
                                               columnExpression, dataSize, dataPrecision, dataScale, notNull, usrNotNull,
                                               selectEnabled, initSelect, editorFactoryType, editorFactoryParams,
                                               maskColourNr, tableColourNr, align, selectable, editable, meditable,
                                               writeable);
    }

}
