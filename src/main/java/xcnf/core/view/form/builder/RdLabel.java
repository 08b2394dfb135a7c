package xcnf.core.view.form.builder;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Label of the mask designer; takes text, font, colour and alignment of the label it stands for,
 * and its text can be edited in place.
 */
class RdLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    RdLabel(JLabel label) {
        // Text, icon and horizontal alignment come through the constructor.
        super(label.getText(), label.getIcon(), label.getHorizontalAlignment());
        setFont(label.getFont());
        setForeground(label.getForeground());
        setVerticalAlignment(label.getVerticalAlignment());
    }

    /** Asks for a new text; cancelling keeps the old one. */
    void startEditing(RdTableLayout layout) {
        // Returns null on cancel.
        String text = JOptionPane.showInputDialog(this, "Text", getText());
        if (text != null) {
            setText(text);
            // Revalidate because the new text may change the label's size.
            revalidate();
        }
    }
}
