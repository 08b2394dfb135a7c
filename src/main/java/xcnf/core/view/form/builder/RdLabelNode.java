/*
 * Handles a plain text label that owns one item-model row and one layout panel, reading it from
 * XML through the inherited xmlToTable and writing it back in rdToXml. Static helpers write and
 * check the label defaults, taken only from row 0 of the panel named LABEL, as an l element.
 * update pushes modified model values (text, foreground, font) onto the label and clears their
 * modified flags. The cached row index is re-resolved through its NR value before each use.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JLabel;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdLabelNode extends XtLabelNode implements RdTableNode {

  private final XmlToRdOptions myOptions;
  private final ViewModel myItemModel;
  private int myItemRow = -1;
  private Object myItemNr;
  private RdItemPanel myRdItemPanel;
  private JLabel label;

  RdLabelNode(final XmlToRdOptions options) {
    myOptions = options;
    myItemModel = myOptions.getItemModel();
  }

  static String makeDefaultXml(final int column, final int row) {
    // For column 1 and row 2 this yields <l><css>1,2,r,c</css><text>Neu</text></l>.
    return "<l>"
         + "<css>" + column + "," + row + ",r,c</css>"
         + "<text>Neu</text>"
         + "</l>";
  }

  static boolean hasDefaults(final ViewModel model, final int row) {
    // True when either the foreground color or the font holds a default value.
    return RdColor.lFgHasDefaultColor(model, row)
        || RdFont.hasDefaultFont(model, row, "L_FNAME");
  }

  static void defaultsToXml(final XmlOutWriter writer,
                            final RdToXmlOptions inout) throws IOException {
    final ViewPanel itemPanel = inout.getItemPanel();
    final TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
    final ViewModel labelModel = tvp.getPanelByName("LABEL").getViewModel();
    // An empty LABEL model writes nothing, and only row 0 is ever consulted.
    if (labelModel.getRowCount() == 0) {
      return;
    }
    final int row = 0;
    if (hasDefaults(labelModel, row)) {
      writer.putSTag("l");
      writer.newline();
      if (RdColor.lFgHasDefaultColor(labelModel, row)) {
        RdColor.lFgColorToXml(writer, labelModel, row);
      }
      // The font is written relative to the parent label font taken from the defaults.
      final Font parentFont = DefaultsHelper.getParentFont(inout.getDefaults(), Defaults::getLabelFont);
      if (RdFont.hasDefaultFont(labelModel, row, "L_FNAME")) {
        RdFont.fontToXml(writer, "font", labelModel, row, "L_FNAME", parentFont);
      }
      writer.putETag("l");
    }
  }

  static boolean defaultUpdated(final ViewPanel itemPanel) {
    // Reports an update when the LABEL defaults row has a modified foreground color or font.
    return DefaultsHelper.defaultUpdated(itemPanel, "LABEL",
        (itemModel, itemRow) ->
                RdColor.lFgIsColorModified(itemModel, itemRow)
             || RdFont.isFontModified(itemModel, itemRow, "L_FNAME"));
  }

  public void rdToXml(final XmlOutWriter writer,
                      final String css,
                      final RdToXmlOptions inout) throws IOException {
    getItemRow(true); // correct myItemRow
    // A null label means addLabel never ran, so nothing is written; the row is re-resolved before
    // the guard.
    if (label == null || !inout.addTableNode(this)) {
      return;
    }
    writer.putSTag("l");
    writer.newline();

    TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myRdItemPanel);
    writer.writeXml("css", RdTableLayout.constraintsToString(tlc));
    final String text = label.getText();
    writer.writeXml("text", text);
    getItemRow(true); // Optionally correct position
    RdColor.lFgColorToXml(writer, myItemModel, myItemRow);

    // Color and font are written for every label, the font against the non-null label default
    // font.
    final Font font = RdFont.getNnFont(DefaultsHelper.getFont(inout.getDefaults(), Defaults::getLabelFont));
    RdFont.fontToXml(writer, "font", myItemModel, myItemRow, "L_FNAME", font);
    writer.putETag("l");
  }

  public void xmlToRd(final XmlInReader reader,
                      final XmlToRdOptions inout) throws IOException {
    xmlToTable(reader, inout);
  }

  @Override
  protected void addLabel(final XmlToTableOptions inout,
                          final JLabel labelComponent, final String css) {
    // The stored label is an RdLabel wrapper around the given component, not the component itself.
    label = new RdLabel(labelComponent);
    myRdItemPanel = ((RdTableLayout) inout.getTableLayout()).add(this, css, false);
  }

  public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
    this.myRdItemPanel = newPanel;
  }

  @Override
  protected void insertIntoItemModel(final JLabel label, final Color foreground,
                                     final Font font, final String css,
                                     final XmlToTableOptions inout) {
    myItemRow = myItemModel.insertRow();
    myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
    ViewModels.setValueAt(myItemModel, 3, myItemRow, "TYPE");
    SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);
    ViewModels.silentSetValue(myItemModel, label.getText(), myItemRow, "L_TEXT");

    Color defaultForeground = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getLabelForeground);
    // This is a reference comparison, so an equal but distinct Color instance still counts as
    // differing and is stored in the model.
    if (foreground != defaultForeground) {
      RdColor.lFgColorToModel(foreground, myItemModel, myItemRow);
    }
    Font defaultFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getLabelFont);
    if (font != defaultFont) {
      // The font is stored relative to the default font made non-null by getNnFont.
      RdFont.fontToModel(font, myItemModel, myItemRow, "L_FNAME", RdFont.getNnFont(defaultFont));
    }
    final ViewPanel viewPanel = myItemModel.getViewPanel();
    if (viewPanel != null) {
      ViewPanels.selectModelRowOf(viewPanel, myItemRow);
    }
  }

  // ---------------------------------------------------------------------
  // implements TableNode, make final

  public Component getLabel() {
    return null; // since no label is labeled
  }
  
  public final JLabel getComponent() {
    return label;
  }

  public final ViewModel getItemModel() {
    return myItemModel;
  }

  /**
   * The flag is ignored because this node has a single row.
   */
  public final int getItemRow(final boolean label) {
    myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
    return myItemRow;
  }

  public void update() {
    getItemRow(true);
    // Each property is applied only when flagged and its flag is then cleared, so repeated calls
    // do not reapply it.
    if (ViewModels.isModified(myItemModel, myItemRow, "L_TEXT")) {
      String text = ViewModels.getValueAt(myItemModel, myItemRow, "L_TEXT", String.class);
      label.setText(text);
      ViewModels.setModified(myItemModel, myItemRow, "L_TEXT", false);
    }
    if (RdColor.lFgIsColorModified(myItemModel, myItemRow)) {
      Color color = RdColor.lFgModelToColor(myItemModel, myItemRow);
      if (color == null) {
        // Color falls back from the model to the label default and then to the system default.
        color = DefaultsHelper.getColor(myOptions.getDefaults(), Defaults::getLabelForeground);
      }
      label.setForeground(color != null ? color : Defaults.SYSTEM_DEFAULT_FG);
      RdColor.lFgResetColorModified(myItemModel, myItemRow);
    }
    if (RdFont.isFontModified(myItemModel, myItemRow, "L_FNAME")) {
      // The model font is built on top of the non-null label default; a null result falls back to
      // the system default font.
      Font font = DefaultsHelper.getFont(myOptions.getDefaults(), Defaults::getLabelFont);
      font = RdFont.getNnFont(font);
      font = RdFont.modelToFont(myItemModel, myItemRow, "L_FNAME", font);
      label.setFont(font != null ? font : Defaults.SYSTEM_DEFAULT_FONT);
      RdFont.resetFontModified(myItemModel, myItemRow, "L_FNAME");
    }
  }

  public String getName() {
    // Needs label to be set, so it works only after addLabel.
    return "labelItem: " + label.getText();
  }

  public XmlToRdOptions getOptions() {
    return myOptions;
  }

}
