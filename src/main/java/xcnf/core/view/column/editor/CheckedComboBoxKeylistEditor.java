/*
 * Edits a set of keylist keys with a multi-select checkbox combo box. getEditor builds a fresh
 * inner Editor for each request, and that editor's data field is set up with the outer editor's
 * highlight mode, tooltip column and item delimiter. Values come in as an Iterable of keys, which
 * are turned into keylist entries. They go out as an insertion-ordered set of keys read from the
 * selected entries.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.keylist.Keylist;
import xcnf.core.swing.XJCheckedComboBox;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.CheckedComboBoxKeylistField;

/**
 * Bildet eine Auswahl von Schlüsseln einer Schlüsselliste auf ein Mehrfachauswahl-CheckBox-Control ab.
 */
@Published
public final class CheckedComboBoxKeylistEditor<K, V> extends AbstractComboBoxKeylistEditor<K, V> {

	private static final String DEFAULT_ITEM_DELIMITER = " | ";
	/**
	 * This is the separator between selected values in the field's text, " | " unless configured.
	 */
	@ConfigurableField(editor = EditorString.class, optional = true, jsonField = "joinChar",label = "Trennzeichen-(folge) für Werte-Liste")
    @EditorString.EdOptsString(dflt = DEFAULT_ITEM_DELIMITER)
	private String itemDelimiter;

	@Override
	public Editor<K, V> getEditor(ViewContext ctx, EditDesc editDesc) {
		return new Editor<>(ctx, editDesc);
	}

	public final class Editor<K1, V1> extends AbstractChoiceEditor<K1, V1> {

		private static final long serialVersionUID = 1L;

		public Editor(ViewContext ctx, EditDesc editDesc) {
			super(ctx, editDesc);
		}

		@Override
		protected XJCheckedComboBox<Keylist.Entry<K1, V1>> getEditorComponent() {
			return (XJCheckedComboBox<Keylist.Entry<K1, V1>>) super.getEditorComponent();
		}

		@Override
		public CheckedComboBoxKeylistField<K1,V1> newDataField() {
			CheckedComboBoxKeylistField<K1, V1> maskField = new CheckedComboBoxKeylistField<>(
					getKeylist(),
					false,
					CheckedComboBoxKeylistEditor.this.isHighlightModus(),
					CheckedComboBoxKeylistEditor.this.getTooltipColumnName(),
					CheckedComboBoxKeylistEditor.this.itemDelimiter
			);
			// init must run before the field is handed out.
			maskField.init();
			return maskField;
		}

		@Override
		protected Object getNewValue() {
			return getSelectedKeys();
		}

		@Override
		protected void setNewValue(Object value) {
			if (value == null) {
				// A null value clears the selection.
				getEditorComponent().setSelectedItems(new Keylist.Entry[0]);
			} else if (value instanceof Iterable iterable) {
				// Each key is paired with its value from the keylist to form the entry to select.
				getEditorComponent().setSelectedItems((Keylist.Entry[]) StreamSupport.stream(iterable.spliterator(), false)
						.map(key -> new Keylist.Entry(key, getKeylist().getValue(key)))
						.toArray(Keylist.Entry[]::new));
			} else {
				// Any value that is neither null nor an Iterable is rejected, with its text as the
				// message.
				throw new IllegalArgumentException(value.toString());
			}
 		}

		@Override
		protected void updateValue() {
			SequencedSet<K1> selectedKeys = getSelectedKeys();
			// An empty selection is stored as null, so no selection and a null value read the
			// same.
			myValue = selectedKeys.isEmpty() ? null : getSelectedKeys();
        }

		private SequencedSet<K1> getSelectedKeys() {
			// A LinkedHashSet keeps the combo box's selection order and drops duplicate keys.
			return Arrays.stream(getEditorComponent().getSelectedObjects()).map(entry -> ((Keylist.Entry<K1,V1>) entry).getKey()).collect(Collectors.toCollection(LinkedHashSet::new));
		}
	}

}
