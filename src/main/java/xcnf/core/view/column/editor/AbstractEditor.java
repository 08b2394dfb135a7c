/*
 * Base cell editor used both in a Swing table and for a form field (mask field). The table path,
 * getTableCellEditorComponent, clears the mask field, calls getMaskCellEditorComponent with model
 * indices and then records the table. The form path passes its field in instead. Both paths store
 * model, row, column and value and let the subclass build the component through
 * initEditorComponent and getEditorComponent. stopCellEditing runs checkValue, either writes the
 * value back or shows an error dialog under the static locked flag, and registers the current
 * editor with EditorControl. editNext moves editing to the next editable cell for navigation keys.
 */
package xcnf.core.view.column.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Objects;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.UserErrorException;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.JTables;
import xcnf.core.util.Loggers;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;

public abstract class AbstractEditor<T extends MaskField> extends AbstractCellEditor implements Editor<T> {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(AbstractEditor.class);

    /**
     * Two clicks start editing; isCellEditable and getClickCount use this value, and
     * EditorMouseEvent uses the same count.
     */
    private static final int CLICK_COUNT = 2;

    // Flag, das signalisiert, dass soeben ein Fehler auftrat,
    // und ueber den Fehler informiert wird
    static volatile boolean locked;

    /**
     * Set only through setViewContext; no other method here assigns it.
     */
    private ViewContext context;

    /**
     * Dialog-Backlink (oder null im Tabellen-Modus)
     */
    private T maskField;

    /**
     * Tabellen-Komponente, Komponente, (fuer Tabellen-Modus)
     */
    protected JTable myTable;

    /**
     * Sicht
     */
    protected ViewModel myViewModel;

    /**
     * Datenmodell
     */
    protected DataModel myModel;

    /**
     * Starts as the value handed in, is replaced by the converted value in checkValue and reloaded
     * from the model on cancel. getCellEditorValue returns it, and reset clears it.
     */
    protected Object myValue;

    /**
     * Zeilennummer
     */
    protected int myRow;

    /**
     * Spaltennummer
     */
    protected int myColumn;

    /**
     * Cached result of getEditorComponent. It is used to focus the field after a failed check and
     * as the source of the synthetic click in editNext; reset sets it to null.
     */
    protected Component myComponent;

    /**
     * Modus: Auswahlhilfe
     */
    protected boolean isSelectMode;

    /**
     * Modus: Editieren (mehrerer) Datensaetze
     */
    protected boolean isMultipleEditMode;

    /**
     * Modus: Enter ignorieren
     */
    protected boolean ignoreEnter;

    /**
     * Modus: großer Text
     */
    protected boolean largeText;

    public final void setViewContext(final ViewContext ctx) {
        this.context = ctx;
    }

    @Override
    public final ViewContext getViewContext() {
        return this.context;
    }

    public static boolean isLocked() {
        return locked;
    }

    public final T getMaskField() {
        return this.maskField;
    }

    /**
     * myTable is non-null only after getTableCellEditorComponent, because
     * getMaskCellEditorComponent clears it first.
     */
    protected final boolean isTableModus() {
        return this.myTable != null;
    }

    @Override
    public final void setViewModel(final ViewModel viewModel) {
        this.myViewModel = viewModel;
    }

    @Override
    public final int getClickCount() {
        return AbstractEditor.CLICK_COUNT;
    }

    @Override
    public boolean editOnClick(final boolean selectMode) {
        return false;
    }

    protected EditDesc getEditDesc() {
        return this.myModel.getEditDesc(this.myColumn);
    }

    /**
     * Editing starts only if EditorControl.stopEditing() returns true. A null event defers to
     * editOnNull (false here), a mouse event needs exactly a double click, an ActionEvent always
     * qualifies, and key or other events never do.
     */
    @Override
    public boolean isCellEditable(final EventObject event) {

        if (!EditorControl.stopEditing()) {
            return false;
        }

        if (null == event) {
            return editOnNull();
        }

        if (event instanceof MouseEvent) {
            final MouseEvent e = (MouseEvent) event;
            return e.getClickCount() == AbstractEditor.CLICK_COUNT;
        }

        return (event instanceof ActionEvent);
    }

    protected boolean editOnNull() {
        return false;
    }

    /**
     * Setzt den Editiermodus in der Sichttabelle auf die naechste Zelle.
     *
     * @param e Tastaturevent
     */
    protected final void editNext(final KeyEvent e) {
        // Assumes the model is a ViewModel whose panel holds a table; orElseThrow throws
        // NoSuchElementException when there is none.
        final ViewPanel viewPanel = ((ViewModel) this.myModel).getViewPanel();
        final JTable table = viewPanel.getOptionalJTable().orElseThrow();
        final Component comp = this.myComponent;

        // Editiermodus der aktuellen Zelle beenden
        this.stopCellEditing();

        // Navigation works in view coordinates, since sorting or column reordering can make them
        // differ from the stored model indices.
        int viewRow = table.convertRowIndexToView(this.myRow);
        int viewCol = table.convertColumnIndexToView(this.myColumn);

        // Each pass moves one step for the key, and the loop repeats until it reaches a cell that
        // is editable and has a supported editor. Reaching the table edge returns without editing
        // anything; a key not listed here leaves the position unchanged.
        do {
            final int code = e.getKeyCode();
            switch (code) {
                case KeyEvent.VK_TAB:
                    // Shift+Tab moves left, wrapping to the last column of the previous row; at
                    // row 0, column 0 it stops.
                    if (e.isShiftDown()) {
                        if (viewCol <= 0) {
                            if (viewRow <= 0) {
                                return;
                            }
                            viewRow--;
                            viewCol = table.getColumnCount() - 1;
                        } else {
                            viewCol--;
                        }
                    } else {
                        // Tab at the last column of the last row inserts a new row only if the
                        // view has AUTOINSERT and the current row is complete. Otherwise the row
                        // stays the same, and the column always becomes 0. Example: 3 rows, 4
                        // columns, at view (2,3) with no insert: the next pass targets (2,0).
                        if (viewCol >= table.getColumnCount() - 1) {
                            if (viewRow >= table.getRowCount() - 1) {
                                final Object model = table.getModel();
                                if (model instanceof ViewModel) {
                                    final ViewModel viewModel = (ViewModel) model;
                                    final ViewDesc viewDesc = viewModel.getViewDesc();
                                    if (viewDesc.hasProperty(ViewProperties.ViewPropertyKey.AUTOINSERT)
                                            && ViewModels.isRowComplete(
                                                    viewModel,
                                                    table.convertRowIndexToModel(
                                                            viewRow))) {
                                        viewRow = table.convertRowIndexToView(viewModel.insertRow());
                                    }
                                }
                            } else {
                                viewRow++;
                            }
                            viewCol = 0;
                        } else {
                            viewCol++;
                        }
                    }
                    break;

                // Right arrow wraps like Tab but never inserts a row, and it stops at the last
                // cell.
                case KeyEvent.VK_RIGHT:
                    if (viewCol >= table.getColumnCount() - 1) {
                        if (viewRow >= table.getRowCount() - 1) {
                            return;
                        }
                        viewRow++;
                        viewCol = 0;
                    } else {
                        viewCol++;
                    }
                    break;

                case KeyEvent.VK_LEFT:
                    if (viewCol <= 0) {
                        if (viewRow <= 0) {
                            return;
                        }
                        viewRow--;
                        viewCol = table.getColumnCount() - 1;
                    } else {
                        viewCol--;
                    }
                    break;

                // Up and Down keep the column and stop at the first or last row.
                case KeyEvent.VK_DOWN:
                    if (viewRow >= table.getRowCount() - 1) {
                        return;
                    }
                    viewRow++;
                    break;

                case KeyEvent.VK_UP:
                    if (viewRow <= 0) {
                        return;
                    }
                    viewRow--;
                    break;

                default:
                    break;
            }

        } while (!table.isCellEditable(viewRow, viewCol)
                || Editors.unsupportedEditor(table, viewRow, viewCol));

        // mouse event (fuer cell-editor)
        final MouseEvent mouseEvent = new EditorMouseEvent(comp);

        // 1. Zeile selektieren
        JTables.selectViewRowOf(table, viewRow);

        // 2. Neue Zelle editieren
        table.editCellAt(viewRow, viewCol, mouseEvent);

        // 3. Und Cell-Editor holen
        final TableCellEditor cellEditor = table.getCellEditor();

        // A LovEditor only adjusts its field. Any other editor gets the synthetic double click,
        // which for this class registers it as current and starts editing.
        if (cellEditor instanceof LovEditor) {
            ((LovEditor) cellEditor).adjustField();
        } else if (cellEditor != null) {
            cellEditor.shouldSelectCell(mouseEvent);
        }
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value,
            final boolean isSelected, final int row, final int column) {
        // Scrolls the cell into view and lets the subclass refresh before the component is built.
        table.scrollRectToVisible(table.getCellRect(row, column, true));
        this.refresh();

        final DataModel model = (DataModel) table.getModel();
        // A null mask field tells initEditorComponent in subclasses to build a separate table
        // field, and getMaskCellEditorComponent then applies the settings border.
        this.maskField = null;
        final Component component = this.getMaskCellEditorComponent(model, value, false,
                table.convertRowIndexToModel(row), table.convertColumnIndexToModel(column));
        if (component instanceof JTextField) {
            ((JTextField) component).selectAll();
        }
        // Must follow the delegate call, because getMaskCellEditorComponent resets myTable to
        // null.
        this.myTable = table;
        EditorControl.setCurrent(this);

        return component;
    }

    @Override
    public final Component getMaskCellEditorComponent(final DataModel model, final Object value,
            final boolean selectMode, final int row, final int column, final T field) {
        // Form path: stores the field, then shares all remaining setup with the table path;
        // myTable stays null.
        this.maskField = field;
        return this.getMaskCellEditorComponent(model, value, selectMode, row, column);
    }

    @Override
    public Component getMaskCellEditorComponent(final DataModel model, final Object value,
            final boolean selectModus, final int row, final int column) {
        this.myTable = null;
        this.myModel = model;
        this.myValue = value;
        this.isSelectMode = selectModus;
        this.myRow = row;
        this.myColumn = column;

        // Only editable cells switch the model into editing state; a component is built either
        // way.
        if (model.isCellEditable(row, column)) {
            this.setEditing(true);
        }

        this.initEditorComponent();

        this.myComponent = this.getEditorComponent();
        // The settings border is applied only in table mode, where no mask field is set.
        if (this.maskField == null && this.myComponent instanceof JComponent) {
            ((JComponent) this.myComponent)
                    .setBorder(XCNFSettings.getInstance().getFieldBorder());
        }

        return this.myComponent;
    }

    protected abstract void initEditorComponent();

    protected abstract Component getEditorComponent();

    @Override
    public boolean shouldSelectCell(final EventObject anEvent) {
        EditorControl.setCurrent(this);
        this.startCellEditing();
        return true;
    }

    /**
     * Returns null if the value is accepted, otherwise an error text. In select mode only a
     * non-null value goes through checkSelectValue. Otherwise the model check runs, then the
     * cell-level and column-level edit description checks, and the field is rewritten if the value
     * changed. A UserErrorException message is returned with the prefix "?@*", other exceptions
     * return their bare message, and checkValueAt on the model decides last.
     */
    protected String checkValue() {
        try {
            final EditDesc editDesc = this.getEditDesc();

            this.myValue = this.getNewValue();
            if (this.isSelectMode) {
                if (this.myValue != null) {
                    this.myValue = editDesc.checkSelectValue(this.myValue);
                }
            } else {
                // Holds the raw input, so setNewValue runs only when a check converted it into a
                // different value.
                final Object oldValue = this.myValue;

                this.myValue = this.myModel.checkValue(this.myValue, this.myRow, this.myColumn);
                // A null result from the model check skips both edit description checks.
                if (this.myValue != null) {

                    // Editdesc hat nur Semantik fuer eine Zelle
                    this.myValue = editDesc.checkValue(this.myValue, this.myModel, this.myRow, this.myColumn);

                    // Ignorieren der Enter im Editdesc setzen!!
                    this.ignoreEnter = this.ignoreEnter();

                    // ACHTUNG: Editdesc hat nur Semantik fuer die Spalte
                    this.myValue = editDesc.checkValue(this.myValue);
                }

                if (!Objects.equals(oldValue, this.myValue)) {
                    this.setNewValue(this.myValue);
                }
            }
        } catch (final UserErrorException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
            return "?@*" + exc.getMessage();
        } catch (final Exception exc) {
            Loggers.logIgnoredThrowable(logger, exc);
            return exc.getMessage();
        }

        return this.myModel.checkValueAt(this.myValue, this.myRow, this.myColumn);
    }

    protected abstract Object getNewValue();

    protected abstract void setNewValue(Object newValue);

    /**
     * False when the column has no edit description.
     */
    protected boolean ignoreEnter() {
        return this.getEditDesc() != null && this.getEditDesc().ignoreEnter();
    }

    protected abstract void updateValue();

    protected abstract void startCellEditing();

    @Override
    public void cancelCellEditing() {
        // Reloads the stored model value so getCellEditorValue returns what the model holds, not
        // the rejected input.
        this.myValue = this.myModel.getValueAt(this.myRow, this.myColumn);

        this.setEditing(false);
        this.fireEditingCanceled();

        this.removeListeners();
        EditorControl.setCurrent(null);
    }

    @Override
    public boolean transferCellEditing() {
        return this.stopCellEditing();
    }

    /**
     * Returns true when editing ended and the caller may proceed. It returns false when the input
     * was rejected and editing should continue, or when the user declined it in multiple edit
     * mode.
     */
    @Override
    public boolean stopCellEditing() {

        Editor<?> current = EditorControl.getCurrent();
        logger.trace("stop cell editing: {}", current);

        /*
         * Check and convert the new value
         * and check the surrounding model
         */
        final String errMsg = this.checkValue();

        final boolean checkPassed;
        if (errMsg != null) {

            // Set while the error dialog is open and cleared in finally, so it is reset even if
            // showing the dialog throws.
            AbstractEditor.locked = true;

            try {
                // Der Fokus auf dem zu editierten Wert
                final Component comp
                        = this.myComponent != null
                        ? this.myComponent
                        : this.getEditorComponent();

                comp.transferFocusUpCycle();
                final int option = this.showErr(errMsg, comp);

                // NO_OPTION cancels and keeps the old value, which counts as passed except in
                // multiple edit mode. Any other answer fails: table mode also cancels, while form
                // mode puts focus back and selects the text for correction.
                if (option == JOptionPane.NO_OPTION) {
                    // Bei Nein wird der Editiervorgang abgebrochen
                    // und der alte Wert bleibt stehen
                    this.cancelCellEditing();
                    current = null;
                    checkPassed = !this.isMultipleEditMode;
                } else {
                    if (this.isTableModus()) {
                        this.cancelCellEditing();
                        current = null;
                    } else {
                        logger.trace("requestFocus: {}", comp);
                        comp.requestFocusInWindow();
                        if (comp instanceof JTextField) {
                            ((JTextField) comp).selectAll();
                        }
                    }
                    checkPassed = false;
                }
            } finally {
                AbstractEditor.locked = false;
            }
        } else {

            this.updateValue();

            this.setEditing(false);
            this.fireEditingStopped();

            current = null;
            checkPassed = true;
        }

        // After success in a text form field the caret goes to the start; in every other
        // table-mode outcome the table takes the focus back.
        if (checkPassed && this.maskField instanceof JTextComponent) {
            // Cursor an den Textanfang setzen
            ((JTextComponent) this.maskField).setCaretPosition(0);
        } else if (this.isTableModus()) {
            this.myTable.requestFocusInWindow();
        }

        // Listeners are removed and state is cleared only on success (cancel removes listeners
        // itself), so after a failed check the form editor keeps its state for another try.
        if (checkPassed) {

            this.removeListeners();
            this.reset();
        }

        // Null after success or cancel; otherwise the editor read at entry stays registered.
        EditorControl.setCurrent(current);

        return checkPassed;
    }

    /**
     * Gives the dialog the stored model value and the raw new input for comparison; returns the
     * JOptionPane option that stopCellEditing tests.
     */
    protected int showErr(final String errMsg, final Component component) {
        final Object oldValue = this.myModel.getValueAt(this.myRow, this.myColumn);
        return Editors.showErr(component, errMsg, this.myTable, this.myRow, this.myColumn, oldValue, this.getNewValue(), this.largeText);
    }

    protected abstract void removeListeners();

    @Override
    public void setEditing(final boolean tf) {
        // Does nothing before a model is set or after reset has cleared it.
        if (this.myModel != null) {
            this.myModel.setEditing(tf, true);
        }
    }

    @Override
    public Object getCellEditorValue() {
        return this.myValue;
    }

    @Override
    public int getEditingRow() {
        return this.myRow;
    }

    @Override
    public void setMultipleEdit(final boolean tf) {
        this.isMultipleEditMode = tf;
    }

    /**
     * Only acts in table mode; index conversion returns -1 for rows filtered out or columns hidden
     * from the view, and those selections are skipped.
     */
    protected void selectCell() {

        if (!this.isTableModus()) {
            return;
        }

        this.myTable.requestFocusInWindow();

        int r = this.myTable.convertRowIndexToView(this.myRow);
        if (r != -1) {
            JTables.selectViewRowOf(this.myTable, r);
        }

        r = this.myTable.convertColumnIndexToView(this.myColumn);
        if (r != -1) {
            this.myTable.setColumnSelectionInterval(r, r);
        }
    }

    @Override
    public boolean skipNotification() {
        return false;
    }

    /**
     * Row, column, table and mode flags are kept; they are overwritten by the next
     * getMaskCellEditorComponent call.
     */
    private void reset() {
        this.maskField = null;
        this.myViewModel = null;
        this.myModel = null;
        this.myValue = null;
        this.myComponent = null;
    }

    @Override
    public void setSelectMode() {
        this.isSelectMode = true;
    }

    /**
     * Simuliert einen Maus-Doppelklick.
     */
    protected static final class EditorMouseEvent extends MouseEvent {

        private static final long serialVersionUID = 1L;

        private static final int DOUBLE_CLICK = 2;

        /**
         * Click count 2 equals CLICK_COUNT, so isCellEditable accepts this event when editNext
         * calls editCellAt; id, time, modifiers and coordinates are all 0.
         */
        protected EditorMouseEvent(final Component component) {
            super(component, 0, 0, 0, 0, 0, DOUBLE_CLICK, false);
        }
    }
}
