/*
 * Backs the comparison table built by CmpView, whose rows carry a side marker ($XTYP) and a block
 * marker ($XSORT). These markers decide which cells can be edited and which rows get not-null
 * checks. Access descriptors come from the destination model, so stores act on destination data.
 * After a store, modified pairs whose compared columns have become equal are removed, and then the
 * parent model is remapped.
 */
package xcnf.core.view.importer;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.util.Objects;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModels;

public final class CmpViewModel extends SimpleViewModel
{
  private static final long serialVersionUID = 1L;

  /**
   * XTYP tells which model a row came from; XSORT values follow the block order deleted, modified,
   * inserted, separator.
   */
  final static int XTYP_DST = 1;

  final static int XTYP_SRC = 2;

  final static int XSORT_DELETED = 1;

  final static int XSORT_MODIFIED = 2;

  final static int XSORT_INSERTED = 3;

  final static int XSORT_EMPTY = 4;

  private boolean[] myCmpColumn;

  private AccessDesc[] destinationAccessDescs;

  @ConfigurableConstructor
  public CmpViewModel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewContext viewContext)
  {
    super(viewContext);
  }

  final void setDestinationAccessDescs(AccessDesc[] destinationAccessDescs)
  {
    this.destinationAccessDescs = destinationAccessDescs.clone();
  }

  @Override
  public AccessDesc[] getAccessDescs()
  {
    return destinationAccessDescs.clone();
  }

  /**
   * Only destination rows of modified pairs can be edited. Source rows, separators with a null
   * $XTYP, and deleted rows are read-only.
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    Integer typ = ViewModels.getValueAt(this, rowIndex, "$XTYP", Integer.class);
    if (typ == null || typ.intValue() == XTYP_SRC)
      return false;

    int sort = ViewModels.getValueAt(this, rowIndex, "$XSORT", Integer.class).intValue();
    if (sort == XSORT_DELETED || sort == XSORT_EMPTY)
      return false;

    return super.isCellEditable(rowIndex, columnIndex);
  }

  /**
   * Not-null rules apply only to destination rows.
   */
  @Override
  public boolean isNotNull(int row, int columnIndex)
  {
    Integer typ = ViewModels.getValueAt(this, row, "$XTYP", Integer.class);
    if (typ == null || typ.intValue() != XTYP_DST)
      return false;

    return super.isNotNull(row, columnIndex);
  }

  @Override
  public void store(boolean ins, boolean upd, boolean del) throws DbiException
  {
    super.store(ins, upd, del);

    removeEqualRows();

    getParentModel().remap(true);
  }

  /**
   * Scans from the bottom, so deleting a pair does not shift the rows that are still to be
   * visited. Inserted rows and separators are passed over.
   */
  private void removeEqualRows()
  {
    int rows = getRowCount();

    for (int i = rows - 1; i >= 0; i--)
    {
      int sort = ViewModels.getValueAt(this, i, "$XSORT", Integer.class).intValue();
      switch (sort)
      {
        case XSORT_MODIFIED:
          if (isEqual(i))
          {
            // The pair is the row and the one above it (destination, then source). Both are
            // removed.
            removeEqual(i);
            removeEqual(i - 1);
          }
          // Also steps over the destination partner, since pairs are checked from their lower
          // source row.
          i--; // skip the partner of the pair
          break;

        case XSORT_DELETED:
          // The deleted block lies above every modified pair, so nothing above it needs checking.
          return; // stop scanning

        case XSORT_EMPTY: // skip it
        default:
          break;
      }
    }
  }

  /**
   * row is the source row and row - 1 its destination partner; only columns flagged by
   * setCmpColumn are compared.
   */
  private boolean isEqual(int row)
  {
    int columns = getColumnCount();
    for (int k = 0; k < columns; k++)
    {
      if (!myCmpColumn[k])
        continue;

      Object srcValue = getValueAt(row, k);
      Object dstValue = getValueAt(row - 1, k);
      if (!Objects.equals(srcValue, dstValue))
        return false;
    }

    return true;
  }

  /**
   * The value index is read before deleteRow, which would leave row pointing at another row;
   * deleting the lower row first keeps row - 1 valid for the second call.
   */
  private void removeEqual(int row)
  {
    int valueIndex = getValueIndex(row);
    deleteRow(row);
    myInvalid[valueIndex] = true;
  }

  public void setCmpColumn(boolean[] cmpColumn)
  {
    this.myCmpColumn = cmpColumn.clone();
  }

  public boolean[] getCmpColumn()
  {
    return myCmpColumn.clone();
  }

  /**
   * Swaps this row's myRowMap entry with that of the row shown directly above it in the table and
   * returns that row's model index. Without a table, or when the row is already shown first,
   * nothing changes.
   */
  @Override
  public int upElement(int modelRowIndex)
  {
                int viewRowIndex = getViewPanel().getOptionalJTable()
                                .map(table -> table.convertRowIndexToView(modelRowIndex))
                                .orElse(-1);
    if (viewRowIndex <= 0)
      return modelRowIndex;

                int predModelRowIndex = getViewPanel().getOptionalJTable().get().convertRowIndexToModel(viewRowIndex - 1);

    int iCurr = myRowMap[modelRowIndex];
    int iPred = myRowMap[predModelRowIndex];
    myRowMap[modelRowIndex] = iPred;
    myRowMap[predModelRowIndex] = iCurr;

    return predModelRowIndex;
  }

  @Override
  public int getSortIndex()
  {
    return ViewModels.findColumn(this, "$XSORT");
  }

}
