/*
 * Extends AbstractViewModel with row-level access checks, master/detail linking, sorting, pasting
 * and column-wise database updates for a table view. Row values live in a storage array and are
 * reached through a row map, so logical rows can be reordered or dropped without moving data,
 * while parallel flag arrays track modified, deleted and invalid storage rows. When a satellite
 * ties the model to a master, the link condition is built once from the selected master rows' key
 * values or from a where template, then cached in myLastLinkSql. Pasting compares each source row
 * with existing rows by key, or by every pasted column, and copies only rows that are not already
 * present. Cell updates are grouped by access descriptor so that each table gets its own update
 * statement.
 */
package xcnf.core.view.model;

import com.google.common.base.Strings;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.annotation.Internal;
import xcnf.core.configurable.ConfigTypeLinkWhereTemplateBuilder;
import xcnf.core.configurable.ConfigTypeValidator;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.context.XCNFDataSource;
import xcnf.core.jdbc.DbiException;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.keylist.AgentType;
import xcnf.core.parser.LexException;
import xcnf.core.parser.SqlSplitter;
import xcnf.core.util.Iterators;
import xcnf.core.util.Utilities;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.Lifecycle;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkWhereTemplateBuilder;
import xcnf.core.view.link.SimpleViewSatellite;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.initalizer.RowInitializer;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.model.utils.DefaultComparator;
import xcnf.core.view.model.utils.LinearSearch;
import xcnf.core.view.model.utils.ListComparator;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.FalseCondition;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.validator.Validator;

public abstract class AbstractAccessControlledViewModel extends AbstractViewModel {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractAccessControlledViewModel.class);

	/**
	 * Number of spare rows setRowList allocates after the loaded rows; each spare slot gets its
	 * own empty column array.
	 */
	private static final int DEFAULT_ADDITIONAL_CAPACITY = 10;

	/**
	 * Explicit editing flag set by setEditing; combined with myMod, myIns and myDel it makes up
	 * the overall "changed or editing" state.
	 */
	private boolean myEditing;
	/**
	 * Lazily created validator; only one built from a class name through UsrType is kept here,
	 * while one obtained through ConfigTypes is returned without being stored, so it is built
	 * again on each call.
	 */
	private Validator myValidator;
	
	protected AbstractAccessControlledViewModel(ViewContext viewContext) {
		super(viewContext);
  }

	/**
	 * Sealed so that SimpleViewModel.SimpleRawModel is the only permitted subclass.
	 */
	protected abstract sealed class AbstractAccessControlledRawModel implements RawModel
			permits SimpleViewModel.SimpleRawModel {

		/**
		 * rows is the logical row count and data may hold more rows as spare capacity; a null data
		 * allocates exactly rows rows. Example: setData(3, array of 5 rows) gives myDataSpace 5, a
		 * row map starting 0,1,2 and two free storage rows, while setData(6, same array) throws
		 * because 6 exceeds 5. Inserts start after the loaded rows, and reset rebuilds all flag
		 * arrays and counters.
		 */
		@Override
		public final void setData(int rows, final Object[][] data) {
			myRowCount = rows;
			myColumnCount = myColumnDescs.length;
			myValue = data == null ? new Object[rows][myColumnCount] : data;
			myDataSpace = myValue.length;
			if (myRowCount > myDataSpace) {
				throw new IllegalArgumentException();
			}

			myInsertIndex = rows;
			myInsertBase = rows;
			reset();
		}
		
	}

  /**
   * Column descriptors double as edit descriptors, so no separate edit metadata exists.
   */
  @Override
  public final AbstractColumnDesc getEditDesc(int col) {
    return getColumnDesc(col);
  }

  /**
   * Compares the combined state before and after the change and fires one cell update at (0,0)
   * only when that state flips and fire is set. Example: with no pending changes, setEditing(true,
   * true) turns the state from false to true and fires once; calling it again fires nothing.
   */
  @Override
  public final void setEditing(boolean editing, boolean fire) {
    boolean oldState = myMod || myIns > 0 || myDel > 0 || myEditing;
    myEditing = editing;
    if ((myMod || myIns > 0 || myDel > 0 || myEditing) != oldState && fire) {
      fireTableCellUpdated(0, 0);
    }
  }

  @Override
  public final boolean canSort() {
    if (satellite != null) {
      int[] brIdcs = satellite.getBaseRowIndizes();
      // sorting is not possible while several master rows are selected
      if (brIdcs != null && brIdcs.length > 1) {
        return false;
      }
    }
    // Apart from the multi-selection case, sorting follows the access-controlled insert
    // permission.
    return canInsert(true);
  }

  /**
   * Checks run in order: edit mode, a missing view description (which allows deletion), the delete
   * right, then row access. Holders of the ignore-access-control right and super users skip the
   * row checks. When the model has an owner column and the view does not allow deleting all rows,
   * owner access to the row decides.
   */
  @Override
  @OverridingMethodsMustInvokeSuper
  public boolean canDelete(int row) {
    if (!isEditEnabled()) {
      return false;
    }
    if (myViewDesc == null) {
      return true;
    }
    if (!myViewDesc.hasDeleteRight()) {
      return false;
    }
    if (!myViewDesc.hasIgnoreAcRight() && !ViewContexts.isSuperUser(getViewContext())) {
      if (!hasRowAccess(row)) {
        return false;
      }
      if (getOwnerIndex() != -1 && !myViewDesc.isDeleteAllowed()) {
        return hasOwnerRowAccess(row);
      }
      return true;
    }
    return true;
  }

  @Override
  public boolean sort(int col, boolean asc) {
    // Returns false for an empty model or a negative column, without firing events.
    if (myRowCount > 0 && col >= 0) {
      Object lc = getColumnDesc(col).listComparator;
      boolean res;
      // A column-specific list comparator temporarily replaces the model comparator and takes over
      // its null-first setting. It is reset to false afterwards so the comparator stored on the
      // column keeps no null ordering from this model, and the saved comparator is then restored.
      if (lc != null) {
        DefaultComparator save = myComparator;
        myComparator = (DefaultComparator) lc;
        if (lc instanceof ListComparator) {
          ((ListComparator) myComparator).upgrade();
        }
        myComparator.setNullFirst(save.isNullFirst());
        res = internalSort(col, asc);
        myComparator.setNullFirst(false);
        myComparator = save;
      } else {
        res = internalSort(col, asc);
      }
      return res;
    }
    return false;
  }

  /**
   * Runs the hook, sorts, calls updateSwitch, then notifies listeners with a full data change,
   * since any row position may have moved.
   */
  protected boolean internalSort(int col, boolean asc) {
    beforeSortHook(col);
    boolean res = sortComplex(col, asc);
    updateSwitch();
    fireTableDataChanged();
    return res;
  }

  /**
   * Does nothing by default; subclasses can prepare state before column col is sorted.
   */
  protected void beforeSortHook(int col) {}

  @Override
  @OverridingMethodsMustInvokeSuper
  public boolean canInsert(boolean accessControl) {
    if (!isEditEnabled()) {
      return false;
    }
    if (myViewDesc == null) {
      return true;
    }
    // && binds tighter than ||, so with accessControl false both the insert right and checkInsert
    // are skipped, while edit mode and the satellite check still apply.
    if (!myViewDesc.hasInsertRight() && accessControl || accessControl && !checkInsert()) {
      return false;
    }
    if (satellite != null) {
      return satCanInsert();
    }
    return true;
  }

  /**
   * For users without the ignore-access-control right who are not super users, access control is
   * initialized first. A master-controlled model then needs an access master index and, when an
   * external agent is set, that agent must equal the agent key of the view's key type. Everyone
   * else may always insert.
   */
  final boolean checkInsert() {
    if (myViewDesc != null && !myViewDesc.hasIgnoreAcRight() && !ViewContexts.isSuperUser(getViewContext())) {
      initAccessControl();
      if (!isMasterControlled()) {
        return true;
      }
      if (getAccessMasterIndex() == -1) {
        return false;
      }
      Integer agent = getExternalAgent();
      return agent == null || agent.intValue() == AgentType.getKey(getViewContext(), myViewDesc.getKeyType());
    }
    return true;
  }

  private boolean satCanInsert() {
    return satellite.canInsert();
  }

  /**
   * Built only when both a master model and a link description exist, and cached after the first
   * build. A where template takes precedence over the link columns.
   */
  @Override
  public final Condition getLinkSql() {
    if (getMasterModel() != null && getLinkDesc() != null) {
      if (myLastLinkSql != null) {
        return myLastLinkSql;
      }
      myLastLinkSql = getLinkDesc().whereTemplate == null ? buildLinkWhere() : buildLinkWhereFromTemplate();
      return myLastLinkSql;
    }
    return Condition.of();
  }

  private Condition buildLinkWhere() {
    LinkColumnDesc[] lcd = getLinkDesc().linkColumn;
    // Without link columns the detail is not restricted at all; without a usable master selection
    // it gets a false condition and shows no rows.
    if (lcd.length == 0) {
      return Condition.of();
    }
    int[] sel = satellite.getBaseRowIndizes();
    if (sel != null && sel.length != 0 && sel[0] != -1) {
      return Condition.of(SqlTools.toAppendableInCondition(buildLinkWhereExpression(), linkWhereKeysOf(sel))
          .toString());
    }
    return FalseCondition.get();
  }

  /**
   * Yields the SQL set of the detail columns that act as key links; myDetailIndex[k] maps link k
   * to its detail column. Example: key links mapped to detail columns 3 and 5 give a set of those
   * two column expressions.
   */
  private String buildLinkWhereExpression() {
    LinkColumnDesc[] lcd = getLinkDesc().linkColumn;
    AbstractColumnDesc[] cds = getAllColumnDescs();
    Iterator<String> names = IntStream.range(0, lcd.length)
        .filter(k -> lcd[k].isKeyLink())
        .mapToObj(k -> ColumnDescs.columnSqlOf(cds[myDetailIndex[k]], true)).iterator();
    return SqlTools.toSqlSet(names);
  }

  /**
   * Builds one key tuple per selected master row; collecting into a set lists equal tuples from
   * different rows once, in no fixed order.
   */
  private Iterable<String> linkWhereKeysOf(int[] sel) {
    return Iterators.toIterable(IntStream.range(0, sel.length).map(i -> sel[i])
        .mapToObj(this::buildLinkWhereKey).collect(Collectors.toSet()).iterator());
  }

  private String buildLinkWhereKey(int row) {
    LinkColumnDesc[] lcd = getLinkDesc().linkColumn;
    // A null store value becomes the text null through Objects.toString.
    Iterator<String> vals = IntStream.range(0, lcd.length)
        .filter(k -> lcd[k].isKeyLink())
        .mapToObj(k -> Objects.toString(getLinkKeyValueFromMaster(row, k))).iterator();
    return SqlTools.toSqlSet(vals);
  }

  /**
   * myMasterIndex maps link k to its master column, and the value is formatted with that master
   * column's store format.
   */
  private String getLinkKeyValueFromMaster(int row, int col) {
    int masCol = myMasterIndex[col];
    Object val = satellite.getValueAt(row, masCol);
    AbstractColumnDesc cd = satellite.getColumnDesc(masCol);
    return cd.getStoreValueFor(val);
  }

  private Condition buildLinkWhereFromTemplate() {
    int[] sel = satellite.getBaseRowIndizes();
    // A non-empty selection is needed. The template is first offered to ConfigTypes as a
    // configured builder; if that yields nothing, it is treated as a plain text template.
    if (sel != null && sel.length != 0) {
      Optional<LinkWhereTemplateBuilder> builder = ConfigTypes.initFrom(new ConfigTypeLinkWhereTemplateBuilder(),
          getViewContext(), getLinkDesc().whereTemplate);
      return builder.orElseGet(() -> new SimpleLinkWhereTemplateBuilder(getLinkDesc().whereTemplate))
          .apply(satellite);
    }
    return FalseCondition.get();
  }

  /**
   * Fallback builder that expands a textual where template against the selected master rows; it
   * can also be configured through its whereTemplate JSON field.
   */
  @Internal
  static final class SimpleLinkWhereTemplateBuilder implements LinkWhereTemplateBuilder,
      AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    @ConfigurableField(editor = EditorString.class, optional = false, jsonField = "whereTemplate")
    @EditorString.EdOptsString
    private final String whereTemplate;

    @ConfigurableConstructor
    public SimpleLinkWhereTemplateBuilder(@ConfigurableParameter(jsonField = "whereTemplate") String whereTemplate) {
      this.whereTemplate = whereTemplate;
    }

    @Override
    public Condition apply(ViewSatellite master) {
      // Steps: § variables are resolved against the selection of the master's own master panel,
      // then $ variables are replaced by comma-joined values over all selected rows. If $
      // substitution left the template unchanged, each selected row resolves the @ variables
      // separately and the results are joined with or. Example: two selected rows give ((c1\n) or
      // (c2\n)), where ci is the template resolved for row i.
      StringBuilder res = new StringBuilder(128);
      res.append('(');
      ViewModel masVm = master.getMasterBaseModel();
      String tpl = whereTemplate;
      if (tpl.indexOf(SECTION_SIGN) != -1) {
        tpl = AbstractAccessControlledViewModel.makeIndirectWhere(tpl, masVm);
      }
      int[] sel = master.getBaseRowIndizes();
      String resTpl = tpl.indexOf('$') != -1
          ? AbstractAccessControlledViewModel.buildWhere(tpl, '$', masVm, sel) : tpl;
      // without $-variables the template is applied per selected master row
      if (tpl.equals(resTpl)) {
        for (int i = 0; i < sel.length; i++) {
          String cond = Utilities.buildWhere(tpl, '@', masVm, sel[i]);
          if (i > 0) {
            res.append(" or ");
          }
          // With the newline before ')', a trailing SQL line comment in the resolved condition
          // ends before the closing parenthesis.
          res.append('(').append(cond).append('\n').append(')');
        }
      } else {
        res.append(resTpl);
      }
      res.append(')');
      return Condition.of(res.toString());
    }
  }

  /**
   * The lifecycle state reads INITIALIZING while storage is reset for len rows and INITIALIZED
   * once reset returns.
   */
  @Override
  public void init(int len) {
    state = Lifecycle.INITIALIZING;
    reset(len, getAllColumnDescs().length);
    state = Lifecycle.INITIALIZED;
    LOGGER.debug("Initialized view model: {}.", this);
  }

  @Override
  public final boolean isEditing() {
    return myEditing;
  }

  @Override
  public boolean isExpanded() {
    return true;
  }

  /**
   * Keywords padded with spaces, used when composing SQL in refresh and in the private
   * storeSetValues.
   */
  private static final String WHERE = " where ";
  private static final String FROM = " from ";

  /**
   * Replaces § variables with values from the rows selected in the master's panel. The text is
   * returned unchanged, placeholders included, when there is no master, no panel or no selection.
   * Values come from the panel's own view model and selected model rows.
   */
  public static String makeIndirectWhere(String where, ViewModel viewModel) {
    ViewModel masterModel = viewModel.getMasterBaseModel();
    if (masterModel == null) {
      return where;
    }

    var viewPanel = masterModel.getViewPanel();
    if (viewPanel == null) {
      return where;
    }

    if (ViewPanels.isSelectionEmpty(viewPanel)) {
      return where;
    }

    var masVm = viewPanel.getViewModel();
    int[] masSel = ViewPanels.selectedModelRowsOf(viewPanel);
    return buildWhere(where, SECTION_SIGN, masVm, masSel);
  }
  
  @Override
  public final ViewQuery getSelectQuery(boolean sort) {
    // The user where part is stored on myDbi first, then the query is built from this model; the
    // where part is not cached between calls.
    myDbi.setWhereUsr(buildWhereUsr(null, false));
    return myDbi.buildQuery(this, sort, false);
  }

  @Override
  public final Validator getValidator() {
    // Requires myViewDesc to be set; a view without a configured validator yields null.
    if (myViewDesc.getValidator() == null) {
      return null;
    }
    if (myValidator == null) {
      Optional<Validator> configured = ConfigTypes.initFrom(new ConfigTypeValidator(), getViewContext(),
          myViewDesc.getValidator());
      if (configured.isPresent()) {
        return configured.get();
      }
      // Falls back to treating the setting as a class name, optionally followed by parameters
      // passed to parseParams. Reflection failures are rethrown as IllegalArgumentException
      // together with the setting text.
      UsrType usrType = new UsrType(myViewDesc.getValidator());
      try {
        myValidator = ViewContexts.newInstanceOf(getViewContext(), usrType.getType(), Validator.class);
        if (usrType.hasParams()) {
          myValidator.parseParams(usrType.getParams());
        }
      } catch (ClassNotFoundException | IllegalAccessException | InstantiationException exc) {
        throw new IllegalArgumentException("Can't create validator from: " + myViewDesc.getValidator(), exc);
      }
    }
    return myValidator;
  }

  @Override
  public boolean isModified(int row, int col) {
    // The logical row goes through the row map to its storage row. Example: if row 0 maps to
    // storage row 4, myModified[4][col] answers.
    return myModified[myRowMap[row]][col];
  }

  @Override
  public final boolean isSelectOn() {
    // True when any column is selectable or any selector descriptor has selection enabled.
    return Arrays.stream(getAllColumnDescs()).anyMatch(EditDesc::isSelectable)
        || Arrays.stream(getAllSelectorDescs()).anyMatch(EditDesc::isSelectEnabled);
  }

  @Override
  public final void makeEmpty(boolean doEvents) {
    // Re-initializes with zero capacity, discarding all rows and flags; listeners hear of it only
    // when doEvents is set.
    init(0);
    if (doEvents) {
      fireTableDataChanged();
    }
  }

  /**
   * Returns the indices of rows that existed before the paste and already held a source row's
   * values. Copied rows do not appear in the result, and null means insertion was refused.
   */
  @Override
  public int[] paste(TableModel srcModel, int[] srcRows, int[] srcCols, int[] dstCols, boolean noEdit,
      boolean mustInsert) {
    LOGGER.debug("About to paste selected rows '{}' from source model '{}'.", srcRows, srcModel);

    boolean isMod = isModified();
    int rowsInsert = 0;

    RowInitializer init = getRowInitializer();
    init.setExcludeColumns(dstCols);

    try {
      // Unless mustInsert forces it, insertion must be allowed, with noEdit passed as the
      // access-control flag; the warning dialog appears only on the Swing event thread.
      if (!mustInsert && !canInsert(noEdit)) {
        LOGGER.debug("Paste denied on destination model '{}'!", this);
        if (SwingUtilities.isEventDispatchThread()) {
          JOptionPane.showMessageDialog(ViewPanels.getOwnerOf(getViewPanel()),
              "Einfügen nicht möglich:\n    Keine Berechtigung oder\n    übergeordnetes Objekt nicht gespeichert.",
              "Einfügen", JOptionPane.WARNING_MESSAGE);
        }
        return null;
      }

      LOGGER.debug("About to paste rows...");

      ViewModel bVm = getBaseModel();
      int[] srcKeys = null;
      // Source key columns are needed only when the model has key columns; otherwise checkRow
      // compares every pasted column.
      if (getKeyIndizes().length > 0) {
        srcKeys = getSrcKeys(srcCols, dstCols);
      }

      int[] masBrIdcs = null;
      ViewSatellite mySatellite = getSatellite();
      if (mySatellite != null) {
        masBrIdcs = mySatellite.getBaseRowIndizes();
      }
      // Without a satellite or a master selection the loop runs once, with -1 as the master base
      // row.
      if (masBrIdcs == null || masBrIdcs.length == 0) {
        masBrIdcs = new int[1];
        masBrIdcs[0] = -1;
      }

      List<int[]> pList = new ArrayList<>();

      int[] rc = null;
      int r = -1;
      int oldCount = getRowCount();
      // Each selected master row gets its own copy of the pasted rows.
      for (int masBrIdx : masBrIdcs) {
        r = -1;
        if (srcRows == null) {
          int rowCount = srcModel.getRowCount();
          rc = new int[rowCount];
          if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
              // A row is inserted lazily and reused for the next source row while the current one
              // turns out to be a duplicate, so duplicates leave no empty rows behind.
              if (r == -1) {
                r = insertRow(masBrIdx);
                rowsInsert++;
              }
              LOGGER.trace("About to check row at index: {}", i);
              // The freshly inserted row supplies values for columns the source does not paste,
              // such as the master relation, and is itself excluded from matching.
              rc[i] = checkRow(srcModel, bVm, getBaseRow(r), srcCols, dstCols, srcKeys, i);
              if (rc[i] == -1) {
                LOGGER.trace("About to copy row at index: {}", i);
                copyRow(srcModel, i, srcCols, r, dstCols);
                r = -1;
              } else if (rc[i] >= oldCount) {
                rc[i] = -1;
              }
            }
          }
        } else {
          rc = new int[srcRows.length];
          for (int i = 0; i < srcRows.length; i++) {
            if (r == -1) {
              r = insertRow(masBrIdx);
              rowsInsert++;
            }
            LOGGER.trace("About to check row at index: {}", i);
            rc[i] = checkRow(srcModel, bVm, getBaseRow(r), srcCols, dstCols, srcKeys, srcRows[i]);
            if (rc[i] == -1) {
              LOGGER.trace("About to copy row at index: {}", i);
              copyRow(srcModel, srcRows[i], srcCols, r, dstCols);
              r = -1;
            } else if (rc[i] >= oldCount) {
              rc[i] = -1;
            }
          }
        }
        // A row inserted but never filled is deleted and not counted.
        if (r != -1) {
          rowsInsert--;
          deleteRow(r);
        }
        pList.add(rc);
      }
      // Joins the results of all master rows and keeps only real matches.
      rc = pList.stream().flatMapToInt(IntStream::of).filter(element -> element != -1).toArray();

      // confirm is called only when no inserted row survived and the model had no modifications
      // before the paste.
      if (rowsInsert == 0 && !isMod) {
        confirm();
      }

      return rc;
    } finally {
      if (init != null) {
        init.setExcludeColumns();
      }
    }
  }

  /**
   * Source columns at or above MASTER_TAG refer to the source's master base model, with the row
   * resolved through its satellite. Example: 10003 reads master column 3. A row that resolves to
   * -1 skips that column, and each value passes through the destination column's apply before it
   * is set.
   */
  protected void copyRow(TableModel srcModel, int srcRow, int[] srcCol, int dstRow, int[] dstCols) {
    LOGGER.debug("About to copy row...");
    for (int i = 0; i < dstCols.length; i++) {
      int srcIndex = srcCol[i];
      TableModel srcMod = srcModel;
      int srcRowRes = srcRow;
      if (srcCol[i] >= MASTER_TAG && srcModel instanceof ViewModel) {
        srcIndex = srcCol[i] - MASTER_TAG;
        ViewModel srcVm = (ViewModel) srcModel;
        var rowSat = srcVm.getSatellite();
        // Without a satellite, the untagged column is read from the source model itself.
        if (rowSat != null) {
          srcMod = rowSat.getMasterBaseModel();
          srcRowRes = rowSat.resolveBaseRowIndex(srcRowRes);
        }
      }

      if (srcRowRes != -1) {
        Object srcVal = srcMod.getValueAt(srcRowRes, srcIndex);
        int dstIndex = dstCols[i];
        AbstractColumnDesc dstCd = getColumnDesc(dstIndex);
        Object dstVal = dstCd.apply(srcVal);
        setValue(dstVal, dstRow, dstIndex);
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("Copied value '{}' to column '{}'.", dstVal, getColumnName(dstIndex));
        }
      }
    }
  }

  /**
   * Check if a row with the key like in the source model and row exists in this view model. Depending on the property
   * keys indizes the business key or every column including that of the master relation is used.
   * 
   * @param srcModel the source model.
   * @param bVm      this base model.
   * @param bRow     the base row with possible master relation.
   * @param srcCols  the source columns.
   * @param dstCols  the destination columns.
   * @param srcKeys  the source key columns.
   * @param srcRow   the source row.
   * @return the destination row index or (-1).
   */
  private int checkRow(TableModel srcModel, ViewModel bVm, int bRow, int[] srcCols, int[] dstCols, int[] srcKeys,
      int srcRow) {

    // Searches the base model, which allows matches across rows in the whole base model.
    LinearSearch ls = new LinearSearch(bVm, true);
    int[] auKeys = getKeyIndizes();
    if (auKeys.length == 0) {
      for (int i = 0; i < dstCols.length; i++) {
        // A source column of -1 means the destination column is not pasted, so the inserted row's
        // own value is compared. Example: srcCols {2,-1} with dstCols {0,4} compares column 0 with
        // source column 2 and column 4 with the new row's value.
        int sCol = srcCols[i] < MASTER_TAG ? srcCols[i] : srcCols[i] - MASTER_TAG;
        Object srcVal = sCol != -1 ? srcModel.getValueAt(srcRow, sCol) : bVm.getValueAt(bRow, dstCols[i]);
        int dstCol = dstCols[i];
        AbstractColumnDesc cd = bVm.getColumnDesc(dstCol);
        Object dstVal = cd.apply(srcVal);
        ls.addValue(dstVal, dstCols[i]);
      }
    } else {
      for (int i = 0; i < auKeys.length; i++) {
        int sKey = srcKeys[i] < MASTER_TAG ? srcKeys[i] : srcKeys[i] - MASTER_TAG;
        Object srcVal = sKey != -1 ? srcModel.getValueAt(srcRow, sKey) : bVm.getValueAt(bRow, auKeys[i]);
        int dstCol = auKeys[i];
        AbstractColumnDesc cd = bVm.getColumnDesc(dstCol);
        Object dstVal = cd.apply(srcVal);
        ls.addValue(dstVal, auKeys[i]);
      }
    }

    // The row being filled is excluded so it never matches itself.
    return ls.findRowExcl(bRow);
  }

  /**
   * Returns the source keys accordingly to the given columns.
   * 
   * @param srcCols the source columns.
   * @param dstCols the destination columns.
   * @return the keys in the source model or (-1).
   */
  private int[] getSrcKeys(int[] srcCols, int[] dstCols) {
    int[] keys = getKeyIndizes();
    int[] srcKeys = new int[keys.length];

    // The first destination column equal to the key wins, and keys outside the destination columns
    // stay -1. Example: keys {1,4}, dstCols {4,2} and srcCols {7,8} give {-1,7}.
    for (int i = 0; i < keys.length; i++) {
      srcKeys[i] = -1;
      for (int k = 0; k < dstCols.length; k++) {
        if (keys[i] == dstCols[k]) {
          srcKeys[i] = srcCols[k];
          break;
        }
      }
    }

    return srcKeys;
  }

  @Override
  public final void refresh(int row, int col) throws IOException {

    // Nothing happens without a dbi or a data source; only upper bounds of row and col are
    // checked.
    if (myDbi == null || getViewContext().getDataSource() == null) {
      return;
    }

    if (row >= getRowCount()) {
      throw new IllegalArgumentException("invalid row");
    }

    if (col >= getColumnCount()) {
      throw new IllegalArgumentException("invalid column");
    }

		try {
			AbstractColumnDesc cd = getColumnDesc(col);
			String fieldName = cd.dbColumn;
			AccessDesc[] aDesc = getAccessDescs();
			int idx = SimpleViewSatellite.getAccessIndex(aDesc, cd);
			Class<?> type = getColumnDesc(col).getColumnClass();
			StringBuilder s = new StringBuilder();

			s.append("select ");

			Object value;
			// A column with a database column that belongs to an access descriptor is read
			// straight from that table, keyed by the row's keys. Other columns re-run the view
			// query with the column's select expression, the view's bindings and the row key
			// predicates. An empty result becomes null before loadValue converts it.
			if (fieldName != null && idx != -1) {
				AccessDesc dAcc = aDesc[idx];
				String tabName = dAcc.getDbTable();

				s.append(fieldName).append(FROM).append(tabName).append(WHERE);
				myDbi.getKeysForRow(s, idx, this, row, false);

				value = SqlExecutor.selectOptionalValue(getViewContext(), s.toString(), type).orElse(null);
			} else {
				ViewQuery vq = getSelectQuery(false);
				SqlSplitter splSplitter = new SqlSplitter();
				splSplitter.parseSql(vq.getSQL());

				String sel = splSplitter.getSelect(true);
				String frm = splSplitter.getFrom(false);
				String whe = splSplitter.getWhere(false);

				s.append(cd.parseSelect(sel));
				s.append(FROM).append(frm);
				s.append(WHERE);
				// An existing where clause is joined with and so the row key predicates narrow it
				// further.
				if (!Strings.isNullOrEmpty(whe)) {
					s.append(whe).append(" and ");
				}
				myDbi.getKeysForRow(s, 0, this, row, true);

				value = SqlExecutor.selectOptionalValue(getViewContext(), s.toString(), type, vq.getBindings().toArray(Object[]::new)).orElse(null);
			}

			value = cd.loadValue(value);

			silentSetValue(value, row, col);

			refreshHook(row);

		} catch (SQLException | LexException exc) {
			throw new IOException(exc);
    }

  }
  
  @Override
  public final void removeDependentRows(int masRow) {
    if (getLinkDesc() == null || satellite == null) {
      return;
    }
    
    LinkColumnDesc[] lcd = getLinkDesc().linkColumn;
    if (lcd.length == 0) {
      return;
    }

    int[] mlIndizes = satellite.getMasterLinkIndex();
    Object[] mKey = satellite.getKeys()[masRow];

    boolean modified = myMod;
    int rows = getRowCount();
    // Iterates backwards because each removal shifts later row map entries down, so a forward loop
    // would skip the row after every removed one.
    for (int i = rows - 1; i >= 0; i--) {
      boolean remove = true;
      for (int k = 0; k < mlIndizes.length; k++) {
        // Link positions without a master link index (-1) are ignored; if every position is -1,
        // all rows match and are removed.
        if (mlIndizes[k] != -1) {
          Object mValue = mKey[mlIndizes[k]];
          Object dValue = getValueAt(i, myDetailIndex[k]);
          if (!Objects.equals(mValue, dValue)) {
            remove = false;
            break;
          }
        }
      }
      if (remove) {
        adjustDelDependent(i);
      }
    }

    // Restores myMod so these removals do not count as user modifications.
    myMod = modified;

    ViewModel par = getParentModel();
    if (par != null) {
      par.remap(true);
    }
  }

  /**
   * Removes the row from the row map and marks it as invalid.
   * 
   * @param row the row to be removed.
   */
  protected final void adjustDelDependent(int row) {
    // The storage row is only marked invalid, not reused, and myDel stays unchanged.
    int pos = myRowMap[row];

    for (int k = 0; k < myColumnCount; k++) {
      myModified[pos][k] = false;
    }
    myInvalid[pos] = true;
    myRowCount--;
    // The row map closes the gap. Example: map [0,1,2,3] with row 1 removed becomes [0,2,3] and
    // the row count drops to 3.
    for (int i = row; i < myRowCount; i++) {
      myRowMap[i] = myRowMap[i + 1];
    }

    updateSwitch();

    fireTableRowsDeleted(row, row);
  }

  @Override
  public final void rollback() {
    XCNFDataSource ds = getViewContext().getDataSource();
    if (ds != null) {
      ds.rollback();
    }
  }

  @Override
  public final ViewModel getMasterModel() {
    return satellite == null ? null : satellite.getMasterModel();
  }

  @Override
  public void setMasterModel(ViewModel master, LinkDesc linkDesc) {
    // The old satellite is deregistered before any new link is set up.
    if (satellite != null) {
      satellite.deregister();
    }

    // A null master clears all link state, including the link description.
    if (master == null) {
      satellite = null;
      myMasterIndex = new int[0];
      myDetailIndex = new int[0];
      mySortDetailIndex = null;
      setLinkDesc(null);
      return;
    }

    satellite = new SimpleViewSatellite(master, -1, this);
    satellite.register();

    // With a master but no link description, the previous link description and index arrays stay
    // as they were.
    if (linkDesc == null) {
      return;
    }

    setLinkDesc(linkDesc);
		LinkColumnDesc[] lcd = getLinkDesc().linkColumn;
    if (lcd.length > 0) {
			initializeMasterDetailIndiciesWith(lcd);
			mySortDetailIndex = getSortDetailIndex(lcd, myDetailIndex);
    }
  }

	/**
	 * Returns the first n detail indices, where n is the number of key links. Example: three links
	 * of which two are key links give the first two entries of dIndex.
	 */
	protected int[] getSortDetailIndex(LinkColumnDesc[] lcd, int[] dIndex) {
		int linkKeys = (int) Stream.of(lcd).filter(LinkColumnDesc::isKeyLink).count();
		return Arrays.copyOf(dIndex, linkKeys);
	}

  /**
   * Delegates to the superclass; being final, subclasses cannot override it.
   */
  @Override
  public final void setMultipleEdit(boolean mode) {
    super.setMultipleEdit(mode);
  }

  /**
   * Stores a list comparator built from column refIdx of sortModel on the column; the two-argument
   * sort uses it for that column.
   */
  @Override
  public final void setSortModel(int col, ViewModel sortModel, int refIdx) {
    ListComparator lc = new ListComparator();
    lc.init(sortModel, refIdx);
    getColumnDesc(col).listComparator = lc;
  }

  /**
   * Sorts by the order of values through a temporary list comparator that takes the current
   * null-first setting; the original comparator is restored after sorting.
   */
  @Override
  public final void sort(int col, boolean asc, final Object[] values) {
    DefaultComparator save = myComparator;
    myComparator = new ListComparator();
    ((ListComparator) myComparator).init(values);
    ((ListComparator) myComparator).upgrade();
    myComparator.setNullFirst(save.isNullFirst());
    internalSort(col, asc);
    myComparator = save;
  }

  @Override
  public final void store() throws DbiException {
    store(true, true, true);
  }

  /**
   * Groups consecutive columns by access descriptor and sends one update per group. Iteration i ==
   * col.length forces a final flush with -1. Example: cols {2,5,7} in descriptors {0,0,1} update
   * table 0 with columns 2 and 5, then table 1 with column 7. A row of -1 updates only the
   * database.
   */
  @Override
  public final void storeSetValues(final int row, final Object[] key, final int[] col, final Object[] value)
      throws SQLException {

    if (col.length == 0 || myDbi == null) {
      return;
    }

    int start = 0;

    int idx = IntStream.of(col).filter(index -> index != -1).boxed().findFirst()
        .map(index -> SimpleViewSatellite.getAccessIndex(getAccessDescs(), getColumnDesc(index))).orElse(-1);

    for (int i = 0; i <= col.length; i++) {
      int idxRes;
      if (i < col.length) {
        if (col[i] == -1) {
          continue;
        }
        AbstractColumnDesc cd = getColumnDesc(col[i]);
        idxRes = SimpleViewSatellite.getAccessIndex(getAccessDescs(), cd);
      } else {
        idxRes = -1;
      }
      if (idxRes != idx) {
        int len = i - start;
        int[] aCol = new int[len];
        Object[] aVal = new Object[len];
        for (int k = 0; k < len; k++) {
          aCol[k] = col[start + k];
          aVal[k] = value[start + k];
        }
        storeSetValues(row, key, aCol, aVal, idx);
        idx = idxRes;
        start = i;
      }
    }
    
    if (row == -1) {
      return;
    }

    // Expects value to be no longer than col; entries of -1 are skipped.
    for (int i = 0; i < value.length; i++) {
      if (col[i] != -1) {
        setVal(value[i], row, col[i]);
      }
    }
    fireUpdates(row, col);
  }

  protected final void fireUpdates(int row, int[] col) {
    // Fires one cell event per column, skipping -1 entries.
    for (int element : col) {
			if (element != -1) {
				fireTableCellUpdated(row, element);
			}
		}
  }

  @Override
  protected final void loadValue(Object value, int row, int col) {
    super.loadValue(value, row, col);
  }

  /**
   * Only the counters change; no storage or flag array is resized, so rows must not exceed the
   * allocated data space.
   */
  @Override
  public final void resize(int rows) {
    myRowCount = rows;
    myInsertIndex = rows;
    myInsertBase = rows;
  }

  /**
   * Builds "update T set c1 = v1,c2 = v2 where keys" with values inlined through each column's
   * store format. Columns without a database column are skipped, and nothing is sent when none
   * remain or idx is -1. A row of -1 takes the keys from key instead of from a model row.
   */
  private void storeSetValues(final int row, final Object[] key, final int[] col, final Object[] value, final int idx) throws SQLException {

    if (idx == -1) {
      return;
    }

    AccessDesc[] aDesc = getAccessDescs();
    AccessDesc dAcc = aDesc[idx];
    String tabName = dAcc.getDbTable();
    StringBuilder s = new StringBuilder("update ").append(tabName).append(" set ");
    int count = 0;

    for (int i = 0; i < col.length; i++) {
      if (col[i] != -1) {
        AbstractColumnDesc cd = getColumnDesc(col[i]);
        if (cd.dbColumn != null) {
          if (count > 0) {
            s.append(',');
          }
          s.append(cd.dbColumn).append(" = ").append(cd.getStoreValueFor(value[i]));
          count++;
        }
      }
    }

    if (count == 0) {
      return;
    }

    s.append(WHERE);
    if (row != -1) {
      myDbi.getKeysForRow(s, idx, this, row, false);
    } else {
      SimpleViewSatellite.appendWhereKey(s, this, dAcc, key);
    }

		SqlExecutor.executeCmd(getViewContext(), s.toString());
  }

  @Override
  @Deprecated(forRemoval = true)
  public final void setInsertBase(int n) {
    myInsertBase = n;
    // An insert base of 0 counts every current row as inserted.
    if (n == 0) {
      myIns = getRowCount();
    }
  }

  @Override
  public void setRowList(List<Object[]> rowList) {
    myRowCount = rowList.size();
    myColumnCount = myColumnDescs.length;
    // Example: 5 rows give a data space of 15, with rows 5 to 14 spare.
    myDataSpace = myRowCount + DEFAULT_ADDITIONAL_CAPACITY;
    myValue = new Object[myDataSpace][];
    // toArray fills the front of the larger array with the list's row references and sets the slot
    // after the last one to null; the loop then gives each spare slot its own empty row.
    rowList.toArray(myValue);
    for (int i = myRowCount; i < myDataSpace; i++) {
      myValue[i] = new Object[myColumnCount];
    }
    myInsertIndex = myRowCount;
    myInsertBase = myRowCount;

    reset();
  }

  /**
   * Rebuilds all flag arrays at the data-space size, maps the loaded rows to themselves and clears
   * the change counters.
   */
  private void reset() {
    myModified = new boolean[myDataSpace][myColumnCount];
    myDeleted = new boolean[myDataSpace];
    myInvalid = new boolean[myDataSpace];
    myIndexSpace = myDataSpace;
    myRowMap = createEmptyRowMap(myIndexSpace);
    for (int i = 0; i < myRowCount; i++) {
      myRowMap[i] = i;
    }
    updateSwitch();
    myMod = false;
    myIns = 0;
    myDel = 0;
  }

  @Override
  protected final String getStoreValueFor(int row, int col) {
    return super.getStoreValueFor(row, col);
  }

  /**
   * Prefix of template variables resolved against the master panel's selected rows.
   */
  private static final char SECTION_SIGN = '§';

  /**
   * Column indices at or above this value refer to master columns, offset by it. Example: 10003
   * means master column 3.
   */
  public final static int MASTER_TAG = 10000;
  
  @Override
  public final int getColumnCount() {
    return myColumnCount;
  }

  @Override
  public int getRowCount() {
    return myRowCount;
  }


	/**
	 * Replaces each prefix variable in turn. An identifier starting with '$' becomes the value of
	 * ViewContexts.getDienststelleNrFor for the model's context. Any other identifier becomes the
	 * store values of that column over all selected rows, joined by commas. Example: "id in ($ID)"
	 * with selected rows storing 7 and 9 gives "id in (7,9)".
	 */
	private static String buildWhere(String where, char prefix, final ViewModel vm, final int[] sel) {
    StringBuilder res = new StringBuilder();

    while (true) {
      int idx = where.indexOf(prefix);
      if (idx == -1) {
        return res + where;
      }

      String varExpr = where.substring(idx + 1);
      int iLen = Utilities.getIdLength(varExpr);
      varExpr = where.substring(idx + 1, idx + iLen + 1);

      // an escape without identifier is replaced by a literal dollar sign
      String val;
      if (varExpr.isEmpty()) {
        val = "$";
      } else if (varExpr.charAt(0) == '$') {
        val = String.valueOf(ViewContexts.getDienststelleNrFor(vm.getViewContext()));
      } else {
        int col = ViewModels.findColumn(vm, varExpr);
        AbstractColumnDesc valCd = vm.getColumnDesc(col);
        val = IntStream.range(0, sel.length)
                       .mapToObj(i -> vm.getValueAt(sel[i], col))
                       .map(valCd::getStoreValueFor)
                       .collect(Collectors.joining(","));
      }

      // Only the rest after the identifier is scanned again, so inserted values are never
      // re-expanded and the loop ends once no prefix remains.
      res.append(where.substring(0, idx)).append(val);
      where = where.substring(idx + iLen + 1);
    }
  }
}
