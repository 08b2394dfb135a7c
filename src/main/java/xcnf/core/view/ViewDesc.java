/*
 * Holds the settings of one view: query, panel, model and command panel types, button codes,
 * rights, layout values and the column, selector, key, access and link descriptions. Most members
 * are plain fields with getters and setters. The fifteen layout fields form a group that
 * internalSaveLayout snapshots, isInternalLayoutModified compares with that snapshot, and the save
 * methods write to XCNF_VIEW_LAYOUT as one update statement keyed by view name, layout context and
 * profile number. loadViewLayout reads a stored row back, falling back from the profile to profile
 * 0 and optionally to context '*'. Links are loaded lazily from the view cache and dropped when
 * the link modifier changes or the description is cloned.
 */
package xcnf.core.view;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescModifier;
import xcnf.core.view.query.Annotation;

/**
 * Description of a view as read from the metadata tables XCNF_VIEW, XCNF_VIEW_CAP and
 * XCNF_VIEW_LAYOUT, together with its columns, keys and links.
 */
public class ViewDesc extends SqlSave implements Cloneable {

  /**
   * Where a button of the view panel is placed; the code is kept in the view description.
   */
  public enum ButtonLocation {
    /**
     * Each constant carries a fixed code of its own, 0, 1 or 2; for now it equals the ordinal, but
     * the code stays the same if the constants are reordered.
     */
    NONE(0), CMD_PANEL(1), TOOL_BAR(2);

    private final int code;

    ButtonLocation(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  /**
   * The layout attributes stored per profile and context in XCNF_VIEW_LAYOUT.
   */
  static final String LAYOUT_COLUMNS = "USR_WHERE,USR_ORDER,HORIZONTAL_SPLIT,X_WIDTH,Y_TOP,Y_BOTTOM,X_POS,Y_POS,"
      + "COLUMN_LAYOUT,EXPORT_LAYOUT,SORT_LAYOUT,FILTER_LAYOUT,SCROLLABLE,BUTTONS,EXPERT_LEVEL";

  private boolean noData;
  private String viewName;
  private String viewTitle;
  private String shortTitle;
  private String query;
  private boolean containsWhere;
  private String viewOrder;
  private String panelType;
  private String panelParams;
  private String modelType;
  private String modelParams;
  private String selPanelType;
  private String selPanelParams;
  private String cmdPanelType;
  private String cmdPanelParams;
  private String sortColumn;
  private String dupColumns;
  private boolean selectFirst;
  private int keyType;
  private String acSql;
  private boolean deleteAllowed;
  /**
   * Starts at -1, as do selectMax, selectMask and maskMask; every other int field starts at 0.
   */
  private int acTableIndex = -1;
  private String agentColumn;
  private boolean viewTable;
  private String copyDesc;
  private String pasteDesc;
  private boolean tabbedPane;
  private int detailType;
  private int configTable;
  private int configFilter;
  private boolean configMask;
  private boolean configSelect;
  private int selectButton;
  private int exportButton;
  private int saveLayout;
  private int sortButton;
  private int upDown;
  private boolean expandReduce;
  private int insertButton;
  private int insertCopy;
  private int deleteButton;
  private int refreshButton;
  private int copyButton;
  private int pasteButton;
  private int saveButton;
  private boolean saveAction;
  private int crossTable;
  private int columnsOptimal;
  private String validator;
  private String viewKeys;
  private String updater;
  /**
   * stdButtons, viewable, editable, selectRight and scrollable start true; every other boolean
   * field starts false until it is set.
   */
  private boolean stdButtons = true;
  private int importButton;
  private String importAction;
  private String insertStatements;
  private String updateStatements;
  private String deleteStatements;
  /**
   * Starts at -1, unlike selectInterval, which starts at 0.
   */
  private int selectMax = -1;
  private int selectInterval;
  private String creator;
  private boolean newCascade;
  private int mExpertLevel;
  private int properties;
  private String headerSpec;
  private boolean viewable = true;
  private boolean editable = true;
  private boolean adminRight;
  private boolean privilegedRight;
  private boolean insertRight;
  private boolean selectRight = true;
  private boolean updateRight;
  private boolean deleteRight;
  private boolean importRight;
  private boolean exportRight;
  private boolean cTableRight;
  private boolean cMaskRight;
  private boolean ignoreAcRight;
  private boolean cFilterRight;
  private boolean layoutRight;
  /**
   * From usrWhere to expertLevel the fields are the fifteen layout values, in the order of
   * LAYOUT_COLUMNS; a new layout value has to be added in the same position to currentLayout,
   * applyLayout and layoutUpdate, or the snapshot and the stored row fall out of step.
   */
  private String usrWhere;
  private String usrOrder;
  private boolean horizontalSplit;
  private int xWidth;
  private int yTop;
  private int yBottom;
  private int xPos;
  private int yPos;
  private String columnLayout;
  private String exportLayout;
  private String sortLayout;
  private String filterLayout;
  private boolean scrollable = true;
  private int buttons;
  private int expertLevel;
  private boolean mustWarn;
  private String linkMask;
  /**
   * -1 has every bit set, so by default every type code may be selected and every mask is shown,
   * as the getters describe.
   */
  private int selectMask = -1;
  private int maskMask = -1;
  /**
   * The arrays and the annotation list start empty rather than null, so a new description can be
   * iterated at once; the setters may still store null.
   */
  private AbstractColumnDesc[] columnDescs = new AbstractColumnDesc[0];
  private SelectorDesc[] selectorDescs = new SelectorDesc[0];
  private int[] idKeys = new int[0];
  private AccessDesc[] accesDescs = new AccessDesc[0];
  private List<Annotation> annotations = new ArrayList<>();
  private LinkDescModifier linkDescModifier;
  /**
   * Null means not loaded yet: getLinkDescs fills it on first use, and setLinkDescModifier and
   * makeClone reset it to null.
   */
  private LinkDesc[] linkDescs;
  private ViewLocker viewLocker;
  /**
   * The layout as last saved or loaded, to tell whether the user changed it since.
   */
  private Object[] savedLayout;

  public ViewDesc() {
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds view descriptions that are not read from the metadata tables.
   */
  public static final class Builder {

    /**
     * Every builder call writes into this one instance, and build hands it out without copying, so
     * calls on the builder after build still change the returned description.
     */
    private final ViewDesc viewDesc = new ViewDesc();

    public Builder viewName(String viewName) {
      viewDesc.setViewName(viewName);
      return this;
    }

    public Builder viewTitle(String viewTitle) {
      viewDesc.setViewTitle(viewTitle);
      return this;
    }

    public Builder panelType(String panelType) {
      viewDesc.setPanelType(panelType);
      return this;
    }

    public Builder selPanelType(String selPanelType) {
      viewDesc.setSelPanelType(selPanelType);
      return this;
    }

    public Builder selPanelParams(String selPanelParams) {
      viewDesc.setSelPanelParams(selPanelParams);
      return this;
    }

    public Builder viewTable() {
      viewDesc.setViewTable(true);
      return this;
    }

    public Builder tabbedPane(boolean tabbedPane) {
      viewDesc.setTabbedPane(tabbedPane);
      return this;
    }

    public Builder detailType(int detailType) {
      viewDesc.setDetailType(detailType);
      return this;
    }

    public ViewDesc build() {
      // Returns the same instance on every call.
      return viewDesc;
    }
  }

  public boolean isNoData() {
    return noData;
  }

  public void setNoData(boolean noData) {
    this.noData = noData;
  }

  public String getViewName() {
    return viewName;
  }

  /**
   * The view name also serves in equals, hashCode, the layout key and the link lookup; renaming a
   * description that sits in a hash set or has already loaded its links leaves those out of step
   * with the new name.
   */
  public void setViewName(String viewName) {
    this.viewName = viewName;
  }

  public String getViewTitle() {
    return viewTitle;
  }

  public void setViewTitle(String viewTitle) {
    this.viewTitle = viewTitle;
  }

  public String getShortTitle() {
    return shortTitle;
  }

  public void setShortTitle(String shortTitle) {
    this.shortTitle = shortTitle;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public boolean isContainsWhere() {
    return containsWhere;
  }

  public void setContainsWhere(boolean containsWhere) {
    this.containsWhere = containsWhere;
  }

  public String getViewOrder() {
    return viewOrder;
  }

  public void setViewOrder(String viewOrder) {
    this.viewOrder = viewOrder;
  }

  public String getPanelType() {
    return panelType;
  }

  public void setPanelType(String panelType) {
    this.panelType = panelType;
  }

  public String getPanelParams() {
    return panelParams;
  }

  public void setPanelParams(String panelParams) {
    this.panelParams = panelParams;
  }

  public String getModelType() {
    return modelType;
  }

  public void setModelType(String modelType) {
    this.modelType = modelType;
  }

  public String getModelParams() {
    return modelParams;
  }

  public void setModelParams(String modelParams) {
    this.modelParams = modelParams;
  }

  public String getSelPanelType() {
    return selPanelType;
  }

  public void setSelPanelType(String selPanelType) {
    this.selPanelType = selPanelType;
  }

  public String getSelPanelParams() {
    return selPanelParams;
  }

  public void setSelPanelParams(String selPanelParams) {
    this.selPanelParams = selPanelParams;
  }

  public String getCmdPanelType() {
    return cmdPanelType;
  }

  public void setCmdPanelType(String cmdPanelType) {
    this.cmdPanelType = cmdPanelType;
  }

  public String getCmdPanelParams() {
    return cmdPanelParams;
  }

  public void setCmdPanelParams(String cmdPanelParams) {
    this.cmdPanelParams = cmdPanelParams;
  }

  public String getSortColumn() {
    return sortColumn;
  }

  public void setSortColumn(String sortColumn) {
    this.sortColumn = sortColumn;
  }

  public String getDupColumns() {
    return dupColumns;
  }

  public void setDupColumns(String dupColumns) {
    this.dupColumns = dupColumns;
  }

  public boolean isSelectFirst() {
    return selectFirst;
  }

  public void setSelectFirst(boolean selectFirst) {
    this.selectFirst = selectFirst;
  }

  public int getKeyType() {
    return keyType;
  }

  public void setKeyType(int keyType) {
    this.keyType = keyType;
  }

  public String getAcSql() {
    return acSql;
  }

  public void setAcSql(String acSql) {
    this.acSql = acSql;
  }

  public boolean isDeleteAllowed() {
    return deleteAllowed;
  }

  public void setDeleteAllowed(boolean deleteAllowed) {
    this.deleteAllowed = deleteAllowed;
  }

  public int getAcTableIndex() {
    return acTableIndex;
  }

  public void setAcTableIndex(int acTableIndex) {
    this.acTableIndex = acTableIndex;
  }

  public String getAgentColumn() {
    return agentColumn;
  }

  public void setAgentColumn(String agentColumn) {
    this.agentColumn = agentColumn;
  }

  public boolean isViewTable() {
    return viewTable;
  }

  public void setViewTable(boolean viewTable) {
    this.viewTable = viewTable;
  }

  public String getCopyDesc() {
    return copyDesc;
  }

  public void setCopyDesc(String copyDesc) {
    this.copyDesc = copyDesc;
  }

  public String getPasteDesc() {
    return pasteDesc;
  }

  public void setPasteDesc(String pasteDesc) {
    this.pasteDesc = pasteDesc;
  }

  public boolean isTabbedPane() {
    return tabbedPane;
  }

  public void setTabbedPane(boolean tabbedPane) {
    this.tabbedPane = tabbedPane;
  }

  public int getDetailType() {
    return detailType;
  }

  public void setDetailType(int detailType) {
    this.detailType = detailType;
  }

  public int getConfigTable() {
    return configTable;
  }

  public void setConfigTable(int configTable) {
    this.configTable = configTable;
  }

  public int getConfigFilter() {
    return configFilter;
  }

  public void setConfigFilter(int configFilter) {
    this.configFilter = configFilter;
  }

  public boolean isConfigMask() {
    return configMask;
  }

  public void setConfigMask(boolean configMask) {
    this.configMask = configMask;
  }

  public boolean isConfigSelect() {
    return configSelect;
  }

  public void setConfigSelect(boolean configSelect) {
    this.configSelect = configSelect;
  }

  public int getSelectButton() {
    return selectButton;
  }

  public void setSelectButton(int selectButton) {
    this.selectButton = selectButton;
  }

  public int getExportButton() {
    return exportButton;
  }

  public void setExportButton(int exportButton) {
    this.exportButton = exportButton;
  }

  public int getSaveLayout() {
    return saveLayout;
  }

  public void setSaveLayout(int saveLayout) {
    this.saveLayout = saveLayout;
  }

  public int getSortButton() {
    return sortButton;
  }

  public void setSortButton(int sortButton) {
    this.sortButton = sortButton;
  }

  public int getUpDown() {
    return upDown;
  }

  public void setUpDown(int upDown) {
    this.upDown = upDown;
  }

  public boolean isExpandReduce() {
    return expandReduce;
  }

  public void setExpandReduce(boolean expandReduce) {
    this.expandReduce = expandReduce;
  }

  public int getInsertButton() {
    return insertButton;
  }

  public void setInsertButton(int insertButton) {
    this.insertButton = insertButton;
  }

  public int getInsertCopy() {
    return insertCopy;
  }

  public void setInsertCopy(int insertCopy) {
    this.insertCopy = insertCopy;
  }

  public int getDeleteButton() {
    return deleteButton;
  }

  public void setDeleteButton(int deleteButton) {
    this.deleteButton = deleteButton;
  }

  public int getRefreshButton() {
    return refreshButton;
  }

  public void setRefreshButton(int refreshButton) {
    this.refreshButton = refreshButton;
  }

  public int getCopyButton() {
    return copyButton;
  }

  public void setCopyButton(int copyButton) {
    this.copyButton = copyButton;
  }

  public int getPasteButton() {
    return pasteButton;
  }

  public void setPasteButton(int pasteButton) {
    this.pasteButton = pasteButton;
  }

  public int getSaveButton() {
    return saveButton;
  }

  public void setSaveButton(int saveButton) {
    this.saveButton = saveButton;
  }

  public boolean isSaveAction() {
    return saveAction;
  }

  public void setSaveAction(boolean saveAction) {
    this.saveAction = saveAction;
  }

  public int getCrossTable() {
    return crossTable;
  }

  public void setCrossTable(int crossTable) {
    this.crossTable = crossTable;
  }

  public int getColumnsOptimal() {
    return columnsOptimal;
  }

  public void setColumnsOptimal(int columnsOptimal) {
    this.columnsOptimal = columnsOptimal;
  }

  public String getValidator() {
    return validator;
  }

  public void setValidator(String validator) {
    this.validator = validator;
  }

  public String getViewKeys() {
    return viewKeys;
  }

  public void setViewKeys(String viewKeys) {
    this.viewKeys = viewKeys;
  }

  public String getUpdater() {
    return updater;
  }

  public void setUpdater(String updater) {
    this.updater = updater;
  }

  public boolean isStdButtons() {
    return stdButtons;
  }

  public void setStdButtons(boolean stdButtons) {
    this.stdButtons = stdButtons;
  }

  public int getImportButton() {
    return importButton;
  }

  public void setImportButton(int importButton) {
    this.importButton = importButton;
  }

  public String getImportAction() {
    return importAction;
  }

  public void setImportAction(String importAction) {
    this.importAction = importAction;
  }

  public String getInsertStatements() {
    return insertStatements;
  }

  public void setInsertStatements(String insertStatements) {
    this.insertStatements = insertStatements;
  }

  public String getUpdateStatements() {
    return updateStatements;
  }

  public void setUpdateStatements(String updateStatements) {
    this.updateStatements = updateStatements;
  }

  public String getDeleteStatements() {
    return deleteStatements;
  }

  public void setDeleteStatements(String deleteStatements) {
    this.deleteStatements = deleteStatements;
  }

  public int getSelectMax() {
    return selectMax;
  }

  public void setSelectMax(int selectMax) {
    this.selectMax = selectMax;
  }

  public int getSelectInterval() {
    return selectInterval;
  }

  public void setSelectInterval(int selectInterval) {
    this.selectInterval = selectInterval;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public boolean isNewCascade() {
    return newCascade;
  }

  public void setNewCascade(boolean newCascade) {
    this.newCascade = newCascade;
  }

  public int getMExpertLevel() {
    return mExpertLevel;
  }

  public void setMExpertLevel(int mExpertLevel) {
    this.mExpertLevel = mExpertLevel;
  }

  public int getProperties() {
    return properties;
  }

  /**
   * A bit set read by hasProperty; this replaces all property bits at once.
   */
  public void setProperties(int properties) {
    this.properties = properties;
  }

  public String getHeaderSpec() {
    return headerSpec;
  }

  public void setHeaderSpec(String headerSpec) {
    this.headerSpec = headerSpec;
  }

  public boolean isViewable() {
    return viewable;
  }

  public void setViewable(boolean viewable) {
    this.viewable = viewable;
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public boolean hasAdminRight() {
    return adminRight;
  }

  public void setAdminRight(boolean adminRight) {
    this.adminRight = adminRight;
  }

  public boolean hasPrivilegedRight() {
    return privilegedRight;
  }

  public void setPrivilegedRight(boolean privilegedRight) {
    this.privilegedRight = privilegedRight;
  }

  public boolean hasInsertRight() {
    return insertRight;
  }

  public void setInsertRight(boolean insertRight) {
    this.insertRight = insertRight;
  }

  public boolean hasSelectRight() {
    return selectRight;
  }

  public void setSelectRight(boolean selectRight) {
    this.selectRight = selectRight;
  }

  public boolean hasUpdateRight() {
    return updateRight;
  }

  public void setUpdateRight(boolean updateRight) {
    this.updateRight = updateRight;
  }

  public boolean hasDeleteRight() {
    return deleteRight;
  }

  public void setDeleteRight(boolean deleteRight) {
    this.deleteRight = deleteRight;
  }

  public boolean hasImportRight() {
    return importRight;
  }

  public void setImportRight(boolean importRight) {
    this.importRight = importRight;
  }

  public boolean hasExportRight() {
    return exportRight;
  }

  public void setExportRight(boolean exportRight) {
    this.exportRight = exportRight;
  }

  public boolean hasCTableRight() {
    return cTableRight;
  }

  public void setCTableRight(boolean cTableRight) {
    this.cTableRight = cTableRight;
  }

  public boolean hasCMaskRight() {
    return cMaskRight;
  }

  public void setCMaskRight(boolean cMaskRight) {
    this.cMaskRight = cMaskRight;
  }

  public boolean hasIgnoreAcRight() {
    return ignoreAcRight;
  }

  public void setIgnoreAcRight(boolean ignoreAcRight) {
    this.ignoreAcRight = ignoreAcRight;
  }

  public boolean hasCFilterRight() {
    return cFilterRight;
  }

  public void setCFilterRight(boolean cFilterRight) {
    this.cFilterRight = cFilterRight;
  }

  public boolean hasLayoutRight() {
    return layoutRight;
  }

  public void setLayoutRight(boolean layoutRight) {
    this.layoutRight = layoutRight;
  }

  public String getUsrWhere() {
    return usrWhere;
  }

  /**
   * Like every layout setter, a value that differs from the snapshot taken by internalSaveLayout
   * makes isInternalLayoutModified return true.
   */
  public void setUsrWhere(String usrWhere) {
    this.usrWhere = usrWhere;
  }

  public String getUsrOrder() {
    return usrOrder;
  }

  public void setUsrOrder(String usrOrder) {
    this.usrOrder = usrOrder;
  }

  public boolean isHorizontalSplit() {
    return horizontalSplit;
  }

  public void setHorizontalSplit(boolean horizontalSplit) {
    this.horizontalSplit = horizontalSplit;
  }

  public int getXWidth() {
    return xWidth;
  }

  public void setXWidth(int xWidth) {
    this.xWidth = xWidth;
  }

  public int getYTop() {
    return yTop;
  }

  public void setYTop(int yTop) {
    this.yTop = yTop;
  }

  public int getYBottom() {
    return yBottom;
  }

  public void setYBottom(int yBottom) {
    this.yBottom = yBottom;
  }

  public int getXPos() {
    return xPos;
  }

  public void setXPos(int xPos) {
    this.xPos = xPos;
  }

  public int getYPos() {
    return yPos;
  }

  public void setYPos(int yPos) {
    this.yPos = yPos;
  }

  public String getColumnLayout() {
    return columnLayout;
  }

  public void setColumnLayout(String columnLayout) {
    this.columnLayout = columnLayout;
  }

  public String getExportLayout() {
    return exportLayout;
  }

  /**
   * Also called by saveExport right before it writes the column.
   */
  public void setExportLayout(String exportLayout) {
    this.exportLayout = exportLayout;
  }

  public String getSortLayout() {
    return sortLayout;
  }

  public void setSortLayout(String sortLayout) {
    this.sortLayout = sortLayout;
  }

  public String getFilterLayout() {
    return filterLayout;
  }

  public void setFilterLayout(String filterLayout) {
    this.filterLayout = filterLayout;
  }

  public boolean isScrollable() {
    return scrollable;
  }

  public void setScrollable(boolean scrollable) {
    this.scrollable = scrollable;
  }

  public int getButtons() {
    return buttons;
  }

  public void setButtons(int buttons) {
    this.buttons = buttons;
  }

  public int getExpertLevel() {
    return expertLevel;
  }

  public void setExpertLevel(int expertLevel) {
    this.expertLevel = expertLevel;
  }

  public boolean isMustWarn() {
    return mustWarn;
  }

  public void setMustWarn(boolean mustWarn) {
    this.mustWarn = mustWarn;
  }

  /**
   * @return the names of the links hidden for the current access profile, blank separated, or
   *         null if all links are shown.
   */
  public String getLinkMask(ViewContext viewContext) {
    return linkMask;
  }

  public void setLinkMask(String linkMask) {
    this.linkMask = linkMask;
  }

  /**
   * @return the type codes of a structured view that may be selected by the current access
   *         profile, as bits; -1 for all
   */
  public int getSelectMask(ViewContext viewContext) {
    return selectMask;
  }

  public void setSelectMask(int selectMask) {
    this.selectMask = selectMask;
  }

  /**
   * @return the type codes of a structured view whose masks are shown to the current access
   *         profile, as bits; -1 for all
   */
  public int getMaskMask(ViewContext viewContext) {
    return maskMask;
  }

  public void setMaskMask(int maskMask) {
    this.maskMask = maskMask;
  }

  public AbstractColumnDesc[] getColumnDescs() {
    return columnDescs;
  }

  /**
   * The array is stored as given, not copied, and makeClone shares it with the clone.
   */
  public void setColumnDescs(AbstractColumnDesc[] columnDescs) {
    this.columnDescs = columnDescs;
  }

  public SelectorDesc[] getSelectorDescs() {
    return selectorDescs;
  }

  public void setSelectorDescs(SelectorDesc[] selectorDescs) {
    this.selectorDescs = selectorDescs;
  }

  public int[] getIdKeys() {
    return idKeys;
  }

  public void setIdKeys(int[] idKeys) {
    this.idKeys = idKeys;
  }

  public AccessDesc[] getAccesDescs() {
    return accesDescs;
  }

  /**
   * Stored as given and shared by makeClone; AccessDesc.clone copies the index arrays of one entry
   * where a separate copy is needed.
   */
  public void setAccesDescs(AccessDesc[] accesDescs) {
    this.accesDescs = accesDescs;
  }

  /**
   * @return the modifiable list of annotations found in the query
   */
  public List<Annotation> getAnnotations() {
    // Returns the list itself, so changes made through it show in this description; a clone made
    // afterwards starts with its own copy.
    return annotations;
  }

  public void setAnnotations(List<Annotation> annotations) {
    this.annotations = annotations;
  }

  public LinkDescModifier getLinkDescModifier() {
    return linkDescModifier;
  }

  public void setLinkDescModifier(LinkDescModifier linkDescModifier) {
    // Setting a modifier resets the loaded links, so the next getLinkDescs builds them again with
    // the new modifier; links stored through setLinkDescs are dropped as well.
    this.linkDescModifier = linkDescModifier;
    this.linkDescs = null;
  }

  /**
   * @return the links of this view, loaded on first use from the view cache and modified by the
   *         link modifier of this view.
   */
  public LinkDesc[] getLinkDescs(ViewContext viewContext) {
    // The result is kept, so the link mask and modifier in effect at the first call decide it;
    // only setLinkDescModifier, setLinkDescs and makeClone replace it.
    if (linkDescs == null) {
      linkDescs = viewContext.getInstance(ViewCache.class).makeLinkDescsClone(viewName, getLinkMask(viewContext),
          linkDescModifier);
    }
    return linkDescs;
  }

  public void setLinkDescs(LinkDesc[] linkDescs) {
    // Passing null makes the next getLinkDescs load the links anew from the view cache.
    this.linkDescs = linkDescs;
  }

  public ViewLocker getViewLocker() {
    return viewLocker;
  }

  public void setViewLocker(ViewLocker viewLocker) {
    this.viewLocker = viewLocker;
  }

  public boolean hasProperty(ViewProperties.ViewPropertyKey key) {
    // Tests one bit of the properties field: with properties 5 (binary 101) a key whose bit is 4
    // is present, a key whose bit is 2 is not.
    return (properties & key.getBit()) != 0;
  }

  private Object[] currentLayout() {
    // Boxes the fifteen layout values into a fresh array in LAYOUT_COLUMNS order; the primitives
    // become Boolean and Integer, so those elements are never null and Arrays.equals compares them
    // by value.
    return new Object[] {usrWhere, usrOrder, horizontalSplit, xWidth, yTop, yBottom, xPos, yPos, columnLayout,
        exportLayout, sortLayout, filterLayout, scrollable, buttons, expertLevel};
  }

  private void applyLayout(Object[] layout) {
    // Reverses currentLayout index for index; the casts and unboxing expect an array built the
    // same way, and a null at a boolean or int position would throw NullPointerException.
    usrWhere = (String) layout[0];
    usrOrder = (String) layout[1];
    horizontalSplit = (Boolean) layout[2];
    xWidth = (Integer) layout[3];
    yTop = (Integer) layout[4];
    yBottom = (Integer) layout[5];
    xPos = (Integer) layout[6];
    yPos = (Integer) layout[7];
    columnLayout = (String) layout[8];
    exportLayout = (String) layout[9];
    sortLayout = (String) layout[10];
    filterLayout = (String) layout[11];
    scrollable = (Boolean) layout[12];
    buttons = (Integer) layout[13];
    expertLevel = (Integer) layout[14];
  }

  /**
   * Remembers the current layout as the saved one.
   */
  public void internalSaveLayout() {
    // Takes a new snapshot, so the layout counts as unchanged until a layout field is set to a
    // different value.
    savedLayout = currentLayout();
  }

  /**
   * @return whether the layout changed since it was last saved or loaded
   */
  public boolean isInternalLayoutModified() {
    // False while no snapshot exists. Otherwise the arrays are compared element by element: after
    // a load with xWidth 300, setting it to 320 makes this true, and setting it back to 300 makes
    // it false again.
    return savedLayout != null && !java.util.Arrays.equals(savedLayout, currentLayout());
  }

  /**
   * Saves the layout of this view, with its window position, for the user's layout profile.
   */
  public void save(ViewContext context) {
    // Delegates with inner set to false, so X_POS and Y_POS are written too.
    save(context, false);
  }

  /**
   * Saves the export layout of this view for the user's layout profile.
   */
  public void saveExport(ViewContext context, String exportLayout) {
    // Keeps the field in step with the value that is about to be stored.
    setExportLayout(exportLayout);
    StringBuilder update = new StringBuilder("update XCNF_VIEW_LAYOUT set ");
    // Set to true before the first save helper call, as layoutUpdate does, since the helpers share
    // this flag while they build one statement.
    firstLayoutValue = true;
    // Only EXPORT_LAYOUT is set, so the other layout columns of the stored row keep their values.
    saveString(update, "EXPORT_LAYOUT", exportLayout);
    // The where clause limits the update to this view, its layout context and the user's layout
    // profile.
    saveLayoutTransactional(context, viewName, appendLayoutKey(context, update));
  }

  private String appendLayoutKey(ViewContext context, StringBuilder update) {
    // Looks up the user's layout profile number in the context and appends the row key for it.
    return appendLayoutKey(update, ViewContexts.getUserLayoutProfileNrFor(context));
  }

  private String appendLayoutKey(StringBuilder update, int layoutProfile) {
    // Doubles each single quote so that names with quotes stay inside the SQL literals: view O'X
    // in context * with profile 3 gives where VIEW_NAME='O''X' and CONTEXT='*' and PROFILE_NR=3;
    // the profile is an int and needs no quoting.
    return update.append(" where VIEW_NAME='").append(viewName.replace("'", "''"))
        .append("' and CONTEXT='").append(layoutContext.replace("'", "''"))
        .append("' and PROFILE_NR=").append(layoutProfile).toString();
  }

  /**
   * Saves the layout of this view, with its window position, for the given layout profile.
   */
  public void save(ViewContext context, String layoutProfile) {
    // Integer.parseInt throws NumberFormatException for a profile that is not a decimal number,
    // before any statement runs; X_POS and Y_POS are written, since inner is false here.
    saveLayoutTransactional(context, viewName, appendLayoutKey(layoutUpdate(false), Integer.parseInt(layoutProfile)));
  }

  /**
   * Saves the layout of this view for the user's layout profile.
   *
   * @param context
   * @param inner an inner view panel keeps the window position of its enclosing frame
   */
  public void save(ViewContext context, boolean inner) {
    // Builds the same statement as for an explicit profile, but keyed by the user's layout profile
    // from the context.
    saveLayoutTransactional(context, viewName, appendLayoutKey(context, layoutUpdate(inner)));
  }

  /**
   * Builds the statement without its where clause; each caller appends the key through
   * appendLayoutKey.
   */
  private StringBuilder layoutUpdate(boolean inner) {
    StringBuilder update = new StringBuilder("update XCNF_VIEW_LAYOUT set ");
    // Same reset as in saveExport, before the first helper call.
    firstLayoutValue = true;
    saveString(update, "USR_WHERE", usrWhere);
    saveString(update, "USR_ORDER", usrOrder);
    saveBoolean(update, "HORIZONTAL_SPLIT", horizontalSplit);
    saveInt(update, "X_WIDTH", xWidth);
    saveInt(update, "Y_TOP", yTop);
    saveInt(update, "Y_BOTTOM", yBottom);
    // Leaving X_POS and Y_POS out of the statement keeps their stored values.
    if (!inner) {
      saveInt(update, "X_POS", xPos);
      saveInt(update, "Y_POS", yPos);
    }
    saveString(update, "COLUMN_LAYOUT", columnLayout);
    saveString(update, "EXPORT_LAYOUT", exportLayout);
    saveString(update, "SORT_LAYOUT", sortLayout);
    saveString(update, "FILTER_LAYOUT", filterLayout);
    saveBoolean(update, "SCROLLABLE", scrollable);
    saveInt(update, "BUTTONS", buttons);
    saveInt(update, "EXPERT_LEVEL", expertLevel);
    return update;
  }

  /**
   * Loads the stored layout of a view into the view description: the row of the given layout
   * profile if there is one, else the default row of profile 0.
   *
   * @param context
   * @param viewDesc
   * @param viewName
   * @param layoutProfile
   * @param contextOnly if {@code false}, the layout of the default context '*' is used when the
   *          layout context of the view description has none
   */
  public static void loadViewLayout(ViewContext context, ViewDesc viewDesc, String viewName, String layoutProfile,
      boolean contextOnly) {
    try {
      // Fetches the rows of profile 0 and of the given profile; ordered by PROFILE_NR descending,
      // the given profile's row comes first when its number is above 0 and the row exists,
      // otherwise the profile 0 row comes first.
      String sql = "select " + LAYOUT_COLUMNS + " from XCNF_VIEW_LAYOUT where VIEW_NAME=? and CONTEXT=?"
          + " and PROFILE_NR in (0,?) order by PROFILE_NR desc";
      JdbcTemplate jdbc = new JdbcTemplate(context.getDataSource());
      // Integer.valueOf throws NumberFormatException for a profile that is not a number; that is
      // not a DataAccessException, so it reaches the caller unwrapped.
      Integer profileNr = Integer.valueOf(layoutProfile);
      List<Map<String, Object>> rows = jdbc.queryForList(sql, viewName, viewDesc.layoutContext, profileNr);
      // Falls back to context '*' only when no row at all was found, neither for the profile nor
      // for profile 0, and not when the view's own context is already '*', which would only repeat
      // the same query.
      if (rows.isEmpty() && !contextOnly && !"*".equals(viewDesc.layoutContext)) {
        rows = jdbc.queryForList(sql, viewName, "*", profileNr);
      }
      if (!rows.isEmpty()) {
        // Only the first row is applied; when both rows exist, the profile 0 row is ignored rather
        // than merged.
        ViewDescs.setAttributes(viewDesc, rows.get(0));
      }
      // Takes the snapshot even when no row was found, so isInternalLayoutModified starts false
      // and later changes are measured against the state right after this call.
      viewDesc.internalSaveLayout();
    } catch (DataAccessException exc) {
      // Spring's unchecked data access exceptions become an IllegalStateException that names the
      // view.
      throw new IllegalStateException("can't load layout of view " + viewName, exc);
    }
  }

  /**
   * Deletes the layout of the user's layout profile.
   */
  public static void deleteViewLayout(ViewContext context, ViewDesc viewDesc) throws SQLException {
    // Deletes only the user's profile row of this view and layout context; the rows of profile 0
    // and of other contexts remain, so the next loadViewLayout falls back to them. An SQLException
    // reaches the caller before the cache is touched.
    SqlExecutor.executeCmd(context, "delete from XCNF_VIEW_LAYOUT where VIEW_NAME=? and CONTEXT=? and PROFILE_NR=?",
        viewDesc.getViewName(), viewDesc.layoutContext, ViewContexts.getUserLayoutProfileNrFor(context));
    // Reached only after the delete succeeded; it invalidates the view cache under this view's
    // name.
    context.getInstance(ViewCache.class).invalidate(viewDesc.getViewName());
  }

  public ViewDesc makeClone(ViewContext viewContext) {
    try {
      // Object.clone copies fields shallowly: the arrays of column, selector, key and access
      // descriptions, the link modifier and the view locker stay shared with the original, so
      // changing one of their elements shows in both.
      ViewDesc clone = (ViewDesc) super.clone();
      // Gives the clone a list of its own, so adding or removing annotations on one description
      // leaves the other alone; the Annotation objects themselves are still shared.
      clone.annotations = new ArrayList<>(annotations);
      // Makes the clone load its links on first use instead of sharing the original's array.
      clone.linkDescs = null;
      return clone;
    } catch (CloneNotSupportedException exc) {
      // Not expected here, because the class implements Cloneable.
      throw new IllegalStateException(exc);
    }
  }

  @Override
  public boolean equals(Object object) {
    // Equal for the same instance, or when super.equals holds and the view names match, two null
    // names counting as equal.
    return this == object || super.equals(object) && Objects.equals(viewName, ((ViewDesc) object).viewName);
  }

  @Override
  public int hashCode() {
    // Adds the view name's hash, 0 for a null name, to the inherited hash, so descriptions that
    // equals accepts share the name part of their hash.
    return super.hashCode() + Objects.hashCode(viewName);
  }

  @Override
  public String toString() {
    // Shows only the view name, e.g. ViewDesc[ORDERS], or ViewDesc[null] before a name is set.
    return "ViewDesc[" + viewName + "]";
  }
}
