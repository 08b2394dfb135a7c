/*
 * Binds one key item, made of an optional label and a click-panel field, to rows of the shared
 * item model and to panels in an RdTableLayout, and writes it back as XML. xmlToRd hands parsing
 * to the inherited xmlToTable, whose hooks overridden here record the net source, key and click
 * panel, insert a field row and, unless field-only, a label row, and place the panels in the
 * layout. Row indexes are cached together with each row's NR value, and getItemRow re-resolves
 * them before model reads because rows can move. rdToXml takes positions from the live layout
 * constraints of the panels, not from the model.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JLabel;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdKeyItemNode extends XtKeyItemNode implements RdTableNode {

  private final XmlToRdOptions myOptions;
  private final ViewModel myItemModel;
  /**
   * Stays -1 until insertIntoItemModel runs; myItemNr is the NR used later to find the row again
   * if its index has changed.
   */
  private int myItemRow = -1;
  private Object myItemNr;
  /**
   * Remains -1 for field-only nodes, which get no label row.
   */
  private int myLabelItemRow = -1;
  private Object myLabelItemNr;
  private RdItemPanel myLabelPanel;
  private RdItemPanel myFieldPanel;
  private JLabel myLabel;
  private ClickPanel myCp; // <k>
  private String myKey; // text of myCp, <k>
  private NetSource netSource; // <nr>

  RdKeyItemNode(final boolean isFieldOnly,
                final XmlToRdOptions options) {
    super(isFieldOnly);
    myOptions = options;
    myItemModel = myOptions.getItemModel();
  }

  static String makeDefaultXml(final boolean isFieldOnly,
                               final int column, final int row,
                               final int index, final Object key) {
    // For isFieldOnly false, column 2, row 3, index 0 and key "A" this yields
    // <ki><lcss>2,3,r,c</lcss><css>3,3,f,f</css><nr>0</nr><k>A</k></ki>, so the field sits one
    // column right of the label; a null key is concatenated as "null".
    return isFieldOnly
        ? "<kf>"
          + "<css>" + column + "," + row + ",f,f</css>"
          + "<nr>" + index + "</nr>"
          + "<k>" + key + "</k>"
        + "</kf>"
        : "<ki>"
          + "<lcss>" + column + "," + row + ",r,c</lcss>"
          + "<css>" + (column + 1) + "," + row + ",f,f</css>"
          + "<nr>" + index + "</nr>"
          + "<k>" + key + "</k>"
        + "</ki>";
  }

  @Override
  protected int columnToIndex(final XmlInReader reader,
                              final XmlToTableOptions inout) throws IOException {
    // Without a column tag the read fails; otherwise the column name is turned into an index by
    // RdPanel.getNs, and the cast requires inout to be an XmlToRdOptions.
    if (!reader.tryStartTag("column")) {
      throw XmlInReader.newXmlInReaderExceptionTagExpected("column");
    }
    final String columnName = reader.readXml();
    final XmlToRdOptions options = (XmlToRdOptions) inout;
    return RdPanel.getNs(options, columnName);
  }

  @Override
  public void rdToXml(final XmlOutWriter writer, final String css,
                      final RdToXmlOptions inout) throws IOException {
    // If inout refuses the node, nothing is written at all.
    if (!inout.addTableNode(this)) {
      return;
    }
    // Both rows are re-resolved before KI_SYMBOL is read below, so a moved row is not read at a
    // stale index.
    getItemRow(true); // correct myLabelItemRow
    getItemRow(false); // correct myItemRow

    // The net source is registered even on the copy-paste path, where the returned index goes
    // unused.
    final int myRefIndex = inout.getRdNetSourceDesc().assureNetSource(netSource);

    writer.putSTag(myTag);
    writer.newline();
    if (!isFieldOnly) {
      TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myLabelPanel);
      final String lcss = RdTableLayout.constraintsToString(tlc);
      writer.writeXml("lcss", lcss);
      final String symbol = ViewModels.getValueAt(myItemModel, myLabelItemRow, "KI_SYMBOL", String.class);
      // KI_SYMBOL is only set when it differs from the net source's symbol, so an absent value
      // leaves out the l element.
      if (symbol != null) {
        writer.writeXml("l", symbol);
      }
    }
    {
      TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myFieldPanel);
      writer.writeXml("css", RdTableLayout.constraintsToString(tlc));
    }
    // In copy-paste mode the column name is written instead of the reference index; String.valueOf
    // turns a null name into "null".
    if (inout.isCopyPaste()) {
      // <column> and <nr> are written mutually exclusive
      String columnName = netSource.getColumnName();
      writer.writeXml("column", String.valueOf(columnName));
    } else {
      writer.writeXml("nr", String.valueOf(myRefIndex));
    }
    writer.writeXml("k", myKey);
    writer.putETag(myTag);
  }

  @Override
  public void xmlToRd(final XmlInReader reader,
                      final XmlToRdOptions inout) throws IOException {
    xmlToTable(reader, inout);
  }

  @Override
  protected void insertIntoItemModel(final NetSource netSource,
                                     final String symbol,
                                     final String lcss,
                                     final ClickPanel clickPanl,
                                     final String css, final String key) {
    this.netSource = netSource;
    myCp = clickPanl;
    myKey = key; // myCp.key

    if (!isFieldOnly) {
      myLabelItemRow = myItemModel.insertRow();
      // NR is read right after insertion so getItemRow can later find this row by value.
      myLabelItemNr = ViewModels.getValueAt(myItemModel, myLabelItemRow, "NR");
      ViewModels.setValueAt(myItemModel, 32, myLabelItemRow, "TYPE");
      SimpleRdTableNode.writeCss(lcss, myItemModel, myLabelItemRow);

      String sym = netSource.getSymbol(clickPanl);
      // MI_MASK_LABEL always gets the net source symbol; the symbol read from XML only goes into
      // KI_SYMBOL when it differs.
      ViewModels.silentSetValue(myItemModel, sym, myLabelItemRow, "MI_MASK_LABEL");
      // KI_SYMBOL is stored only if it differs from the net source's symbol
      if (!Objects.equals(symbol, sym)) {
        ViewModels.silentSetValue(myItemModel, symbol, myLabelItemRow, "KI_SYMBOL");
      }
      ViewModels.setValueAt(myItemModel, netSource.getColumnName(), myLabelItemRow, "MI_COLUMN_NAME");
      ViewModels.silentSetValue(myItemModel, key, myLabelItemRow, "KI_KEY");
    }

    myItemRow = myItemModel.insertRow();
    myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
    ViewModels.setValueAt(myItemModel, 31, myItemRow, "TYPE");
    SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);

    ViewModels.silentSetValue(myItemModel, key, myItemRow, "KI_KEY");
    ViewModels.setValueAt(myItemModel, netSource.getColumnName(), myItemRow, "MI_COLUMN_NAME");
    // Only the field row carries the back reference to this node.
    ViewModels.silentSetValue(myItemModel, this, myItemRow, "TABLE_NODE");
    final ViewPanel viewPanel = myItemModel.getViewPanel();
    if (viewPanel != null) {
      // When a label exists its row is selected, otherwise the field row.
      int row = (isFieldOnly ? myItemRow : myLabelItemRow);
      ViewPanels.selectModelRowOf(viewPanel, row);
    }
  }

  @Override
  protected void addLabel(final XmlToTableOptions inout,
                          final JLabel label, final String lcss) {
    myLabel = label;
    myLabelPanel = ((RdTableLayout) inout.getTableLayout()).add(this, lcss, true);
  }

  @Override
  protected void addField(final XmlToTableOptions inout,
                          final Component field, final String css) {
    myFieldPanel = ((RdTableLayout) inout.getTableLayout()).add(this, css, false);
  }

  public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
    if (isLabel) {
      myLabelPanel = newPanel;
    } else {
      myFieldPanel = newPanel;
    }
  }

  // ---------------------------------------------------------------------
  // implements TableNode, make final
  public final Component getLabel() {
    // Field-only nodes report no label even if myLabel was set.
    return (isFieldOnly ? null : myLabel);
  }

  public final ClickPanel getComponent() {
    return myCp;
  }

  public final ViewModel getItemModel() {
    return myItemModel;
  }

  /**
   * Also updates the cached row field, so callers after this see the corrected index.
   */
  public final int getItemRow(final boolean label) {
    if (label) {
      myLabelItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myLabelItemRow, myLabelItemNr);
      return myLabelItemRow;
    }
    myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
    return myItemRow;
  }

  /**
   * Only the label text reacts to model changes; when KI_SYMBOL is modified but now null, the
   * label falls back to the net source's symbol.
   */
  public void update() {
    if (!isFieldOnly) {
      if (ViewModels.isModified(myItemModel, myLabelItemRow, "KI_SYMBOL")) {
        String text = ViewModels.getValueAt(myItemModel,
            myLabelItemRow, "KI_SYMBOL", String.class);
        if (text == null) {
          text = netSource.getSymbol(myCp);
        }
        myLabel.setText(text);
      }
    }
  }

  public String getName() {
    // Needs myCp, so it works only after insertIntoItemModel has run.
    return isFieldOnly ? "KeyField: " + myCp.getKey()
                       : "KeyItem: " + myCp.getKey();
  }

  public XmlToRdOptions getOptions() {
    return myOptions;
  }

}
