/*
 * Provides a combo-box editor whose choices are entries of a keylist, storing the selected entry's
 * key as the cell value. Outside select mode, choosing an entry also copies values from the
 * matching keylist row into other columns of the edited row. Each DependentColumn names the source
 * column in the keylist view and the target column in the edited model. Editor maps between the
 * stored key and the combo items in both directions, and updateValue triggers the copying through
 * updateDependentColumns.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.keylist.Keylist;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.ComboBoxKeylistField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.TableModels;

@Published
public sealed class ComboBoxKeylistEditor<K, V> extends AbstractComboBoxKeylistEditor<K, V> permits NonUpdatingComboBoxKeylistEditor {
	public static class DependentColumn implements AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

		/**
		 * Yields null when no keylist row matched (a negative row) or when keylistColumn is the
		 * literal "$null", which clears the destination cell; otherwise it reads that keylist
		 * cell, e.g. row 3 of "price".
		 */
		private Object getValueToSet(int selectedKeyRow, ViewModel keylistModel) {
			return ((selectedKeyRow < 0) || "$null".equals(keylistColumn))
					? null
					: ViewModels.getValueAt(keylistModel, selectedKeyRow, keylistColumn);
		}

		/**
		 * Validates both names by looking them up and discarding the results; the method declares
		 * NoSuchElementException for a name that is not found.
		 */
		public void checkColumns(ViewModel keylistModel, DataModel modelToUpdate) throws NoSuchElementException {
			ViewModels.findColumn(keylistModel, keylistColumn);
			TableModels.findColumn(modelToUpdate, resolvedDestinationColumn.get());
		}

		@ConfigurableField(editor = EditorString.class, label = "keylistColumn", description = "The column from the keylist view to copy the value from")
		@EditorString.EdOptsString
		private String keylistColumn;

		@ConfigurableField(editor = EditorString.class, label = "destinationColumn", description = "The column to copy the value to")
		@EditorString.EdOptsString
		private String destinationColumn;

		/**
		 * A destination of "." reuses the keylist column name, so keylistColumn "price" with
		 * destination "." writes into "price". The name is computed on the first get() and cached,
		 * so later changes to either field are not picked up.
		 */
		private final Supplier<String> resolvedDestinationColumn = Suppliers.memoize(
				() -> ".".equals(destinationColumn)
						? keylistColumn
						: destinationColumn);

		/**
		 * Writes into the edited model's row, not the keylist row; a negative selectedKeyRow
		 * writes null.
		 */
		public void updateDependentColumn(DataModel modelToUpdate, int rowToUpdate, ViewModel keylistModel, int selectedKeyRow) {
			TableModels.setValueAt(modelToUpdate, getValueToSet(selectedKeyRow, keylistModel), rowToUpdate, resolvedDestinationColumn.get());
		}
	}

	@ConfigurableField(optional = true, editor = EditorList.class, label = "dependentColumns", description = "Columns to set with values from the keylist view, when selecting a value.")
	@EditorList.EdOptsList(editor = EditorClass.class)
	@EditorClass.EdOptsClass(clazz = DependentColumn.class)
	private List<DependentColumn> dependentColumns;

	@Override
	public Editor<K, V> getEditor(ViewContext ctx, EditDesc editDesc) {
		return new Editor<>(ctx, editDesc);
	}

	@SuppressWarnings("NonFinalStaticVariableUsedInClassInitialization")
	public sealed class Editor<K1, V1> extends AbstractComboBoxKeylistEditor<K, V>.AbstractChoiceEditor<K1, V1> permits NonUpdatingComboBoxKeylistEditor.Editor {
		private static final long serialVersionUID = 1L;

		public Editor(final ViewContext ctx, final EditDesc editDesc) {
			super(ctx, editDesc);
		}

		@Override
		public ComboBoxKeylistField<K1, V1> newDataField() {
			// Null is offered as a choice only when neither isNotNull nor isUsrNotNull is set on
			// the edit description.
			final var maskField = new ComboBoxKeylistField<K1, V1>(
					getKeylist(),
					!getEditDesc().isNotNull() && !getEditDesc().isUsrNotNull(),
					false,
					isHighlightModus(),
					getTooltipColumnName());
			maskField.init();
			return maskField;
		}

		@Override
		protected Object getNewValue() {
			final var index = getEditorComponent().getSelectedIndex();
			// -1 is the combo box's "nothing selected" index, which maps to a null value.
			if (index == -1) {
				return null;
			}
			return getEditorComponent().getItemAt(index).getKey();
		}

		@Override
		protected void setNewValue(final Object obj) {
			// Null clears the selection instead of searching for an item with a null key.
			if (obj == null) {
				getEditorComponent().setSelectedIndex(-1);
				return;
			}

			final var numItems = getEditorComponent().getItemCount();
			// Linear search by key equality where the first match wins; if no item has that key,
			// the previous selection stays unchanged.
			for (var i = 0; i < numItems; i++) {
				final var item = getEditorComponent().getItemAt(i);
				if (obj.equals(item.getKey())) {
					getEditorComponent().setSelectedItem(item);
					break;
				}
			}
		}

		@Override
		protected void updateValue() {
			final var newValue = getEditorComponent().getSelectedItem();
			// Anything that is not a keylist entry, including no selection, stores null.
			myValue = newValue instanceof Keylist.Entry<?, ?> selectedIemEntry
					? selectedIemEntry.getKey()
					: null;
			// Select mode only builds a filter value, so dependent columns are copied only during
			// real editing.
			if (!isSelectMode) {
				updateDependentColumns();
			}
		}

		protected void updateDependentColumns() {
			// The row of the chosen key in the keylist's base model is what each DependentColumn
			// reads from; its values are written into the edited row myRow of myModel.
			final var selectedKeyRow = getKeylist().getRow(myValue);
			final var keylistModel = getKeylist().getBaseModel();
			dependentColumns.forEach(col -> col.updateDependentColumn(myModel, myRow, keylistModel, selectedKeyRow));
		}
	}
}
