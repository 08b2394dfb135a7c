package xcnf.core.view.form.pane;

import jakarta.annotation.Nonnull;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.dialog.MultipleEditMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SelectMaskItem;
import xcnf.core.view.select.SelectModel;
import xcnf.core.view.table.DataModel;

/**
 * A mask built from a CNF expression.
 */
public final class CnfMask {

  /** default top border gap. */
  public static final int DEFAULT_TOP = 14;

  /** view panel. */
  private final ViewPanel myViewPanel;

  /** holding panel. */
  private final JPanel myPanel;
  
  /** name of mask eventually row type. */
  private final String myName;

  /** mask parameters. */
  private String myParams;

  /** weights. */
  private String myWeights;

  /** command panel. */
  private AbstractCmdPanel myCmdPanel;

  /** panel mode. */
  private DataPanel.Mode myType;

  /** mask items. */
  private List<MaskItem> myMaskItemList;

  /** top border gap. */
  private final int myTop;


  /**
   * Constructs a CNF mask.
   *
   * @param viewPanel panel
   * @param panel     panel
   * @param name      name
   */
  public CnfMask(ViewPanel viewPanel, JPanel panel, String name) {
    this(viewPanel, panel, name, DEFAULT_TOP);
  }

  /**
   * Constructs a CNF mask.
   *
   * @param viewPanel panel
   * @param panel     panel
   * @param name      name
   * @param top       top border gap
   */
  public CnfMask(ViewPanel viewPanel, JPanel panel, String name, int top) {
    myViewPanel = viewPanel;
    myPanel = panel;
    myName = name;
    myTop = top;
  }

  /**
   * Parses parameters.
   *
   * @param params mask parameters
   */
  public void parseParams(String params) {
    myParams = params;
  }

  /**
   * Reads attributes.
   *
   * @param dataModel  data model
   * @param column     column
   * @param tokenizer  tokenizer
   * @return attributes
   */
  private static List<Integer> readAttributtes(DataModel dataModel,
      String column, StringTokenizer tokenizer) {
    String token;
    List<Integer> attributes = new ArrayList<>();
    token = column;
    // The list holds pairs of column index and colspan; parsing stops at the closing "]" token,
    // and a missing "]" makes nextToken throw NoSuchElementException.
    while (!"]".equals(token)) {
      // Each name is looked up with findColumn, and the result is stored as it is, so a name the
      // model does not know adds whatever index findColumn returns for it.
      int index = dataModel.findColumn(token);
      attributes.add(index);
      token = tokenizer.nextToken();
      // A token that starts with a digit is the colspan of the column before it, so "name 2 ]"
      // gives [index, 2], while "name other ]" gives [index, 1, index2, 1].
      switch (token.charAt(0)) {
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9': {
          attributes.add(Integer.valueOf(token));
          token = tokenizer.nextToken();
          break;
        }
        default: {
          attributes.add(1);
        }
      }
    }
    return attributes;
  }

  /** Builds data panels.
   *
   * @param dataModel   data model
   * @param dialogPanel dialogPanel
   * @param modified    boolean array
   * @return list of data panels
   */
  private List<JPanel> buildDataPanels(@Nonnull DataModel dataModel,
      SelectDialogPanel dialogPanel, boolean allNew, boolean[] modified) {
    String text, token;
    List<Integer> attributes;
    StringTokenizer tokenizer = new StringTokenizer(myParams);
    List<JPanel> dataPanels = new ArrayList<>();

    while (tokenizer.hasMoreTokens()) {
      attributes = new ArrayList<>();
      text = null;
      // A top of -1 means the gap goes on the whole kernel in build, so each panel gets no top gap
      // unless $h sets one.
      int top = (myTop == -1) ? 0 : myTop;
      int displayColumns = 1;

      token = tokenizer.nextToken();
      // An opening "{" or "{i" ends the CNF part, because the rest of the parameters belongs to
      // the brace section that CnfMaskPane hands to SimpleMaskPane.
      if ("{".equals(token) || "{i".equals(token)) {
        break;
      }

      // Options start with '$' and are read until the first column name; after $c the next token
      // goes through getWeights, so a "( ... )" group after the count is taken as weights.
      for (token = tokenizer.nextToken(); token.charAt(0) == '$';
          token = (token.charAt(1) == 'c') ?
              getWeights(tokenizer, tokenizer.nextToken()) :
              tokenizer.nextToken()) {

        switch (token.charAt(1)) {
          case 'c':
            displayColumns = Integer.parseInt(tokenizer.nextToken());
            break;
          case 'h':
            top = Integer.parseInt(tokenizer.nextToken());
            break;

          case 's': {
            handleS(dataModel, attributes);
            break;
          }

          case 't':
            text = getText(tokenizer);
            break;
          default:
            throw new IllegalArgumentException("invalid token");
        }
      }

      // The $s columns come first, and the explicitly listed columns follow them in this group.
      attributes.addAll(readAttributtes(dataModel, token, tokenizer));

      JPanel panel = buildDataPanel(text, top, displayColumns, attributes, dataModel, dialogPanel, allNew,
          modified);
      dataPanels.add(panel);
      // Weights apply to one group only, so they are cleared once that group's panel has been
      // built.
      myWeights = null;
    }

    return dataPanels;
  }

  /** Builds mask items.
   *
   * @param type mode
   * @param dataModel data model
   * @param dialogPanel select dialog panel
   * @param modified boolean array
   * @return mask items
   */
  public MaskItem[] build(DataPanel.Mode type, @Nonnull DataModel dataModel,
      SelectDialogPanel dialogPanel, boolean allNew, boolean[] modified) {
    List<JPanel> dataPanels;

    // Without parameters no layout is changed and the result is empty; parseParams has to run
    // before this call.
    if (myParams == null) {
      return new MaskItem[0];
    }
    myType = type;
    myPanel.setLayout(new BorderLayout());

    JPanel kernel = new JPanel(new VerticalFlowLayout(0, 0, 0, true, false));
    // A top of -1 swaps the per-panel top gaps for a fixed gap of 12 above and below the whole
    // kernel.
    if (myTop == -1) {
      kernel.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
    }

    // buildDataPanel fills this list as a side effect, so it is reset before the panels are built.
    myMaskItemList = new ArrayList<>();

    dataPanels = buildDataPanels(dataModel, dialogPanel, allNew, modified);

    dataPanels.stream().forEach(kernel::add);

    JScrollPane scrollPane = new JScrollPane(kernel);
    scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    
    if (dialogPanel == null) {
      scrollPane.setBorder(BorderFactory.createEmptyBorder());
    }
    
    scrollPane.addMouseListener(new MaskPaneContextMenuMouseListener(myViewPanel));

    myPanel.add(scrollPane, BorderLayout.CENTER);
    if (myCmdPanel != null) {
      myPanel.add(myCmdPanel, BorderLayout.SOUTH);
    }

    // Items come back in the order they were added, panel by panel and pair by pair.
    int itemCount = myMaskItemList.size();
    MaskItem[] maskItem = new MaskItem[itemCount];
    return myMaskItemList.toArray(maskItem);
  }


  /**
   * Handles $s token.
   *
   * @param dataModel  data model
   * @param attributes attributes
   */
  private void handleS(@Nonnull DataModel dataModel, List<Integer> attributes) {
    // Only a ViewModel, or the ViewModel behind a SelectModel, has column descriptors; any other
    // model adds nothing for $s.
    ViewModel viewModel = switch (dataModel) {
      case ViewModel viewDataModel -> viewDataModel;
      case SelectModel selectModel -> selectModel.getViewModel();
      default -> null;
    };

    if (viewModel != null && myName != null) {
      AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
      for (int k = 0; k < cds.length; k++) {
        // Every column whose maskPane equals this mask's name is added with a colspan of 1.
        if (cds[k].maskPane != null && cds[k].maskPane.equals(myName)) {
          attributes.add(k);
          attributes.add(1);
        }
      }

      // This is a bubble sort over the index slots of the pairs, ordered by maskPosition; it also
      // takes in pairs added to the list before this $s.
      boolean switched = true;
      while (switched) {
        switched = false;
        int size = attributes.size();
        for (int i = 2; i < size; i = i + 2) {
          Integer attribut1 = attributes.get(i - 2);
          Integer attribut2 = attributes.get(i);
          int pos1 = cds[attribut1].maskPosition;
          int pos2 = cds[attribut2].maskPosition;
          
          if (pos2 < pos1) {
            // switch
            attributes.set(i - 2, attribut2);
            attributes.set(i, attribut1);
            switched = true;
          }
        }
      }
    }
  }

  /**
   * Builds a string usable as weights from tokens.
   *
   * @param tokenizer  tokenizer
   * @param startToken start token
   * @return the left token(s) not scanned
   */
  private String getWeights(StringTokenizer tokenizer, String startToken) {
    String token;
    StringBuilder weightsBuilder;

    // Without "(" there are no weights, and the token is handed back as the next token to check.
    if (startToken.charAt(0) != '(') {
      return startToken;
    } else {
      if (startToken.length() > 1 && startToken.endsWith(")")) {
        myWeights = startToken.substring(1, startToken.length() - 1).trim();
        return tokenizer.nextToken();
      }
      weightsBuilder = new StringBuilder();
      weightsBuilder.append(startToken.substring(1));
      for (token = tokenizer.nextToken(); !token.endsWith(")");
           token = tokenizer.nextToken()) {
        weightsBuilder.append(' ').append(token.trim());
      }
      weightsBuilder.append(' ').append(token.substring(0,
          token.length() - 1));
      myWeights = weightsBuilder.toString().trim();
      // The token after ")" is returned so that the option loop can go on with it.
      return tokenizer.nextToken();
    }
  }

  /**
   * Reads a text, which may be enclosed in double quotes.
   *
   * @param tokenizer tokenizer
   * @return the text
   */
  private static String getText(StringTokenizer tokenizer) {
    String token = tokenizer.nextToken();

    // A text in quotes spans several tokens, which are joined with single spaces; a text without
    // quotes is one token.
    if (!token.startsWith("\"")) {
      return token;
    }

    if (token.length() > 1 && token.endsWith("\"")) {
      return token.substring(1, token.length() - 1);
    }
    StringBuilder result = new StringBuilder(token.substring(1));
    for (token = tokenizer.nextToken(); !token.endsWith("\"");
         token = tokenizer.nextToken()) {
      result.append(' ').append(token);
    }
    result.append(' ').append(token.substring(0, token.length() - 1));
    return result.toString();
  }

  /**
   * Builds data panel.
   *
   * @param text       text
   * @param top        top border gap
   * @param columns    number of columns
   * @param attributes attributes
   * @param model      data model
   * @return a data panel
   */
  private JPanel buildDataPanel(String text, int top, int columns,
      List<Integer> attributes, DataModel model, SelectDialogPanel dialogPanel,
      boolean allNew, boolean[] modified) {
    GridbagPane itemPane = new GridbagPane();
    itemPane.setWeights(SimpleMaskPane.getWeights(myWeights, columns));
    Border border;
    if (text != null) {
      border = (top > 0) ?
          new CompoundBorder(BorderFactory.createEmptyBorder(top, 0, 0, 0),
              new TitledBorder(text)) :
          new TitledBorder(text);
    } else {
      border = (top > 0) ?
          BorderFactory.createEmptyBorder(top, 0, 0, 0) :
          BorderFactory.createEmptyBorder();
    }
    itemPane.setBorder(border);

    if (attributes.isEmpty()) {
      return itemPane;
    }

    int itemCount = attributes.size();
    // The column count is capped at the list size, which holds two entries per item.
    if (columns > itemCount) {
      columns = itemCount;
    }
    itemPane.setColumns(columns);

    for (int i = 0; i < itemCount; i = i + 2) {

      int columnIndex = attributes.get(i);
      int colspan = attributes.get(i + 1);

      MaskItem maskItem;
      // An index of -1 becomes an empty placeholder cell.
      if (columnIndex != -1) {

        maskItem = switch (myType) {
          case NORMAL -> {
            EditDesc editDesc = model.getEditDesc(columnIndex);
            MaskItem normlMaskItem = new LabelMaskItem(editDesc.createDataField(), model, columnIndex);
            yield normlMaskItem;
          }
          case SELECT -> buildSelectMaskItem(model, columnIndex, dialogPanel);
          case MEDIT -> buildMultiEditMaskItem(model, columnIndex, allNew, modified);
        };

      } else {
        maskItem = new EmptyMaskItem(model);
      }

      itemPane.addItem(maskItem.getLabel(), maskItem.getField(),
          maskItem.getLines(), colspan);
      myMaskItemList.add(maskItem);
    }

    return itemPane;
  }

  /** Builds a select mask item.
   *
   * @param model data model
   * @param columnIndex column index
   * @param dialogPanel select dialog panel
   */
  private static MaskItem buildSelectMaskItem(DataModel model, int columnIndex,
      SelectDialogPanel dialogPanel) {

      EditDesc editDesc = model.getEditDesc(columnIndex);
      MaskItem maskItem = new SelectMaskItem(editDesc.createSelectField(), false, true,
          model, columnIndex);
      maskItem.setSelectDialogPanel(dialogPanel);
      maskItem.setEditColor(XCNFSettings.getInstance().getEnabledColor());
      return maskItem;
  }

  /** Builds a multiple edit mask item.
   *
   * @param model data model
   * @param columnIndex column index
   * @param allNew does all selected rows in multiple edit mode have state new?
   * @param modified boolean array
   */
  private static MaskItem buildMultiEditMaskItem(DataModel model, int columnIndex, boolean allNew,
      boolean[] modified) {
    EditDesc editDesc = model.getEditDesc(columnIndex);
    boolean editable = editDesc.editable == 2 ||
        (editDesc.editable == 1 && allNew);
    MaskField maskField = editDesc.createDataField();
    maskField.setMultipleEdit(true);
    MaskItem maskItem = new MultipleEditMaskItem(maskField, editable, model,
        columnIndex);
    maskItem.setEditColor(XCNFSettings.getInstance().getEnabledColor());
    maskItem.loadValue(0);
    // A field is put in its mode only when it is editable or its column is marked as modified.
    if (editable || modified[columnIndex]) {
      maskItem.setMode(!modified[columnIndex], false, Modifier.NONE);
    }
    // Row 2 of the model gets the unmodified flag for this column.
    model.setValueAt(!modified[columnIndex], 2, columnIndex);
    if (!editable) {
      ((ToggleMaskItem)maskItem).setToggleEnabled(false);
    }
    return maskItem;
  }
  
  
  /**
   * @param cmdPanel command panel
   */
  void setCmdPanel(AbstractCmdPanel cmdPanel) {
    myCmdPanel = cmdPanel;
  }
}
