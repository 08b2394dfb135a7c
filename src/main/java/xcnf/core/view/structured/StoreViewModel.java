package xcnf.core.view.structured;

import java.util.ArrayList;
import java.util.List;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.SimpleViewModel;

/**
 * The model storing one component table of a structured view. The structured rows are passed in
 * with {@link #insertRaw} between {@link #open} and {@link #close}: column 0 takes the key, the
 * following columns the structured values from the column base on.
 */
public class StoreViewModel extends SimpleViewModel {

  private static final long serialVersionUID = 1L;

  /** states of a passed row */
  public static final int INSERTED = 1, UPDATED = 2, DELETED = 3;

  /**
   * A passed row already laid out in model columns, with one modified flag per model column.
   */
  private record RawRow(Object[] values, boolean[] modified, int state) {
  }

  private final List<RawRow> rawRows = new ArrayList<>();
  private int columnBase;

  /**
   * For a view's MODEL_TYPE: the generator sets the view context afterwards.
   */
  @SuppressWarnings("removal")
  public StoreViewModel() {
  }

  public StoreViewModel(ViewContext viewContext) {
    super(viewContext);
  }

  /**
   * Empties the model to take new rows.
   */
  public void open(int rows) {
    // Values start at structured column 0.
    open(0, rows);
  }

  /**
   * Empties the model to take rows whose values start at the given structured column.
   */
  public void open(int columnBase, int rows) {
    this.columnBase = columnBase;
    rawRows.clear();
    getRawModel().setData(0, new Object[0][]);
  }

  /**
   * Passes a structured row.
   *
   * @param key the key for column 0, null if the values hold it
   * @param values the values of the structured row
   * @param modified the modified flags of the structured row
   * @param state {@link #INSERTED}, {@link #UPDATED} or {@link #DELETED}
   */
  public void insertRaw(Object key, Object[] values, boolean[] modified, int state) {
    int columns = getColumnCount();
    // With a key the values move one column right. Example: columnBase 2 with a key puts values[2]
    // into column 1 and values[3] into column 2.
    int offset = key == null ? 0 : 1;
    Object[] row = new Object[columns];
    boolean[] rowModified = new boolean[columns];
    if (key != null) {
      row[0] = key;
    }
    // Stops at the last model column or the last value, whichever comes first; columns past the
    // values stay null and unmodified.
    for (int column = offset; column < columns && columnBase + column - offset < values.length; column++) {
      row[column] = values[columnBase + column - offset];
      // A null flags array marks no column as modified.
      rowModified[column] = modified != null && modified[columnBase + column - offset];
    }
    rawRows.add(new RawRow(row, rowModified, state));
  }

  /**
   * Takes the passed rows into the model: stored rows as loaded, then changed, deleted or new.
   */
  public void close() {
    // Every row not passed as INSERTED is part of the loaded data, so model row i is entry i of
    // this list.
    List<RawRow> stored = rawRows.stream().filter(row -> row.state() != INSERTED).toList();
    getRawModel().setData(stored.size(), stored.stream().map(RawRow::values).toArray(Object[][]::new));
    // Runs backwards so that deleting a row leaves the indexes of the rows still to visit
    // unchanged.
    for (int row = stored.size() - 1; row >= 0; row--) {
      RawRow rawRow = stored.get(row);
      if (rawRow.state() == DELETED) {
        deleteRow(row);
      } else {
        for (int column = 0; column < rawRow.values().length; column++) {
          if (rawRow.modified()[column]) {
            setModified(true, row, column);
            myMod = true;
          }
        }
      }
    }
    // New rows are appended after the stored ones in the order they were passed.
    for (RawRow rawRow : rawRows) {
      if (rawRow.state() == INSERTED) {
        int row = insertRow();
        for (int column = 0; column < rawRow.values().length; column++) {
          setValueAt(rawRow.values()[column], row, column);
        }
      }
    }
    rawRows.clear();
  }
}
