/*
 * Base for Swing actions in the view layer. Subclasses set a name and an optional icon through the
 * protected constructors and inherit a debug string that shows the action's name.
 */
package xcnf.core.view.action;

import com.google.common.base.MoreObjects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public abstract class AbstractViewAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  protected AbstractViewAction() {
    super();
  }

  protected AbstractViewAction(String name) {
    super(name);
  }

  protected AbstractViewAction(String name, Icon icon) {
    super(name, icon);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("Name", getValue(Action.NAME)).toString();
  }
}
