package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.eclipse.collections.api.set.primitive.CharSet;
import org.eclipse.collections.impl.set.mutable.primitive.CharHashSet;

import xcnf.core.Global;
import xcnf.core.util.TableModelEvents;
import xcnf.core.util.Utilities;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** table layout of the rd panel, keeping a grid of item panels. */
final class RdTableLayout extends TableLayout {

  /** serial id. */
  private static final long serialVersionUID = 1L;

  /** size type: absolute size. */
  private static final int TYPE_ABSOLUTE = 1;
  /** size type: relative size. */
  private static final int TYPE_RELATIVE = 2;
  /** size type: fill. */
  private static final int TYPE_FILL = 3;
  /** size type: preferred size. */
  private static final int TYPE_PREFFERED = 4;
  /** size type: minimum size. */
  private static final int TYPE_MINIMUM = 5;
  /** size type: space. */
  private static final int TYPE_SPACE = 6;

  private static final String DELETE_MESSAGE_TITLE = "Achtung Löschen!";

  /* Aligns */
  /** Aligns item to top of cell as much as posible. */
  public static final int XF_ALIGN_TOP = 1;
  /** Aligns item to left of cell as much as posible. */
  public static final int XF_ALIGN_LEFT = 1;
  /** Aligns item to bottom of cell as much as posible. */
  public static final int XF_ALIGN_BOTTOM = 3;
  /** Aligns item to right of cell as much as posible. */
  public static final int XF_ALIGN_RIGHT = 3;
  /** Aligns item to fill the cell. */
  public static final int XF_ALIGN_FULL = 4;
  /** Aligns item to center of cell. */
  public static final int XF_ALIGN_CENTER = 2;

  /** default preferred size for new columns and rows. */
  private static final double DEFAULT_SIZE = 60;

  /** default preferred size for new rows. */
  static final double DEFAULT_ROW_SIZE = DEFAULT_SIZE;

  /** default preferred size for new columns. */
  static final double DEFAULT_COLUMN_SIZE = DEFAULT_SIZE;

  /** horizontal/vertical alignment characters. */
  private static final CharSet ALIGN_CHARACTERS = new CharHashSet(new char[] {'l', 't', 'c', 'r', 'b', 'f'}).asUnmodifiable();

  /** rd panel owning this layout. */
  private final RdPanel rdPanel;

  /** rd dialog. */
  private final JDialog dialog;

  /** container panel where all components are in. */
  private final JPanel panel;

  /** xmltord options. */
  private final XmlToRdOptions options;

  /** mouse listener for all rip's. */
  private final MouseListener mouseListener = new RdPanelMouseListener();

  /** key listener for all rip's. */
  private final KeyListener keyListener = new ItemPanelKeyListener();

  /** map of the components. */
  private RdItemPanel[][] itemGrid = new RdItemPanel[0][];

  /** column count. */
  private int columnCount;

  /** row count. */
  private int rowCount;

  /** last clicked item panel. */
  private RdItemPanel lastMarked;

  /** column model view. */
  private ViewPanel columnPanel;

  /** column model. */
  private ViewModel columnModel;

  /** rows view. */
  private ViewPanel rowViewPanel;

  /** row model. */
  private ViewModel rowModel;

  /** Items, cls, rws model view. */
  private ViewPanel itemViewPanel;

  /** items, cls, rws model. */
  private ViewModel itemModel;

  /** options model. */
  private ViewModel optionsModel;

  /** listener to be informed about any selection changes. */
  private RdSelListener selectionListener;

  /** rip count. */
  private int count;

  /** minimum column for marked items. */
  private int minCol;

  /** maximum column for marked items. */
  private int maxCol;

  /** minimum row for marked items. */
  private int minRow;

  /** maximum row for marked items. */
  private int maxRow;

  /** select state for table models. */
  private int internalSelect;

  /** free cells while placing items. */
  private boolean[][] pFree;

  /** current column while placing items. */
  private int pMinCol;

  /** current row while placing items. */
  private int pMinRow;

  /**
   * ctor.
   *
   * @param rdPanel rd panel owning this layout
   * @param dialog Rd dialog
   * @param panel container panel where all components are in
   * @param options XmlToRd options/defaults
   */
  RdTableLayout(final RdPanel rdPanel, final JDialog dialog, final JPanel panel,
      final XmlToRdOptions options) {
    super();
    this.rdPanel = rdPanel;
    this.dialog = dialog;
    this.panel = panel;
    this.panel.addMouseListener(this.mouseListener);
    this.options = options;
    // initial
    this.itemGrid = new RdItemPanel[0][0];
  }

  /**
   * maps char to i values.
   *
   * @param hAlign character
   * @return integer
   */
  private static int hAlignToLayout(final char hAlign) {
    return switch (hAlign) {
      case 'l' -> TableLayoutConstants.LEFT;
      case 'c' -> TableLayoutConstants.CENTER;
      case 'f' -> TableLayoutConstants.FULL;
      case 'r' -> TableLayoutConstants.RIGHT;
      default -> TableLayoutConstants.FULL;
    };
  }

  /**
   * maps char to i values.
   *
   * @param vAlign character
   * @return integer
   */
  private static int vAlignToLayout(final char vAlign) {
    return switch (vAlign) {
      case 't' -> TableLayoutConstants.TOP;
      case 'c' -> TableLayoutConstants.CENTER;
      case 'f' -> TableLayoutConstants.FULL;
      case 'b' -> TableLayoutConstants.BOTTOM;
      default -> TableLayoutConstants.FULL;
    };
  }

  /**
   * maps i to char values.
   *
   * @param hAlign integer
   * @return character
   */
  private static char hAlignToChar(final int hAlign) {
    return switch (hAlign) {
      case 1 -> 'l';
      case 2 -> 'c';
      case 3 -> 'r';
      case 4 -> 'f';
      default -> 'c';
    };
  }

  /**
   * maps i to char values.
   *
   * @param vAlign integer
   * @return character
   */
  private static char vAlignToChar(final int vAlign) {
    return switch (vAlign) {
      case 1 -> 't';
      case 2 -> 'c';
      case 3 -> 'b';
      case 4 -> 'f';
      default -> 'c';
    };
  }

  /**
   * translate from TableLayout constants to characters.
   *
   * @param align TableLayout char
   * @return char
   */
  private static char getHAlign(final int align) {
    return switch (align) {
      case TableLayoutConstants.LEFT -> 'l';
      case TableLayoutConstants.CENTER -> 'c';
      case TableLayoutConstants.FULL -> 'f';
      case TableLayoutConstants.RIGHT -> 'r';
      default -> 'c';
    };
  }

  /**
   * translate from TableLayout constants to characters.
   *
   * @param align TableLayout char
   * @return char
   */
  private static char getVAlign(final int align) {
    return switch (align) {
      case TableLayoutConstants.TOP -> 't';
      case TableLayoutConstants.CENTER -> 'c';
      case TableLayoutConstants.FULL -> 'f';
      case TableLayoutConstants.BOTTOM -> 'b';
      default -> 'c';
    };
  }

  /**
   * get component position as a string.
   *
   * @param tlc integer
   * @return string
   */
  static String constraintsToString(final TableLayoutConstraints tlc) {
    final String horizontalAlign = Character.toString(getHAlign(tlc.hAlign));
    final String verticalAlign = Character.toString(getVAlign(tlc.vAlign));
    // A single-cell area is written as "col,row,h,v" and a spanning one as
    // "col1,row1,col2,row2,h,v"; both forms read back through stringToConstraints. For example
    // 0,1,0,1 with LEFT/TOP becomes "0,1,l,t".
    return tlc.col1 == tlc.col2 && tlc.row1 == tlc.row2 ? (tlc.col1 + "," + tlc.row1 + ","
        + horizontalAlign + "," + verticalAlign)
          : (tlc.col1 + "," + tlc.row1 + "," + tlc.col2 + "," + tlc.row2 + "," + horizontalAlign
              + "," + verticalAlign);
  }

  /**
   * string to TableConstraints.
   *
   * @param constraints constraints: "col,row[,col2,row2][,lcrf][,tcbf]"
   * @return TableLayout constraints
   */
  static TableLayoutConstraints stringToConstraints(final String constraints) {
    final TableLayoutConstraints result = new TableLayoutConstraints();
    int col1 = 0;
    int row1 = 0;
    int col2 = 0;
    int row2 = 0;
    int halign = TableLayout.FULL;
    int valign = TableLayout.FULL;
    boolean halignRead = false;

    // Commas are turned into spaces so the tokenizer splits on whitespace only; "2,3,4,5,l,t"
    // becomes the tokens 2 3 4 5 l t.
    final StringTokenizer st = new StringTokenizer(constraints.replace(',', ' '));
    // The first two tokens must be integers; a missing or non-numeric token throws
    // NoSuchElementException or NumberFormatException to the caller.
    col1 = Integer.parseInt(st.nextToken());
    row1 = Integer.parseInt(st.nextToken());

    // inits values for (optional) ending columns and row
    col2 = col1;
    row2 = row1;

    // reads all optional value
    while (st.hasMoreTokens()) {
      final String token = st.nextToken();
      // Only the first character of an optional token is looked at, so "left" is read the same as
      // "l".
      final char character = token.charAt(0);

      // The first align character is always taken as horizontal and the second as vertical, so "c"
      // alone centers horizontally and leaves the vertical align at FULL. Any token after the
      // second align character overwrites the vertical align.
      if (RdTableLayout.ALIGN_CHARACTERS.contains(character)) {
        // horizontal or vertical align
        if (halignRead) {
          valign = RdTableLayout.vAlignToLayout(character);
        } else {
          halign = RdTableLayout.hAlignToLayout(character);
          halignRead = true;
        }
      } else {
        // columns and rows to span
        col2 = Integer.parseInt(token);
        row2 = Integer.parseInt(st.nextToken());
      }
    }

    // creates Constraint object
    result.col1 = col1;
    result.col2 = col2;
    result.row1 = row1;
    result.row2 = row2;

    result.hAlign = halign;
    result.vAlign = valign;

    return result;
  }

  /**
   * get Panel.
   *
   * @return panel
   */
  JPanel getPanel() {
    return this.panel;
  }

  /**
   * get a free marked area of the given size.
   *
   * @param columns columns to span
   * @param rows rows to span
   * @return constraints of the free area or <tt>null</tt>
   */
  TableLayoutConstraints getSlot(final int columns, final int rows) {
    // Scans columns first, so the leftmost free marked cell wins, and the topmost one within that
    // column.
    loop: for (int column = 0; column < this.columnCount; column++) {
      for (int row = 0; row < this.rowCount; row++) {
        RdItemPanel r = this.itemGrid[column][row];
        // Only a marked placeholder can be the top left corner of the area; cells of the area
        // itself need not be marked, only empty of nodes.
        if (r.isMarked() && r.getNode() == null) {
          // found a marked panel, check it's neighbours
          boolean found = true;
          for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
              // A column overflow ends the search; a row overflow (row + y >= rowCount) only
              // rejects this candidate.
              if (column + x >= this.itemGrid.length) {
                // Leaving the outer loop here ends the whole search, so no slot further right is
                // tried once one candidate runs past the right edge.
                break loop; // area exceeds the grid
              }
              if (row + y >= this.rowCount) {
                found = false; // area exceeds the bottom of the grid
                break;
              }
              r = this.itemGrid[column + x][row + y];
              if (r.getNode() != null) {
                // fails, go check another component
                found = false;
                break;
              }
            }
            if (!found) {
              break;
            }
          }

          if (found) {
            // return constraints for the whole component
            final TableLayoutConstraints tlc = new TableLayoutConstraints();
            tlc.col1 = column;
            tlc.row1 = row;
            // The end cells are inclusive; a 2x1 request at (3,0) gives col2 = 4, row2 = 0.
            tlc.col2 = column + columns - 1;
            tlc.row2 = row + rows - 1;
            tlc.hAlign = TableLayout.FULL;
            tlc.vAlign = TableLayout.FULL;

            return tlc;
          }
        }
      }
    }

    return null;
  }

  /**
   * add the node to this panel.
   *
   * @param node node to add or <tt>null</tt>
   * @param constraints where to add
   * @param isLabel add label or component
   * @return RIP
   */
  RdItemPanel add(final RdTableNode node, final String constraints, final boolean isLabel) {
    // gets&refreshes constraints
    final TableLayoutConstraints tableLayoutConstraints = stringToConstraints(constraints);

    // is there a ip already?
    final boolean isNew = this.itemGrid[tableLayoutConstraints.col1][tableLayoutConstraints.row1] == null;
    // A cell that already holds a panel keeps it and only gets new constraints; the running count
    // is increased just for new panels, so it numbers panels in creation order.
    final RdItemPanel itemPanel = isNew ? new RdItemPanel(this.count++)
        : this.itemGrid[tableLayoutConstraints.col1][tableLayoutConstraints.row1];
    if (isNew) {
      itemPanel.setFocusable(true);
    }
    if (node != null) {
      // The node and the panel are linked both ways, and the label flag tells which of the node's
      // two parts this panel shows.
      itemPanel.setNode(node, isLabel);
      node.setRdItemPanel(itemPanel, isLabel);
      itemPanel.setMarked(true);
      // mouse listener for all components
      addListener(node.getLabel());
      addListener(node.getComponent());
    }
    // ensure valid backgroud
    itemPanel.setBackground(this.panel.getBackground());
    // add listeners
    itemPanel.removeMouseListener(this.mouseListener);
    itemPanel.addMouseListener(this.mouseListener);
    itemPanel.removeKeyListener(this.keyListener);
    itemPanel.addKeyListener(this.keyListener);

    // add panel to table position

    if (isNew) {
      // new panel
      this.itemGrid[tableLayoutConstraints.col1][tableLayoutConstraints.row1] = itemPanel;
      // The constraint string is passed on unchanged to the TableLayout, which parses it itself;
      // the grid entry is set first so the cell is taken before the placeholders are cleared.
      this.panel.add(itemPanel, constraints);
    } else {
      // change constraints
      setConstraints(itemPanel, tableLayoutConstraints);
    }

    // remove placeholders covered by the item panel
    updateMap(itemPanel);
    repaintGui();
    return itemPanel;
  }

  /** remove all marked ip's, leaving the empty once on the screen. */
  void remove() {
    // check which panels are marked and hold a node
    final boolean[][] marked = new boolean[this.columnCount][this.rowCount];
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        marked[c][r] = this.itemGrid[c][r].isMarked() && this.itemGrid[c][r].getNode() != null;
      }
    }

    // remove all components which are marked
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        final RdItemPanel cur = this.itemGrid[c][r];

        if (marked[c][r]) {
          remove(cur, true, true);
        }
      }
    }

    // refresh gui
    repaintGui();
    // The last marked panel may now be an empty cell, so shift-click range marking starts afresh.
    this.lastMarked = null;
  }

  /**
   * reduce the component to its left top cell and add the placeholders
   * of the other covered cells again.
   *
   * @param ip ip/component to work with
   * @param tlc restriction constraints
   */
  private void remove(final RdItemPanel ip, final TableLayoutConstraints tlc) {
    // shrinks this component
    final int col1 = tlc.col1;
    final int col2 = tlc.col2;
    final int row1 = tlc.row1;
    final int row2 = tlc.row2;

    tlc.col2 = tlc.col1;
    tlc.row2 = tlc.row1;

    // change constraints
    setConstraints(ip, tlc);

    // add other cells again
    for (int c = col1; c <= col2; c++) {
      for (int r = row1; r <= row2; r++) {
        if (c == col1 && r == row1) {
          continue; // skip the one component we are working with
        }
        // The placeholder panels stay in the grid while covered and are only taken off the
        // container, so they can be added back with fill alignment.
        this.panel.add(this.itemGrid[c][r], Integer.toString(c) + "," + r + ",f,f");
      }
    }
  }

  /**
   * removes the node of a component and reduces it to a single cell,
   * without removing any rows or columns.
   *
   * @param ip component to remove/work with
   * @param withSibling also remove the sibling panel of the same node
   * @param del remove item completly, set reserved only
   */
  void remove(final RdItemPanel ip, final boolean withSibling, final boolean del) {
    // restrict component to minimum size so it will only fill one row&column
    final TableLayoutConstraints tlc = getConstraints(ip);
    tlc.hAlign = TableLayout.FULL;
    tlc.vAlign = TableLayout.FULL;

    // The return value of this call is not used.
    ip.getItemRow();

    final RdTableNode node = ip.removeNode(del);

    // A panel with no node has nothing to remove, so even the sibling is left alone.
    if (node == null) {
      return;
    }

    if (tlc.col2 != tlc.col1 || tlc.row2 != tlc.row1) {
      remove(ip, tlc);
    }

    setConstraints(ip, tlc);

    // remove the sibling
    if (withSibling && (node instanceof RdMaskItemNode || node instanceof RdChoiceItemNode
        || node instanceof RdKeyItemNode || node instanceof RdNetItemNode)) {
      // masks are 2 rip's, one for label, one for component!
      for (int c = 0; c < this.columnCount; c++) {
        for (int r = 0; r < this.rowCount; r++) {
          if (Objects.equals(this.itemGrid[c][r].getNode(), node)) {
            // got neighbour!
            remove(this.itemGrid[c][r], false, del);

            return;
          }
        }
      }
    }
  }

  /**
   * forwards a mouse click to the mouse listener of the item panels.
   *
   * @param e mouse event
   */
  void forwardMouseClick(final MouseEvent e) {
    this.mouseListener.mouseClicked(e);
  }

  /**
   * add listener to components and its childs.
   *
   * @param component component
   */
  private void addListener(final Component component) {
    if (component == null) {
      return;
    }

    // Containers are walked recursively so nested children inside the label or component also
    // forward events.
    if (component instanceof Container c) {
      // All existing mouse and key listeners are removed, including any the component set up
      // itself, before the grid's own are added.
      removeListeners(c);
      c.addMouseListener(this.mouseListener);
      c.addKeyListener(this.keyListener);

      // add listener for all sub-components
      for (final Component element : c.getComponents()) {
        addListener(element);
      }
    } else {
      removeListeners(component);
      component.addMouseListener(this.mouseListener);
      component.addKeyListener(this.keyListener);
    }
  }

  /**
   * remove all mouse and key listeners of a component.
   *
   * @param component component
   */
  private static void removeListeners(final Component component) {
    if (component == null) {
      return;
    }

    // remove all listeners
    final MouseListener[] mouseListeners = component.getMouseListeners();
    for (final MouseListener mouseListener : mouseListeners) {
      component.removeMouseListener(mouseListener);
    }

    final KeyListener[] keyListeners = component.getKeyListeners();
    for (final KeyListener keyListener : keyListeners) {
      component.removeKeyListener(keyListener);
    }
  }

  /**
   * removes the placeholders of all cells covered by the given ip
   * from the panel.
   *
   * @param comp ip whose area is cleared
   */
  private void updateMap(final RdItemPanel comp) {
    // get component area on panel
    final TableLayoutConstraints tlc = super.getConstraints(comp);

    // erase all old placeholders
    for (int x = tlc.col1; x <= tlc.col2; x++) {
      for (int y = tlc.row1; y <= tlc.row2; y++) {
        // The item panel itself is kept; only other placeholder panels inside its area are removed
        // from the container, while the grid still holds them.
        if (this.itemGrid[x][y] != null && this.itemGrid[x][y] != comp) {
          this.panel.remove(this.itemGrid[x][y]);
        }
      }
    }
  }

  /** refreshes the constraints of all inner tables. */
  private void refreshInnerTables() {
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].getNode() instanceof RdInnerTableNode tn) {
          tn.refreshConstraints();
        }
      }
    }
  }

  /**
   * inserts a column behind the marked columns, or at the start if nothing is marked.
   *
   * @see #insertColumn(int, double)
   */
  void insertColumn() {
    // minCol equal to columnCount means nothing is marked (see getInsertPos), so the column goes
    // in front; otherwise it goes right after the last marked column.
    final int column = this.minCol == this.columnCount ? 0 : this.maxCol + 1;

    // add a column to the table layout "graph object"
    insertColumn(column, DEFAULT_COLUMN_SIZE);
  }

  /**
   * @param column column
   * @param size preferred size
   * @see info.clearthought.layout.TableLayout#insertColumn(int, double)
   */
  @Override
  public void insertColumn(final int column, final double size) {
    // A spanning item is collapsed to one column before the insert and widened again afterwards;
    // the map holds the span to restore, keyed by panel so each item is handled once.
    final Map<RdItemPanel, Integer> spanMap = new HashMap<>();
    // reduce all components that span over the new column to one column
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (spanMap.get(this.itemGrid[c][r]) == null
            // if component exists
            && this.itemGrid[c][r].getNode() != null) {
          final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);

          if (constraints != null) {
            // Only items that start left of the new column and reach it or past it are cut in two
            // by the insert; an item starting at the new column just moves right.
            if (constraints.col2 >= column && constraints.col1 < column) {
              // The new span is the old span plus one for the inserted column; columns 2..4 with a
              // column inserted at 3 give 3 + 1 = 4.
              final int newSpan = constraints.col2 - constraints.col1 + 2;
              updateCls(this.itemGrid[c][r], constraints, 1);
              spanMap.put(this.itemGrid[c][r], newSpan);
            }
          }
        }
      }
    }

    // insert column to super class
    super.insertColumn(column, size); // for mathematical table values

    this.columnCount++;
    // insert placeholders if there are rows already
    if (this.rowCount > 0) {
      final RdItemPanel[][] oldMap = this.itemGrid;
      final int columns = this.columnCount;
      final int rows = this.rowCount;
      this.itemGrid = new RdItemPanel[columns][rows];

      // Columns left of the insert keep their index; the ones to the right move up by one.
      for (int c = 0; c < column; c++) {
        this.itemGrid[c] = Arrays.copyOf(oldMap[c], rows);
      }
      Arrays.fill(this.itemGrid[column], null); // the inserted column
      for (int c = column + 1; c < columns; c++) {
        this.itemGrid[c] = Arrays.copyOf(oldMap[c - 1], rows);
      }

      for (int r = 0; r < rows; r++) {
        // One empty placeholder per row fills the new column; each add also repaints.
        add(null, Integer.toString(column) + "," + r + ",f,f", false);
      }
    }

    refreshInnerTables();

    // The column table row is inserted before the marks are set, because the selection later looks
    // up table rows by grid index.
    insertColumnIntoModel(column, size);
    markNewColumn(column);

    refreshInnerTables();

    // restore the span of all components that spanned over the new column
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        final RdTableNode node = this.itemGrid[c][r].getNode();
        if (node != null) {// if component exists
          final Integer nodeSpan = spanMap.get(this.itemGrid[c][r]);
          if (nodeSpan != null) {
            final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);
            updateCls(this.itemGrid[c][r], constraints, nodeSpan);
          }
        }
      }
    }

    // fill new model values
    updateModel();
    // getInsertPos refreshes the marked bounds from the new marks before the tables are
    // reselected.
    getInsertPos();
    // new selection
    selectInTables();
    // update all content panels of new item fields
    repaintGui();
  }

  /**
   * insert the information into the model.
   *
   * @param column column to insert
   * @param size value on new column
   */
  private void insertColumnIntoModel(final int column, final double size) {
    final ViewModel cModel = this.columnPanel.getViewModel();
    insertNewElementIntoModel(cModel, column, size);
  }

  /**
   * marks the new column.
   *
   * @param column column to mark
   */
  private void markNewColumn(final int column) {
    // set internal intersection size
    this.minCol = column;
    this.minRow = 0;

    // select new column
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        this.itemGrid[c][r].setMarked(c == column);
      }
    }
  }

  /** remove marked columns after confirmation. */
  void removeColumn() {
    // get intersection size
    getInsertPos();

    // nothing marked
    if (this.minCol == this.columnCount) {
      return;
    }

    // user has to agree to delete...
    if (this.minCol == this.maxCol) {
      final String msg = "Möchten Sie wirklich Spalte " + this.minCol + " löschen?";
      final int option = JOptionPane.showConfirmDialog(
          this.panel, msg, DELETE_MESSAGE_TITLE,
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (option != 0) {
        return;
      }
    } else if (this.minCol < this.maxCol) {
      final String msg = IntStream.rangeClosed(this.minCol, this.maxCol)
          .filter(this::isColumnMarked)
          .mapToObj(Integer::toString)
          .collect(Collectors.joining(", ", "Möchten Sie wirklich Spalten ",
              " löschen?"));
      final int option = JOptionPane.showConfirmDialog(
          this.panel, msg, DELETE_MESSAGE_TITLE,
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (option != 0) {
        return;
      }
    } else {
      return;
    }

    // remove all from minColumn to maxColumn but not unmarked columns
    final int max = this.maxCol;
    final int min = this.minCol;

    // Columns are removed from the highest index down so removing one does not move the indices of
    // those still to come.
    for (int i = max; i >= min; i--) {
      if (isColumnMarked(i)) {
        removeColumn(i);
      }
    }

    refreshInnerTables();
  }

  /**
   * @param column column
   * @see info.clearthought.layout.TableLayout#deleteColumn(int)
   */
  private void removeColumn(final int column) {
    final Map<RdItemPanel, Integer> spanMap = new HashMap<>();

    // work with all components up to the deleted column
    for (int c = 0; c <= column; c++) {
      for (int row = 0; row < this.rowCount; row++) {
        if (spanMap.get(this.itemGrid[c][row]) == null
            // if component exists ...
            && this.itemGrid[c][row].getNode() != null) {
          final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][row]);

          if (constraints != null) {
            // only if component spans over the deleted column
            if (constraints.col2 > constraints.col1 && constraints.col1 <= column
                && column <= constraints.col2) {
              // The span after removal is one less; columns 1..3 with column 2 removed keep a span
              // of 2. A remaining span of 1 is already set by the collapse below.
              final int newSpan = constraints.col2 - constraints.col1; // decrease span
              // changing span requires changing it's current constraints
              updateCls(this.itemGrid[c][row], constraints, 1);
              if (newSpan > 1) {
                // we will update the span on this component later
                spanMap.put(this.itemGrid[c][row], newSpan);
              }
            }
          }
        }
      }
    }

    // remove all components that stand on this column
    for (int row = 0; row < this.rowCount; row++) {
      // Every panel on the column is removed from the container, whether it is a placeholder or an
      // item starting there.
      this.panel.remove(this.itemGrid[column][row]);
    }

    // remove coloumn from graphic table object
    super.deleteColumn(column);

    // fix map
    if (this.rowCount > 0) {
      final RdItemPanel[][] oldMap = this.itemGrid;
      final int columns = this.columnCount;
      final int rows = this.rowCount;

      // The grid keeps its old column count until after the copy, so the loop below still sees
      // every old column.
      this.itemGrid = new RdItemPanel[columns - 1][rows];
      int curr = 0;

      for (int c = 0; c < this.columnCount; c++) {
        if (c != column) {
          // Each kept column is copied as a new array, so the old grid and the new one do not
          // share row arrays.
          this.itemGrid[curr] = oldMap[c].clone();
          curr++;
        }
      }
    }

    // The count is lowered only after the grid copy, since the copy loop uses the old count.
    this.columnCount--;
    removeColumnFromModel(column);

    // restore the span of all components that spanned over the removed column
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        final RdTableNode node = this.itemGrid[c][r].getNode();
        if (node != null) {// if component exists
          final Integer nodeSpan = spanMap.get(this.itemGrid[c][r]);
          if (nodeSpan != null) {
            final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);
            updateCls(this.itemGrid[c][r], constraints, nodeSpan);
          }
        }
      }
    }

    updateModel();
    getInsertPos();
    // new selection
    selectInTables();
    repaintGui();
  }

  /**
   * remove the information from the model.
   *
   * @param column column to remove
   */
  private void removeColumnFromModel(final int column) {
    final ViewModel cModel = this.columnPanel.getViewModel();
    cModel.deleteRow(column);
    updateModel();
  }

  /**
   * insert new row behind the marked rows, or at the start if nothing is marked.
   *
   * @param size default height
   * @see #insertRow(int, double)
   */
  void insertRow(final double size) {
    // minRow equal to rowCount means nothing is marked, so the row goes on top; otherwise it goes
    // right after the last marked row.
    final int row = this.minRow == this.rowCount ? 0 : this.maxRow + 1;

    // add a row to the table layout "graph object"
    insertRow(row, size);
  }

  /**
   * @param row row
   * @param size preferred size
   * @see info.clearthought.layout.TableLayout#insertRow(int, double)
   */
  @Override
  public void insertRow(final int row, final double size) {
    final Map<RdItemPanel, Integer> spanMap = new HashMap<>();
    // reduce all components that span over the new row to one row
    for (int r = 0; r < this.rowCount; r++) {
      for (int c = 0; c < this.columnCount; c++) {
        if (spanMap.get(this.itemGrid[c][r]) == null
            // if component exists
            && this.itemGrid[c][r].getNode() != null) {
          final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);

          if (constraints != null) {
            // As in the column case, items that start above the insert row and reach it or past it
            // are split.
            if (constraints.row1 < row && row <= constraints.row2) {
              // The span after the insert is the old span plus one; rows 1..3 with a row inserted
              // at 2 give 3 + 1 = 4.
              final int newSpan = constraints.row2 - constraints.row1 + 2; // plus one generally plus
                                                                           // one for new row
              updateRws(this.itemGrid[c][r], constraints, 1);
              spanMap.put(this.itemGrid[c][r], newSpan);
            }
          }
        }
      }
    }

    // insert row to super class
    super.insertRow(row, size); // for mathematical table values

    this.rowCount++;
    // insert placeholders if there are columns already
    if (this.columnCount > 0) {
      final RdItemPanel[][] oldItemGrid = this.itemGrid;
      final int columns = this.columnCount;
      final int rows = this.rowCount;
      this.itemGrid = new RdItemPanel[columns][rows];

      for (int c = 0; c < columns; c++) {
        for (int r = 0; r < row; r++) {
          this.itemGrid[c][r] = oldItemGrid[c][r];
        }
        // The whole tail is cleared first and then shifted down one row, leaving the inserted row
        // null for the placeholders added below.
        for (int r = row; r < rows; r++) {
          this.itemGrid[c][r] = null;
        }
        for (int r = row + 1; r < rows; r++) {
          this.itemGrid[c][r] = oldItemGrid[c][r - 1];
        }
      }

      for (int c = 0; c < columns; c++) {
        add(null, Integer.toString(c) + "," + row + ",f,f", false);
      }
    }

    // fill model
    insertRowIntoModel(row, size);
    // select new row after the model is existing!
    markNewRow(row);

    refreshInnerTables();

    // restore the span of all components that spanned over the new row
    for (int r = 0; r < this.rowCount; r++) {
      for (int c = 0; c < this.columnCount; c++) {
        final RdTableNode node = this.itemGrid[c][r].getNode();
        if (node != null) {// if component exists
          final Integer nodeSpan = spanMap.get(this.itemGrid[c][r]);
          if (nodeSpan != null) {
            final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);
            updateRws(this.itemGrid[c][r], constraints, nodeSpan);
          }
        }
      }
    }

    // default values from model
    updateModel();
    getInsertPos();
    // new selection
    selectInTables();
    // update all content panels of new item fields
    repaintGui();
  }

  /** remove marked rows after confirmation. */
  void removeRow() {
    // get intersection size
    getInsertPos();

    // nothing marked
    if (this.minRow == this.rowCount) {
      return;
    }

    // user has to agree to delete...
    if (this.minRow == this.maxRow) {
      // only 1 row is selected
      final String msg = "Möchten Sie wirklich Zeile " + this.minRow + " löschen?";
      final int option = JOptionPane.showConfirmDialog(
          this.panel, msg, DELETE_MESSAGE_TITLE,
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (option != 0) {
        return;
      }
    } else if (this.minRow < this.maxRow) {
      final String msg = IntStream.rangeClosed(this.minRow, this.maxRow)
          .filter(this::isRowMarked)
          .mapToObj(Integer::toString)
          .collect(Collectors.joining(", ", "Möchten Sie wirklich Zeilen ",
              " löschen?"));
      final int option = JOptionPane.showConfirmDialog(
          this.panel, msg, DELETE_MESSAGE_TITLE,
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (option != 0) {
        return;
      }
    } else {
      return;
    }

    // remove all from minRow to maxRow but not unmarked rows
    final int max = this.maxRow;
    final int min = this.minRow;

    // Rows are removed from the highest index down so earlier removals do not shift the rows still
    // to be handled.
    for (int i = max; i >= min; i--) {
      if (isRowMarked(i)) {
        removeRow(i);
      }
    }
    refreshInnerTables();
  }

  /**
   * @param row row
   * @see info.clearthought.layout.TableLayout#deleteRow(int)
   */
  private void removeRow(final int row) {
    final Map<RdItemPanel, Integer> spanMap = new HashMap<>();
    // work with all components that span over the deleted row
    for (int r = 0; r < this.rowCount; r++) {
      for (int c = 0; c < this.columnCount; c++) {
        if (!spanMap.containsKey(this.itemGrid[c][r])
            // if component exists
            && this.itemGrid[c][r].getNode() != null) {
          final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);

          if (constraints != null) {
            // Here items ending at the deleted row are also collapsed, since they stand on it.
            if (constraints.row1 <= row && row <= constraints.row2) {
              final int newSpan = constraints.row2 - constraints.row1; // decrease span
              // changing span requires changing it's current constraints
              updateRws(this.itemGrid[c][r], constraints, 1);
              // An item that starts at the deleted row is not restored, because its start panel is
              // removed with the row.
              if (constraints.row1 < row) {
                if (newSpan > 1) { // we will update the span on this component later
                  spanMap.put(this.itemGrid[c][r], newSpan);
                }
              }
            }
          }
        }
      }
    }

    // remove all components that stand on this row
    for (int c = 0; c < this.columnCount; c++) {
      this.panel.remove(this.itemGrid[c][row]);
    }

    // remove row from graphic table object
    super.deleteRow(row);

    // fix map
    if (this.columnCount > 0) {
      final RdItemPanel[][] oldMap = this.itemGrid;
      final int columns = this.columnCount;
      final int rows = this.rowCount;

      // Each column is rebuilt without the deleted row; the count is lowered only afterwards.
      this.itemGrid = new RdItemPanel[columns][rows - 1];

      for (int c = 0; c < columns; c++) {
        int curr = 0;
        for (int r = 0; r < rows; r++) {
          if (r != row) {
            this.itemGrid[c][curr] = oldMap[c][r];
            curr++;
          }
        }
      }
    }

    this.rowCount--;
    removeRowFromModel(row);

    // restore the span of all components that spanned over the removed row
    for (int r = 0; r < this.rowCount; r++) {
      for (int c = 0; c < this.columnCount; c++) {
        final RdTableNode node = this.itemGrid[c][r].getNode();
        if (node != null) {// if component exists
          final Integer nodeSpan = spanMap.get(this.itemGrid[c][r]);
          if (nodeSpan != null) {
            final TableLayoutConstraints constraints = getConstraints(this.itemGrid[c][r]);
            updateRws(this.itemGrid[c][r], constraints, nodeSpan);
          }
        }
      }
    }

    updateModel();
    getInsertPos();
    // new selection
    selectInTables();
    repaintGui();
  }

  /**
   * remove the information from the model.
   *
   * @param row row to remove
   */
  private void removeRowFromModel(final int row) {
    final ViewModel rModel = this.rowViewPanel.getViewModel();
    rModel.deleteRow(row);
    updateModel();
  }

  /**
   * insert the information into the model.
   *
   * @param row row to insert
   * @param size value on new row
   */
  private void insertRowIntoModel(final int row, final double size) {
    final ViewModel rModel = this.rowViewPanel.getViewModel();
    insertNewElementIntoModel(rModel, row, size);
  }

  /**
   * insert information into the model.
   *
   * @param model model to insert into
   * @param row row to insert
   * @param size value of the new row
   */
  private void insertNewElementIntoModel(final ViewModel model, final int row, final double size) {
    // The model appends a row at the end; the type and size values are then shifted down one place
    // so the new values can sit at the wanted index.
    final int newRow = model.insertRow();
    if (newRow != row) {
      // shift the following entries down
      for (int r = newRow; r > row; r--) {
        // Only the type and size columns are moved; any other column in the row keeps its place.
        final Object typeToCopy = ViewModels.getValueAt(model, r - 1, "XTYPE");
        ViewModels.setValueAt(model, typeToCopy, r, "XTYPE");
        final Object sizeToCopy = ViewModels.getValueAt(model, r - 1, "XSIZE");
        ViewModels.setValueAt(model, sizeToCopy, r, "XSIZE");
      }
    }
    // set new type
    ViewModels.setValueAt(model, getType(size), row, "XTYPE");
    ViewModels.setValueAt(model, size, row, "XSIZE");

    updateModel();
  }

  /**
   * marks the new row.
   *
   * @param row row to mark
   */
  private void markNewRow(final int row) {
    // set internal intersection size
    this.minCol = 0;
    this.minRow = row;

    // select new row
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        this.itemGrid[c][r].setMarked(r == row);
      }
    }
  }

  /** removes all marks. */
  void demarkAll() {
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        this.itemGrid[c][r].setMarked(false);
      }
    }
    getInsertPos();
    selectInTables();
  }

  /** marks the first marked cell again. */
  void setFocus() {
    loop: for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked()) {
          // Marking again an already marked panel is used to give it the focus state; only the
          // first marked cell in column order is touched.
          this.itemGrid[c][r].setMarked(true);
          break loop;
        }
      }
    }
  }

  /**
   * computes the bounds of the marked area into minCol, maxCol, minRow and maxRow.
   *
   * @return number of marked cells without a node
   */
  int getInsertPos() {
    // The bounds start at values no real cell can give, so minCol == columnCount afterward means
    // nothing is marked; maxCol and maxRow then stay 0.
    this.minCol = this.columnCount;
    this.maxCol = 0;
    this.minRow = this.rowCount;
    this.maxRow = 0;
    int markCount = 0;

    TableLayoutConstraints tlc;
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked()) {
          if (this.itemGrid[c][r].getNode() == null) {
            markCount++;
          }
          // The bounds use the whole spanned area of a marked item, not just its start cell.
          tlc = getConstraints(this.itemGrid[c][r]);
          if (tlc != null) {
            if (tlc.col1 < this.minCol) {
              this.minCol = tlc.col1;
            }
            if (tlc.col2 > this.maxCol) {
              this.maxCol = tlc.col2;
            }
            if (tlc.row1 < this.minRow) {
              this.minRow = tlc.row1;
            }
            if (tlc.row2 > this.maxRow) {
              this.maxRow = tlc.row2;
            }
          }
        }
      }
    }

    return markCount;
  }

  /**
   * get marked RIP.
   *
   * @return <tt>RIP</tt> if exactly one is marked or <tt>null</tt>
   */
  RdItemPanel getMarkedRip() {
    RdItemPanel rip = null;
    int markCount = 0;

    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked()) {
          markCount++;
          rip = this.itemGrid[c][r];
        }
      }
    }

    return markCount == 1 ? rip : null;
  }

  /**
   * all unmarked. should only be used when getInsertPos was used before!
   *
   * @return <tt>true</tt> everything is unmarked
   */
  boolean allUnmarked() {
    // Relies on the bounds set by the last getInsertPos call; a later marking change is not seen
    // here.
    return this.minCol == this.columnCount;
  }

  /**
   * returns true if at least one cell in this column is marked.
   *
   * @param column col to check
   * @return marked
   */
  private boolean isColumnMarked(final int column) {
    for (int r = 0; r < this.rowCount; r++) {
      if (this.itemGrid[column][r].isMarked()) {
        return true;
      }
    }
    return false;
  }

  /**
   * returns true if at least a cell in this row is marked.
   *
   * @param row row to check
   * @return marked
   */
  private boolean isRowMarked(final int row) {
    for (int c = 0; c < this.columnCount; c++) {
      if (this.itemGrid[c][row].isMarked()) {
        return true;
      }
    }
    return false;
  }

  /** selects matching cols, rows and items for the marked positions. */
  void selectInTables() {
    // A counter, not a flag, so nested calls keep the item table listener quiet until the
    // outermost call ends.
    this.internalSelect++;

    // All three view panels must have a table; a missing one throws NoSuchElementException.
    final JTable cTable = this.columnPanel.getOptionalJTable().orElseThrow();
    cTable.clearSelection();
    final JTable rTable = this.rowViewPanel.getOptionalJTable().orElseThrow();
    rTable.clearSelection();
    final JTable titemTable = this.itemViewPanel.getOptionalJTable().orElseThrow();
    titemTable.clearSelection();

    boolean anySelected = false;

    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked()) {
          // select another col, row and item
          cTable.addRowSelectionInterval(c, c);
          rTable.addRowSelectionInterval(r, r);
          final int itemRow = this.itemGrid[c][r].getItemRow();
          // Panels without an item row (-1) and rows beyond the table's current length are skipped
          // instead of failing.
          if (itemRow != -1 && titemTable.getRowCount() > itemRow) { // some components like
                                                                     // InnerTable don't have an
                                                                     // item
            titemTable.addRowSelectionInterval(itemRow, itemRow);
            anySelected = true;
          }
        }
      }
    }

    // With no item selected the first item table row is chosen, so the item table always shows a
    // selection when it has rows.
    if (!anySelected && titemTable.getRowCount() > 0) {
      titemTable.addRowSelectionInterval(0, 0);
    }

    if (this.selectionListener != null) {
      this.selectionListener.selectionChanged();
    }

    this.internalSelect--;
  }

  /**
   * sets col view panel.
   *
   * @param vp view panel
   */
  void setColPanel(final ViewPanel vp) {
    this.columnPanel = vp;
    this.columnModel = this.columnPanel.getViewModel();
    this.columnModel.addTableModelListener(new TableModelUpdateHandler());
  }

  /**
   * returns the column view panel.
   *
   * @return view panel
   */
  ViewPanel getColPanel() {
    return this.columnPanel;
  }

  /**
   * sets row view panel.
   *
   * @param vp view panel
   */
  void setRowPanel(final ViewPanel vp) {
    this.rowViewPanel = vp;
    this.rowModel = this.rowViewPanel.getViewModel();
    this.rowModel.addTableModelListener(new TableModelUpdateHandler());
  }

  /**
   * returns the row view panel.
   *
   * @return view panel
   */
  ViewPanel getRowPanel() {
    return this.rowViewPanel;
  }

  /**
   * set items view panel.
   *
   * @param vp view panel
   */
  void setItemPanel(final ViewPanel vp) {
    this.itemViewPanel = vp;
    this.itemModel = this.itemViewPanel.getViewModel();
    vp.getOptionalJTable().ifPresent(table -> table.getSelectionModel()
        .addListSelectionListener(new ListSelectionHandler()));
    this.itemModel.addTableModelListener(new TableModelUpdateHandler());
  }

  /**
   * set options model.
   *
   * @param optionsModel options model
   */
  void setOptionsModel(final ViewModel optionsModel) {
    this.optionsModel = optionsModel;
    this.optionsModel.addTableModelListener(new TableModelUpdateHandler());
  }

  /**
   * selectionListener.
   *
   * @param selectionListener instance of a selection listener
   */
  void setListener(final RdSelListener selectionListener) {
    this.selectionListener = selectionListener;
  }

  /**
   * update table.
   *
   * @param column table column value
   */
  private void updateTable(final int column) {
    if (ViewModels.isColumnIndexAnyOf(this.itemModel,
                                      column,
                                      "T_BORDER_TYPE",
                                      "T_E_BOTTOM",
                                      "T_E_LEFT",
                                      "T_E_TOP",
                                      "T_E_RIGHT",
                                      "T_L_RED",
                                      "T_L_GREEN",
                                      "T_L_BLUE",
                                      "T_L_THICKNESS",
                                      "T_L_ROUNDED",
                                      "T_ET_ETCH",
                                      "T_ET_RED",
                                      "T_ET_GREEN",
                                      "T_ET_BLUE",
                                      "T_T_TEXT",
                                      "T_T_FNAME",
                                      "T_T_FSTYLE",
                                      "T_T_FSIZE",
                                      "T_T_JUST",
                                      "T_T_POS",

                                      "T_I_BORDER_TYPE",
                                      "T_I_E_BOTTOM",
                                      "T_I_E_LEFT",
                                      "T_I_E_TOP",
                                      "T_I_E_RIGHT",
                                      "T_I_L_RED",
                                      "T_I_L_GREEN",
                                      "T_I_L_BLUE",
                                      "T_I_L_THICKNESS",
                                      "T_I_L_ROUNDED",
                                      "T_I_ET_ETCH",
                                      "T_I_ET_RED",
                                      "T_I_ET_GREEN",
                                      "T_I_ET_BLUE",
                                      "T_I_T_TEXT",
                                      "T_I_T_FNAME",
                                      "T_I_T_FSTYLE",
                                      "T_I_T_FSIZE",
                                      "T_I_T_JUST",
                                      "T_I_T_POS",

                                      "LI_BORDER_TYPE",
                                      "LI_E_TOP",
                                      "LI_E_LEFT",
                                      "LI_E_BOTTOM",
                                      "LI_E_RIGHT",
                                      "LI_L_RED",
                                      "LI_L_GREEN",
                                      "LI_L_BLUE",
                                      "LI_L_THICKNESS",
                                      "LI_L_ROUNDED",
                                      "LI_ET_ETCH",
                                      "LI_ET_RED",
                                      "LI_ET_GREEN",
                                      "LI_ET_BLUE")) {
      // table border has changed
      // set border
      Border border = RdBorder.modelToBorder(this.itemModel, 0, true, RdBorder.BorderBaseType.T);
      // A null border from the model falls back to the default table border; a no-border value
      // removes the border.
      if (border == null) {
        // border is null, get default
        border = DefaultsHelper.getBorder(this.options.getDefaults(),
                                          Defaults::getTableBorder);
      }
      this.panel.setBorder(border instanceof RdNoBorder ? null : border);
    } else if (ViewModels.isColumnIndexAnyOf(this.itemModel, column, "T_HGAP")) {
      // set horizontal gap
      final Integer hgap = ViewModels.getValueAt(this.itemModel, 0, column, Integer.class);
      setHGap(hgap != null ? hgap : this.options.getDefaults().getTableHgap());
    } else if (ViewModels.isColumnIndexAnyOf(this.itemModel, column, "T_VGAP")) {
      // set vertical gap
      final Integer vgap = ViewModels.getValueAt(this.itemModel, 0, column, Integer.class);
      setVGap(vgap != null ? vgap : this.options.getDefaults().getTableVgap());
    }
  }

  /**
   * update items.
   *
   * @param row table row value
   * @param column table column value
   */
  private void updateItem(final int row, final int column) {
    final RdItemPanel rip = ViewModels.getValueAt(this.itemModel, row, "ITEM_PANEL",
        RdItemPanel.class);
    if (rip == null) {
      return;
    }

    if (ViewModels.isColumnIndexAnyOf(this.itemModel, column, "HALIGN")) {
      // horizontal alignment
      final Integer hjust = ViewModels.getOptionalValueAt(this.itemModel, row, column, Integer.class).orElse(2);

      final TableLayoutConstraints tlc = getConstraints(rip);
      tlc.hAlign = hAlignToLayout(hAlignToChar(hjust));
      setConstraints(rip, tlc);
    } else if (ViewModels.isColumnIndexAnyOf(this.itemModel, column, "VALIGN")) {
      // vertical alignment
      final Integer vjust = ViewModels.getOptionalValueAt(this.itemModel, row, column, Integer.class).orElse(2);

      final TableLayoutConstraints tlc = getConstraints(rip);
      tlc.vAlign = vAlignToLayout(vAlignToChar(vjust));
      setConstraints(rip, tlc);
    } else if (ViewModels.isColumnIndexAnyOf(this.itemModel, column, "CLS")) {
      // column span
      final Integer cls = ViewModels.getOptionalValueAt(this.itemModel, row, column, Integer.class).orElse(1);
      final int columns = updateCls(rip, getConstraints(rip), cls);
      // The span written back is the one actually applied; if the cells were not free or the value
      // was out of range, the old span is put back into the model.
      if (cls != columns) {
        this.itemModel.setValueAt(columns, row, column);
      }
    } else if (ViewModels.isColumnIndexAnyOf(this.itemModel, column, "RWS")) {
      // row span
      final Integer rws = ViewModels.getOptionalValueAt(this.itemModel, row, column, Integer.class).orElse(1);
      final int rows = updateRws(rip, getConstraints(rip), rws);
      if (rws != rows) {
        this.itemModel.setValueAt(rows, row, column);
      }
    }
    repaintGui();
  }

  /**
   * applies modified align and span values of an item row.
   *
   * @param row table row
   */
  private void updateItem(final int row) {
    final RdItemPanel rip = ViewModels.getValueAt(this.itemModel, row, "ITEM_PANEL",
        RdItemPanel.class);
    if (rip == null) {
      return;
    }
    final TableLayoutConstraints tlc = getConstraints(rip);
    if (tlc == null) {
      return;
    }

    final int hAlignIndex = this.itemModel.findColumn("HALIGN");
    // Only changed cells are applied, and their changed flag is cleared afterwards, so a second
    // pass does nothing.
    if (this.itemModel.isModified(row, hAlignIndex)) {
      // horizontal alignment
      final Integer hjust = ViewModels.getOptionalValueAt(this.itemModel, row, "HALIGN", Integer.class).orElse(2);

      tlc.hAlign = hAlignToLayout(hAlignToChar(hjust));
      setConstraints(rip, tlc);
      this.itemModel.setModified(false, row, hAlignIndex);
    }

    final int vAlignIndex = this.itemModel.findColumn("VALIGN");
    if (this.itemModel.isModified(row, vAlignIndex)) {
      // vertical alignment
      final Integer vjust = ViewModels.getOptionalValueAt(this.itemModel, row, "VALIGN", Integer.class).orElse(2);

      tlc.vAlign = vAlignToLayout(vAlignToChar(vjust));
      setConstraints(rip, tlc);
      this.itemModel.setModified(false, row, vAlignIndex);
    }

    final int clsIndex = this.itemModel.findColumn("CLS");
    if (this.itemModel.isModified(row, clsIndex)) {
      // column span, write back the span actually set
      final Integer cls = ViewModels.getOptionalValueAt(this.itemModel, row, "CLS", Integer.class).orElse(1);
      // The same constraints object is passed on, so the alignment set above is kept by the span
      // change.
      final int columns = updateCls(rip, tlc, cls);
      if (cls != columns) {
        this.itemModel.setValueAt(columns, row, clsIndex);
      }
      this.itemModel.setModified(false, row, clsIndex);
    }

    final int rwsIndex = this.itemModel.findColumn("RWS");
    if (this.itemModel.isModified(row, rwsIndex)) {
      // row span, write back the span actually set
      final Integer rws = ViewModels.getOptionalValueAt(this.itemModel, row, "RWS", Integer.class).orElse(1);
      final int rows = updateRws(rip, tlc, rws);
      if (rws != rows) {
        this.itemModel.setValueAt(rows, row, rwsIndex);
      }
      this.itemModel.setModified(false, row, rwsIndex);
    }
  }

  /**
   * shrink the column span of a component and add the placeholders of the
   * freed cells again. does not call updateModel.
   *
   * @see #updateModel
   * @param itemPanel ip
   * @param tlc constraints
   * @param columns new span
   */
  private void shrinkCls(final RdItemPanel itemPanel, final TableLayoutConstraints tlc,
      final int columns) {
    // The cells from col1 + columns up to the old col2 are freed; shrinking columns 2..5 to a span
    // of 2 frees columns 4 and 5.
    final int cStart = tlc.col1 + columns;
    final int cEnd = tlc.col2;
    final int rStart = tlc.row1;
    final int rEnd = tlc.row2;

    tlc.col2 = tlc.col1 + columns - 1;

    setConstraints(itemPanel, tlc);

    // refresh panels for the removed columns
    for (int c = cStart; c <= cEnd; c++) {
      for (int r = rStart; r <= rEnd; r++) {
        this.panel.add(this.itemGrid[c][r],
            Integer.toString(c) + "," + r + ",f,f");
      }
    }
  }

  /**
   * grow the column span of a component and remove the placeholders of the
   * covered cells. does not check if the cells are free and does not call
   * updateModel.
   *
   * @see #updateModel
   * @param itemPanel ip
   * @param tlc constraints
   * @param columns new span
   */
  private void growCls(final RdItemPanel itemPanel, final TableLayoutConstraints tlc,
      final int columns) {
    final int cStart = tlc.col2 + 1;
    // The cells from col2 + 1 up to col1 + columns - 1 become covered; growing columns 2..3 to a
    // span of 4 covers columns 4 and 5.
    final int cEnd = tlc.col1 + columns - 1;
    final int rStart = tlc.row1;
    final int rEnd = tlc.row2;

    // remove all ip on the new columns
    for (int c = cStart; c <= cEnd; c++) {
      for (int r = rStart; r <= rEnd; r++) {
        this.panel.remove(this.itemGrid[c][r]);
      }
    }

    tlc.col2 = tlc.col1 + columns - 1;

    setConstraints(itemPanel, tlc);
  }

  /**
   * update component column span.
   *
   * @param itemPanel component to update
   * @param tlc current component position
   * @param columns new column span
   * @return actual new column span
   */
  private int updateCls(final RdItemPanel itemPanel, final TableLayoutConstraints tlc, int columns) {
    final int oldColumns = tlc.col2 - tlc.col1 + 1;

    // do we need to check?
    if (oldColumns == columns || columns <= 0) {
      return oldColumns; // no need to change! or invalid value
    }

    if (columns < oldColumns) {
      // making the component smaller
      shrinkCls(itemPanel, tlc, columns);
    } else {
      // increase count, check if it's free!

      final int col1 = tlc.col2 + 1;
      final int col2 = tlc.col1 + columns - 1; // last col index

      // do the check
      if (!isFree(col1, col2, tlc.row1, tlc.row2)) {
        return oldColumns; // nop, won't changes
      }

      growCls(itemPanel, tlc, columns);
    }

    // Only the column span refreshes an inner table's constraints; the row span methods do not.
    refreshConstraints(itemPanel);

    return columns;
  }

  /**
   * if ip is an RdInnerTable node, refreshes constraints.
   *
   * @param rip ip to work with
   */
  private static void refreshConstraints(final RdItemPanel rip) {
    final RdTableNode node = rip.getNode();
    if (node instanceof RdInnerTableNode itn) {
      itn.refreshConstraints();
    }
  }

  /**
   * shrink the row span of a component and add the placeholders of the
   * freed cells again. does not call updateModel.
   *
   * @param itemPanel ip
   * @param tlc constraints
   * @param rows new span
   */
  private void shrinkRws(final RdItemPanel itemPanel, final TableLayoutConstraints tlc,
      final int rows) {
    final int rStart = tlc.row1 + rows;
    final int rEnd = tlc.row2;
    final int cStart = tlc.col1;
    final int cEnd = tlc.col2;

    tlc.row2 = tlc.row1 + rows - 1;

    setConstraints(itemPanel, tlc);

    // refresh panels for the removed rows
    for (int r = rStart; r <= rEnd; r++) {
      for (int c = cStart; c <= cEnd; c++) {
        final String constraints = Integer.toString(c) + "," + r + ",f,f";
        this.panel.add(this.itemGrid[c][r], constraints);
      }
    }
  }

  /**
   * grow the row span of a component and remove the placeholders of the
   * covered cells. does not check if the cells are free and does not call
   * updateModel.
   *
   * @see #updateModel
   * @param itemPanel ip
   * @param tlc constraints
   * @param rows new span
   */
  private void growRws(final RdItemPanel itemPanel, final TableLayoutConstraints tlc,
      final int rows) {
    final int rStart = tlc.row2 + 1;
    final int rEnd = tlc.row1 + rows - 1;
    final int cStart = tlc.col1;
    final int cEnd = tlc.col2;

    // remove all ip on the new rows
    for (int r = rStart; r <= rEnd; r++) {
      for (int c = cStart; c <= cEnd; c++) {
        this.panel.remove(this.itemGrid[c][r]);
      }
    }

    tlc.row2 = tlc.row1 + rows - 1;

    setConstraints(itemPanel, tlc);
  }

  /**
   * update component row span.
   *
   * @param itemPanel component
   * @param tlc constraints
   * @param rows new row span
   * @return new size
   */
  private int updateRws(final RdItemPanel itemPanel, final TableLayoutConstraints tlc, int rows) {
    final int oldRows = tlc.row2 - tlc.row1 + 1;

    // do we need to check?
    if (oldRows == rows || rows <= 0) {
      return oldRows; // no need to change! or invalid value
    }

    if (rows < oldRows) {
      // making the component smaller
      shrinkRws(itemPanel, tlc, rows);
    } else {
      // increase count, check if it's free!

      final int row1 = tlc.row2 + 1;
      final int row2 = tlc.row1 + rows - 1; // last row index

      // do the check
      if (!isFree(tlc.col1, tlc.col2, row1, row2)) {
        return oldRows; // nop, won't changes
      }

      growRws(itemPanel, tlc, rows);
    }

    return rows;
  }

  /**
   * checks whether an area lies inside the grid and holds no node and no
   * reserved cell. note: col1 <= col2 and row1 <= row2.
   *
   * @param col1 start col of the area
   * @param col2 end col of the area
   * @param row1 start row of the area
   * @param row2 end row of the area
   * @return <tt>true</tt> free(From component)
   */
  private boolean isFree(final int col1, final int col2, final int row1, final int row2) {
    // check the bounds first or fail
    if (col2 >= this.columnCount || row2 >= this.rowCount) {
      return false;
    }

    // check area/components
    for (int c = col1; c <= col2; c++) {
      for (int r = row1; r <= row2; r++) {
        final RdItemPanel rdi = this.itemGrid[c][r];

        // Reserved cells count as taken just like cells with a node, so a locked area cannot be
        // covered by growing an item.
        if (rdi != null && (rdi.getNode() != null || rdi.isReserved())) {
          return false; // on this cell is a component/node, can't insert
        }
      }
    }

    return true; // we have enougth space
  }

  /**
   * sets grid.
   *
   * @param gridEnabled grid
   */
  private void showGrid(final boolean gridEnabled) {
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r] != null) {
          this.itemGrid[c][r].setGrid(gridEnabled);
        }
      }
    }

    repaintGui();
  }

  /**
   * sets locked: reserves all free unmarked cells, or releases the
   * reserved ones when unlocked.
   *
   * @param locked locked
   */
  private void setLocked(final boolean locked) {
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        final RdItemPanel rip = this.itemGrid[c][r];

        if (rip != null && rip.getNode() == null) {
          if (locked) {
            // Locking reserves every free cell except the marked ones; unlocking releases all
            // reserved free cells, including ones reserved by lockCells.
            if (!rip.isMarked()) {
              rip.setReserved(true);
            }
          } else if (rip.isReserved()) {
            rip.setReserved(false);
          }
        }
      }
    }

    repaintGui();
  }

  /**
   * modify column with separated values.
   *
   * @param col column to modify
   * @param type new value type
   * @param size value to set
   */
  private void modifyColumn(final int col, final Integer type, final Double size) {
    setColumn(col, getSizeWithDefaults(type, size));
    repaintGui();
  }

  /**
   * convert type and size to a value.
   * @param type type
   * @param size size
   * @return value
   */
  private static double getSizeWithDefaults(final Integer type, final Double size) {
    // A missing type counts as absolute and a missing size as the default column size, also for
    // rows.
    return getSize(Objects.requireNonNullElse(type, TYPE_ABSOLUTE),
                   Objects.requireNonNullElse(size, DEFAULT_COLUMN_SIZE));
  }

  /**
   * modify row with separated values.
   *
   * @param row row to modify
   * @param type new value type
   * @param size value to set
   */
  private void modifyRow(final int row, final Integer type, final Double size) {
    setRow(row, getSizeWithDefaults(type, size));
    repaintGui();
  }

  /**
   * get size value from column with separated values.
   *
   * @param type value type
   * @param size new value
   * @return value
   */
  private static double getSize(final int type, final double size) {
    return switch (type) {
      case TYPE_ABSOLUTE, TYPE_RELATIVE, TYPE_SPACE -> size;
      case TYPE_FILL -> TableLayoutConstants.FILL;
      case TYPE_PREFFERED -> TableLayoutConstants.PREFERRED;
      case TYPE_MINIMUM -> TableLayoutConstants.MINIMUM;
      // An unknown type gives size 0.
      default -> 0;
    };
  }

  /**
   * get type from size value.
   *
   * @param size value
   * @return type
   */
  private static int getType(final double size) {
    if (Utilities.isDoubleEquals(size, TableLayoutConstants.FILL)) {
      return TYPE_FILL;
    } else if (Utilities.isDoubleEquals(size, TableLayoutConstants.PREFERRED)) {
      return TYPE_PREFFERED;
    } else if (Utilities.isDoubleEquals(size, TableLayoutConstants.MINIMUM)) {
      return TYPE_MINIMUM;
    } else if (size < 1.0) {
      return TYPE_RELATIVE;
    } else {
      return TYPE_ABSOLUTE;
    }
  }

  /**
   * lays out and repaints the panel and packs the dialog at its current size.
   */
  void repaintGui() {
    layoutContainer(this.panel);
    this.panel.repaint();

    // The dialog keeps its current size as preferred before packing, so pack does not resize it to
    // the content.
    final Dimension dim = this.dialog.getSize();
    this.dialog.setPreferredSize(dim);
    this.dialog.pack();
  }

  /**
   * get column count.
   *
   * @return columns
   */
  int getColumns() {
    return this.columnCount;
  }

  /**
   * get row count.
   *
   * @return rows
   */
  int getRows() {
    return this.rowCount;
  }

  /**
   * get item map.
   *
   * @return item map
   */
  RdItemPanel[][] getMap() {
    // The clone is shallow; the column arrays are shared with the layout.
    return this.itemGrid.clone();
  }

  /**
   * update either the rows or columns count of the selected ip in the item model.
   *
   * @param column column
   * @param row row
   * @param sizeColumnName CLS or RWS
   * @param offset adding value offset
   */
  private void updateSize(final int column, final int row, final String sizeColumnName, final int offset) {
    // The model row is found through the panel at the scanned cell, which for a spanning item is
    // the same panel in every covered cell.
    final int itemRow = this.itemGrid[column][row].getItemRow();

    // get current size
    final Integer size = ViewModels.getOptionalValueAt(this.itemModel, itemRow, sizeColumnName, Integer.class).orElse(1);

    // The new span is only written to the model; the model listener then applies it through
    // updateItem, which may reject it and write the old value back.
    final Integer newSize = size + offset;

    // update model
    ViewModels.setValueAt(this.itemModel, newSize, itemRow, sizeColumnName);
  }

  /** extends all marked cls by 1 to the right. */
  void extendRight() {
    // components spanning several cells are handled once (by hash key)
    final Set<Component> handledComponents = new HashSet<>();
    // Scanning from the right side and dedup by hash key make each spanning item grow exactly
    // once.
    for (int c = this.columnCount - 1; c >= 0; c--) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked() && this.itemGrid[c][r].getNode() != null) {
          if (handledComponents.add(this.itemGrid[c][r].getHashKey())) {
            updateSize(c, r, "CLS", 1);
          }
        }
      }
    }
  }

  /** shrinks all marked cls by 1. */
  void shrinkLeft() {
    // hold a list with handled componets (by component hashkey)
    // because they can span multiple columns
    final Set<Component> handledComponents = new HashSet<>();
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked() && this.itemGrid[c][r].getNode() != null) {
          if (handledComponents.add(this.itemGrid[c][r].getHashKey())) {
            updateSize(c, r, "CLS", -1);
          }
        }
      }
    }
  }

  /** extends all marked rws by 1 at the bottom. */
  void extendDown() {
    final Set<Component> handledComponents = new HashSet<>();
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = this.rowCount - 1; r >= 0; r--) {
        if (this.itemGrid[c][r].isMarked() && this.itemGrid[c][r].getNode() != null) {
          if (handledComponents.add(this.itemGrid[c][r].getHashKey())) {
            updateSize(c, r, "RWS", 1);
          }
        }
      }
    }
  }

  /** shrinks all marked rows by 1. */
  void shrinkUp() {
    // hold a list with handled componets (by component hashkey)
    // because they can span multiple rows
    final Set<Component> handledComponents = new HashSet<>();
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].isMarked() && this.itemGrid[c][r].getNode() != null) {
          if (handledComponents.add(this.itemGrid[c][r].getHashKey())) {
            updateSize(c, r, "RWS", -1);
          }
        }
      }
    }
  }

  /**
   * writes position and span of every item into the item table.
   */
  private void updateModel() {
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        if (this.itemGrid[c][r].getNode() != null) {
          // does node exists
          final int itemRow = this.itemGrid[c][r].getItemRow();
          ViewModels.setValueAt(this.itemModel, c, itemRow, "XPOS");
          ViewModels.setValueAt(this.itemModel, r, itemRow, "YPOS");

          final TableLayoutConstraints tlc = getConstraints(this.itemGrid[c][r]);
          if (tlc != null) {
            // The span is rewritten from the layout on every call, so the table always shows what
            // the layout really holds.
            ViewModels.setValueAt(this.itemModel, tlc.col2 - tlc.col1 + 1, itemRow, "CLS");
            ViewModels.setValueAt(this.itemModel, tlc.row2 - tlc.row1 + 1, itemRow, "RWS");
          }
        }
      }
    }
  }

  /** resets count and all data in model. */
  void clear() {
    // The layout's own column and row sizes are not reset here; only the grid and the counters
    // are.
    this.itemGrid = new RdItemPanel[0][0];
    // reset all group points
    this.columnCount = 0;
    this.rowCount = 0;
    this.count = 0;
    // These values match the nothing marked state of getInsertPos.
    this.minCol = this.columnCount;
    this.maxCol = 0;
    this.minRow = this.rowCount;
    this.maxRow = 0;
    this.internalSelect = 0;
    // and clear everything we have in the model
    this.columnModel.clear();
    this.rowModel.clear();
  }

  /**
   * save selection and return a copy of it.
   *
   * @return snapshot
   */
  boolean[][] saveSelection() {
    final boolean[][] res = new boolean[this.columnCount][this.rowCount];
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        res[c][r] = this.itemGrid[c][r].isMarked();
      }
    }
    return res;
  }

  /**
   * save all unsaved selection into sel.
   *
   * @param sel array to save selection into
   * @return modified array
   */
  boolean[][] saveSelection(final boolean[][] sel) {
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        // Cells already true are kept, so the result is the union of the old snapshot and the
        // current marks.
        if (!sel[c][r]) {
          sel[c][r] = this.itemGrid[c][r].isMarked();
        }
      }
    }
    return sel;
  }

  /**
   * restore selection from a snapshot array.
   *
   * @param sel snapshot array
   */
  void restoreSelection(final boolean[][] sel) {
    // The snapshot may be smaller than the grid; cells outside it keep their marks. A larger
    // snapshot than the grid throws.
    final int columns = sel.length;
    final int rows = sel.length > 0 ? sel[0].length : 0;
    for (int c = 0; c < columns; c++) {
      for (int r = 0; r < rows; r++) {
        this.itemGrid[c][r].setMarked(sel[c][r]);
      }
    }
  }

  /**
   * restore selection, but unmark and drop selected cells that hold a node.
   *
   * @param sel matrix to adjust
   * @return same array as param
   */
  boolean[][] restSelection(final boolean[][] sel) {
    final int columns = sel.length;
    final int rows = sel.length > 0 ? sel[0].length : 0;
    for (int c = 0; c < columns; c++) {
      for (int r = 0; r < rows; r++) {
        if (sel[c][r] && this.itemGrid[c][r].getNode() != null) {
          this.itemGrid[c][r].setMarked(false);
          sel[c][r] = false;
        } else {
          this.itemGrid[c][r].setMarked(sel[c][r]);
        }
      }
    }
    return sel;
  }

  //
  // **********************
  // placing items
  // **********************
  //

  /**
   * init insert col and row from the marked area and compute the free cells.
   *
   * @see #getInsertPos
   * @see #pGetFree
   */
  void pInitFree() {
    getInsertPos();
    // Placing starts at the top left of the marked area.
    this.pMinCol = this.minCol;
    this.pMinRow = this.minRow;
    pGetFree();
  }

  /**
   * init internal free cells array with blocks/components.
   *
   * @see #pInitFree
   */
  void pGetFree() {
    this.pFree = new boolean[this.columnCount][this.rowCount];

    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        this.pFree[c][r] = true;
      }
    }

    // now that everything is free, we need to block out all component areas
    RdItemPanel itemPanel;
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r < this.rowCount; r++) {
        itemPanel = this.itemGrid[c][r];
        // Reserved cells are blocked only at their own cell; item cells block their whole spanned
        // area.
        if (itemPanel.isReserved()) {
          this.pFree[c][r] = false;
        } else if (itemPanel.getNode() != null) {
          pGetFreeFor(itemPanel, c, r);
        }
      }
    }
  }

  /**
   * marks the area of a component as not free.
   *
   * @param itemPanel component to work with
   * @param column actual column value
   * @param row actual row value
   */
  private void pGetFreeFor(final RdItemPanel itemPanel, final int column, final int row) {
    final TableLayoutConstraints tlc = getConstraints(itemPanel);

    // Without constraints only the given cell is blocked.
    if (tlc == null) {
      this.pFree[column][row] = false;
    } else {
      for (int cc = tlc.col1; cc <= tlc.col2; cc++) {
        for (int rr = tlc.row1; rr <= tlc.row2; rr++) {
          this.pFree[cc][rr] = false;
        }
      }
    }
  }

  /**
   * set/reserve a cell on this position free or non free.
   *
   * @param col column to change
   * @param row row to change
   * @param free new free value
   */
  void pSetFree(final int col, final int row, final boolean free) {
    this.pFree[col][row] = free;
  }

  /**
   * is column empty.
   *
   * @param col column
   * @return <tt>true</tt> empty
   */
  boolean pIsColEmpty(final int col) {
    for (int r = 0; r < this.rowCount; r++) {
      if (!this.pFree[col][r]) {
        return false;
      }
    }

    return true;
  }

  /**
   * is row empty.
   *
   * @param row row
   * @return <tt>true</tt> empty
   */
  boolean pIsRowEmpty(final int row) {
    for (int c = 0; c < this.columnCount; c++) {
      if (!this.pFree[c][row]) {
        final RdItemPanel rip = this.itemGrid[c][row];

        // A reserved cell does not count as filled for rows, but pIsColEmpty treats it as filled.
        if (!rip.isReserved()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * is free.
   *
   * @param cols cols
   * @param rows rows
   * @return <tt>true</tt> free
   */
  boolean pIsFree(final int cols, final int rows) {
    // The area starts at the current insert cell; a 2x1 request at (3,4) checks columns 3..4 and
    // row 4.
    return pIsFree(this.pMinCol, this.pMinCol + cols - 1, this.pMinRow, this.pMinRow + rows - 1);
  }

  /**
   * is free.
   *
   * @param col1 col1
   * @param col2 col2
   * @param row1 row1
   * @param row2 row2
   * @return free
   */
  boolean pIsFree(final int col1, final int col2, final int row1, final int row2) {
    if (col2 >= this.columnCount || row2 >= this.rowCount) {
      return false;
    }

    for (int c = col1; c <= col2; c++) {
      for (int r = row1; r <= row2; r++) {
        if (!this.pFree[c][r]) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * moves to the next insert position, appending a row if needed.
   *
   * @param startCol first column on a new row
   * @see #pInitFree
   */
  void pSetNextInsertPos(final int startCol) {
    this.pMinCol++;
    if (this.pMinCol >= this.columnCount) {
      this.pMinRow++;
      if (this.pMinRow >= this.rowCount) {
        // append new row (keeping maxRow unchanged)
        final int savedMaxRow = this.maxRow;
        // insertRow(double) inserts after maxRow, so it is set to the last row to append at the
        // bottom, then put back.
        this.maxRow = this.rowCount - 1;
        insertRow(TableLayoutConstants.PREFERRED);
        this.maxRow = savedMaxRow;

        // renew map
        pGetFree();
      }

      // A new row begins at startCol, not at column 0.
      this.pMinCol = startCol;
    }
  }

  /**
   * get maximum marked row.
   *
   * @return row
   */
  int getMaxRow() {
    return this.maxRow;
  }

  /**
   * get insert column.
   *
   * @return column
   */
  int pGetMinCol() {
    return this.pMinCol;
  }

  /**
   * get insert row.
   *
   * @return rows
   */
  int pGetMinRow() {
    return this.pMinRow;
  }

  /**
   * reserves all free, unmarked cells up to the given row.
   *
   * @param rowCount last row to lock
   * @return array of the cells locked here
   * @see #unlockCells
   */
  boolean[][] lockCells(final int rowCount) {
    // Cells are reserved from row 0 up to the given row inclusive; the returned array marks only
    // the cells locked here, so unlockCells releases those and no others.
    final boolean[][] lock = new boolean[this.columnCount][this.rowCount];
    for (int c = 0; c < this.columnCount; c++) {
      for (int r = 0; r <= rowCount; r++) {
        lock[c][r] = false;

        final RdItemPanel rip = this.itemGrid[c][r];
        if (rip.getNode() == null && !rip.isMarked() && !rip.isReserved()) {
          rip.setReserved(true);
          lock[c][r] = true;
        }
      }
    }
    return lock;
  }

  /**
   * unlocks all cells which where locked before.
   *
   * @param lock attach saved lock array
   * @see #lockCells
   */
  void unlockCells(final boolean[][] lock) {
    for (int i = 0; i < this.columnCount; i++) {
      for (int j = 0; j < this.rowCount; j++) {
        if (lock[i][j] && this.itemGrid[i][j].isReserved()) {
          this.itemGrid[i][j].setReserved(false);
        }
      }
    }
  }

  /**
   * get item model.
   *
   * @return ItemModel
   */
  ViewModel getItemModel() {
    return this.itemModel;
  }

  //
  // **********************
  // listeners
  // **********************
  //

  /**
   * list selection listener for the item table.
   */
  private final class ListSelectionHandler implements ListSelectionListener {
    /**
     * Called whenever the value of the selection changes.
     */
    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Changes made by selectInTables and drag updates still in progress are ignored, so only a
      // finished user selection in the item table changes the marks.
      if (RdTableLayout.this.internalSelect <= 0 && !e.getValueIsAdjusting()) {
        // deselect all components
        for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
          for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
            RdTableLayout.this.itemGrid[c][r].setMarked(false);
          }
        }

        // select components if row selected
        for (final int element : ViewPanels.selectedModelRowsOf(RdTableLayout.this.itemViewPanel)) {
          final RdItemPanel rdItemPanel = ViewModels.getValueAt(RdTableLayout.this.itemModel, element,
              "ITEM_PANEL", RdItemPanel.class);
          if (rdItemPanel != null) {
            rdItemPanel.setMarked(true);
          }
        }
      }
    }
  }

  /**
   * An update on an emptied model is treated as a clear and not applied to the layout.
   */
  private static boolean isTableCleared(final TableModelEvent e) {
    return TableModelEvents.isTableDataChangeEvent(e)
           && e.getSource() instanceof TableModel model
           && model.getRowCount() == 0;
  }

  /**
   * table model listener for the item, column, row and options models.
   */
  private final class TableModelUpdateHandler implements TableModelListener {
    @Override
    public void tableChanged(final TableModelEvent e) {
      // Only update events are handled; inserts and deletes come from this class itself.
      if (e.getType() == TableModelEvent.UPDATE && ! isTableCleared(e)) {
        final int row = e.getFirstRow();
        final int column = e.getColumn();

        // item panel update
        if (e.getSource() == RdTableLayout.this.itemModel) {
          updateItemModel(row, column);
        } else if (e.getSource() == RdTableLayout.this.columnModel) {
          final Integer type = ViewModels.getValueAt(RdTableLayout.this.columnModel, row, "XTYPE", Integer.class);
          final Double size = ViewModels.getValueAt(RdTableLayout.this.columnModel, row, "XSIZE", Double.class);
          modifyColumn(row, type, size);
        } else if (e.getSource() == RdTableLayout.this.rowModel) {
          final Integer type = ViewModels.getValueAt(RdTableLayout.this.rowModel, row, "XTYPE", Integer.class);
          final Double size = ViewModels.getValueAt(RdTableLayout.this.rowModel, row, "XSIZE", Double.class);
          modifyRow(row, type, size);
        } else if (e.getSource() == RdTableLayout.this.optionsModel) {
          RdTableLayout.this.panel.requestFocus();
          if (column == RdTableLayout.this.optionsModel.findColumn("GRID")) {
            final Boolean grid = (Boolean) RdTableLayout.this.optionsModel.getValueAt(row, column);
            showGrid(grid);
          } else if (column == RdTableLayout.this.optionsModel.findColumn("LOCKED")) {
            final Boolean locked = (Boolean) RdTableLayout.this.optionsModel.getValueAt(row, column);
            setLocked(locked);
          }
        }

        if (RdTableLayout.this.selectionListener != null) {
          RdTableLayout.this.selectionListener.selectionChanged();
        }
        // ensure focus after editing any table
        setFocus();
      }
    }

    /**
     * updates the table (row 0) or a single item.
     *
     * @param row row to update
     * @param column column to update
     */
    private void updateItemModel(final int row, final int column) {
      // Item model row 0 holds the table's own settings; a change there also applies every item's
      // changed align and span values.
      if (row == 0) {
        updateTable(column);
        IntStream.range(0, RdTableLayout.this.itemModel.getRowCount()).forEach(RdTableLayout.this::updateItem);
        repaintGui();
      } else {
        updateItem(row, column);
      }
    }
  }

  /** mouse listener for all rips.
   * <ul>
   * <li>ctrl+click toggles the mark of the clicked panel</li>
   * <li>plain click marks only the clicked panel</li>
   * <li>shift+click marks the area between the last marked and the clicked panel</li>
   * <li>double click opens inner tables or edits labels</li>
   * </ul>
   */
  private final class RdPanelMouseListener extends MouseAdapter {
    /** Invoked when the mouse button has been clicked (pressed and released) on a
     * component.
     *
     * @param ev mouse event
     */
    @Override
    public void mouseClicked(final MouseEvent ev) {
      if (ev.getSource() instanceof RdItemPanel ip) {
        if (ev.getClickCount() == 2) {
          final RdTableNode node = ip.getNode();

          if (node instanceof RdInnerTableNode tn) {
            // open table
            final boolean[][] save = saveSelection();

            try {
              tn.open(node.getOptions());
            } catch (final IOException exc) {
              Global.err(RdTableLayout.this.rdPanel.getViewContext(),
                  "can't open", exc);
            }

            SwingUtilities.invokeLater(() -> {
              // and restore all marker
              restoreSelection(save);
              repaintGui();
            });

            return;
          } else if (node instanceof RdLabelNode) {
            // edit text
            final RdLabelNode ln = (RdLabelNode) node;

            if (ln.getComponent() instanceof RdLabel) {
              ((RdLabel) ln.getComponent()).startEditing(RdTableLayout.this);
            }
          } else if (node instanceof RdMaskItemNode) {
            // when label clicked, start label editor
            final RdMaskItemNode min = (RdMaskItemNode) node;

            if (ip.isLabel()) {
              final Component label = min.getLabel();

              if (label instanceof RdLabel) {
                ((RdLabel) label).startEditing(RdTableLayout.this);
              }
            }
          }
        }

        // A double click also runs the single click marking below, except on inner tables.
        boolean ctrlDown = ev.isControlDown();

        boolean shiftDown = ev.isShiftDown();
        if (shiftDown && RdTableLayout.this.lastMarked != null) {
          TableLayoutConstraints ipTlc;
          TableLayoutConstraints lastTlc;

          // mark anything between x1, y1 > x2, y2
          ipTlc = getConstraints(ip);
          lastTlc = getConstraints(RdTableLayout.this.lastMarked);

          // The range covers both items' whole spans; shift does not move the last marked panel.
          final int colVon = ipTlc.col1 < lastTlc.col1 ? ipTlc.col1 : lastTlc.col1;
          final int colBis = ipTlc.col2 > lastTlc.col2 ? ipTlc.col2 : lastTlc.col2;

          final int rowVon = ipTlc.row1 < lastTlc.row1 ? ipTlc.row1 : lastTlc.row1;
          final int rowBis = ipTlc.row2 > lastTlc.row2 ? ipTlc.row2 : lastTlc.row2;

          for (int c = colVon; c <= colBis; c++) {
            for (int r = rowVon; r <= rowBis; r++) {
              RdTableLayout.this.itemGrid[c][r].setMarked(true);
            }
          }
        } else if (ctrlDown) {
          // invert selection for this one element; when unmarked, there is no last marked
          RdTableLayout.this.lastMarked = ip.isMarked() ? null : ip;
          ip.setMarked(!ip.isMarked());
        } else {
          // demark all old, only select this one
          if (!ip.isMarked()) {
            ip.setMarked(true);
          }
          RdTableLayout.this.lastMarked = ip;

          // deselect all others
          for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
            for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
              if (RdTableLayout.this.itemGrid[c][r] != ip) {
                RdTableLayout.this.itemGrid[c][r].setMarked(false);
              }
            }
          }
        }
      } else if (ev.getSource() == RdTableLayout.this.panel) {
        // empty area around rd panel
        RdTableLayout.this.setFocus();
      } else if (ev.getSource() instanceof Component) {
        final Component c = (Component) ev.getSource();

        // find enclosing item panel
        Container p = c.getParent();
        while (p != null) {
          if (p instanceof RdItemPanel) {
            // ensure the ip get the event as source
            ev.setSource(p);
            mouseClicked(ev);
            return;
          }

          p = p.getParent();
        }
      }

      // selection pos for move shortcuts
      getInsertPos();
      // select in the other tables as well
      selectInTables();
    }
  }

  //
  // **********************
  // key listener
  // **********************
  //

  private final class ItemPanelKeyListener extends KeyAdapter {
    /**
     * Invoked when a key has been released. See the class description for {@link
     * KeyEvent} for a definition of a key released event.
     */
    @Override
    public void keyReleased(final KeyEvent ev) {
      try {
        if (ev.isControlDown()) {
          handleCtrlKeyEvent(ev);
        } else {
          handleKeyEvent(ev);
        }
      } catch (final IOException exc) {
        // IOException cannot leave a key listener, so it is wrapped in an unchecked exception.
        throw new IllegalStateException(exc);
      }
    }

    /**
     * handle ctrl key events.
     *
     * @param ev key event
     * @throws IOException if a redocument problem detected
     */
    private void handleCtrlKeyEvent(final KeyEvent ev) throws IOException {
      switch (ev.getKeyCode()) {
      // extend marking using arrows
        case KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_DOWN ->
                extendMarked(ev);
        case KeyEvent.VK_C -> RdTableLayout.this.rdPanel.copyItem();
        case KeyEvent.VK_V -> RdTableLayout.this.rdPanel.pasteItem();
        case KeyEvent.VK_X -> {
          RdTableLayout.this.rdPanel.copyItem();
          RdTableLayout.this.rdPanel.removeItem(false);
        }
        default -> {
        }
      }
    }

    /**
     * handle plain key events.
     *
     * @param ev key event
     * @throws IOException if a redocument problem detected
     */
    private void handleKeyEvent(final KeyEvent ev) throws IOException {
      switch (ev.getKeyCode()) {
        case KeyEvent.VK_INSERT -> RdTableLayout.this.rdPanel.addItem(false, false);
        case KeyEvent.VK_DELETE -> RdTableLayout.this.rdPanel.removeItem(false);
        // move marking using arrows
        case KeyEvent.VK_UP -> moveMarkedUp();
        case KeyEvent.VK_DOWN -> moveMarkedDown();
        case KeyEvent.VK_LEFT -> moveMarkedLeft();
        case KeyEvent.VK_RIGHT -> moveMarkedRight();
        default -> {
        }
      }
    }

    /**
     * Called only when minCol is at least 1, so c - 1 is in range for every marked cell.
     */
    private void doMoveMarkedLeft() {
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            RdTableLayout.this.itemGrid[c][r].setMarked(false);
            RdTableLayout.this.itemGrid[c - 1][r].setMarked(true);
          }
        }
      }
    }

    /** move marking left, wrapping around to the right border. */
    private void moveMarkedLeft() {
      getInsertPos();
      if (RdTableLayout.this.minCol - 1 < 0) {
        // wrap around, move it to the right border
        final int max = RdTableLayout.this.columnCount - 1 - RdTableLayout.this.maxCol;
        for (int i = 0; i < max; i++) {
          moveMarkedRight();
        }
      } else {
        doMoveMarkedLeft();
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    private void doMoveMarkedRight() {
      // Walks from the right so a mark just moved into column c + 1 is not moved again.
      for (int c = RdTableLayout.this.columnCount - 1; c >= 0; c--) {
        for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            RdTableLayout.this.itemGrid[c][r].setMarked(false);
            RdTableLayout.this.itemGrid[c + 1][r].setMarked(true);
          }
        }
      }
    }

    /** move marking right, wrapping around to the left border. */
    private void moveMarkedRight() {
      getInsertPos();
      if (RdTableLayout.this.maxCol + 1 >= RdTableLayout.this.columnCount) {
        // wrap around, move it back to the left border
        final int max = RdTableLayout.this.minCol;
        for (int i = 0; i < max; i++) {
          moveMarkedLeft();
        }
      } else {
        doMoveMarkedRight();
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    /**
     * process extend marked up/down/left/right event.
     *
     * @param ev key event
     */
    private void extendMarked(final KeyEvent ev) {
      switch (ev.getKeyCode()) {
        case KeyEvent.VK_LEFT -> extendMarkedLeft();
        case KeyEvent.VK_UP -> extendMarkedUp();
        case KeyEvent.VK_RIGHT -> extendMarkedRight();
        case KeyEvent.VK_DOWN -> extendMarkedDown();
        default -> {
        }
      }
    }

    private void doMoveMarkedDown() {
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        // Walks from the bottom for the same reason as in doMoveMarkedRight.
        for (int r = RdTableLayout.this.rowCount - 1; r >= 0; r--) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            RdTableLayout.this.itemGrid[c][r].setMarked(false);
            RdTableLayout.this.itemGrid[c][r + 1].setMarked(true);
          }
        }
      }
    }

    /** move marking down, wrapping around to the top border. */
    private void moveMarkedDown() {
      getInsertPos();
      if (RdTableLayout.this.maxRow + 1 >= RdTableLayout.this.rowCount) {
        // wrap around, move it back to the top border
        final int max = RdTableLayout.this.minRow;
        for (int i = 0; i < max; i++) {
          moveMarkedUp();
        }
      } else {
        doMoveMarkedDown();
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    private void doMoveMarkedUp() {
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            RdTableLayout.this.itemGrid[c][r].setMarked(false);
            RdTableLayout.this.itemGrid[c][r - 1].setMarked(true);
          }
        }
      }
    }

    /** move marking up, wrapping around to the bottom border. */
    private void moveMarkedUp() {
      getInsertPos();
      if (RdTableLayout.this.minRow - 1 < 0) {
        // wrap around, move it back to the bottom border
        final int max = RdTableLayout.this.rowCount - 1 - RdTableLayout.this.maxRow;
        for (int i = 0; i < max; i++) {
          moveMarkedDown();
        }
      } else {
        doMoveMarkedUp();
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    private void doExtendMarked(final int maxColumn, final BiConsumer<Integer, Integer> extendMarkedInDirection) {
      for (int c = 0; c < maxColumn; c++) {
        for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
          extendMarkedInDirection.accept(c, r);
        }
      }
    }

    /** simulates a ctrl click on the given source. */
    private void mClickedToExtend(final Component source) {
      // A ctrl click toggles the mark of the source; mClicked keeps the last marked anchor.
      mClicked(new MouseEvent(source, 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
    }

    private void doExtendMarkedLeft() {
      // The loop starts at column 0, so c - 1 is -1 for a marked cell in column 0;
      // extendMarkedLeft only calls this with minCol at least 1.
      doExtendMarked(RdTableLayout.this.columnCount, (c, r) -> {
                  // mark the unmarked left neighbour of a marked cell
                  if (RdTableLayout.this.itemGrid[c][r].isMarked()
                      && !RdTableLayout.this.itemGrid[c - 1][r].isMarked()) {
                    mClickedToExtend(RdTableLayout.this.itemGrid[c - 1][r]);
                  }
            });
    }
    /**
     * With an anchor, the far side is shrunk first: any mark right of the anchor column is removed
     * before the marking grows left.
     */
    private void doExtendMarkedLeftFor(final int col) {
      // first unmark a marked cell right of the anchor column
      for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
        for (int c = RdTableLayout.this.columnCount - 1; c > col; c--) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c][r], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
      // otherwise mark the next cell to the left
      for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
        for (int c = col; c > 0; c--) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()
              && !RdTableLayout.this.itemGrid[c - 1][r].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c - 1][r], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
    }
    /** extend marking to the left, or shrink it back towards the last marked cell. */
    private void extendMarkedLeft() {
      getInsertPos();
      // does it really make sense to extend?
      if (RdTableLayout.this.minCol - 1 < 0) {
        return;
      }

      // use the last marked cell as anchor if known
      int col = -1;
      if (RdTableLayout.this.lastMarked != null) {
        final TableLayoutConstraints tlc = RdTableLayout.this.getConstraints(RdTableLayout.this.lastMarked);
        if (tlc != null) {
          col = tlc.col1;
        }
      }

      if (col == -1) {
        // no last element known
        doExtendMarkedLeft();
      } else {
        // contraints known
        doExtendMarkedLeftFor(col);
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    private void doExtendMarkedRight() {
      // The loop stops one before the last column so c + 1 stays in range. Marks are read from a
      // snapshot taken before extending, so a cell marked here does not extend again.
      final boolean[][] marked = saveSelection();
      doExtendMarked(RdTableLayout.this.columnCount - 1, (c, r) -> {
                  // mark the unmarked right neighbour of a marked cell
                  if (marked[c][r]
                      && !RdTableLayout.this.itemGrid[c + 1][r].isMarked()) {
                    mClickedToExtend(RdTableLayout.this.itemGrid[c + 1][r]);
                  }
            });
    }
    private void doExtendMarkedRightFor(final int col) {
      // first unmark a marked cell left of the anchor column
      for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
        for (int c = 0; c < col; c++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c][r], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
      // otherwise mark the next cell to the right
      for (int r = 0; r < RdTableLayout.this.rowCount; r++) {
        for (int c = col; c < RdTableLayout.this.columnCount - 1; c++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()
              && !RdTableLayout.this.itemGrid[c + 1][r].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c + 1][r], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
    }
    /** extend marking to the right, or shrink it back towards the last marked cell. */
    private void extendMarkedRight() {
      getInsertPos();
      // does it make sense to extend?
      if (RdTableLayout.this.maxCol + 1 >= RdTableLayout.this.columnCount) {
        return;
      }

      // use the last marked cell as anchor if known
      int col = -1;
      if (RdTableLayout.this.lastMarked != null) {
        final TableLayoutConstraints tlc = RdTableLayout.this.getConstraints(RdTableLayout.this.lastMarked);
        if (tlc != null) {
          col = tlc.col1;
        }
      }

      if (col == -1) {
        // no last element known
        doExtendMarkedRight();
      } else {
        // contraints known
        doExtendMarkedRightFor(col);
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    private void doExtendMarkedUp() {
      // Row 0 is also visited, where r - 1 is -1; extendMarkedUp only calls this with minRow at
      // least 1, so no marked cell lies there.
      doExtendMarked(RdTableLayout.this.columnCount, (c, r) -> {
                  // mark the unmarked upper neighbour of a marked cell
                  if (RdTableLayout.this.itemGrid[c][r].isMarked()
                      && !RdTableLayout.this.itemGrid[c][r - 1].isMarked()) {
                    mClickedToExtend(RdTableLayout.this.itemGrid[c][r - 1]);
                  }
            });
    }
    private void doExtendMarkedUpFor(final int row) {
      // first unmark a marked cell below the anchor row
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        for (int r = RdTableLayout.this.rowCount - 1; r > row; r--) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c][r], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
      // otherwise mark the next cell above
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        for (int r = row; r > 0; r--) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()
              && !RdTableLayout.this.itemGrid[c][r - 1].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c][r - 1], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
    }
    /** extend marking upwards, or shrink it back towards the last marked cell. */
    private void extendMarkedUp() {
      getInsertPos();
      // does it really make sense to extend?
      if (RdTableLayout.this.minRow - 1 < 0) {
        return;
      }

      // use the last marked cell as anchor if known
      int row = -1;
      if (RdTableLayout.this.lastMarked != null) {
        final TableLayoutConstraints tlc = RdTableLayout.this.getConstraints(RdTableLayout.this.lastMarked);
        if (tlc != null) {
          row = tlc.row1;
        }
      }

      if (row == -1) {
        // no last element known
        doExtendMarkedUp();
      } else {
        // contraints known
        doExtendMarkedUpFor(row);
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    private void doExtendMarkedDown() {
      // Marks are read from a snapshot taken before extending, so a cell marked here does not
      // extend again; extendMarkedDown only calls this with no mark in the last row.
      final boolean[][] marked = saveSelection();
      doExtendMarked(RdTableLayout.this.columnCount, (c, r) -> {
                  // mark the unmarked lower neighbour of a marked cell
                  if (marked[c][r]
                      && !RdTableLayout.this.itemGrid[c][r + 1].isMarked()) {
                    mClickedToExtend(RdTableLayout.this.itemGrid[c][r + 1]);
                  }
            });
    }
    private void doExtendMarkedDownFor(final int row) {
      // first unmark a marked cell above the anchor row
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        for (int r = 0; r < row; r++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c][r], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
      // otherwise mark the next cell below
      for (int c = 0; c < RdTableLayout.this.columnCount; c++) {
        for (int r = row; r < RdTableLayout.this.rowCount - 1; r++) {
          if (RdTableLayout.this.itemGrid[c][r].isMarked()
              && !RdTableLayout.this.itemGrid[c][r + 1].isMarked()) {
            mClicked(new MouseEvent(RdTableLayout.this.itemGrid[c][r + 1], 0, 0, MouseEvent.CTRL_DOWN_MASK, 0, 0, 1, false, 0));
            return;
          }
        }
      }
    }
    /** extend marking downwards, or shrink it back towards the last marked cell. */
    private void extendMarkedDown() {
      getInsertPos();
      // does it really make sense to extend?
      if (RdTableLayout.this.maxRow + 1 >= RdTableLayout.this.rowCount) {
        return;
      }

      // use the last marked cell as anchor if known
      int row = -1;
      if (RdTableLayout.this.lastMarked != null) {
        final TableLayoutConstraints tlc = RdTableLayout.this.getConstraints(RdTableLayout.this.lastMarked);
        if (tlc != null) {
          row = tlc.row1;
        }
      }

      if (row == -1) {
        // no last element known
        doExtendMarkedDown();
      } else {
        // contraints known
        doExtendMarkedDownFor(row);
      }

      getInsertPos();
      // new selection
      selectInTables();
      // update all content panels of new item fields
      repaintGui();
    }

    /**
     * forwards a click to the mouse listener, keeping the last marked panel.
     *
     * @param ev rip's event
     */
    private void mClicked(final MouseEvent ev) {
      final RdItemPanel save = RdTableLayout.this.lastMarked;
      RdTableLayout.this.mouseListener.mouseClicked(ev);
      // The simulated clicks would change the anchor, so it is put back after each one.
      RdTableLayout.this.lastMarked = save;
    }
  }
}
