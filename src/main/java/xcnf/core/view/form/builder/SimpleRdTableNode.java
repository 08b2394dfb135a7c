/*
 * Converts one table of a form spec between its XML text and an editable layout, in both
 * directions. xmlToRd parses the table through the inherited xmlToTable and rebuilds the
 * RdTableLayout's rows and columns. It then replays the XML of each child element, captured by
 * saveXml, through readElement, which picks the node type from the start tag. rdToXml walks the
 * layout map back into a table element with its defaults, sizes, gaps, border, background and
 * children. The table's row in the item model is found again by its NR value, and rows stamped
 * with that NR are added to the link models of the item panel's vertical tabbed pane. update
 * checks those models for edits and, when any are found, rebuilds the node by writing it to XML
 * and reading that XML back with fresh options.
 */
package xcnf.core.view.form.builder;

import com.google.common.base.MoreObjects;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.util.Utilities;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.builder.RdBorder.BorderBaseType;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Table node of the layout editor. The fields options, myItemModel, myItemRow and itemNr are
 * shared by the read path, the write path and update, so each path re-syncs myItemRow through
 * getItemRow before using it.
 */
class SimpleRdTableNode extends XtTableNode implements RdTableNode {
  /**
   * Names of the tabs in the item panel's vertical tabbed pane. Each tab's view model holds one
   * defaults row per table, and these names are passed to getPanelByName.
   */
  final static String LABEL_LINK = "LABEL";
  final static String MASK_LABEL_LINK = "MASK_LABEL";
  final static String PANEL_LINK = "PANEL";
  final static String LINK_LINK = "LINK";
  final static String BUTTON_LINK = "BUTTON";
  final static String CHOICE_LINK = "CHOICE";
  final static String TABLE_LINK = "TABLE";
  /**
   * Every link model that rebuildTableNode empties before it reads the regenerated spec back in.
   */
  private static final String[] LINK_MODELS_TO_CLEAR = new String[] { LABEL_LINK, MASK_LABEL_LINK, PANEL_LINK,
    LINK_LINK, BUTTON_LINK, CHOICE_LINK, TABLE_LINK };

  /**
   * Single-character alignment tokens that may follow the coordinates in a css cell string.
   * hAlignToXf and vAlignToXf map them to the numbers stored in HALIGN and VALIGN.
   */
  final static char LEFT_ALGIN_TOKEN = 'l';
  final static char TOP_ALIGN_TOKEN = 't';
  final static char CENTER_ALIGN_TOKEN = 'c';
  final static char RIGHT_ALIGN_TOKEN = 'r';
  final static char BOTTOM_ALIGN_TOKEN = 'b';
  final static char FULL_ALIGN_TOKEN = 'f';
  /**
   * Raw XML of each child element, in the order saveXml captured it during parsing. readElements
   * replays this list, and rebuildTableNode clears it before re-reading.
   */
  private final List<String> myXmlSave = new ArrayList<String>();
  /**
   * Optional table name read from the name element or the NAME column. While it is null, getName
   * falls back to the nesting level.
   */
  private String name;
  /**
   * Written to the TYPE column of the table's item row by insertIntoItemModel.
   */
  protected int type = 15;
  /**
   * NR value of the table's item row. It is used to find that row again after the model changes,
   * and it is stamped into every defaults row this table adds to the link models.
   */
  private Object itemNr;
  private final int level;
  protected XmlToRdOptions options;
  protected JPanel panel;
  protected ViewModel myItemModel;
  /**
   * Cached index of the table's row in myItemModel; -1 means no row has been inserted yet.
   */
  protected int myItemRow = -1;
  protected RdItemPanel myRdItemPanel;
  protected final CnfBase myBase;

  public SimpleRdTableNode(XmlToRdOptions inout, CnfBase base, ViewModel itemModel, int level) {
    options = inout;
    myBase = base;
    myItemModel = itemModel;
    this.level = level;
  }

  /**
   * Writes a cnf element that carries only the column name. writeNetItems uses it for a net source
   * that has no node placed in the layout map.
   */
  private static void writeNetField(XmlOutWriter writer, NetSource netSource) throws IOException {
    writer.putSTag("cnf");
    writer.writeXml("column", netSource.getColumnName());
    writer.putETag("cnf");
  }

  /**
   * True when the given row of the TABLE link model sets a default border, a default background,
   * or either gap. A gap counts as set whenever its value is non-null.
   */
  private static boolean hasDefaults(ViewModel model, int row) {
    if (RdBorder.hasDefaultBorder(model, row, "T_BORDER_TYPE") ||
    RdColor.tBgHasDefaultColor(model, row))
    return true;
    Object value = ViewModels.getValueAt(model, row, "T_HGAP");
    if (value != null) return true;
    value = ViewModels.getValueAt(model, row, "T_VGAP");
    if (value != null) return true;
    return false;
  }

  /**
   * Writes the table's own defaults from row 0 of the TABLE link model. It writes nothing when
   * that model has no rows or when row 0 sets nothing, so an empty table element is never emitted.
   */
  private static void defaultsToXml(XmlOutWriter writer, RdToXmlOptions inout) throws IOException {
    ViewPanel itemPanel = inout.getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = tvp.getPanelByName(TABLE_LINK).getViewModel();
    if (model.getRowCount() == 0) return;
    int row = 0;
    if (hasDefaults(model, 0)) {
      writer.putSTag("table");
      writer.newline();
      if (RdBorder.hasDefaultBorder(model, 0, "T_BORDER_TYPE")) RdBorder.borderToXml(writer, inout, model, row, BorderBaseType.T, true);
      if (RdColor.tBgHasDefaultColor(model, 0)) RdColor.tBgColorToXml(writer, model, row);
      Object value = ViewModels.getValueAt(model, 0, "T_HGAP");
      if ( value != null) writer.writeXml("hgap", value.toString());
      value = ViewModels.getValueAt(model, 0, "T_VGAP");
      if ( value != null) writer.writeXml("vgap", value.toString());
      writer.putETag("table");
    }
  }

  /**
   * Reports whether the TABLE defaults row was edited in its border, background, horizontal gap or
   * vertical gap.
   */
  private static boolean defaultUpdated(ViewPanel itemPanel) {
    return DefaultsHelper.defaultUpdated(itemPanel, TABLE_LINK, (itemModel, itemRow) -> 
         RdBorder.isBorderModified(itemModel, itemRow)
         || RdColor.tBgIsColorModified(itemModel, itemRow)
         || ViewModels.isModified(itemModel, itemRow, "T_HGAP")
         || ViewModels.isModified(itemModel, itemRow, "T_VGAP"));
  }

  @Override
  public final XmlToRdOptions getOptions() {
    return options;
  }

  @Override
  public final String getName() {
    // For example, an unnamed table at level 2 is named "2".
    return name == null ? Integer.toString(level) : name;
  }

  @Override
  public void rdToXml(XmlOutWriter writer, String css, RdToXmlOptions inout) throws IOException {
    // Re-syncs myItemRow before any defaults are written. The returned index is not needed here.
    getItemRow(false);
    writer.putSTag("table");
    writer.newline();
    if (css != null)
      writer.writeXml("css", css);
    if (name != null)
      writer.writeXml("name", name);
    // During a rebuild, the new defaults are swapped in only while the def block is written, and
    // the previous defaults are restored straight after.
    if (options.getNewDefaults() != null) {
      Defaults def = options.getDefaults();
      options.setDefaults(options.getNewDefaults());
      allDefaultsToXml(writer, inout);
      options.setDefaults(def);
    } else allDefaultsToXml(writer, inout);
    // Sizes come from the live layout, so columns or rows edited in the editor are written with
    // their current values.
    String cols = writeCols(inout.getTableLayout().getColumn());
    writer.writeXml("cols", cols);
    String rows = writeRows(inout.getTableLayout().getRow());
    writer.writeXml("rows", rows);
    int itemRow = getItemRow(false);
    RdBorder.borderToXml(writer, inout, myItemModel, itemRow, BorderBaseType.T, true);
    RdColor.tBgColorToXml(writer, myItemModel, itemRow);
    Integer hgap = ViewModels.getValueAt(myItemModel, itemRow, "T_HGAP", Integer.class);
    if (hgap != null)
      writer.writeXml("hgap", hgap.toString());
    Integer vgap = ViewModels.getValueAt(myItemModel, itemRow, "T_VGAP", Integer.class);
    if (vgap != null)
      writer.writeXml("vgap", vgap.toString());
    SimpleRdTableNode.writeElements(writer, inout);
    writer.putETag("table");
  }

  /**
   * Writes a def block only if at least one link model sets something. Inside it, each element
   * kind writes its own defaults in a fixed order: label, mask label, panel, button, link, choice
   * and table.
   */
  private void allDefaultsToXml(XmlOutWriter writer, RdToXmlOptions inout) throws IOException {
    if (!hasAnyDefaults(inout)) return;
    writer.putSTag("def");
    writer.newline();
    myItemRow = getItemRow(false);
    RdLabelNode.defaultsToXml(writer, inout);
    RdMaskItemNode.defaultsToXml(writer, inout);
    RdPanelNode.defaultsToXml(writer, inout);
    RdButtonNode.defaultsToXml(writer, inout);
    RdLinkNode.defaultsToXml(writer, inout);
    RdChoiceItemNode.defaultsToXml(writer, inout);
    defaultsToXml(writer, inout);
    writer.putETag("def");
  }

  /**
   * Assumes a tab with this name exists in the pane.
   */
  private static ViewModel retrieveLinkModel(TabbedViewPanel tvp, String linkName) {
    return tvp.getPanelByName(linkName).getViewModel();
  }

  /**
   * Checks row 0 of each link model and stops at the first kind that sets any default.
   */
  private boolean hasAnyDefaults(RdToXmlOptions inout) {
    ViewPanel itemPanel = inout.getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    getItemRow(false);
    int row = 0;

    ViewModel tableModel = retrieveLinkModel(tvp, TABLE_LINK);
    if (hasDefaults(tableModel, 0)) return true;

    ViewModel choiceModel = retrieveLinkModel(tvp, CHOICE_LINK);
    if (RdChoiceItemNode.hasDefaults(choiceModel, row)) return true;

    ViewModel buttonModel = retrieveLinkModel(tvp, BUTTON_LINK);
    if (RdButtonNode.hasDefaults(buttonModel, row))
    return true;

    ViewModel panelModel = retrieveLinkModel(tvp, PANEL_LINK);
    if (RdPanelNode.hasDefaults(panelModel, row))
    return true;

    ViewModel linkModel = retrieveLinkModel(tvp, LINK_LINK);
    if (RdLinkNode.hasDefaults(linkModel, row))
    return true;

    ViewModel labelModel = retrieveLinkModel(tvp, LABEL_LINK);
    if (RdLabelNode.hasDefaults(labelModel, row))
    return true;

    ViewModel masLabelModel = retrieveLinkModel(tvp, MASK_LABEL_LINK);
    if (RdMaskItemNode.hasDefaults(masLabelModel, row))
    return true;

    return false;
  }

  /**
   * The map is indexed [column][row], and its row count is taken from column 0. Elements are
   * therefore emitted column by column, top to bottom within each column.
   */
  private static void doWriteElements(XmlOutWriter xmlWriter, RdToXmlOptions inout)
      throws IOException {
    RdItemPanel[][] map = ((RdTableLayout) inout.getTableLayout()).getMap();
    int columnCount = map.length;
    int rowCount = ((map.length > 0) && (map[0] != null)) ? map[0].length : 0;
    for (int column = 0; column < columnCount; column++) {
      for (int row = 0; row < rowCount; row++) {
        if (map[column][row] != null) {
          RdTableNode node = map[column][row].getNode();
          if (node != null) {
            // An inner table is written from the spec it stored, with its css content replaced by
            // the cell it occupies now. It is not serialized again from its parts.
            if (node instanceof RdInnerTableNode) {
              RdInnerTableNode innerTableNode = (RdInnerTableNode) node;
              String css = innerTableNode.getCss();
              String spec = innerTableNode.getSpec();
              spec = replaceCss(spec, css);
              xmlWriter.putRawContents(spec);
            } else if (!(node instanceof RdNetItemNode)) {
              node.rdToXml(xmlWriter, null, inout);
            }
          }
        }
      }
    }
  }

  /**
   * Layout elements are first written into a separate buffer. Net items are then written directly
   * to the target, and the buffer is appended last, so net items come before all other elements in
   * the output.
   */
  private static void writeElements(XmlOutWriter writer, RdToXmlOptions inout)
      throws IOException {
    try (StringWriter stringWriter = new StringWriter();
        XmlOutWriter xmlWriter = new XmlOutWriter(stringWriter)) {
      doWriteElements(xmlWriter, inout);
      writeNetItems(writer, inout);
      writer.putRawContents(stringWriter.toString(), " ");
    }
  }

  /**
   * Finds the first node in the map bound to exactly this net source object, compared by
   * reference. It writes that node and returns true, or returns false when no placed node uses the
   * source.
   */
  private static boolean writeNetItem(XmlOutWriter writer, RdToXmlOptions inout,
      RdItemPanel[][] map, NetSource netSource) throws IOException {
    int columnCount = map.length;
    for (int column = 0; column < columnCount; column++) {
      int rowCount = ((map.length > 0) && (map[column] != null)) ? map[column].length : 0;
      for (int row = 0; row < rowCount; row++) {
        if (map[column][row] != null) {
          RdTableNode node = map[column][row].getNode();
          if (node instanceof RdNetItemNode) {
            RdNetItemNode netItemNode = (RdNetItemNode) node;
            if (netSource == netItemNode.getNetSource()) {
              node.rdToXml(writer, null, inout);
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Each net source is written once: through its placed node when one exists, otherwise as a bare
   * cnf field naming its column.
   */
  private static void writeNetItems(XmlOutWriter writer, RdToXmlOptions inout)
      throws IOException {
    RdItemPanel[][] map = ((RdTableLayout) inout.getTableLayout()).getMap();
    for (NetSource netSource : inout.getRdNetSourceDesc().getNetSources()) {
      boolean netItemWritten = writeNetItem(writer, inout, map, netSource);
      if (!netItemWritten) writeNetField(writer, netSource);
    }
  }

  /**
   * Expects spec to contain both a css start tag and a css end tag. For example, spec
   * "<table><css>0,0</css>..." with css "2,1" gives "<table><css>2,1</css>...".
   */
  private static String replaceCss(String spec, String css) {
    int start = spec.indexOf("<css>");
    int end = spec.indexOf("</css>");
    return spec.substring(0, start + "<css>".length()) + css + spec.substring(end);
  }

  /**
   * Turns layout sizes into space-separated tokens. The special sizes become fill, pref and min,
   * and any other size is written as its double value. For example, {FILL, 120.0, PREFERRED} gives
   * "fill 120.0 pref".
   */
  private static String writeCols(double[] cols) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < cols.length; i++) {
      if (i > 0)
        result.append(' ');
      if (Utilities.isDoubleEquals(cols[i], TableLayout.FILL))
        result.append("fill");
      else  if (Utilities.isDoubleEquals(cols[i], TableLayout.PREFERRED))
        result.append("pref");
      else  if (Utilities.isDoubleEquals(cols[i], TableLayout.MINIMUM))
        result.append("min");
      else
        result.append(cols[i]);
    }
    return result.toString();
  }

  /**
   * Rows use the same token format as columns.
   */
  private static String writeRows(double[] rows) {
    return writeCols(rows);
  }

  @Override
  public void xmlToRd(XmlInReader reader, XmlToRdOptions inout) throws IOException {
    List<MaskItem> saveList = inout.getMaskItemList();
    List<DataPanel> saveLinkList = inout.getLinkItemList();
    inout.setMaskItemList(new ArrayList<MaskItem>());
    inout.setLinkItemList(new ArrayList<DataPanel>());
    super.xmlToTable(reader, inout);
    inout.setMaskItemList(saveList);
    inout.setLinkItemList(saveLinkList);
    // Snapshot of the parsed sizes, taken before the layout is emptied.
    double[] columns = inout.getTableLayout().getColumn();
    double[] rows = inout.getTableLayout().getRow();
    inout.getPanel().removeAll();
    // Deletes from the last index to the first so that every remaining index stays valid, then
    // re-inserts the same sizes through the RdTableLayout methods.
    if (rows.length > 0)
      for (int i = rows.length - 1; i >= 0; i--)
        inout.getTableLayout().deleteRow(i);
    if (columns.length > 0)
      for (int i = columns.length - 1; i >= 0; i--)
        inout.getTableLayout().deleteColumn(i);
    if (columns.length > 0)
      for (int i = 0; i < columns.length; i++)
        ((RdTableLayout) inout.getTableLayout()).insertColumn(i, columns[i]);
    if (rows.length > 0)
      for (int i = 0; i < rows.length; i++)
        ((RdTableLayout) inout.getTableLayout()).insertRow(i, rows[i]);
    ((RdTableLayout) inout.getTableLayout()).demarkAll();
    JPanel savePanel = inout.getPanel();
    TableLayout saveTableLayout = inout.getTableLayout();
    boolean saveMustUse = inout.isMustUse();
    // Without mustUse, child elements are built into a throwaway panel and TableLayout. With
    // mustUse, as set by rebuildTableNode, they go into the current panel, and the flag is reset
    // so nested tables read below do not inherit it.
    if (!inout.isMustUse()) {
      inout.setPanel(new XtJPanel());
      inout.setTableLayout(new TableLayout());
      inout.getPanel().setLayout(inout.getTableLayout());
    } else {
      inout.setMustUse(false);
    }
    try {
      // The net source state is cleared so that it holds only the net items of the elements read
      // next.
      inout.getRdNetSourceDesc().reset();
      inout.getNsd().clear();
      readElements(inout);
    } finally {
      // The caller's panel, layout and mustUse flag are restored even if reading fails, provided a
      // panel was set before.
      if (savePanel != null) {
        inout.setPanel(savePanel);
        inout.setTableLayout(saveTableLayout);
        inout.setMustUse(saveMustUse);
      }
    }
    ViewPanels.selectFirstRowOf(inout.getItemPanel());
  }

  @Override
  protected void addTable(TableLayout layout, JPanel panel, JPanel table, String css) {
    this.panel = table;
    myRdItemPanel = ((RdTableLayout) layout).add(this, css, false);
  }

  @Override
  protected void insertIntoItemModel() {
    if (myItemRow == -1)
      myItemRow = myItemModel.insertRow();
    else
      getItemRow(false);
    // NR is read back from the model rather than set here. insertDefaultRows and the defaults
    // readers then stamp it into the link models.
    itemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
    ViewModels.setValueAt(myItemModel, type, myItemRow, "TYPE");
    ViewModels.setValueAt(myItemModel, name, myItemRow, "NAME");
  }

  @Override
  protected void fillItemModel(XmlToTableOptions inout, int hgap, int vgap, Color background, Border border)
      throws IOException {
    int itemRow = getItemRow(false);
    // Item columns are filled only when building into the editor layout.
    if (inout.getTableLayout() instanceof RdTableLayout) {
      // A gap of -1 is stored as null, so it counts as not set. For example, hgap -1 stores null
      // and hgap 5 stores 5.
      Integer tHgap = hgap != -1 ? hgap : null;
      ViewModels.silentSetValue(myItemModel, tHgap, itemRow, "T_HGAP");
      Integer tVgap = vgap != -1 ? vgap : null;
      ViewModels.silentSetValue(myItemModel, tVgap, itemRow, "T_VGAP");
      
      Color defaultBackground = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getTableBackground);
      // A background equal to the inherited default is stored as null, so only real overrides are
      // written back as table attributes.
      RdColor.tBgColorToModel(
        Objects.equals(background, defaultBackground) ? null : background,
        myItemModel,
        itemRow);
      
      Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getTableBorder);
      // A border equal to the inherited default is likewise stored as null.
      RdBorder.borderToModel(
        Objects.equals(border, defaultBorder) ? null : border,
        myItemModel,
        itemRow, BorderBaseType.T);
    }
  }

  @Override
  protected void insertDefaultRows(XmlToTableOptions inout) {
    if (!(inout instanceof XmlToRdOptions)) return;
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    {
      ViewModel tableModel = retrieveLinkModel(tvp, LABEL_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
    {
      ViewModel tableModel = retrieveLinkModel(tvp, MASK_LABEL_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
    {
      ViewModel tableModel = retrieveLinkModel(tvp, PANEL_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
    {
      ViewModel tableModel = retrieveLinkModel(tvp, LINK_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
    {
      ViewModel tableModel = retrieveLinkModel(tvp, BUTTON_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
    {
      ViewModel tableModel = retrieveLinkModel(tvp, CHOICE_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
    {
      ViewModel tableModel = retrieveLinkModel(tvp, TABLE_LINK);
      int newTableRow = tableModel.insertRow();
      ViewModels.setValueAt(tableModel, itemNr, newTableRow, "NR");
      resetModified(tableModel, newTableRow);
      tableModel.confirm();
    }
  }

  @Override
  protected void labelDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
    Color defaultFg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getLabelForeground);
    Font defaultFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getLabelFont);
    super.labelDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = retrieveLinkModel(tvp, LABEL_LINK);
    int row = model.insertRow();
    ViewModels.setValueAt(model, itemNr, row, "NR");
    if (inout.getDefaults().getLabelForeground() != defaultFg)
      RdColor.lFgColorToModel(inout.getDefaults().getLabelForeground(), model, row);
    if (inout.getDefaults().getLabelFont() != defaultFont)
      RdFont.fontToModel(inout.getDefaults().getLabelFont(), model, row, "L_FNAME", defaultFont);
    resetModified(model, row);
    model.confirm();
  }

  @Override
  protected void maskLabelDefaultsToTable(XmlInReader reader, XmlToTableOptions inout)
      throws IOException {
    Color defaultFg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getMaskLabelForeground);
    Font defaultFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getMaskLabelFont);
    super.maskLabelDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = retrieveLinkModel(tvp, MASK_LABEL_LINK);
    int row = model.insertRow();
    ViewModels.setValueAt(model, itemNr, row, "NR");
    if (inout.getDefaults().getMaskLabelForeground() != defaultFg)
      RdColor.lFgColorToModel(inout.getDefaults().getMaskLabelForeground(), model, row);
    if (inout.getDefaults().getMaskLabelFont() != defaultFont)
      RdFont.fontToModel(inout.getDefaults().getMaskLabelFont(), model, row, "L_FNAME",
          defaultFont);
    resetModified(model, row);
    model.confirm();
  }

  @Override
  protected void panelDefaultsToTable(XmlInReader reader, XmlToTableOptions inout)
      throws IOException {
    Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getPanelBorder);
    Color defaultBg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getPanelBackground);
    super.panelDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = retrieveLinkModel(tvp, PANEL_LINK);
    int row = model.insertRow();
    ViewModels.setValueAt(model, itemNr, row, "NR");
    if (inout.getDefaults().getPanelBorder() != defaultBorder)
      RdBorder.borderToModel(inout.getDefaults().getPanelBorder(), model, row, BorderBaseType.T);
    if (inout.getDefaults().getPanelBackground() != defaultBg)
      RdColor.tBgColorToModel(inout.getDefaults().getPanelBackground(), model, row);
    resetModified(model, row);
    model.confirm();
  }

  @Override
  protected void buttonDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
    Color defaultBg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getBorderBackground);
    Color defaultFg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getBorderForeground);
    Font defaultFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getBorderFont);
    Integer defaultBorderBig = inout.getDefaults().getBorderBig();
    super.buttonDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel ButtonModel = tvp.getPanelByName(BUTTON_LINK).getViewModel();
    int row = ButtonModel.insertRow();
    ViewModels.setValueAt(ButtonModel, itemNr, row, "NR");
    if (!Objects.equals(inout.getDefaults().getBorderBackground(), defaultBg))
      RdColor.tBgColorToModel(inout.getDefaults().getBorderBackground(), ButtonModel, row);
    if (!Objects.equals(inout.getDefaults().getBorderForeground(), defaultFg))
      RdColor.lFgColorToModel(inout.getDefaults().getBorderForeground(), ButtonModel, row);
    if (!Objects.equals(inout.getDefaults().getBorderFont(), defaultFont))
      RdFont.fontToModel(inout.getDefaults().getBorderFont(), ButtonModel, row, "L_FNAME",
          defaultFont);
    if (!Objects.equals(inout.getDefaults().getBorderBig(), defaultBorderBig))
      ViewModels.setValueAt(ButtonModel, inout.getDefaults().getBorderBig(), row, "B_BIG");
    resetModified(ButtonModel, row);
    ButtonModel.confirm();
  }

  @Override
  protected void choiceDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
    Integer defaultType = inout.getDefaults().getChoiceType();
    Double defaultVcolSize = inout.getDefaults().getChoiceVcolSize();
    Double defaultFcolSize = inout.getDefaults().getChoiceFcolSize();
    Double defaultScolSize = inout.getDefaults().getChoiceScolSize();
    Integer defaultCols = inout.getDefaults().getChoiceCols();
    Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getChoiceBorder);
    Color defaultBg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getChoiceBackground);
    Color defaultFg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getChoiceForeground);
    Font defaultFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getChoiceFont);
    Integer defaultHgap = inout.getDefaults().getChoiceHgap();
    Integer defaultVgap = inout.getDefaults().getChoiceVgap();
    String defaultValueCss = inout.getDefaults().getChoiceValueCss();
    String defaultFieldCss = inout.getDefaults().getChoiceFieldCss();
  
    super.choiceDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = retrieveLinkModel(tvp, CHOICE_LINK);
    int row = model.insertRow();
    ViewModels.setValueAt(model, itemNr, row, "NR");
    if (!Objects.equals(inout.getDefaults().getChoiceType(), defaultType))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceType(), row, "C_TYPE");
    if (!Objects.equals(inout.getDefaults().getChoiceVcolSize(), defaultVcolSize))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceVcolSize(), row, "C_VCOL_SIZE");
    if (!Objects.equals(inout.getDefaults().getChoiceFcolSize(), defaultFcolSize))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceFcolSize(), row, "C_FCOL_SIZE");
    if (!Objects.equals(inout.getDefaults().getChoiceScolSize(), defaultScolSize))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceScolSize(), row, "C_SCOL_SIZE");
    if (!Objects.equals(inout.getDefaults().getChoiceCols(), defaultCols))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceCols(), row, "C_COLS");
    if (!Objects.equals(inout.getDefaults().getChoiceBorder(), defaultBorder))
      RdBorder.borderToModel(inout.getDefaults().getChoiceBorder(), model, row, BorderBaseType.T);
    if (!Objects.equals(inout.getDefaults().getChoiceBackground(), defaultBg))
      RdColor.tBgColorToModel(inout.getDefaults().getChoiceBackground(), model, row);
    if (!Objects.equals(inout.getDefaults().getChoiceForeground(), defaultFg))
      RdColor.lFgColorToModel(inout.getDefaults().getChoiceForeground(), model, row);
    if (!Objects.equals(inout.getDefaults().getChoiceFont(), defaultFont))
      RdFont.fontToModel(inout.getDefaults().getChoiceFont(), model, row, "L_FNAME", defaultFont);
    if (!Objects.equals(inout.getDefaults().getChoiceHgap(), defaultHgap))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceHgap(), row, "T_HGAP");
    if (!Objects.equals(inout.getDefaults().getChoiceVgap(), defaultVgap))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceVgap(), row, "T_VGAP");
    if (!Objects.equals(inout.getDefaults().getChoiceValueCss(), defaultValueCss))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceValueCss(), row, "C_VALUE_CSS");
    if (!Objects.equals(inout.getDefaults().getChoiceFieldCss(), defaultFieldCss))
      ViewModels.setValueAt(model, inout.getDefaults().getChoiceFieldCss(), row, "C_FIELD_CSS");
    resetModified(model, row);
    model.confirm();
  }

  @Override
  protected void linkDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
    Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getLabelBorder);
    super.linkDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = retrieveLinkModel(tvp, LINK_LINK);
    int row = model.insertRow();
    ViewModels.setValueAt(model, itemNr, row, "NR");
    if (inout.getDefaults().getLabelBorder() != defaultBorder)
      RdBorder.borderToModel(inout.getDefaults().getLabelBorder(), model, row, BorderBaseType.T);
    resetModified(model, row);
    model.confirm();
  }

  @Override
  protected void tableDefaultsToTable(XmlInReader reader, XmlToTableOptions inout)
      throws IOException {
    Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getTableBorder);
    Color defaultBg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getTableBackground);
    Integer defaultHgap = inout.getDefaults().getTableHgap();
    Integer defaultVgap = inout.getDefaults().getTableVgap();
    super.tableDefaultsToTable(reader, inout);
    ViewPanel itemPanel = ((XmlToRdOptions) inout).getItemPanel();
    TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    ViewModel model = retrieveLinkModel(tvp, TABLE_LINK);
    int row = model.insertRow();
    ViewModels.setValueAt(model, itemNr, row, "NR");
    if (!Objects.equals(inout.getDefaults().getTableBorder(), defaultBorder))
      RdBorder.borderToModel(inout.getDefaults().getTableBorder(), model, row, BorderBaseType.T);
    if (!Objects.equals(inout.getDefaults().getTableBackground(), defaultBg))
      RdColor.tBgColorToModel(inout.getDefaults().getTableBackground(), model, row);
    if (!Objects.equals(inout.getDefaults().getTableHgap(), defaultHgap))
      ViewModels.setValueAt(model, inout.getDefaults().getTableHgap(), row, "T_HGAP");
    if (!Objects.equals(inout.getDefaults().getTableVgap(), defaultVgap))
      ViewModels.setValueAt(model, inout.getDefaults().getTableVgap(), row, "T_VGAP");
    resetModified(model, row);
    model.confirm();
  }

  @Override
  public void setRdItemPanel(RdItemPanel newPanel, boolean isLabel) {
    myRdItemPanel = newPanel;
  }

  /**
   * Replays the saved child XML in the order it was captured, so elements are added to the layout
   * in the same order they were parsed.
   */
  private void readElements(XmlToRdOptions inout) throws IOException {
      for (String xml : myXmlSave) {
      readElement(xml, myBase, level, inout);
    }
  }

  /**
   * Reads consecutive sibling elements and builds the matching node for each one. The first
   * unknown tag ends the reading of this string. The cni/cnf and ki/kf pairs differ only in the
   * boolean passed to the node.
   */
  static void readElement(String xml, CnfBase base, int level, XmlToRdOptions inout) throws IOException {
    XmlInReader reader = new XmlInReader(new StringReader(xml));
    for (String tag = reader.getStartTag(); tag != null; tag = reader.getStartTag()) {
      switch(tag) {
        case "mi":
          new RdMaskItemNode(inout).xmlToRd(reader, inout);
          break;
        case "mf":
          new RdMaskFieldNode(inout).xmlToRd(reader, inout);
          break;
        case "l":
          new RdLabelNode(inout).xmlToRd(reader, inout);
          break;
        case "pi":
          new RdPanelNode(inout).xmlToRd(reader, inout);
          break;
        case "b":
          new RdButtonNode(inout).xmlToRd(reader, inout);
          break;
        case "li":
          new RdLinkNode(inout).xmlToRd(reader, inout);
          break;
        case "i":
          new RdImageNode(inout).xmlToRd(reader, inout);
           break;
        case "cst":
          new RdCustomNode(inout).xmlToRd(reader, inout);
           break;
        case "ci":
          new RdChoiceItemNode(inout).xmlToRd(reader, inout);
           break;
        case "cf":
          new RdChoiceFieldNode(inout).xmlToRd(reader, inout);
           break;
        case "cni":
          new RdNetItemNode(false, inout).xmlToRd(reader, inout);
           break;
        case "cnf":
          new RdNetItemNode(true, inout).xmlToRd(reader, inout);
           break;
        case "ki":
          new RdKeyItemNode(false, inout).xmlToRd(reader, inout);
           break;
        case "kf":
          new RdKeyItemNode(true, inout).xmlToRd(reader, inout);
           break;
        case "table":
          tableXmlToRd(reader, xml, base, level, inout);
           break;
        default:
           return;
      }
    }
  }
  
  /**
   * The inner table gets the whole saved XML string and a level one deeper than its parent.
   */
  private static void tableXmlToRd(XmlInReader reader, String xml, CnfBase base, int level, XmlToRdOptions inout) throws IOException {
    new RdInnerTableNode(inout, base, xml, inout.getItemModel(), level + 1).xmlToRd(reader, inout);
  }

  @Override
  protected XmlInReader saveXml(XmlInReader reader) throws IOException {
    String xml = reader.getXmlRawContents(true, level + 1, 1);
    myXmlSave.add(xml);
    return new XmlInReader(new StringReader(xml));
  }

  @Override
  public Component getLabel() {
    return null;
  }

  @Override
  public JPanel getComponent() {
    return panel;
  }

  @Override
  public ViewModel getItemModel() {
    return myItemModel;
  }

  @Override
  public int getItemRow(boolean label) {
    myItemRow = getItemRowFor(myItemModel, myItemRow, itemNr);
    return myItemRow;
  }

  /**
   * First checks the cached index. If that row still carries itemNr it is returned at once;
   * otherwise every row is scanned and -1 is returned when none matches. For example, a cached 3
   * whose row moved up to 2 is found by the scan.
   */
  static int getItemRowFor(ViewModel itemModel, int itemRow, Object itemNr) {
    if (itemRow == -1) return -1;
    if (itemRow < itemModel.getRowCount()) if (ViewModels.getValueAt(itemModel, itemRow, "NR").equals(itemNr))
      return itemRow;
    int rows = itemModel.getRowCount();
    for (int i = 0; i < rows; i++)
      if (ViewModels.getValueAt(itemModel, i, "NR").equals(itemNr)) return i;
    return -1;
  }

  /**
   * Parses a cell string into the position, span and alignment columns. For example, "1,2,3,4,l,t"
   * gives XPOS 1, YPOS 2, CLS 3, RWS 3, HALIGN 1 and VALIGN 1. The first alignment token sets the
   * horizontal alignment and the second sets the vertical one; both default to 2.
   */
  static void writeCss(String css, ViewModel itemModel, int itemRow) {
    css = css.replace(',', ' ');
    StringTokenizer tokenizer = new StringTokenizer(css);
    int col1 = Integer.parseInt(tokenizer.nextToken());
    int row1 = Integer.parseInt(tokenizer.nextToken());
    int col2 = col1;
    int row2 = row1;
    int halign = 2;
    int valign = 2;
    boolean halignRead = false;
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      char character = token.charAt(0);
      if (SimpleRdTableNode.isAlginToken(character)) {
        if (!halignRead) {
          halign = SimpleRdTableNode.hAlignToXf(character);
          halignRead = true;
        } else {
          valign = SimpleRdTableNode.vAlignToXf(character);
        }
      } else {
        col2 = Integer.parseInt(token);
        row2 = Integer.parseInt(tokenizer.nextToken());
      }
    }
    ViewModels.setValueAt(itemModel, col1, itemRow, "XPOS");
    ViewModels.setValueAt(itemModel, row1, itemRow, "YPOS");
    ViewModels.setValueAt(itemModel, col2 - col1 + 1, itemRow, "CLS");
    ViewModels.setValueAt(itemModel, row2 - row1 + 1, itemRow, "RWS");
    ViewModels.setValueAt(itemModel, halign, itemRow, "HALIGN");
    ViewModels.setValueAt(itemModel, valign, itemRow, "VALIGN");
  }

  /**
   * Only the six alignment characters count; any other first character is parsed as a number.
   */
  private static boolean isAlginToken(char token) {
    switch(token) {
    case LEFT_ALGIN_TOKEN:
    case TOP_ALIGN_TOKEN:
    case CENTER_ALIGN_TOKEN:
    case RIGHT_ALIGN_TOKEN:
    case BOTTOM_ALIGN_TOKEN:
    case FULL_ALIGN_TOKEN:
      return true;

    default:
      return false;
    }
  }

  @Override
  public void update() throws IOException {
    int itemRow = getItemRow(false);
    boolean modified = updateDefs();
    if (RdColor.tBgIsColorModified(myItemModel, itemRow)) modified = true;
    if (ViewModels.isModified(myItemModel, itemRow, "NAME")) {
      name = ViewModels.getValueAt(myItemModel, itemRow, "NAME", String.class);
      modified = true;
    }
    if (modified)
      rebuildTableNode(options.getDefaults());
  }

  /**
   * The compound assignments evaluate every kind's check. Each defaultUpdated therefore runs even
   * after an earlier kind has already reported a change.
   */
  private boolean updateDefs() {
    ViewPanel itemPanel = options.getItemPanel();
    boolean modified = false;
    modified |= RdLabelNode.defaultUpdated(itemPanel);
    modified |= RdMaskItemNode.defaultUpdated(itemPanel);
    modified |= RdPanelNode.defaultUpdated(itemPanel);
    modified |= RdButtonNode.defaultUpdated(itemPanel);
    modified |= RdLinkNode.defaultUpdated(itemPanel);
    modified |= RdChoiceItemNode.defaultUpdated(itemPanel);
    modified |= defaultUpdated(itemPanel);
    return modified;
  }

  /**
   * Serializes the node with the given defaults, empties the panel, layout, item model, link
   * models and saved XML, then reads the spec back into the same panel and layout.
   */
  private void rebuildTableNode(Defaults defaults) throws IOException {
    options.setNewDefaults(defaults);
    try (Writer stringWriter = new StringWriter();
        XmlOutWriter xmlWriter = new XmlOutWriter(stringWriter);) {
      rdToXml(xmlWriter, null, options);
      String spec = stringWriter.toString();
      // The new defaults were needed only by the rdToXml call above.
      options.setNewDefaults(null);
      options.getPanel().removeAll();
      options.getPanel().setBackground(Defaults.SYSTEM_DEFAULT_BG);
      ((RdTableLayout) options.getTableLayout()).clear();
      options.getItemModel().clear();
      options.getItemModel().confirm();
      {
        TabbedViewPanel tvp = options.getItemPanel()
            .getVerticalTabbedPane();
        for (String linkName : LINK_MODELS_TO_CLEAR)
          tvp.getPanelByName(linkName).getViewModel().clear();
      }
      myXmlSave.clear();
      XmlInReader reader = new XmlInReader(new StringReader(spec));
      // Reading restarts from a clone of the parent defaults, or from null when there is no
      // parent. The spec written above already carries this table's own def block.
      defaults = (defaults.getParent() != null) ? defaults.getParent().clone() : null;
      XmlToRdOptions newOptions = new XmlToRdOptions(defaults,
          options.getTableMode(), options.getViewPanel(), options.getDataModel(),
          options.getContext());
      newOptions.setPanel(options.getPanel());
      newOptions.setTableLayout(options.getTableLayout());
      // Makes xmlToRd build into the existing panel and layout instead of a throwaway one.
      newOptions.setMustUse(true);
      newOptions.setItemModel(options.getItemModel());
      newOptions.setItemPanel(options.getItemPanel());
      newOptions.setMaskItemList(options.getMaskItemList());
      options.getMaskItemList().clear();
      options.getLinkItemList().clear();
      // Forces insertIntoItemModel to insert a fresh row into the cleared item model.
      myItemRow = -1;
      xmlToRd(reader, newOptions);
      // The new options replace the old ones only after the read has finished.
      options = newOptions;
      ((RdTableLayout) options.getTableLayout()).repaintGui();
    }
  }

  /**
   * Clears the modified flag on every column of the row, so values loaded from XML are not
   * reported as edits by update.
   */
  private static void resetModified(ViewModel model, int row) {
    int columns = model.getColumnCount();
    for (int k = 0; k < columns; k++)
      model.setModified(false, row, k);
  }

  @Override
  protected void readName(XmlInReader reader) throws IOException {
    if (reader.tryStartTag("name")) {
      reader.getStartTag();
      name = reader.readXml();
    }
  }

  @Override
  public final String toString() {
    return MoreObjects.toStringHelper(this).add("name", name).add("type", type).
            add("level", level).toString();
  }

  /**
   * Maps t, c, b and f to 1 to 4. Any other character, including l and r, maps to centre (2).
   */
  private static int vAlignToXf(char vAlign) {
    switch(vAlign) {
    case TOP_ALIGN_TOKEN: return 1;
    case CENTER_ALIGN_TOKEN: return 2;
    case BOTTOM_ALIGN_TOKEN: return 3;
    case FULL_ALIGN_TOKEN: return 4;
    default: return 2;
    }
  }

  /**
   * Maps l, c, r and f to 1 to 4. Any other character, including t and b, maps to centre (2).
   */
  private static int hAlignToXf(char hAlign) {
    switch(hAlign) {
    case LEFT_ALGIN_TOKEN: return 1;
    case CENTER_ALIGN_TOKEN: return 2;
    case RIGHT_ALIGN_TOKEN: return 3;
    case FULL_ALIGN_TOKEN: return 4;
    default: return 2;
    }
  }
}
