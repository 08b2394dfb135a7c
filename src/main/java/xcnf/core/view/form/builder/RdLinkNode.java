/*
 * Places an embedded link pane, named by LI_NAME, in the table layout with one item-model row of
 * TYPE 33 and a border of base type T. XML is read through the inherited xmlToTable and written in
 * rdToXml; static helpers cover the li defaults element, which holds only the border from row 0 of
 * the panel named LINK. update rebuilds the embedded view when the name changes and applies border
 * edits, clearing each modified flag afterwards.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.form.pane.SimpleLinkPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdLinkNode extends XtLinkNode implements RdTableNode {

  private final XmlToRdOptions options;
  private final ViewModel itemModel;
  private int itemRow = -1;
  private Object itemNr;
  private RdItemPanel itemPanel;
  private JPanel panel;
  private SimpleLinkPane linkPanel;

  RdLinkNode(final XmlToRdOptions options) {
    this.options = options;
    this.itemModel = this.options.getItemModel();
  }

  static String makeDefaultXml(final int column, final int row) {
    // For column 0 and row 1 this yields an li element with css 0,1,f,f and the placeholder name
    // xxx, the same name update uses when LI_NAME is missing.
    return "<li>\n"
         + "<css>" + column + "," + row + ",f,f</css>\n"
         + "<name>xxx</name>\n"
         + "</li>";
  }

  static boolean hasDefaults(final ViewModel model, final int row) {
    return RdBorder.hasDefaultBorder(model, row, "T_BORDER_TYPE");
  }

  static void defaultsToXml(final XmlOutWriter writer,
                            final RdToXmlOptions inout) throws IOException {
    final ViewPanel itemPanel = inout.getItemPanel();
    final TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    final ViewModel linkModel = tvp.getPanelByName("LINK").getViewModel();
    // An empty LINK model writes nothing, and only row 0 is read.
    if (linkModel.getRowCount() == 0) {
      return;
    }
    final int row = 0;
    if (hasDefaults(linkModel, row)) {
      writer.putSTag("li");
      writer.newline();
      if (RdBorder.hasDefaultBorder(linkModel, row, "T_BORDER_TYPE")) {
        RdBorder.borderToXml(writer, inout, linkModel, row, RdBorder.BorderBaseType.T, true);
      }
      writer.putETag("li");
    }
  }

  static boolean defaultUpdated(final ViewPanel itemPanel) {
    return DefaultsHelper.defaultUpdated(itemPanel, "LINK", RdBorder::isBorderModified);
  }

  public final XmlToRdOptions getOptions() {
    return options;
  }

  public final ViewModel getItemModel() {
    return itemModel;
  }

  public String getName() {
    return "linkItem";
  }

  public Component getLabel() {
    return null; // since no label is labeled
  }

  public final JPanel getComponent() {
    return panel;
  }

  public void rdToXml(final XmlOutWriter writer,
                      final String css,
                      final RdToXmlOptions inout) throws IOException {
    getItemRow(false); // correct itemRow
    // A null panel means addPanel never ran, so nothing is written.
    if (panel == null || !inout.addTableNode(this)) {
      return;
    }
    writer.putSTag("li");
    writer.newline();
    final TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(itemPanel);
    writer.writeXml("css", RdTableLayout.constraintsToString(tlc));

    // Without a link pane an empty name is written.
    final String linkName = linkPanel != null ? linkPanel.getLinkName() : "";
    writer.writeXml("name", linkName);
    getItemRow(false); // Optionally correct position
    RdBorder.borderToXml(writer, inout, itemModel, itemRow, RdBorder.BorderBaseType.T, true);
    writer.putETag("li");
  }

  public void xmlToRd(final XmlInReader reader,
                      final XmlToRdOptions inout) throws IOException {
    xmlToTable(reader, inout);
  }

  @Override
  protected void addPanel(final XmlToTableOptions inout,
                          final JPanel panel, final String css) {
    this.panel = panel;
    itemPanel = ((RdTableLayout) inout.getTableLayout()).add(this, css, false);
  }

  @Override
  public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
    this.itemPanel = newPanel;
  }

  @Override
  protected void insertIntoItemModel(final SimpleLinkPane linkPanel,
                                     final Border border,
                                     final String css,
                                     final String linkName,
                                     final XmlToTableOptions inout) {
    // The inherited handling runs before this node records the pane and inserts its row.
    super.insertIntoItemModel(linkPanel, border, css, linkName, inout);
    this.linkPanel = linkPanel;
    itemRow = itemModel.insertRow();
    // NR is captured right after insertion so getItemRow can later relocate the row.
    itemNr = ViewModels.getValueAt(itemModel, itemRow, "NR");
    ViewModels.setValueAt(itemModel, 33, itemRow, "TYPE");
    SimpleRdTableNode.writeCss(css, itemModel, itemRow);
    ViewModels.silentSetValue(itemModel, linkName, itemRow, "LI_NAME");

    // The default comes from the label border, and the reference comparison stores any distinct
    // Border instance in the model.
    final Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getLabelBorder);
    if (border != defaultBorder) {
      RdBorder.borderToModel(border, itemModel, itemRow, RdBorder.BorderBaseType.T);
    }
    final ViewPanel viewPanel = itemModel.getViewPanel();
    if (viewPanel != null) {
      ViewPanels.selectModelRowOf(viewPanel, itemRow);
    }
  }

  public int getItemRow(final boolean label) {
    // The flag is ignored because this node has a single row.
    itemRow = SimpleRdTableNode.getItemRowFor(itemModel, itemRow, itemNr);
    return itemRow;
  }

  public void update() {
    getItemRow(false); // correct itemRow
    if (ViewModels.isModified(itemModel, itemRow, "LI_NAME")) {
      // A missing LI_NAME falls back to xxx; linkPanel must already be set by insertIntoItemModel.
      final String linkName = ViewModels.getOptionalValueAt(itemModel,
          itemRow, "LI_NAME", String.class).orElse("xxx");
      linkPanel.rebuildEmbeddedViewPanel(linkName);
      ViewModels.setModified(itemModel, itemRow, "LI_NAME", false);
    }
    if (RdBorder.isBorderModified(itemModel, itemRow)) {
      Border border = RdBorder.modelToBorder(itemModel, itemRow,
          true, RdBorder.BorderBaseType.T);
      // A missing model border falls back to the label border default.
      if (border == null) {
        border = DefaultsHelper.getBorder(options.getDefaults(), Defaults::getLabelBorder);
      }
      // RdNoBorder is turned into null so the panel shows no border at all.
      if (border instanceof RdNoBorder) {
        border = null;
      }
      panel.setBorder(border);
      RdBorder.resetBorderModified(itemModel, itemRow);
    }
  }
}
