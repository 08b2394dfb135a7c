package xcnf.core.swing;

import javax.swing.text.JTextComponent;

/**
 * Helpers for text components.
 */
public final class JTextComponents {

	private JTextComponents() {
	}

	/** Sets the caret, keeping the position within the text (0 to its length). */
	public static void setCaretPosition(JTextComponent textComponent, int position) {
		int length = textComponent.getDocument().getLength();
		// setCaretPosition throws outside 0 to the length; e.g. 50 on 12 characters becomes 12.
		textComponent.setCaretPosition(Math.max(0, Math.min(position, length)));
	}
}
