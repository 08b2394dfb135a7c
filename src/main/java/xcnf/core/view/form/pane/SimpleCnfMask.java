/*
 * Builds a Swing form from a whitespace-separated layout string in which each bracketed group
 * lists model columns and may set a column count with optional weights ($c), a top inset ($h) and
 * a title ($t). Each group becomes one grid pane, stacked vertically in the outer panel. The three
 * get*Panel entry points store the parameters, model and shared item list, then call build with a
 * mode. The mode decides whether each column gets a labelled edit item, a multiple-edit item or a
 * select item. Every item created is appended to the caller's list, but myMaskItems is replaced
 * per group, so getMaskItem and isAnyOn see only the last group that had columns.
 */
package xcnf.core.view.form.pane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.column.FocusPolicy;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.dialog.MultipleEditMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SelectMaskItem;
import xcnf.core.view.select.XFocusPolicy;
import xcnf.core.view.table.DataModel;

public class SimpleCnfMask implements DataPanel {
    private JPanel myPanel;
    private String myParams;
    /**
     * Weights text read after a $c count; buildDataPanel uses it and build resets it to null after
     * each group, so weights never carry over to the next group.
     */
    private String myWeights;
    private DataModel myModel;
    /**
     * Set by build and read by buildDataPanel, so every item in one build gets the same mode.
     */
    protected Mode myType;
    protected List<MaskItem> myMaskItemList;
    protected MaskItem[] myMaskItems = new MaskItem[0];
    /**
     * -1 means no default inset, so build starts each group's top at 0 unless a $h option sets it;
     * subclasses may assign a different starting value.
     */
    protected int myTop = -1;

    @Override
    public void setContainer(JPanel panel) {
    }

    @Override
    public JPanel getEditPanel(String params, DataModel model, List<MaskItem> maskItemList) {
        myPanel = new JPanel();
        myPanel.setFocusCycleRoot(true);
        myPanel.setFocusTraversalPolicy(new FocusPolicy());
        // Null or empty params skip build, so the returned panel is empty and the fields keep
        // whatever an earlier call stored.
        if (params != null) {
            if (!params.isEmpty()) {
                myParams = params;
                myMaskItemList = maskItemList;
                myModel = model;
                build(Mode.NORMAL, null, false, null);
                return myPanel;
            }
        }
        return myPanel;
    }

    @Override
    public JPanel getMEditPanel(String params, DataModel model, List<MaskItem> maskItemList, boolean allNew, boolean[] modified) {
        myPanel = new JPanel();
        if (params != null) {
            if (!params.isEmpty()) {
                myParams = params;
                myMaskItemList = maskItemList;
                myModel = model;
                // In MEDIT mode, modified must be non-null and long enough to be indexed by every
                // column index in the layout, because buildMultiEditMaskItem reads
                // modified[column].
                build(Mode.MEDIT, null, allNew, modified);
                return myPanel;
            }
        }
        return myPanel;
    }

    @Override
    public JPanel getSelectPanel(String params, DataModel model, List<MaskItem> maskItemList, SelectDialogPanel dialogPanel) {
        myPanel = new JPanel();
        myPanel.setFocusCycleRoot(true);
        myPanel.setFocusTraversalPolicy(new XFocusPolicy());
        if (params != null) {
            if (!params.isEmpty()) {
                myParams = params;
                myMaskItemList = maskItemList;
                myModel = model;
                build(Mode.SELECT, dialogPanel, false, null);
                return myPanel;
            }
        }
        return myPanel;
    }

    final JPanel getPanel() {
        return myPanel;
    }

    final String getParameter() {
        return myParams;
    }

    final DataModel getDataModel() {
        return myModel;
    }

    /**
     * Example: "[ $c 2 (1 2) $t "Name and city" name city ]" gives one pane with two columns,
     * weights "1 2", the title Name and city, and items for the columns named name and city.
     */
    protected void build(Mode type, SelectDialogPanel dialogPanel, boolean allNew, boolean[] modified) {
        myType = type;
        myPanel.setLayout(new VerticalFlowLayout(0, 0,0,true, false));
        myPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
        StringTokenizer tokenizer = new StringTokenizer(myParams);
        while (tokenizer.hasMoreTokens()) {
            String text = null;
            int top = (myTop == -1) ? 0 : myTop;
            int displayColumns = 1;

            String token = tokenizer.nextToken();
            // A "{" token ends parsing, and any tokens after it are never read; any other first
            // token of a group is consumed without being checked.
            if ("{".equals(token)) break;
            // Options are read while the token starts with '$', and the character after the '$'
            // selects the option; any letter other than c, h or t throws IllegalArgumentException.
            for (token = tokenizer.nextToken(); token.charAt(0) == '$'; ) {
                switch (token.charAt(1)) {
                    case 'c': displayColumns = Integer.parseInt(tokenizer.nextToken());
                        break;
                    case 'h': top = Integer.parseInt(tokenizer.nextToken());
                        break;
                    case 't': text = getText(tokenizer);
                        break;
                    default: throw new IllegalArgumentException("invalid token");
                }
                // a column count may be followed by a parenthesized list of weights
                token = token.charAt(1) == 'c' ? getWeights(tokenizer, tokenizer.nextToken()) : tokenizer.nextToken();
            }
            List<Integer> attributes = new ArrayList<>();
            // Tokens up to "]" are column names whose indexes from findColumn are kept in layout
            // order; an index of -1 later becomes an EmptyMaskItem.
            while (!"]".equals(token)) {
                int index = myModel.findColumn(token);
                attributes.add(index);
                token = tokenizer.nextToken();
            }
            JPanel panel = buildDataPanel(text, top, displayColumns, attributes, myModel,dialogPanel,allNew, modified);
            myPanel.add(panel);
            myWeights = null;
        }
    }

    /**
     * Returns the token that follows the weights. For example, "(1" "2" "3)" stores "1 2 3" and
     * "(1,2)" stores "1,2"; a token not starting with '(' is handed back unchanged and leaves
     * myWeights untouched.
     */
    private String getWeights(StringTokenizer tokenizer, String token) {
        if (token.charAt(0) != '(') return token;
        if (token.length() > 1 && token.endsWith(")")) {
            myWeights = token.substring(1, token.length() - 1).trim();
            return tokenizer.nextToken();
        }
        StringBuilder weightsBuilder = new StringBuilder();
        weightsBuilder.append(token.substring(1));
        for (token = tokenizer.nextToken(); !token.endsWith(")"); token = tokenizer.nextToken()) {
            weightsBuilder.append(' ').append(token.trim());
        }
        weightsBuilder.append(' ').append(token.substring(0, token.length() - 1));
        
        myWeights = weightsBuilder.toString().trim();
        return tokenizer.nextToken();
    }

    /**
     * A quoted title may span tokens, and the pieces are rejoined with single spaces, so ""Name"
     * "and" "city"" yields "Name and city" and repeated blanks collapse to one; an unquoted token
     * is returned as is.
     */
    protected static String getText(StringTokenizer tokenizer) {
        String token = tokenizer.nextToken();
        if (token.startsWith("\"")) {
            if (token.length() > 1 && token.endsWith("\"")) return token.substring(1, token.length() - 1);
            StringBuilder result = new StringBuilder(token.substring(1));
            for (token = tokenizer.nextToken(); !token.endsWith("\""); token = tokenizer.nextToken()) {
                result.append(' ').append(token);
            }
            result.append(' ').append(token.substring(0, token.length() - 1));
            return result.toString();
        }
        return token;
    }

    protected JPanel buildDataPanel(String text, int top, int columns, List<Integer> attributes, DataModel model, 
                               SelectDialogPanel dialogPanel,boolean allNew, boolean[] modified) {

        GridbagPane itemPane = new GridbagPane();
        // SimpleMaskPane turns the stored weights text and the requested column count into grid
        // weights.
        itemPane.setWeights(SimpleMaskPane.getWeights(myWeights, columns));
        
        Border border;
        // A title gives a titled border, which is wrapped in a compound with an empty border when
        // top > 0; without a title, top becomes the empty border's top inset.
        if (text != null) {
            border = (top > 0) ? new CompoundBorder(BorderFactory.createEmptyBorder(), new TitledBorder(text)) : new TitledBorder(text);
        } else {
            border = (top > 0) ? BorderFactory.createEmptyBorder(top, 0, 0, 0) : BorderFactory.createEmptyBorder();
        }
        itemPane.setBorder(border);
        // An empty group returns before makeMaskItem, so myMaskItems still holds the previous
        // group's items.
        if (attributes.isEmpty()) { 
            return itemPane;
        }

        int itemCount = attributes.size();
        // Caps the grid width at the number of items; for example, $c 3 with two columns gives a
        // two-column grid.
        if (columns > itemCount) {
            columns = itemCount;
        }
        itemPane.setColumns(columns);
        for (int columnIndex : attributes) {
            MaskItem maskItem = buildMaskItem(myType, model, columnIndex, allNew, modified, dialogPanel);
            itemPane.addItem(maskItem.getLabel(), maskItem.getField(), maskItem.getLines());
            // The shared list accumulates items from every group and every build call, in layout
            // order.
            myMaskItemList.add(maskItem);
        }
        if (itemCount > 0) {
            itemPane.conclude();
        }
        // Runs after the loop so that the last itemCount entries of the list are exactly this
        // group's items.
        makeMaskItem(itemCount);
        return itemPane;
    }

    /**
     * Index -1 gets an EmptyMaskItem. Otherwise the column's EditDesc supplies an edit field for
     * NORMAL and MEDIT, or a select field for SELECT, and the field is passed to the overload
     * below.
     */
    public static MaskItem buildMaskItem(Mode type, DataModel model, int column, boolean allNew, boolean[] modified, 
                                  SelectDialogPanel dialogPanel) {
        if (column == -1) {
            return new EmptyMaskItem(model);
        }
        EditDesc editDesc = model.getEditDesc(column);
        MaskItem item = switch (type) {
            case NORMAL, MEDIT ->
                buildMaskItem(type, model, column, editDesc.createDataField(), allNew, modified, dialogPanel);
            case SELECT ->
                buildMaskItem(type, model, column, editDesc.createSelectField(), allNew, modified, dialogPanel);
        };
        return item;
    }

    /**
     * MEDIT and SELECT switch the field into multiple-edit or select mode before the item is
     * wrapped, and NORMAL uses the field as created.
     */
    public static MaskItem buildMaskItem(Mode type, DataModel model, int column, MaskField maskField, 
                                  boolean allNew, boolean[] modified, SelectDialogPanel dialogPanel) {
        MaskItem item = switch (type) {
        case NORMAL -> {
                    MaskItem maskItem = new LabelMaskItem(maskField, model, column);
                    yield maskItem;
            }
            case MEDIT -> {
                maskField.setMultipleEdit(true);
                yield buildMultiEditMaskItem(model, column, maskField, allNew, modified);
            }
            case SELECT -> {
                maskField.setSelectMode(true);
                yield buildSelectMaskItem(model, column, maskField, dialogPanel);
            }
        };
        return item;
    }

    private static MaskItem buildMultiEditMaskItem(DataModel model, int column, MaskField maskField, boolean allNew, boolean[] modified) {
        EditDesc editDesc = model.getEditDesc(column);
        // Editable when the descriptor's editable value is 2, or 1 with allNew set; for example,
        // value 1 with allNew false gives a non-editable item.
        boolean editable = editDesc.editable == 2 || (editDesc.editable == 1 && allNew);
        MaskItem maskItem = new MultipleEditMaskItem(maskField, editable, model, column, !editable);
        maskItem.setEditColor(XCNFSettings.getInstance().getEnabledColor());
        // The item's initial value is loaded from model row 0.
        maskItem.loadValue(0);
        // Mode is set only for editable items or columns flagged as modified, and the first
        // argument is true exactly when the column is not modified.
        if (editable || modified[column]) {
            maskItem.setMode(!modified[column], false, Modifier.NONE);
        }
        // Stores the inverted modified flag for this column in model row 2.
        model.setValueAt(!modified[column], 2, column);
        return maskItem;
    }
    
    private static SelectMaskItem buildSelectMaskItem(DataModel model, int column, MaskField maskField, SelectDialogPanel dialogPanel) {
        SelectMaskItem maskItem = new SelectMaskItem(maskField, false, true, model, column);
        maskItem.setSelectDialogPanel(dialogPanel);
        maskItem.setEditColor(XCNFSettings.getInstance().getEnabledColor());
        
        return maskItem;
    }

    /**
     * Example: with 5 items in the list and size 2, myMaskItems becomes entries 3 and 4.
     */
    protected void makeMaskItem(int size) {
        int totalSize = myMaskItemList.size();
        myMaskItems = new MaskItem[size];
        for (int i = 0; i < size; i++) {
            myMaskItems[i] = myMaskItemList.get(totalSize - size + i);
        }
    }

    @Override
    public MaskItem[] getMaskItem() {
        // Returns a copy of the array, so callers can't replace entries in the pane's own array.
        return myMaskItems.clone();
    }

    @Override
    public void checkSetTabColor() {
    }

    @Override
    public boolean isAnyOn() {
        // Only ToggleMaskItem entries of the last group are checked, and any other item type never
        // counts as on.
        return Arrays.stream(myMaskItems)
            .anyMatch(maskItem -> maskItem instanceof ToggleMaskItem toggleItem && toggleItem.isOn());
    }

    @Override
    public JComponent getComponent() {
        return myPanel;
    }

    @Override
    public AbstractCmdPanel getCmdPanel() {
        return null;
    }

    @Override
    public void setModel(ViewModel model, int mask) {
    }

    @Override
    public List<DataPanel> getDataPanels() {
        return Collections.emptyList();
    }

    @Override
    public List<SelectPanel> getSelectPanel() {
        return List.of();
    }    
}
