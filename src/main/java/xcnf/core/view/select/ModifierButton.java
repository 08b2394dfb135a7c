package xcnf.core.view.select;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;

import xcnf.core.view.column.Modifier;

/**
 * Button that steps through the modifiers a select field offers; its text shows the current one.
 */
public final class ModifierButton extends JButton {

    private static final long serialVersionUID = 1L;

    private final Modifier[] modifiers;

    private int index;

    public ModifierButton(Modifier[] modifiers) {
        this.modifiers = modifiers.clone();
        setMargin(new Insets(1, 1, 1, 1));
        setModifier(this.modifiers[0]);
    }

    /** Steps on before the listeners run (they are told last added first), so they see the new modifier. */
    @Override
    protected void fireActionPerformed(ActionEvent event) {
        setModifier(modifiers[(index + 1) % modifiers.length]);
        super.fireActionPerformed(event);
    }

    public Modifier getModifier() {
        return modifiers[index];
    }

    /** A modifier the button does not offer selects the first one. */
    public void setModifier(Modifier modifier) {
        index = 0;
        for (int i = 0; i < modifiers.length; i++) {
            if (modifiers[i] == modifier) {
                index = i;
            }
        }
        String text = modifiers[index].value();
        setText(text.isEmpty() ? " " : text);
        setToolTipText(modifiers[index].name());
    }
}
