package xcnf.core.view.importer;

import java.io.IOException;

import xcnf.core.view.model.ViewModel;

/**
 * Imports data into a view.
 */
public interface Importer {

  /**
   * Implementations may also report errors to the user themselves instead of throwing them.
   */
  void doImport() throws IOException;

  /**
   * @return pairs of source and view column indexes of the imported columns
   */
  int[][] getImportIndex();

  /**
   * @return the view columns identifying a row when imported rows are compared with existing ones
   */
  int[] getMatchKey(ViewModel viewModel);
}
