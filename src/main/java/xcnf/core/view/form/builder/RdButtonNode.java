/*
 * Keeps one button of a table-layout form in step with a row of the item model, in both
 * directions. Reading XML goes through the inherited xmlToTable, which calls addButton to place
 * the button and insertIntoItemModel to create and fill its row. rdToXml writes that row back out
 * as a b element, and update pushes edited columns onto the live button, then clears their
 * modified flags. The row index is looked up again through getItemRow before each use, with the
 * saved NR value as the key. The static helpers do the same work for row 0 of the BUTTON panel,
 * which holds the button defaults.
 */
package xcnf.core.view.form.builder;

import com.google.common.base.Strings;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.swing.XJButton;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdButtonNode extends XtButtonNode implements RdTableNode {
    RdButtonNode(final XmlToRdOptions options) {
        myOptions = options;
        myItemModel = options.getItemModel();
        myTableMode = options.getTableMode();
    }

    /**
     * Stripped from the button text before it is stored, so the model keeps the plain caption.
     */
    private static final String ERROR_SUFFIX = " ***err***";

    private final XmlToRdOptions myOptions;
    private final ViewModel myItemModel;
    /**
     * Row of this button in myItemModel; it stays -1 until insertIntoItemModel runs and is
     * refreshed by getItemRow.
     */
    private int myItemRow = -1;
    /**
     * NR value of the row, read when the row is inserted, and passed to getItemRowFor to find the
     * row again.
     */
    private Object myItemNr;
    private RdItemPanel myRdItemPanel;
    private JButton myButton;
    private final DataPanel.Mode myTableMode;

    /**
     * Builds the XML for a new button at a given cell; for example, column 2 and row 3 give a css
     * of "2,3,f,f", the DefaultButtonAction class name and the text "Button".
     */
    static String makeDefaultXml(final int column, final int row) {
        return "<b>" + "<css>" + column + "," + row + ",f,f</css>" + "<a>"
                + DefaultButtonAction.class.getName() + "</a>"
                + "<text>Button</text>"
                + "</b>";
    }

    /**
     * True as soon as one group is set in the row: the background colour, the foreground colour,
     * the L_FNAME font or a non-null B_BIG. A colour counts as set under hasDefaultColor's rules,
     * which include the -1 marker.
     */
    static boolean hasDefaults(final ViewModel model, final int row) {
        if (RdColor.tBgHasDefaultColor(model, row)) return true;
        if (RdColor.lFgHasDefaultColor(model, row)) return true;
        if (RdFont.hasDefaultFont(model, row, "L_FNAME")) return true;
        return null != ViewModels.getValueAt(model, row, "B_BIG");
    }

    static void defaultsToXml(final XmlOutWriter writer, final RdToXmlOptions inout) throws IOException {
        final ViewPanel itemPanel = inout.getItemPanel();
        final TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
        final ViewModel buttonModel = tvp.getPanelByName("BUTTON").getViewModel();

        // With no defaults row there is nothing to write, so no empty b element is emitted.
        if (buttonModel.getRowCount() == 0) return;

        final int row = 0;

        // The enclosing b element is written only when at least one default is present, and each
        // part inside it is written only when that part is set.
        if (hasDefaults(buttonModel, row)) {
            writer.putSTag("b"); writer.newline();
            if (RdColor.tBgHasDefaultColor(buttonModel, row)) RdColor.tBgColorToXml(writer, buttonModel, row);
            if (RdColor.lFgHasDefaultColor(buttonModel, row)) RdColor.lFgColorToXml(writer, buttonModel, row);
            // The font is written relative to the parent's border font, found through
            // DefaultsHelper.
            final Font parentFont = DefaultsHelper.getParentFont(inout.getDefaults(), Defaults::getBorderFont);
            if (RdFont.hasDefaultFont(buttonModel, row, "L_FNAME")) RdFont.fontToXml(writer, "font", buttonModel, row, "L_FNAME", parentFont);
            final Object value = ViewModels.getValueAt(buttonModel, row, "B_BIG");
            if (value != null) {
                writer.writeXml("big", Objects.toString(value));
            }
            writer.putETag("b");
        }
    }

    /**
     * Reports whether the BUTTON defaults row has been edited, judged by the modified flags of the
     * colour, font and B_BIG columns.
     */
    static boolean defaultUpdated(final ViewPanel itemPanel) {
        return DefaultsHelper.defaultUpdated(
                itemPanel,
                "BUTTON",
                (itemModel, itemRow) ->
                        RdColor.tBgIsColorModified(itemModel, itemRow) ||
                        RdColor.lFgIsColorModified(itemModel, itemRow) ||
                        RdFont.isFontModified(itemModel, itemRow, "L_FNAME") ||
                        ViewModels.isModified(itemModel, itemRow, "B_BIG"));

    }

    @Override
    public void rdToXml(final XmlOutWriter writer, final String css, final RdToXmlOptions inout) throws IOException {
        // Refreshes myItemRow before any column is read, because the cached index may no longer
        // point at this button's row.
        getItemRow(false);
        if (myButton == null) return;
        // When addTableNode refuses this node, nothing is written for it.
        if (!inout.addTableNode(this)) return;
        writer.putSTag("b"); writer.newline();
        // The css comes from the layout's current constraints rather than the stored column, so a
        // move made in the layout is what gets saved.
        final TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myRdItemPanel);
        writer.writeXml("css", RdTableLayout.constraintsToString(tlc));

        final String bCl = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
        writer.writeXml("a", bCl);
        final String text = ViewModels.getValueAt(myItemModel, myItemRow, "L_TEXT", String.class);
        if (text != null) writer.writeXml("text", text);
        final Object iNr = ViewModels.getValueAt(myItemModel, myItemRow, "I_NR");
        if (iNr != null) writer.writeXml("nr", iNr.toString());

        getItemRow(false);
        // Each colour is written only if all three of its channels are non-null; see
        // RdColor.colorToXml.
        RdColor.tBgColorToXml(writer, myItemModel, myItemRow);
        RdColor.lFgColorToXml(writer, myItemModel, myItemRow);

        // The font is compared against the default border font, or a non-null substitute for it,
        // so only the differences are written.
        final Font font = RdFont.getNnFont(DefaultsHelper.getFont(inout.getDefaults(), Defaults::getBorderFont));
        RdFont.fontToXml(writer, "font", myItemModel, myItemRow, "L_FNAME", font);

        final Integer borderBig = ViewModels.getValueAt(myItemModel, myItemRow, "B_BIG", Integer.class);
        if (borderBig != null) writer.writeXml("big", "" + borderBig);

        writer.putETag("b");
    }

    @Override
    public void xmlToRd(final XmlInReader reader, final XmlToRdOptions inout) throws IOException {
        xmlToTable(reader, inout);
    }

    @Override
    protected void addButton(final XmlToTableOptions inout, final JButton button, final String css) {
        myButton = button;
        myRdItemPanel = ((RdTableLayout)inout.getTableLayout()).add(this, css, false);
    }

    @Override
    public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
        myRdItemPanel = newPanel;
    }

    @Override
    protected void insertIntoItemModel(final String actionType, final JButton button, final Color background, final Color foreground, final Font font, final Object imageNr, final Integer borderBig, final String css, final XmlToTableOptions inout) throws IOException {
        // A fresh row is created, and its NR is saved at once so that getItemRow can find the row
        // again later.
        myItemRow = myItemModel.insertRow();
        myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
        ViewModels.setValueAt(myItemModel, 4, myItemRow, "TYPE");
        SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);

        String bCl = actionType;
        // With no explicit type, B_CL becomes "<action class name> <params>", and only for an
        // AbstractButtonAction whose params are non-empty. In every other case B_CL stays null.
        if (bCl == null) { // Derive the class spec from the button's own action.
            final Action buttonAction = button.getAction();
            final Class<?> cls = buttonAction.getClass();
            if (AbstractButtonAction.class.isAssignableFrom(cls)) {
                final String params = ((AbstractButtonAction)buttonAction).getParams();
                if (params != null && !params.isEmpty()) {
                    bCl = cls.getName() + " " + params;
                }
            }
        }
        ViewModels.silentSetValue(myItemModel, bCl, myItemRow, "B_CL");
        String text = button.getText();
        // For example, "Save ***err***" is stored as "Save", while a null text passes through as
        // null.
        if (Strings.nullToEmpty(text).endsWith(ERROR_SUFFIX)) text = text.substring(0, text.length() - ERROR_SUFFIX.length());
        ViewModels.silentSetValue(myItemModel, text, myItemRow, "L_TEXT");
        try {
            // A SQLException from the image lookup is rethrown as an IOException, to match this
            // method's signature.
            RdImageNode.setImageIntoModel(imageNr, myItemModel, myItemRow, inout.getContext());
        } catch (final SQLException exc) {
            throw new IOException(exc);
        }

        Color dbg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getBorderBackground);
        // Values equal to the defaults are left unset, so the row keeps following the defaults if
        // they change; the same holds for the foreground, the font and B_BIG below.
        if (!Objects.equals(background, dbg)) RdColor.tBgColorToModel(background, myItemModel, myItemRow);

        Color dfg = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getBorderForeground);
        if (!Objects.equals(foreground, dfg)) RdColor.lFgColorToModel(foreground, myItemModel, myItemRow);

        Font dFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getBorderFont);
        if (!Objects.equals(font, dFont)) RdFont.fontToModel(font, myItemModel, myItemRow, "L_FNAME", RdFont.getNnFont(dFont));

        if (!Objects.equals(borderBig, inout.getDefaults().getBorderBig())) {
            ViewModels.silentSetValue(myItemModel, borderBig, myItemRow, "B_BIG");
        }

        final ViewPanel viewPanel = myItemModel.getViewPanel();
        // Selects the new row in the view panel when the model is bound to one.
        if (viewPanel != null) ViewPanels.selectModelRowOf(viewPanel, myItemRow);
    }

    @Override
    public Component getLabel() {
        return null;
    }

    @Override
    public JButton getComponent() {
        return myButton;
    }

    @Override
    public ViewModel getItemModel() {
        return myItemModel;
    }

    /**
     * The label flag is ignored; a button has no separate label row.
     */
    @Override
    public int getItemRow(final boolean label) {
        myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
        return myItemRow;
    }

    /**
     * Rebuilds the button from B_CL, L_TEXT and the image named by I_NR. When the data model is a
     * ViewModel with a panel, setAction installs the action, text and icon; otherwise only the
     * text is set.
     */
    private void updateButton() throws IOException {
        final Object iNr = ViewModels.getValueAt(myItemModel, myItemRow, "I_NR");
        ImageIcon icon = null;
        if (iNr != null) {
            try {
                final Image image = RdImageNode.getImage(iNr, myOptions.getContext());
                icon = new ImageIcon(image);
            } catch (final SQLException exc) {
                throw new IOException(exc);
            }
        }
        final String actionType = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
        final String text = ViewModels.getValueAt(myItemModel, myItemRow, "L_TEXT", String.class);
        if (myOptions.getDataModel() instanceof final ViewModel viewModel && viewModel.getViewPanel() != null) {
            setAction(actionType, myButton, text, icon, viewModel.getViewPanel(), myTableMode);
        } else {
            myButton.setText(text);
        }

        // Both flags are cleared together, because a single rebuild applies both columns.
        ViewModels.setModified(myItemModel, myItemRow, "B_CL", false);
        ViewModels.setModified(myItemModel, myItemRow, "L_TEXT", false);
    }

    /**
     * The colour comes from the row, then from the default border background, then from
     * SYSTEM_DEFAULT_BG when there is still none or it is the RdNullColor marker.
     */
    private void updateBackground() {
        Color color = RdColor.tBgModelToColor(myItemModel, myItemRow);
        if (color == null) color = DefaultsHelper.getColor(myOptions.getDefaults(), Defaults::getBorderBackground);
        if (color == null || color instanceof RdNullColor) color = Defaults.SYSTEM_DEFAULT_BG;
        myButton.setBackground(color);
        RdColor.tBgResetColorModified(myItemModel, myItemRow);
    }

    /**
     * The colour comes from the row, then from the default border foreground, then from
     * SYSTEM_DEFAULT_FG; unlike the background, only null falls through.
     */
    private void updateForeground() {
        Color color = RdColor.lFgModelToColor(myItemModel, myItemRow);
        if (color == null) color = DefaultsHelper.getColor(myOptions.getDefaults(), Defaults::getBorderForeground);
        myButton.setForeground(color == null ? Defaults.SYSTEM_DEFAULT_FG : color);
        RdColor.lFgResetColorModified(myItemModel, myItemRow);
    }

    @Override
    public void update() throws IOException {
        getItemRow(false);

        // A change to either B_CL or L_TEXT triggers a single rebuild through updateButton.
        if (ViewModels.isModified(myItemModel, myItemRow, "B_CL"))
            updateButton();
        else if (ViewModels.isModified(myItemModel, myItemRow, "L_TEXT"))
            updateButton();

        // An empty B_BIG falls back to the default border big value. The margin is copied from a
        // fresh XJButton sized to that width.
        if (ViewModels.isModified(myItemModel, myItemRow, "B_BIG")) {
            final Integer borderBig = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "B_BIG", Integer.class)
                    .orElse(myOptions.getDefaults().getBorderBig());
            myButton.setMargin(new XJButton().width(borderBig).getMargin());
            ViewModels.setModified(myItemModel, myItemRow, "B_BIG", false);
        }

        if (RdColor.tBgIsColorModified(myItemModel, myItemRow)) updateBackground();

        if (RdColor.lFgIsColorModified(myItemModel, myItemRow)) updateForeground();

        if (RdFont.isFontModified(myItemModel, myItemRow, "L_FNAME")) {
            // The model font is resolved against a non-null default, and SYSTEM_DEFAULT_FONT is
            // used if that still yields null.
            final Font nFont = RdFont.getNnFont(DefaultsHelper.getFont(myOptions.getDefaults(), Defaults::getBorderFont));
            final Font font = RdFont.modelToFont(myItemModel, myItemRow, "L_FNAME", nFont);
            myButton.setFont(font == null ? Defaults.SYSTEM_DEFAULT_FONT : font);
            RdFont.resetFontModified(myItemModel, myItemRow, "L_FNAME");
        }
    }

    @Override
    public String getName() {
        // Reads the live button's text, so myButton has to be set before this is called.
        return "buttonItem: " + myButton.getText();
    }

    @Override
    public XmlToRdOptions getOptions() {
        return myOptions;
    }
}
