/*
 * Wraps a fixed component that carries no cell value, such as a label or a decoration in a form.
 * Every value, editing and event hook is a final no-op. isEditable returns false, isEmpty returns
 * false, and getXValue returns null. Only the inherited init, model binding, colour and mode
 * handling still act.
 */
package xcnf.core.view.column.field;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import xcnf.core.view.column.editor.Editor;

public abstract class AbstractEmptyMaskField<T extends JComponent> extends AbstractMaskField {

    private final T field;

    protected AbstractEmptyMaskField(T field) {
        this.field = field;
    }

    @Override
    public final T getComponent() {
        return field;
    }

    /**
     * Because loadValue and setEditor do nothing, no step in the base class re-enables the
     * component after init has disabled it.
     */
    @Override
    public final void loadValue(int row) {
        // not required
    }

    @Override
    public final boolean isEditable() {
        return false;
    }

    @Override
    public final boolean isEmpty(int row) {
        // not required
        return false;
    }

    @Override
    public final void clearValue() {
        // not required
    }

    @Override
    public final void addMaskFieldMouseListener(MouseListener mouseListener) {
        // not required
    }

    @Override
    public final void setEditor(Editor editor) {
        // not required
    }

    @Override
    protected final void onMousePressed(MouseEvent e) {
        // not required
    }

    @Override
    protected final void onFocusGained(FocusEvent e) {
        // not required
    }

    @Override
    protected final void onFocusLost(FocusEvent e) {
        // not required
    }

    @Override
    public final void doEdit() {
        // not required
    }

    @Override
    public final Object getXValue() {
        // not required
        return null;
    }

    @Override
    public final void setXValue(Object value) {
        // not required
    }

    @Override
    protected final void setEditable(boolean editable) {
        // not required
    }

    // not required
    @Override
    protected final void updateComponent(Object value) {
    }

}
