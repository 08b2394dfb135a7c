package xcnf.core.keylist;

import javax.swing.JOptionPane;

import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.field.KeylistField;

/**
 * Editor als Eingabe für statische Enum-Keylisten.<br/>
 * Im Unterschied zu {@link KeylistEditor} wird der eingegebene Text (Value) direkt als Wert übernommen.
 *
 */
public final class EnumEditor extends KeylistEditor<KeylistField> {

	private static final long serialVersionUID = 1L;

	@Override
	protected final void updateValue() {
		// The trimmed text itself becomes the value, with no lookup in the keylist.
		myValue = editorComponent.getText().trim();
		// Blank input clears the value and leaves dependent values alone.
		if (myValue instanceof String stringValue && stringValue.isEmpty()) {
			myValue = null;
			return;
		}
		if (!isSelectMode) {
			setDependingValues(myValue, false);
		}
	}

	@Override
	public final void stopEdt(final boolean requestFocus) {
		if (editorStatus == Editor.Status.OPEN) {
			closeList(requestFocus);

			final var text = checkValue();
			// 0 is JOptionPane.YES_OPTION, so with no error message the value is taken.
			int option = 0;
			if (text != null) {
				option = showErr(text, myComponent);
			}
			// When the user answers No, the editor stays on the cell and the value is discarded.
			if (option == JOptionPane.NO_OPTION) {
				// CellEditor auf Zelle belassen und Editierung abbrechen
				EditorControl.cancelEditing();
				selectCell();
				return;
			}
			final var value = getNewValue();
			myValue = value;
			updateValue();
		}
		editorStatus = Editor.Status.FOCUSED;
	}

	@Override
	public final EnumEditor makeClone() {
		final var clone = new EnumEditor();
		cloneCopy(clone);
		return clone;
	}

}
