/*
 * Compares a source view model with a destination view model, matching rows by a key built from
 * chosen key columns, and either applies the differences to the destination or shows them in a
 * read-only review panel. Both paths first hash each model's rows by key. merge deletes
 * destination rows that are absent from the source, rewrites matched rows whose writable values
 * differ, appends unmatched source rows and saves. getMergePanel instead builds a separate model
 * that holds flagged copies of new, modified and deleted rows. Column mappings are parallel index
 * arrays shared by every copy and compare step, with -1 marking an unmapped slot.
 */
package xcnf.core.view.importer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.SimpleFilterModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

public final class ViewMerger {
  private final ViewContext viewContext;
  private final ViewModel   mySrcModel;
  /**
   * Element k of the source and destination key arrays feeds the same position in the key string,
   * so both must list matching columns in the same order.
   */
  private final int[]       mySrcKeyIndex;
  /**
   * Slot k pairs source column mySrcIndex[k] with destination column myDstIndex[k]; loops run over
   * mySrcIndex.length, so myDstIndex must be at least that long.
   */
  private final int[]       mySrcIndex;
  private final ViewModel   myDstModel;
  private final int[]       myDstKeyIndex;
  private final int[]       myDstIndex;
  /**
   * Null until getMergePanel runs; afterwards it holds the filter-wrapped review model.
   */
  private ViewModel       myMergeModel;
  /**
   * Maps each key to a row index; with duplicate keys the later row wins, because put overwrites
   * the earlier entry.
   */
  private Map<String, Integer> myDstHash;
  private Map<String, Integer> mySrcHash;

  public ViewMerger(final ViewContext viewContext, final ViewModel srcModel, final int[] srcKeyIndex, final int[] srcIndex, final ViewModel dstModel, final int[] dstKeyIndex, final int[] dstIndex) {
    this.mySrcModel     = srcModel;
    // Cloned, so later changes to the caller's arrays do not alter the mapping.
    this.mySrcKeyIndex  = srcKeyIndex.clone();
    this.mySrcIndex     = srcIndex.clone();
    this.myDstModel     = dstModel;
    this.myDstKeyIndex  = dstKeyIndex.clone();
    this.myDstIndex     = dstIndex.clone();
    this.viewContext    = viewContext;
  }

  /**
   * Matched source rows are written to their destination row only when checkModification reports a
   * difference, so unchanged rows are not touched.
   */
  private void doUpdates() {
    final int rows = this.mySrcModel.getRowCount();
    for (int i = 0; i < rows; i++) {
      final String key    = getKey(this.mySrcModel, this.mySrcKeyIndex, i);
      final Integer dstRow = this.myDstHash.get(key);
      if (null != dstRow) {
        if (checkModification(this.mySrcModel, i, this.myDstModel, dstRow)) {
          // update dst row
          update(i, dstRow);
        }
      }
    }
  }

  /**
   * Each source row whose key has no destination entry becomes a new destination row, with only
   * the mapped columns filled.
   */
  private void doInserts() {
    final int rows = this.mySrcModel.getRowCount();
    for (int i = 0; i < rows; i++) {
      final String key    = getKey(this.mySrcModel, this.mySrcKeyIndex, i);
      final Integer dstRow = this.myDstHash.get(key);
      if (null == dstRow) {
        // insert dst row
        insertRow(this.mySrcModel, i, this.myDstModel);
      }
    }
  }

  /**
   * Example: with source keys A and B and destination keys B and C, deletes removes C, updates may
   * rewrite B, and inserts appends A.
   */
  public void merge( final boolean inserts
                   , final boolean updates
                   , final boolean deletes
                   ) throws IOException {
    // Hashes are built at most once here; if getMergePanel ran first, the hashes it built are
    // reused.
    if (null == this.myDstHash) {
      hashDst();
    }
    if (null == this.mySrcHash) {
      hashSrc();
    }
    if (deletes) {
      // A destination row is deleted when its key has no source row.
      ViewModels.deleteAllMatchingRows(this.myDstModel, row -> {
        final String key = getKey(this.myDstModel, this.myDstKeyIndex, row);
        return null == this.mySrcHash.get(key);
      });
    }
    if (updates) {
      doUpdates();
    }
    if (inserts) {
      doInserts();
    }
    // Runs even when all three flags are false.
    this.myDstModel.save(false);
  }

  public ViewPanel getMergePanel() {
    // The merge model is rebuilt on every call, from the current contents of both models.
    makeMergeModel();
    @SuppressWarnings("rawtypes")
    final ViewPanelGenerator vpg = ViewPanelGenerator.generator(this.viewContext);
    final ViewDesc viewDesc = this.myMergeModel.getViewDesc();
    viewDesc.setSelPanelType(SimpleFilterPanel.class.getName());
    // The filter panel works on the marker columns that makeMergeModel appends.
    viewDesc.setSelPanelParams("X_NEW 2 X_MOD 2 X_DEL 2");
    viewDesc.setFilterLayout(null);
    viewDesc.setCmdPanelType(null);
    viewDesc.setEditable(false);
    viewDesc.setStdButtons(false);
    // Every column is made non-editable, so the review panel cannot change the data it shows.
    for (int k = 0; k < viewDesc.getColumnDescs().length; k++) {
      viewDesc.getColumnDescs()[k].editable = 0;
    }
    vpg.setViewModel(this.myMergeModel, viewDesc);

    final ViewPanel panel = vpg.generateViewPanel();
    // init must precede start on the generated panel.
    panel.init();
    panel.start();
    return panel;
  }

  /**
   * Unlike checkModification, every mapped pair is copied here, whether the destination column is
   * writable or not.
   */
  private void update(final int srcRow, final int dstRow) {
    for (int k = 0; k < this.mySrcIndex.length; k++) {
      if (this.mySrcIndex[k] != -1 && this.myDstIndex[k] != -1) {
        // insert value from src if defined (not -1)
        final Object value = this.mySrcModel.getValueAt(srcRow, this.mySrcIndex[k]);
        this.myDstModel.setValueAt(value, dstRow, this.myDstIndex[k]);
      }
    }
  }

  private void makeMergeModel() {
    final AbstractColumnDesc[] cds = this.myDstModel.getAllColumnDescs();
    // Four marker columns are appended after the destination columns; with 5 destination columns,
    // X_NEW is 5, X_MOD 6, X_DEL 7 and X_OLD 8.
    final AbstractColumnDesc[] newCds = new AbstractColumnDesc[cds.length + 4];
    System.arraycopy(cds, 0, newCds, 0, cds.length);
    int xNewIndex = cds.length;
    int xModIndex = xNewIndex + 1;
    int yDelIndex = xModIndex + 1;
    int xOldIndex = yDelIndex + 1;
    newCds[xNewIndex] = new ColumnDescBoolean("X_NEW");
    newCds[xNewIndex].columnIndex = xNewIndex;
    newCds[xModIndex] = new ColumnDescBoolean("X_MOD");
    newCds[xModIndex].columnIndex = xModIndex;
    newCds[yDelIndex] = new ColumnDescBoolean("X_DEL");
    newCds[yDelIndex].columnIndex = yDelIndex;
    newCds[xOldIndex] = new ColumnDescBoolean("X_OLD");
    newCds[xOldIndex].columnIndex = xOldIndex;
    // Only the four appended columns get labels taken from their names.
    for (int i = cds.length; i < newCds.length; i++) {
      newCds[i].columnLabel = newCds[i].maskLabel = newCds[i].getColumnName();
    }
    newCds[xOldIndex].columnLabel = "alter Wert";
    final int[] selected = {};
    this.myMergeModel = this.myDstModel.copy(selected, false);
    this.myMergeModel.setColumnDesc(newCds);
    this.myMergeModel.init(0);
    // Hashes are rebuilt so the review reflects the current rows; merge later reuses these hashes.
    hashDst();
    hashSrc();
    int rows = this.mySrcModel.getRowCount();
    // Rows are appended in three passes, so the model lists all new rows, then the modified pairs,
    // then the deleted rows.
    for (int i = 0; i < rows; i++) {
      final String key    = getKey(this.mySrcModel, this.mySrcKeyIndex, i);
      final Integer dstRow = this.myDstHash.get(key);
      if (null == dstRow) {
        // new src row (mark)
        final int newRow = insertRow(this.mySrcModel, i, this.myMergeModel);
        this.myMergeModel.setValueAt(Boolean.TRUE, newRow, xNewIndex);
      }
    }
    rows = this.mySrcModel.getRowCount();
    for (int i = 0; i < rows; i++) {
      final String key    = getKey(this.mySrcModel, this.mySrcKeyIndex, i);
      final Integer dstRow = this.myDstHash.get(key);
      if (null != dstRow) {
        if (checkModification(this.mySrcModel, i, this.myDstModel, dstRow)) {
          // modified row: old dst row and new src row (mark)
          int newRow = insertRow(this.myDstModel, dstRow, this.myMergeModel);
          this.myMergeModel.setValueAt(Boolean.TRUE, newRow, xModIndex);
          this.myMergeModel.setValueAt(Boolean.TRUE, newRow, xOldIndex);
          newRow = insertRow(this.mySrcModel, i, this.myMergeModel);
          this.myMergeModel.setValueAt(Boolean.TRUE, newRow, xModIndex);
        }
      }
    }
    rows = this.myDstModel.getRowCount();
    // Destination rows whose key is missing from the source are the rows a merge with deletes
    // would remove.
    for (int i = 0; i < rows; i++) {
      final String key    = getKey(this.myDstModel, this.myDstKeyIndex, i);
      final Integer srcRow = this.mySrcHash.get(key);
      if (null == srcRow) {
        // delete dst row (mark)
        final int newRow = insertRow(this.myDstModel, i, this.myMergeModel);
        this.myMergeModel.setValueAt(Boolean.TRUE, newRow, yDelIndex);
        this.myMergeModel.setValueAt(Boolean.TRUE, newRow, xOldIndex);
      }
    }
    // The view description is taken from the confirmed inner model and set on the
    // SimpleFilterModel that wraps it.
    this.myMergeModel.confirm();
    final ViewDesc viewDesc = this.myMergeModel.getViewDesc();
    this.myMergeModel = new SimpleFilterModel(this.myMergeModel);
    this.myMergeModel.setViewDesc(viewDesc);
    this.myMergeModel.preInit();
    this.myMergeModel.remap(true);
  }

  private int insertRow(final ViewModel srcModel, final int srcRow, final ViewModel dstModel) {
    // Only mapped columns are copied, read with the index side that belongs to the model passed
    // in; the other columns of the new row are left unset.
    final int[] readIndex = srcModel == this.myDstModel ? this.myDstIndex : this.mySrcIndex;
    final int newRow = dstModel.insertRow();
    for (int k = 0; k < this.mySrcIndex.length; k++) {
      if (this.mySrcIndex[k] != -1 && this.myDstIndex[k] != -1) {
        // insert value from src if defined (not -1)
        final Object value = srcModel.getValueAt(srcRow, readIndex[k]);
        dstModel.setValueAt(value, newRow, this.myDstIndex[k]);
      }
    }
    // Callers use the returned row index to set the marker flags.
    return newRow;
  }

  private boolean checkModification( final ViewModel srcModel, final int srcRow
                                   ,  final ViewModel dstModel, final int dstRow
                                   )
  {
    // Only slots with a writable destination column are compared, and the loop returns at the
    // first difference; Objects.equals treats two nulls as equal.
    for (int k = 0; k < this.mySrcIndex.length; k++) {
      if (this.mySrcIndex[k] != -1 && this.myDstIndex[k] != -1) {
        // compare value from src if defined (not -1)
        final AbstractColumnDesc columnDesc = dstModel.getColumnDesc(this.myDstIndex[k]);
        if (columnDesc.isWriteable()) {
          final Object srcValue = srcModel.getValueAt(srcRow, this.mySrcIndex[k]);
          final Object dstValue = dstModel.getValueAt(dstRow, this.myDstIndex[k]);
          if (!Objects.equals(srcValue, dstValue)) {
            return true;
          }
        }
      }
    }
  return false;
  }

  private void hashDst() {
    this.myDstHash = new HashMap<>();
    final int rows = this.myDstModel.getRowCount();
    for (int i = 0; i < rows; i++) {
      final String key = getKey(this.myDstModel, this.myDstKeyIndex, i);
      // A later row with the same key replaces the earlier index.
      this.myDstHash.put(key, i);
    }
  }

  private void hashSrc() {
    this.mySrcHash = new HashMap<>();
    int rows = this.mySrcModel.getRowCount();
    for (int i = 0; i < rows; i++) {
      final String key = getKey(this.mySrcModel, this.mySrcKeyIndex, i);
      this.mySrcHash.put(key, i);
    }
  }

  /**
   * Values are joined with '$' through StringBuilder.append(Object), so a null value appears as
   * "null"; key values 42 and "A" give "42$A".
   */
  private static String getKey(final ViewModel viewModel, final int[] keyIndex, final int row) {
    // With no key columns every row yields the same key, so each hash keeps only its last row.
    if (keyIndex.length == 0) {
      return "";
    }
    final StringBuilder buf = new StringBuilder();
    buf.append(viewModel.getValueAt(row, keyIndex[0]));
    for (int k = 1; k < keyIndex.length; k++) {
      buf.append('$').append(viewModel.getValueAt(row, keyIndex[k]));
    }
    return buf.toString();
  }
}
