package xcnf.core.view;

import xcnf.core.context.ViewContext;
import xcnf.core.util.Utilities;
import xcnf.core.view.model.ViewModel;

/**
 * The view modifier of a link: its specification may name columns of the master row as
 * {@code @COLUMN}, which are replaced by the values of the selected master row.
 */
public class LinkModifier implements ViewDescModifier {

  private final ViewModel masterModel;
  private final int masterRow;
  private final String spec;

  public LinkModifier(ViewModel masterModel, int masterRow, String spec) {
    this.masterModel = masterModel;
    this.masterRow = masterRow;
    this.spec = spec;
  }

  @Override
  public void modifyViewDesc(ViewContext viewContext, ViewDesc viewDesc) {
    // Only a specification with '@' is resolved. This is done at each call, so the current values
    // of the master row count.
    String resolvedSpec = spec.indexOf('@') == -1 ? spec : Utilities.buildString(spec, '@', masterModel, masterRow, false);
    // The resolved text is turned into a new modifier at each call.
    ViewDescModifier.of(viewContext, resolvedSpec).modifyViewDesc(viewContext, viewDesc);
  }
}
