/*
 * Multiple choice variant of the keylist filter for the three multiple choice column kinds, where
 * the value is an Integer or, on Long columns, a Long. parseParams sets isLong, the enabled flag
 * and the value, and takes the keylist from the column whenever it sets one. setModel does the
 * panel setup itself instead of calling ListFilter.setModel, binds a one-cell model to an LovField
 * and chooses the editor through initalizeKeylistToggle and buildEditor. Value edits and toggling
 * go through the inherited doSelect and doToggle.
 */
package xcnf.core.view.panel.filter;

import jakarta.annotation.Nonnull;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.keylist.DynamicKeylistEditor;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.util.Loggers;
import xcnf.core.view.SingleValueModel;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceKeylist;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.LovEditor;
import xcnf.core.view.column.editor.MultipleChoiceEditor;
import xcnf.core.view.column.editor.TreeEditor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.DistinctListSelector;
import xcnf.core.view.model.filter.FilterModel;

/**
 * The parameter list consist of: the typeParams of the column followed by
 * enabled-state (0 or 1). If the first param string of column is equal to "{"
 * a customized filter for the column must be specified by its class name, a full
 * lov description and the enabled-state. List:
 * { classname lovlen lov enabled
 */
public final class MChoiceFilter extends ListFilter {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(MChoiceFilter.class);

    /**
     * True if the column holds Long values.
     */
    private boolean isLong;

    public MChoiceFilter(final String label) {
        super(label);
    }

    /**
     * Handles lists not starting with '{' and returns the value text or null. Three or more tokens
     * are class name, editor params, value and flag, e.g. ["Cls", "p", "5", "1"]. Two tokens whose
     * second starts with '0' or '1' are value and flag, e.g. ["5", "0"]. Other two-token lists
     * only build an editor, and a single token does nothing.
     */
    private String parseDefaultParams(final List<String> params, final ViewModel model, final int columnIndex) {
        int size = params.size();
        String className = params.get(0);
        String editorParams = params.get(1);
        if (size > 2) {
            // A three-token list leaves the filter disabled.
            myEnabled = (size > 3 && params.get(3).charAt(0) == '1');
            makeEditor(className, editorParams, model, columnIndex);
            return params.get(2);
        }
        if (size == 2) {
            if (editorParams.charAt(0) == '1' || editorParams.charAt(0) == '0') {
                myEnabled = editorParams.charAt(0) == '1';
                AbstractColumnDesc columnDesc = model.getColumnDesc(columnIndex);
                // Accepts the three multiple choice column kinds; any other column fails fast.
                myKeylist = switch (columnDesc) {
                    case ColumnDescMultipleChoice columnDescMultipleChoice -> columnDescMultipleChoice.getKeylist();
                    case ColumnDescMultipleChoiceLong columnDescMultipleChoiceLong -> columnDescMultipleChoiceLong.getKeylist();
                    case ColumnDescMultipleChoiceKeylist<?, ?> columnDescMultipleChoiceKeylist -> columnDescMultipleChoiceKeylist.getKeylist();
                    default -> throw new IllegalArgumentException(String.valueOf(columnDesc));
                };
                // In this form the first token is the value, not a class name.
                return className;
            }
            makeEditor(className, editorParams, model, columnIndex);
        }
        return null;
    }

    /**
     * Builds up the editor part of the filter line. Depending on the parameters the call
     * tree differs; parseDefaultParams() is used instead of the parent method.
     */
    @Override
    protected void parseParams(final List<String> params, final ViewModel model, final int columnIndex) {
        String value = null;
        myEnabled = false;
        AbstractColumnDesc columnDesc = model.getColumnDesc(columnIndex);
        // Decides below whether value text is parsed as a Long or an Integer.
        isLong = columnDesc instanceof ColumnDescMultipleChoiceLong;
        if (params.isEmpty()) {
            myKeylist = switch (columnDesc) {
                case ColumnDescMultipleChoice columnDescMultipleChoice -> columnDescMultipleChoice.getKeylist();
                case ColumnDescMultipleChoiceLong columnDescMultipleChoiceLong -> columnDescMultipleChoiceLong.getKeylist();
                case ColumnDescMultipleChoiceKeylist<?, ?> columnDescMultipleChoiceKeylist -> columnDescMultipleChoiceKeylist.getKeylist();
                default -> throw new IllegalArgumentException(String.valueOf(columnDesc));
            };
            myEditor = columnDesc.getEditor();
        } else if ("{".equals(params.get(0))) {
            String className = params.get(1);
            StringBuilder editorParams = new StringBuilder(params.get(2));
            int size = params.size();
            // Joins the tokens from index 2 up to but not including the last with blanks, since
            // the last one is the flag, e.g. ["{", "Cls", "a", "b", "1"] gives "a b" and an
            // enabled filter.
            for (int i = 3; i < size - 1; i++) {
                editorParams.append(' ').append(params.get(i));
            }
            // With only three tokens there is no flag, so the filter stays disabled.
            myEnabled = size > 3 && params.get(size - 1).charAt(0) == '1';
            makeEditor(className, editorParams.toString(), model, columnIndex);
        } else {
            value = parseDefaultParams(params, model, columnIndex);
        }
        if (value != null) {
            try { //If Long type is used we must use Long "NumberFormatException"
                // "5" gives Long 5 on a Long column and Integer 5 otherwise; text that is not a
                // number is looked up as a key in myKeylist.
                myValue = isLong ? Long.parseLong(value) : Integer.parseInt(value);
            } catch (NumberFormatException exc) {
                Loggers.logHandledThrowable(logger, exc);
                myValue = myKeylist.getKey(value);
            }
        } else {
            myValue = null;
        }
        initControl(myEnabled);
    }

    @Override
    protected void initaliseEditor(Editor<?> newEditor, final ViewModel model, final int columnIndex) {
        // The keylist always comes from the column, never from the new editor. The column must be
        // one of the multiple choice column kinds.
        AbstractColumnDesc columnDesc = model.getColumnDesc(columnIndex);
        myEditor = newEditor;
        myKeylist = switch (columnDesc) {
            case ColumnDescMultipleChoice columnDescMultipleChoice -> columnDescMultipleChoice.getKeylist();
            case ColumnDescMultipleChoiceLong columnDescMultipleChoiceLong -> columnDescMultipleChoiceLong.getKeylist();
            case ColumnDescMultipleChoiceKeylist<?, ?> columnDescMultipleChoiceKeylist -> columnDescMultipleChoiceKeylist.getKeylist();
            default -> throw new IllegalArgumentException(String.valueOf(columnDesc));
        };
        if (myEditor instanceof DynamicKeylistEditor<?>) {
            ((DynamicKeylistEditor<?>) myEditor).setDataPanel(model.getViewPanel(), columnIndex);
        }
    }

    @Override
    protected AbstractSelector addSelector() {
        // Adds this column's selector to the filter model and returns it for later enable, disable
        // and evaluate calls.
        return filterModel.addSelector(columnIndex, 8);
    }

    @Override
    public void initValue(final String initValue) {
        // Needs setModel to have run; it parses like parseParams, refreshes the field and
        // re-enables the selector only while the filter status is active.
        if (initValue != null) {
            try { //If Long type is used we must use Long "NumberFormatException"
                myValue = isLong ? Long.parseLong(initValue) : Integer.parseInt(initValue);
            } catch (NumberFormatException exc) {
                Loggers.logHandledThrowable(logger, exc);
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

    /**
     * Supplies the editor when parseParams left none. Distinct params take precedence and also
     * swap in a DistinctListSelector; otherwise a LOV editor becomes a keylist editor on
     * typeParams, a tree editor is rebuilt from editorFactoryParams, and any other editor becomes
     * a MultipleChoiceEditor.
     */
    private Editor<?> buildEditor(@Nonnull final ViewContext ctx, @Nonnull final Editor<?> editor, @Nonnull final AbstractColumnDesc columnDesc, final String distinctParams) {
        if (distinctParams != null) {
            KeylistEditor<KeylistField> keylistEditor = new KeylistEditor<>().getEditor(ctx, distinctParams, true);
            keylistEditor.setDistinctModusOn();
            myKeylist = keylistEditor.getKeylist();
            AbstractSelector sel = new DistinctListSelector(myKeylist);
            // The new selector replaces the old one in the filter model and in the selector field.
            filterModel.replaceSelector(selector, sel);
            selector = sel;
            return keylistEditor;
        }
        return switch (editor) {
            case LovEditor<?> unused -> new KeylistEditor<>().getEditor(ctx, columnDesc.typeParams);
            case TreeEditor unused -> new TreeEditor().getEditor(ctx, columnDesc.editorFactoryParams);
            default -> new MultipleChoiceEditor().getEditor(ctx, columnDesc.editorFactoryParams);
        };
    }

    private void initalizeKeylistToggle(final ViewContext ctx, final Editor<?> editor, final AbstractColumnDesc columnDesc, final String distinctParams) {
        // By precedence: a dynamic keylist editor from parseParams, then the keylist editor built
        // in setModel unless distinct mode applies, then myEditor, which buildEditor creates when
        // it is null.
        if (myEditor instanceof DynamicKeylistEditor) {
            keylistToggle.setEditor(myEditor);
        } else if (editor instanceof KeylistEditor && distinctParams == null) {
            keylistToggle.setEditor(editor);
        } else {
            if (myEditor == null) {
                myEditor = buildEditor(ctx, editor, columnDesc, distinctParams);
            }
            keylistToggle.setEditor(myEditor);
        }
    }

    /**
     * Unlike ListFilter, this builds the type specific editor for the multiple choice column itself.
     */
    @Override
    public void setModel(final JTable table, final FilterModel model, final EditDesc editDesc) {
        // The base fields are set here in this order; the selector must exist before it is enabled
        // and before buildEditor may replace it.
        myJTable = table;
        filterModel = model;
        columnIndex = editDesc.columnIndex;
        selector = addSelector();
        toggleButton.setEditDesc(editDesc);
        toggleButton.setEnabled(true);
        if (myEnabled && selector != null) {
            filterModel.enableSelector(selector, myValue);
        }
        singleValueModel = new SingleValueModel(model.getViewContext());
        singleValueModel.setColumnDesc(model.getColumnDesc(editDesc.columnIndex));
        singleValueModel.setValueAt(myValue, 0, 0);
        singleValueModel.confirm();
        singleValueModel.addTableModelListener(event -> doSelect());
        // Uses an LovField where ListFilter uses a KeylistField.
        keylistToggle = new ToggleMaskItem(new LovField(), true, singleValueModel, 0);
        AbstractColumnDesc columnDesc = model.getColumnDesc(editDesc.columnIndex);
        // a '*' in the column parameters switches the keylist to distinct mode
        String distinctParams = null;
        if (columnDesc.editorFactoryParams != null && columnDesc.editorFactoryParams.indexOf('*') != -1) {
            distinctParams = columnDesc.editorFactoryParams;
        }
        if (distinctParams == null && columnDesc.typeParams != null && columnDesc.typeParams.indexOf('*') != -1) {
            distinctParams = columnDesc.typeParams;
        }

        ViewContext ctx = model.getViewContext();
        Editor<?> editor = model.getColumnDesc(editDesc.columnIndex).getEditor();
        if (editor instanceof KeylistEditor) {
            String params = distinctParams != null ? distinctParams : editDesc.editorFactoryParams;
            editor = new KeylistEditor<KeylistField>().getEditor(ctx, params, true);
        } else if (editor instanceof LovEditor) {
            String params = distinctParams != null ? distinctParams : columnDesc.typeParams;
            // Only the text before the first blank names the keylist, e.g. "CITY 2 x" becomes
            // "CITY".
            int blank = params.indexOf(' ');
            if (blank != -1) {
                params = params.substring(0, blank);
            }
            editor = new KeylistEditor<KeylistField>().getEditor(ctx, params, true);
        }
        initalizeKeylistToggle(ctx, editor, columnDesc, distinctParams);
        keylistToggle.setEditColor(XCNFSettings.getInstance().getEnabledColor());
        keylistToggle.loadValue(0);
        keylistToggle.setMode(myEnabled, false, Modifier.NONE);
        // The toggle from keylistToggle becomes the panel's button and needs its own listener;
        // unlike ListFilter, the old button's text is not copied over.
        toggleButton = keylistToggle.getToggle();
        toggleButton.addActionListener(event -> toggleAction());
        add(keylistToggle.getLabel(), BorderLayout.WEST);
        add(keylistToggle.getField(), BorderLayout.CENTER);
    }
}
