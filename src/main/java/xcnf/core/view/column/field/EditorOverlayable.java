/*
 * Wraps an editor component of type T in a JIDE overlay panel and forwards listener registration,
 * colors, focus and enabled state to that wrapped component. Callers that treat the overlay as the
 * editor therefore affect the editor itself rather than the surrounding panel. The overlay
 * component is only placed at the given location, and none of the forwarded calls reach it.
 */
package xcnf.core.view.column.field;

import com.jidesoft.swing.DefaultOverlayable;

import java.awt.Color;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class EditorOverlayable<T extends JComponent> extends DefaultOverlayable {
    private static final long serialVersionUID = 1L;

    public EditorOverlayable(final T actualComponent, final JComponent overlayComponent, final int overlayLocation) {
        super(actualComponent, overlayComponent, overlayLocation);
    }

    /**
     * The cast is unchecked but holds as long as the superclass returns the component passed to
     * the constructor, which is typed T.
     */
    @SuppressWarnings("unchecked")
	@Override
	public T getActualComponent() {
        return (T) super.getActualComponent();
    }

    /**
     * Listeners go onto the wrapped component, not the overlay panel, so they see mouse and focus
     * activity on the editor itself.
     */
    @Override
    public synchronized void addMouseListener(MouseListener listener) {
        getActualComponent().addMouseListener(listener);
    }

    @Override
    public synchronized void removeMouseListener(MouseListener listener) {
        getActualComponent().removeMouseListener(listener);
    }

    @Override
    public synchronized void addFocusListener(FocusListener listener) {
        getActualComponent().addFocusListener(listener);
    }

    @Override
    public synchronized void removeFocusListener(FocusListener listener) {
        getActualComponent().removeFocusListener(listener);
    }

    /**
     * The color setters do nothing while no actual component is set, and the color getters then
     * fall back to the panel's own color.
     */
    @Override
    public void setBackground(Color background) {
        if (getActualComponent() != null) {
            getActualComponent().setBackground(background);
        }
    }

    @Override
    public Color getBackground() {
        return getActualComponent() != null ? getActualComponent().getBackground() : super.getBackground();
    }

    @Override
    public void setForeground(Color foreground) {
        if (getActualComponent() != null) {
            getActualComponent().setForeground(foreground);
        }
    }

    @Override
    public Color getForeground() {
        return getActualComponent() != null ? getActualComponent().getForeground() : super.getForeground();
    }

    /**
     * Unlike the color methods, these focus and enabled methods assume an actual component is
     * present.
     */
    @Override
    public boolean requestFocusInWindow() {
        return getActualComponent().requestFocusInWindow();
    }

    @Override
    public void requestFocus() {
        getActualComponent().requestFocus();
    }

    @Override
    public boolean hasFocus() {
        return getActualComponent().hasFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        getActualComponent().setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return getActualComponent().isEnabled();
    }
}
