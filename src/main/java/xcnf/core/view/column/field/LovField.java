package xcnf.core.view.column.field;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.swing.SwingUtilities;
import xcnf.core.view.column.editor.EditorControl;

/**
 * <p>
 * KeylistField driven by the keyboard and the arrow button.
 *
 *
 */
public class LovField extends KeylistField {

    /**
     * Serial version UID for serialization.
     *
     * @see Serializable
     */
    private static final long serialVersionUID = 1L;
    /**
     * Owner window.
     */
    private Window owner;

    public LovField() {
        super();
        getTextField().addKeyListener(getKeyListener());
    }

    public final Window getOwner() {
        return owner;
    }

    public final void setOwner(Window owner) {
        this.owner = owner;
    }

    protected final KeyListener getKeyListener() {
        return new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent event) {
                processKey(event);
            }
        };
    }

    /**
     * Process key event received by the text area.
     *
     * @param event
     *            the key event
     */
    protected void processKey(KeyEvent event) {
        // Other keys are left to the text field.
        switch (event.getKeyCode()) {
        // enter => valid
            case KeyEvent.VK_ENTER:
                event.consume();
                // Enter moves the focus out, notifies listeners with true and reloads the shown
                // value.
                getTextField().transferFocusUpCycle();
                EditorControl.notifyListeners(true);
                loadValue(myRow);
                break;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_DOWN:
                event.consume();
                // Right and down open the editor as an arrow click would, with a null event.
                mouseReleased(null);
                break;
        }
    }

    @Override
    protected JButton createArrowButton() {
        return SwingUtilities.createComboBoxArrowButton(SwingConstants.EAST);
    }

    @Override
    public void addMaskFieldMouseListener(MouseListener listener) {
        getComponent().addMouseListener(listener);
    }

    /**
     * Editing does not start when the field gains focus.
     */
    @Override
    protected void edit() {
    }

    @Override
    public void focusLost(FocusEvent event) {
        super.focusLost(event);
        // The text becomes editable again once focus leaves.
        getTextField().setEditable(true);
    }

    @Override
    public void focusGained(FocusEvent event) {
        super.focusGained(event);
        enableEditColorButDisableField();
    }

    /*
     * Shows a wait cursor while the editor is opened.
     */
    @Override
    public void doEdit()

    {
        // The default cursor is restored only after doEdit returns normally; an exception leaves
        // the wait cursor.
        Cursors.setWaitCursor(getTextField());
        super.doEdit();
        Cursors.setDefaultCursor(getTextField());
    }

    /**
     * Make the text read-only and set the background to the not-null color, the mask color or the enabled color.
     *
     */
    private void enableEditColorButDisableField() {
        getTextField().setEditable(false);
        // A value needing the not-null color takes precedence; otherwise the mask color, falling
        // back to the enabled color when it is null.
        setBackground(requireNotNullColor(getDataModel().getValueAt(myRow, myColumn), mySelectMode)
                ? XCNFSettings.getInstance().getNotNullColor()
                : Objects.requireNonNullElseGet(getDataModel().getMaskColor(myRow, myColumn),
                        () -> XCNFSettings.getInstance().getEnabledColor()));
    }

    @Override
    protected void editingStoppedHook() {
        enableEditColorButDisableField();
    }

    @Override
    protected void editingCanceledHook() {
        enableEditColorButDisableField();
    }
}
