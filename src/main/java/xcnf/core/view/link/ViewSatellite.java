package xcnf.core.view.link;

import java.sql.SQLException;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * Connects a detail view model to the selected rows of its master view model: values are read from
 * and written to the master rows the detail model is linked to.
 */
public interface ViewSatellite {

    /**
     * Starts listening to the master model.
     */
    void register();

    /**
     * Counterpart of register; stops listening to the master model.
     */
    void deregister();

    int findColumn(String columnName);

    AbstractColumnDesc getColumnDesc(int columnIndex);

    AbstractColumnDesc[] getAllColumnDescs();

    /**
     * @return the value of the column in the first linked master row
     */
    Object getValueAt(int columnIndex);

    /**
     * Counterpart of getValueAt(int), for the first linked master row.
     */
    void setValueAt(Object value, int columnIndex);

    boolean isModified(int columnIndex);

    /**
     * @return for each link column the index among the master key columns, -1 for non-key links
     */
    int[] getMasterLinkIndex();

    void storeSetValue(int linkIndex, int[] masterIndex, Object[] masterValues) throws SQLException;

    /**
     * @param rowIndex index among the linked master rows
     */
    Object getValueAt(int rowIndex, int columnIndex);

    void setValueAt(Object value, int rowIndex, int columnIndex);

    int getBaseRowIndex();

    int[] getBaseRowIndizes();

    /**
     * @deprecated the linked rows follow the master selection
     */
    @Deprecated
    void setBaseRowIndizes(int... baseRowIndizes);

    /**
     * @return the master base row a detail row belongs to
     */
    int resolveBaseRowIndex(int detailRowIndex);

    ViewModel getMasterModel();

    ViewModel getMasterBaseModel();

    ViewModel getDetailModel();

    /**
     * @return the key values of the linked master rows
     */
    Object[][] getKeys();

    boolean canInsert();

    SatelliteLink createSatelliteLink();

    ViewSatellite makeClone(ViewModel viewModel);
}
