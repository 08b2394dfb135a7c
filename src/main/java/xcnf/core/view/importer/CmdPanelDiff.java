/*
 * Compares an import model against a master model and transfers selected import rows into the
 * master. Rows are paired by a key string built from the match key columns, and master base rows
 * are hashed by that key into myHt on first use. setMatchKey and setModels must be called before
 * setImportIndex, which reads both. Vergleichen marks every row in the $NO_MATCH and $EQUAL
 * columns, and Details highlights differing cells through DiffRenderer. Übernehmen inserts
 * unmatched rows or overwrites matched ones, and the code treats all master columns but the last
 * two as data columns.
 */
package xcnf.core.view.importer;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.renderer.DiffRenderer;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.table.ViewTable;

public final class CmdPanelDiff extends AbstractCmdPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Results of compareRow and compare: IS_EQUAL means every present column is equal, IS_MATCHING
   * means the key matches but a value differs, and IS_NEW means no master row has the key.
   */
  private static final int IS_EQUAL = 1;
  private static final int IS_MATCHING = 2;
  private static final int IS_NEW = 3;

  /**
   * Marker columns, addressed by name through ViewModels, that hold the Boolean outcome of the
   * last comparison for each row.
   */
  private static final String EQUAL_COLUMN = "$EQUAL";
  private static final String NO_MATCH_COLUMN = "$NO_MATCH";

  private ViewModel masterModel;
  private ViewModel importModel;

  /**
   * Column indexes copied from the import row into a newly inserted master row; built by
   * setImportIndex.
   */
  private int[] myInsertIndex;

  private int[] myMatchKey;
  /**
   * Per-column flags, true where import and master values differ; allocated once and reused by
   * every details call.
   */
  private boolean[] myDiff;

  /**
   * Maps a key string to a master base row; insert adds entries, while update and later master
   * edits do not rebuild it.
   */
  private Map<String, Integer> myHt;

  @ConfigurableConstructor
  public CmdPanelDiff(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel) {
    super(viewPanel);
  }

  @Override
  public void init() {
    JPanel buttonPanel = new JPanel();

    JButton diffButton = new XJButton("Vergleichen");
    diffButton.addActionListener(event -> doDiff());

    Action detailAction = new AbstractAction("Details") {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent event) {
        doDetails();
      }
    };
    // The same Details action is also registered with the view panel's action handler, besides the
    // button below.
    getViewPanel().getActionHandler().add(detailAction, 4);

    JButton transferButton = new XJButton();
    transferButton.setText("Übernehmen");
    transferButton.addActionListener(event -> doTransfer());

    buttonPanel.add(diffButton);
    buttonPanel.add(new XJButton(detailAction));
    buttonPanel.add(transferButton);

    add(buttonPanel, BorderLayout.CENTER);
  }

  /**
   * Setzt die zu vergleichenden Views (jeweils Altdaten und Importdaten).
   *
   * @param master Altdaten
   * @param imp Importdaten
   */
  void setModels(ViewModel master, ViewModel imp) {
    masterModel = master;
    importModel = imp;
  }

  /**
   * Importmodel auf Mastermodel uebertragen. Direkt uebernommene Spalten sind
   * die aus myMatchKeys uebernommenen. Die restlichen Spalten werden aus dem
   * Importindex uebernommen, ohne Angabe alle Datenspalten.
   *
   * @param importIndex
   */
  void setImportIndex(int[] importIndex) {
    // Without an import index, every data column is used; with 7 master columns that is 0..4,
    // merged with the match key columns into myInsertIndex.
    int[][] index = new int[][]{myMatchKey, importIndex == null ? IntStream.range(0, masterModel.getColumnCount() - 2).toArray() : importIndex.clone()};
    myInsertIndex = Utilities.mergeIndizes(index, masterModel.getColumnCount());
  }


  /**
   * ColumnIds der zum matching verwendeten Key Spalten.
   *
   * @param matchKey
   */
  void setMatchKey(int[] matchKey) {
    // Cloned, so later changes to the caller's array do not change matching.
    myMatchKey = matchKey.clone();
  }

  private void doDiff() {
    // Read before initialCompare writes the marker columns, so the master is confirmed only if it
    // had no pending edits of its own; the import model is always confirmed.
    boolean masterModified = masterModel.isModified();
    initialCompare();
    if (!masterModified) {
      masterModel.confirm();
    }
    importModel.confirm();
  }

  private void doDetails() {
    ViewPanel masterPanel = masterModel.getViewPanel();
    ViewTable masterTable = masterPanel.getCnfTable();
    ViewTable detailTable = getViewPanel().getCnfTable();

    int importRow = JTables.selectedModelRowOf(detailTable.getComponent());
    int masterRow = details(masterTable, detailTable, importRow);

    // Passende Masterzeile selektieren, sonst Selektion aufheben
    if (!JTables.selectModelRowOf(masterTable.getComponent(), masterRow, true)) {
      masterTable.getComponent().clearSelection();
    }
  }

  private int details(ViewTable masterTable, ViewTable detailTable, int importRow) {
    // A base row index, or -1 when no master row has the import row's key.
    int masterBaseRow = findMasterRow(importRow);

    if (masterBaseRow != -1) {
      // getInverseRow maps the base row back into the master model's rows; the result is what gets
      // selected and highlighted.
      int masterRow = masterModel.getInverseRow(masterBaseRow);

      if (myDiff == null) {
        myDiff = new boolean[masterModel.getColumnCount() - 2];
      }
      // The same flag array is handed to both renderers, so master and import highlight the same
      // columns.
      initDiff(myDiff, importRow, masterBaseRow);
      (((DiffRenderer) masterTable.getDefaultRenderer())).setDiff(masterRow, myDiff);
      (((DiffRenderer) detailTable.getDefaultRenderer())).setDiff(importRow, myDiff);

      return masterRow != -1 ? masterRow : -1;
    }

    return -1;
  }


  /**
   * The import value comes from importModel itself, while the master value comes from its base
   * model at the hashed base row.
   */
  private void initDiff(boolean[] diff, int importRow, int masterBaseRow) {
    ViewModel masterBaseModel = masterModel.getBaseModel();

    for (int k = 0; k < diff.length; k++) {
      Object iValue = importModel.getValueAt(importRow, k);
      Object mValue = masterBaseModel.getValueAt(masterBaseRow, k);

      diff[k] = !Objects.equals(iValue, mValue);
    }
  }

  private void doTransfer() {
    // Throws if the master panel has no JTable, before anything is changed.
    JTable masterTable = masterModel.getViewPanel().getOptionalJTable().orElseThrow();
    masterTable.clearSelection();

    int[] selectedModelRows = ViewPanels.selectedModelRowsOf(getViewPanel());
    ViewModel masterBaseModel = masterModel.getBaseModel();

    try {
      // Listeners stay off during the bulk writes and are switched back on in finally, even if a
      // transfer fails.
      masterBaseModel.disableListeners(true);

      for (int element : selectedModelRows) {
        Boolean isNew = ViewModels.getValueAt(importModel, element, NO_MATCH_COLUMN, Boolean.class);

        // Rows that have not gone through initialCompare have no NO_MATCH value; for them the key
        // lookup decides.
        if (isNew == null) {
          isNew = findMasterRow(element) == -1;
        }
        if (isNew) {
          insert(masterTable, element);
        } else {
          update(masterTable, element);
        }

        // Refreshes the difference highlighting for the row just transferred.
        details(masterModel.getViewPanel().getCnfTable(), getViewPanel().getCnfTable(), element);
      }

      // Captures the master rows selected by insert and update while listeners are off, so they
      // can be reapplied afterwards.
      selectedModelRows = JTables.selectedModelRowsOf(masterTable);
    } finally {
      masterBaseModel.disableListeners(false);
    }

    JTables.addModelRowSelectionOn(masterTable, selectedModelRows);

    if (selectedModelRows.length > 0) {
      // Scrolls to the first selected master row.
      masterTable.scrollRectToVisible(masterTable.getCellRect(masterTable.getSelectedRow(), 0, true));
    }
  }

  private void insert(JTable table, int row) {
    ViewModel masterBaseModel = masterModel.getBaseModel();
    int masterRow = masterBaseModel.insertRow();

    // Each copied value goes to the same column index in the master, so both models must share
    // column order; the key is stored after each write, mapped to the base row.
    for (int element : myInsertIndex) {
      Object value = importModel.getValueAt(row, element);
      masterBaseModel.setValueAt(value, masterRow, element);

      String key = getKey(masterBaseModel, masterRow);
      myHt.put(key, masterBaseModel.getBaseRow(masterRow));
    }

    JTables.addModelRowSelectionOn(table, masterRow);
  }

  private void update(JTable table, int importRow) {
    ViewModel masterBaseModel = masterModel.getBaseModel();
    int masterBaseRow = findMasterRow(importRow);

    // Only columns whose import column desc has columnPresent set are written; the others keep
    // their master value.
    int columns = importModel.getColumnCount() - 1;
    for (int column = 0; column < columns; column++) {
      if (importModel.getColumnDesc(column).columnPresent) {
        Object value = importModel.getValueAt(importRow, column);
        masterBaseModel.setValueAt(value, masterBaseRow, column);
      }
    }

    int masterRow = masterModel.getInverseRow(masterBaseRow);

    if (masterRow != -1) {
      JTables.addModelRowSelectionOn(table, masterRow);
    }
  }

  private int findMasterRow(int importRow) {
    if (myHt == null) {
      hashMaster();
    }

    String key = getKey(importModel, importRow);
    Integer masterRow = myHt.get(key);

    // -1 means no master base row has this key.
    return masterRow != null ? masterRow : -1;
  }

  /**
   * For duplicate keys the later master row overwrites the earlier one, so only the last row with
   * a key can be matched.
   */
  private void hashMaster() {
    ViewModel masterBaseModel = masterModel.getBaseModel();
    myHt = new HashMap<>();

    int rows = masterBaseModel.getRowCount();
    for (int i = 0; i < rows; i++) {
      myHt.put(getKey(masterBaseModel, i), i);
    }
  }

  /**
   * Key values are joined with "/" and null becomes "$null"; for example "A" and null give
   * "A/$null". With no key columns every row's key is null, so all of them map to the last master
   * row.
   */
  private String getKey(ViewModel viewModel, int row) {
    return myMatchKey.length == 0 ? null
            : Arrays.stream(myMatchKey)
            .mapToObj(keyIndex -> viewModel.getValueAt(row, keyIndex))
            .map(value -> Objects.toString(value, "$null"))
            .collect(Collectors.joining("/"));
  }

  /**
   * First marks every master row as unmatched and not equal, so master rows that no import row
   * reaches keep that marking.
   */
  void initialCompare() {
    if (myHt == null) {
      hashMaster();
    }
    ViewModel masterBaseModel = masterModel.getBaseModel();
    ViewModel importBaseModel = importModel.getBaseModel();

    try {
      masterBaseModel.disableListeners(true);
      importBaseModel.disableListeners(true);
      int masterBaseRows = masterBaseModel.getRowCount();

      for (int row = 0; row < masterBaseRows; row++) {
        ViewModels.setValueAt(masterBaseModel, Boolean.TRUE, row, NO_MATCH_COLUMN);
        ViewModels.setValueAt(masterBaseModel, Boolean.FALSE, row, EQUAL_COLUMN);
      }
      compare(0, importBaseModel.getRowCount());
    } finally {
      importBaseModel.disableListeners(false);
      masterBaseModel.disableListeners(false);
    }
  }

  private void compare(int fromImportRow, int toImportRow) {
    ViewModel masterBaseModel = masterModel.getBaseModel();
    ViewModel importBaseModel = importModel.getBaseModel();

    for (int row = fromImportRow; row < toImportRow; row++) {
      // Starts as IS_NEW, so an import row whose key is not in myHt leaves the master untouched.
      int result = IS_NEW;
      int currentMasterRow = -1;

      String key = getKey(importBaseModel, row);
      Integer masterRow = myHt.get(key);

      if (masterRow != null) {
        currentMasterRow = masterRow;
        result = compareRow(row, currentMasterRow);
      }

      switch (result) {
        case IS_EQUAL:
          ViewModels.setValueAt(importBaseModel, Boolean.FALSE, row, NO_MATCH_COLUMN);
          ViewModels.setValueAt(importBaseModel, Boolean.TRUE, row, EQUAL_COLUMN);
          ViewModels.setValueAt(masterBaseModel, Boolean.FALSE, currentMasterRow, NO_MATCH_COLUMN);
          ViewModels.setValueAt(masterBaseModel, Boolean.TRUE, currentMasterRow, EQUAL_COLUMN);
          break;
        case IS_MATCHING:
          ViewModels.setValueAt(importBaseModel, Boolean.FALSE, row, NO_MATCH_COLUMN);
          ViewModels.setValueAt(importBaseModel, Boolean.FALSE, row, EQUAL_COLUMN);
          ViewModels.setValueAt(masterBaseModel, Boolean.FALSE, currentMasterRow, NO_MATCH_COLUMN);
          ViewModels.setValueAt(masterBaseModel, Boolean.FALSE, currentMasterRow, EQUAL_COLUMN);
          break;
        case IS_NEW:
          ViewModels.setValueAt(importBaseModel, Boolean.TRUE, row, NO_MATCH_COLUMN);
          ViewModels.setValueAt(importBaseModel, Boolean.FALSE, row, EQUAL_COLUMN);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Only columns present in the import desc are compared, over the master's data columns; the
   * first difference returns IS_MATCHING.
   */
  private int compareRow(int importRow, int masterRow) {
    ViewModel masterBaseModel = masterModel.getBaseModel();
    ViewModel importBaseModel = importModel.getBaseModel();

    int columns = masterBaseModel.getColumnCount() - 2;
    for (int column = 0; column < columns; column++) {
      AbstractColumnDesc columnDesc = importBaseModel.getColumnDesc(column);
      if (columnDesc.columnPresent) {
        Object importValue = importBaseModel.getValueAt(importRow, column);
        Object masterValue = masterBaseModel.getValueAt(masterRow, column);

        if (!Objects.equals(importValue, masterValue)) {
          return IS_MATCHING;
        }
      }
    }

    return IS_EQUAL;
  }
}
