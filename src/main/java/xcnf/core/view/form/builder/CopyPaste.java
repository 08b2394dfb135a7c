/*
 * Acts as a clipboard for form items placed on a table grid. copy captures each item's XML, its
 * label and field cell constraints, and the sizes of the copied columns and rows; paste re-inserts
 * the items into free cells of an RdTableLayout. Entries live in myCopyDesc, and myCurrent is a
 * cursor into it, with -1 meaning nothing is held. initMinMax computes the bounding rectangle of
 * the entries from the cursor onward, and it must run before pasteSingle or pasteMultiple, which
 * translate constraints against that rectangle. Each placement rewrites the lcss and css elements
 * through buildConstraints and hands the XML to SimpleRdTableNode.readElement.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Stateful holder: every pasteSingle call advances the cursor by one entry, so repeated pastes
 * walk through the copied items until rewind resets the cursor.
 */
final class CopyPaste {

  /**
   * Bundles the target layout with the arguments passed on to SimpleRdTableNode.readElement;
   * keepDistance forces pasteEnBlock into pasteMultiple, rightToPos makes pasteMultiple start its
   * search at the layout's current min column, and mustSetSize enables copying the stored sizes.
   */
  static record PasteParams(
      RdTableLayout tableLayout,
      CnfBase base,
      int level,
      XmlToRdOptions inout,
      boolean keepDistance,
      boolean rightToPos,
      boolean mustSetSize) {
        
    /**
     * Leaves keepDistance and rightToPos false, so an en-block paste may go item by item and a
     * multiple paste starts searching at column 0.
     */
    static PasteParams of(RdTableLayout tableLayout, CnfBase base, int level, XmlToRdOptions inout, boolean setSize) {
      return new PasteParams(tableLayout, base, level, inout, false, false, setSize);
    }
  }

  /**
   * One entry per copied item, in the order the items were collected.
   */
  private CopyDesc[] myCopyDesc;
  /**
   * Index of the next entry to paste; -1 after construction or after a copy that found no marked
   * node, which makes paste a no-op and getRemaining return -1.
   */
  private int myCurrent;
  /**
   * Scratch outputs of xmlToConstraints, read into a CopyDesc right after each call.
   */
  private TableLayoutConstraints myLabelConstraints;
  private TableLayoutConstraints myFieldConstraints;

  /**
   * Sizes of the copied columns and rows, indexed relative to the bounding rectangle's min column
   * and min row.
   */
  private double[] myColSize;
  private double[] myRowSize;

  /**
   * Bounding rectangle over the entries from myCurrent onward, recomputed by initMinMax.
   */
  private int myMinCol;
  private int myMinRow;
  private int myMaxCol;
  private int myMaxRow;

  CopyPaste() {
    myCurrent = -1;
  }

  /**
   * Stores one item from raw XML; the first column size is labelSize and the rest are fieldSize,
   * so cols 3 gives [labelSize, fieldSize, fieldSize], while every row of the item's span gets
   * rowSize.
   */
  void copy(String xml, int cols, double labelSize, double fieldSize, double rowSize) throws IOException {
    myCopyDesc = new CopyDesc[1];
    myCopyDesc[0] = new CopyDesc();
    myCopyDesc[0].xml = xml;
    xmlToConstraints(new XmlInReader(new StringReader(myCopyDesc[0].xml)));
    myCopyDesc[0].labelConstraints = myLabelConstraints;
    myCopyDesc[0].fieldConstraints = myFieldConstraints;
    // The cursor must be 0 before initMinMax, which reads myCopyDesc[myCurrent] to seed the
    // rectangle.
    myCurrent = 0;

    initMinMax();
    myColSize = new double[cols];
    for(int i = 0; i < myColSize.length; i++) {
      myColSize[i] = i == 0 ? labelSize : fieldSize;
    }

    // One size per row of the rectangle, e.g. rows 2 to 4 give three entries.
    myRowSize = new double[myMaxRow - myMinRow + 1];
    Arrays.fill(myRowSize, rowSize);
  }

  /**
   * Collects the nodes of all marked cells, scanning column by column, and stores each node once
   * in first-seen order even when it covers several marked cells. baseCol and baseRow shrink to
   * the smallest XPOS and YPOS found on the label and field rows and mark where the source column
   * and row sizes are read.
   */
  void copy(RdTableLayout tableLayout, String css, RdToXmlOptions inout) throws IOException {
    RdItemPanel[][] itemPanels = tableLayout.getMap();
    int cols = tableLayout.getColumns();
    int rows = tableLayout.getRows();

    // Start at the last index so every smaller XPOS or YPOS replaces them; with no positions found
    // they stay there.
    int baseCol = cols - 1;
    int baseRow = rows - 1;

    Set<RdTableNode> addedNodes = new HashSet<>();
    List<RdTableNode> nodeList = new ArrayList<>();
    for(int column = 0; column < cols; column++) {
      for(int row = 0; row < rows; row++) {
        RdTableNode node = itemPanels[column][row].getNode();
        if(itemPanels[column][row].isMarked() && node != null) {
          if(addedNodes.add(node)) {
            nodeList.add(node);
          }
          ViewModel itemModel = node.getItemModel();
          int itemLabelRow = node.getItemRow(true);
          // A -1 row index is skipped, so only existing label or field rows contribute positions.
          if(itemLabelRow != -1) {
            Integer xPos = ViewModels.getValueAt(itemModel, itemLabelRow, "XPOS", Integer.class);
            if(xPos != null && xPos < baseCol) {
              baseCol = xPos;
            }

            Integer yPos = ViewModels.getValueAt(itemModel, itemLabelRow, "YPOS", Integer.class);
            if(yPos != null && yPos < baseRow) {
              baseRow = yPos;
            }
          }
          int itemRow = node.getItemRow(false);
          if(itemRow != -1) {
            Integer xPos = ViewModels.getValueAt(itemModel, itemRow, "XPOS", Integer.class);
            if(xPos != null && xPos < baseCol) {
              baseCol = xPos;
            }

            Integer yPos = ViewModels.getValueAt(itemModel, itemRow, "YPOS", Integer.class);
            if(yPos != null && yPos < baseRow) {
              baseRow = yPos;
            }
          }
        }
      }
    }

    int size = nodeList.size();
    // With no marked node the cursor becomes -1 so later pastes do nothing, although the previous
    // entries stay in the array.
    if(size <= 0) {
      myCurrent = -1;
      return;
    }
    myCopyDesc = new CopyDesc[size];
    for(int i = 0; i < size; i++) {
      RdTableNode node = nodeList.get(i);

      myCopyDesc[i] = new CopyDesc();

      // Serializes the node into a string, which becomes the entry's XML.
      try(StringWriter stringWriter = new StringWriter(); XmlOutWriter out = new XmlOutWriter(stringWriter)) {
        node.rdToXml(out, css, inout);

        myCopyDesc[i].xml = stringWriter.toString();
      }

      // Parses the XML just written to extract its lcss and css constraints.
      XmlInReader xmlReader = new XmlInReader(new StringReader(myCopyDesc[i].xml));
      xmlToConstraints(xmlReader);
      myCopyDesc[i].labelConstraints = myLabelConstraints;
      myCopyDesc[i].fieldConstraints = myFieldConstraints;
    }
    myCurrent = 0;

    initMinMax();

    // Rectangle width, e.g. min column 2 and max column 4 give three sizes read from columns
    // baseCol, baseCol+1 and baseCol+2.
    myColSize = new double[(myMaxCol - myMinCol + 1)];
    for(int i = 0; i < myColSize.length; i++) {
      myColSize[i] = tableLayout.getColumn(baseCol + i);
    }

    myRowSize = new double[myMaxRow - myMinRow + 1];
    for(int i = 0; i < myRowSize.length; i++) {
      myRowSize[i] = tableLayout.getRow(baseRow + i);
    }
  }

  /**
   * When the number from getInsertPos is at least span and keepDistance is off, pastes every
   * remaining entry one by one inside a locked region, accumulating the selection; otherwise
   * pasteMultiple places the remaining entries together, keeping their relative positions.
   */
  private void pasteEnBlock(PasteParams params, int span) throws IOException {
    RdTableLayout tableLayout = params.tableLayout();
    int count = tableLayout.getInsertPos();
    if(count >= span && !params.keepDistance()) { // вставить переданную структуру целиком и, возможно, не целиком
      boolean[][] save = tableLayout.saveSelection();

      save = tableLayout.restSelection(save);
      int maxRow = tableLayout.getMaxRow();

      // Cells up to maxRow stay locked for the whole loop and are unlocked before the selection is
      // restored.
      boolean[][] lock = tableLayout.lockCells(maxRow);
      // Terminates because each pasteSingle advances myCurrent.
      while(myCurrent < myCopyDesc.length) {

        pasteSingle(params);
        // Records the selection after each paste, passing the earlier record in when there is one.
        save = save == null ? tableLayout.saveSelection() : tableLayout.saveSelection(save);
      }
      tableLayout.unlockCells(lock);

      tableLayout.restoreSelection(save);
    }
    else {
      pasteMultiple(params);
    }
  }

  /**
   * Does nothing when nothing is copied or every entry is used; otherwise en-block pastes all
   * remaining entries and the other mode pastes only the next one.
   */
  void paste(PasteParams params, boolean enBlock) throws IOException {
    if(myCurrent == -1 || myCurrent >= myCopyDesc.length) {
      return;
    }
    // Recomputed because earlier pastes may have advanced the cursor, shrinking the rectangle.
    initMinMax();

    // Cell count of the rectangle, e.g. columns 1 to 2 and rows 3 to 5 give 2 * 3 = 6.
    int span = (myMaxCol - myMinCol + 1) * (myMaxRow - myMinRow + 1);

    if(enBlock) {
      pasteEnBlock(params, span);
    }
    else {
      RdTableLayout tableLayout = params.tableLayout();
      int count = tableLayout.getInsertPos();
      // The lock and selection restore are only used when getInsertPos reports at least span.
      if(count >= span) {
        boolean[][] save = tableLayout.saveSelection();

        save = tableLayout.restSelection(save);
        int maxRow = tableLayout.getMaxRow();

        boolean[][] lock = tableLayout.lockCells(maxRow);

        pasteSingle(params);

        tableLayout.unlockCells(lock);

        tableLayout.restoreSelection(save);
      }
      else {
        pasteSingle(params);
      }
    }
  }

  /**
   * Consumes the next entry and places its label and field in reading order as given by isBefore,
   * the earlier part first. Each part keeps its width and height but moves to the layout's free
   * min column and row, and its offset inside the rectangle selects the sizes to copy.
   */
  void pasteSingle(PasteParams params) throws IOException {

    CopyDesc copyDesc = myCopyDesc[myCurrent++];
    RdTableLayout tableLayout = params.tableLayout();

    TableLayoutConstraints labelConstraints = null;

    int lcBaseCol = -1;
    int lcBaseRow = -1;

    // Offset into the size arrays, e.g. field col1 5 with myMinCol 3 gives 2.
    int fcBaseCol = copyDesc.fieldConstraints.col1 - myMinCol;
    int fcBaseRow = copyDesc.fieldConstraints.row1 - myMinRow;

    TableLayoutConstraints fieldConstraints;
    if(copyDesc.labelConstraints != null) {
      lcBaseCol = copyDesc.labelConstraints.col1 - myMinCol;
      lcBaseRow = copyDesc.labelConstraints.row1 - myMinRow;

      if(isBefore(copyDesc.labelConstraints, copyDesc.fieldConstraints)) { // сначала метка, потом поле
        // Free-slot state is initialised before allUnmarked and insertFreeSlots use it.
        tableLayout.pInitFree();

        int lcCols = copyDesc.labelConstraints.col2 - copyDesc.labelConstraints.col1 + 1;
        int lcRows = copyDesc.labelConstraints.row2 - copyDesc.labelConstraints.row1 + 1;
        int fcCols = copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1 + 1;
        int fcRows = copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1 + 1;

        if(tableLayout.allUnmarked()) { // режим "пустой" формы
          handleAllUnmarked(tableLayout, lcCols, lcRows, fcCols, fcRows);
        }

        insertFreeSlots(tableLayout, 0, lcCols, lcRows);

        int minCol = tableLayout.pGetMinCol();
        int minRow = tableLayout.pGetMinRow();

        // Reset between the two placements, so the second part's search starts at column 0.
        tableLayout.pSetNextInsertPos(0);

        labelConstraints = makeCopy(copyDesc.labelConstraints);
        labelConstraints.col1 = minCol;
        // Keeps the span, e.g. source columns 4 to 5 placed at minCol 1 become 1 to 2.
        labelConstraints.col2 = minCol + copyDesc.labelConstraints.col2 - copyDesc.labelConstraints.col1;
        labelConstraints.row1 = minRow;
        labelConstraints.row2 = minRow + copyDesc.labelConstraints.row2 - copyDesc.labelConstraints.row1;

        insertFreeSlots(tableLayout, 0, fcCols, fcRows);

        minCol = tableLayout.pGetMinCol();
        minRow = tableLayout.pGetMinRow();

        fieldConstraints = makeCopy(copyDesc.fieldConstraints);
        fieldConstraints.col1 = minCol;
        fieldConstraints.col2 = minCol + copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1;
        fieldConstraints.row1 = minRow;
        fieldConstraints.row2 = minRow + copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1;
      }
      else {
        tableLayout.pInitFree();

        int fcCols = copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1 + 1;
        int fcRows = copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1 + 1;
        int lcCols = copyDesc.labelConstraints.col2 - copyDesc.labelConstraints.col1 + 1;
        int lcRows = copyDesc.labelConstraints.row2 - copyDesc.labelConstraints.row1 + 1;

        if(tableLayout.allUnmarked()) { // режим "пустой" формы
          handleAllUnmarked(tableLayout, lcCols, lcRows, fcCols, fcRows);
        }

        insertFreeSlots(tableLayout, 0, fcCols, fcRows);

        int minCol = tableLayout.pGetMinCol();
        int minRow = tableLayout.pGetMinRow();

        tableLayout.pSetNextInsertPos(0);

        fieldConstraints = makeCopy(copyDesc.fieldConstraints);
        fieldConstraints.col1 = minCol;
        fieldConstraints.col2 = minCol + copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1;
        fieldConstraints.row1 = minRow;
        fieldConstraints.row2 = minRow + copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1;

        insertFreeSlots(tableLayout, 0, lcCols, lcRows);

        minCol = tableLayout.pGetMinCol();
        minRow = tableLayout.pGetMinRow();

        labelConstraints = makeCopy(copyDesc.labelConstraints);
        labelConstraints.col1 = minCol;
        labelConstraints.col2 = minCol + copyDesc.labelConstraints.col2 - copyDesc.labelConstraints.col1;
        labelConstraints.row1 = minRow;
        labelConstraints.row2 = minRow + copyDesc.labelConstraints.row2 - copyDesc.labelConstraints.row1;
      }
    }
    else { // только поле
      tableLayout.pInitFree();

      int fcCols = copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1 + 1;
      int fcRows = copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1 + 1;

      if(tableLayout.allUnmarked()) { // режим "пустой" формы
        handleAllUnmarked(tableLayout, -1, -1, fcCols, fcRows);
      }

      insertFreeSlots(tableLayout, 0, fcCols, fcRows);

      int minCol = tableLayout.pGetMinCol();
      int minRow = tableLayout.pGetMinRow();

      fieldConstraints = makeCopy(copyDesc.fieldConstraints);
      fieldConstraints.col1 = minCol;
      fieldConstraints.col2 = minCol + copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1;
      fieldConstraints.row1 = minRow;
      fieldConstraints.row2 = minRow + copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1;
    }

    // A null label string makes buildConstraints leave the lcss element untouched.
    String lcss = labelConstraints != null ? RdTableLayout.constraintsToString(labelConstraints) : null;

    String css = RdTableLayout.constraintsToString(fieldConstraints);

    if(params.mustSetSize() && myColSize != null && myRowSize != null) {
      setColRowSize(tableLayout, labelConstraints, fieldConstraints, lcBaseCol, lcBaseRow, fcBaseCol, fcBaseRow);
    }

    String xml = buildConstraints(copyDesc.xml, lcss, css);

    // Reads the rewritten XML as a new node under base at level.
    SimpleRdTableNode.readElement(xml, params.base(), params.level(), params.inout());
  }

  /**
   * Places the label at the current free slot, then demarks all cells and marks (fCol, fRow) so
   * the field's search runs from that cell. The entry must have label constraints, since they are
   * read without a null check; columns decides whether sizes are copied.
   */
  void pasteSingle(RdTableLayout layout, CnfBase base, int level, XmlToRdOptions inout, int fCol, int fRow, boolean columns)
      throws IOException {

    CopyDesc copyDesc = myCopyDesc[myCurrent++];

    // Its result is discarded here.
    layout.getInsertPos();

    int lcBaseCol = copyDesc.labelConstraints.col1 - myMinCol;
    int lcBaseRow = copyDesc.labelConstraints.row1 - myMinRow;

    layout.pInitFree();

    int lcCols = copyDesc.labelConstraints.col2 - copyDesc.labelConstraints.col1 + 1;
    int lcRows = copyDesc.labelConstraints.row2 - copyDesc.labelConstraints.row1 + 1;

    insertFreeSlots(layout, 0, lcCols, lcRows);

    int minCol = layout.pGetMinCol();
    int minRow = layout.pGetMinRow();

    TableLayoutConstraints labelConstraint = makeCopy(copyDesc.labelConstraints);
    labelConstraint.col1 = minCol;
    labelConstraint.col2 = minCol + copyDesc.labelConstraints.col2 - copyDesc.labelConstraints.col1;
    labelConstraint.row1 = minRow;
    labelConstraint.row2 = minRow + copyDesc.labelConstraints.row2 - copyDesc.labelConstraints.row1;

    layout.demarkAll();
    layout.getMap()[fCol][fRow].setMarked(true);

    layout.getInsertPos();

    int fcBaseCol = copyDesc.fieldConstraints.col1 - myMinCol;
    int fcBaseRow = copyDesc.fieldConstraints.row1 - myMinRow;

    layout.pInitFree();

    int fcCols = copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1 + 1;
    int fcRows = copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1 + 1;

    insertFreeSlots(layout, 0, fcCols, fcRows);

    minCol = layout.pGetMinCol();
    minRow = layout.pGetMinRow();

    TableLayoutConstraints fieldConstraint = makeCopy(copyDesc.fieldConstraints);
    fieldConstraint.col1 = minCol;
    fieldConstraint.col2 = minCol + copyDesc.fieldConstraints.col2 - copyDesc.fieldConstraints.col1;
    fieldConstraint.row1 = minRow;
    fieldConstraint.row2 = minRow + copyDesc.fieldConstraints.row2 - copyDesc.fieldConstraints.row1;

    String lcss = RdTableLayout.constraintsToString(labelConstraint);

    String css = RdTableLayout.constraintsToString(fieldConstraint);

    if(columns && myColSize != null && myRowSize != null) {
      setColRowSize(layout, labelConstraint, fieldConstraint, lcBaseCol, lcBaseRow, fcBaseCol, fcBaseRow);
    }

    String xml = buildConstraints(copyDesc.xml, lcss, css);

    SimpleRdTableNode.readElement(xml, base, level, inout);
  }

  /**
   * Applies sizes in the same label-then-field or field-then-label order used for placement; a
   * field-only entry sizes just the field.
   */
  private void setColRowSize(RdTableLayout layout, TableLayoutConstraints labelConstraints, TableLayoutConstraints fieldConstraints,
      int lcBaseCol, int lcBaseRow, int fcBaseCol, int fcBaseRow) {
    if(labelConstraints != null && fieldConstraints != null) {
      if(isBefore(labelConstraints, fieldConstraints)) { // сначала метка, потом поле
        setColSize(layout, lcBaseCol, labelConstraints.col1, labelConstraints.col2);
        setRowSize(layout, lcBaseRow, labelConstraints.row1, labelConstraints.row2);

        setColSize(layout, fcBaseCol, fieldConstraints.col1, fieldConstraints.col2);
        setRowSize(layout, fcBaseRow, fieldConstraints.row1, fieldConstraints.row2);
      }
      else {
        setColSize(layout, fcBaseCol, fieldConstraints.col1, fieldConstraints.col2);
        setRowSize(layout, fcBaseRow, fieldConstraints.row1, fieldConstraints.row2);

        setColSize(layout, lcBaseCol, labelConstraints.col1, labelConstraints.col2);
        setRowSize(layout, lcBaseRow, labelConstraints.row1, labelConstraints.row2);
      }
    }
    else if(fieldConstraints != null) {
      setColSize(layout, fcBaseCol, fieldConstraints.col1, fieldConstraints.col2);
      setRowSize(layout, fcBaseRow, fieldConstraints.row1, fieldConstraints.row2);
    }
  }

  /**
   * Applies all stored sizes to the full rectangle starting at minCol and minRow.
   */
  private void setColRowSize(RdTableLayout llayout, int minCol, int minRow) {
    setColSize(llayout, 0, minCol, minCol + myColSize.length - 1);
    setRowSize(llayout, 0, minRow, minRow + myRowSize.length - 1);
  }

  /**
   * Sets XSIZE only on empty columns, so occupied columns keep their size; e.g. baseCol 1, col1 6,
   * col2 7 read myColSize[1] and myColSize[2].
   */
  private void setColSize(RdTableLayout layout, int baseCol, int col1, int col2) {
    ViewModel colModel = layout.getColPanel().getViewModel();
    for(int i = col1; i <= col2; i++) {
      if(layout.pIsColEmpty(i)) {
        double columnSize = myColSize[baseCol + i - col1];
        ViewModels.setValueAt(colModel, columnSize, i, "XSIZE");
      }
    }
  }

  /**
   * Same rule for rows, writing XSIZE in the row panel's model.
   */
  private void setRowSize(RdTableLayout layout, int baseRow, int row1, int row2) {
    ViewModel rowModel = layout.getRowPanel().getViewModel();
    for(int i = row1; i <= row2; i++) {
      if(layout.pIsRowEmpty(i)) {
        double rowSize = myRowSize[baseRow + i - row1];
        ViewModels.setValueAt(rowModel, rowSize, i, "XSIZE");
      }
    }
  }

  /**
   * Prepares an empty form: lcCols -1 means no label, so columns grow to fcCols, else to lcCols +
   * fcCols (1 + 2 = 3). It always appends max(lcRows, fcRows) rows, then marks cell [0][0] as the
   * starting point.
   */
  private static void handleAllUnmarked(RdTableLayout layout, int lcCols, int lcRows, int fcCols, int fcRows) {
    int cols = lcCols != -1 ? lcCols + fcCols : fcCols;
    while(layout.getColumns() < cols) {
      layout.insertColumn();
      layout.demarkAll();
    }
    int rows = lcRows > fcRows ? lcRows : fcRows;
    for(int i = 0; i < rows; i++) {
      layout.insertRow(-2d);
      layout.demarkAll();
    }
    layout.getMap()[0][0].setMarked(true);
    layout.pInitFree();
  }

  /**
   * Places the whole rectangle at once and shifts every remaining entry by the same offset, e.g.
   * myMinCol 2 and free minCol 5 move column 3 to 6. It does not advance myCurrent.
   */
  private void pasteMultiple(PasteParams params) throws IOException {
    initMinMax();

    params.tableLayout().pInitFree();

    int cols = myMaxCol - myMinCol + 1;
    int rows = myMaxRow - myMinRow + 1;

    if(params.tableLayout().allUnmarked()) { // режим "пустой" формы
      handleAllUnmarked(params.tableLayout(), -1, -1, cols, rows);
    }

    // rightToPos starts the search at the current min column instead of column 0.
    insertFreeSlots(params.tableLayout(), params.rightToPos() ? params.tableLayout().pGetMinCol() : 0, cols, rows);

    int minCol = params.tableLayout().pGetMinCol();
    int minRow = params.tableLayout().pGetMinRow();

    if(params.mustSetSize() && myColSize != null && myRowSize != null) {
      setColRowSize(params.tableLayout(), minCol, minRow);
    }

    List<TableLayoutConstraints> constraints = new ArrayList<>();
    for(int i = myCurrent; i < myCopyDesc.length; i++) {
      CopyDesc copyDesc = myCopyDesc[i];

      TableLayoutConstraints labelConstraint = copyDesc.labelConstraints != null ? makeCopy(copyDesc.labelConstraints) : null;
      TableLayoutConstraints fieldConstraint = copyDesc.fieldConstraints != null ? makeCopy(copyDesc.fieldConstraints) : null;
      if(labelConstraint != null) {
        labelConstraint.col1 = labelConstraint.col1 - myMinCol + minCol;
        labelConstraint.col2 = labelConstraint.col2 - myMinCol + minCol;
        labelConstraint.row1 = labelConstraint.row1 - myMinRow + minRow;
        labelConstraint.row2 = labelConstraint.row2 - myMinRow + minRow;
        constraints.add(labelConstraint);
      }
      if(fieldConstraint != null) {
        fieldConstraint.col1 = fieldConstraint.col1 - myMinCol + minCol;
        fieldConstraint.col2 = fieldConstraint.col2 - myMinCol + minCol;
        fieldConstraint.row1 = fieldConstraint.row1 - myMinRow + minRow;
        fieldConstraint.row2 = fieldConstraint.row2 - myMinRow + minRow;
        constraints.add(fieldConstraint);
      }

      String lcss = labelConstraint != null ? RdTableLayout.constraintsToString(labelConstraint) : null;

      String css = fieldConstraint != null ? RdTableLayout.constraintsToString(fieldConstraint) : null;

      String xml = buildConstraints(copyDesc.xml, lcss, css);

      SimpleRdTableNode.readElement(xml, params.base(), params.level(), params.inout());
    }

    RdItemPanel[][] rip = params.tableLayout().getMap();
    // After all nodes are read, marks the top-left cell of each pasted label and field.
    for(TableLayoutConstraints tlc : constraints) {
      rip[tlc.col1][tlc.row1].setMarked(true);
    }

  }

  /**
   * Seeds from the entry at the cursor, using its label or else its field, then widens over every
   * later entry; myCurrent must be a valid index.
   */
  private void initMinMax() {
    TableLayoutConstraints tlc = myCopyDesc[myCurrent].labelConstraints;
    if(tlc == null) {
      tlc = myCopyDesc[myCurrent].fieldConstraints;
    }
    myMinCol = tlc.col1;
    myMinRow = tlc.row1;
    myMaxCol = tlc.col2;
    myMaxRow = tlc.row2;
    for(int i = myCurrent; i < myCopyDesc.length; i++) {
      tlc = myCopyDesc[i].labelConstraints;
      if(tlc != null) {
        if(tlc.col1 < myMinCol) {
          myMinCol = tlc.col1;
        }
        if(tlc.row1 < myMinRow) {
          myMinRow = tlc.row1;
        }

        if(tlc.col2 > myMaxCol) {
          myMaxCol = tlc.col2;
        }
        if(tlc.row2 > myMaxRow) {
          myMaxRow = tlc.row2;
        }
      }

      tlc = myCopyDesc[i].fieldConstraints;
      if(tlc != null) {
        if(tlc.col1 < myMinCol) {
          myMinCol = tlc.col1;
        }
        if(tlc.row1 < myMinRow) {
          myMinRow = tlc.row1;
        }

        if(tlc.col2 > myMaxCol) {
          myMaxCol = tlc.col2;
        }
        if(tlc.row2 > myMaxRow) {
          myMaxRow = tlc.row2;
        }
      }
    }
  }

  int getRemaining() {
    // Entries still to paste, 0 once all are used, -1 when nothing was copied.
    return myCurrent != -1 ? myCopyDesc.length - myCurrent : -1;
  }

  void rewind() {
    // Lets the same entries be pasted again, unless nothing is held.
    if(myCurrent != -1) {
      myCurrent = 0;
    }
  }

  /**
   * Clears both outputs, then reads the optional lcss element before css, matching the order
   * buildConstraints writes them; an empty document leaves both null.
   */
  private void xmlToConstraints(XmlInReader xmlReader) throws IOException {
    myLabelConstraints = null;
    myFieldConstraints = null;

    if(xmlReader.getTag() == null) {
      return;
    }

    if(xmlReader.tryStartTag("lcss")) {
      myLabelConstraints = RdTableLayout.stringToConstraints(xmlReader.readXml());
    }

    if(xmlReader.tryStartTag("css")) {
      myFieldConstraints = RdTableLayout.stringToConstraints(xmlReader.readXml());
    }
  }

  /**
   * Writes the root tag, replaces the content of lcss and css when a new value is given and the
   * element is present, and appends the rest of the input unchanged. For a null value, tryStartTag
   * is not called for that element.
   */
  static String buildConstraints(String xml, String labelConstraints, String fieldConstraints) throws IOException {
    StringBuilder res = new StringBuilder();

    XmlInReader reader = new XmlInReader(new StringReader(xml));

    String tag = reader.getTag();

    res.append('<').append(tag).append(">\n");
    if(labelConstraints != null && reader.tryStartTag("lcss")) {
      reader.readXml();
      res
          .append("  <")
          .append("lcss")
          .append('>')
          .append(labelConstraints)
          .append("</")
          .append("lcss")
          .append(">\n");
    }
    if(fieldConstraints != null && reader.tryStartTag("css")) {
      reader.readXml();
      res
          .append("  <")
          .append("css")
          .append('>')
          .append(fieldConstraints)
          .append("</")
          .append("css")
          .append('>');
    }
    res.append(reader.getRemainder());

    return res.toString();
  }

  /**
   * Reading order by row, then column: label (2,1) before field (2,3) gives true, and identical
   * positions give false.
   */
  private static boolean isBefore(TableLayoutConstraints labelConstraints, TableLayoutConstraints fieldConstraints) {
    if(labelConstraints.row1 < fieldConstraints.row1) {
      return true;
    }
    if(labelConstraints.row1 == fieldConstraints.row1) {
      return labelConstraints.col1 < fieldConstraints.col1;
    }
    return false;
  }

  /**
   * Appends columns with value 60 until there are startCol + cols, and rows with -2 until they
   * reach pGetMinRow() + rows. It then moves the insert position from startCol until pIsFree(cols,
   * rows) holds, adding rows as each move requires, and keeps the selection across every insert.
   */
  private static void insertFreeSlots(RdTableLayout layout, int startCol, int cols, int rows) {
    while(layout.getColumns() < startCol + cols) {
      boolean[][] sel = layout.saveSelection();
      layout.insertColumn(layout.getColumns(), 60d);
      layout.restoreSelection(sel);
      layout.pGetFree();
    }

    while(layout.getRows() < layout.pGetMinRow() + rows) {
      boolean[][] sel = layout.saveSelection();
      layout.insertRow(layout.getRows(), -2d);
      layout.restoreSelection(sel);
      layout.pGetFree();
    }

    while(!layout.pIsFree(cols, rows)) {
      layout.pSetNextInsertPos(startCol);
      while(layout.getRows() < layout.pGetMinRow() + rows) {
        boolean[][] sel = layout.saveSelection();
        layout.insertRow(layout.getRows(), -2d);
        layout.restoreSelection(sel);
        layout.pGetFree();
      }
    }
  }

  CopyDesc[] getCopyDesc() {
    // Array copy only; the CopyDesc objects are shared with this holder.
    return myCopyDesc.clone();
  }

  /**
   * Resets the cursor to 0; the rectangle is recomputed by the next paste through initMinMax.
   */
  void setCopyDesc(CopyDesc[] columnDescs, double[] colSize, double[] rowSize) {
    myCopyDesc = columnDescs.clone();
    myCurrent = 0;

    myColSize = colSize.clone();
    myRowSize = rowSize.clone();
  }

  /**
   * Copies coordinates and alignment so the placement code can move the copy without altering the
   * stored entry.
   */
  private static TableLayoutConstraints makeCopy(TableLayoutConstraints source) {
    TableLayoutConstraints copy = new TableLayoutConstraints();
    copy.col1 = source.col1;
    copy.col2 = source.col2;
    copy.row1 = source.row1;
    copy.row2 = source.row2;
    copy.hAlign = source.hAlign;
    copy.vAlign = source.vAlign;
    return copy;
  }

  /**
   * One copied item; labelConstraints is null for a field-only item.
   */
  static final class CopyDesc {
    String xml;
    TableLayoutConstraints labelConstraints;
    TableLayoutConstraints fieldConstraints;
  }
}
