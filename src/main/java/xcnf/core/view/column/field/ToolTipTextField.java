package xcnf.core.view.column.field;

import java.awt.Color;
import java.awt.event.MouseEvent;

import xcnf.core.swing.XJTextField;

/**
 * Inner text field; provides the text field specific methods to the
 * keylist field specific tool tips and background changes due to editing.
 */
final class ToolTipTextField extends XJTextField {
    
    private static final long serialVersionUID = 1L;
    
    private final KeylistField keylistField;
    
    /**
     * Constructor; only sets the tool tip text.
     * 
     * @param aKeylistField the keylist field component, asked for the
     *          tool tip text and for the edit color while editing.
     */
    public ToolTipTextField(final KeylistField aKeylistField) {
        this.keylistField = aKeylistField;
        
        // An empty tip text registers the field with the tooltip manager; without it
        // getToolTipText would never be asked.
        this.setToolTipText("");
    }
    
    /**
     * @see javax.swing.text.JTextComponent#getToolTipText(java.awt.event.MouseEvent)
     */
    @Override
    public String getToolTipText(final MouseEvent ev) {
        return this.keylistField.getToolTipText(ev);
    }
    
    /**
     * Uses the edit color of the keylist field in case we are in
     * editing mode.
     * 
     * @see javax.swing.JComponent#setBackground(java.awt.Color)
     */
    @Override
    public void setBackground(final Color bg) {
        // While the keylist field is editing, the edit color wins over any requested color. The
        // null check covers calls from the superclass constructor, which run before the field is
        // assigned.
        super.setBackground(this.keylistField != null && this.keylistField.isEditing() ? this.keylistField.myEditColor : bg);
    }
    
}
