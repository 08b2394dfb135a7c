/*
 * Reads a choice element from form XML, builds a ChoiceField bound to a column of the data model,
 * and adds its label and field to the target panel. The same reader serves two variants: the full
 * item, tagged ci, which has a label, and a field-only variant under another tag that has neither
 * label css nor label. The required css and column elements are followed by optional type, column
 * sizes, column count, border, colors and font, each defaulting from Defaults. After those come
 * gaps, css strings and a mask, which may appear in any order. insertIntoItemModel, addLabel,
 * addField and makeChoiceItem are hooks for subclasses.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.SimpleCnfMask;

class XtChoiceItemNode implements TableNode {
    /**
     * True for the field-only variant, which skips the label css, the label and the label
     * component.
     */
    protected final boolean isFieldOnly;
    /**
     * Element name expected at both the start and the end of this item.
     */
    protected final String myTag;

    XtChoiceItemNode() {
        this(false, CHOICE_ITEM);
    }

    XtChoiceItemNode(boolean isFieldOnly, String tag) {
        this.isFieldOnly = isFieldOnly;
        this.myTag = tag;
    }
    
    @Override
    public void xmlToTable(XmlInReader reader, XmlToTableOptions inout)
            throws IOException {
        if (!reader.checkStartTag(myTag)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
        }
        String lcss = readLabelCss(reader);
        if (!reader.tryStartTag(CSS)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
        }
        String css = reader.readXml();
        if (!reader.tryStartTag(COLUMN_NAME)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(COLUMN_NAME);
        }
        String columnName = reader.readXml();
        String label = null;
        // Field-only items never read a label element.
        if (!isFieldOnly) {
            if (reader.tryStartTag(LABEL)) {
                label = reader.readXml();
            }
        }
        // Each of the following settings starts from its Defaults value and is replaced only when
        // its element is present.
        int type = inout.getDefaults().getChoiceType();
        if (reader.tryStartTag(TYPE)) {
            type = Integer.parseInt(reader.readXml());
        }
        double vcolSize = inout.getDefaults().getChoiceVcolSize();
        if (reader.tryStartTag(VALUE_COLUMN)) {
            vcolSize = Double.parseDouble(reader.readXml());
        }
        double fcolSize = inout.getDefaults().getChoiceFcolSize();
        if (reader.tryStartTag(FIELD_COLUMN)) {
            fcolSize = Double.parseDouble(reader.readXml());
        }
        double scolSize = inout.getDefaults().getChoiceScolSize();
        if (reader.tryStartTag(SPACE_COLUMN)) {
            scolSize = Double.parseDouble(reader.readXml());
        }
        int cols = inout.getDefaults().getChoiceCols();
        if (reader.tryStartTag(COLS)) {
            cols = Integer.parseInt(reader.readXml());
        }
        Border border = XtTableNode.xmlToBorder(reader,
                DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getChoiceBorder),
                inout.getDefaults());
        Color background = XtTableNode.xmlToColor(reader,
                DefaultsHelper.getColor(inout.getDefaults(), Defaults::getChoiceBackground),
                BACKGROUND);
        Color foreground = XtTableNode.xmlToColor(reader,
                DefaultsHelper.getColor(inout.getDefaults(), Defaults::getChoiceForeground),
                FOREGROUND);
        Font font = XtTableNode.xmlToFont(reader,
                DefaultsHelper.getFont(inout.getDefaults(), Defaults::getChoiceFont),
                FONT);
        // The remaining settings come from a loop that reads the rest of the start tags.
        ChoiceConfiguration configuration = readConfiguration(reader, inout);
        ChoiceFieldOptions choiceFieldOptions = ChoiceFieldOptions.makeOptions(
                type, vcolSize, fcolSize, scolSize,
                border, background, foreground, font,
                configuration.hgap(), configuration.vgap(), cols,
                configuration.valueCss(), configuration.fieldCss(), 
                configuration.choiceMask());
        MaskItem maskItem = makeChoiceItem(inout, columnName, choiceFieldOptions);
        // The mask item is recorded even when the column is absent, in which case it is an
        // EmptyMaskItem.
        inout.getMaskItemList().add(maskItem);
        insertIntoItemModel(label, lcss, css, inout);
        // A null mask item from an overriding makeChoiceItem adds nothing to the panel.
        if (maskItem != null) {
            if (!isFieldOnly) {
                Component maskItemLabelComponent =
                        configureLabel(maskItem, label, foreground, inout);
                addLabel(inout, maskItemLabelComponent, lcss);
            }
            addField(inout, maskItem.getField(), css);
        }
        if (!reader.checkEndTag(myTag)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
        }
    }

    /**
     * The lcss element is required for full items. Field-only items return null, which is never
     * used because addLabel is not called for them.
     */
    private String readLabelCss(XmlInReader reader) throws IOException {
        if (isFieldOnly) {
            return null;
        }
        if (!reader.tryStartTag(LABEL_CSS)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(LABEL_CSS);
        }
        return reader.readXml();
    }

    /**
     * Accepts hgap, vgap, vcss, fcss and cm in any order, with a repeated element overwriting the
     * earlier value, until getStartTag returns null. A non-integer gap value fails with
     * NumberFormatException. choiceMask starts as null rather than a Defaults value.
     */
    private static ChoiceConfiguration readConfiguration(
            XmlInReader reader, XmlToTableOptions inout) throws IOException {
        int hgap = inout.getDefaults().getChoiceHgap();
        int vgap = inout.getDefaults().getChoiceVgap();
        String valueCss = inout.getDefaults().getChoiceValueCss();
        String fieldCss = inout.getDefaults().getChoiceFieldCss();
        String choiceMask = null;
        for (String tag = reader.getStartTag(); tag != null; tag = reader.getStartTag()) {
            switch (tag) {
            case HGAP -> {
                hgap = Integer.parseInt(reader.readXml());
            }
            case VGAP -> {
                vgap = Integer.parseInt(reader.readXml());
            }
            case VALUE_CSS -> {
                valueCss = reader.readXml();
            }
            case FIELD_CSS -> {
                fieldCss = reader.readXml();
            }
            case CHOICE_MASK -> {
                choiceMask = reader.readXml();
            }
            default -> {}
            }
        }
        return new ChoiceConfiguration(hgap, vgap, valueCss, fieldCss, choiceMask);
    }

    private static Component configureLabel(
            MaskItem maskItem, String label, Color foreground, XmlToTableOptions inout) {
        // The label text from XML replaces the mask item's own text only on JLabel or JButton
        // labels; other component types keep their text.
        Component maskItemLabelComponent = maskItem.getLabel();
        if (label != null) {
            if (maskItemLabelComponent instanceof JLabel maskItemLabel) {
                maskItemLabel.setText(label);
            } else if (maskItemLabelComponent instanceof JButton maskItemButton) {
                maskItemButton.setText(label);
            }
        }
        Color defaultForeground = DefaultsHelper.getColor(
                inout.getDefaults(), Defaults::getMaskLabelForeground);
        if (defaultForeground != null && !(defaultForeground instanceof RdNullColor)) {
            maskItemLabelComponent.setForeground(foreground);
        }
        // A set default mask label font replaces the label's font; null or RdNullFont keeps the
        // current one.
        Font defaultFont = DefaultsHelper.getFont(
                inout.getDefaults(), Defaults::getMaskLabelFont);
        if (defaultFont != null && !(defaultFont instanceof RdNullFont)) {
            maskItemLabelComponent.setFont(defaultFont);
        }
        return maskItemLabelComponent;
    }

    /**
     * Hook for subclasses that record the item in an item model; it does nothing here.
     */
    protected void insertIntoItemModel(String label, String lcss, String css,
            XmlToTableOptions inout) throws IOException {}

    /**
     * Adds the label under its lcss constraint; this is called only for full items.
     */
    protected void addLabel(XmlToTableOptions inout, Component label, String lcss) {
        inout.getPanel().add(label, lcss);
    }

    protected void addField(XmlToTableOptions inout, Component field, String css) {
        inout.getPanel().add(field, css);
    }

    protected MaskItem makeChoiceItem(XmlToTableOptions inout,
            String columnName, ChoiceFieldOptions cfo) {
        // An unknown column gives an EmptyMaskItem over the data model, so layout continues
        // without a bound field.
        int col = inout.getDataModel().findColumn(columnName);
        if (col == -1) {
            return new EmptyMaskItem(inout.getDataModel());
        }
        // The field gets its options, model column, multiple mode and the table mode; SELECT mode
        // also switches it into select mode.
        ChoiceField choiceField = new ChoiceField();
        choiceField.setOptions(cfo);
        choiceField.setModel(inout.getDataModel(), col);
        choiceField.setMultiple();
        choiceField.setMod(inout.getTableMode());
        if (inout.getTableMode() == DataPanel.Mode.SELECT) {
            choiceField.setSelectMode(true);
        }
        
        // The mask item wraps the field before the field's own build step runs.
        MaskItem maskItem = SimpleCnfMask.buildMaskItem(inout.getTableMode(), inout.getDataModel(), col, choiceField, inout.isAllNew(), inout.getModified(), inout.getDialogPanel());
        choiceField.build();
        return maskItem;
    }

    /**
     * Bundles the values readConfiguration collects for ChoiceFieldOptions.
     */
    private record ChoiceConfiguration(int hgap, int vgap, String valueCss, String fieldCss, String choiceMask) {}
}
