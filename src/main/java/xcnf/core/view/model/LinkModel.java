/*
 * A view model that mirrors edits into a master model: each setValueAt stores the value locally,
 * then copies the edited column into the master's current row through a source-to-destination
 * column mapping built lazily from the parameter string.
 */
package xcnf.core.view.model;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ColumnMapper;

public class LinkModel extends SimpleViewModel {

    private static final long serialVersionUID = 1L;
    private String myParams;
    // indices begin from 0:
    private int[] mySrcIndices, myDstIndices;

    @Deprecated(since = "17.0", forRemoval = true)
    public LinkModel() {

    }

    @ConfigurableConstructor
    public LinkModel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewContext viewContext) {
        super(viewContext);
    }

    @Override
    public void parseParams(String params) {

        myParams = params;
    }

    private void initIndices(ViewModel master) {
        ColumnMapper.ColumnMap columnMap = ColumnMapper.map(this, master, myParams);
        mySrcIndices = columnMap.getSrcIndex();
        myDstIndices = columnMap.getDstIndex();
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {

        super.setValueAt(value, rowIndex, columnIndex);
        updateMaster(columnIndex);
    }

    // fills masterModel with values from this model:
    private void updateMaster(int columnIndex) {
        ViewModel master = getMasterBaseModel();
        if (master == null) {
            return;
        }
        int row = this.getMasterBaseRow();
        if (row < 0) {
            return;
        }
        // Null means the mapping has not been built yet; it is built once, on the first edit that
        // reaches a master row.
        if (mySrcIndices == null) {
            initIndices(master);
        }
        copyValues(master, row, columnIndex);
    }

    private void copyValues(ViewModel master, int row, int column) {

      // Pairs share position i; the first pair whose source is the edited column is copied,
      // reading row 0 of this model whatever row was edited. Example: sources {1,4}, destinations
      // {0,2}, editing column 4 copies column 4 to master column 2.
      for (int i = 0; i < mySrcIndices.length; i++) {
            if (column != mySrcIndices[i]) {
                continue;
            }
            Object value = getValueAt(0, mySrcIndices[i]);
            master.setValueAt(value, row, myDstIndices[i]);
            break;
        }
    }
}
