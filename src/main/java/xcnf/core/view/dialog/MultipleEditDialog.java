/*
 * Lets the user change one column value across several selected table rows at once, in a
 * document-modal dialog with a table tab and optional mask tabs. buildTabbedPane copies the first
 * selected row into a private edit model and adds four flag rows below it. It marks which columns
 * differ between the selected rows and builds one mask item per editable field. Edits and toggles
 * come back through tableChanged and stateChanged, which reload the visible tab's items from that
 * model. On OK, doOK runs doUpdate, which checks every resulting value first and only then writes
 * the enabled columns into every selected row, applying each column's replace, append or insert
 * modifier.
 */
package xcnf.core.view.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.swing.GridbagPane;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.dialog.JOptionPanes;
import xcnf.core.util.ClassLoaderUtils;
import xcnf.core.util.Loggers;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.EditorListener;
import xcnf.core.view.column.editor.LovEditor;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.CnfMask;
import xcnf.core.view.form.pane.CnfMaskPane;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.CnfView;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.select.XFocusPolicy;

/**
 * Dialog to edit the values of several selected rows at once.
 */
public final class MultipleEditDialog extends JDialog implements TableModelListener, ChangeListener, EditorListener {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(MultipleEditDialog.class);

  /**
   * Row layout of multipleEditModel: row 0 holds the shared edit value, and rows 1 to 4 hold
   * per-column flags and the chosen Modifier. buildTabbedPane creates them with four insertRow
   * calls after the copied row, so these indices must match that order.
   */
  private static final int VALUE_ROW = 0;
  private static final int ENABLED_ROW = 1;
  public static final int DIFFERENT_ROW = 2;
  private static final int MODIFIED_ROW = 3;
  static final int MODIFIER_ROW = 4;

  private final ViewPanel viewPanel;
  private final CnfView cnfView;
  /**
   * Created in buildTabbedPane during construction; every later method reads and writes it, so
   * none of them may run before init.
   */
  private ViewModel multipleEditModel;
  private final JButton okButton = new XJButton(Labels.okLabel());
  private final JButton cancelButton = new XJButton(Labels.cancelLabel());
  private final JTabbedPane tabbedPane = new JTabbedPane();
  /**
   * One array per shown tab, in tab order; index 0 is always the table pane's items, even when
   * that tab is not added.
   */
  private MaskItem[][] maskItems;
  /**
   * Set while refresh runs from tableChanged, so the model writes refresh causes do not trigger
   * another refresh.
   */
  private boolean lock;
  /**
   * Nesting guard for refresh, which stateChanged can also enter while a table change is being
   * handled.
   */
  private int level;

  public MultipleEditDialog(ViewPanel viewPanel, CnfView cnfView, String title, Dimension dim) {
    // Document-modal, so only the owning window's document is blocked while the dialog is open.
    super(ViewPanels.getOwnerOf(viewPanel), Dialog.ModalityType.DOCUMENT_MODAL);
    this.viewPanel = viewPanel;
    this.cnfView = cnfView;
    init(title, dim);
    pack();
  }

  private void init(String title, Dimension dim) {
    cancelButton.addActionListener(event -> doCancel());
    okButton.addActionListener(event -> doOK());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(buildBottomPanel(), BorderLayout.SOUTH);
    getContentPane().add(buildTabbedPane(dim), BorderLayout.CENTER);
    setTitle(title);
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      okButton.requestFocus();
      EditorControl.pushListener(this);
      Cursors.setDefaultCursor();
    } else {
      EditorControl.popListener();
    }
    super.setVisible(visible);
  }

  @Override
  public void editingStopped(boolean enter) {
    okButton.requestFocus();
    if (enter) {
      okButton.doClick();
    }
  }

  private JPanel buildBottomPanel() {
    var panel = new JPanel(new BorderLayout());
    panel.add(JDialogs.newOkCancelOptionPane(okButton, cancelButton), BorderLayout.EAST);
    return panel;
  }

  private static void logEditableState(ViewModel model) {
    if (!logger.isTraceEnabled()) {
      return;
    }
    Stream.of(model.getAllColumnDescs()).forEach(MultipleEditDialog::logEditableState);
  }

  private static void logEditableState(AbstractColumnDesc columnDesc) {
    // Uses the editable code as an ordinal of EditDesc.Editable, so the code must be a valid index
    // into that enum.
    logger.trace("{}: {}", columnDesc.getColumnName(), EditDesc.Editable.values()[columnDesc.editable]);
  }

  private void updateEditable() {
    // Normalizes editable codes for multiple edit: a column not allowed in multiple edit becomes
    // 0, and code 1 is promoted to 2. Columns already set to 0 because some selected row refused
    // editing stay at 0.
    for (AbstractColumnDesc columnDesc : multipleEditModel.getAllColumnDescs()) {
      if (!columnDesc.isMeditable()) {
        columnDesc.editable = 0;
      } else if (columnDesc.editable == 1) {
        columnDesc.editable = 2;
      }
    }
  }

  private JTabbedPane buildTabbedPane(Dimension dim) {
    var model = viewPanel.getViewModel();
    int[] selectedRows = ViewPanels.selectedModelRowsOf(viewPanel);
    int[] first = new int[] { selectedRows[0] };
    int columnCount = model.getColumnCount();
    boolean[] modified = new boolean[columnCount];
    boolean allNew = true;

    // Row 0 of the copy holds the first selected row; every other selected row is compared with it
    // column by column.
    multipleEditModel = model.copy(first, true);
    logger.trace(">>> Log initial column editable states. <<<");
    logEditableState(multipleEditModel);

    for (var row : selectedRows) {
      for (int column = 0; column < columnCount; column++) {
        final var oldVal = multipleEditModel.getValueAt(0, column);
        final var newVal = model.getValueAt(row, column);

        if (!model.isNew(row)) {
          allNew = false;
        }
        // A differing value blanks the shared value: null, or FALSE for Boolean columns. From then
        // on the column is marked in modified, which here means the selected rows disagree.
        // Example: titles "A", "A", "B" leave null in row 0 and modified true.
        if (!Objects.equals(oldVal, newVal)) {
          Boolean value = oldVal instanceof Boolean ? Boolean.FALSE : null;
          multipleEditModel.setValueAt(value, VALUE_ROW, column);
          modified[column] = true;
        }
        // One selected row that cannot edit a cell makes the whole column read-only for the
        // dialog.
        if (!model.isCellEditable(row, column)) {
          multipleEditModel.getColumnDesc(column).editable = 0;
        }
      }
    }
    updateEditable();
    logger.trace(">>> Log revised column editable states. <<<");
    logEditableState(multipleEditModel);
    multipleEditModel.setMultipleEdit(true);
    multipleEditModel.insertRow();
    multipleEditModel.insertRow();
    multipleEditModel.insertRow();
    multipleEditModel.insertRow();

    for (int column = 0; column < columnCount; column++) {
      multipleEditModel.setValueAt(Boolean.FALSE, ENABLED_ROW, column);
      multipleEditModel.setValueAt(Boolean.FALSE, DIFFERENT_ROW, column);
      multipleEditModel.setValueAt(Boolean.FALSE, MODIFIED_ROW, column);
      multipleEditModel.setValueAt(Modifier.NONE, MODIFIER_ROW, column);
    }

    int size = 0;
    ViewModel tabModel = null;
    if (viewPanel.getViewDesc().isTabbedPane()) {
      tabModel = cnfView.getTabModel();
      size = tabModel.getRowCount();
    }
    // Slot 0 is the table pane; slots 1 to size follow the tab model rows. A slot stays null when
    // its pane cannot be built.
    var pane = new JComponent[1 + size];
    maskItems = new MaskItem[1 + size][];
    pane[0] = makeTablePane(modified, allNew);

    var viewDesc = viewPanel.getViewDesc();
    if (!viewDesc.hasProperty(ViewProperties.ViewPropertyKey.OMIT_MULTIPLE_EDIT_TABLE)) {
      tabbedPane.add("Tabelle", pane[0]);
    }

    int paneCount = 0;
    for (int i = 0; i < size; i++) {
      // A positive PANE_COLUMNS means a generated grid mask with that many columns; zero or less
      // means a pane class named by PANE_TYPE.
      final int maskColumns = ViewModels.getValueAt(tabModel, i, "PANE_COLUMNS", Integer.class).intValue();

      if (maskColumns <= 0) {
        final var paneType = ViewModels.getValueAt(tabModel, i, "PANE_TYPE", String.class);
        final var paneParams = ViewModels.getValueAt(tabModel, i, "PANE_PARAMS", String.class);
        final var maskPane = ViewModels.getValueAt(tabModel, i, "MASK_PANE", String.class);
        pane[1 + i] = makeOtherPane(paneType, paneParams, maskPane, i, modified, allNew);
      } else {
        pane[1 + i] = makeMaskPane(i, maskColumns, modified, allNew);
      }
      if (pane[1 + i] != null) {
        var maskName = StringUtils.defaultIfBlank(ViewModels.getValueAt(tabModel, i, "MASK_PANE", String.class),
            "Maske");
        tabbedPane.add(maskName, pane[1 + i]);
        paneCount++;
      }
    }
    // Compacts maskItems so each entry lines up with its tab index. Example: three mask rows where
    // the second yields null give maskItems of length 3 holding old slots 0, 1 and 3.
    if (paneCount < size) {
      final var oldMaskItem = maskItems;
      maskItems = new MaskItem[1 + paneCount][];
      maskItems[0] = oldMaskItem[0];

      int maskItemCount = 0;
      for (int i = 0; i < size; i++) {
        if (pane[1 + i] != null) {
          maskItems[1 + maskItemCount] = oldMaskItem[1 + i];
          maskItemCount++;
        }
      }
    }
    MouseAdapter mouseAdapter = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        EditorControl.stopEditing();
        EditorControl.notifyListeners(false);
      }
    };

    tabbedPane.addMouseListener(mouseAdapter);
    // Resetting after setup makes the writes above not count as user changes. The listeners are
    // attached only afterwards, so setup fires no tableChanged or refresh.
    multipleEditModel.resetModified();
    multipleEditModel.addTableModelListener(this);
    tabbedPane.addChangeListener(this);
    tabbedPane.setPreferredSize(dim);
    return tabbedPane;
  }

  private JComponent makeTablePane(boolean[] modified, boolean allNew) {
    GridbagPane itemPane = new GridbagPane();
    itemPane.setColumns(1);

    List<ColumnItem> tableMaskItems = new ArrayList<>();
    for (int columnIndex = 0; columnIndex < multipleEditModel.getColumnCount(); columnIndex++) {
      final var columnDesc = multipleEditModel.getColumnDesc(columnIndex);

      if (columnDesc.columnPresent) {
        final boolean editable;
        if (allNew) {
          // For an all-new selection, codes 1 and 2 both allow editing; otherwise only 2 does.
          editable = columnDesc.editable == 2 ? true : columnDesc.editable == 1;
        } else {
          editable = columnDesc.editable == 2;
        }
        logEditableState(columnDesc);

        MaskField maskField = columnDesc.createDataField();
        maskField.setMultipleEdit(true);
        logger.trace("Created data field: {}", maskField);
        // Every item is bound to the same edit model and reads and writes its column's flag rows
        // through columnIndex.
        final var maskItem = (ToggleMaskItem)new MultipleEditMaskItem(maskField, editable, multipleEditModel, columnIndex);
        logger.trace("Created mask item: {}", maskItem);
        maskItem.loadValue(0);

        if (editable || modified[columnIndex]) {
          // The mode's first argument is true only when all selected rows agreed on the value.
          maskItem.setMode(!modified[columnIndex], false, Modifier.NONE);
        }

        // Stores true when all selected rows had the same value. doUpdate negates it to detect
        // columns whose rows differed.
        multipleEditModel.setValueAt(!modified[columnIndex], DIFFERENT_ROW, columnIndex);
        maskItem.setToggleEnabled(editable);
        if (maskItem.getLabel() instanceof JToggleButton toggleButton) {
          toggleButton.setText(columnDesc.columnLabel);
        }
        tableMaskItems.add(new ColumnItem(columnDesc.columnPosition, maskItem));
      }
    }
    // Items are ordered by the column's display position, not by model index.
    maskItems[0] = tableMaskItems.stream()
        .sorted(Comparator.comparing(ColumnItem::position))
        .map(ColumnItem::maskItem)
        .toArray(MaskItem[]::new);

    for (var maskItem : maskItems[0]) {
      logger.trace("Add item: {}", maskItem);
      itemPane.addItem(maskItem.getLabel(), maskItem.getField(), maskItem.getLines());
    }
    itemPane.conclude();
    itemPane.setBorder(new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));
    return makeScrollPane(itemPane);
  }

  private static JScrollPane makeScrollPane(Component component) {
    // Making the panel a focus cycle root with XFocusPolicy keeps Tab traversal inside the pane.
    if (component instanceof Container cont) {
      cont.setFocusCycleRoot(true);
      cont.setFocusTraversalPolicy(new XFocusPolicy());
    }
    final var scrollPane = new JScrollPane(component);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.addMouseListener(new MouseAdapter() {
      // Releasing the mouse on empty scroll area ends any running cell edit and takes focus away
      // from the editor.
      @Override
      public void mouseReleased(MouseEvent event) {
        EditorControl.stopEditing();
        scrollPane.requestFocus();
      }
    });
    return scrollPane;
  }

  private MaskItem buildMaskItem(boolean[] modified, boolean allNew, int baseRow) {
    // baseRow is a column index of the edit model; each mask row names the model column it shows.
    final var columnDesc = multipleEditModel.getColumnDesc(baseRow);
    final boolean editable;

    if (allNew) {
      editable = columnDesc.editable == 2 ? true : columnDesc.editable == 1;
    } else {
      editable = columnDesc.editable == 2;
    }

    var dataField = columnDesc.createDataField();
    dataField.setMultipleEdit(true);
    logEditableState(columnDesc);
    final var maskItem = (ToggleMaskItem)new MultipleEditMaskItem(dataField, editable, multipleEditModel, baseRow);
    maskItem.loadValue(0);

    if (editable || modified[baseRow]) {
      maskItem.setMode(!modified[baseRow], false, Modifier.NONE);
    }
    multipleEditModel.setValueAt(!modified[baseRow], DIFFERENT_ROW, baseRow);

    // Unlike makeTablePane, the toggle is only ever switched off here and is otherwise left in its
    // default state.
    if (!editable) {
      maskItem.setToggleEnabled(false);
    }
    return maskItem;
  }

  private JComponent makeMaskPane(int maskIndex, int displayColumns, boolean[] modified, boolean allNew) {
    var columnModel = cnfView.getMaskModel(maskIndex);
    final int itemCount = columnModel.getRowCount();
    maskItems[1 + maskIndex] = new MaskItem[itemCount];

    // Caps the grid width at the item count. Example: 4 display columns with 3 items gives 3
    // columns.
    if (displayColumns > itemCount) {
      displayColumns = itemCount;
    }
    GridbagPane itemPane = new GridbagPane();
    itemPane.setColumns(displayColumns);

    for (int i = 0; i < itemCount; i++) {
      int baseRow = columnModel.getBaseRow(i);
      MaskItem maskItem;

      // -1 marks a mask row without a model column; an EmptyMaskItem keeps the grid slot filled.
      if (baseRow == -1) {
        maskItem = new EmptyMaskItem(multipleEditModel);
      } else {
        maskItem = buildMaskItem(modified, allNew, baseRow);
      }
      itemPane.addItem(maskItem.getLabel(), maskItem.getField(), maskItem.getLines());
      maskItems[1 + maskIndex][i] = maskItem;
    }
    itemPane.conclude();
    itemPane.setBorder(new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));
    return makeScrollPane(itemPane);
  }

  private JComponent makeOtherPane(String paneType, String paneParams, String label, int maskIndex,
      boolean[] modified, boolean allNew) {
    // Legacy class names are mapped first, so older names of CnfMaskPane also select the built-in
    // mask builder.
    if (CnfMaskPane.class.getName().equals(ClassLoaderUtils.mapLegacyClassNameToDesiredClassName(paneType))) {
      var otherPanel = new JPanel();
      var cnfMask = new CnfMask(null, otherPanel, label);
      cnfMask.parseParams(paneParams);
      maskItems[1 + maskIndex] = cnfMask.build(DataPanel.Mode.MEDIT, multipleEditModel, null, allNew, modified);
      return makeScrollPane(otherPanel);
    }
    try {
      var maskPane = ViewContexts.newInstanceOf(viewPanel.getViewContext(), paneType, MaskPane.class);
      // Only DataPanel panes support multiple edit. Any other type, or a missing edit panel,
      // returns null, and buildTabbedPane then drops the tab.
      if (!(maskPane instanceof DataPanel dataPanel)) {
        return null;
      }
      var otherPanel = dataPanel.getMEditPanel(paneParams, multipleEditModel, List.of(), allNew, modified);

      if (otherPanel == null) {
        return null;
      }
      maskItems[1 + maskIndex] = dataPanel.getMaskItem();
      return makeScrollPane(otherPanel);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
      Loggers.logIgnoredThrowable(logger, ignored);
      return null;
    }
  }

  @Override
  public void tableChanged(TableModelEvent event) {
    if (lock) {
      return;
    }

    // A value edit moves each column's raw row-0 modification flag into MODIFIED_ROW, which is
    // what doUpdate reads. The MODIFIED_ROW writes fire nested events that the row checks below
    // ignore.
    if (event.getFirstRow() == VALUE_ROW) {
      int columns = multipleEditModel.getColumnCount();
      var modified = multipleEditModel.getRawModel().getModified();

      for (int k = 0; k < columns; k++) {
        if (modified[0][k]) {
          modified[0][k] = false;
          multipleEditModel.setValueAt(Boolean.TRUE, MODIFIED_ROW, k);
        }
      }
      lock = true;
      refresh();
      lock = false;
    }
    if (event.getFirstRow() != ENABLED_ROW) {
      return;
    }

    final int column = event.getColumn();
    // -1 is TableModelEvent.ALL_COLUMNS; only a change to one column's enabled flag triggers a
    // reload.
    if (column == -1) {
      return;
    }

    lock = true;
    refresh();
    lock = false;
  }

  @Override
  public void stateChanged(ChangeEvent event) {
    refresh();
  }

  private void refresh() {
    if (level > 0) {
      return;
    }
    level++;

    // The selected tab index is -1 when no tab exists or none is selected.
    int current = tabbedPane.getSelectedIndex();
    if (current == -1) {
      return;
    }
    // maskItems[0] always belongs to the table tab, so the tab index is shifted by one when the
    // table tab was not added.
    int offset = viewPanel.getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.OMIT_MULTIPLE_EDIT_TABLE) ? 1 : 0;
    MaskItem[] maskItem = maskItems[current + offset];

    // Each item reloads its value from row 0 and re-reads its mode from the flag rows, so all
    // fields of the tab show the current shared state.
    for (var element : maskItem) {
      element.loadValue(0);
      element.reloadMode();
    }
    level--;
  }

  private void doCancel() {
    // A cell editor that refuses to stop, for example on an invalid entry, keeps the dialog open.
    if (!EditorControl.stopEditing()) {
      return;
    }
    setVisible(false);
  }

  void doOK() {
    if (!EditorControl.stopEditing()) {
      return;
    }

    var table = viewPanel.getOptionalJTable().orElseThrow();
    // The selection is read before the update, because writing into the model can change or clear
    // it.
    int[] selection = JTables.selectedModelRowsOf(table);
    try {
      List<AbstractColumnDesc> cdl = doUpdate();
      setVisible(false);

      if (viewPanel.getViewModel() instanceof FilterModel && viewPanel.getFilterPanel() != null) {
        final var filterPanel = viewPanel.getFilterPanel();
        List<AbstractFilter> savedFilterStatus = filterPanel.saveStatus();

        // If an active filter uses an updated column, the edited rows may no longer be shown, so
        // the old selection is not restored.
        if (filterAttChanged(savedFilterStatus, cdl)) {
          return;
        }
      }
      restoreSelection(table, selection);
    } catch (EditVetoException exc) {
      JOptionPanes.showWarnMessageDialog(this, exc.getUserMessage());
      Loggers.logHandledThrowable(logger, exc);
      restoreSelection(table, selection);
    }
  }

  /**
   * Compares by column name; an empty filter list or an empty column list gives false.
   */
  private static boolean filterAttChanged(List<AbstractFilter> filters, List<AbstractColumnDesc> colDescs) {
    for (var filter : filters) {
      for (var colDesc : colDescs) {
        if (filter.getColumnDesc().getColumnName().equals(colDesc.getColumnName())) {
          return true;
        }
      }
    }
    return false;
  }

  private static void restoreSelection(JTable table, int[] rowsToSelect) {
    final var selectionModel = table.getSelectionModel();
    // Marking the selection as adjusting lets listeners see one final change instead of one per
    // row.
    selectionModel.setValueIsAdjusting(true);
    table.clearSelection();
    final int rowCount = table.getRowCount();

    // Model rows are converted to view rows. Rows at or past the current view row count are
    // dropped, as they may have left the view after the update.
    IntStream.of(JTables.toExistingViewRowsOf(table, rowsToSelect))
        .filter(row -> row < rowCount)
        .forEach(row -> selectionModel.addSelectionInterval(row, row));
    selectionModel.setValueIsAdjusting(false);
  }

  private Optional<RowItem> firstNoneMatchingRow(ViewModel dstModel, int[] selectedRows, int[] columns) {
    // Checks column by column, then row by row, and returns the first resulting value the column's
    // editor rejects, or empty when all pass.
    for (int column : columns) {
      var firstNonMatchingRowItem = rowItemsFor(dstModel, selectedRows, column)
          .filter(rowItem -> !rowItem.columnEditor().validate(rowItem.modifiedValue()))
          .findFirst();

      if (firstNonMatchingRowItem.isPresent()) {
        return firstNonMatchingRowItem;
      }
    }
    return Optional.empty();
  }

  private Stream<RowItem> rowItemsFor(final ViewModel dstModel, final int[] rows, final int column) {
    return IntStream.of(rows).mapToObj(row -> new RowItem(multipleEditModel, dstModel, row, column));
  }

  private AbstractColumnDesc updateValuesFor(RowItem rowItem) {
    // The modifier is applied per row, so append and insert combine with each row's own existing
    // text.
    rowItem.dstModel().setValueAt(rowItem.modifiedValue(), rowItem.row(), rowItem.column());
    setDependentValues(rowItem.dstModel(), rowItem.row(), rowItem.column());
    return rowItem.dstModel().getColumnDesc(rowItem.column());
  }

  private List<AbstractColumnDesc> doUpdate() throws EditVetoException {
    List<AbstractColumnDesc> columnDescs = new ArrayList<>();
    // Nothing is written when the user changed no value in the edit model.
    if (!multipleEditModel.isModified()) {
      return columnDescs;
    }

    int[] selectedRows = ViewPanels.selectedModelRowsOf(viewPanel);
    if (selectedRows.length == 0) {
      return columnDescs;
    }

    final var model = viewPanel.getViewModel();
    try {
      // Listeners of the view model stay disabled for the whole batch and are switched back on in
      // the finally block, even when a veto is thrown.
      model.disableListeners(true);
      model.setMultipleEdit(true);

      // A column is written only if its enabled flag is set and either its rows first differed or
      // the user changed its value.
      int[] columnsToHandle = IntStream.range(0, multipleEditModel.getColumnCount())
          .filter(column -> ViewModels.getValueAt(multipleEditModel, ENABLED_ROW, column, Boolean.class).booleanValue())
          .filter(column -> {
            boolean different = !ViewModels.getValueAt(multipleEditModel, DIFFERENT_ROW, column, Boolean.class)
                .booleanValue();
            boolean modified = ViewModels.getValueAt(multipleEditModel, MODIFIED_ROW, column, Boolean.class)
                .booleanValue();
            return different || modified;
          })
          .toArray();

      // All values are validated before the first write, so a veto leaves the view model
      // unchanged.
      var firstNonMatchingRowItem = firstNoneMatchingRow(model, selectedRows, columnsToHandle);

      if (firstNonMatchingRowItem.isPresent()) {
        throw new EditVetoException(firstNonMatchingRowItem.get());
      }

      for (int column : columnsToHandle) {
        // First, update the values for all selected rows and memorize the column descriptions.
        columnDescs.addAll(rowItemsFor(model, selectedRows, column)
            .map(this::updateValuesFor)
            .toList());
      }
    } finally {
      // In any case, set all the flags to default.
      model.setMultipleEdit(false);
      model.disableListeners(false);
    }
    return columnDescs;
  }

  private void setDependentValues(ViewModel model, int row, int column) {
    final AbstractColumnDesc columnDescFromEditModel = multipleEditModel.getColumnDesc(column);

    // LOV and keylist editors name other columns filled along with this one; any other editor has
    // none.
    int[] dstIndex = switch (columnDescFromEditModel.getEditor()) {
      case LovEditor<?> lovEditor -> lovEditor.getLovCmdPanel().getDstIndex(multipleEditModel);
      case KeylistEditor<?> keylistEditor -> keylistEditor.mapDependentDestColumnsToIndicesFor(model);
      default -> new int[0];
    };

    for (int dstColumn : dstIndex) {
      // The edited column itself is skipped; updateValuesFor has already written it with the
      // modifier applied. Dependent columns get row 0's value unchanged.
      if (dstColumn != column) {
        Object newValue = multipleEditModel.getValueAt(0, dstColumn);
        model.setValueAt(newValue, row, dstColumn);
      }
    }
  }

  /**
   * Pairs an item with its column position so makeTablePane can sort by position.
   */
  private record ColumnItem(int position, MaskItem maskItem) {}

  /**
   * Describes one target cell: a selected row and column of dstModel, paired with the shared edit
   * values of the same column.
   */
  private record RowItem(ViewModel multipleEditModel, ViewModel dstModel, int row, int column) {

    public Modifier modifier() {
      return ViewModels.getValueAt(multipleEditModel, MODIFIER_ROW, column, Modifier.class);
    }

    public Object editValue() {
      return multipleEditModel.getValueAt(VALUE_ROW, column);
    }

    public AbstractColumnDesc columnDesc() {
      return multipleEditModel.getColumnDesc(column);
    }

    public Editor columnEditor() {
      return columnDesc().getEditor();
    }

    /**
     * Combines the shared value with the row's current text. Null becomes empty text, so append
     * and insert always return a String.
     */
    public Object modifiedValue() {
      final Object editValue = editValue();
      final String textToAppend = Objects.toString(editValue, "");
      final String existingText = Objects.toString(dstModel.getValueAt(row, column), "");
      final Editor<?> editor = columnEditor();
      final Object result;
      switch (modifier()) {
        case REPLACE: {
          result = editValue;
          break;
        }
        case APPEND_AFTER: {
          // Example: existing "a", entered "b", pretty separator S gives "a" + S + "b". The
          // separator is omitted when either side is empty or the entered text already starts with
          // the significant separator.
          result = existingText + (
              textToAppend.startsWith(editor.getSignificantMultipleEditAppendSeparator())
                  || textToAppend.isEmpty()
                  || existingText.isEmpty() ? "" : editor.getPrettyPrintMultipleEditAppendSeparator()) + textToAppend;
          break;
        }
        case INSERT_BEFORE: {
          // Mirrors append: the separator is omitted when the entered text already ends with the
          // significant separator, or when either side is empty.
          result = textToAppend + (
              textToAppend.endsWith(editor.getSignificantMultipleEditAppendSeparator())
                  || textToAppend.isEmpty()
                  || existingText.isEmpty() ? "" : editor.getPrettyPrintMultipleEditAppendSeparator()) + existingText;
          break;
        }
        default: {
          // Covers Modifier.NONE, the value every column starts with, which writes the entered
          // value like REPLACE.
          result = editValue;
          break;
        }
      }
      return result;
    }
  }

  private static final class
      EditVetoException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int MAX_TEXT_SIZE = 100;
    private static final String ELLIPSIS = "...";
    /**
     * Leaves room for the ellipsis, so a shortened text is exactly MAX_TEXT_SIZE characters: 97
     * kept plus three dots.
     */
    private static final int SHORTEND_TEXT_SIZE = MAX_TEXT_SIZE - ELLIPSIS.length();

    private final RowItem rowItem;

    public EditVetoException(RowItem rowItem) {
      super(rowItem.toString());
      this.rowItem = rowItem;
    }

    private static String shortenedValue(final Object value) {
      final String valueText = Objects.toString(value, "");
      return valueText.length() > MAX_TEXT_SIZE
          ? valueText.substring(0, SHORTEND_TEXT_SIZE) + ELLIPSIS : valueText;
    }

    public String getUserMessage() {
      // Builds an HTML message naming the column label, the rejected combined value and the
      // entered value. The operation word between them is chosen from the row's modifier.
      return """
             <html>Änderung für Spalte "%s" nicht möglich.<br><br>Ungültiger Wert: "%s"<br>%s "%s"</html>\
             """.formatted(rowItem.columnDesc().getColumnLabel(),
            shortenedValue(rowItem.modifiedValue()),
            switch (rowItem.modifier()) {
              case APPEND_AFTER -> "anhängen von";
              case INSERT_BEFORE -> "einfügen von";
              default -> "ersetzen mit";
            },
            shortenedValue(rowItem.editValue()));
    }
  }
}
