package xcnf.core.view;

import java.sql.SQLException;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;

/**
 * Properties of a view: each key is a flag in {@link ViewDesc#getProperties()}; a set flag may have
 * a value stored in XCNF_VIEW_PROPERTY.
 */
public final class ViewProperties {

  /**
   * The ordinal is the stored bit, so reordering or inserting constants changes what saved values
   * mean. Bits run 0 to 11 now (LOCKER is 64); above 31 constants the int shift wraps.
   */
  public enum ViewPropertyKey {
    AUTOINSERT, CMD_LEFT, DISABLE_MULTIPLE_EDIT, FORCE_SAVE_ON_ROW_CHANGE, HELP, HISTORY, LOCKER, MENU,
    OMIT_MULTIPLE_EDIT_TABLE, ONE_ROW_FOR_EACH_SELECTED_MASTER, PIVOT, VIEW_ONLY_TABLE;

    public int getBit() {
      return 1 << ordinal();
    }
  }

  private ViewProperties() {
  }

  public static void addProperty(ViewDesc viewDesc, ViewPropertyKey key) {
    // OR-ing makes a repeated add harmless; this never clears a flag.
    viewDesc.setProperties(viewDesc.getProperties() | key.getBit());
  }

  /**
   * Loads the value of a view property for the current access profile, falling back to the value
   * of profile 0.
   *
   * @return the value, or null if none is stored
   */
  public static String loadProperty(ViewContext viewContext, String viewName, ViewPropertyKey key)
      throws SQLException {
    // As with view rights, the current profile's row wins, and profile 0 supplies the value only
    // when that row is missing.
    String sql = "select PROPERTY_VALUE from XCNF_VIEW_PROPERTY p where VIEW_NAME=? and PROPERTY_KEY=? and PROFILE_NR="
        + "(select max(abs(PROFILE_NR)) from XCNF_VIEW_PROPERTY pp where pp.VIEW_NAME=p.VIEW_NAME"
        + " and pp.PROPERTY_KEY=p.PROPERTY_KEY and PROFILE_NR in (0,?))";
    // The key is stored under the enum constant name.
    return SqlExecutor.selectOptionalValue(viewContext, sql, String.class, viewName, key.name(),
        ViewContexts.getAccessProfileNrFor(viewContext)).orElse(null);
  }
}
