/*
 * Turns the combo box's text editor into type-ahead completion. Each non-empty insertion into the
 * editor's document fires an action event. The listener then selects the first model item whose
 * text starts with the typed text, ignoring case, and fills the editor with it. The appended tail
 * is left selected, so further typing replaces it. Action events with the button-1 modifier
 * instead copy the selected item's text into the editor. Nothing is installed when the editor
 * component is not a JTextField.
 */
package xcnf.core.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class XJAutoCompleteComboBox<E> extends XJComboBox<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Chosen when no item matches. If it is null, the first model entry is chosen instead.
	 */
	private Object defaultItem;

	public XJAutoCompleteComboBox() {
		this(new DefaultComboBoxModel<>());
	}

	public XJAutoCompleteComboBox(final E[] items) {
		this(new DefaultComboBoxModel<>(items));
	}

	public XJAutoCompleteComboBox(final ComboBoxModel<E> comboBoxModel) {
		super(comboBoxModel);
		if (this.getEditor() == null) {
			return;
		}
		final Component editorComponent = this.getEditor().getEditorComponent();
		if (editorComponent instanceof JTextField textField) {
			textField.setDocument(new ComboBoxDocument());
			addActionListener(new AutoCompleter());
			return;
		}
	}

	@Override
	public final ComboBoxEditor getEditor() {
		return super.getEditor();
	}

	@Override
	public final void addActionListener(ActionListener listener) {
		super.addActionListener(listener);
	}

	public final void setDefaultItem(E item) {
		this.defaultItem = item;
	}

	/**
	 * Fires an action event.
	 */
	final void doFireActionEvent() {
		super.fireActionEvent();
	}

	private final class ComboBoxDocument extends PlainDocument {

		private static final long serialVersionUID = 1L;

		@Override
		public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
			// Null insertions are ignored, and empty ones insert without firing, so only real
			// typing triggers completion.
			if (str == null) {
				return;
			}
			super.insertString(offset, str, attributes);
			if (!str.isEmpty()) { // inserted successfully
				doFireActionEvent();
			}
		}
	}

	private final class AutoCompleter implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent evt) {
			final ComboBoxModel<E> comboBoxModel = getModel();
			final JTextField textField = (JTextField) getEditor().getEditorComponent();
			if ((evt.getModifiers() & 0x10) == 16) { // button-1 modifier: show the selected item's text
				final Object selected = comboBoxModel.getSelectedItem();
				textField.setText((selected == null) ? null : selected.toString());
				return;
			}
			final String text = textField.getText();
			for (int i = 0; i < comboBoxModel.getSize(); i++) {
				final Object current = comboBoxModel.getElementAt(i);
				final String curString = current.toString();
				// An empty text matches the first item. For example, typing "ab" with items
				// "Apple" and "Abacus" selects "Abacus", sets the text to "Abacus" and selects
				// offsets 2 to 6, that is "acus".
				if ((curString != null) && curString.regionMatches(true, 0, text, 0, text.length())) {
					setSelectedItem(current);
					textField.setText(curString);
					textField.setSelectionStart(text.length());
					textField.setSelectionEnd(curString.length());
					return;
				}
			}
			// With no match and no default item, an empty model keeps its current selection.
			if (defaultItem == null) {
				if (comboBoxModel.getSize() > 0) {
					setSelectedIndex(0);
				}
			} else {
				setSelectedItem(defaultItem);
			}
		}
	}
}
