package xcnf.core.view.structured;

import xcnf.core.context.ViewContext;

/**
 * The structured view model that a view names as its MODEL_TYPE. Its MODEL_PARAMS are
 * "&lt;TypeTree class&gt; [&lt;tree params&gt; ] &lt;type column&gt; &lt;type code&gt; [&lt;breakpoint code&gt;]".
 * A type code taken from a variable is used as it is.
 */
public class StructuredViewModel extends AbstractStructuredViewModel {

  private static final long serialVersionUID = 1L;

  /**
   * For a view's MODEL_TYPE: the generator sets the view context afterwards.
   */
  @SuppressWarnings("removal")
  public StructuredViewModel() {
  }

  public StructuredViewModel(ViewContext viewContext) {
    super(viewContext);
  }

  @Override
  protected int askForTypeCode(int typeCode) {
    return typeCode;
  }
}
