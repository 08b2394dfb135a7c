/*
 * Holds one value generator and parameter string per column name and writes generated values into
 * one row of a view model in two passes. initRow runs the entries whose parameters contain no '@',
 * and initRowAfterLinkInitialization runs those that do, so callers call the second once the link
 * columns are set. Column indexes given to setExcludeColumns are skipped in both passes until the
 * next call replaces them.
 */
package xcnf.core.view.model.initalizer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

import xcnf.core.view.column.value.generator.ValueGenerator;
import xcnf.core.view.model.AbstractViewModel;

/**
 * Initialises columns by their value generators. Generators whose parameters refer to other
 * columns ({@code @COLUMN}) run after the link columns have been set.
 */
public class SimpleRowInitializer implements RowInitializer {

  private record Initializer(ValueGenerator generator, String params) {
  }

  /**
   * LinkedHashMap keeps the order of setColumn calls, so generators run in that order; setting the
   * same name again replaces its entry but keeps its first position.
   */
  private final Map<String, Initializer> initializers = new LinkedHashMap<>();
  private int[] excludeColumns = new int[0];

  public void setColumn(String columnName, ValueGenerator generator, String params) {
    initializers.put(columnName, new Initializer(generator, params));
  }

  public void reset() {
    initializers.clear();
  }

  @Override
  public void setExcludeColumns(int... columns) {
    // Null is treated as no excluded columns.
    excludeColumns = columns == null ? new int[0] : columns;
  }

  public void initRow(AbstractViewModel viewModel, int row) {
    init(viewModel, row, false);
  }

  public void initRowAfterLinkInitialization(AbstractViewModel viewModel, int row) {
    init(viewModel, row, true);
  }

  private void init(AbstractViewModel viewModel, int row, boolean afterLink) {
    initializers.forEach((columnName, initializer) -> {
      // Any '@' anywhere in the parameters moves the entry to the after-link pass, e.g. "@ID" runs
      // only when afterLink is true; null parameters always belong to the first pass.
      boolean refersToColumns = initializer.params() != null && initializer.params().indexOf('@') != -1;
      int column = viewModel.findColumn(columnName);
      // Names the view model does not know (findColumn gives -1) are skipped without error.
      if (refersToColumns == afterLink && column != -1 && IntStream.of(excludeColumns).noneMatch(c -> c == column)) {
        try {
          viewModel.setVal(initializer.generator().makeValue(viewModel, row, column, initializer.params()), row, column);
        } catch (Exception exc) {
          // A failing generator or setVal stops the rest of this pass; columns already set in it
          // keep their new values.
          throw new IllegalStateException("can't initialise column " + columnName, exc);
        }
      }
    });
  }
}
