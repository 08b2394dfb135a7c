/*
 * Edits a cell with a JComboBox, reusing an existing combo box when one is set and otherwise
 * building a private one once. Subclasses supply the box, its ComboBoxEditor and its models, which
 * are built on first request and cached, with separate models for select and edit mode.
 * startCellEditing registers this object as action and popup listener. A committed action, a
 * cancelled popup or a closed popup then ends editing, and a cancel resets the box to the rendered
 * cell value.
 */
package xcnf.core.view.column.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import xcnf.core.view.form.pane.MaskField;

/**
 * This class implements the editor for an editable JComboBox cell.
 *
 */
public abstract class AbstractComboBoxEditor<T extends MaskField> extends AbstractEditor<T> implements PopupMenuListener, ActionListener, Cloneable {
	private static final long serialVersionUID = 1L;
	protected JComboBox<?> myComboBox;
	private JComboBox<?> myOwnBox;
	protected SimpleComboBoxEditor myCBoxEditor;
	protected ComboBoxModel<?> myComboBoxModel;
	protected ComboBoxModel<?> mySelectComboBoxModel;

	@Override
	protected void initEditorComponent() {
		if (getEditorComponent() instanceof JComboBox<?> jComboBox) {
			myComboBox = jComboBox;
		} else {
			if (myOwnBox == null) {
				myOwnBox = makeOwnBox();
			}
			myComboBox = myOwnBox;
		}
		// Text is pushed into whichever box the editor works on, so it always shows the cell
		// value.
		if (myComboBox != null) {
			String text = myModel.getEditDesc(myColumn).getRenderedValue(myModel, myRow, myValue);
			myComboBox.configureEditor(myComboBox.getEditor(), text);
			myComboBox.setSelectedItem(text);
		}
	}

	protected abstract void makeCBoxEditor();

	protected abstract void makeComboBoxModel(boolean selectModus);

	protected abstract <X> JComboBox<X> makeOwnBox();

	/**
	 * Also makes the given box the working box, so getEditorComponent returns it next; one
	 * ComboBoxEditor is made and reused for any box.
	 */
	public ComboBoxEditor getComboBoxEditor(JComboBox<?> comboBox) {
		myComboBox = comboBox;
		if (myCBoxEditor == null) {
			makeCBoxEditor();
		}
		return myCBoxEditor;
	}

	/**
	 * makeComboBoxModel must assign the field for the requested mode, otherwise this returns null.
	 */
	public ComboBoxModel getComboBoxModel(boolean selectModus) {
		if (selectModus) {
			if (mySelectComboBoxModel == null) {
				makeComboBoxModel(true);
			}
			return mySelectComboBoxModel;
		} else {
			if (myComboBoxModel == null) {
				makeComboBoxModel(false);
			}
			return myComboBoxModel;
		}
	}

	@Override
	public Component getEditorComponent() {
		return this.myComboBox;
	}

	@Override
	public boolean editOnClick(boolean selectMode) {
		return true;
	}

	@Override
	protected void updateValue() {
		Object value = myComboBox.getSelectedItem();
		// Only an empty string becomes null; other items, including whitespace strings, are stored
		// unchanged.
		myValue = (value instanceof String stringValue && stringValue.isEmpty()) ? null : value;
	}

	@Override
	public void startCellEditing() {
		myComboBox.addActionListener(this);
		myComboBox.addPopupMenuListener(this);

		if (isTableModus()) {
			// The popup opens at once only in table mode.
			myComboBox.setPopupVisible(true);
		}
		myCBoxEditor.startEditing(isSelectMode);
	}

	@Override
	public void cancelCellEditing() {
		super.cancelCellEditing();
		// Re-running init after the cancel puts the rendered cell value back into the box.
		initEditorComponent();
	}

	@Override
	public boolean transferCellEditing() {
		// Nothing happens while the mouse is held; the method reports true either way.
		if (myCBoxEditor.isEditing() && !myCBoxEditor.isMousePressed()) {
			myCBoxEditor.stopEditing();
			cancelCellEditing();
		}
		return true;
	}

	@Override
	protected void removeListeners() {
		myComboBox.removeActionListener(this);
		myComboBox.removePopupMenuListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (myCBoxEditor.isEditing() && !myCBoxEditor.isMousePressed()) {
			myCBoxEditor.stopEditing();
			// If the chosen value is rejected, the edit is rolled back and no editor stays
			// current.
			if (!stopCellEditing()) {
				cancelCellEditing();
				EditorControl.setCurrent(null);
			}
		}
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
		if (myCBoxEditor.isEditing() && !myCBoxEditor.isMousePressed()) {
			myCBoxEditor.stopEditing();
			cancelCellEditing();
		}
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		// Same guard as actionPerformed: if the popup closes while editing and the mouse is not
		// pressed, editing is stopped and the box is reset to the cell value.
		if (myCBoxEditor.isEditing() && !myCBoxEditor.isMousePressed()) {
			myCBoxEditor.stopEditing();
			cancelCellEditing();
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		// Empty on purpose.
	}

	public abstract AbstractComboBoxEditor<T> makeClone();
}
