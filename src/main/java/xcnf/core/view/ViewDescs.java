package xcnf.core.view;

import com.google.common.base.CaseFormat;
import com.google.common.base.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.panel.StdFunc;

/**
 * Reads view descriptions from XCNF_VIEW and XCNF_VIEW_CAP and offers helpers on them.
 */
public final class ViewDescs {

  /**
   * Only the first matching row is used, so VIEW_NAME is expected to be unique.
   */
  private static final String VIEW_QUERY = "select * from XCNF_VIEW where VIEW_NAME=?";

  /**
   * The rights of the current access profile, or of profile 0 if the profile has no row.
   */
  private static final String CAP_QUERY = "select VIEWABLE,EDITABLE,ADMIN_RIGHT,PRIVILEGED_RIGHT,INSERT_RIGHT,"
      + "SELECT_RIGHT,UPDATE_RIGHT,DELETE_RIGHT,IMPORT_RIGHT,EXPORT_RIGHT,C_TABLE_RIGHT,C_MASK_RIGHT,IGNORE_AC_RIGHT,"
      + "C_FILTER_RIGHT,LAYOUT_RIGHT,LINK_MASK from XCNF_VIEW_CAP c where VIEW_NAME=? and PROFILE_NR="
      + "(select max(abs(PROFILE_NR)) from XCNF_VIEW_CAP cc where cc.VIEW_NAME=c.VIEW_NAME and PROFILE_NR in (0,?))";

  private ViewDescs() {
  }

  /**
   * Reads the description of a view and the rights of the current access profile on it.
   *
   * @throws ViewGeneratorException if the view is unknown or not granted to the access profile
   */
  public static ViewDesc load(ViewContext viewContext, String viewName) {
    JdbcTemplate jdbc = new JdbcTemplate(viewContext.getDataSource());
    // The view is checked before the rights, so an unknown view is reported as unknown and not as
    // lacking access.
    List<Map<String, Object>> views = jdbc.queryForList(VIEW_QUERY, viewName);
    if (views.isEmpty()) {
      throw new ViewGeneratorException("unknown view: " + viewName);
    }
    List<Map<String, Object>> caps = jdbc.queryForList(CAP_QUERY, viewName,
        ViewContexts.getAccessProfileNrFor(viewContext));
    if (caps.isEmpty()) {
      throw new ViewGeneratorException("no access to view: " + viewName);
    }
    ViewDesc viewDesc = new ViewDesc();
    // The rights are applied after the view row, so a column present in both ends with the value
    // from XCNF_VIEW_CAP.
    setAttributes(viewDesc, views.get(0));
    setAttributes(viewDesc, caps.get(0));
    return viewDesc;
  }

  /**
   * Sets the attributes of a view description from column values: column USR_WHERE sets
   * attribute usrWhere. Flags are stored as '1' or null, numbers may be null (which leaves the
   * attribute unchanged).
   */
  static void setAttributes(ViewDesc viewDesc, Map<String, Object> columns) {
    for (Map.Entry<String, Object> column : columns.entrySet()) {
      // Keys are upper-cased first, so lower-case column labels also map: "usr_where" gives
      // setUsrWhere.
      String setterName = "set" + CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, column.getKey().toUpperCase());
      Object value = column.getValue();
      // Columns with no matching setter are skipped without error.
      for (Method setter : ViewDesc.class.getMethods()) {
        if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
          Class<?> type = setter.getParameterTypes()[0];
          try {
            if (type == boolean.class) {
              // Null sets false, unlike numbers; any value other than "0" or "N" counts as true.
              setter.invoke(viewDesc, value != null && !"0".equals(value.toString()) && !"N".equals(value.toString()));
            } else if (type == int.class) {
              if (value != null) {
                // A non-numeric value throws ClassCastException; fractions are truncated by
                // intValue.
                setter.invoke(viewDesc, ((Number) value).intValue());
              }
            } else if (type == String.class) {
              // Setters taking any other parameter type are skipped.
              setter.invoke(viewDesc, value == null ? null : value.toString());
            }
          } catch (IllegalAccessException | InvocationTargetException exc) {
            throw new IllegalStateException("can't set " + column.getKey() + " of view " + viewDesc.getViewName(), exc);
          }
        }
      }
    }
  }

  public static String getViewTitle(ViewContext viewContext, ViewDesc viewDesc) {
    return getResolvedTitle(viewContext, viewDesc, viewDesc.getViewTitle());
  }

  public static String getShortTitle(ViewContext viewContext, ViewDesc viewDesc) {
    // An empty short title falls back to the full title, which in turn falls back to the view
    // name.
    return Strings.isNullOrEmpty(viewDesc.getShortTitle()) ? getViewTitle(viewContext, viewDesc)
        : getResolvedTitle(viewContext, viewDesc, viewDesc.getShortTitle());
  }

  /**
   * @return the title with its ${...} properties expanded; the view name if there is no title
   */
  public static String getResolvedTitle(ViewContext viewContext, ViewDesc viewDesc, String title) {
    if (Strings.isNullOrEmpty(title)) {
      return viewDesc.getViewName();
    }
    // Only titles containing "${" are expanded.
    return title.contains("${") ? ViewContexts.expandProperty(viewContext, title) : title;
  }

  /**
   * Shows the buttons of the given actions in the command panel.
   */
  public static void enableActionsForView(ViewDesc viewDesc, StdFunc.ActionType... actionTypes) {
    for (StdFunc.ActionType actionType : actionTypes) {
      setAction(viewDesc, actionType, true);
    }
  }

  /**
   * Removes the given actions from the view.
   */
  public static void disableActionsForView(ViewDesc viewDesc, StdFunc.ActionType... actionTypes) {
    for (StdFunc.ActionType actionType : actionTypes) {
      setAction(viewDesc, actionType, false);
    }
  }

  private static void setAction(ViewDesc viewDesc, StdFunc.ActionType actionType, boolean enabled) {
    // Enabling always places the button in the command panel; disabling hides it.
    int location = enabled ? ViewDesc.ButtonLocation.CMD_PANEL.getCode() : ViewDesc.ButtonLocation.NONE.getCode();
    // Matches by constant name, so a renamed ActionType constant silently falls to default.
    switch (actionType.name()) {
      case "SELECT" -> viewDesc.setSelectButton(location);
      case "EXPORT" -> viewDesc.setExportButton(location);
      case "IMPORT" -> viewDesc.setImportButton(location);
      case "SAVE_LAYOUT" -> viewDesc.setSaveLayout(location);
      case "SORT" -> viewDesc.setSortButton(location);
      // UP and DOWN share one setting, so changing either changes both.
      case "UP", "DOWN" -> viewDesc.setUpDown(location);
      // These three settings are flags, not button locations.
      case "EXPAND_REDUCE" -> viewDesc.setExpandReduce(enabled);
      case "INSERT" -> viewDesc.setInsertButton(location);
      case "INSERT_COPY" -> viewDesc.setInsertCopy(location);
      case "DELETE" -> viewDesc.setDeleteButton(location);
      case "REFRESH" -> viewDesc.setRefreshButton(location);
      case "COPY" -> viewDesc.setCopyButton(location);
      case "PASTE" -> viewDesc.setPasteButton(location);
      case "SAVE" -> viewDesc.setSaveButton(location);
      case "CONFIG_TABLE" -> viewDesc.setConfigTable(location);
      case "CONFIG_FILTER" -> viewDesc.setConfigFilter(location);
      case "CONFIG_MASK" -> viewDesc.setConfigMask(enabled);
      case "CONFIG_SELECT" -> viewDesc.setConfigSelect(enabled);
      default -> {
        // the other actions have no switch in the view description
      }
    }
  }
}
