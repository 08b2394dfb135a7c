package xcnf.core.view.structured;

import java.util.StringTokenizer;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.editor.ChoiceDialog;
import xcnf.core.view.column.editor.ChoiceModel;

/**
 * The structured view model that a view names as its MODEL_TYPE. Its MODEL_PARAMS are
 * "&lt;TypeTree class&gt; [&lt;tree params&gt; ] &lt;type column&gt; &lt;type code&gt; [&lt;breakpoint code&gt;]".
 * A type code taken from a variable is offered in a choice dialog of the leaf types when the view
 * selects first; the first tree parameter names the keylist of the types.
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
    String params = getViewDesc().getModelParams();
    // The keylist is the first token after the first '['; e.g. "Tree [KEYS 3] 2 V" gives "KEYS".
    // Without a '[' the first token of the whole parameters is taken.
    String keylist = new StringTokenizer(params.substring(params.indexOf('[') + 1)).nextToken();
    TypeTree typeTree = getTypeTree();
    ChoiceDialog dialog = new ChoiceDialog(getViewContext(), Global.getMainFrame(), null, 300, false) {
      @Override
      protected ChoiceModel makeChoiceModel() {
        StructuredChoiceModel model = new StructuredChoiceModel(true);
        // Only leaf types are offered for choice.
        model.setTypeDesc(typeTree.getLeafDescs(typeTree.getTypeDescs(-1)));
        return model;
      }
    };
    dialog.setTitle(getViewDesc().getViewTitle());
    dialog.init(keylist, null, null, null, (String[]) null, null, null);
    dialog.setValue(typeCode);
    dialog.setNotEmpty("SEL");
    dialog.setVisible(true);
    // Cancelling keeps the code the view already had.
    return dialog.isCancelled() ? typeCode : ((Number) dialog.getValue()).intValue();
  }
}
