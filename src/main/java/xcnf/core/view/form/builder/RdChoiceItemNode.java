/*
 * Ties one choice field of a form to a label row and a field row in a shared item model, so that
 * edits in the model reach the live field and the field's settings can be written back as XML.
 * When the node is built, makeChoiceItem must run before insertIntoItemModel, because the insert
 * reads the column from the mask item. insertIntoItemModel adds the label row first (unless
 * field-only) and then the field row, storing only settings that differ from the choice defaults.
 * update() copies modified cells into the kept ChoiceFieldOptions, clears their flags and rebuilds
 * the field once. rdToXml and the static helpers write either this node or the shared choice
 * defaults, keeping only settings that differ from the defaults or are set.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

class RdChoiceItemNode extends XtChoiceItemNode implements RdTableNode {
    /**
     * Options helper given at construction; it supplies the item model and the defaults that
     * update() falls back to when a model cell is empty.
     */
    private final XmlToRdOptions myOptions;
    /**
     * Options captured in makeChoiceItem and null until then; update() changes this object and
     * rebuildChoiceNode hands it back to the field.
     */
    private ChoiceFieldOptions myCfo;
    /**
     * Mask item built in makeChoiceItem; rdToXml writes nothing while this is still null.
     */
    private MaskItem myMaskItem;
    /**
     * Item model taken once from the options; both rows of this node live in it.
     */
    private final ViewModel myItemModel;
    /**
     * Field row index, -1 until insertIntoItemModel runs; getItemRow(false) refreshes it from
     * myItemNr before it is used.
     */
    private int myItemRow = -1;
    /**
     * NR cell of the field row, read right after insertion and used as the key to find the row
     * again.
     */
    private Object myItemNr;
    /**
     * Label row index; it stays -1 for field-only nodes because insertLabelIntoItemModel is never
     * called for them.
     */
    private int myLabelItemRow = -1;
    private Object myLabelItemNr;
    /**
     * Layout panels whose table constraints rdToXml writes as lcss and css; they are set by
     * addLabel and addField, or replaced through setRdItemPanel.
     */
    private RdItemPanel myLabelPanel;
    private RdItemPanel myFieldPanel;
    /**
     * Column name set in insertIntoItemModel; until then getName shows "choiceItem: null".
     */
    protected String myColumnName;

    /**
     * Create RdChoiceItemNode.
     *
     * @param options the options helper.
     */
    RdChoiceItemNode(XmlToRdOptions options) {
        myOptions = options;
        // The model is read once and kept final, so later row lookups always search the same
        // model.
        myItemModel = myOptions.getItemModel();
    }

    /**
     * Create RdChoiceItemNode.
     *
     * @param options     the options helper.
     * @param isFieldOnly the is field only flag.
     * @param tag         the xml tag.
     */
    RdChoiceItemNode(XmlToRdOptions options, boolean isFieldOnly, String tag) {
        super(isFieldOnly, tag);
        myOptions = options;
        myItemModel = myOptions.getItemModel();
    }

    /**
     * Make default for ChoiceItem xml tag.
     *
     * @param column     the column number.
     * @param row        the row number.
     * @param columnName the column name.
     * @return the tag as String.
     */
    static String makeDefaultXml(int column, int row, String columnName) {
        // Puts the label cell at the given column and the field in the next column of the same
        // row; for column 2, row 5 and "CITY" it gives
        // <ci><lcss>2,5,r,c</lcss><css>3,5,f,f</css><column>CITY</column></ci>.
        return "<ci>"
                + "<lcss>" + column + ',' + row + ",r,c</lcss>"
                + "<css>" + (column + 1) + ',' + row + ",f,f</css>"
                + "<column>" + columnName + "</column>"
                + "</ci>";
    }

    /**
     * Has defaults?
     *
     * @param viewModel the Choice model.
     * @param row       the row.
     * @return true if values set.
     */
    static boolean hasDefaults(ViewModel viewModel, int row) {
        // Returns true at the first set cell, testing the same cells and helper checks that
        // defaultsToXml tests, so a true result means defaultsToXml opens a ch element; the row is
        // not range-checked here.
        Object value = ViewModels.getValueAt(viewModel, row, "C_TYPE");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "C_VCOL_SIZE");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "C_FCOL_SIZE");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "C_SCOL_SIZE");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "C_COLS");
        // The C_COLS check is combined with the border and the two colour checks; the || evaluates
        // them left to right and stops at the first true.
        if (value != null || RdBorder.hasDefaultBorder(viewModel, row, "T_BORDER_TYPE")
                || RdColor.tBgHasDefaultColor(viewModel, row)
                || RdColor.lFgHasDefaultColor(viewModel, row)) {
            return true;
        }
        if (RdFont.hasDefaultFont(viewModel, row, "L_FNAME")) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "T_HGAP");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "T_VGAP");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "C_VALUE_CSS");
        if (value != null) {
            return true;
        }
        value = ViewModels.getValueAt(viewModel, row, "C_FIELD_CSS");
        // Reached only when none of the earlier cells or helpers reported a value, so this last
        // cell alone decides the result.
        return (value != null);
    }

    /**
     * Write ChoiceItem defaults to xml.
     *
     * @param writer the xml writer.
     * @param inout  the options helper.
     * @throws IOException if write error.
     */
    static void defaultsToXml(XmlOutWriter writer, RdToXmlOptions inout) throws IOException {
        // The shared choice defaults are the rows of the panel named "CHOICE" in the item panel's
        // vertical tabbed pane, and only row 0 is read.
        ViewPanel itemPanel = inout.getItemPanel();
        TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
        ViewModel choiceModel = tvp.getPanelByName("CHOICE").getViewModel();
        // With no rows there are no defaults to write; this check also keeps row 0 from being read
        // on an empty model.
        if (choiceModel.getRowCount() == 0) {
            return;
        }
        int row = 0;
        // Without this check an empty ch element would be written when no default is set.
        if (!hasDefaults(choiceModel, row)) {
            return;
        }
        writer.putSTag("ch");
        // Each set cell becomes one child with a short tag and the value's toString text; for
        // example a C_COLS value of 3 is written with tag "cols" and text "3".
        Object value = ViewModels.getValueAt(choiceModel, row, "C_TYPE");
        if (value != null) {
            writer.writeXml("t", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "C_VCOL_SIZE");
        if (value != null) {
            writer.writeXml("vc", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "C_FCOL_SIZE");
        if (value != null) {
            writer.writeXml("fc", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "C_SCOL_SIZE");
        if (value != null) {
            writer.writeXml("sc", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "C_COLS");
        if (value != null) {
            writer.writeXml("cols", Objects.toString(value));
        }
        // Border and colours are written through their own helpers only when those helpers report
        // a default in this row.
        if (RdBorder.hasDefaultBorder(choiceModel, row, "T_BORDER_TYPE")) {
            RdBorder.borderToXml(writer, inout, choiceModel, row, RdBorder.BorderBaseType.T, true);
        }
        if (RdColor.tBgHasDefaultColor(choiceModel, row)) {
            RdColor.tBgColorToXml(writer, choiceModel, row);
        }
        if (RdColor.lFgHasDefaultColor(choiceModel, row)) {
            RdColor.lFgColorToXml(writer, choiceModel, row);
        }
        // The parent choice font comes from the defaults and is passed to fontToXml together with
        // the row's font cells.
        Font parentFont = DefaultsHelper.getParentFont(inout.getDefaults(), Defaults::getChoiceFont);
        if (RdFont.hasDefaultFont(choiceModel, row, "L_FNAME")) {
            RdFont.fontToXml(writer, "font", choiceModel, row, "L_FNAME", parentFont);
        }
        value = ViewModels.getValueAt(choiceModel, row, "T_HGAP");
        if (value != null) {
            writer.writeXml("hgap", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "T_VGAP");
        if (value != null) {
            writer.writeXml("vgap", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "C_VALUE_CSS");
        if (value != null) {
            writer.writeXml("vcss", Objects.toString(value));
        }
        value = ViewModels.getValueAt(choiceModel, row, "C_FIELD_CSS");
        if (value != null) {
            writer.writeXml("fcss", Objects.toString(value));
        }
        // Closes the ch element opened above; writer errors propagate as IOException and can leave
        // it unclosed.
        writer.putETag("ch");
    }

    /**
     * ChoiceItem defaults updated?
     *
     * @param itemPanel the itm panel.
     * @return true if modified.
     */
    static boolean defaultUpdated(ViewPanel itemPanel) {
        // DefaultsHelper is given the "CHOICE" panel name and a predicate over a model row; the
        // predicate is true when any cell that defaultsToXml writes carries a modified flag.
        return DefaultsHelper.defaultUpdated(itemPanel, "CHOICE", (itemModel, itemRow) -> {
            if (ViewModels.isModified(itemModel, itemRow, "C_TYPE")
                    || ViewModels.isModified(itemModel, itemRow, "C_VCOL_SIZE")
                    || ViewModels.isModified(itemModel, itemRow, "C_FCOL_SIZE")
                    || ViewModels.isModified(itemModel, itemRow, "C_SCOL_SIZE")
                    || ViewModels.isModified(itemModel, itemRow, "C_COLS")
                    || RdBorder.isBorderModified(itemModel, itemRow)
                    || RdColor.tBgIsColorModified(itemModel, itemRow)
                    || RdColor.lFgIsColorModified(itemModel, itemRow)
                    || RdFont.isFontModified(itemModel, itemRow, "L_FNAME")
                    || ViewModels.isModified(itemModel, itemRow, "T_HGAP")
                    || ViewModels.isModified(itemModel, itemRow, "T_VGAP")
                    || ViewModels.isModified(itemModel, itemRow, "C_VALUE_CSS")
                    || ViewModels.isModified(itemModel, itemRow, "C_FIELD_CSS")) {
                // Both branches simply return the value of the condition above.
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Write ChoiceField label.
     *
     * @param writer the xml writer.
     * @throws IOException the IO exception.
     */
    private void writeLabel(XmlOutWriter writer) throws IOException {
        // The label text is read from either a JLabel or a JButton; any other component type, or
        // no label at all, gives null and writes nothing.
        String labelText = switch (myMaskItem.getLabel()) {
            case JLabel label -> label.getText();
            case JButton button -> button.getText();
            case null, default -> null;
        };
        String other = getMaskLabel();
        // The label is written only when it differs from the column's mask label; for example,
        // label "Name" with mask label "Name" writes no l element, so default labels are not
        // repeated.
        if (labelText != null && !labelText.equals(other)) {
            writer.writeXml("l", labelText);
        }
    }

    @Override
    public void rdToXml(XmlOutWriter writer, String css, RdToXmlOptions inout) throws IOException {
        // Both cached row indexes are refreshed from their NR keys before any cell of the item
        // model is read.
        getItemRow(true);
        getItemRow(false);
        // Nothing is written when the mask item was never built or when inout.addTableNode returns
        // false for this node.
        if (myMaskItem == null || !inout.addTableNode(this)) {
            return;
        }
        writer.putSTag(myTag);
        writer.newline();
        // The lcss of a labelled node is read from the label panel's current layout constraints,
        // not from the item model, so it matches the layout as it stands.
        if (!isFieldOnly) {
            TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myLabelPanel);
            String lcss = RdTableLayout.constraintsToString(tlc);
            writer.writeXml("lcss", lcss);
        }
        TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myFieldPanel);
        writer.writeXml("css", RdTableLayout.constraintsToString(tlc));
        // The column name is looked up again from the edit desc instead of being taken from
        // myColumnName.
        String columnName = myMaskItem.getDataModel().getEditDesc(myMaskItem.getColumn()).getColumnName();
        writer.writeXml("column", columnName);
        if (!isFieldOnly) {
            writeLabel(writer);
        }
        // The cast relies on the mask field being a ChoiceField; its options are the values
        // compared with the defaults below.
        ChoiceField choiceField = (ChoiceField) myMaskItem.getMaskField();
        ChoiceFieldOptions choiceFieldOption = choiceField.getOptions();
        getItemRow(false);
        // Each option is written only when it differs from the matching choice default; for
        // example cols 2 against a default of 1 writes cols "2", while an equal value writes
        // nothing.
        if (choiceFieldOption.getType() != inout.getDefaults().getChoiceType()) {
            writer.writeXml("t", Integer.toString(choiceFieldOption.getType()));
        }
        // Double sizes are compared with Utilities.isDoubleEquals rather than with !=.
        if (!Utilities.isDoubleEquals(choiceFieldOption.getVcolSize(), inout.getDefaults().getChoiceVcolSize())) {
            writer.writeXml("vc", Double.toString(choiceFieldOption.getVcolSize()));
        }
        if (!Utilities.isDoubleEquals(choiceFieldOption.getFcolSize(), inout.getDefaults().getChoiceFcolSize())) {
            writer.writeXml("fc", Double.toString(choiceFieldOption.getFcolSize()));
        }
        if (!Utilities.isDoubleEquals(choiceFieldOption.getScolSize(), inout.getDefaults().getChoiceScolSize())) {
            writer.writeXml("sc", Double.toString(choiceFieldOption.getScolSize()));
        }
        if (choiceFieldOption.getCols() != inout.getDefaults().getChoiceCols()) {
            writer.writeXml("cols", Integer.toString(choiceFieldOption.getCols()));
        }
        // Border, colours and font come from the cells of the field row, not from
        // choiceFieldOption; they are passed to the helpers without a default check here, and
        // fontToXml also gets the default choice font.
        RdBorder.borderToXml(writer, inout, myItemModel, myItemRow, RdBorder.BorderBaseType.T, true);
        RdColor.tBgColorToXml(writer, myItemModel, myItemRow);
        RdColor.lFgColorToXml(writer, myItemModel, myItemRow);
        Font font = inout.getDefaults().getChoiceFont();
        RdFont.fontToXml(writer, "font", myItemModel, myItemRow, "L_FNAME", font);
        if (choiceFieldOption.getHgap() != inout.getDefaults().getChoiceHgap()) {
            writer.writeXml("hgap", Integer.toString(choiceFieldOption.getHgap()));
        }
        if (choiceFieldOption.getVgap() != inout.getDefaults().getChoiceVgap()) {
            writer.writeXml("vgap", Integer.toString(choiceFieldOption.getVgap()));
        }
        // Objects.equals copes with either CSS string being null.
        if (!Objects.equals(choiceFieldOption.getValueCss(), inout.getDefaults().getChoiceValueCss())) {
            writer.writeXml("vcss", choiceFieldOption.getValueCss());
        }
        if (!Objects.equals(choiceFieldOption.getFieldCss(), inout.getDefaults().getChoiceFieldCss())) {
            writer.writeXml("fcss", choiceFieldOption.getFieldCss());
        }
        // The choice mask has no default to compare against and is written whenever it is set.
        if (choiceFieldOption.getChoiceMask() != null) {
            writer.writeXml("cm", choiceFieldOption.getChoiceMask());
        }
        writer.putETag(myTag);
    }

    /**
     * Get label mask label.
     *
     * @return the label mask label.
     */
    private String getMaskLabel() {
        // The mask label from the column's edit desc; writeLabel uses it as the value to compare
        // against, and update() falls back to it when the label cell is empty.
        int column = myMaskItem.getColumn();
        EditDesc editDesc = myMaskItem.getDataModel().getEditDesc(column);
        return editDesc.getMaskLabel();
    }

    @Override
    public void xmlToRd(XmlInReader reader, XmlToRdOptions inout) throws IOException {
        // Reading is done by xmlToTable, inherited from XtChoiceItemNode.
        xmlToTable(reader, inout);
    }

    /**
     * Insert label into ItemModel.
     *
     * @param label the label.
     * @param lcss  the lcss.
     */
    private void insertLabelIntoItemModel(String label, String lcss) {
        // NR is read straight after insertRow so that getItemRow(true) can find this row again
        // later.
        myLabelItemRow = myItemModel.insertRow();
        myLabelItemNr = ViewModels.getValueAt(myItemModel, myLabelItemRow, "NR");
        // 14: item type of a label row
        ViewModels.setValueAt(myItemModel, 14, myLabelItemRow, "TYPE");
        // The label's lcss is written into the label row's cells by the same helper that handles
        // the field row's css.
        SimpleRdTableNode.writeCss(lcss, myItemModel, myLabelItemRow);
        ViewModels.silentSetValue(myItemModel, label, myLabelItemRow, "MI_MASK_LABEL");
    }

    @Override
    protected void insertIntoItemModel(String label, String lcss, String css, XmlToTableOptions inout) {
        // The label row is inserted before the field row, so for a labelled node the label row
        // comes first.
        if (!isFieldOnly) {
            insertLabelIntoItemModel(label, lcss);
        }
        myItemRow = myItemModel.insertRow();
        myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
        // 22: item type of a choice row
        ViewModels.setValueAt(myItemModel, 22, myItemRow, "TYPE");
        SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);
        // This needs myMaskItem, which is only set in makeChoiceItem, so that call must come
        // first.
        myColumnName = myMaskItem.getDataModel().getEditDesc(myMaskItem.getColumn()).getColumnName();
        if (!isFieldOnly) {
            // Both rows get the column name, which ties the label row to the same column as the
            // field row.
            ViewModels.silentSetValue(myItemModel, myColumnName, myLabelItemRow, "MI_COLUMN_NAME");
        }
        ViewModels.silentSetValue(myItemModel, myColumnName, myItemRow, "MI_COLUMN_NAME");
        ChoiceFieldOptions cfo = ((ChoiceField) myMaskItem.getMaskField()).getOptions();
        // Cells stay empty when a value equals its default; update() later reads an empty cell as
        // that default.
        setValueIfNotDefault(cfo.getType(), inout.getDefaults().getChoiceType(), "C_TYPE");
        double vcolSize = cfo.getVcolSize();
        // After setValueAt the modified flag is cleared, so update() does not treat values loaded
        // from XML as edits.
        if (!Utilities.isDoubleEquals(vcolSize, inout.getDefaults().getChoiceVcolSize())) {
            ViewModels.setValueAt(myItemModel, vcolSize, myItemRow, "C_VCOL_SIZE");
            ViewModels.setModified(myItemModel, myItemRow, "C_VCOL_SIZE", false);
        }
        double fcolSize = cfo.getFcolSize();
        if (!Utilities.isDoubleEquals(fcolSize, inout.getDefaults().getChoiceFcolSize())) {
            ViewModels.setValueAt(myItemModel, fcolSize, myItemRow, "C_FCOL_SIZE");
            ViewModels.setModified(myItemModel, myItemRow, "C_FCOL_SIZE", false);
        }
        double scolSize = cfo.getScolSize();
        if (!Utilities.isDoubleEquals(scolSize, inout.getDefaults().getChoiceScolSize())) {
            ViewModels.setValueAt(myItemModel, scolSize, myItemRow, "C_SCOL_SIZE");
            ViewModels.setModified(myItemModel, myItemRow, "C_SCOL_SIZE", false);
        }
        // Only a border that differs from the choice default is copied into the T border cells of
        // the field row.
        Border defaultBorder = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getChoiceBorder);
        Border border = cfo.getBorder();
        if (!Objects.equals(border, defaultBorder)) {
            RdBorder.borderToModel(border, myItemModel, myItemRow, RdBorder.BorderBaseType.T);
        }
        Color defaultBackground = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getChoiceBackground);
        Color background = cfo.getBackground();
        // The colour helpers take the item row.
        if (!Objects.equals(background, defaultBackground)) {
            RdColor.tBgColorToModel(background, myItemModel, myItemRow);
        }
        Color defaultForeground = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getChoiceForeground);
        Color foreground = cfo.getForeground();
        if (!Objects.equals(foreground, defaultForeground)) {
            RdColor.lFgColorToModel(foreground, myItemModel, myItemRow);
        }
        // A differing font is stored in the L_FNAME cells, and fontToModel gets the default font
        // through RdFont.getNnFont.
        Font defaultFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getChoiceFont);
        Font font = cfo.getFont();
        if (!Objects.equals(font, defaultFont)) {
            RdFont.fontToModel(font, myItemModel, myItemRow, "L_FNAME",
                    RdFont.getNnFont(defaultFont));
        }
        setValueIfNotDefault(cfo.getCols(), inout.getDefaults().getChoiceCols(), "C_COLS");
        setValueIfNotDefault(cfo.getHgap(), inout.getDefaults().getChoiceHgap(), "T_HGAP");
        setValueIfNotDefault(cfo.getVgap(), inout.getDefaults().getChoiceVgap(), "T_VGAP");
        String valueCss = cfo.getValueCss();
        if (!Objects.equals(valueCss, inout.getDefaults().getChoiceValueCss())) {
            ViewModels.silentSetValue(myItemModel, valueCss, myItemRow, "C_VALUE_CSS");
        }
        String fieldCss = cfo.getFieldCss();
        if (!Objects.equals(fieldCss, inout.getDefaults().getChoiceFieldCss())) {
            ViewModels.silentSetValue(myItemModel, fieldCss, myItemRow, "C_FIELD_CSS");
        }
        // The choice mask is stored without a default check, even when it is null.
        ViewModels.silentSetValue(myItemModel, cfo.getChoiceMask(), myItemRow, "B_CL");
        // When the model is shown in a panel, the label row (or the field row if field-only) is
        // selected there, so the newly added item is the one selected.
        ViewPanel viewPanel = myItemModel.getViewPanel();
        if (viewPanel != null) {
            int row = isFieldOnly ? myItemRow : myLabelItemRow;
            ViewPanels.selectModelRowOf(viewPanel, row);
        }
    }

    /**
     * Set value if not default.
     *
     * @param value       the value.
     * @param defaultValue the default value.
     * @param columnName the column name.
     */
    private void setValueIfNotDefault(int value, int defaultValue, String columnName) {
        // For example, value 3 with default 1 stores 3 in the cell, while value 1 leaves the cell
        // untouched.
        if (value != defaultValue) {
            ViewModels.silentSetValue(myItemModel, value, myItemRow, columnName);
        }
    }

    @Override
    protected void addLabel(XmlToTableOptions inout, Component label, String lcss) {
        // The label component is not passed on: the RdTableLayout adds a panel for this node at
        // lcss, with true marking it as the label panel.
        myLabelPanel = ((RdTableLayout) inout.getTableLayout()).add(this, lcss, true);
    }

    @Override
    protected void addField(XmlToTableOptions inout, Component field, String css) {
        // Same as addLabel, but with false, which makes this the field panel.
        myFieldPanel = ((RdTableLayout) inout.getTableLayout()).add(this,
                css, false);
    }

    @Override
    public void setRdItemPanel(RdItemPanel newPanel, boolean isLabel) {
        // The flag decides which panel is replaced; rdToXml later reads its constraints from
        // whichever panel is stored here.
        if (isLabel) {
            myLabelPanel = newPanel;
        } else {
            myFieldPanel = newPanel;
        }
    }

    @Override
    protected MaskItem makeChoiceItem(XmlToTableOptions inout, String columnName, ChoiceFieldOptions cfo) {
        // The options are kept before the item is built, so update() can change the same object
        // later.
        myCfo = cfo;
        myMaskItem = super.makeChoiceItem(inout, columnName, cfo);
        myMaskItem.loadValue(0);
        return myMaskItem;
    }

    @Override
    public Component getLabel() {
        // This and getComponent are only valid after makeChoiceItem has set myMaskItem.
        return myMaskItem.getLabel();
    }

    @Override
    public JComponent getComponent() {
        return myMaskItem.getField();
    }

    @Override
    public ViewModel getItemModel() {
        return myItemModel;
    }

    @Override
    public int getItemRow(boolean label) {
        if (label) {
            // The cached index is replaced by what getItemRowFor finds from the old index and the
            // NR key, and it is both stored and returned.
            myLabelItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myLabelItemRow, myLabelItemNr);
            return myLabelItemRow;
        } else {
            myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
            return myItemRow;
        }
    }

    /**
     * Update border.
     */
    private void updateBorder() {
        // Border cells are turned back into a Border; when that gives null the choice default
        // border is used, and the modified flags are reset so the next update() does not apply the
        // border again.
        myCfo.setBorder(RdBorder.modelToBorder(myItemModel, myItemRow, true, RdBorder.BorderBaseType.T));
        if (myCfo.getBorder() == null) {
            myCfo.setBorder(DefaultsHelper.getBorder(myOptions.getDefaults(), Defaults::getChoiceBorder));
        }
        RdBorder.resetBorderModified(myItemModel, myItemRow);
    }

    /**
     * Update background color.
     */
    private void updateBackgroundColor() {
        // Background follows the same pattern: the model colour, or the default colour when the
        // model gives null, and then the flag reset.
        myCfo.setBackground(RdColor.tBgModelToColor(myItemModel, myItemRow));
        if (myCfo.getBackground() == null) {
            myCfo.setBackground(DefaultsHelper.getColor(myOptions.getDefaults(), Defaults::getChoiceBackground));
        }
        RdColor.tBgResetColorModified(myItemModel, myItemRow);
    }

    /**
     * Update foreground color.
     */
    private void updateForegroundColor() {
        // Foreground follows the same pattern as the background, using the L foreground cells.
        myCfo.setForeground(RdColor.lFgModelToColor(myItemModel, myItemRow));
        if (myCfo.getForeground() == null) {
            myCfo.setForeground(DefaultsHelper.getColor(myOptions.getDefaults(), Defaults::getChoiceForeground));
        }
        RdColor.lFgResetColorModified(myItemModel, myItemRow);
    }

    /**
     * Update font.
     */
    private void updateFont() {
        // modelToFont gets a font from getNnFont applied to the default font; a null result falls
        // back to the plain default font.
        Font font = RdFont.getNnFont(DefaultsHelper.getFont(myOptions.getDefaults(), Defaults::getChoiceFont));
        myCfo.setFont(RdFont.modelToFont(myItemModel, myItemRow, "L_FNAME", font));
        if (myCfo.getFont() == null) {
            myCfo.setFont(DefaultsHelper.getFont(myOptions.getDefaults(), Defaults::getChoiceFont));
        }
        RdFont.resetFontModified(myItemModel, myItemRow, "L_FNAME");
    }

    @Override
    public void update() {
        // Row indexes are refreshed first, because every check below reads the model through them.
        getItemRow(true);
        getItemRow(false);
        boolean modified = false;
        // Label text changes only for labelled nodes; an emptied cell falls back to the mask
        // label, and any label that is not a JButton is cast to JLabel.
        if (!isFieldOnly && ViewModels.isModified(myItemModel, myLabelItemRow, "MI_MASK_LABEL")) {
            String text = ViewModels.getOptionalValueAt(myItemModel, myLabelItemRow,
                    "MI_MASK_LABEL", String.class).orElseGet(this::getMaskLabel);
            if (myMaskItem.getLabel() instanceof JButton button) {
                button.setText(text);
            } else {
                ((JLabel) myMaskItem.getLabel()).setText(text);
            }
        }
        // Each modified group is copied into myCfo and its flag is cleared; modified records
        // whether any group changed at all.
        if (RdBorder.isBorderModified(myItemModel, myItemRow)) {
            modified = true;
            updateBorder();
        }
        if (RdColor.tBgIsColorModified(myItemModel, myItemRow)) {
            modified = true;
            updateBackgroundColor();
        }
        if (RdColor.lFgIsColorModified(myItemModel, myItemRow)) {
            modified = true;
            updateForegroundColor();
        }
        if (RdFont.isFontModified(myItemModel, myItemRow, "L_FNAME")) {
            modified = true;
            updateFont();
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_COLS")) {
            modified = true;
            // An empty cell falls back to the default; for example, clearing C_COLS sets cols to
            // getChoiceCols().
            Integer cols = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_COLS", Integer.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceCols());
            myCfo.setCols(cols);
            ViewModels.setModified(myItemModel, myItemRow, "C_COLS", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_TYPE")) {
            modified = true;
            Integer type = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_TYPE", Integer.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceType());
            myCfo.setType(type);
            ViewModels.setModified(myItemModel, myItemRow, "C_TYPE", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_VCOL_SIZE")) {
            modified = true;
            Double size = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_VCOL_SIZE", Double.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceVcolSize());
            myCfo.setVcolSize(size);
            ViewModels.setModified(myItemModel, myItemRow, "C_VCOL_SIZE", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_FCOL_SIZE")) {
            modified = true;
            Double size = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_FCOL_SIZE", Double.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceFcolSize());
            myCfo.setFcolSize(size);
            ViewModels.setModified(myItemModel, myItemRow, "C_FCOL_SIZE", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_SCOL_SIZE")) {
            modified = true;
            Double size = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_SCOL_SIZE", Double.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceScolSize());
            myCfo.setScolSize(size);
            ViewModels.setModified(myItemModel, myItemRow, "C_SCOL_SIZE", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "T_HGAP")) {
            modified = true;
            Integer hgap = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "T_HGAP", Integer.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceHgap());
            myCfo.setHgap(hgap);
            ViewModels.setModified(myItemModel, myItemRow, "T_HGAP", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "T_VGAP")) {
            modified = true;
            Integer vgap = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "T_VGAP", Integer.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceVgap());
            myCfo.setVgap(vgap);
            ViewModels.setModified(myItemModel, myItemRow, "T_VGAP", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_VALUE_CSS")) {
            modified = true;
            String valueCss = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_VALUE_CSS", String.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceValueCss());
            myCfo.setValueCss(valueCss);
            ViewModels.setModified(myItemModel, myItemRow, "C_VALUE_CSS", false);
        }
        if (ViewModels.isModified(myItemModel, myItemRow, "C_FIELD_CSS")) {
            modified = true;
            String fieldCss = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_FIELD_CSS", String.class)
                    .orElseGet(() -> myOptions.getDefaults().getChoiceFieldCss());
            myCfo.setFieldCss(fieldCss);
            ViewModels.setModified(myItemModel, myItemRow, "C_FIELD_CSS", false);
        }
        // B_CL has no default fallback, so an empty cell sets the choice mask to null.
        if (ViewModels.isModified(myItemModel, myItemRow, "B_CL")) {
            modified = true;
            String choiceMask = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
            myCfo.setChoiceMask(choiceMask);
            ViewModels.setModified(myItemModel, myItemRow, "B_CL", false);
        }
        // The field is rebuilt once, after all changes have been collected, rather than once for
        // each property.
        if (modified) {
            rebuildChoiceNode();
        }
    }

    /**
     * Rebuild ChoiceNode.
     */
    private void rebuildChoiceNode() {
        // The edited options are given back to the ChoiceField, and build() then makes the field
        // apply them.
        ChoiceField choiceField = (ChoiceField) myMaskItem.getMaskField();
        choiceField.setOptions(myCfo);
        choiceField.build();
    }

    @Override
    public String getName() {
        // For example, column "CITY" gives "choiceItem: CITY".
        return "choiceItem: " + myColumnName;
    }

    @Override
    public XmlToRdOptions getOptions() {
        // Returns the options helper given at construction.
        return myOptions;
    }
}
