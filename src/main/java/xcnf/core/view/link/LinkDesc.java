/*
 * Describes one master-detail link of a view, loaded from the XCNF_LINK rows of a master view, and
 * creates the controllers that enable or disable the link's Action or tab. makeLinkDescs runs one
 * query for the links, ordered by PANE_POS, and then a second one for all their link columns,
 * which are grouped by link name and attached as linkColumn arrays. connect builds a controller
 * from the linkController spec, connects it, starts it and keeps it, so isEnabling can later ask
 * the first one. equals and makeClone let LinkDescModifier replace changed descriptors with
 * clones.
 */
package xcnf.core.view.link;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;
import javax.swing.Action;

import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.MappingSqlQuery;

import xcnf.core.configurable.ConfigTypeLinkController;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.JdbcUtils;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.view.SqlSave;
import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;

public final class LinkDesc extends SqlSave implements Cloneable {

  private static final String QUERY = "select LINK_NAME,DETAIL_VIEW,BUTTON_LABEL,PANE_POS,WHERE_TEMPLATE"
                                    + ",CASCADE_COPY,CASCADE_DELETE,LINK_TYPE,DETAIL_TITLE,HAS_BUTTON,DEFAULT_LINK"
                                    + ",SELECT_LINK,EXPORT_LINK,CONTEXT_MENU,DETAIL_MODIFIER,COLUMN_MODIFIER"
                                    + ",FRAME_MODIFIER,SORT_LIST,LINK_CONTROLLER,TOOL_TIP,STATUS,LINK_PARAMS"
                                    + " from XCNF_LINK";
  //
  // Fixed members
  //

  private final List<LinkController> linkControllers = new ArrayList<>();
  //
  // Filled by loading
  //
  /**
   * key of the {@link LinkDesc}.
   */
  public String linkName;
  public String detailView;
  private String linkParams;
  private String buttonLabel;
  /**
   * Keeps -1 when PANE_POS is SQL NULL, because load overwrites it only for non-null values.
   */
  public int panePos = -1;
  public String whereTemplate;
  public boolean cascadeCopy;
  public boolean cascadeDelete;
  private int linkType;
  public String detailTitle;
  public boolean hasButton;
  public boolean defaultLink;
  public boolean selectLink;
  public boolean exportLink;
  public boolean contextMenu;
  public String viewModifier;
  public String columnModifier;
  public String frameModifier;
  public String sortList;
  public String linkController;
  /**
   * Stays this empty array until initLinkDescsLinkColumns finds column rows for this linkName, so
   * loading never leaves it null.
   */
  public LinkColumnDesc[] linkColumn = new LinkColumnDesc[0];
  /**
   * load reads neither this nor structuredType, so they keep false and -1 unless assigned
   * directly.
   */
  public boolean inverseLink;
  public int structuredType = -1;
  private String toolTip;
  public int status;
  //
  // Working data
  //
  public transient ViewPanel linkedPanel;
  public transient boolean selectNegated;

  public final String getButtonLabel() { return buttonLabel; }
  public final int getLinkType() { return linkType; }
  public final String getToolTip() { return toolTip; }
  public final boolean isDefaultLink() { return defaultLink; }

  public static LinkDesc[] makeLinkDescs(final ViewContext ctx, final String masterView) {
    final DataSource dataSource = ctx.getDataSource();
    // masterView is bound to the single placeholder. Rows come back ordered by pane position, and
    // mapRow loads each one into a fresh LinkDesc.
    final String sql = QUERY + " where MASTER_VIEW=? order by PANE_POS";
    final List<LinkDesc> linkDescs = new MappingSqlQuery<LinkDesc>(dataSource, sql) {
            {
              declareParameter(new SqlParameter(Types.VARCHAR));
            }

            @Override
            protected LinkDesc mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
              final LinkDesc result = new LinkDesc();
              result.load(resultSet);
              return result;
            }
          }
          .execute(masterView); // will be used for linkColumns
    // link columns
    makeLinkDescsLinkColumns(dataSource, linkDescs, masterView);
    // return result
    return linkDescs.toArray(LinkDesc[]::new);
  } // makeLinkDescs

  /**
   * Runs the column query only when at least one link was found. It collects column descriptors
   * per link name, attaches them, and returns the same list it was given.
   */
  private static List<LinkDesc> makeLinkDescsLinkColumns(final DataSource dataSource, final List<LinkDesc> linkDescs, final String masterView) {
    if (!linkDescs.isEmpty()) {
      // The join pairs each column row with the XCNF_LINK row that has the same master view and
      // link name, so columns come out ordered by their link's PANE_POS.
      final String sql = LinkColumnDesc.QUERY + " where C.MASTER_VIEW=? and C.LINK_NAME=L.LINK_NAME"
                                              + " order by L.PANE_POS";
      final Map<String, List<LinkColumnDesc>> linkNameToLinkColumnDescMap = new HashMap<>();
      new MappingSqlQuery<Void>(dataSource, sql) {
        {
          declareParameter(new SqlParameter(Types.VARCHAR));
        }

        @Override
        protected Void mapRow(final ResultSet resulSet, final int rowNum) throws SQLException {
          final LinkColumnDesc result = new LinkColumnDesc();
          // Column 1 is LINK_NAME, so LinkColumnDesc.load starts at column 2 and reads
          // MASTER_COLUMN, DETAIL_COLUMN and KEY_LINK.
          final String linkNameToMap = resulSet.getString(1);
          result.load(2, resulSet);
          // Rows that share a link name are appended to one list in the order the query returns
          // them.
          final List<LinkColumnDesc> resultList = linkNameToLinkColumnDescMap.computeIfAbsent(linkNameToMap, key -> new ArrayList<>());
          resultList.add(result);
          return null;
        }
      }.execute(masterView);
      // init linkDescs' linkColumns
      initLinkDescsLinkColumns(linkDescs, linkNameToLinkColumnDescMap);
    }
    return linkDescs;
  } // makeLinkDescsLinkColumns

  private static void initLinkDescsLinkColumns(final List<LinkDesc> linkDescs, final Map<String, List<LinkColumnDesc>> linkNameToLinkColumnDescMap) {
    // With no column rows at all, every LinkDesc keeps its empty linkColumn array.
    if (linkNameToLinkColumnDescMap.isEmpty()) {
      return;
    }

    LinkDesc linkDesc;
    List<LinkColumnDesc> linkColumnDescList;
    for (int i = 0; i < linkDescs.size(); i++) {
      linkDesc = linkDescs.get(i);
      linkColumnDescList = linkNameToLinkColumnDescMap.get(linkDesc.linkName);
      // init linkColumns
      if (linkColumnDescList != null) {
        // Replaces the default empty array only for links that have at least one column row.
        linkDesc.linkColumn = linkColumnDescList.toArray(LinkColumnDesc[]::new);
      }
    }
  } // initLinkDescsLinkColumns

  /**
   * Looks up a {@link LinkDesc} by its {@link #linkName} in an array of {@link LinkDesc}s.
   *
   * @deprecated since 17.1, replace with {@link LinkDescs#getOptionalLinkDesc(LinkDesc[], String)}.
   */
  @Deprecated(since = "17.1", forRemoval = true)
  public static LinkDesc getByName(final LinkDesc[] linkDescs, final String linkName) {
    // Returns null, not an empty Optional, when no descriptor has that name.
    return LinkDescs.getOptionalLinkDesc(linkDescs, linkName).orElse(null);
  } // getByName

  //
  // internal helper
  //

  private void load(final ResultSet resulSet) throws SQLException {
    // The column indexes follow the select list of QUERY one by one, so adding or reordering a
    // column there means changing this sequence in step.
    int start = 1;
    linkName = resulSet.getString(start++);
    detailView = resulSet.getString(start++);
    buttonLabel = resulSet.getString(start++);
    // wasNull must be checked right after getInt, because getInt returns 0 for SQL NULL and
    // panePos should then keep its -1 default.
    final int loadedPanePos = resulSet.getInt(start++);
    if (!resulSet.wasNull()) {
      panePos = loadedPanePos;
    }
    whereTemplate = resulSet.getString(start++);
    cascadeCopy = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    cascadeDelete = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    linkType = JdbcUtils.getInt(resulSet, 2, start++);
    detailTitle = resulSet.getString(start++);
    hasButton = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    defaultLink = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    selectLink = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    exportLink = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    contextMenu = SqlTools.getXcnfEncodedBooleanFrom(resulSet, start++);
    viewModifier = resulSet.getString(start++);
    columnModifier = resulSet.getString(start++);
    frameModifier = resulSet.getString(start++);
    sortList = resulSet.getString(start++);
    linkController = resulSet.getString(start++);
    toolTip = resulSet.getString(start++);
    status = JdbcUtils.getInt(resulSet, 0, start++);
    // The last column is read without incrementing start, since nothing follows it.
    linkParams = resulSet.getString(start);
  } // load

  public final String getLinkParams() {
    return linkParams;
  }

  /**
   * Creates and starts a {@link LinkController} that adjusts the passed {@link Action} according to {@link #linkName}
   * and connected {@link ViewPanel} on the passed viewPanel.
   */
  public void connect(final ViewPanel controllingViewPanel, final Action action) {
    // A null linkController spec yields no controller, and then this call changes nothing.
    final LinkController linkControllerInstance = newLinkController(controllingViewPanel.getViewContext());
    if (linkControllerInstance != null) {
      // The controller is connected before start, because start relies on the panel and targets
      // that connect sets. It is added to linkControllers only after start returns without
      // throwing.
      linkControllerInstance.connect(controllingViewPanel, this, action);
      linkControllerInstance.start();
      linkControllers.add(linkControllerInstance);
    }
  }

  /**
   * Creates and starts a {@link LinkController} that adjusts the passed {@link TabbedPane} according to {@link #linkName}
   * and connected {@link ViewPanel} on the passed viewPanel.
   */
  public void connect(final ViewPanel controllingViewPanel, final TabbedPane pane, final int index) {
    final LinkController linkControllerInstance = newLinkController(controllingViewPanel.getViewContext());
    if (linkControllerInstance != null) {
      linkControllerInstance.connect(controllingViewPanel, this, pane, index);
      linkControllerInstance.start();
      linkControllers.add(linkControllerInstance);
    }
  }

  /**
   * Resolves the linkController spec in two steps. First it tries the spec as a configured type
   * through ConfigTypes. If that yields nothing, the first non-empty whitespace-separated token is
   * taken as a class name and the whole spec goes to parseParams. For example, "pkg.MyController
   * mode" instantiates pkg.MyController and then parses "pkg.MyController mode".
   */
  private LinkController newLinkController(final ViewContext ctx) {
    if (linkController == null) {
      return null;
    } else {
      final Optional<LinkController> optionalConfiguredLinkController = ConfigTypes.initFrom(new ConfigTypeLinkController(),
                                                                                             ctx, linkController);
      if (optionalConfiguredLinkController.isPresent()) {
        return optionalConfiguredLinkController.get();
      }
      try {
        // A spec that holds only whitespace has no token, so next() throws NoSuchElementException,
        // which the catch below does not handle.
        final String linkControllerClassName = Splitter.on(CharMatcher.whitespace())
                                                         .omitEmptyStrings()
                                                       .split(linkController)
                                                       .iterator()
                                                       .next();
        final LinkController linkControllerInstance = ViewContexts.newInstanceOf(ctx, linkControllerClassName,
                                                                                  LinkController.class);
        linkControllerInstance.parseParams(linkController);
        return linkControllerInstance;
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException instantiationFailure) {
        // Reflection failures are rethrown unchecked with the spec in the message, so callers of
        // connect see an IllegalStateException.
        throw new IllegalStateException("can't create %s: %s".formatted(LinkController.class.getSimpleName(),
                                                                        linkController),
                                        instantiationFailure);
      }
    }
  }

  /**
   * @return whether the first connected {@link LinkController} is enabling.
   * @see #connect(ViewPanel, Action)
   * @see #connect(ViewPanel, TabbedPane, int)
   */
  public boolean isEnabling() {
    // False when no connect call has created a controller; later controllers are not consulted.
    return !linkControllers.isEmpty() && linkControllers.get(0).isEnabling();
  }

  public boolean isCascadeCopyEnabled() {
    return cascadeCopy;
  }

  public boolean isCascadeDeleteEnabled() {
    return cascadeDelete;
  }

  public String getLinkName() {
    return linkName;
  }

  public Optional<String> getViewModifier() {
    // An empty string is treated like null, so both give an empty Optional.
    return Optional.ofNullable(Strings.emptyToNull(viewModifier));
  }

  public Optional<String> getColumnModifier() {
    return Optional.ofNullable(Strings.emptyToNull(columnModifier));
  }

  /**
   * Wraps clone so that callers such as LinkDescModifier need not handle the checked exception.
   * The class implements Cloneable, so the catch is not expected to run.
   */
  public LinkDesc makeClone() {
    try {
      return clone();
    } catch (final CloneNotSupportedException failure) {
      throw new IllegalStateException("This should never happen!", failure);
    }
  }

  //
  //  Overrides java.lang.Object
  //

  @Override
  protected LinkDesc clone() throws CloneNotSupportedException {
    return (LinkDesc)super.clone();
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) { return true; }
    // Equality requires the exact same class and equal SqlSave state before any field is compared.
    // linkControllers and the working data are not compared.
    if (object == null || getClass() != object.getClass() || !super.equals(object)) { return false; }
    final LinkDesc that = (LinkDesc)object;
    // LinkDescModifier uses this comparison to decide whether a target descriptor is replaced by a
    // clone of its source.
    return Objects.equals(linkName, that.linkName)
        && Objects.equals(detailView, that.detailView)
        && Objects.equals(linkParams, that.linkParams)
        && Objects.equals(buttonLabel, that.buttonLabel)
        && Objects.equals(panePos, that.panePos)
        && Objects.equals(whereTemplate, that.whereTemplate)
        && Objects.equals(cascadeCopy, that.cascadeCopy)
        && Objects.equals(cascadeDelete, that.cascadeDelete)
        && Objects.equals(linkType, that.linkType)
        && Objects.equals(detailTitle, that.detailTitle)
        && Objects.equals(hasButton, that.hasButton)
        && Objects.equals(defaultLink, that.defaultLink)
        && Objects.equals(selectLink, that.selectLink)
        && Objects.equals(exportLink, that.exportLink)
        && Objects.equals(contextMenu, that.contextMenu)
        && Objects.equals(viewModifier, that.viewModifier)
        && Objects.equals(columnModifier, that.columnModifier)
        && Objects.equals(frameModifier, that.frameModifier)
        && Objects.equals(sortList, that.sortList)
        && Objects.equals(linkController, that.linkController)
        && Objects.equals(linkColumn, that.linkColumn)
        && Objects.equals(inverseLink, that.inverseLink)
        && Objects.equals(structuredType, that.structuredType)
        && Objects.equals(toolTip, that.toolTip)
        && Objects.equals(status, that.status);
  }

  @Override
  public int hashCode() {
    // Adds the SqlSave hash to a hash of the same fields that equals compares.
    return super.hashCode()
         + Objects.hash(linkName, detailView, linkParams, buttonLabel, panePos, whereTemplate, cascadeCopy, cascadeDelete, linkType,
                        detailTitle, hasButton, defaultLink, selectLink, exportLink, contextMenu, viewModifier, columnModifier,
                        frameModifier, sortList, linkController, linkColumn, inverseLink, structuredType, toolTip, status);
  }

  @Override
  public String toString() {
    // Only linkName and detailView are shown, which is enough to tell descriptors apart in logs.
    return MoreObjects.toStringHelper(this)
                      .add("linkName", linkName)
                      .add("detailView", detailView)
                      .toString();
  }
}
