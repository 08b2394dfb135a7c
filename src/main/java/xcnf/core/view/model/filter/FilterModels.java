package xcnf.core.view.model.filter;

import java.util.NoSuchElementException;

/**
 * Helpers for filter models.
 */
public final class FilterModels {

  private FilterModels() {
  }

  /**
   * Adds a standard selector on a named column, see {@link FilterModel#addSelector(int, int)}.
   */
  public static AbstractSelector addSelector(FilterModel filterModel, String columnName, int type) {
    int column = filterModel.findColumn(columnName);
    // Fails here rather than adding a selector on column -1.
    if (column == -1) {
      throw new NoSuchElementException(columnName);
    }
    return filterModel.addSelector(column, type);
  }

  /**
   * @return the selector of the given name
   */
  public static AbstractSelector findSelector(FilterModel filterModel, String name) {
    // Walks positions until getSelector returns null, as it does past the last selector.
    for (int i = 0; filterModel.getSelector(i) != null; i++) {
      // The first selector with the name wins; unnamed selectors never match.
      if (name.equals(filterModel.getSelector(i).getName())) {
        return filterModel.getSelector(i);
      }
    }
    throw new NoSuchElementException(name);
  }
}
