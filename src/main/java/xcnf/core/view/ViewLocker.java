package xcnf.core.view;

import java.sql.SQLException;

import xcnf.core.context.ViewContext;

/**
 * Locks a view, e.g. while it is being edited elsewhere: it restricts the view description and
 * tells the user why. Configured by the view property LOCKER as "class params".
 */
public interface ViewLocker extends ViewDescModifier {

  /**
   * Receives the params part of the LOCKER value, the text after the class name.
   */
  void parseParams(ViewContext viewContext, String params) throws SQLException;

  /**
   * Tells the user about the lock.
   *
   * @return {@code true} if the user was told, so that no default notice is needed
   */
  boolean notifyUsr(ViewContext viewContext);
}
