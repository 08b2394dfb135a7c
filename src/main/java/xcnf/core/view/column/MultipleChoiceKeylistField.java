/*
 * Lets a keylist field edit several selected table rows at once. clearValue reads the view panel's
 * selected model rows into mySelected. When there are any, loadVal shows their shared value, or
 * clears the field if the rows differ, and editingStopped writes the edited value into every
 * selected row. loadValue(int) drops the selection, so after each edit or cancel the field falls
 * back to the inherited single-row behaviour until clearValue runs again.
 */
package xcnf.core.view.column;

import java.awt.Color;
import java.awt.Container;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.event.ChangeEvent;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.JTextComponents;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.DataModel;

/**
 * Edit field with multiple choice selector (arrow).
 */

public class MultipleChoiceKeylistField extends KeylistField {

	/** eclipse serial version UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Model rows being edited together; null means single-row mode, in which every override defers
	 * to the superclass.
	 */
	private int[]               mySelected;
    /**
     * Set by loadVal when the selected rows have no common value (or there are none), so loadValue
     * skips colouring and just enables input.
     */
    private boolean cleared;

    /**
	 * Load the common value of the selected rows, or clear the field if no rows are selected.
	 */
	@Override
	public void clearValue() {
		// Reset first so that a non-ViewModel model or a missing panel leaves the field in
		// single-row mode.
		mySelected = null;
		final DataModel model = getDataModel();
		if (model instanceof ViewModel) {
            final ViewPanel viewPanel = ((ViewModel)model).getViewPanel();
		    if (viewPanel != null) {
		        mySelected = ViewPanels.selectedModelRowsOf(viewPanel);
		    }
		}
		// An empty selection is treated like no selection and clears the field.
		if (mySelected != null && mySelected.length != 0) {
            loadValue();
        } else {
            super.clearValue();
        }
	}

	/**
	 * Set value and background.
	 */
	public void loadValue() {
	    // The first selected row stands in for the whole selection when checking editability and
	    // colours.
	    myRow = mySelected[0];
	    if (!getTextField().isEnabled() && myEditor != null) {
	        getTextField().setEnabled(true);
	    }
	    Object value = loadVal();
        // With differing values the field stays empty but enabled, so typing a value and stopping
        // the edit overwrites all selected rows.
        if (cleared) {
            getTextField().setEnabled(true);
            getArrowButton().setEnabled(true);
            return;
        }
        // Editability and foreground are judged on the first selected row only.
        boolean editable = getDataModel().isCellEditable(myRow, getColumn());
        XCNFSettings settings = XCNFSettings.getInstance();
        Color foreground = editable ? settings.getEditableColor() : settings.getReadonlyColor();
        getTextField().setForeground(foreground);
        setBackgroundForValue(value);
        getArrowButton().setEnabled(true);
    }

	@Override
	public void loadValue(int row) {
		// Clearing the selection first returns the field to single-row mode for this and later
		// calls.
		mySelected = null;
		super.loadValue(row);
	}

    @Override
    protected Object loadVal() {
        // Reset on every call so a stale true from an earlier mixed selection cannot suppress
        // colouring.
        cleared = false;
        if (mySelected == null) {
            return super.loadVal();
        }
        // Caret position is saved because setText below moves it; it is restored after the text is
        // replaced.
        int pos = getTextField().getCaretPosition();
        if (mySelected.length == 0) {
            super.clearValue();
            cleared = true;
            return null;
        }
        int columnIndex = getColumn();
        DataModel dataModel = getDataModel();
        Object firstSelectedValue = dataModel.getValueAt(mySelected[0], columnIndex);
        // Values are compared with Objects.equals against the first row, so nulls compare safely:
        // rows holding 3, 3, 3 show 3, while 3, 3, 4 clear the field.
        if (IntStream.of(mySelected)
                .mapToObj((selectedIndex) -> dataModel.getValueAt(selectedIndex, columnIndex))
                .anyMatch((value) -> !Objects.equals(firstSelectedValue, value))) {
            super.clearValue();
            cleared = true;
            return null;
        }
        // Text comes from the column's edit description rendered for the first row, matching how a
        // single row would display.
        String text = dataModel.getEditDesc(columnIndex).getRenderedValue(dataModel, mySelected[0], firstSelectedValue);
        getTextField().setText(text);
        JTextComponents.setCaretPosition(getTextField(), pos);
        return firstSelectedValue;
    }

    @Override
    public void editingCanceled(ChangeEvent editEvent) {
        // In single-row mode the inherited handling applies unchanged.
        if (mySelected == null) {
            super.editingCanceled(editEvent);
            return;
        }
        // The field stops listening so later events from this editor are not handled twice.
        myEditor.removeCellEditorListener(this);
        isEditing = false;
        // Reloading from the first selected row also drops the selection, ending multi-row mode.
        loadValue(mySelected[0]);
        Container parent = getComponent().getParent();
        if (parent != null) {
            parent.requestFocus();
        }
    }
    
    @Override
    public void editingStopped(ChangeEvent editEvent) {
        if (mySelected == null) {
            super.editingStopped(editEvent);
            return;
        }
        Object value =  myEditor.getCellEditorValue();
        myEditor.removeCellEditorListener(this);
        // The same editor value is written to every selected row, one setValueAt per row.
        for (int element : mySelected) {
            getDataModel().setValueAt(value, element, getColumn());            
        }
        // Focus moves up only when the field still holds it, so a click elsewhere is not
        // overridden.
        if (getComponent().hasFocus()) {
            getTextField().setBackground(myEditColor);
            getComponent().transferFocusUpCycle();
        }
        isEditing = false;
        // Reloading ends multi-row mode; the next clearValue re-reads the panel's selection.
        loadValue(mySelected[0]);
    }
}
