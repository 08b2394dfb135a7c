/*
 * Edits a cell as text, either in a mask field's own JTextField or in a private field used as a
 * table cell editor. Setup writes the rendered cell text into the chosen field and attaches a key
 * handler. Reading the value back trims the text and turns empty text into null. The handler
 * commits on Enter, and in table mode on a ViewModel it also handles cell navigation and Escape.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.XJTextField;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;

public abstract class AbstractBasicTextEditor<T extends MaskField> extends AbstractEditor<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * Is null for a row editor.
	 */
	protected JTextField textField;

	/**
	 * Used whenever no mask field supplies a JTextField; it carries the configured edit colour.
	 */
	private final JTextField ownField = new XJTextField();

	protected AbstractBasicTextEditor() {
		super();
		this.ownField.setBackground(XCNFSettings.getInstance().getEditColor());
	}

	@Override
	public boolean supportEditNext() {
		return true;
	}

	protected transient KeyAdapter keyListener = new KeyPressHandler(this);

	@Override
	protected void initEditorComponent() {
		// A mask field whose component is not a JTextField is handled the same as having no mask
		// field.
		boolean initTableCellEditor = getMaskField() == null || !(getMaskField().getComponent() instanceof JTextField);
		if (initTableCellEditor) {
			textField = ownField;
		} else {
			textField = (JTextField) getMaskField().getComponent();
		}
		textField.setText(getTextToEdit());
		textField.addKeyListener(keyListener);
	}

	protected String getTextToEdit() {
		return myModel.getEditDesc(myColumn).getRenderedValue(myModel, myRow, myValue);
	}

	@Override
	public Component getEditorComponent() {
		return this.textField;
	}

	@Override
	public void startCellEditing() {
		textField.requestFocusInWindow();
		textField.selectAll();
	}

	/**
	 * Whitespace-only input such as "  " trims to empty and becomes null, so blank cells are
	 * stored as null.
	 */
	@Override
	protected Object getNewValue() {
		String value = textField.getText();
		value = value.trim();
		return Strings.emptyToNull(value);
	}

	@Override
	protected void setNewValue(Object value) {
		if (value instanceof String text) {
			textField.setText(text);
		}
	}

	@Override
	protected void updateValue() {
		String value = textField.getText();
		value = value.trim();
		// Same trimmed, null-for-empty conversion as getNewValue, but stored in myValue before the
		// listener is detached.
		myValue = Strings.emptyToNull(value);
		removeListeners();
	}

	@Override
	protected void removeListeners() {
		// The null check covers a row editor, where textField is never set.
		if (textField != null) {
			textField.removeKeyListener(keyListener);
		}
	}

	@Override
	public void restoreCellEditing() {
		// Does nothing.
	}

	@Override
	public void refresh() {
		// Does nothing.
	}

	protected final JTextField getOwnField() {
		return ownField;
	}

	public final static class KeyPressHandler extends KeyAdapter {
		private final AbstractEditor<?> editor;

		public KeyPressHandler(AbstractEditor<?> editor) {
			this.editor = editor;
		}

		private void handleKeyEvent(KeyEvent event) {
			event.consume();
			editor.editNext(event);
		}

		@Override
		public void keyPressed(KeyEvent event) {
			// An event that another listener has already consumed is ignored, so one key press is
			// not handled twice.
			if (event.isConsumed()) {
				return;
			}
			// Check control keys
			if (event.getKeyChar() == '\n') {
				event.consume();
				// Focus moves up and the cell is reselected even when the stop fails; listeners
				// are notified only on success, with ignoreEnter inverted, and the flag is reset
				// afterwards.
				boolean result = editor.stopCellEditing();
				editor.getEditorComponent().transferFocusUpCycle();
				editor.selectCell();

				if (result) {
					EditorControl.notifyListeners(!editor.ignoreEnter);
				}
				editor.ignoreEnter = false;
				return;
			}
			// Outside table mode, or without a ViewModel, the other keys keep their normal
			// text-field meaning.
			if (!editor.isTableModus() || !(editor.myModel instanceof ViewModel)) {
				return;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.VK_TAB:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
				handleKeyEvent(event);
				break;
			case KeyEvent.VK_ESCAPE:
				editor.cancelCellEditing();
				event.consume();
				break;
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_LEFT:
				// Plain Left and Right move the caret inside the text; with Alt held they move to
				// another cell.
				if (event.isAltDown()) {
					handleKeyEvent(event);
				}
				break;
			default:
				break;
			}
		}
	}
}
