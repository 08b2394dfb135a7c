package xcnf.core.view.model.filter;

import java.util.Comparator;
import java.util.Objects;
import java.util.stream.IntStream;

import xcnf.core.view.model.ViewModel;

/**
 * A filter model ordered by a sort column. It may show only the rows whose filter column holds a
 * filter value, and it has a named text selector on a text column.
 */
public class ExtendedFilterModel extends SimpleFilterModel {

  private final int sortColumn;
  private final int filterColumn;
  private String filterValue;
  private int checkColumn = -1;
  private boolean expanded = true;

  /**
   * @param sortColumn the column ordering the rows
   * @param textColumn the column of the text selector
   * @param selectorName the name of the text selector, also the check column: while not expanded only the
   *        rows whose check column is true are shown
   */
  public ExtendedFilterModel(ViewModel model, String sortColumn, String textColumn, String selectorName) {
    // No filter column, so the value filter lets every row through.
    this(model, -1, null, sortColumn, textColumn);
    // Selector 0 is the text selector that the private constructor adds first.
    getSelector(0).setName(selectorName);
    // An unknown column gives -1, and then collapsing hides no rows.
    checkColumn = model.findColumn(selectorName);
  }

  /**
   * @param filterColumn the column compared with the filter value
   * @param filterValue the value of the rows shown, null for the rows where the column is empty
   */
  public ExtendedFilterModel(ViewModel model, String filterColumn, String filterValue, String sortColumn,
      String textColumn) {
    this(model, model.findColumn(filterColumn), filterValue, sortColumn, textColumn);
  }

  private ExtendedFilterModel(ViewModel model, int filterColumn, String filterValue, String sortColumn,
      String textColumn) {
    super(model);
    this.filterColumn = filterColumn;
    this.filterValue = filterValue;
    this.sortColumn = model.findColumn(sortColumn);
    addSelector(model.findColumn(textColumn), 1);
    // The super constructor already ran order() before these fields were set. This evaluation
    // replaces the row map it made.
    mapToBase();
  }

  public void setFilterValue(String filterValue) {
    // Takes effect at the next evaluation, e.g. mapToBase.
    this.filterValue = filterValue;
  }

  @Override
  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
    // Re-evaluates at once, unlike setFilterValue.
    evaluate();
  }

  @Override
  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Takes the rows anew from the underlying model.
   */
  public void mapToBase() {
    evaluate();
  }

  @Override
  protected int[] order(int[] rows) {
    ViewModel model = delegate();
    IntStream matching = IntStream.of(rows);
    if (filterColumn != -1) {
      // Cells compare as strings, so a null filter value keeps only rows whose cell is null.
      matching = matching.filter(row -> Objects.equals(filterValue, Objects.toString(model.getValueAt(row, filterColumn), null)));
    }
    if (!expanded && checkColumn != -1) {
      // Only Boolean.TRUE passes; null or other values are hidden while collapsed.
      matching = matching.filter(row -> Boolean.TRUE.equals(model.getValueAt(row, checkColumn)));
    }
    if (sortColumn == -1) {
      return matching.toArray();
    }
    // Sorts by numeric value; non-numbers and nulls go last and keep their order, as the sort is
    // stable. Cells 3, "x", 1 give 1, 3, "x".
    return matching.boxed()
        .sorted(Comparator.comparing(row -> model.getValueAt(row, sortColumn) instanceof Number n ? n.doubleValue() : null,
            Comparator.nullsLast(Comparator.naturalOrder())))
        .mapToInt(Integer::intValue).toArray();
  }
}
