package xcnf.core.view.column;

import java.awt.Color;

import javax.swing.JComponent;

import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * Mask item of a field bound to a column of a model; the field gets the column's editor (its select
 * editor in select mode) unless the item is read-only.
 *
 * @param <F> type of the field
 * @param <L> type of the label component
 */
public abstract class AbstractMaskItem<F extends MaskField, L extends JComponent> implements MaskItem {

	private final F maskField;
	private final DataModel model;
	private final int columnIndex;
	/** Whether the item edits search values. */
	protected final boolean mySelectMode;

	protected AbstractMaskItem(final F maskField, final DataModel model, final int columnIndex, final boolean selectMode,
			final boolean editable) {
		this.maskField = maskField;
		this.model = model;
		this.columnIndex = columnIndex;
		this.mySelectMode = selectMode;
		// The field gets model, column and mode first. The editor is set last, and only for
		// editable items, so a read-only item's field gets no editor here.
		maskField.setModel(model, columnIndex);
		maskField.setSelectMode(selectMode);
		if (editable) {
			final EditDesc editDesc = model.getEditDesc(columnIndex);
			// In select mode the field edits a search value, so it gets the column's select editor
			// instead of its normal one.
			maskField.setEditor(selectMode ? editDesc.getSelectEditor() : editDesc.getEditor());
		}
	}

	@Override
	public final F getMaskField() {
		return maskField;
	}

	@Override
	public abstract L getLabel();

	/**
	 * @param editor the editor of the field
	 */
	public void setEditor(final Editor<?> editor) {
		// Replaces the editor the constructor chose. This also works on an item created read-only.
		maskField.setEditor(editor);
	}

	@Override
	public void setSelectDialogPanel(final SelectDialogPanel dialogPanel) {
		maskField.setSelectDialogPanel(dialogPanel);
	}

	@Override
	public void setEditColor(final Color color) {
		maskField.setEditColor(color);
	}

	@Override
	public int getLines() {
		return maskField.getLines();
	}

	@Override
	public void loadValue(final int row) {
		maskField.loadValue(row);
	}

	@Override
	public boolean isEmpty(final int row) {
		return maskField.isEmpty(row);
	}

	@Override
	public void clearValue() {
		maskField.clearValue();
	}

	@Override
	public void clearItem() {
		// Here this is the same as clearValue. Subclasses with more state than the field can
		// override either one.
		maskField.clearValue();
	}

	@Override
	public final int getColumn() {
		return columnIndex;
	}

	@Override
	public final DataModel getDataModel() {
		return model;
	}

	@Override
	public void loadCriteria(final CriteriaSaveModel csm) {
		// only search items have criteria
	}

	@Override
	public void saveCriteria(final CriteriaSaveModel csm, final long context) {
		// only search items have criteria
	}

	@Override
	public void setFocus() {
		maskField.setFocus();
	}
}
