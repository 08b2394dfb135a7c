/*
 * Compares a source view model with a destination view model on the destination primary key and
 * builds a view panel that lists their differences. compare() first fills in whatever column map
 * and keys the setters did not provide. It then builds a result model whose columns are the mapped
 * destination columns, then the source-only columns, then the template's $-prefixed marker
 * columns. It fills that model with three blocks separated by empty rows: destination rows missing
 * from the source, differing destination/source pairs, and source rows missing from the
 * destination. The parallel index arrays, the key arrays and myCopyIndex are shared by all these
 * steps, so the setters must run before compare().
 */
package xcnf.core.view.importer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Utilities;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.SimpleFilterModel;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

public final class CmpView
{
  private final ViewContext context;

  private final ViewModel mySrcModel;

  /**
   * Source column index for each destination key column, derived in createSrcKey through the
   * column map.
   */
  private int[] srcKezIndices;

  /**
   * Parallel to dstIndices: position k pairs one destination column with one source column, and
   * either side is -1 when it has no such column.
   */
  private int[] srcIndices;

  private final ViewModel myDstModel;

  private int[] dstKezIndices;

  private int[] dstIndices;

  /**
   * Result-model column for each map position, filled by makeViewPanel and used by the copyRowFrom
   * methods.
   */
  private int[] myCopyIndex;

  /**
   * Key string to row index for each model; when a key occurs twice, put keeps the later row.
   */
  private Map<String, Integer> myDstHash;

  private Map<String, Integer> mySrcHash;
  
  private String myUpdater;
  
  private boolean forDialog;

  public CmpView(ViewContext context, ViewModel srcModel, ViewModel dstModel)
  {
    this.context = context;
    mySrcModel = srcModel;
    myDstModel = dstModel;
  }

  /**
   * Names are resolved by position, and a null or unknown name gives -1; different() and
   * makeViewPanel read both arrays at the same positions, so both name arrays need the same
   * length.
   */
  public void setColumnMap(String[] srcColumnNames, String[] dstColumnNames)
  {
    srcIndices = getIndizes(mySrcModel, srcColumnNames);
    dstIndices = getIndizes(myDstModel, dstColumnNames);
  }

  /**
   * Resolved against the destination model only; the source key is then derived from the column
   * map.
   */
  public void setPrimaryKey(String[] primaryKey)
  {
    dstKezIndices = getIndizes(myDstModel, primaryKey);
  }
  
  public void setUpdater(String updater)
  {
    myUpdater = updater;
  }
  
  public void setForDialog()
  {
    forDialog = true;
  }

  /**
   * Defaults must exist before the panel is built, because column layout, key filter and row
   * filling all read the map and key arrays.
   */
  public ViewPanel compare()
  {
    createDefaults();

    ViewPanel res = makeViewPanel();
    fillViewPanel(res);

    res.getViewModel().confirm();

    return res;
  }

  /**
   * Destination columns come first in their own order, each paired with the same-named source
   * column; source columns with no same-named destination column are appended after them. Example:
   * destination A,B and source B,C give dstIndices [0,1,-1] and srcIndices [-1,0,1].
   */
  private void createDefaultMap()
  {
    int srcColumns = mySrcModel.getColumnCount();
    int[] srcIndex = new int[srcColumns];
    int srcCount = 0;

    for (int srcColumn = 0; srcColumn < srcColumns; srcColumn++)
    {
      String name = mySrcModel.getColumnDesc(srcColumn).getColumnName();
      srcIndex[srcColumn] = myDstModel.findColumn(name);
      if (srcIndex[srcColumn] == -1)
        srcCount++;
    }

    int dstColumns = myDstModel.getColumnCount();
    // Room for every destination column plus the source-only columns counted above.
    dstIndices = new int[dstColumns + srcCount];
    srcIndices = new int[dstColumns + srcCount];

    for (int dstColumn = 0; dstColumn < dstColumns; dstColumn++)
    {
      dstIndices[dstColumn] = dstColumn;
      String dstName = myDstModel.getColumnDesc(dstColumn).getColumnName();
      srcIndices[dstColumn] = mySrcModel.findColumn(dstName);
    }

    // k walks the source columns and stops once all srcCount source-only columns have been placed.
    for (int count = 0, k = 0; count < srcCount; k++)
    {
      String name = mySrcModel.getColumnDesc(k).getColumnName();
      if (myDstModel.findColumn(name) == -1)
      {
        srcIndices[count + dstColumns] = k;
        dstIndices[count + dstColumns] = -1;
        count++;
      }
    }
  }

  /**
   * Falls back to the destination model's own key and fails when it has none, because rows could
   * not be matched without one.
   */
  private void createDefaultDstKey()
  {
    dstKezIndices = myDstModel.getKeyIndizes();

    if ((dstKezIndices == null) || (dstKezIndices.length == 0))
      throw new IllegalArgumentException("dst model: invalid primary key");
  }

  /**
   * Each destination key column is looked up in dstIndices, and the source column at the same map
   * position becomes the source key. Example: with the map above and key B (index 1), position 1
   * yields source index 0.
   */
  private void createSrcKey()
  {
    srcKezIndices = new int[dstKezIndices.length];

    for (int k = 0, index; k < dstKezIndices.length; k++)
    {
      index = getValueIndex(dstIndices, dstKezIndices[k]);
      srcKezIndices[k] = srcIndices[index];
    }
  }

  /**
   * Order matters: createSrcKey reads both the map and the destination key.
   */
  private void createDefaults()
  {
    if (srcIndices == null)
      createDefaultMap();

    if (dstKezIndices == null)
      createDefaultDstKey();

    if (srcKezIndices == null)
      createSrcKey();
  }

  /**
   * Only fields and template columns are set here; rows are added later by fillViewPanel.
   */
  private ViewPanel makeViewPanel()
  {
    ViewModel tplModel = ViewModelGenerators.generateViewModel(context, "XCNF_CMP_TPL", true);
    ViewDesc tpl = tplModel.getViewDesc();

    tpl.setViewName(myDstModel.getViewDesc().getViewName() + "/" + mySrcModel.getViewDesc().getViewName());
    tpl.setViewTitle(tpl.getViewName());
    tpl.setViewKeys(myDstModel.getViewDesc().getViewKeys());
    
    tpl.setSelPanelType(SimpleFilterPanel.class.getName());
    // The selector panel filters on the first key column, followed by fixed settings for the
    // marker columns.
    tpl.setSelPanelParams(buildPrimaryKeyFilter() + "$XTYP 3 $XDEL 2 [ 1 0 ] $XMOD 2 [ 1 0 ]  $XINS 2 [ 1 0 ]");

    tpl.setCmdPanelType(CmpCmdPanel.class.getName());
    if (forDialog)
      tpl.setCmdPanelParams("dialog");
    
    if (myUpdater != null)
      tpl.setUpdater(myUpdater);
    

    AbstractColumnDesc[] tplCds = tplModel.getAllColumnDescs();
    // Upper bound on the column count; unused slots are cut off with Arrays.copyOf below.
    AbstractColumnDesc[] cds = new AbstractColumnDesc[dstIndices.length + tplCds.length];
    boolean[] cmpColumns = new boolean[cds.length];
    myCopyIndex = new int[dstIndices.length];

    int columnCount = 0;
    for (int dstColumn = 0; dstColumn < dstIndices.length; dstColumn++)
    {
      if (dstIndices[dstColumn] == -1)
        continue;

      // Only columns present on both sides are flagged for comparison; the renderer and
      // CmpViewModel.isEqual use these flags.
      if (srcIndices[dstColumn] != -1)
        cmpColumns[columnCount] = true;

      cds[columnCount] = cloneColumnDesc(dstColumn, columnCount);

      myCopyIndex[dstColumn] = columnCount;
      columnCount++;
    }

    // Second pass: adds only the source-only positions, with dst -1 and src set, so no column is
    // added twice.
    for (int srcColumn = 0; srcColumn < srcIndices.length; srcColumn++)
    {
      if (dstIndices[srcColumn] != -1)
        continue;

      if (srcIndices[srcColumn] == -1)
        continue;

      cmpColumns[columnCount] = false;
      cds[columnCount] = cloneColumnDesc(srcColumn, columnCount);

      myCopyIndex[srcColumn] = columnCount;
      columnCount++;
    }

    // Template columns are renamed with a $ prefix, and insertRow addresses the markers by those
    // names, such as "$XSORT".
    for (AbstractColumnDesc tplCd : tplCds)
    {
      cmpColumns[columnCount] = false;
      cds[columnCount] = tplCd;
      cds[columnCount].columnIndex = columnCount;
      cds[columnCount].columnName = "$" + cds[columnCount].getColumnName();
      columnCount++;
    }

    cds = Arrays.copyOf(cds, columnCount);
    cmpColumns = Arrays.copyOf(cmpColumns, columnCount);

    tpl.setColumnDescs(cds);

    ViewDescModifier mod;
    // Makes the generated model a SimpleFilterModel over a CmpViewModel; the casts to both types
    // below depend on this.
    mod = (ViewContext viewContext, ViewDesc viewDesc) -> {
      viewDesc.setModelParams(ViewDescModifiers
          .configurableFilterModelConfiguration(SimpleFilterModel.class, CmpViewModel.class));
      viewDesc.setModelType(null);
    };
    SimpleFilterModel resModel = (SimpleFilterModel) ViewModelGenerators.generateViewModel(context,
        myDstModel.getViewDesc().getViewName(), true, mod);
    resModel.setColumnDesc(cds);
    resModel.init(0);

    // The array and each of its elements are cloned, so the result model's descriptors are objects
    // separate from the destination model's.
    AccessDesc[] deeplyClonedDstModelAccessDescs =
            Arrays.stream(myDstModel.getAccessDescs().clone()).map(AccessDesc::clone).toArray(AccessDesc[]::new);
    ((CmpViewModel) resModel.getBaseModel()).setDestinationAccessDescs(deeplyClonedDstModelAccessDescs);

    tpl.layoutContext = "$cmp";
    initLayout(tpl, cds);
    // The "$cmp" layout context is set before loading, so the comparison layout is kept apart from
    // the destination view's own layout.
    ViewDesc.loadViewLayout(context, tpl, tpl.getViewName(), ViewContexts.getLayoutProfileFor(context), true);
    ViewDescs.enableActionsForView(tpl, StdFunc.ActionType.CONFIG_FILTER);
    tpl.setCFilterRight(true);
    resModel.setViewDesc(tpl);

    ViewPanelGenerator<?> vpg = ViewPanelGenerator.generator(context);
    vpg.setViewModel(resModel, tpl);
    ViewPanel res = vpg.generateViewPanel();

    res.init();
    res.getCnfTable().setDefaultRenderer(new CmpRenderer(cmpColumns));
    res.getCnfTable().setNoSort();
    
    // Access descriptors are remapped only when the model has a database interface.
    if (resModel.getDbi() != null)
      updateAcessDescs(resModel);

    ((CmpViewModel) res.getViewModel().getBaseModel()).setCmpColumn(cmpColumns);

    return res;
  }

  /**
   * Descriptor indexes refer to destination column positions and are translated by column name to
   * result positions. For example, destination column 3 named ID placed at result column 0 becomes
   * 0.
   */
  private void updateAcessDescs(ViewModel resModel)
  {
    AccessDesc[] accessDescs = resModel.getAccessDescs();
    for (AccessDesc accessDesc : accessDescs)
    {
      int[] pkIndex = accessDesc.getPkIndex();
      for (int k = 0; k < pkIndex.length; k++)
      {
        String columnName = myDstModel.getColumnDesc(pkIndex[k]).getColumnName();
        pkIndex[k] = resModel.findColumn(columnName);
      }
      accessDesc.setPkIndex(Utilities.shrinkArray(pkIndex));

      int[] index = accessDesc.getIndex();
      for (int k = 0; k < index.length; k++)
      {
        String columnName = myDstModel.getColumnDesc(index[k]).getColumnName();
        index[k] = resModel.findColumn(columnName);
      }
      accessDesc.setIndex(Utilities.shrinkArray(index));
    }
  }

  /**
   * Produces "NAME TYPE " for the first key column only; with no key columns it produces an empty
   * string.
   */
  private String buildPrimaryKeyFilter()
  {
    StringBuilder buf = new StringBuilder();

    final int maxFilerIndex = Math.min(dstKezIndices.length, 1); // only the first key column is offered as filter
    for (int k = 0; k < maxFilerIndex; k++)
    {
      AbstractColumnDesc columnDesc = myDstModel.getColumnDesc(dstKezIndices[k]);
      buf.append(columnDesc.getColumnName()).append(' ').append(SimpleFilterPanel.selectorTypeOf(columnDesc))
          .append(' ');
    }

    return buf.toString();
  }

  /**
   * Row initialization is switched off so that inserted rows hold only the values set here, and
   * the finally block restores it even if filling fails. The block order (deleted, modified,
   * inserted) is relied on by CmpViewModel.removeEqualRows.
   */
  private void fillViewPanel(ViewPanel viewPanel)
  {
    ViewModel viewModel = viewPanel.getViewModel();

    myDstHash = new HashMap<>();
    hashData(myDstHash, myDstModel, dstKezIndices);

    mySrcHash = new HashMap<>();
    hashData(mySrcHash, mySrcModel, srcKezIndices);

    boolean initializerEnabled = viewModel.isRowInitalizationEnabled();
    viewModel.setRowInitializationEnabled(false);
    try
    {
      // deleted: DST exists, but not SRC
      fillDel(viewModel);
      insertEmptyRow(viewModel);

      // modified: DST exists and SRC exists
      fillMod(viewModel);
      insertEmptyRow(viewModel);

      // inserted: SRC exists, but not DST
      fillIns(viewModel);
    }
    finally
    {
      viewModel.setRowInitializationEnabled(initializerEnabled);
    }
  }

  /**
   * A destination row counts as deleted when its key string is absent from the source hash.
   */
  private void fillDel(ViewModel viewModel)
  {
    int rows = myDstModel.getRowCount();
    for (int i = 0; i < rows; i++)
    {
      String key = getHashKey(myDstModel, i, dstKezIndices);
      Integer srcRow = mySrcHash.get(key);

      if (srcRow == null)
        insertRow(viewModel, i, -1);
    }
  }

  /**
   * When keys repeat, each lookup returns the last row that holds the key.
   */
  private void fillMod(ViewModel viewModel)
  {
    int rows = myDstModel.getRowCount();

    for (int i = 0; i < rows; i++)
    {
      String key = getHashKey(myDstModel, i, dstKezIndices);

      Integer dstRow = myDstHash.get(key);
      if (dstRow == null)
        continue;

      Integer srcRow = mySrcHash.get(key);
      if (srcRow == null)
        continue;

      int dst = dstRow.intValue();
      int src = srcRow.intValue();

      if (different(dst, src))
        insertRow(viewModel, dst, src);
    }
  }

  /**
   * A source row is an insert when its key string is absent from the destination hash; the row
   * added is the one stored in the hash.
   */
  private void fillIns(ViewModel viewModel)
  {
    int rows = mySrcModel.getRowCount();
    for (int i = 0; i < rows; i++)
    {
      String key = getHashKey(mySrcModel, i, srcKezIndices);
      Integer srcRow = mySrcHash.get(key);
      if (srcRow == null)
        continue;

      Integer dstRow = myDstHash.get(key);
      if (dstRow == null)
        insertRow(viewModel, -1, srcRow);
    }
  }

  /**
   * Only map positions present on both sides are compared, and Objects.equals treats two nulls as
   * equal.
   */
  private boolean different(int dstRow, int srcRow)
  {
    for (int k = 0; k < dstIndices.length; k++)
    {
      if ((dstIndices[k] == -1) || (srcIndices[k] == -1))
        continue;

      Object dstValue = myDstModel.getValueAt(dstRow, dstIndices[k]);
      Object srcValue = mySrcModel.getValueAt(srcRow, srcIndices[k]);
      if (!Objects.equals(dstValue, srcValue))
        return true;
    }

    return false;
  }

  /**
   * The destination row is always added before the source row, so a modified pair sits as
   * destination then source; CmpViewModel.isEqual reads the pair in that order. All three flags
   * are reset before exactly one is set.
   */
  private void insertRow(ViewModel viewModel, int dstRow, int srcRow)
  {
    if (dstRow != -1)
    {
      int row = viewModel.insertRow();
      ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XMOD");
      ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XDEL");
      ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XINS");

      if (srcRow != -1)
      {
        ViewModels.setValueAt(viewModel, Boolean.TRUE, row, "$XMOD");
        ViewModels.setValueAt(viewModel, CmpViewModel.XSORT_MODIFIED, row, "$XSORT");
      }
      else
      {
        ViewModels.setValueAt(viewModel, Boolean.TRUE, row, "$XDEL");
        ViewModels.setValueAt(viewModel, CmpViewModel.XSORT_DELETED, row, "$XSORT");
      }
      ViewModels.setValueAt(viewModel, CmpViewModel.XTYP_DST, row, "$XTYP");

      copyRowFromDst(viewModel, row, dstRow);
    }

    if (srcRow != -1)
    {
      int row = viewModel.insertRow();
      ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XMOD");
      ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XDEL");
      ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XINS");

      if (dstRow != -1)
      {
        ViewModels.setValueAt(viewModel, Boolean.TRUE, row, "$XMOD");
        ViewModels.setValueAt(viewModel, CmpViewModel.XSORT_MODIFIED, row, "$XSORT");
      }
      else
      {
        ViewModels.setValueAt(viewModel, Boolean.TRUE, row, "$XINS");
        ViewModels.setValueAt(viewModel, CmpViewModel.XSORT_INSERTED, row, "$XSORT");
      }
      ViewModels.setValueAt(viewModel, CmpViewModel.XTYP_SRC, row, "$XTYP");

      copyRowFromSrc(viewModel, row, srcRow);
    }
  }

  /**
   * Copies only positions that have a destination column; source-only result cells stay empty.
   */
  private void copyRowFromDst(ViewModel viewModel, int row, int dstRow)
  {
    for (int k = 0; k < dstIndices.length; k++)
    {
      if (dstIndices[k] != -1)
      {
        Object value = myDstModel.getValueAt(dstRow, dstIndices[k]);
        viewModel.setValueAt(value, row, myCopyIndex[k]);
      }
    }
  }

  private void copyRowFromSrc(ViewModel viewModel, int row, int srcRow)
  {
    for (int k = 0; k < srcIndices.length; k++)
    {
      if (srcIndices[k] != -1)
      {
        Object value = mySrcModel.getValueAt(srcRow, srcIndices[k]);
        viewModel.setValueAt(value, row, myCopyIndex[k]);
      }
    }
  }

  /**
   * Separator row: the null $XTYP and XSORT_EMPTY make CmpViewModel keep it read-only and skip it
   * when removing rows.
   */
  private static void insertEmptyRow(ViewModel viewModel)
  {
    int row = viewModel.insertRow();

    int columns = viewModel.getColumnCount();
    for (int k = 0; k < columns; k++)
    {
      viewModel.setValueAt(null, row, k);
    }

    ViewModels.setValueAt(viewModel, CmpViewModel.XSORT_EMPTY, row, "$XSORT");
    ViewModels.setValueAt(viewModel, null, row, "$XTYP");
    ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XMOD");
    ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XDEL");
    ViewModels.setValueAt(viewModel, Boolean.FALSE, row, "$XINS");
  }

  private static void hashData(Map<String, Integer> myDstHash, ViewModel myDstModel, int[] dstKezIndex)
  {
    int rows = myDstModel.getRowCount();

    for (int i = 0; i < rows; i++)
    {
      myDstHash.put(getHashKey(myDstModel, i, dstKezIndex), i);
    }
  }

  /**
   * Joins the key values with '/' and maps null to an empty string. Example: values 7 and null
   * give "7//", the same key as "7" and "".
   */
  private static String getHashKey(ViewModel myDstModel, int i, int[] dstKezIndex)
  {
    StringBuilder res = new StringBuilder();

    for (int element : dstKezIndex)
    {
      res.append(Objects.toString(myDstModel.getValueAt(i, element), "")).append('/');
    }

    return res.toString();
  }

  /**
   * Destination-mapped positions clone the destination description; source-only positions clone
   * the source one and get suffixes on a clash.
   */
  private AbstractColumnDesc makeColumnDescClone(int mapIndex)
  {
    if (dstIndices[mapIndex] != -1)
       return myDstModel.getColumnDesc(dstIndices[mapIndex]).makeClone();
     
    AbstractColumnDesc res = mySrcModel.getColumnDesc(srcIndices[mapIndex]).makeClone();

    // check dupulicate column names
    boolean found = false;
    String columnName = res.getColumnName();
    for (int element : dstIndices)
    {
      if (element == -1)
        continue;

      AbstractColumnDesc columnDesc = myDstModel.getColumnDesc(element);
      if (columnDesc.getColumnName().equals(columnName))
      {
        found = true;
        break;
      }
    }
    if (found)
      res.columnName = res.getColumnName() + "(SRC)";

    // check dupulicate column labels
    found = false;
    String columnLabel = res.getColumnLabel();
    for (int element : dstIndices)
    {
      if (element == -1)
        continue;

      AbstractColumnDesc columnDesc = myDstModel.getColumnDesc(element);
      if (columnDesc.getColumnLabel().equals(columnLabel))
      {
        found = true;
        break;
      }
    }
    if (found)
      res.columnLabel = res.getColumnLabel() + "(src)";

    return res;
  }

  private AbstractColumnDesc cloneColumnDesc(int mapIndex, int newColumnIndex)
  {
    AbstractColumnDesc res = makeColumnDescClone(mapIndex);
    res.columnIndex = newColumnIndex;
    return res;
  }

  /**
   * A null name yields -1 instead of being looked up.
   */
  private static int[] getIndizes(ViewModel model, String[] columns)
  {
    int[] result = new int[columns.length];

    for (int k = 0; k < result.length; k++)
      result[k] = (columns[k] != null) ? model.findColumn(columns[k]) : -1;

    return result;
  }

  /**
   * Returns the first position holding the value, or -1.
   */
  private static int getValueIndex(int[] values, int valueToFind)
  {
    int k;
    for (k = 0; k < values.length; k++)
      if (values[k] == valueToFind)
        return k;

    return -1;
  }
  
  private static void initLayout(ViewDesc viewDesc, AbstractColumnDesc[] columnDescs)
  {
    StringBuilder buf = new StringBuilder();

    for (AbstractColumnDesc columnDesc : columnDescs)
      buf.append(columnDesc.getColumnName()).append(' ').append(columnDesc.columnIndex).append(' ').append(100).append(' ');

    viewDesc.setColumnLayout(buf.toString());
    viewDesc.setExportLayout("");
    viewDesc.setScrollable(true);
    viewDesc.setButtons(2);
  }
  
 }
