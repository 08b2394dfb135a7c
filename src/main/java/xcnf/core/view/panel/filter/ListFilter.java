/*
 * Filter panel that narrows a table column to one keylist value, picked in a keylist field beside
 * a toggle button. The parseParams overload that takes the view model runs first. It reads the
 * filter parameter list and sets the enabled flag, the start value and possibly a custom editor
 * and keylist. setModel builds on the base setup, binds a one-cell SingleValueModel to the column
 * and chooses the editor shown in the toggle mask. Cell edits reach doSelect and the toggle button
 * reaches doToggle; doSelect passes the value to the filter only while the toggle is selected.
 */
package xcnf.core.view.panel.filter;

import com.google.common.base.Joiner;

import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Objects;

import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.configurable.Configurables;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.DynamicKeylistEditor;
import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.swing.JTables;
import xcnf.core.util.Loggers;
import xcnf.core.view.SingleValueModel;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescComboBoxKeylist;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescKeylistLov;
import xcnf.core.view.column.ColumnDescKeylistString;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.column.editor.ComboBoxKeylistEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.column.editor.LovEditor;
import xcnf.core.view.column.editor.MultiKeyEditor;
import xcnf.core.view.column.editor.TreeEditor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractDynamicSelector;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.DistinctListSelector;
import xcnf.core.view.model.filter.FilterModel;

public class ListFilter extends AbstractFilter {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(ListFilter.class);

    protected static final String CREATE_EDITOR_FAILED = "Editor konnte nicht erzeugt werden: ";

    /**
     * Pairs the toggle button with a keylist field bound to row 0 of singleValueModel; created in
     * setModel, so initValue and reset need setModel to have run first.
     */
    protected ToggleMaskItem keylistToggle;

    /**
     * Editor taken from the parameters or the column; when it is still null, setModel may build
     * one from the column definition.
     */
    protected Editor<?> myEditor;
    protected Keylist<?, ?> myKeylist;
    /**
     * Current filter value: an Integer when the parameter text parses as one, otherwise the key
     * that myKeylist returns for that text, or null.
     */
    protected Object myValue;
    /**
     * Start value parsed from the parameters; reset restores it.
     */
    private Object initialValue;
    /**
     * One-cell model holding the value the user edits; its change events drive doSelect.
     */
    protected SingleValueModel singleValueModel;

    public ListFilter(final String label) {
        super(label);
    }

    @Override
    protected boolean isInitiallyEnabled() {
        // Reports the flag that parseParams derived from the parameters.
        return myEnabled;
    }

    /**
     * Accepted forms: empty, where the keylist and, unless it is a LOV column, the editor come
     * from the column; '{' className editor params; a leading '{i' token, which sets nothing;
     * value plus a '0'/'1' flag; or className, editor params, optional value and optional flag.
     */
    protected void parseParams(final List<String> params, final ViewModel model, final int columnIndex) {
        String value = null;
        // Stays disabled unless a flag token starting with '1' turns it on.
        myEnabled = false;
        if (params.isEmpty()) {
            AbstractColumnDesc mcd = model.getColumnDesc(columnIndex);
            // Combo box keylist columns return here, before the value, initialValue and
            // initControl steps at the end.
            if (mcd instanceof ColumnDescComboBoxKeylist)
                return;
            if (mcd instanceof ColumnDescKeylist) {
                ColumnDescKeylist<?, ?> columnDesc = (ColumnDescKeylist<?, ?>) mcd;
                myKeylist = columnDesc.getKeylist();
                if (!(columnDesc instanceof ColumnDescKeylistLov)) {
                    myEditor = columnDesc.getEditor();
                }
            } else if (mcd instanceof ColumnDescKeylistString) {
                ColumnDescKeylistString columnDescKeylistString = (ColumnDescKeylistString) mcd;
                myKeylist = columnDescKeylistString.getKeyList();
            }
        } else if ("{".equals(params.get(0))) {
            String className = params.get(1);
            StringBuilder editorParams = new StringBuilder(params.get(2));
            int size = params.size();
            // Joins the tokens from index 2 up to but not including the last one with blanks, e.g.
            // ["{", "Cls", "a", "b", "}"] gives editor params "a b"; the enabled flag stays false
            // in this form.
            for (int i = 3; i < size - 1; i++) {
                editorParams.append(' ').append(params.get(i));
            }
            makeEditor(className, editorParams.toString(), model, columnIndex);
        } else if (!"{i".equals(params.get(0))) {
            if (params.size() > 1) {
                final int size = params.size();
                String className;
                String secondParameter = params.get(1);
                // Two tokens whose second starts with '1' or '0' mean value plus flag, e.g. ["12",
                // "1"] gives value "12" and an enabled filter; this form expects a
                // ColumnDescKeylist column.
                if (size == 2 && (secondParameter.charAt(0) == '1' || secondParameter.charAt(0) == '0')) {
                    value = params.get(0);
                    if (secondParameter.charAt(0) == '1') {
                        myEnabled = true;
                    }
                    myKeylist = ((ColumnDescKeylist<?, ?>) model.getColumnDesc(columnIndex)).getKeylist();
                } else {
                    // Otherwise the tokens are the class name and editor params, then an optional
                    // value at index 2 and an optional flag at index 3.
                    className = params.get(0);
                    String editorParams = secondParameter;
                    if (size > 2) {
                        value = params.get(2);
                    }
                    if (size > 3 && params.get(3).charAt(0) == '1') {
                        myEnabled = true;
                    }
                    makeEditor(className, editorParams, model, columnIndex);
                }
            }
        }
        // Numeric text becomes an Integer, e.g. "7" gives 7; other text such as "ABC" is logged
        // and looked up with myKeylist.getKey, so one of the branches above must have set a
        // keylist.
        if (value != null) {
            try {
                myValue = Integer.valueOf(value);
            } catch (NumberFormatException exc) {
                Loggers.logHandledThrowable(logger, exc);
                myValue = myKeylist.getKey(value);
            }
        } else {
            myValue = null;
        }
        initialValue = myValue;
        initControl(myEnabled);
    }

    /**
     * Instantiates className as a LegacyEditorFactory through the view context and asks it for an
     * editor configured with editorParams; reflection failures become an unchecked
     * IllegalStateException.
     */
    private static Editor<?> buildEditor(final String className, final String editorParams, final ViewModel model) {
        try {
            return ViewContexts
                    .newInstanceOf(model.getViewContext(), className, LegacyEditorFactory.class) //
                    .getEditor(model.getViewContext(), editorParams);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
            throw new IllegalStateException(exc);
        }
    }

    /**
     * A keylist editor's keylist replaces myKeylist, so text values can later be turned into keys;
     * a dynamic keylist editor is also told the view panel and column it serves.
     */
    protected void initaliseEditor(Editor<?> newEditor, final ViewModel model, final int columnIndex) {
        myEditor = newEditor;
        if (myEditor instanceof KeylistEditor<?>) {
            KeylistEditor<?> keylistEditor = (KeylistEditor<?>) myEditor;
            myKeylist = keylistEditor.getKeylist();
        }
        if (myEditor instanceof DynamicKeylistEditor<?>) {
            ((DynamicKeylistEditor<?>) myEditor).setDataPanel(model.getViewPanel(), columnIndex);
        }
    }

    protected final void makeEditor(final String className, final String editorParams, final ViewModel model, final int columnIndex) {
        initaliseEditor(buildEditor(className, editorParams, model), model, columnIndex);
    }

    @Override
    protected AbstractSelector addSelector() {
        // Adds the selector for this column to the filter model and returns it for later enable,
        // disable and evaluate calls.
        return filterModel.addSelector(columnIndex, 3);
    }

    @Override
    public void initValue(final String initValue) {
        // Parses the text the same way parseParams does, refreshes the field and re-enables the
        // selector with the new value only while the filter status is active.
        if (initValue != null) {
            try {
                myValue = Integer.valueOf(initValue);
            } catch (NumberFormatException exc) {
                logger.debug("", exc);
                myValue = myKeylist.getKey(initValue);
            }
            singleValueModel.setValueAt(myValue, 0, 0);
        } else {
            singleValueModel.setValueAt(null, 0, 0);
        }
        keylistToggle.loadValue(0);
        if (hasFilterStatus()) {
            filterModel.enableSelector(selector, myValue);
        }
    }

    @Override
    public void setModel(final JTable table, final FilterModel model, final EditDesc editDesc, final List<String> filterParams) {
        // Relies on parseParams having run, since myEnabled, myValue and myEditor are read below.
        super.setModel(table, model, editDesc, filterParams);
        // A filter enabled by its parameters is active from the start.
        if (myEnabled && selector != null) {
            model.enableSelector(selector, myValue);
        }
        singleValueModel = new SingleValueModel(model.getViewContext());
        singleValueModel.setColumnDesc(model.getColumnDesc(editDesc.columnIndex));
        singleValueModel.setValueAt(myValue, 0, 0);
        // Confirmed at once, so the start value is the baseline that isModified in doSelect
        // compares against.
        singleValueModel.confirm();
        // Every table model event of the one-cell model runs doSelect.
        singleValueModel.addTableModelListener(event -> doSelect());
        keylistToggle = new ToggleMaskItem(new KeylistField(), true, singleValueModel, 0);
        AbstractColumnDesc columnDesc = model.getColumnDesc(editDesc.columnIndex);
        // a '*' in the column parameters switches the keylist to distinct mode
        String distinctParams = null;
        if (columnDesc.editorFactoryParams != null) {
            int pos = columnDesc.editorFactoryParams.indexOf('*');
            if (pos != -1) {
                distinctParams = columnDesc.editorFactoryParams;
            }
        }
        // editorFactoryParams wins; typeParams are checked only when editorFactoryParams has no
        // '*'.
        if (distinctParams == null && columnDesc.typeParams != null) {
            int pos = columnDesc.typeParams.indexOf('*');
            if (pos != -1) {
                distinctParams = columnDesc.typeParams;
            }
        }
        ViewContext ctx = model.getViewContext();
        Editor<?> editor = model.getColumnDesc(editDesc.columnIndex).getEditor();

        // create a nonnull keylist editor from column definition
        if (editor instanceof KeylistEditor && (columnDesc instanceof ColumnDescKeylist || columnDesc instanceof ColumnDescKeylistString)) {
            // Wenn Filter mit Parametern angegeben, wird dieser verwendet...
            if (filterParams != null) {
                // A keylist column with filter parameters gets a dynamically filtered editor built
                // from the column's keylist name.
                String keylistName;
                if (columnDesc instanceof ColumnDescKeylist) {
                        final ColumnDescKeylist<?, ?> columnDescKeylist = (ColumnDescKeylist<?, ?>) columnDesc;
                        keylistName = columnDescKeylist.getKeylist().getKeylistName();
                } else {
                        ColumnDescKeylistString columnDescKeylistString = (ColumnDescKeylistString) columnDesc;
                        keylistName = columnDescKeylistString.getKeyList().getKeylistName();
                }
                editor = newFilteredKeylistEditor(model, editDesc, keylistName, filterParams);
            } else {
                // Without filter parameters, a plain keylist editor is built from the distinct
                // params or else from the edit description's params.
                String params = distinctParams != null ? distinctParams : editDesc.editorFactoryParams;
                editor = new KeylistEditor<>().getEditor(ctx, params, true);
            }
        } else if (editor instanceof LovEditor) {
            // On a keylist column with filter parameters, typeParams serve as the keylist name of
            // the filtered editor.
            if (columnDesc instanceof ColumnDescKeylist && filterParams != null) {
                editor = newFilteredKeylistEditor(model, editDesc, columnDesc.typeParams, filterParams);
            } else {
                String params = distinctParams != null ? distinctParams : columnDesc.typeParams;
                editor = new KeylistEditor<>().getEditor(ctx, params, true);
            }
        }
        // Editor for the toggle, by precedence: a dynamic or multi-key editor from parseParams;
        // then the keylist editor derived above when not in distinct mode; then myEditor, built
        // here from the column if parseParams left it null.
        if (myEditor instanceof DynamicKeylistEditor || myEditor instanceof MultiKeyEditor) {
            keylistToggle.setEditor(myEditor);
        } else {
            if (editor instanceof KeylistEditor && distinctParams == null) {
                keylistToggle.setEditor(editor);
            } else {
                if (myEditor == null) {
                    if (distinctParams != null) {
                        // In distinct mode this editor's keylist replaces myKeylist, and a
                        // DistinctListSelector over it replaces the current selector in both the
                        // filter model and the field.
                        myEditor = new KeylistEditor<>().getEditor(ctx, distinctParams, true);
                        ((KeylistEditor<?>) myEditor).setDistinctModusOn();
                        myKeylist = ((KeylistEditor<?>) myEditor).getKeylist();
                        AbstractSelector sel = new DistinctListSelector(myKeylist);
                        model.replaceSelector(selector, sel);
                        selector = sel;
                    } else if (editor instanceof LovEditor) {
                        myEditor = new KeylistEditor<>().getEditor(ctx, columnDesc.typeParams);
                    } else if (editor instanceof TreeEditor) {
                        myEditor = new TreeEditor().getEditor(ctx, columnDesc.editorFactoryParams);
                    } else if (editor instanceof ComboBoxKeylistEditor.Editor) {
                        try {
                            ComboBoxKeylistEditor<Object, Object> comboBoxKeylistEditor = new ComboBoxKeylistEditor<>();
                            // The combo box editor's specification must contain a classConfig
                            // object; its keylist name is reused with " { * }" appended in
                            // distinct mode, e.g. keylist CITY gives "CITY { * }".
                            comboBoxKeylistEditor.configure(
                                    Configurables.parseConfigurableSpecification(editDesc.editorFactoryParams).get().getAsJsonObject().get("classConfig"),
                                    ctx,
                                    ViewContexts.newConfigurableFactoryFrom(ctx),
                                    null);
                            String params = comboBoxKeylistEditor.getEditor(ctx, editDesc).getKeylist().getKeylistName() + (comboBoxKeylistEditor.isDistinctModus() ? " { * }" : "");
                            myEditor = new KeylistEditor<>().getEditor(ctx, params, true);
                            if (comboBoxKeylistEditor.isDistinctModus()) {
                                ((KeylistEditor<?>) myEditor).setDistinctModusOn();
                                myKeylist = ((KeylistEditor<?>) myEditor).getKeylist();
                                AbstractSelector sel = new DistinctListSelector(myKeylist);
                                model.replaceSelector(selector, sel);
                                selector = sel;
                            }
                        } catch (ConfigurationException exc) {
                            // A configuration error stops the setup as an unchecked exception.
                            throw new IllegalStateException(exc);
                        }
                    } else {
                        // Any other column editor falls back to a keylist editor on the column
                        // parameters chosen by getParamsForKeylistEditor.
                        myEditor = new KeylistEditor<>().getEditor(ctx, getParamsForKeylistEditor(columnDesc));
                    }
                }
                keylistToggle.setEditor(myEditor);
            }
        }
        keylistToggle.setEditColor(XCNFSettings.getInstance().getEnabledColor());
        keylistToggle.loadValue(0);
        // Shows the field in the enabled state that the parameters asked for.
        keylistToggle.setMode(myEnabled, false, Modifier.NONE);
        // The toggle from keylistToggle replaces the panel's button, and the old button's text is
        // carried over so the label stays the same.
        String label = toggleButton.getText();
        toggleButton = keylistToggle.getToggle();
        toggleButton.setText(label);
        // The new button is a different object from the one it replaces, so it needs the toggle
        // listener added here.
        toggleButton.addActionListener(event -> toggleAction());
        add(keylistToggle.getLabel(), BorderLayout.WEST);
        add(keylistToggle.getField(), BorderLayout.CENTER);
    }

    /**
     * The configuration is the keylist name, " :" and the filter params joined by blanks, e.g.
     * "CITY" with ["a", "b"] gives "CITY :a b"; the editor's dynamic selector is then pointed at
     * the filter model and the edited column.
     */
    private static KeylistEditor<KeylistField> newFilteredKeylistEditor(final FilterModel model, final EditDesc editDesc, final String keylistName, final List<String> filterParams) {
        StringBuilder keylistConfiguration = new StringBuilder().append(keylistName).append(" :");
        Joiner.on(" ").appendTo(keylistConfiguration, filterParams);
        KeylistEditor<KeylistField> parameterizedKeylistEditor = new KeylistEditor<KeylistField>()
                .getEditor(model.getViewContext(), keylistConfiguration.toString(), false);
        AbstractDynamicSelector keylistModelSelector = parameterizedKeylistEditor.getDynamicSelector();
        keylistModelSelector.setEditModel(model);
        keylistModelSelector.setEditColumn(editDesc.columnIndex);
        return parameterizedKeylistEditor;
    }

    private static String getParamsForKeylistEditor(AbstractColumnDesc columnDesc) {
        // A configurable specification in editorFactoryParams is not used as keylist editor
        // params, so typeParams are taken instead; otherwise editorFactoryParams is used, or
        // typeParams when it is null.
        return Configurables.isConfigurableSpecification(columnDesc.editorFactoryParams)
                ? columnDesc.typeParams
                : Objects.requireNonNullElse(columnDesc.editorFactoryParams, columnDesc.typeParams);
    }

    protected void doSelect() {
        // Runs on each model event but acts only on edits: it stores the new value, pushes it to
        // the filter while the toggle is selected, then confirms the cell.
        if (singleValueModel.isModified()) {
            myValue = singleValueModel.getValueAt(0, 0);
            if (toggleButton.isSelected()) {
                updateFilter(myValue);
            }
            singleValueModel.confirm();
        }
    }

    @Override
    protected void initControl(final boolean enabled) {
        myEnabled = enabled;
    }

    @Override
    protected int doToggle() {
        // Reads the cell first, so the selector works with the value currently shown.
        myValue = singleValueModel.getValueAt(0, 0);
        if (toggleButton.isSelected()) {
            filterModel.enableSelector(selector, myValue);
            // When selected, the selector gets the value and evaluation receives the table's
            // selected model row; otherwise the selector is switched off and the whole filter
            // model is evaluated again, and the int from evaluate is returned.
            return filterModel.evaluate(selector, JTables.selectedModelRowOf(myJTable));
        }
        filterModel.disableSelector(selector);
        return filterModel.evaluate();
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset, the field shows the value parsed from the parameters again.
        singleValueModel.setValueAt(initialValue, 0, 0);
        keylistToggle.loadValue(0);
    }

    @Override
    public void parseParams(final List<String> params) {
        // Only clears the enabled flag; the overload that also takes the view model does the
        // parsing.
        initControl(false);
    }

}
