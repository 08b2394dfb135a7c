package xcnf.core.view.paster;

import java.io.IOException;

import javax.swing.table.TableModel;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * Pastes copied rows into a view in a special way, configured in the paste description of a view.
 */
public interface Paster {

  /**
   * Gives the paster the context of the view it pastes into; an implementation may ignore it.
   */
  void setViewContext(ViewContext viewContext);

  /**
   * Receives the parameter text of the view's paste description.
   */
  void parseParams(String params);

  /**
   * @return the model to paste into instead of the given one
   */
  ViewModel getDerivedModel(ViewModel viewModel) throws IOException;

  /**
   * @return the destination rows pasted into
   */
  int[] paste(ViewModel dstModel, int[] dstSelected, TableModel srcModel, int[] srcSelected, int[] srcIndex,
      int[] dstIndex, boolean noRowSelection, boolean accessControl, boolean mustPaste, boolean ctrl);
}
