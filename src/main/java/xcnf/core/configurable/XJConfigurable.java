package xcnf.core.configurable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Mask component for a Configurables-JSON value: the JSON text in a scrollable text area.
 */
public class XJConfigurable extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextArea textArea = new JTextArea(3, 20);

    public XJConfigurable() {
        super(new BorderLayout());
        textArea.setLineWrap(true);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public void setValue(String value) {
        textArea.setText(value);
        textArea.setCaretPosition(0);
    }
}
