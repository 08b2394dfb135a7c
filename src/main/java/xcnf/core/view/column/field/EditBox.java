/*
 * Shows one boolean column of a DataModel row as a check box, which is padded and placed in a
 * panel when custom check boxes are turned on in settings. loadValue copies the model value in,
 * treating null as false. Toggling the box runs the new value through Editors.checkValue before
 * writing it back. Select-mode criteria live in model rows 0 to 3 of the column. No Editor is
 * used; setEditor only allows loadValue to enable the box.
 */
package xcnf.core.view.column.field;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

/**
 * A JCheckBox that displays column mask checkboxes and supports select mode.
 *
 */
public final class EditBox implements MaskField {

	/**
	 * Empty-border sizes in pixels: 4 above and below, and 6 left and right with custom check
	 * boxes, or 0 otherwise.
	 */
	private static final int BORDER_HEIGHT = 4;
	private static final int BORDER_WIDTH = 0;
	private static final int CCB_BORDER_WIDTH = 6;

	private Color myEditColor = XCNFSettings.getInstance().getEditColor();

	private boolean myMEdit;
	private DataModel myModel;
	private int myColumn, myRow;
	private Boolean myValue;

	private AbstractButton myButton;
	/**
	 * isEditable is set by setEditor and lets loadValue enable the box; until then the box keeps
	 * whatever enabled state setMode or clearValue left it in.
	 */
	private boolean isEditable, mySelectMode;

	private final JPanel myComp;
	private final JCheckBox checkBox;

	public EditBox() {
		checkBox = new JCheckBox();
		// Starts disabled until loadValue or setMode enables it.
		checkBox.setEnabled(false);
		checkBox.setBorder(
				XCNFSettings.getInstance().isCustomCheckBox()
					? BorderFactory.createEmptyBorder(BORDER_HEIGHT, CCB_BORDER_WIDTH, BORDER_HEIGHT, CCB_BORDER_WIDTH)
					: BorderFactory.createEmptyBorder(BORDER_HEIGHT, BORDER_WIDTH, BORDER_HEIGHT, BORDER_WIDTH));

		checkBox.addFocusListener(new EditBoxFocusListener());
		checkBox.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter moves focus up the focus cycle and notifies EditorControl listeners with
				// true.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					checkBox.transferFocusUpCycle();
					EditorControl.notifyListeners(true);
				}
			}
		});

		checkBox.addActionListener(new EditBoxActionListener());
		checkBox.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// An Alt+Shift press shows the column, stops any edit and moves focus out of the
				// box.
				if (evt.isAltDown() && evt.isShiftDown()) {
					AbstractMaskField.showColumn(myModel, myColumn);
					EditorControl.stopEditing();
					checkBox.transferFocusUpCycle();
				}
			}
		});

		// With custom check boxes the box sits at the west of a BorderLayout panel, so it keeps
		// its own width on the left; otherwise no panel is built.
		if (XCNFSettings.getInstance().isCustomCheckBox()) {
			myComp = new JPanel(new BorderLayout());
			myComp.add(checkBox, BorderLayout.WEST);
		} else {
			myComp = null;
		}
	}

	@Override
	public void setModel(DataModel model, int column) {
		myModel = model;
		myColumn = column;
		checkBox.setHorizontalAlignment(myModel.getEditDesc(myColumn).maskAlignToSwing());
	}

	@Override
	public void setSelectDialogPanel(SelectDialogPanel aSDialogPanel) {
	}

	@Override
	public void setSelectMode(boolean positive) {
		mySelectMode = positive;
	}

	@Override
	public boolean isSelectMode() {
		return mySelectMode;
	}

	@Override
	public void setEditColor(Color anEditColor) {
		myEditColor = anEditColor;
	}

	@Override
	public JComponent getComponent() {
		return XCNFSettings.getInstance().isCustomCheckBox() ? myComp : checkBox;
	}

	@Override
	public int getLines() {
		return 1;
	}

	@Override
	public void setColor(Color aColor) {
		// unnecessary call for boolean fields
	}

	@Override
	public void loadValue(int row) {
		final boolean enabled = myModel.isCellEditable(row, myColumn);

		myRow = row;
		// A null cell value shows as unchecked, and myValue always holds a non-null Boolean after
		// this step.
		myValue = (Boolean) myModel.getValueAt(row, myColumn);
		if (myValue == null) {
			myValue = Boolean.FALSE;
		}

		checkBox.setSelected(myValue.booleanValue());
		checkBox.setBackground(retrieveMaskColor());

		// The model's editable state is applied only outside multiple edit and only after
		// setEditor; in multiple edit, setMode decides whether the box is enabled.
		if (!myMEdit && isEditable) {
			checkBox.setEnabled(enabled);
		}
	}

	/**
	 * Returns null, which makes Swing paint the box with its parent's background, when the mask
	 * colour is the no-colour constant or the enabled colour. The comparison is by reference, so
	 * an equal but distinct Color object is used as it is.
	 */
	private Color retrieveMaskColor() {
		Color maskColor = myModel.getMaskColor(myRow, myColumn);
		return (maskColor == XcnfRenderer.NONE_COLOR || maskColor == XCNFSettings.getInstance().getEnabledColor()) ? null
				: maskColor;
	}

	@Override
	public boolean isEditable() {
		return checkBox.isEnabled();
	}

	@Override
	public boolean isEmpty(int aRow) {
		return false;
	}

	@Override
	public void clearValue() {
		checkBox.setSelected(false);
		checkBox.setEnabled(false);
	}

	@Override
	public void addMaskFieldMouseListener(MouseListener aListener) {
		checkBox.addMouseListener(aListener);
	}

	@Override
	public void setEditor(Editor anEditor) {
		isEditable = true;
	}

	@Override
	public int getColumn() {
		return myColumn;
	}

	@Override
	public int getRow() {
		return myRow;
	}

	@Override
	public DataModel getDataModel() {
		return myModel;
	}

	@Override
	public Selector getSelector() {
		return myModel.getEditDesc(myColumn);
	}

	@Override
	public void setButton(AbstractButton aButton) {
		myButton = aButton;
	}

	@Override
	public Object getXValue() {
		return myModel.getValueAt(0, myColumn);
	}

	@Override
	public void setXValue(Object anObject) {
		myModel.setValueAt(anObject, 0, myColumn);
	}

	@Override
	public boolean isXEnabled() {
		return ((Boolean) myModel.getValueAt(1, myColumn)).booleanValue();
	}

	@Override
	public boolean isXNegated() {
		return mySelectMode && ((Boolean) myModel.getValueAt(2, myColumn)).booleanValue();
	}

	@Override
	public Modifier getXModifier() {
		return mySelectMode ? ((Modifier) myModel.getValueAt(3, myColumn)) : Modifier.NONE;
	}

	/**
	 * Enablement follows anEnabled directly. The row 1 flag and the rewrite of row 0 with its own
	 * value happen only with an in-line button and multiple edit on, and rows 2 and 3 are written
	 * only in select mode.
	 */
	@Override
	public void setMode(boolean anEnabled, boolean isNegated, Modifier aModifier) {
		checkBox.setEnabled(anEnabled);
		if (myButton != null && myMEdit) {
			if (anEnabled) {
				myModel.setValueAt(Boolean.TRUE, 1, myColumn);
				Object anObject = myModel.getValueAt(0, myColumn);
				myModel.setValueAt(anObject, 0, myColumn);
			} else {
				myModel.setValueAt(Boolean.FALSE, 1, myColumn);
			}
		}

		if (mySelectMode) {
			myModel.setValueAt(Boolean.valueOf(isNegated), 2, myColumn);
			myModel.setValueAt(aModifier, 3, myColumn);
		}
	}

	/**
	 * Invert the state of the checkbox.
	 */
	public void invert() {
		// Writes the negation of the box's current state to the model at the loaded row; the box
		// itself is left unchanged here.
		myModel.setValueAt(!checkBox.isSelected(), myRow, myColumn);
	}

	@Override
	public void setMultipleEdit(boolean mEdit) {
		myMEdit = mEdit;
	}

	@Override
	public void setFocus() {
		MaskField.requestEditFocusFor(checkBox);
	}

	@Override
	public boolean isEditing() {
		// check box never needs to delay focus
		return false;
	}

	private final class EditBoxFocusListener extends FocusAdapter {

		@Override
		public void focusGained(FocusEvent evt) {
			// The edit colour is applied only if any running editor could be stopped; focusLost
			// always restores the mask colour.
			if (!EditorControl.stopEditing())
				return;
			checkBox.setBackground(myEditColor);
		}

		@Override
		public void focusLost(FocusEvent evt) {
			checkBox.setBackground(retrieveMaskColor());
		}
	}

	private final class EditBoxActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ev) {
			// The old model value is read before anything is written, so the toggle can be undone
			// if the check rejects it.
			Boolean oValue = (Boolean) myModel.getValueAt(myRow, myColumn);
			myValue = checkBox.isSelected();
			Object xValue = Editors.checkValue(myValue, myModel, myRow, myColumn, checkBox);
			// CANCEL restores the old state, with null counting as false, then cancels editing and
			// moves focus away. OK only restores the old state. NONE stores the checked value and
			// updates the box when that value is a Boolean. For example, if the user checks an
			// unchecked box and the result is ERR_OK, the box becomes unchecked again and the
			// model is untouched.
			switch (Editors.resultType(xValue)) {
			case ERR_CANCEL:
				checkBox.setSelected(oValue != null && oValue.booleanValue());
				EditorControl.cancelEditing();
				checkBox.transferFocusUpCycle();
				break;
			case ERR_OK:
				checkBox.setSelected(oValue != null && oValue.booleanValue());
				break;
			case ERR_NONE:
				myModel.setValueAt(xValue, myRow, myColumn);
				if (xValue instanceof Boolean) {
					checkBox.setSelected(((Boolean) xValue).booleanValue());
				}
				break;
			}
		}
	}
}
