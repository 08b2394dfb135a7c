/*
 * Holds the view names, as string constants, used wherever a view is looked up by name; the class
 * holds only constants and can't be instantiated. The layout view name also appears as a literal
 * in SqlSave's layout query, so the two must stay equal.
 */
package xcnf.core.view;

/**
 * Contains view name constants.
 */
public final class ViewConstants {

  public static final String APP_SAMPLING_VIEW_NAME = "APP_SAMPLING";
  /**
   * The value is mixed case and differs from the constant's name, so it can't be derived from that
   * name.
   */
  public static final String X_CONSTRAINT_VIEW_VIEW_NAME = "XConstraintView";
  public static final String XCNF_DICT_ITEM_VIEW_NAME = "XCNF_DICT_ITEM";
  public static final String XCNF_SEARCH_PREFERENCES_VIEW_NAME = "XCNF_SEARCH_PREFERENCES";
  public static final String XCNF_SELECT_CRITERIA_VIEW_NAME = "XCNF_SELECT_CRITERIA";
  public static final String XCNF_PROFILE_VIEW_NAME = "XCNF_PROFILE";
  public static final String XCNF_TAB_VIEW_NAME = "XCNF_TAB";
  /**
   * Stored layouts of views.
   */
  public static final String XCNF_VIEW_LAYOUT_VIEW_NAME = "XCNF_VIEW_LAYOUT";
  public static final String XD_DIAGRAMM_KONFIGURATION_VIEW_NAME = "XD_DIAGRAMM_KONFIGURATION";
  public static final String XD_KURVE_VIEW_NAME = "XD_KURVE";
  public static final String XDBA_CONS_COLUMNS_VIEW_NAME = "XDBA_CONS_COLUMNS";
  public static final String XDBA_CONSTRAINTS_VIEW_NAME = "XDBA_CONSTRAINTS";
  public static final String X_LAYOUT_PROFILE_VIEW_NAME = "XLayoutProfile";

  /**
   * no instances
   */
  private ViewConstants() {
  }

}
