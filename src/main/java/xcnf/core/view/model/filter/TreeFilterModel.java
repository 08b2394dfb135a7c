package xcnf.core.view.model.filter;

import xcnf.core.view.model.ViewModel;

/**
 * The filter model of a tree view, which tells the tree when its nodes must be rebuilt.
 */
public class TreeFilterModel extends SimpleFilterModel {

  private boolean mustRebuild;

  public TreeFilterModel(ViewModel model) {
    super(model);
  }

  public boolean hasMustRebuild() {
    return mustRebuild;
  }

  public void setMustRebuild(boolean mustRebuild) {
    this.mustRebuild = mustRebuild;
  }

  @Override
  public int evaluate() {
    // Every evaluation flags the tree for a rebuild; the flag stays set until
    // setMustRebuild(false) is called.
    mustRebuild = true;
    return super.evaluate();
  }
}
