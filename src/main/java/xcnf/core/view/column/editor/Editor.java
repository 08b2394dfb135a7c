package xcnf.core.view.column.editor;

import java.awt.Component;

import javax.swing.table.TableCellEditor;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.DataModel;

/**
 * Cell editor for table cells and mask fields of type {@code T}.
 */
public interface Editor<T extends MaskField> extends TableCellEditor {

	/** State of an editor with a list: not editing, editing the text, list open. */
	enum Status {
		CLOSED,
		FOCUSED,
		OPEN
	}

	ViewContext getViewContext();

	void setViewModel(ViewModel viewModel);

	/** Number of clicks that start editing. */
	int getClickCount();

	/** Whether a single click starts editing. */
	boolean editOnClick(boolean selectMode);

	/** Editor component for a mask field. */
	Component getMaskCellEditorComponent(DataModel model, Object value, boolean selectMode, int row, int column, T field);

	/** Editor component for a mask cell without a field. */
	Component getMaskCellEditorComponent(DataModel model, Object value, boolean selectMode, int row, int column);

	/** Stops editing when focus moves on; like {@link #stopCellEditing()} unless an editor needs otherwise. */
	boolean transferCellEditing();

	/** Restarts editing after it was interrupted. */
	void restoreCellEditing();

	void setEditing(boolean editing);

	int getEditingRow();

	void setMultipleEdit(boolean multipleEdit);

	/** Whether the editor listener is not told when editing stops. */
	boolean skipNotification();

	/**
	 * Switches this editor to editing search values.
	 */
	void setSelectMode();

	/** Whether Tab and arrow keys may move editing to this editor's cell. */
	default boolean supportEditNext() {
		// By default Tab and arrow navigation skip cells of this editor.
		return false;
	}

	/** Reloads data the editor offers (e.g. keylists). */
	void refresh();

	/** Parses the editor parameters of the column description; editors without parameters ignore them. */
	default void parseParams(final String params) {
		// no parameters
	}

	/** Separator a multiple edit "append" keeps when the appended text starts (or ends) with it. */
	default String getSignificantMultipleEditAppendSeparator() {
		// With the empty default, no separator is recognised or inserted, so appended text is
		// joined as it is.
		return "";
	}

	/** Separator a multiple edit "append" puts between the existing and the appended text. */
	default String getPrettyPrintMultipleEditAppendSeparator() {
		return "";
	}

	/** Creates the mask field this editor edits. */
	@SuppressWarnings("unchecked")
	default T newDataField() {
		// The unchecked cast holds only where T is EditField or a supertype of it. Other editors
		// must override this, or a ClassCastException arises where the field is used as T.
		return (T) new EditField();
	}

	/** Whether the value passes the editor's own checks. */
	default boolean validate(final Object value) {
		// By default every value is accepted, null included.
		return true;
	}
}
