/*
 * A toggle mask item reads one column of a DataModel. Row 0 is the value loaded into the mask
 * field, and rows 1 to 3 give the enabled flag, the negation flag and the Modifier. The
 * constructor labels the toggle with the criteria name, then loads and reloads state. myEditable
 * keeps the setEditable choice, so later reloads honour it.
 */
package xcnf.core.view.column;

import com.google.common.base.MoreObjects;

import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

public final class CustomToggleMaskItem extends ToggleMaskItem {
	private final String criteriaName;
	private boolean myEditable = true;

	public CustomToggleMaskItem(
			MaskField maskField, String criteriaName, DataModel model, int columnIndex, boolean selectable) {
		super(maskField, true, model, columnIndex, !selectable, true);
		this.criteriaName = criteriaName;
		toggleButton.setText(criteriaName);
		getMaskField().loadValue(0);
		reloadMode();
		// Row 0's editability decides whether the toggle starts enabled.
		boolean editable = model.isCellEditable(0, columnIndex);
		toggleButton.setEnabled(editable);
	}

	@Override
	public void reloadMode() {
		Boolean enabled = (Boolean) getMaskField()
				.getDataModel()
				.getValueAt(1, getMaskField().getColumn());
		Boolean negated = (Boolean) getMaskField()
				.getDataModel()
				.getValueAt(2, getMaskField().getColumn());
		Modifier modifier = (Modifier) getMaskField()
				.getDataModel()
				.getValueAt(3, getMaskField().getColumn());
		// When the enabled cell is null, the field is switched off and its mouse and focus
		// listeners are removed. A later reload with a non-null value does not add them back.
		if (enabled != null) {
			setMode(enabled, negated, modifier);
			getField().setEnabled(myEditable);
		} else {
			setMode(false, false, Modifier.NONE);
			JComponent field = getField();
			field.setEnabled(false);
			MouseListener[] mouseListeners = field.getMouseListeners();
			for (MouseListener mouseListener : mouseListeners) {
				field.removeMouseListener(mouseListener);
			}
			FocusListener[] focusListeners = field.getFocusListeners();
			for (FocusListener focusListener : focusListeners) {
				field.removeFocusListener(focusListener);
			}
			toggleButton.setEnabled(false);
		}
	}

	/**
	 * Stores the flag first, so reloadMode later applies the same state to the field.
	 */
	public void setEditable(boolean editable) {
		myEditable = editable;
		toggleButton.setEnabled(editable);
		getField().setEnabled(myEditable);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("maskField", getMaskField())
				.add("criteriaName", criteriaName)
				.toString();
	}
}
