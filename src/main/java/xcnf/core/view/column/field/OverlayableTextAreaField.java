/*
 * Builds a multi-line text column field around a text area that keeps its caret position when its
 * text is replaced and repaints its overlay whenever it repaints. The superclass wraps that area
 * in an overlay editor, and the result is placed in a scroll pane. The scroll pane is what the
 * field hands out as its component, so it forwards focus, mouse and focus listeners, colours and
 * the enabled state to the viewport's view. The `append` flag decides whether multiple-edit
 * modifiers are offered.
 */
package xcnf.core.view.column.field;

import com.jidesoft.swing.OverlayableUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xcnf.core.swing.XJTextArea;
import xcnf.core.view.column.Modifier;

/**
 * A column field implementation that basically reuses {@link OverlayableTextComponentField} but is
 * intended for multi-line text input.
 */
public final class OverlayableTextAreaField extends OverlayableTextComponentField<JTextArea> {

    /**
     * Overlayable text area.
     */
    private static final class OverlayableTextArea extends XJTextArea {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor.
         * 
         * @param pRows The argument for text area's row/col constructor argument.
         * @param pWrap whether lines are wrapped at word boundaries
         * 
         * @see JTextArea#JTextArea(int, int)
         */
        public OverlayableTextArea(final int pRows, final boolean pWrap) {
            // Only the row count comes from the caller; the column count is fixed at 1.
            super(pRows, 1);
            // One flag drives both settings, so lines either do not wrap or wrap at word
            // boundaries.
            this.setLineWrap(pWrap);
            this.setWrapStyleWord(pWrap);
        }

        @Override
        public void setText(final String pText) {
            // The caret is kept only if it still lies inside the new text. For example, a caret at
            // 5 survives new text of length 10. It is reset to 0 for text of length 3, for text of
            // length 5, or for null.
            final int cp = this.getCaretPosition();
            super.setText(pText);
            this.setCaretPosition((pText != null && cp < pText.length()) ? cp : 0);
        }

        @Override
        public void repaint(final long time, final int x, final int y, final int width, final int height) {
            super.repaint(time, x, y, width, height);
            // Repainting the overlay as well keeps the overlay drawn over the area after each
            // repaint.
            OverlayableUtils.repaintOverlayable(this);
        }
    }

    /**
     * Scroll pane that forwards focus, listener, color and enabled handling to the viewport's view.
     */
    private static final class ForwardingScrollPane extends JScrollPane {

        private static final long serialVersionUID = 1L;

        /**
         * Constructs a new instance showing the given component.
         * 
         * @see JScrollPane#JScrollPane(Component)
         */
        public ForwardingScrollPane(final Component pComponent) {
            super(pComponent);
        }

        @Override
        public void requestFocus() {
            // Focus requests go to the view, so the text area gets the focus instead of the scroll
            // pane.
            this.getViewport().getView().requestFocus();
        }

        @Override
        public boolean requestFocusInWindow() {
            return this.getViewport().getView().requestFocusInWindow();
        }

        @Override
        public boolean hasFocus() {
            return this.getViewport().getView().hasFocus();
        }

        @Override
        public void transferFocusUpCycle() {
            this.getViewport().getView().transferFocusUpCycle();

        }

        @Override
        public synchronized void addMouseListener(final MouseListener pL) {
            // A listener is registered on both the viewport and the view, so clicks on the
            // viewport area outside the text also reach it; removal mirrors this.
            this.getViewport().addMouseListener(pL);
            this.getViewport().getView().addMouseListener(pL);
        }

        @Override
        public synchronized void removeMouseListener(final MouseListener pL) {
            this.getViewport().removeMouseListener(pL);
            this.getViewport().getView().removeMouseListener(pL);
        }

        @Override
        public synchronized void addFocusListener(final FocusListener pL) {
            // Focus listeners go only on the view, because focus itself is forwarded there.
            this.getViewport().getView().addFocusListener(pL);
        }

        @Override
        public synchronized void removeFocusListener(final FocusListener pL) {
            this.getViewport().getView().removeFocusListener(pL);
        }

        @Override
        public void setBackground(final Color pBg) {
            // The viewport is coloured too, so any area not covered by the view matches. The view
            // is checked for null before it is coloured.
            this.getViewport().setBackground(pBg);
            if (this.getViewport().getView() != null) {
                this.getViewport().getView().setBackground(pBg);
            }
        }

        @Override
        public Color getBackground() {
            // Without a view, the scroll pane's own background is reported.
            final Color result = this.getViewport().getView() != null ? this.getViewport().getView().getBackground() : super
                    .getBackground();
            return result;
        }

        @Override
        public void setForeground(final Color pFg) {
            // With no view, the foreground is dropped rather than stored.
            if (this.getViewport().getView() != null) {
                this.getViewport().getView().setForeground(pFg);
            }
        }

        @Override
        public Color getForeground() {
            final Color result = this.getViewport().getView() != null ? this.getViewport().getView().getForeground() : super
                    .getForeground();
            return result;
        }

        @Override
        public void setEnabled(final boolean pEnabled) {
            // Unlike the colour methods, the enabled state has no null check and needs a view to
            // exist.
            this.getViewport().getView().setEnabled(pEnabled);
        }

        @Override
        public boolean isEnabled() {
            return this.getViewport().getView().isEnabled();
        }
    }

    /**
     * The internal scroll pane component.
     */
    private final JScrollPane    scrollPane;

    /**
     * Whether the appending/inserting modifiers are offered by {@link #getMultipleEditModifiers()}.
     */
    private final boolean    append;

    /** Constructor. */
    public OverlayableTextAreaField() {
        // Defaults are 10 rows, word wrapping and the appending/inserting modifiers offered.
        this(10, true, true);
    }

    public OverlayableTextAreaField(final int rows, final boolean wrap, final boolean append) {
        super(new TextComponentEditorOverlayable<>(new OverlayableTextArea(rows, wrap), new JLabel(""), 4));
        this.append = append;
        // The scroll pane can only be built after the superclass constructor has stored the
        // overlay component it shows.
        this.scrollPane = new ForwardingScrollPane(this.overlayableTextComponent);
    }

    /** @see xcnf.core.view.column.field.OverlayableTextComponentField#getComponent() */
    @Override
    public JComponent getComponent() {
        // Callers receive the forwarding scroll pane, not the text area itself.
        return this.scrollPane;
    }

    /**
     * @see xcnf.core.view.column.field.Field#getMultipleEditModifiers()
     */
    @Override
    public Modifier[] getMultipleEditModifiers() {
        // A new array is built on each call; when `append` is false it is empty, so no
        // multiple-edit modifier is offered.
        return this.append ? new Modifier[] {Modifier.REPLACE, Modifier.APPEND_AFTER, Modifier.INSERT_BEFORE} : new Modifier[0];
    }

}
