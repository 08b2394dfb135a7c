package xcnf.core.view.creator;

import javax.swing.Icon;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.panel.ViewPanel;

/**
 * Creates new rows of a view, configured in XCNF_VIEW.CREATOR.
 */
public interface Creator {

  /**
   * Thrown when a creator fails to open or create.
   */
  class CreatorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only the cause is wrapped, so the message is derived from it.
     */
    public CreatorException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Takes the parameter text configured with the creator.
   */
  void parseParams(String params);

  /**
   * Opens a view frame and creates a new row in it.
   */
  void openAndCreate(ViewContext viewContext, String viewName, ViewDescModifier viewModifier, Icon icon)
      throws CreatorException;

  /**
   * Creates a new row in an open view panel.
   */
  void create(ViewPanel panel);

  /**
   * @return whether the user may bypass the creator and insert a plain row
   */
  boolean mayIgnore();
}
