/*
 * Displays one cell of a DataModel as read-only text inside a panel, with a combo-style arrow
 * button on the east side, and runs an Editor session for that cell. The cell is chosen by
 * setModel (column) and loadValue (row), and those two calls must come before anything that reads
 * the model. An edit session starts from a mouse release, the arrow button or a focus gain. It
 * registers this field as the editor's CellEditorListener, and editingStopped or editingCanceled
 * then writes the result back and reloads the text. In select mode the same column's rows 0 to 3
 * hold the filter value, its enabled flag, its negation and its Modifier.
 */
package xcnf.core.view.column.field;

import com.google.common.base.MoreObjects;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.swing.JTextComponents;
import xcnf.core.swing.SwingUtilities;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

/**
 * <p>
 * Generalized field editing a {@link Keylist}.
 *
 *
 */
public class KeylistField extends JPanel implements MaskField, MouseListener, CellEditorListener, FocusListener {

    /**
     * Serial version UID for serialization.
     *
     * @see Serializable
     */
    private static final long serialVersionUID = 1L;
    /**
     * Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(KeylistField.class);
    /**
     * Label used to measure the width of the rendered value for the tooltip.
     */
    private static final JLabel SIZE_LABEL = new JLabel();
    /** Field containing value. */
    private JTextField textField;
    /** Button activating edit mode. */
    private JButton arrowButton;
    /**
     * Linked toggle button set through setButton; doEdit clicks it when it is not selected, and
     * setMode writes the enabled flag to model row 1 only when this button exists and multiple
     * edit is on.
     */
    private AbstractButton myButton;
    /**
     * true if multiple edit is active
     */
    private boolean myMEdit;// multiple edit
    /**
     * true if selecting mode is activated
     */
    protected boolean mySelectMode;
    /**
     * The {@link DataModel} of this field.
     */
    private DataModel myModel;
    /** Column where the data resides. */
    protected int myColumn;
    /** Row where the data resides. */
    protected int myRow;
    /**
     * Null until setEditor is called; while it is null, loadValue leaves the text field and the
     * arrow button disabled and the mouse and focus paths start no edit.
     */
    protected Editor myEditor;
    /**
     * true if actually editing
     */
    protected boolean isEditing;
    /**
     * Set when the mouse is pressed with CTRL held in select mode.
     */
    protected boolean ignore;
    /**
     * Color to display when editing.
     */
    protected Color myEditColor = XCNFSettings.getInstance().getEditColor();
    /**
     * Clicked state restored after each arrow button action.
     */
    protected boolean myMouseClicked = true;
    /**
     * Clicked state passed to a {@link KeylistEditor} when editing starts.
     */
    protected boolean myClicked = true;

    /**
     * Constructor.
     */
    public KeylistField() {
        super(new BorderLayout());
        // init runs inside this constructor, so overrides of createTextField and createArrowButton
        // run before any subclass constructor body.
        init();
    }

    public final JTextField getTextField() {
        return textField;
    }

    protected final JButton getArrowButton() {
        return arrowButton;
    }

    /**
     * While a session is open, the arrow only toggles a KeylistEditor's state. Otherwise it
     * simulates a mouse release with myClicked forced to true, then resets myClicked to
     * myMouseClicked. With myMouseClicked false, the arrow opens the editor as clicked while a
     * later plain mouse release passes false.
     */
    protected ActionListener makeArrowActionListener() {
        return event -> {
            if (isEditing) {
                Editor editor = myEditor;
                if (editor instanceof KeylistEditor<?>) {
                    ((KeylistEditor<?>) editor).changeState();
                }
            } else {
                myClicked = true;
                // A null event skips the CTRL-in-select-mode check at the top of mouseReleased.
                mouseReleased(null);
                myClicked = myMouseClicked;
            }
        };
    }

    private void init() {
        textField = createTextField();
        arrowButton = createArrowButton();
        arrowButton.addActionListener(makeArrowActionListener());
        // The button stays disabled until setEditor, or until loadValue finds an editor and an
        // editable cell.
        arrowButton.setEnabled(false);

        setBorder(XCNFSettings.getInstance().getFieldBorder());
        Insets margin = textField.getMargin();
        // The panel carries the field border, and the text field gets an empty border of its own
        // margin size, so only one border shows while the text keeps its padding.
        textField.setBorder(BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right));
        add(textField, BorderLayout.CENTER);
        add(arrowButton, BorderLayout.EAST);

        // The override of setBackground passes this color on to the text field and the arrow
        // button, which exist by now.
        setBackground(XCNFSettings.getInstance().getDisabledColor());

        textField.addMouseListener(this);
        textField.addFocusListener(this);
    }

    /**
     * Create the text field.
     *
     * @return the text field
     */
    protected JTextField createTextField() {
        // Starts disabled; loadValue and setMode enable it again.
        JTextField field = new ToolTipTextField(this);
        field.setEnabled(false);
        return field;
    }

    /**
     * Create the arrow button.
     *
     * @return the arrow button.
     */
    protected JButton createArrowButton() {
        return SwingUtilities.createComboBoxArrowButton(SwingConstants.SOUTH);
    }

    @Override
    public String getToolTipText(MouseEvent evt) {
        // The row and column are checked against the model size, because myRow can still point
        // past the end after the model shrinks.
        if (textField.isEnabled() && myModel != null && myRow < myModel.getRowCount()
                && myColumn < myModel.getColumnCount()) {
            EditDesc editDesc = myModel.getEditDesc(myColumn);
            Object value = myModel.getValueAt(myRow, myColumn);
            String tip = editDesc.getRenderedValue(myModel, myRow, value);
            // SIZE_LABEL is one static label shared by every instance and is used only to measure
            // the rendered text.
            SIZE_LABEL.setText(tip);
            SIZE_LABEL.setFont(getFont());
            Dimension dim = SIZE_LABEL.getPreferredSize();
            Dimension myDim = textField.getSize();
            // The full value is returned only when it does not fit: a field 100 pixels wide and
            // text 98 wide gives 100 < 104, so the tooltip shows.
            if (myDim.width < dim.width + 6) {
                return tip;
            }
        }
        // Holding CTRL falls back to the component's regular tooltip; otherwise no tooltip
        // appears.
        return evt.isControlDown() ? super.getToolTipText(evt) : null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the text field changes state; the panel and the arrow button stay as they are.
        textField.setEnabled(enabled);
    }

    @Override
    public void setModel(DataModel model, int columnIndex) {
        myModel = model;
        myColumn = columnIndex;
        // Must be called before loadValue, adjustSize and the select-mode accessors, which all
        // read myModel and myColumn.
        textField.setHorizontalAlignment(myModel.getEditDesc(myColumn).maskAlignToSwing());
    }

    /**
     * Fit the size of the keylist field to its content.
     */
    public void adjustSize() {
        // Before setModel there is nothing to measure, so the size is left unchanged.
        if (myModel == null) {
            return;
        }
        EditDesc editDesc = myModel.getEditDesc(myColumn);
        if (editDesc instanceof ColumnDescKeylist<?, ?>) {
            FontMetrics fontMetrics = getFontMetrics(getFont());
            ColumnDescKeylist<?, ?> columnDescKeylist = (ColumnDescKeylist<?, ?>) editDesc;
            // Four pixels of slack plus the arrow width; with a 16-pixel arrow and a longest item
            // 80 pixels wide, the result is 100.
            int border = 4 + arrowButton.getPreferredSize().width;
            Keylist<?, ?> keylist = columnDescKeylist.getKeylist();
            int valueIndex = keylist.getValueIndex();
            ViewModel baseViewModel = keylist.getBaseModel();
            int count = baseViewModel.getRowCount();
            // The width starts from the current preferred width, so repeated calls can only widen
            // the field, never shrink it.
            int width = (int) getPreferredSize().getWidth();
            for (int row = 0; row < count; row++) {
                Object item = baseViewModel.getValueAt(row, valueIndex);
                // Null items are skipped, and only the keylist's value column of every base-model
                // row is measured.
                if (item != null) {
                    width = Math.max(width, fontMetrics.stringWidth(item.toString()) + border);
                }
            }
            Dimension newSize = new Dimension(width, getPreferredSize().height);
            // Both the preferred and the maximum size are set, so layouts cannot stretch the field
            // past the widest item.
            setPreferredSize(newSize);
            setMaximumSize(newSize);
        }
    }

    @Override
    public void setSelectDialogPanel(SelectDialogPanel dialogPanel) {
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        mySelectMode = selectMode;
    }

    @Override
    public boolean isSelectMode() {
        return mySelectMode;
    }

    @Override
    public void setColor(Color color) {
        // While a session is open, the edit color wins over the requested color.
        setBackground(isEditing ? myEditColor : color);
    }

    @Override
    public void setEditColor(Color color) {
        myEditColor = color;
    }

    /**
     * Set the background of the panel itself, bypassing the override applied to the child components.
     *
     * @param color
     *            the color of this component
     */
    public void setBg(Color color) {
        // Calls the JPanel implementation directly, so the children keep their own backgrounds.
        super.setBackground(color);
    }

    @Override
    public void setBackground(Color background) {
        super.setBackground(background);
        // The super constructor can run before init has created the children, hence the null
        // checks.
        if (textField != null) {
            textField.setBackground(background);
        }
        if (arrowButton != null) {
            arrowButton.setBackground(background);
        }
    }

    @Override
    public Color getBackground() {
        // Reports the text field's color, because that is what the user sees.
        return textField != null ? textField.getBackground() : super.getBackground();
    }

    @Override
    public void setForeground(Color foreground) {
        if (textField != null) {
            textField.setForeground(foreground);
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public int getLines() {
        return 1;
    }

    @Override
    public void loadValue(int row) {
        logger.trace("{} about to load value of row {} ...", this, row);
        // The field is re-enabled only when an editor exists, which undoes clearValue for editable
        // masks.
        if ((!textField.isEnabled()) && (myEditor != null)) {
            textField.setEnabled(true);
        }
        boolean editable = myModel.isCellEditable(row, myColumn);
        // myRow must be set before loadVal, which reads it.
        myRow = row;
        Object value = loadVal();
        XCNFSettings settings = XCNFSettings.getInstance();
        Color foreground = editable ? settings.getEditableColor() : settings.getReadonlyColor();
        textField.setEditable(editable);
        textField.setForeground(foreground);
        // The model's per-row foreground applies only outside a session; editingStopped clears
        // isEditing before reloading so that this color is applied again.
        if (!isEditing) {
            Optional<Color> optionalForegroundColor = myModel.getForegroundColor(row, myColumn);
            if (optionalForegroundColor.isPresent()) {
                textField.setForeground(optionalForegroundColor.get());
            }
        }
        setBackgroundForValue(value);
        if (myEditor != null) {
            // The arrow follows the cell's editability, narrowing the unconditional enable done in
            // setEditor.
            arrowButton.setEnabled(editable);
        }
    }

    @Override
    public boolean isEditable() {
        // Editability is read from the arrow button, which loadValue syncs with isCellEditable.
        return arrowButton.isEnabled();
    }

    protected Object loadVal() {
        // The caret position is captured before setText replaces the text and is restored
        // afterwards through JTextComponents.
        int pos = textField.getCaretPosition();
        Object value = myModel.getValueAt(myRow, myColumn);
        String text = myModel.getEditDesc(myColumn).getRenderedValue(myModel, myRow, value);
        textField.setText(text);
        JTextComponents.setCaretPosition(textField, pos);
        return value;
    }

    @Override
    public void clearValue() {
        // Leaves the field disabled, with the disabled color.
        textField.setText(null);
        textField.setBackground(XCNFSettings.getInstance().getDisabledColor());
        textField.setEnabled(false);
    }

    @Override
    public void addMaskFieldMouseListener(MouseListener listener) {
        textField.addMouseListener(listener);
    }

    @Override
    public void setEditor(Editor<?> editor) {
        logger.trace("{} set editor: {}", this, editor);
        myEditor = editor;
        // editOnClick is asked with the current select mode, so setSelectMode must come first. The
        // text stays typeable only for editors that do not open on click.
        textField.setEditable(!myEditor.editOnClick(mySelectMode));
        arrowButton.setEnabled(true);
    }

    @Override
    public int getColumn() {
        return myColumn;
    }

    @Override
    public int getRow() {
        return myRow;
    }

    @Override
    public final DataModel getDataModel() {
        return myModel;
    }

    @Override
    public Selector getSelector() {
        // The column's EditDesc also serves as the Selector.
        return myModel.getEditDesc(myColumn);
    }

    @Override
    public void setButton(AbstractButton button) {
        logger.trace("{} set button: {}", this, button);
        myButton = button;
    }

    protected void reloadMode() {
        // Rows 1 to 3 must hold non-null values of these types, since setMode takes primitive
        // booleans and unboxing a null throws a NullPointerException.
        Boolean enabled = (Boolean) myModel.getValueAt(1, myColumn);
        Boolean negated = (Boolean) myModel.getValueAt(2, myColumn);
        Modifier modifier = (Modifier) myModel.getValueAt(3, myColumn);
        setMode(enabled, negated, modifier);
    }

    @Override
    public Object getXValue() {
        return myModel.getValueAt(0, myColumn);
    }

    @Override
    public void setXValue(Object value) {
        myModel.setValueAt(value, 0, myColumn);
    }

    @Override
    public boolean isXEnabled() {
        return (boolean) myModel.getValueAt(1, myColumn);
    }

    @Override
    public boolean isXNegated() {
        // Outside select mode, negation is always reported as false, whatever row 2 holds.
        return mySelectMode && ((boolean) myModel.getValueAt(2, myColumn));
    }

    @Override
    public Modifier getXModifier() {
        // Outside select mode, the modifier is always reported as NONE.
        return mySelectMode ? (Modifier) myModel.getValueAt(3, myColumn) : Modifier.NONE;
    }

    @Override
    public void setMode(boolean enabled, boolean negated, Modifier modifier) {
        logger.trace("{} set mode: enabled={}, negated={}, modifier={}", this, enabled, negated, modifier);
        // An enabled mask turns on the text field. The enabled color is applied only when an
        // editor exists, and only outside a session, since setColor keeps the edit color while
        // editing.
        if (enabled) {
            if (!textField.isEnabled()) {
                textField.setEnabled(true);
            }
            if (myEditor != null) {
                setColor(XCNFSettings.getInstance().getEnabledColor());
            }
            if (myButton != null && myMEdit) {
                myModel.setValueAt(Boolean.TRUE, 1, myColumn);
                // reinitialize selected value
                Object value = myModel.getValueAt(0, myColumn);
                // Writing row 0's value back onto itself fires the model's change handling for the
                // selected value again.
                myModel.setValueAt(value, 0, myColumn);
            }
        } else {
            setColor(XCNFSettings.getInstance().getDisabledColor());
            if (myButton != null && myMEdit) {
                myModel.setValueAt(Boolean.FALSE, 1, myColumn);
            }
        }
        // Negation and modifier are stored only in select mode; otherwise those arguments are
        // ignored.
        if (mySelectMode) {
            myModel.setValueAt(negated, 2, myColumn);
            myModel.setValueAt(modifier, 3, myColumn);
        }
    }

    @Override
    public void setMultipleEdit(boolean mEdit) {
        myMEdit = mEdit;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Mouse presses are always real events, but the check keeps a direct call with null
        // harmless.
        if (event == null) {
            return;
        }
        logger.trace("{} mouse pressed: {}", this, event);
        if (event.isAltDown() && event.isShiftDown()) {
            // ALT+SHIFT shows the column through AbstractMaskField and then moves the focus out of
            // the current focus cycle.
            AbstractMaskField.showColumn(myModel, myColumn);
            transferFocusUpCycle();
        }
        // In select mode, CTRL moves the focus away and records the press in ignore.
        if (mySelectMode && event.isControlDown()) {
            transferFocusUpCycle();
            ignore = true;
        }
    }

    /**
     * Start editing when the mouse is released over the field, or when called with a null event by the arrow
     * button. In select mode, a release with CTRL held only moves the focus away.
     */
    @Override
    public void mouseReleased(MouseEvent event) {
        logger.trace("{} mouse released: {}", this, event);
        if (mySelectMode && event != null && event.isControlDown()) {
            transferFocusUpCycle();
            return;
        }
        // Without an editor, a release does nothing.
        if (myEditor == null) {
            return;
        }
        if (textField.isEnabled() && myModel.isCellEditable(myRow, myColumn)) {
            // Editors that do not edit on click are opened only through focus, via
            // activateEditMode.
            if (!myEditor.editOnClick(mySelectMode)) {
                return;
            }
            // stopEditing is consulted only when no session is open here. When it returns false,
            // another editor refused to stop, so no session starts.
            if (isEditing || !EditorControl.stopEditing()) {
                return;
            }
            if (myRow != -1 && myColumn != -1) {
                // The flag is set before doEdit, so the focus request inside doEdit reaches
                // edit(), which sees isEditing and does not open a second session.
                isEditing = true;
                textField.setBackground(myEditColor);
                // A KeylistEditor receives myClicked, which is true for arrow-button starts and
                // myMouseClicked for plain releases.
                if (myEditor instanceof KeylistEditor<?>) {
                    ((KeylistEditor<?>) myEditor).setClicked(myClicked);
                }
                doEdit();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    /**
     * Activate edit mode when the focus comes from another component.
     */
    @Override
    public void focusGained(FocusEvent event) {
        logger.trace("{} gained focus: event={}", this, event);
        // The logged value is true when a linked button exists and is not selected.
        logger.trace("Button selected: {}", myButton != null && !myButton.isSelected());
        // When the event names no opposite component, editing is not started.
        if (event.getOppositeComponent() == null) {
            return;
        }
        activateEditMode();
    }

    /**
     * Activate the edit mode of this component.
     */
    protected final void activateEditMode() {
        // A row or column of -1 means no cell is bound, so nothing starts.
        if ((myEditor != null) && (myModel != null) && (myRow != -1) && (myColumn != -1)) {
            // An open session skips stopEditing. edit() then returns early, so only the background
            // is repainted.
            if ((isEditing || EditorControl.stopEditing()) && myModel.isCellEditable(myRow, myColumn)) {
                textField.setBackground(myEditColor);
                edit();
            }
        }
    }

    @Override
    public void focusLost(FocusEvent event) {
        // The background is recomputed from the stored value, replacing the edit color set when
        // editing began.
        if ((myModel != null) && (myRow != -1) && (myColumn != -1)) {
            setBackgroundForValue(myModel.getValueAt(myRow, myColumn));
        }
    }

    /**
     * Do edit.
     */
    protected void edit() {
        // The focus path always tells a KeylistEditor that it was not clicked, unlike the mouse
        // path.
        if ((!isEditing) && (myRow != -1) && (myColumn != -1)) {
            logger.trace("{} effectively edit.", this);
            isEditing = true;
            if (myEditor instanceof KeylistEditor<?>) {
                ((KeylistEditor<?>) myEditor).setClicked(false);
            }
            doEdit();
        }
    }

    /**
     * Do edit.
     */
    protected void doEdit() {
        logger.trace("{} do edit.", this);
        // The linked button is selected first, and the focus is then asked back for the text
        // field.
        if (myButton != null && !myButton.isSelected()) {
            logger.trace("(myButton != null) && (!myButton.isSelected())");
            myButton.doClick();
            textField.requestFocusInWindow();
        }
        myEditor.setMultipleEdit(myMEdit);
        // The editor is built for the current cell with this field as its host. The returned
        // component is not used here.
        myEditor.getMaskCellEditorComponent(myModel, myModel.getValueAt(myRow, myColumn), mySelectMode, myRow, myColumn,
                this);
        // Each session adds this listener once, and editingStopped and editingCanceled remove it
        // again.
        myEditor.addCellEditorListener(this);
        myEditor.shouldSelectCell((EventObject) null);
    }

    /**
     * Receives notification that an editing session has been canceled.
     *
     * @param event
     *            the event containing the editing session
     */
    @Override
    public void editingCanceled(ChangeEvent event) {
        logger.trace("{} editing canceled: {}", this, event);
        // The model is left untouched, so loadValue shows the stored value again.
        myEditor.removeCellEditorListener(this);
        isEditing = false;
        loadValue(myRow);
        editingCanceledHook();
    }

    /**
     * Hook called when the edit mode is canceled.
     */
    protected void editingCanceledHook() {
    }

    /**
     * Receives notification that an editing session have been stopped.
     *
     * @param event
     *            the event containing the editing session
     */
    @Override
    public void editingStopped(ChangeEvent event) {
        logger.trace("{} editing stopped: {}", this, event);
        // The value is read before the listener is removed and before the model is written.
        Object value = myEditor.getCellEditorValue();
        myEditor.removeCellEditorListener(this);
        myModel.setValueAt(value, myRow, myColumn);
        // The flag is cleared before loadValue, so the model's foreground color is reapplied.
        isEditing = false;
        loadValue(myRow);
        editingStoppedHook();
    }

    /**
     * Hook called when editing is stopped.
     */
    protected void editingStoppedHook() {
    }

    @Override
    public void setFocus() {
        // The request targets the text field, not the panel.
        MaskField.requestEditFocusFor(textField);
    }

    @Override
    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Used by the trace logging, which prints the editing and click flags.
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(this)
                .add("isEditing", isEditing)
                .add("ignore", ignore)
                .add("myMouseClicked", myMouseClicked)
                .add("myClicked", myClicked)
                .toString();
        // @formatter:on
    }
}
