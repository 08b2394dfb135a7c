/*
 * Represents one panel item of a form layout in both directions. It reads a panel element into a
 * Swing panel placed in an RdTableLayout, keeps a matching row in the item ViewModel, and writes
 * that row back out as a pi element. The row is found again through the NR value captured when it
 * was inserted, so getItemRow runs before each use of itemRow. update pushes background and border
 * changes flagged in the model onto the live panel and clears the flags. The static helpers work
 * on the shared PANEL defaults row: they detect changes, test for set values and write those
 * values as XML.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import com.google.common.base.MoreObjects;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdPanelNode extends XtPanelNode implements RdTableNode {
    /**
     * True when the PANEL defaults panel reports a modified border or background; DefaultsHelper
     * runs the check with this predicate.
     */
    static boolean defaultUpdated(ViewPanel itemPanel) {
        return DefaultsHelper.defaultUpdated(itemPanel, "PANEL",
                (m, r) -> RdBorder.isBorderModified(m, r)
                || RdColor.tBgIsColorModified(m, r));
    }
    
    private final XmlToRdOptions options;
    private final ViewModel itemModel;
    /**
     * Model row of this item, -1 until insertIntoItemModel adds one; getItemRow refreshes it from
     * itemNr.
     */
    private int itemRow = -1;
    /**
     * NR value read from the new row, used later to locate that row again.
     */
    private Object itemNr;
    private RdItemPanel rdItemPanel;
    private JPanel panel;

    RdPanelNode(XmlToRdOptions options) {
        this.options = options;
        itemModel = this.options.getItemModel();
    }

    /**
     * Builds the XML for a fresh panel item at a grid cell; for column 2 and row 3 it returns
     * <pi><css>2,3,f,f</css></pi>.
     */
    static String makeDefaultXml(int column, int row) {
        return "<" + PANEL_ITEM + ">" +
                "<" + CSS + ">" + column + "," + row + ",f,f</" + CSS + ">" +
                "</" + PANEL_ITEM + ">";
    }


    static boolean hasDefaults(ViewModel m, int r) {
        return RdBorder.hasDefaultBorder(m, r, "T_BORDER_TYPE")
                || RdColor.tBgHasDefaultColor(m, r);
    }

    /**
     * Writes the panel defaults, taken from row 0 of the PANEL tab's model, as one pi element that
     * holds only the border and background parts that are set. Nothing is written when that model
     * has no rows or neither part is set.
     */
    static void defaultsToXml(XmlOutWriter writer, RdToXmlOptions inout)
            throws IOException {
        ViewPanel itemPanel = inout.getItemPanel();
        TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
        ViewModel m = tvp.getPanelByName("PANEL").getViewModel();
        if (m.getRowCount() == 0) {return;}
        int r = 0;
        if (hasDefaults(m, r)) {
            writer.putSTag(PANEL_ITEM);
            writer.newline();
            if (RdBorder.hasDefaultBorder(m, r, "T_BORDER_TYPE")) {
                RdBorder.borderToXml(
                        writer, inout, m, r, RdBorder.BorderBaseType.T, true);
            }
            if (RdColor.tBgHasDefaultColor(m, r)) {
                RdColor.tBgColorToXml(writer, m, r);
            }
            writer.putETag(PANEL_ITEM);
        }
    }

    @Override
    public final XmlToRdOptions getOptions() {
        return options;
    }

    @Override
    public final ViewModel getItemModel() {
        return itemModel;
    }

    @Override
    public final JPanel getComponent() {
        return panel;
    }

    @Override
    public Component getLabel() {
        // Panel items have no separate label component.
        return null;
    }

    @Override
    public void rdToXml(
            XmlOutWriter writer, String ignore, RdToXmlOptions inout)
                    throws IOException {
        // Refreshes itemRow from itemNr before anything reads the model.
        getItemRow(false);
        // Nothing is written before addPanel has built the panel, or when inout does not accept
        // this node.
        if (panel == null || !inout.addTableNode(this)) {return;}
        writer.putSTag(PANEL_ITEM);
        writer.newline();
        // The css text comes from the layout's current constraints for the item panel, so
        // positions changed in the layout are saved.
        TableLayoutConstraints tlc =
                inout.getTableLayout().getConstraints(rdItemPanel);
        writer.writeXml(CSS, RdTableLayout.constraintsToString(tlc));
        getItemRow(false);
        RdBorder.borderToXml(
                writer, inout, itemModel, itemRow, RdBorder.BorderBaseType.T, true);
        RdColor.tBgColorToXml(writer, itemModel, itemRow);
        writer.putETag(PANEL_ITEM);
    }

    @Override
    public void xmlToRd(XmlInReader reader, XmlToRdOptions inout) throws IOException {
        xmlToTable(reader, inout);
    }

    @Override
    protected void addPanel(XmlToTableOptions inout, JPanel newPanel, String css) {
        // Keeps the built panel and registers this node with the table layout, which must be an
        // RdTableLayout. The item panel it returns is what rdToXml later uses to look up
        // constraints.
        this.panel = newPanel;
        rdItemPanel = ((RdTableLayout)inout.getTableLayout()).add(this, css, false);
    }

    @Override
    public void setRdItemPanel(RdItemPanel rdItemPanel, boolean label) {
        this.rdItemPanel = rdItemPanel;
    }

    @Override
    protected void insertIntoItemModel(JPanel newPanel, Color pbg,
            Border border, String css, XmlToTableOptions inout) {
        // Adds a row for this item and captures its NR so getItemRow can locate the row later.
        itemRow = itemModel.insertRow();
        itemNr = ViewModels.getValueAt(itemModel, itemRow, "NR");
        ViewModels.setValueAt(itemModel, 16, itemRow, "TYPE");
        SimpleRdTableNode.writeCss(css, itemModel, itemRow);

        // Background and border reach the model only when they are not the same instance as the
        // panel defaults, so default items carry no explicit values.
        Color defaultPbg = DefaultsHelper.getColor(
                inout.getDefaults(), Defaults::getPanelBackground);
        if (pbg != defaultPbg) {
            RdColor.tBgColorToModel(pbg, itemModel, itemRow);
        }

        Border defaultBorder = DefaultsHelper.getBorder(
                inout.getDefaults(), Defaults::getPanelBorder);
        if (border != defaultBorder) {
            RdBorder.borderToModel(border, itemModel, itemRow, RdBorder.BorderBaseType.T);
        }
        
        // Selects the new row when the model is shown in a view panel.
        ViewPanel viewPanel = itemModel.getViewPanel();
        if (viewPanel != null) {
            ViewPanels.selectModelRowOf(viewPanel, itemRow);
        }
    }

    @Override
    public int getItemRow(boolean label) {
        // Resolves the current row from the cached row and NR through SimpleRdTableNode, and
        // caches the result.
        itemRow = SimpleRdTableNode.getItemRowFor(itemModel, itemRow, itemNr);
        return itemRow;
    }

    @Override
    public void update() {
        // Applies only the parts flagged as modified, then resets each flag so the next update
        // skips them; the panel must already exist.
        getItemRow(false);
        if (RdColor.tBgIsColorModified(itemModel, itemRow)) {
            Color pbg = RdColor.tBgModelToColor(itemModel, itemRow);
            // A missing model color falls back to the panel default, and a missing default or an
            // RdNullColor falls back to the system background.
            if (pbg == null) {
                pbg = DefaultsHelper.getColor(
                        options.getDefaults(), Defaults::getPanelBackground);
            }
            panel.setBackground(pbg == null || pbg instanceof RdNullColor
                    ? Defaults.SYSTEM_DEFAULT_BG : pbg);
            RdColor.tBgResetColorModified(itemModel, itemRow);
        }
        if (RdBorder.isBorderModified(itemModel, itemRow)) {
            Border border = RdBorder.modelToBorder(
                    itemModel, itemRow, true, RdBorder.BorderBaseType.T);
            // A missing model border falls back to the panel default; RdNoBorder becomes null so
            // the panel shows no border at all.
            if (border == null) {
                border = DefaultsHelper.getBorder(
                        options.getDefaults(), Defaults::getPanelBorder);
            }
            if (border instanceof RdNoBorder) {
                border = null;
            }
            panel.setBorder(border);
            RdBorder.resetBorderModified(itemModel, itemRow);
        }
    }

    @Override
    public String getName() {
        return "panelItem";
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("options", options)
                .toString();
    }
}
