/*
 * Represents a nested table (a submask) inside a form being built, kept as raw XML. Two spec
 * strings are held: xmlSpecToShow, changed by setSpec and refreshConstraints, and xmlSpecToStore,
 * changed only by saveSpec and written out unchanged by rdToXml. Before each parse, xmlToRd
 * removes the entries this node added on its previous parse. It then parses with fresh options
 * that share the mask item and link item lists, and records the new index range. open shows the
 * submask in a modal dialog one level deeper; once the dialog closes, it parses the stored spec
 * again and resets the shown spec to it.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JDialog;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.model.ViewModel;

final class RdInnerTableNode extends SimpleRdTableNode implements CnfBase {
    private static final Logger logger = LoggerFactory.getLogger(RdInnerTableNode.class);

    private static final String DEFAULT_SPEC = "<table>%s<cols>60.0 60.0</cols><rows>60.0 60.0</rows></table>";

    private String xmlSpecToShow;

    private String xmlSpecToStore;

    private String css;

    /**
     * first and last bound the half-open range of entries this node added to the mask item list on
     * its last parse; firstLink and lastLink do the same for the link item list.
     */
    private int first;

    private int last;

    private int firstLink;

    private int lastLink;

    /**
     * Level given at construction; open builds its panel at this level plus one, while getLevel is
     * derived from myBase instead.
     */
    private final int localRdInnerTableNodeMyLevel;

    RdInnerTableNode(XmlToRdOptions inout, CnfBase myBase, String sxml, ViewModel itemModel, int myLevel) {
        super(inout, myBase, itemModel, myLevel);
        super.type = 17;
        xmlSpecToShow = sxml;
        xmlSpecToStore = sxml;
        this.localRdInnerTableNodeMyLevel = myLevel;

    }

    /**
     * Creates a submask with two 60.0 columns and two 60.0 rows, placed at the constraints' first
     * column and row. It parses that spec and opens its editing dialog at once, so the call blocks
     * until the dialog is closed.
     */
    static RdInnerTableNode makeDefaultNode(CnfBase myBase, TableLayoutConstraints tlc, XmlToRdOptions inout, int newXtLevel) throws IOException {
        String xcss = "<css>"+tlc.col1+","+tlc.row1+",f,f</css>";
        String sxml = DEFAULT_SPEC.formatted(xcss);
        XmlInReader xml = new XmlInReader(new StringReader(sxml));
        RdInnerTableNode rditn = new RdInnerTableNode(inout, myBase, sxml, inout.getItemModel(), newXtLevel);
        rditn.xmlToRd(xml, inout);
        rditn.open(inout);
        return rditn;
    }

    @Override
    protected final void saveCss(String css_) {
        css = css_;
    }

    @Override
    public final String getSpec() {
        return xmlSpecToShow;
    }

    @Override
    public final void setSpec(String spec) {
        xmlSpecToShow = spec;
    }

    @Override
    public final void saveSpec(String spec) {
        // Unlike setSpec, this also changes the spec that rdToXml writes.
        setSpec(spec);
        xmlSpecToStore = spec;
    }

    @Override
    public void rdToXml(XmlOutWriter xml, String parentType, RdToXmlOptions inout) throws IOException {
        getItemRow(false);
        xml.putRawContents(xmlSpecToStore);
    }

    @Override
    public void xmlToRd(XmlInReader xml, XmlToRdOptions inout) throws IOException {
        // remove itemlist-entries of actual entries of this submask
        for (int i = last - 1; i >= first; i--) {
            // Removing from the highest index down keeps the remaining indexes valid: with first 5
            // and last 8, entries 7, 6 and 5 are removed in that order.
            inout.getMaskItemList().remove(i);
        }
        // New entries are appended from here, so the current size is where this node's range
        // starts.
        first = inout.getMaskItemList().size();

        // The link list is only touched when it already has entries, so an empty list leaves
        // firstLink and lastLink unchanged.
        if (!inout.getLinkItemList().isEmpty()) {
            for (int i = lastLink - 1; i >= firstLink; i--) {
                inout.getLinkItemList().remove(i);
            }
            firstLink = inout.getLinkItemList().size();
        }

        // The nested table gets its own copy of the defaults, so settings read inside it leave the
        // outer defaults as they are.
        Defaults newDefaults = inout.getDefaults().clone();
        XmlToRdOptions options = new XmlToRdOptions(newDefaults,
                inout.getTableMode(), inout.getViewPanel(), inout.getDataModel(), inout.getContext());
        options.setAllNew(inout.isAllNew());
        options.setModified(inout.getModified());
        options.setDialogPanel(inout.getDialogPanel());
        options.setMaskItemList(inout.getMaskItemList());
        options.setLinkItemList(inout.getLinkItemList());
        options.setItemPanel(inout.getItemPanel());
        super.xmlToTable(xml, options);

        panel = options.getPanel();
        // The submask panel is placed in the outer layout held by this.options, not in the layout
        // of the fresh options used for parsing.
        myRdItemPanel = ((RdTableLayout) this.options.getTableLayout()).add(this, css, false);
        myRdItemPanel.setMarked(false);
        // Entries appended during parsing, from first up to this size, are the ones removed on the
        // next parse.
        last = inout.getMaskItemList().size();

        if (!inout.getLinkItemList().isEmpty()) {
            lastLink = inout.getLinkItemList().size();
        }
    }

    @Override
    protected void fillItemModel(XmlToTableOptions inout, int gapX, int gapY, Color backcolor, Border border)
            throws IOException {
        int itemRow = getItemRow(false);
        // The saved css is written into this item's row before the superclass fills the remaining
        // item columns.
        writeCss(css, myItemModel, itemRow);
        super.fillItemModel(inout, gapX, gapY, backcolor, border);
    }

    /**
     * opens the tablepanel as subpanel
     */
    void open(XmlToRdOptions inout) throws IOException {
        // The dialog is modal, so setVisible below blocks until it is closed.
        JDialog dialog = new JDialog(Global.getMainFrame(), true);
        dialog.setTitle("MaskBuilder Submask :  " + getLevel());
        Defaults def = inout.getDefaults().clone();
        RdPanel panel = new RdPanel(dialog, inout.getViewPanel(), this, def, localRdInnerTableNodeMyLevel + 1);
	panel.setCss(css);
	panel.build();
        dialog.getContentPane().add(panel);
        dialog.setPreferredSize(FormUtilities.createDialogDefaultDimension());
        dialog.pack();
	Utilities.centerDialogToReference(dialog,panel);
        dialog.setVisible(true);
	// After the dialog closes, the stored spec is parsed again and the shown spec is reset to it,
	// so edits that were shown but not saved are dropped.
	XmlInReader xml1 = new XmlInReader(new StringReader(xmlSpecToStore));
	xmlToRd(xml1, inout);
	setSpec(xmlSpecToStore);
    }

    @Override
    public String getViewName() {
        return myBase.getViewName();
    }

    @Override
    public String getWhereTerm() {
        return myBase.getWhereTerm();
    }

    @Override
    public int getLevel() {
        return myBase.getLevel() + 1;
    }

    void refreshConstraints() {
        TableLayoutConstraints layoutConstraints = options.getTableLayout().getConstraints(myRdItemPanel);
        String constraintString = RdTableLayout.constraintsToString(layoutConstraints);
        try {
            // Rewrites the constraints inside the shown spec to match the panel's current
            // position; if that fails, the old spec stays and the exception is only logged.
            xmlSpecToShow = CopyPaste.buildConstraints(xmlSpecToShow, null, constraintString);
        } catch (IOException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
        }
    	css = getCss();
    }

    String getCss() {
        TableLayoutConstraints layoutConstraints = options.getTableLayout().getConstraints(myRdItemPanel);
        return RdTableLayout.constraintsToString(layoutConstraints);
    }

}
