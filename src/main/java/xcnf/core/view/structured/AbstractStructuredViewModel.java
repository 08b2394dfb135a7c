package xcnf.core.view.structured;

import com.google.common.base.MoreObjects;
import com.google.common.hash.HashCode;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.VariableManager;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.DbiException;
import xcnf.core.jdbc.SimpleSequentialDbi;
import xcnf.core.swing.Cancellable;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.updater.UpdaterAdapter;

/**
 * A view model for structured data.
 *
 */
public abstract class AbstractStructuredViewModel extends SimpleViewModel implements SequentialViewModel {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStructuredViewModel.class);

  private static final NoValue NO_VALUE = new NoValue();

  // Fields for local configuration
  @ConfigurableField(editor = EditorString.class, optional = false,
    jsonField = "parameters",
    label = "Parameter Definitions",
    description = "The parameters used to configure this StructModel.")
  @EditorString.EdOptsString(lines = 8)
  private String myParams;
  // where-Klausel für StructModel
  private String myWhere;
  private ViewModel localStructModelMasterModel;
  private int myMasterRow;
  private LinkDesc linkDesc;
  // Typ-Baum
  private TypeTree myTypeTree;
  // type descriptors
  private TypeDesc[] typeDescs;
  // leaf descriptors
  private TypeDesc[] leafDescs;
  // Selector für Strukturtyp
  private SelectorDesc myTypeSelector;
  // das Spaltenfeld für den Typ
  private String myTypeColumn;
  // der Index des Spaltenfeldes für den Typ
  private int myTypeIndex = -1;
  // der Code des Typs
  private int myTypeCode;
  // wieviele Indices sind mit Daten belegt?
  private int myIndexSize;
  // myIndex = die Daten-Indices, myModTyp = der Modifikations-Typ
  private int[] myIndex, myModTyp;
  // Leere(r) Index
  private final int[] myIndexBuf = new int[1];
  // Aktuelle Zeile
  private int current;
  // Letzte Where-Term speichern
  private Condition lastWhereTerm;

  /**
   * Create a new struct model.
   *
   * @deprecated Do not use.
   */
  @Deprecated(forRemoval = true)
  protected AbstractStructuredViewModel() {
    // Empty
  }

  /**
   *
   * @param viewContext ViewContext.
   */
  protected AbstractStructuredViewModel(ViewContext viewContext) {
    super(viewContext);
  }

  /**
   * Parameter-String setzen.
   *
   * @param params Parameter-String
   */
  @Override
  public final void parseParams(String params) {
    myParams = params;
  }

  /**
   * Master-Model setzen, MasterRow + Link;
   *
   * @param masterModel the MasterModel
   * @param masterRow   the MasterRow
   * @param linkDesc    the master link
   */
  @Override
  public final void setMasterModel(ViewModel masterModel, int masterRow, LinkDesc linkDesc) {
    localStructModelMasterModel = masterModel;
    myMasterRow = masterRow;
    this.linkDesc = linkDesc;
  }

  /**
   * Master-Model setzen, MasterRow + Link;
   *
   * @param masterModel the MasterModel
   * @param linkDesc    the master link
   */
  @Override
  public final void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
    localStructModelMasterModel = masterModel;
    this.linkDesc = linkDesc;
  }

  @Override
  public void configure() {
    // dispatch control to master or selection view
    super.configure();

    // Expected layout: "<TypeTree class> [<tree params>] <type column> <type code> [<breakpoint
    // code>]". Missing tokens make nextToken throw NoSuchElementException.
    StringTokenizer paramTokenizer = new StringTokenizer(myParams);
    String className = paramTokenizer.nextToken();

    // get type tree class
    try {
      myTypeTree = ViewContexts.newInstanceOf(getViewContext(), className, TypeTree.class);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
      throw new IllegalStateException("can't instantiate class '" + className + "'", ex);
    }
    if (localStructModelMasterModel != null) {
      myTypeTree.setMasterModel(localStructModelMasterModel, myMasterRow, linkDesc);
    }
    if (myWhere != null) {
      myTypeTree.setWhere(myWhere);
    }

    // get parameter string and parse it
    int openPos = myParams.indexOf('[');
    int closePos = myParams.indexOf(']');
    String inner = myParams.substring(openPos + 1, closePos);
    myTypeTree.parseParams(inner);
    myTypeTree.build(getViewContext());

    // parameters tail parsing
    String remaining = myParams.substring(closePos + 1);

    // get type column name
    StringTokenizer remainingTokenizer = new StringTokenizer(remaining);
    myTypeColumn = remainingTokenizer.nextToken();
    // get default type code
    String typeCode = remainingTokenizer.nextToken();
    // check breakpoint code
    if (remainingTokenizer.hasMoreTokens()) {
      // this is a breakpoint code token
      myTypeCode = Integer.parseInt(remainingTokenizer.nextToken());
    } else {
      // check whether default type code is integer or variable
      try {
        myTypeCode = Integer.parseInt(typeCode);
      } catch (NumberFormatException exc) {
        LOGGER.trace("Type code '" + typeCode + "' can't be parsed as number.'", exc);
        // get type code from variable
        myTypeCode = getViewContext().getInstance(VariableManager.class).getInt(typeCode);
        LOGGER.debug("Got type code '{}' from variable '{}'.", myTypeCode, typeCode);
        if (myViewDesc.isSelectFirst()) {
          myTypeCode = askForTypeCode(myTypeCode);
        }
      }
    }

    // A type code of 0 leaves the model without structure, selector or type index. myTypeIndex
    // stays at -1, and methods that use typeDescs or myTypeSelector need a non-zero code.
    if (myTypeCode == 0) {
      return;
    }

    buildStructure(myTypeCode);

    myTypeSelector = SelectorDesc.getByName(getAllSelectorDescs(), "TOP_StructureSelect");

    // search Column Index for the Type Column
    myTypeIndex = findColumn(myTypeColumn);

    // Selektionscode setzen
    setSelCode();

    // The master link is passed to the base class only after the columns are built, because
    // setMasterRows depends on the column layout.
    if (localStructModelMasterModel != null) {
      super.setMasterModel(localStructModelMasterModel, linkDesc);
      super.setMasterRows();
    }
  }

  /**
   * Finde den Namen der View, in dem sich die Spalte mit dem gegebenen Namen
   * befindet.
   *
   * @param columnName Name der Spalte.
   *
   * @return der gefundene View-Name.
   */
  public final Optional<String> findViewNameOfColumn(String columnName) {
    for (TypeDesc typeDesc : typeDescs) {
      final int findColumn = typeDesc.model.findColumn(columnName);
      if (findColumn != -1) {
        return Optional.of(typeDesc.viewName);
      }
    }
    return Optional.empty();
  }

  /**
   * Only descriptor 0 gets the leading form of its select and from terms. If descriptor 0 has no
   * view name, every later term still begins with a comma.
   */
  private void addTypeDescsTo(StringBuilder queryBuilder) {
    for (int i = 0; i < typeDescs.length; i++) {
      if (typeDescs[i].viewName != null) {
        if (i == 0) {
          queryBuilder.append(typeDescs[i].getSelect(true));
        } else {
          queryBuilder.append(",\n  ");
          queryBuilder.append(typeDescs[i].getSelect(false));
        }
      }
    }
  }

  private void addFromForTypeDescsTo(StringBuilder queryBuilder) {
    for (int i = 0; i < typeDescs.length; i++) {
      if (typeDescs[i].viewName != null) {
        if (i == 0) {
          queryBuilder.append("\nfrom ");
          queryBuilder.append(typeDescs[i].getFrom(true));
        } else {
          String term = typeDescs[i].getFrom(false);
          if (!term.isEmpty()) {
            queryBuilder.append(",\n  ");
            queryBuilder.append(term);
          }
        }
      }
    }
  }

  private void addWhereForTypeDescsTo(StringBuilder queryBuilder) {
    AbstractColumnDesc columnDesc = getColumnDesc(0);
    final String columnName = columnDesc.dbColumn;
    String columnId = columnDesc.getTableSyn() != null ? columnDesc.getTableSyn() + "." + columnName : columnName;
    boolean first = true;
    for (int i = 1; i < typeDescs.length; i++) {
      if (typeDescs[i].viewName != null && !typeDescs[i].skipFrom) {
        if (first) {
          queryBuilder.append("\nwhere ");
          first = false;
        } else {
          queryBuilder.append("\nand ");
        }
        // Each component is outer-joined on the base key column with the "(+)" suffix, so base
        // rows without a component row still appear.
        queryBuilder.append(columnId).append('=').append(typeDescs[i].tableSyn).append('.').append(columnName).append("(+)");
      }
    }
  }

  protected void buildStructure(int typeCode) {
    LOGGER.debug("Build structure for type code: {}", typeCode);
    // compute the current structure
    myTypeCode = myTypeTree.expand(typeCode);
    typeDescs = myTypeTree.getTypeDescs(myTypeCode);
    // get leaf type descriptors
    leafDescs = myTypeTree.getLeafDescs(typeDescs);
    // if there are no leaves, we take the whole structure
    if (leafDescs.length == 0) {
      leafDescs = new TypeDesc[]{typeDescs[0]};
    }
    // make columns and selectors
    makeColumns();
    makeSelectors();
    // generate from and where for the current structure
    StringBuilder queryBuilder = new StringBuilder();
    addTypeDescsTo(queryBuilder);
    addFromForTypeDescsTo(queryBuilder);
    addWhereForTypeDescsTo(queryBuilder);
    // add explicit where codes
    for (TypeDesc element : typeDescs) {
      if (element.viewName != null) {
        String whereClause = element.getWhere(false);
        if (!whereClause.isEmpty()) {
          // The keyword depends on myTypeCode, not on whether a where clause was already written.
          // With a non-zero code and no join terms, the first clause starts with "and".
          if (myTypeCode != 0) {
            queryBuilder.append("\nand ");
          } else {
            queryBuilder.append("\nwhere ");
          }
          queryBuilder.append(whereClause);
        }
      }
    }
    // add where code from structure model
    if (myWhere != null) {
      queryBuilder.append("\nand ").append(myWhere);
    }
    // assemble query string
    myViewDesc.setQuery(queryBuilder.toString());
    if (myViewDesc.getUsrWhere() != null) {
      myViewDesc.setQuery(myViewDesc.getQuery() + " and " + myViewDesc.getUsrWhere());
    }
    // Im Modus "No Data" ist die Abfrage unerfüllbar.
    if (myViewDesc.isNoData()) {
      // Appending "1=0" makes the query return no rows while keeping its column shape.
      myViewDesc.setQuery(myViewDesc.getQuery() + (myViewDesc.isContainsWhere() ? " and 1=0" : " where 1=0"));
    }

    Dbi dbi = getDbi();
    dbi.setQuery(ViewQuery.of(myViewDesc.getQuery()), true);
  }

  /**
   * Ask the user which structure he intends to use in the view.
   *
   * @param typeCode The current Type Code.
   *
   * @return The new Type Code.
   */
  protected abstract int askForTypeCode(int typeCode);

  // Defaultwerte der Basis-Spalten übertragen und die NO_VALUE-Markierungen setzen.
  private void mapToBase() {
    int rows = getRowCount();
    for (int i = 0; i < rows; i++) {
      mapToBase(i);
    }
  }

  /**
   * Writes the NO_VALUE marker into every column block of a component whose leaf types do not
   * intersect the row's type. Blocks that match again and still hold the marker are reloaded from
   * the raw data row. A null type counts as 0, so every component block after the base is marked.
   */
  private void mapToBase(int row) {
    int type = MoreObjects.firstNonNull((Integer) getValue(row, myTypeIndex), 0);
    for (int i = 1; i < typeDescs.length; i++) {
      if (typeDescs[i].model != null) {
        int start = typeDescs[i].columnBase;
        // A component's columns run from its columnBase up to the next component's columnBase, or
        // up to myColumnCount for the last one. This relies on every descriptor after the base
        // having a model, so that its columnBase has been set by makeColumns.
        int end = i < typeDescs.length - 1 ? typeDescs[i + 1].columnBase : myColumnCount;
        if ((type & typeDescs[i].leafTypes) == 0) {
          for (int k = start; k < end; k++) {
            setVal(NO_VALUE, row, k);
          }
        } else {
          for (int k = start; k < end; k++) {
            if (getValue(row, k) instanceof NoValue) {
              loadValue(null, myRowMap[row], k);
            }
          }
        }
      }
    }
  }

  /**
   * @return der aktuelle where-String für die StructTypeDesc's
   */
  public final String getWhereTerm() {
    return myWhere;
  }

  /**
   * Setze den where-String für die StructTypeDesc's.
   *
   * @param whereTerm The term.
   */
  @Override
  public final void setWhere(String whereTerm) {
    myWhere = whereTerm;
  }

  /**
   * @return the index of the type column
   */
  final int getTypeIndex() {
    return myTypeIndex;
  }

  /**
   * @return der aktuelle Breakpoint-Code
   */
  public final int getTypeCode() {
    // The code is stored in its expanded form and reduced again when read. setTypeCode expands the
    // code before comparing, so passing the value just read causes no rebuild.
    return myTypeTree.reduce(myTypeCode);
  }

  /**
   * @param code der neue Breakpoint-Code, der nun gesetzt werden soll
   */
  public final void setTypeCode(int code) {
    int expandedCode = myTypeTree.expand(code);
    if (myTypeCode != expandedCode) {
      buildStructure(expandedCode);
    }
  }

  /**
   * Selektionscode setzen
   */
  private void setSelCode() {
    myTypeSelector.setSelectValue(myTypeCode);
  }

  /**
   * Strukturdesc zurückliefern.
   *
   * @return the myTypeTree
   */
  public final TypeTree getTypeTree() {
    return myTypeTree;
  }

  /**
   * Benötigte Strukturen zurückliefern.
   *
   * @return the myTypeStruct, i.e. the required structure
   */
  protected final TypeDesc[] getTypeDescs() {
    return typeDescs.clone();
  }

  /**
   * Benötigte Strukturen zurückliefern.
   *
   * @return The leaf type descriptors.
   */
  public final TypeDesc[] getLeafDescs() {
    return leafDescs.clone();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (isMultipleEditEnabled()) {
      // multi row edit
      if (rowIndex == 0) {
        // check edit mode
        if (columnIndex == myTypeIndex) {
          // allow type change only for empty rows
          boolean[] modifiedColumns = myModified[rowIndex];
          boolean modified = false;
          for (int k = 0; k < modifiedColumns.length; k++) {
            if (k != myTypeIndex && modifiedColumns[k]) {
              modified = true;
              break;
            }
          }
          if (modified) {
            return false;
          }
        } else {
          // disallow general edit if the type was changed
          if (myModified[rowIndex][myTypeIndex]) {
            return false;
          }
        }
      } else {
        return super.isCellEditable(rowIndex, columnIndex);
      }

    } else {
      // single row edit
      // test for no value
      if (getValue(rowIndex, columnIndex) instanceof NoValue) {
        return false;
      }
      // do not allow type change without confirm
      if (columnIndex == myTypeIndex && (myMod || myIns > 0 || myDel > 0)) {
        return false;
      }
    }

    return super.isCellEditable(rowIndex, columnIndex);
  }

  public final boolean canInsert(int type) {
    // test insert rights for the leaves
    for (TypeDesc typeDesc : getLeafDescs()) {
      // Inserting is refused if any leaf that matches the requested type lacks the insert right.
      if ((typeDesc.type & type) != 0
        && !typeDesc.viewDesc.hasInsertRight()) {
        return false;
      }
    }
    return super.canInsert(true);
  }

  @Override
  public final boolean canDelete(int rowIndex) {
    boolean result = super.canDelete(rowIndex);
    Integer type = ViewModels.getValueAt(this, rowIndex, myTypeIndex, Integer.class);
    if (type == null) {
      return result;
    }
    int mstType = type.intValue();

    // test delete rights for the leaves, if any
    int modelType = getTypeCode();
    // Deletion is allowed only when the row's type bits are a subset of the model's type code and
    // every matching leaf has the delete right. A row with a null type falls back to the base
    // result.
    if ((mstType & modelType) == mstType) {
      for (TypeDesc leafDesc : getLeafDescs()) {
        if ((leafDesc.type & mstType) != 0 && !leafDesc.viewDesc.hasDeleteRight()) {
          return false;
        }
      }
      return result;
    }
    return false;
  }

  @Override
  public final Object getValueAt(int rowIndex, int columnIndex) {
    Object value = getValue(rowIndex, columnIndex);
    return (value instanceof NoValue) ? null : value;
  }

  @Override
  public void setValueAt(Object newValue, int row, int column) {
    Object oldValue = super.getValueAt(row, column);
    if (Objects.equals(oldValue, newValue)) {
      return;
    }

    // A type change on a single row is written quietly and then committed through the view panel.
    // It never goes through super.setValueAt. On the event thread a shrinking type first asks for
    // confirmation, and a NO answer leaves the value unchanged.
    if (column == myTypeIndex && !isMultipleEditEnabled()
      && isTypeChangedFor((Integer) newValue, row)) {
      if (SwingUtilities.isEventDispatchThread()) {
        // question reduction
        TypeDesc[] delTds = myTypeTree.getDelete(
          alignTypeCode((Integer) super.getValueAt(row, myTypeIndex)),
          (Integer) newValue);
        if (delTds.length > 0) {
          ViewPanel viewPanel = getViewPanel();
          if (viewPanel != null) {
            // there is a view panel, so we can ask
            int answer = JOptionPane.showConfirmDialog(viewPanel.getComponent(),
              "Wollen Sie den Typ wirklich reduzieren?",
              "Typ-Reduzierung", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
              return;
            }
          }
        }
      }
      // Off the event thread the panel must still be an AbstractStructuredViewPanel, and the
      // commit is done directly by updateType.
      ViewPanel viewPanel = getViewPanel();
      if (!(viewPanel instanceof AbstractStructuredViewPanel)) {
        throw new IllegalStateException("Unexpected view panel type encountered!");
      }
      // quietly save the type setting
      setValue(newValue, row, myTypeIndex);
      if (SwingUtilities.isEventDispatchThread()) {
        // the view panel encapsulates the commit
        ((AbstractStructuredViewPanel) viewPanel).doCommitWithUpdater(new UpdaterAdapter() {
          @Override
          public void updateBeforeStore(ViewModel model) {
            updateType((Integer) oldValue, (Integer) newValue, row);
          }
        });
      } else {
        // must commit itself
        updateType((Integer) oldValue, (Integer) newValue, row);
      }
    } else {
      super.setValueAt(newValue, row, column);
    }
  }

  private boolean isTypeChangedFor(Integer newType, int row) {
    Integer oldType = (Integer) super.getValueAt(row, myTypeIndex);
    // check whether the type really changed
    return alignTypeCode(oldType) != alignTypeCode(newType);
  }

  /**
   * Null and 0 both count as type 1, so a missing type and an explicit 1 are not seen as a change.
   */
  private static int alignTypeCode(Integer typeCode) {
    return (typeCode == null || typeCode.intValue() == 0) ? 1 : typeCode.intValue();
  }

  /**
   * This should be called after the type of the master row changed. In particular:
   *
   * <ul>
   * <li>create new rows with their primary key</li>
   * <li>delete rows with their primary key and original data</li>
   * <li>edited data is discarded except the original primary key</li>
   * <li>copy the values of the base columns</li>
   * </ul>
   *
   * @param oldTypeValue the old type of the master row.
   * @param newTypeValue the new type of the master row.
   * @param row          the row that was changed.
   */
  private void updateType(Integer oldTypeValue, Integer newTypeValue, int row) {
    // handle only rows that already exist in the view
    if (myRowMap[row] < myInsertBase) {
      int oldTypeCode = alignTypeCode(oldTypeValue);
      int newTypeCode = alignTypeCode(newTypeValue);
      Object key = getValue(row, 0);
      // create insert objects
      for (TypeDesc typeDesc : myTypeTree.getInsert(oldTypeCode, newTypeCode)) {
        StoreViewModel storeModel = (StoreViewModel) typeDesc.model;
        if (storeModel != null) {
          // create an insert row
          storeModel.open(1);
          int rowIndex = storeModel.insertRow();
          storeModel.setValueAt(key, rowIndex, 0);
          try {
            storeModel.store(true, false, false);
            storeModel.confirm();
          } catch (DbiException exc) {
            throw new IllegalStateException("can't store inserted data to "
              + storeModel.getViewDesc().getViewName(), exc);
          }
        }
      }
      // delete objects
      TypeDesc[] delTds = myTypeTree.getDelete(oldTypeCode, newTypeCode);
      // Deletion walks the delete list backwards so that deeper components go first. myIndex is
      // pointed at the one-slot buffer holding this single row, and the row is passed with code 3.
      for (int i = delTds.length - 1; i >= 0; i--) {
        StoreViewModel storeModel = (StoreViewModel) delTds[i].model;
        if (storeModel != null) {
          storeModel.open(delTds[i].columnBase, 1);
          myIndex = myIndexBuf;
          myIndex[0] = myRowMap[row];
          storeModel.insertRaw(key, myValue[myRowMap[row]], myModified[myRowMap[row]], 3);
          storeModel.close();
          try {
            storeModel.store(false, false, true);
            storeModel.confirm();
          } catch (DbiException exc) {
            throw new IllegalStateException("can't store inserted data to "
              + storeModel.getViewDesc().getViewName(), exc);
          }
        }
      }
    }
    // change operation data
    mapToBase(row);
    // Master-Daten auf allen Komponenten setzen.
    ViewPanel viewPanel = getViewPanel();
    if (viewPanel != null) {
      viewPanel.fillMaskPane(MaskPane.FillReason.TBD);
    }
  }

  @Override
  public final void refresh(Condition whereTerm) throws IOException {
    super.refresh(whereTerm);
    lastWhereTerm = whereTerm;
    current = 0;
  }

  @Override
  public final void clear() {
    super.clear();
    // copy base data values
    mapToBase();
  }

  @Override
  protected void refreshHook(int... refreshedRows) {
    // copy base data values
    mapToBase();
  }

  /**
   * Confirm changes in the main model and all leaves.
   */
  @Override
  public void confirm(Consumer<Void>  onConfirmBeforeFireConsumer) {
    // setup DBI object
    getDbi().setUpdated(myIndexSize, myIndex);
    // propagate confirm to master
    super.confirm(onConfirmBeforeFireConsumer);
    // now also confirm all leaves to propagate the changes there
    Arrays.stream(typeDescs)
      .filter(Objects::nonNull)
      .map(TypeDesc::getModel)
      .filter(Objects::nonNull)
      .forEach(DataModel::confirm);
  }

  /**
   * Apply changes to database.
   *
   * @param commit if true commit the data to the database
   *
   * @throws IOException if there is a problem with the database.
   */
  @Override
  public final void save(boolean commit) throws IOException {
    try {
      // send all changes to the database
      store();
      // call confirm to commit changes internally
      confirm();
    } catch (DbiException exc) {
      throw new IOException(exc);
    }
    // if commit is true, persist data in the database
    if (commit) {
      commit();
    }
  }

  /**
   * Apply changes to database.
   *
   * @param ins If TRUE insert new rows into the database.
   * @param upd If TRUE update changed rows in the database.
   * @param del If TRUE delete removed rows from the database.
   *
   * @throws DbiException if there is a problem with the database.
   */
  @Override
  public void store(boolean ins, boolean upd, boolean del) throws DbiException {
    try {
      // establish data
      transfer(ins, upd, del);

      // store changes in all leaves
      int length = typeDescs.length;
      // first delete in reverse order
      if (del) {
        for (int i = length - 1; i >= 0; i--) {
          if (typeDescs[i].model == null) {
            continue;
          }
          typeDescs[i].model.store(false, false, true);
        }
      }

      // insert and/or update rows
      for (int i = 0; i < length; i++) {
        if (typeDescs[i].model == null) {
          continue;
        }
        typeDescs[i].model.store(ins, upd, false);
      }
    } catch (DbiException dbiException) {
      // if there is a key, find the new row index ...
      int dbiRow = reInsertRow(getDbiRowByKey(dbiException.getKey()));
      // ... and reset the DBIs of the leaves
      for (TypeDesc element : typeDescs) {
        if (element.model != null) {
          element.model.getDbi().reset();
        }
      }
      // re-throw enriched exception
      throw DbiException.of(dbiException, dbiRow);
    }
  }

  /**
   * Interne Routine zur Übertragung der geänderten Daten. Koordiniert die beteiligten Tabellen.
   *
   * @param ins selection for inserted objects.
   * @param upd selection for modified objects.
   * @param del selection for deleted objects.
   */
  private void transfer(boolean ins, boolean upd, boolean del) {
    // first pass - determine the number of rows to be inserted
    int indexPos = prepareTransfer(ins, del, 10);
    // resize the core array if necessary
    if (indexPos >= 10) {
      indexPos = prepareTransfer(ins, del, indexPos);
    }

    // open store leaves for insertion or deletion as required
    for (TypeDesc element : typeDescs) {
      if (element.model == null) {
        continue;
      }
      StoreViewModel storeModel = (StoreViewModel) element.model;
      storeModel.open(element.columnBase, indexPos);
    }

    // if necessary perform the delete and/or the update
    if (upd || del) {
      transfer(false, indexPos);
    }

    // if necessary perform the insertion
    if (ins) {
      transfer(true, indexPos);
    }

    // close store leaves
    for (TypeDesc element : typeDescs) {
      if (element.model == null) {
        continue;
      }
      StoreViewModel storeModel = (StoreViewModel) element.model;
      storeModel.close();
    }
  }

  /**
   * Add new raw rows to store leaves as required.
   *
   * @param insert Determines whether to process insert or update leaves.
   * @param indexPos Number of rows/indices involved.
   */
  private void transfer(boolean insert, int indexPos) {
    RawModel rawModel = getRawModel();
    for (int i = 0; i < indexPos; i++) {
      if (insert == (myModTyp[i] == 1)) {
        // myIndex[i] contains a row that must be stored
        int row = myIndex[i];
        int typ = Optional
          .ofNullable(rawModel.getValue(row, myTypeIndex))
          .map(Integer.class::cast)
          .orElse(0);
        typ = myTypeTree.expand(typ);
        for (int k = 0; k < typeDescs.length; k++) {
          if (typeDescs[k].model != null
            && (typ & typeDescs[k].type) != 0) {
            StoreViewModel storeModel = (StoreViewModel) typeDescs[k].model;
            storeModel.insertRaw(k == 0 ? null : rawModel.getValue(row, 0),
              myValue[row], myModified[row], myModTyp[i]);
          }
        }
      }
    }
  }

  /**
   * Determine the rows to be transferred. If buffer is too small to hold all indices return the required size, otherwise
   * set myIndex and myModTyp and returns the number of indices.
   *
   * @param ins    Test whether ins should be processed.
   * @param del    Test whether del should be processed.
   * @param maxRows Maximum number of allowed rows.
   *
   * @return Number of required rows.
   */
  private int prepareTransfer(boolean ins, boolean del, int maxRows) {
    int[] index = new int[maxRows];
    int[] modTyp = new int[maxRows];

    // first pass - scan myDeleted and myModified
    int indexPos = 0;
    // Rows below myInsertBase exist in the database and rows from myInsertBase up to myInsertIndex
    // are new. Deleted new rows are skipped because they were never stored. When inserts are not
    // requested the scan stops at the first new row, since only new rows follow.
    for (int i = 0; i < myInsertIndex; i++) {
      // check delete
      if (myDeleted[i]) {
        if (del && i < myInsertBase) {
          if (indexPos >= maxRows) {
            indexPos++;
          } else {
            index[indexPos] = i;
            modTyp[indexPos++] = 3;
          }
        }
        continue;
      }
      // check update and insert
      if (i < myInsertBase) {
        for (int k = 0; k < myColumnCount; k++) {
          if (myModified[i][k]) {
            if (indexPos >= maxRows) {
              indexPos++;
            } else {
              index[indexPos] = i;
              modTyp[indexPos++] = 2;
            }
            break;
          }
        }
      } else if (ins) {
        if (!myDeleted[i]) {
          if (indexPos >= maxRows) {
            indexPos++;
          } else {
            index[indexPos] = i;
            modTyp[indexPos++] = 1;
          }
        }
      } else {
        break;
      }
    }
    // store index size
    myIndexSize = indexPos;
    // set index and modTyp
    myIndex = index;
    myModTyp = modTyp;
    return indexPos;
  }

  /**
   * Erzeugt die Spaltenbeschreibungen für das Gesamtmodell.
   */
  private void makeColumns() {
    // compute column sizes for all components that have viewModels
    // set also the columnBase for each component view model
    int columnCount = 0;
    for (int i = 0; i < typeDescs.length; i++) {
      if (typeDescs[i].model != null) {
        typeDescs[i].columnBase = columnCount;
        // sum up the number of columns
        if (i == 0) {
          // the base model contains the master column
          columnCount += typeDescs[i].model.getColumnCount();
        } else {
          // the other models base their columns on the master, and thus they don't
          // contain the master column itself.
          columnCount += typeDescs[i].model.getColumnCount() - 1;
        }
      }
    }

    // view name for this complete model
    String viewName = getViewDesc().getViewName();

    // and now create the columnDesc
    myColumnDescs = new AbstractColumnDesc[columnCount];
    myColumnCount = columnCount;
    columnCount = 0;
    for (int i = 0; i < typeDescs.length; i++) {
      if (typeDescs[i].model != null) {
        // assume that column 0 is the primary avail column
        int columns = typeDescs[i].model.getColumnCount();
        int start = (i == 0) ? 0 : 1;
        for (int column = start; column < columns; column++) {
          // Columns are cloned and renamed to this view with global indices, so the component's
          // own descriptors stay unchanged.
          AbstractColumnDesc columnDesc = typeDescs[i].model.getColumnDesc(column).makeClone();
          // store viewDesc
          columnDesc.viewName = viewName;
          columnDesc.columnIndex = columnCount;
          myColumnDescs[columnCount++] = columnDesc;
        }
      }
    }

    setColumnDesc(myColumnDescs);
  }

  /**
   * Establish column descriptors and initialize the cache if there is only one column. This is for store models as
   * leaves.
   *
   * @param columnDescs The List of column desc's
   */
  @Override
  public final void setColumnDesc(AbstractColumnDesc[] columnDescs) {
    // A model with a single column keeps its descriptor without allocating raw data, as
    // allocateDataSpace also skips that case.
    if (columnDescs.length == 1) {
      // in this case dont allocate raw data space
      myColumnDescs = columnDescs;
      columnDescs[0].setViewModel(this);
    } else {
      super.setColumnDesc(columnDescs);
    }
  }

  /**
   * Übernehme die Selektoren aller Teilkomponenten.
   */
  private void makeSelectors() {
    // first compute the number of selectors
    int selectorCount = 0;
    for (TypeDesc element : typeDescs) {
      if (element.model != null) {
        // The count assumes getAllSelectorDescs does not return null, while the fill loop below
        // checks for null.
        selectorCount += element.model.getAllSelectorDescs().length;
      }
    }

    // create selector array and fill it
    mySelectorDesc = new SelectorDesc[selectorCount];
    String viewName = getViewDesc().getViewName();
    selectorCount = 0;
    for (TypeDesc element : typeDescs) {
      if (element.model != null) {
        SelectorDesc[] selectorDescs = element.model.getAllSelectorDescs();
        if (selectorDescs != null) {
          for (SelectorDesc selectorDesc : selectorDescs) {
            // Selectors are shared rather than copied: renaming them to this view changes the
            // component's own selector objects.
            selectorDesc.viewName = viewName;
            mySelectorDesc[selectorCount++] = selectorDesc;
          }
        }
      }
    }
  }

  /**
   * Allocate data space only if we have more than one column.
   */
  @Override
  protected final void allocateDataSpace() {
    if (myDataSpace != 0 || myColumnCount != 1) {
      super.allocateDataSpace();
    }
  }

  /**
   * Methods of the sequential view model.
   *
   * @param columnIndex The column index.
   *
   * @return The value.
   */
  @Override
  public final Object getValueAt(int columnIndex) {
    return getValueAt(current, columnIndex);
  }

  @Override
  public final boolean hasMore() {
    return current < getRowCount();
  }

  @Override
  public final boolean next(boolean fire) {
    current++;
    return hasMore();
  }

  @Override
  public final int getCurrentRow() {
    return current;
  }

  @Override
  public final void rewind(Cancellable cancellable) throws IOException {
    refresh(lastWhereTerm);
  }

  /*
   * @see java.io.Closeable#close()
   */
  @Override
  public void close() {
    if (getDbi() instanceof SimpleSequentialDbi sequentialDbi) {
      sequentialDbi.closeQuietly();
    }
  }

  /**
   * Marker for cells that have no meaning for the row's type: getValueAt hides it as null and
   * isCellEditable refuses it. All instances compare, equal and hash alike, so any two markers
   * count as the same value.
   */
  public static final class NoValue implements Comparable<NoValue> {

    @Override
    public int compareTo(NoValue noValue) {
      return 0;
    }

    @Override
    public String toString() {
      return "";
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof NoValue;
    }

    @Override
    public int hashCode() {
      return HashCode.fromInt(0).asInt();
    }

  }

}
