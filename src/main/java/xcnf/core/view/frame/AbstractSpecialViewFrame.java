package xcnf.core.view.frame;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * A frame of its own kind opened instead of a view frame, e.g. a chart of the rows of a master
 * model. Subclasses take a {@link ViewContext} as their only constructor argument.
 */
public abstract class AbstractSpecialViewFrame extends ViewFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Null until setMasterModel is called.
   */
  private ViewModel masterModel;
  /**
   * -1 means no master row has been set yet.
   */
  private int masterRow = -1;

  protected AbstractSpecialViewFrame(ViewContext viewContext) {
    // Every special frame gets the same frame name "$special".
    super(viewContext, "$special");
  }

  public abstract void parseParams(String params);

  public void setMasterModel(ViewModel masterModel, int masterRow) {
    this.masterModel = masterModel;
    this.masterRow = masterRow;
  }

  protected final ViewModel getMasterModel() {
    return masterModel;
  }

  protected final int getMasterRow() {
    return masterRow;
  }
}
