/*
 * Shows one column's text value of a DataModel row in a text area inside a bevelled scroll pane,
 * and starts an external Editor when the area is focused or clicked. loadValue copies the rendered
 * cell text in and sets editability from the model. doEdit hands the cell to the Editor and
 * registers a listener that writes the result back and reloads the row. In select or multiple-edit
 * use, model rows 0 to 3 of the column hold the value, an enabled flag, a negated flag and a
 * Modifier. The focus and mouse listeners share the isEditing and ignoreFocusGained flags so that
 * only one edit session runs at a time.
 */
package xcnf.core.view.column.field;

import com.google.common.base.MoreObjects;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.XJTextArea;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

/**
 * Multi-line text area mask field inside a scroll pane.
 *
 */
public final class EditArea implements MaskField {

	private static final Logger LOG = LoggerFactory.getLogger(EditArea.class);

	private final JTextArea editTextArea;

	/**
	 * Number of rows asked for at construction; the inner text area's init sets it and getLines
	 * reports it.
	 */
	private int myLines = 0;

	/**
	 * Built by the inner text area's init, so it exists once either constructor returns;
	 * getComponent hands out this pane, not the text area itself.
	 */
	private JScrollPane myScrollPane;
	private AbstractButton myButton; // point to in-line-button to make sure
										// selection is ok
	private boolean myMEdit, myClickMode, mySelectMode;
	private DataModel myModel;
	/**
	 * myRow is -1 after clearValue; the focus and mouse listeners treat that as no row loaded and
	 * then start no edit.
	 */
	private int myRow, myColumn;

	private Editor myEditor;
	/**
	 * True from the moment an edit is started until the editor reports stop or cancel; while it is
	 * true, focus events and mouse presses do not start another edit.
	 */
	private boolean isEditing;
	/**
	 * Set by an Alt+Shift mouse release and cleared by any other release; while it is set,
	 * focusGained skips the highlight and any edit setup.
	 */
	private boolean ignoreFocusGained;

	/**
	 * Background used while the area is being edited; it starts from the global settings and
	 * setEditColor can replace it.
	 */
	private Color myEditColor = XCNFSettings.getInstance().getEditColor();

	/**
	 * Instantiates the <tt>EditArea</tt>.
	 */
	public EditArea(final int lines, 
					final boolean wrap, 
					final boolean clickMode) {
		// The inner text area's constructor builds the scroll pane and listeners and sets
		// myClickMode; in click mode loadValue never makes the area editable.
		editTextArea = new EditTextArea(lines, wrap, clickMode);
	}
	
	
	/**
	 * Instantiates the <tt>EditArea</tt>.
	 */
	public EditArea(final int lines, final boolean wrap)  {
		editTextArea = new EditTextArea(lines, wrap);
	}


	@Override
	public void setModel(DataModel aModel, int aColumn) {
		myModel = aModel;
		myColumn = aColumn;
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
	public void setColor(Color aColor) {
		editTextArea.setBackground(aColor);
	}

	@Override
	public void setEditColor(Color anEditColor) {
		myEditColor = anEditColor;
	}

	@Override
	public JComponent getComponent() {
		return myScrollPane;
	}

	@Override
	public int getLines() {
		return myLines;
	}

	@Override
	public void loadValue(int aRow) {
		// Re-enables an area that clearValue disabled, so loading any row restores it.
		if (!editTextArea.isEnabled()) {
			editTextArea.setEnabled(true);
		}

		final boolean enabled = myModel.isCellEditable(aRow, myColumn);
		final String unstripped = (String) myModel.getValueAt(aRow, myColumn);

		myRow = aRow;
		// The area shows the column's rendered form of the raw value, while the raw value itself
		// drives the background choice at the end.
		final String txt = myModel.getEditDesc(myColumn).getRenderedValue(myModel, myRow, unstripped);

		int xp = editTextArea.getCaretPosition();

		editTextArea.setText(txt);

		// Keeps the caret where it was if it still fits the new text, otherwise moves it to the
		// start. With the caret at 12, new text of 5 characters puts it at 0, and new text of 20
		// characters leaves it at 12.
		editTextArea.setCaretPosition(xp > txt.length() ? 0 : xp);

		XCNFSettings setting = XCNFSettings.getInstance();
		// Editability and text colour change only when the model's editable state differs from the
		// area's, and never in click mode, where the area stays read-only and edits go through the
		// Editor.
		if (!myClickMode && editTextArea.isEditable() != enabled) {
			editTextArea.setEditable(enabled);
			editTextArea.setForeground(enabled ? setting.getEditableColor() : setting.getReadonlyColor());
		}

		setBackgroundForValue(unstripped);
	}

	public boolean isEditable() {
		return editTextArea.isEditable();
	}

	/**
	 * Blanks the area, greys it with the disabled colour and marks that no row is loaded, so the
	 * focus and click handlers start no edits until loadValue runs again.
	 */
	public void clearValue() {
		editTextArea.setText(null);
		editTextArea.setBackground(XCNFSettings.getInstance().getDisabledColor());
		editTextArea.setEnabled(false);
		myRow = -1;
	}

	public void addMaskFieldMouseListener(MouseListener aListener) {
		editTextArea.addMouseListener(aListener);
	}

	public void setEditor(Editor anEditor) {
		myEditor = anEditor;
	}

	@Override
	public int getColumn() {
		return myColumn;
	}

	public int getRow() {
		return myRow;
	}

	public int getRows() {
		return editTextArea.getRows();
	}

	public void requestFocus() {
		editTextArea.requestFocus();
	}

	public void select(int startPos, int endPos) {
		editTextArea.select(startPos, endPos);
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

	/**
	 * In select or multiple-edit mode the column keeps its criterion in fixed model rows: 0 holds
	 * the value, 1 the enabled flag, 2 the negated flag and 3 the Modifier.
	 */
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
		// The negated flag and the modifier are read from the model only in select mode; otherwise
		// the field reports not negated and Modifier.NONE.
		return mySelectMode && ((Boolean) myModel.getValueAt(2, myColumn)).booleanValue();
	}

	@Override
	public Modifier getXModifier() {
		return mySelectMode ? ((Modifier) myModel.getValueAt(3, myColumn)) : Modifier.NONE;
	}

	@Override
	public void setMode(boolean anEnabled, boolean isNegated, Modifier aModifier) {
		// Colours the area by the enabled state; the enabled flag in row 1 is written only when an
		// in-line button is attached and multiple edit is on.
		if (anEnabled) {
			setColor(XCNFSettings.getInstance().getEnabledColor());
			if (myButton != null && myMEdit) {
				myModel.setValueAt(Boolean.TRUE, 1, myColumn);

				// Writes row 0 back with its current value, so the model receives a set call for
				// it once the criterion is enabled.
				Object anObject = myModel.getValueAt(0, myColumn);
				myModel.setValueAt(anObject, 0, myColumn);
			}
		} else {
			setColor(XCNFSettings.getInstance().getDisabledColor());
			if (myButton != null && myMEdit) {
				myModel.setValueAt(Boolean.FALSE, 1, myColumn);
			}
		}
		if (mySelectMode) {
			myModel.setValueAt(Boolean.valueOf(isNegated), 2, myColumn);
			myModel.setValueAt(aModifier, 3, myColumn);
		}
	}

	@Override
	public void setMultipleEdit(boolean mEdit) {
		myMEdit = mEdit;
	}

	/**
	 * Selects the in-line button first through doClick, which also fires its actions, so the field
	 * is switched on before editing begins. It then has the Editor prepare this cell with this
	 * field and calls shouldSelectCell with no event. A new listener is added for each call and
	 * removes itself when the editor reports stop or cancel.
	 */
	private void doEdit() {

		// Make sure the edit is turned on
		if (myButton != null) {
			if (!myButton.isSelected()) {
				myButton.doClick();
			}
		}

		myEditor.getMaskCellEditorComponent(myModel, myModel.getValueAt(myRow, myColumn),
				mySelectMode, myRow, myColumn, this);
		myEditor.addCellEditorListener(new EditAreaCellEditorListener());
		myEditor.shouldSelectCell((EventObject) null);
	}

	@Override
	public void setFocus() {
		MaskField.requestEditFocusFor(editTextArea);
	}

	@Override
	public boolean isEditing() {
		return isEditing;
	}

	/**
	 * Overrides <tt>Object</tt>'s <tt>toString</tt> method to display
	 * <tt>EditArea</tt>'s state.
	 *
	 * @return a <tt>String</tt> representation of this field.
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("isEditable", isEditable())
				.toString();
	}

	/**
	 * Inner class for the cell editor listener.
	 *
	 */
	private final class EditAreaCellEditorListener implements CellEditorListener {

		@Override
		public void editingCanceled(ChangeEvent e) {
			myEditor.removeCellEditorListener(this);
			isEditing = false;
			// A cancel discards the editor value and reloads the row, which puts the model's text
			// back in the area.
			loadValue(myRow);
		}

		@Override
		public void editingStopped(ChangeEvent e) {
			// Reads the editor value before removing the listener, stores it in the model at the
			// edited cell, then reloads the row so the area shows the stored value in rendered
			// form.
			Object value = myEditor.getCellEditorValue();
			myEditor.removeCellEditorListener(this);
			myModel.setValueAt(value, myRow, myColumn);
			isEditing = false;
			loadValue(myRow);
		}
	}

	/**
	 * Inner class for handling focus.
	 *
	 */
	private final class EditAreaFocusListener extends FocusAdapter {

		@Override
		public void focusGained(FocusEvent evt) {

			LOG.trace("Gained focus: {}", evt);

			// Nothing happens while an Alt+Shift release has set ignoreFocusGained, or when no row
			// is loaded.
			if (!ignoreFocusGained) {
				if (myRow != -1) {

					editTextArea.setBackground(myEditColor);
					editTextArea.repaint();

					// Stop focus being given until editing is complete
					if (isEditing) {
						// While an edit is running, focus only registers this field's editor as
						// current if no editor is current, then returns without starting another
						// edit.
						if (EditorControl.getCurrent() == null) {
							EditorControl.setCurrent(myEditor);
						}

						return;
					}

					// Attempt to stop current editor
					if (EditorControl.stopEditing()) {
						// A new edit starts only if stopping any running editor succeeded and the
						// editor, row and column are all set.
						if (myEditor != null && myRow != -1 && myColumn != -1) {
							// Editors that edit on click are left to the mouse-release handler, so
							// focus alone does not open them.
							if (myEditor.editOnClick(mySelectMode)) {
								return;
							}

							isEditing = true;
							doEdit();

							// Focus is requested again after doEdit, which may click the in-line
							// button and prepare the editor component.
							editTextArea.requestFocusInWindow();
						}
					}
				}
			}
		}

		@Override
		public void focusLost(FocusEvent evt) {
			LOG.trace("focus lost: {}", this);
		}
	}

	/**
	 * Inner class for text area.
	 *
	 */
	private final class EditTextArea extends XJTextArea {

		private static final long serialVersionUID = 1L;

		public EditTextArea(final int lines, 
							final boolean wrap, 
							final boolean clickMode)
		{
			// this(lines, wrap) runs initEditArea first, so click mode takes effect after the
			// listeners and scroll pane exist, and only this constructor turns editing off.
			this(lines, wrap);
			myClickMode = clickMode;
			if (myClickMode) {
				setEditable(false);
			}
		}

		public EditTextArea(final int lines, final boolean wrap) {
			// Rows come from lines while the column count is fixed at 1.
			super(lines, 1);
			initEditArea(lines, wrap);
		}

		private void initEditArea(int lines, boolean wrap) {
			setToolTipText(""); // activate tooltips

			if (wrap) {
				setLineWrap(true);
				setWrapStyleWord(true);
			}

			myLines = lines;
			// Starts in the disabled colour until loadValue or setMode sets another one.
			setBackground(XCNFSettings.getInstance().getDisabledColor());

			addMouseListener(new EditTextAreaaMouseListener());
			addFocusListener(new EditAreaFocusListener());

			myScrollPane = new JScrollPane(this);
			myScrollPane.setBorder(new BevelBorder(BevelBorder.LOWERED));
			myScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}

		@Override
		public String getToolTipText(MouseEvent evt) {
			// Tooltips appear only while Ctrl is held; otherwise none is shown.
			return evt.isControlDown() ? super.getToolTipText(evt) : null;
		}

		/**
		 * Inner class to handle mouse interactions with <tt>EditArea</tt>.
		 *
		 */
		private final class EditTextAreaaMouseListener extends MouseAdapter {

			@Override
			public void mousePressed(MouseEvent me) {
				// A press takes focus only when this area is already editing or any running editor
				// could be stopped; otherwise focus stays where it was.
				if (isEditing || EditorControl.stopEditing()) {
					requestFocusInWindow();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// An Alt+Shift release shows the column, stops editing, moves focus up the cycle
				// and sets ignoreFocusGained so that the focus handler starts no edit.
				if (e.isAltDown() && e.isShiftDown()) {
					AbstractMaskField.showColumn(myModel, myColumn);
					EditorControl.stopEditing();
					transferFocusUpCycle();
					ignoreFocusGained = true;
				} else {
					ignoreFocusGained = false;
					// Do nothing if not enabled
					if (editTextArea.isEnabled()) {
						if (myEditor != null) {
							// A click starts an edit only when the area is enabled, an editor is
							// set, no edit is running, the editor edits on click, and a row and
							// column are loaded; the edit colour is applied before doEdit.
							if (!isEditing && myEditor.editOnClick(mySelectMode)) {
								if (myRow != -1 && myColumn != -1) {
									isEditing = true;

									editTextArea.setBackground(myEditColor);

									doEdit();
								}
							}
						}
					}
				}
			}
		}
	}
}
