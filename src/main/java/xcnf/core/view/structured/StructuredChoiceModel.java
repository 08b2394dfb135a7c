package xcnf.core.view.structured;

import xcnf.core.view.column.editor.ChoiceModel;
import xcnf.core.view.model.ViewModel;

public class StructuredChoiceModel extends ChoiceModel {

    /** Serial Id. */
    private static final long serialVersionUID = 1L;

    /** Type descriptions used to check the insert and delete rights. */
    private TypeDesc[] myTds;

    /** Show all given types in the dialog, not only those the profile may insert or delete. */
    private boolean myEditAll;

    /**
     * Constructor.
     * 
     * @deprecated marked for removal
     */
    @Deprecated(forRemoval = true)
    public StructuredChoiceModel() {
        // empty
    }

    /**
     * Constructor.
     * 
     * @param viewModelToFilter viewmodel to show in the dialog
     */
    public StructuredChoiceModel(ViewModel viewModelToFilter) {
        super(viewModelToFilter);
    }

    StructuredChoiceModel(boolean editAll) {
        myEditAll = editAll;
    }

    final void setTypeDesc(TypeDesc[] tds) {
        // The array is cloned, so later changes to the caller's array do not change the check.
        myTds = tds.clone();
    }

    // Keep only the rows whose type is valid, using the switch in the first column.

    private void filterValid() {

        int[] newRowMap = createEmptyRowMap(myRowMap.length);

        int newRowCount = 0;
        for (int i = 0; i < myRowCount; i++) {
            // Rows are kept only if their type is given and, without editAll, allows the action
            // chosen by the switch in column 0.
            if (isValidType(i, 0)) {
                newRowMap[newRowCount++] = myRowMap[i];
            }
        }

        myRowMap = newRowMap;
        myRowCount = newRowCount;

        fireTableDataChanged();
        updateSwitch();
    }

    private boolean isValidType(final int row, final int column) {

        // Column 3 holds the type code; a row with a null code is never shown.
        Integer type = (Integer) super.getValueAt(row, 3);

        // Skip rows without type.

        if (type == null) {
            return false;
        }

        // without type descriptions every type is valid

        if (myTds == null) {
            return true;
        }

        Boolean value = (Boolean) super.getValueAt(row, column);
        // Unboxing throws a NullPointerException if the switch column is null.
        boolean delete = value;

        for (TypeDesc myTd : myTds) {
            // A type missing from myTds is treated as not allowed.
            if (myTd.type == type) {
                boolean ret;
                if (myEditAll) {
                    ret = myTd.viewDesc != null;
                } else if (delete) {
                    ret = myTd.viewDesc != null && myTd.viewDesc.hasDeleteRight();
                } else {
                    ret = myTd.viewDesc != null && myTd.viewDesc.hasInsertRight();
                }
                return ret;
            }
        }

        return false;
    }

    /**
     * Set the value for the ChoiceDialog.
     * 
     * @param value new selected idno-code.
     */
    @Override
    public final void load(Number value) {
        super.load(value);
        // Filtering runs after every load, because loading rebuilds myRowMap.
        filterValid();
    }
}
