package xcnf.core.configurable;

import com.google.gson.JsonNull;

import java.awt.BorderLayout;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Mask component for a Configurables-JSON value: the JSON text in a scrollable text area, and a
 * button that opens the editor of the configured class; its settings replace the text on OK.
 */
public class XJConfigurable extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Three rows of 20 columns set the initial preferred size.
     */
    private final JTextArea textArea = new JTextArea(3, 20);

    private final JButton editButton = new JButton("...");

    public XJConfigurable() {
        super(new BorderLayout());
        textArea.setLineWrap(true);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        editButton.setToolTipText("Einstellungen bearbeiten");
        editButton.addActionListener(event -> editConfiguration());
        add(editButton, BorderLayout.EAST);
    }

    /**
     * The focus goes to the text area, so its focus changes are those of the mask field.
     */
    @Override
    public synchronized void addFocusListener(FocusListener listener) {
        super.addFocusListener(listener);
        // The listener is registered on both the panel and the text area.
        textArea.addFocusListener(listener);
    }

    public JTextArea getTextArea() {
        return textArea;
    }


    public void setValue(String value) {
        textArea.setText(value);
        // The caret is moved to the start, so a long text is shown from its beginning.
        textArea.setCaretPosition(0);
    }

    /**
     * Shows the editor of the class named in the text (any class can be chosen); a text that is no
     * configuration starts it empty. Only an editable text is replaced, and only on OK with a class
     * chosen. The text area takes the focus first, so the mask field edits it and takes the replaced
     * text as its value.
     */
    private void editConfiguration() {
        textArea.requestFocusInWindow();
        // The empty anonymous subclass, with Object as its target, lets any class be chosen.
        final AbstractConfigType<Object, Object, Object> configType = new AbstractConfigType<>(Object.class) {
        };
        // Text that is not a specification, or not valid JSON, starts the editor with JsonNull.
        configType.setConfig(Configurables.parseConfigurableSpecification(textArea.getText()).orElse(JsonNull.INSTANCE));
        final int option = JOptionPane.showConfirmDialog(this, configType.getGuiFactorySwing().getComponent(),
                "Einstellungen", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // A read-only text is never replaced. A JsonNull configuration means no class was chosen.
        if (option == JOptionPane.OK_OPTION && textArea.isEditable() && !configType.getConfig().isJsonNull()) {
            setValue(configType.getConfig().toString());
        }
    }
}
