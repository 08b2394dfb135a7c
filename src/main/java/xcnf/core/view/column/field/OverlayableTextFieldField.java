package xcnf.core.view.column.field;

import com.jidesoft.swing.OverlayableUtils;

import javax.swing.JLabel;

import xcnf.core.swing.XJTextField;
import xcnf.core.view.column.Modifier;

/**
 * Single-line text column field with overlay support.
 */
public class OverlayableTextFieldField extends OverlayableTextComponentField<XJTextField> {
    /**
     * The supported multiple edit modifiers.
     */
    private final Modifier[] multipleEditModifiers;
    
    /**
     * Constructor.
     */
    public OverlayableTextFieldField() {
        // An empty array means no multiple-edit modifiers are offered.
        this(new Modifier[0]);
    }
    
    /**
     * Constructor.
     * 
     * @param modifiers the multiple edit modifiers to support
     */
    public OverlayableTextFieldField(final Modifier[] modifiers) {
        super(new TextComponentEditorOverlayable<>(new XJTextField() {
            private static final long serialVersionUID = 1L;
            
            /** Moves the caret to the start after setting the text. */
            @Override
            public void setText(final String text) {
                super.setText(text);
                // After every set the caret goes back to the start, so long values show their
                // beginning.
                this.setCaretPosition(0);
            }
            
            /** Repaints the overlay along with the field. */
            @Override
            public void repaint(final long time, final int x, final int y, final int width, final int height) {
                super.repaint(time, x, y, width, height);
                OverlayableUtils.repaintOverlayable(this);
            }
        }, new JLabel(""), 4));
        // The array is copied in and copied out again, so neither callers nor this field can
        // change the other's array.
        this.multipleEditModifiers = modifiers.clone();
    }

    @Override
    public Modifier[] getMultipleEditModifiers() {
        return this.multipleEditModifiers.clone();
    }

}
