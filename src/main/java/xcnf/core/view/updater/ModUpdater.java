/*
 * After a detail model is stored, this updater writes the current user id, the current time and a
 * count of linked detail rows into configured columns of the master base model, through the
 * model's satellite. parseParams chooses which of the three values are written and under which
 * column names. updateBeforeStore records whether the model had changes, and updateAfterStore uses
 * that flag to decide whether to resolve the master columns and write. With one base row only link
 * 0 is written; with several, the changed stored rows are first mapped to their master links. The
 * count comes from a count(*) query built from the detail view's own SQL plus a key-link
 * condition.
 */
package xcnf.core.view.updater;

import com.google.common.base.Strings;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.SqlSplitter;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.SatelliteLink;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.RawModel;

/** Updater für Benutzer-/Datum-Updates */
public class ModUpdater extends ConfigurableUpdaterAdapter {

  /**
   * The ordinals give each written value a fixed slot, so valueIndices and values in
   * updateSingleAfter line up position by position.
   */
  private enum ModColumn {
    USR,
    DATE,
    COUNT,
  }

  private static final int USR = ModColumn.USR.ordinal();
  private static final int DATE = ModColumn.DATE.ordinal();
  private static final int COUNT = ModColumn.COUNT.ordinal();
  private static final int VALUE_COUNT = ModColumn.values().length;

  /**
   * These are the default master column names, replaced when parseParams finds a name after $b or
   * $d.
   */
  private String modUsr = "MOD_BENUTZER_NR";
  private String modDate = "MOD_DATUM";

  @ConfigurableField(
      label = "Mod count column",
      description = "The column name of the column to store teh mod count",
      editor = EditorString.class,
      optional = true)
  @EditorString.EdOptsString()
  private String modCount;

  /**
   * Set by updateBeforeStore and read by updateAfterStore, so the two calls must come in that
   * order for each store.
   */
  private boolean update;

  @ConfigurableField(
      description = "Update mod user (MOD_BENUTZER_NR)",
      editor = EditorBoolean.class,
      optional = true)
  @EditorBoolean.EdOptsBool()
  private boolean isModUsr;

  @ConfigurableField(
      description = "Update mod date (MOD_DATUM)",
      editor = EditorBoolean.class,
      optional = true)
  @EditorBoolean.EdOptsBool()
  private boolean isModDate;

  @ConfigurableField(
      description = "Update modification count",
      editor = EditorBoolean.class,
      optional = true)
  @EditorBoolean.EdOptsBool()
  private boolean isModCount;

  @Override
  public void parseParams(String params) {
    // The three switches are reset so only options named in params become active; column names
    // keep any earlier value. The first token of params is skipped; each following option is $b or
    // $d with an optional column name, or $n with a required one.
    isModUsr = false;
    isModDate = false;
    isModCount = false;
    StringTokenizer tokenizer = new StringTokenizer(params);
    tokenizer.nextToken();
    // token is a lookahead: when parseBenutzer or parseDatum reads a token starting with $, it is
    // returned and handled here without reading again. For "x $b USER $d $n CNT", "x" is skipped,
    // $b sets modUsr to USER, $d reads "$n" and keeps MOD_DATUM, then $n sets modCount to CNT.
    for (String token = null; (tokenizer.hasMoreTokens() || token != null); ) {
      if (token == null) {
        token = tokenizer.nextToken();
      }
      if (token.charAt(0) != '$') {
        throw new IllegalArgumentException("$ erwartet");
      }
      // Only the second character is checked, so "$bx" counts as $b; any other letter ends parsing
      // with IllegalArgumentException.
      token =
          switch (token.charAt(1)) {
            case 'b' -> parseBenutzer(tokenizer);
            case 'd' -> parseDatum(tokenizer);
            case 'n' -> {
              isModCount = true;
              modCount = tokenizer.nextToken();
              yield null;
            }
            default -> throw new IllegalArgumentException();
          };
    }
  }

  /**
   * Returns the next option token when one follows directly, or null when a column name was
   * consumed or the input ended.
   */
  private String parseDatum(StringTokenizer tokenizer) {
    isModDate = true;
    if (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (token.charAt(0) == '$') {
        return token;
      }
      modDate = token;
    }
    return null;
  }

  private String parseBenutzer(StringTokenizer tokenizer) {
    isModUsr = true;
    if (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (token.charAt(0) == '$') {
        return token;
      }
      modUsr = token;
    }
    return null;
  }

  @Override
  public void updateBeforeStore(ViewModel model) throws UpdaterException {
    update = model.isModified();
  }

  /**
   * The column is looked up by name, then with a TOP_ prefix, e.g. MOD_DATUM, then TOP_MOD_DATUM.
   * With silent set it returns -1 instead of throwing, and every call here passes true.
   */
  private static int findMasterColumnIndex(ViewSatellite parent, String columnName, boolean silent)
      throws UpdaterException {
    ViewModel baseModel = parent.getMasterBaseModel();
    int columnIndex = baseModel.findColumn(columnName);
    if (columnIndex == -1) {
      columnIndex = baseModel.findColumn("TOP_" + columnName);
      if (!silent && columnIndex == -1) {
        throw new UpdaterException(
            "can't find master column " + columnName + " or TOP_" + columnName, true);
      }
    }
    return columnIndex;
  }

  @Override
  public void updateAfterStore(ViewModel model) throws UpdaterException {
    if (!update) {
      return;
    }
    try {
      ViewSatellite parent = model.getSatellite();
      if (parent == null) {
        return;
      }
      int[] baseRowIndizes = parent.getBaseRowIndizes();
      if (baseRowIndizes.length == 0) {
        return;
      }
      // Master column indices by ModColumn slot, where -1 marks a switched-off value; if an
      // enabled column is absent from the master, the method returns without writing anything.
      int[] valueIndices = new int[VALUE_COUNT];
      valueIndices[USR] = (isModUsr ? findMasterColumnIndex(parent, modUsr, true) : -1);
      if (isModUsr && valueIndices[USR] == -1) {
        return;
      }
      valueIndices[DATE] = (isModDate ? findMasterColumnIndex(parent, modDate, true) : -1);
      if (isModDate && valueIndices[DATE] == -1) {
        return;
      }
      valueIndices[COUNT] = (isModCount ? findMasterColumnIndex(parent, modCount, true) : -1);
      if (isModCount && valueIndices[COUNT] == -1) {
        return;
      }
      // A single base row writes link 0 directly; several base rows need updateMultipleAfter to
      // find which master links the changed rows belong to.
      if (baseRowIndizes.length > 1) {
        updateMultipleAfter(model, valueIndices);
      } else {
        updateSingleAfter(parent, 0, valueIndices);
      }
    } catch (SQLException exc) {
      throw new UpdaterException(exc);
    }
  }

  /**
   * Disabled slots stay null in values and -1 in valueIndices, and both arrays go to storeSetValue
   * together for the link at linkIndex.
   */
  protected void updateSingleAfter(ViewSatellite parent, int linkIndex, int[] valueIndices)
      throws UpdaterException, SQLException {
    Object[] values = new Object[VALUE_COUNT];
    if (isModUsr) {
      values[USR] = ViewContexts.getUserIdFor(parent.getMasterBaseModel().getViewContext());
    }
    if (isModDate) {
      values[DATE] = Date.from(Instant.now());
    }
    if (isModCount) {
      values[COUNT] = getCount(parent, linkIndex);
    }
    parent.storeSetValue(linkIndex, valueIndices, values);
  }

  /**
   * Builds "select count(*) from <from> where <where> and <link condition>" from the detail view's
   * query, using 1=1 when it has no where clause. For example, with no where clause and key links
   * A and B, it becomes "where 1=1 and ((A,B) in (v1,v2))", with qualified column names and master
   * store values.
   */
  private static Integer getCount(ViewSatellite parent, int linkIndex)
      throws UpdaterException, SQLException {
    ViewModel detailModel = parent.getDetailModel();
    ViewDesc viewDesc = detailModel.getViewDesc();
    if (viewDesc == null) {
      throw new UpdaterException("no view desc", true);
    }
    SqlSplitter spl = new SqlSplitter();
    spl.parseSql(viewDesc.getQuery());
    spl.getSelect(true);
    String fromClause = spl.getFrom(false);
    String whereClause = Strings.nullToEmpty(spl.getWhere(false)).trim();

    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder
        .append("select count(*) from ")
        .append(fromClause)
        .append(" where ")
        .append(Strings.isNullOrEmpty(whereClause) ? "1=1" : whereClause);

    getLinkSql(parent, linkIndex).ifPresent(linkSql -> queryBuilder.append(" and ").append(linkSql));

    return SqlExecutor.selectSingleValue(
        detailModel.getViewContext(), queryBuilder.toString(), Integer.class);
  }

  /**
   * Pairs the qualified detail key columns with the master key values of row linkIndex as a tuple
   * IN condition. Only link columns marked as key links take part, and the result is empty when
   * there is no link description, no link column or no master link index.
   */
  private static Optional<String> getLinkSql(ViewSatellite parent, int linkIndex) {
    ViewModel detailModel = parent.getDetailModel();
    LinkDesc linkDesc = detailModel.getLinkDesc();
    if (linkDesc == null) {
      return Optional.empty();
    }

    final LinkColumnDesc[] linkColumnDescs = linkDesc.linkColumn;
    if (linkColumnDescs.length == 0) {
      return Optional.empty();
    }

    parent.getBaseRowIndizes();
    int[] detailIndex = detailModel.getDetailIndex();
    final StringBuilder result = new StringBuilder(128);
    result.append("((");
    addMappedKeyColumnDescValuesToBuilder(
        linkColumnDescs,
        index -> ViewModels.qualifiedColumnNameOf(detailModel, detailIndex[index]),
        result);
    result.append(") in \n(");
    int[] masterLinkIndex = parent.getMasterLinkIndex();
    if (masterLinkIndex == null) {
      return Optional.empty();
    }
    Object[] keys = parent.getKeys()[linkIndex];
    ViewModel masterModel = parent.getMasterBaseModel();
    addMappedKeyColumnDescValuesToBuilder(
        linkColumnDescs,
        index ->
            masterModel
                .getColumnDesc(masterLinkIndex[index])
                .getStoreValueFor(keys[masterLinkIndex[index]]),
        result);
    result.append("))");
    return Optional.of(result.toString());
  }

  /**
   * Joins the mapped values of key-link positions with commas in column order, so the column list
   * and the value list of the IN condition line up.
   */
  private static void addMappedKeyColumnDescValuesToBuilder(
      final LinkColumnDesc[] linkColumnDescs,
      IntFunction<String> mappingFunction,
      final StringBuilder builderToAddTo) {
    builderToAddTo.append(
        IntStream.range(0, linkColumnDescs.length)
            .filter(index -> linkColumnDescs[index].isKeyLink())
            .mapToObj(mappingFunction)
            .collect(Collectors.joining(",")));
  }

  /**
   * Every valid stored row that is deleted or has any modified column lets the satellite link
   * record its master link; values are then written once per found link index.
   */
  private void updateMultipleAfter(ViewModel model, int[] valueIndices)
      throws UpdaterException, SQLException {
    ViewSatellite parent = model.getSatellite();
    SatelliteLink satelliteLink = parent.createSatelliteLink();
    RawModel internalModel = model.getRawModel();
    int columns = model.getColumnCount();
    for (int row = 0; row < internalModel.getStoredRowCount(); row++) {
      if (internalModel.isInvalid(row)) {
        continue;
      }
      // A copy is needed because the lambda below may only capture an effectively final variable.
      int currentRow = row;
      if (internalModel.isDeleted(row)
          || IntStream.range(0, columns)
              .anyMatch(column -> internalModel.isModified(currentRow, column))) {
        satelliteLink.findMasterLink(internalModel, row);
      }
    }
    boolean[] foundIndex = satelliteLink.getFoundIndizes();
    for (int i = 0; i < foundIndex.length; i++) {
      if (foundIndex[i]) {
        updateSingleAfter(parent, i, valueIndices);
      }
    }
  }
}
