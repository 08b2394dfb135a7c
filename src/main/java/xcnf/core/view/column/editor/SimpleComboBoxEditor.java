package xcnf.core.view.column.editor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import xcnf.core.keylist.Keylist;

/**
 * Text editor of a keylist combo box: typing selects the first entry whose text starts with the typed text.
 */
public class SimpleComboBoxEditor extends BasicComboBoxEditor {

	private JComboBox<?> comboBox;

	private Keylist<?, ?> keylist;

	private boolean editing;

	private boolean selectMode;

	private boolean mousePressed;

	public SimpleComboBoxEditor() {
		// This runs on key release, when the typed character is already in the text. Control
		// characters, action keys, Enter and select mode all skip the matching.
		editor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent event) {
				if (editing && !selectMode && Character.isDefined(event.getKeyChar())
						&& !Character.isISOControl(event.getKeyChar()) && !event.isActionKey()
						&& event.getKeyCode() != KeyEvent.VK_ENTER) {
					selectFirstMatch(editor.getText());
				}
			}
		});
		// Tracks whether a mouse button is held, so callers can test isMousePressed.
		editor.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent event) {
				mousePressed = true;
			}

			@Override
			public void mouseReleased(final MouseEvent event) {
				mousePressed = false;
			}
		});
	}

	/**
	 * @param comboBox the combo box edited
	 * @param keylist the keylist of its entries
	 */
	public void setContext(final JComboBox<?> comboBox, final Keylist<?, ?> keylist) {
		this.comboBox = comboBox;
		this.keylist = keylist;
	}

	public Keylist<?, ?> getKeylist() {
		return keylist;
	}

	/**
	 * @param selectMode whether search expressions are typed, which selects nothing
	 */
	public void startEditing(final boolean selectMode) {
		this.selectMode = selectMode;
		this.editing = true;
	}

	public void stopEditing() {
		editing = false;
	}

	public boolean isEditing() {
		return editing;
	}

	public boolean isMousePressed() {
		return mousePressed;
	}

	/**
	 * Case-insensitive prefix match where the first item wins. Empty text, or no combo box set,
	 * selects nothing.
	 */
	private void selectFirstMatch(final String text) {
		if (comboBox == null || text.isEmpty()) {
			return;
		}
		final String lowerText = text.toLowerCase();
		for (int index = 0; index < comboBox.getItemCount(); index++) {
			final Object item = comboBox.getItemAt(index);
			if (item != null && Objects.toString(item).toLowerCase().startsWith(lowerText)) {
				// Example: with "ber" typed and the caret at 3, the item "Berlin" replaces the
				// text. The caret goes to 6 and then back to 3, which selects "lin".
				final int caret = editor.getCaretPosition();
				comboBox.setSelectedIndex(index);
				editor.setText(Objects.toString(item));
				// the rest of the entry stays selected, so typing goes on replacing it
				editor.setCaretPosition(editor.getText().length());
				editor.moveCaretPosition(Math.min(caret, editor.getText().length()));
				return;
			}
		}
	}
}
