/*
 * Opens a modal mask-builder dialog for the table sub-mask selected in a view panel's general
 * configuration pane, then writes the edited spec back into the matching XCNF_TAB row. open finds
 * the pane and selected sub-tab, refreshes the tab model, and locates the chosen sub-mask by name
 * and type. It then wraps the other sub-masks' XML around that sub-mask's parameter slot, held in
 * myPraefix and myPostfix, and shows an RdPanel built with this object. saveSpec splices a spec
 * into that slot, stores it in PANE_PARAMS and commits. The pane is rebuilt after the dialog
 * closes only if that commit succeeded and cleared cancelled.
 */
package xcnf.core.view.form.builder;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.DbiException;
import xcnf.core.parser.XmlInReader;
import xcnf.core.util.ClassLoaderUtils;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.form.pane.GeneralCnfMaskPane;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.form.pane.TableMaskPane;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.XTabbedPane;
import xcnf.core.view.query.Condition;

/**
 * Opens the mask builder for the selected table mask and stores the edited spec in the tab model.
 */
public final class ConfigureMask implements CnfBase {

    /**
     * Used only by getTabName to log a markup parse failure that is otherwise ignored.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigureMask.class);
    private ViewPanel myViewPanel;
    /**
     * Generated on the first open and reused by later calls, each of which refreshes it for the
     * current view and pane.
     */
    private ViewModel myTabModel;
    private String mySpec;
    /**
     * Dip and other text wrapped in their tags by open, or null when the pane has none.
     */
    private String myDip;
    private String myOther;
    /**
     * XML written before the chosen sub-mask's parameters, ending with an open "<p>" tag;
     * myPostfix closes it and holds the later sub-masks.
     */
    private String myPraefix;
    private String myPostfix;
    /**
     * Full text last written to PANE_PARAMS by saveSpec; open passes it to the pane's rebuild.
     */
    private String myParams;
    /**
     * Set to true just before the dialog is shown and cleared only by a successful commit in
     * saveSpec.
     */
    private boolean cancelled;

    @Override
    public String getViewName() {
        final ViewDesc vd = myViewPanel.getViewDesc();
        return vd.getViewName();
    }

    @Override
    public String getWhereTerm() {
        // With no rows, a condition that matches nothing.
        if (myViewPanel.getViewModel().getRowCount() == 0) {
            return "1=0";
        }
        // With no selected row, the first row is used.
        int mrow = ViewPanels.selectedModelRowOf(myViewPanel);
        if (mrow == -1) {
            mrow = 0;
        }
        return makeIdWhere(myViewPanel.getViewModel(), mrow);
    }

    /**
     * Builds a parenthesised conjunction over the key columns, for example "(T.ID=" plus the store
     * value of the ID cell plus ")". Each value is rendered by the column's getStoreValueFor. A
     * model without key indices yields an empty string.
     */
    private static String makeIdWhere(final ViewModel vm, final int mrow) {
        final int[] kcis = vm.getKeyIndizes();
        if ((kcis == null) || (kcis.length == 0)) {
            return "";
        }
        final AbstractColumnDesc[] cds = vm.getAllColumnDescs();
        final StringBuilder result = new StringBuilder();
        result.append('(');
        for (int i = 0; i < kcis.length; i++) {
            final AbstractColumnDesc cd = cds[kcis[i]];
            // The database column name takes precedence over the display column name.
            final String colname = (cd.dbColumn == null) ? cd.getColumnName() : cd.dbColumn;
            final String colpraefix = (cd.getTableSyn() == null) ? "" : cd.getTableSyn() + ".";
            if (i != 0) {
                result.append(" and ");
            }
            result.append(colpraefix).append(colname).append('=');
            final Object o = vm.getValueAt(mrow, kcis[i]);
            result.append(cd.getStoreValueFor(o));
        }
        result.append(')');
        return result.toString();
    }

    @Override
    public String getSpec() {
        return mySpec;
    }

    /**
     * The stored text is the dip line, then the other line, then the prefix, the trimmed spec and
     * the postfix. For example, with dip "<dip>a</dip>" and no other, it is "<dip>a</dip>\n"
     * followed by the prefix, spec and postfix. If the save fails, the error is reported and
     * cancelled stays true, so open will not rebuild the pane.
     */
    @Override
    public void saveSpec(String sp) {
        mySpec = sp;
        myParams = (myDip != null) ? myDip + '\n' : "";
        if (myOther != null) {
            myParams += myOther + '\n';
        }
        myParams += myPraefix + sp.trim() + myPostfix;
        //store parameters
        ViewModels.setValueAt(myTabModel, myParams, 0, "PANE_PARAMS");
        //and store the whole thing
        try {
            // The row is stored first, then confirmed, then committed; cancelled is cleared only
            // after all three succeed.
            myTabModel.store();
            myTabModel.confirm();
            myTabModel.commit();
            cancelled = false;
        } catch (DbiException exc) {
            Global.err(myTabModel.getViewContext(), "can't save tab model", exc);
        }
    }

    @Override
    public void setSpec(String sp) {
        mySpec = sp;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    /**
     * Collects the mask context from the view panel and returns early, without a dialog, if there
     * is no GeneralCnfMaskPane, it has no sub-masks, or no table sub-mask matches the selected
     * sub-tab.
     */
    public void open(ViewPanel vp) throws IOException {
        myViewPanel = vp;
        final String viewName = vp.getViewDesc().getViewName();
        String masknamerepitv = null;
        // Stays as the literal text "null" when no sub-tab is selected, so the name match below
        // finds no ordinary sub-mask.
        String maskspec = "null";
        GeneralCnfMaskPane gcmp = null;
        XTabbedPane xtp = vp.getHorizontalTabbedPane();
        int subindex = -1;
        if (xtp.hasTabs()) {
            int index = xtp.getSelectedIndex();
            if (index >= 0) {
                masknamerepitv = xtp.getTitleAt(index);
                // Tab titles may carry markup; getTabName reduces them to their text content.
                masknamerepitv = getTabName(masknamerepitv);
                final MaskPane mp = xtp.getMaskPaneAt(index);
                if (mp instanceof GeneralCnfMaskPane) {
                    gcmp = (GeneralCnfMaskPane) mp;
                    final Object tpo = gcmp.getComponent();
                    if (tpo instanceof JTabbedPane) {
                        final JTabbedPane tp = (JTabbedPane) tpo;
                        subindex = tp.getSelectedIndex();
                        if (subindex >= 0) {
                            maskspec = tp.getTitleAt(subindex);
                            maskspec = getTabName(maskspec);
                        }
                    }
                }
            }
        } else {
            // Without horizontal tabs, a single blank is used as the pane name in the XCNF_TAB
            // query.
            masknamerepitv = " ";
            final MaskPane mp = xtp.getMaskPane();
            if (mp instanceof GeneralCnfMaskPane) {
                gcmp = (GeneralCnfMaskPane) mp;
                final Object tpo = gcmp.getComponent();
                if (tpo instanceof JTabbedPane) {
                    final JTabbedPane tp = (JTabbedPane) tpo;
                    subindex = tp.getSelectedIndex();
                    if (subindex >= 0) {
                        maskspec = tp.getTitleAt(subindex);
                        maskspec = getTabName(maskspec);
                    }
                }
            }
        }
        if (myTabModel == null) {
            final ViewContext vc = myViewPanel.getViewContext();
            // The XCNF_TAB model is generated with its sort column cleared.
            myTabModel = ViewModelGenerators.generateViewModel(vc, "XCNF_TAB", true, (vix, desc) -> desc.setSortColumn(null));
        }
        // Loads the rows for this view and pane that have FILTER_VALUE 1. saveSpec always writes
        // row 0 of the result.
        myTabModel.refresh(Condition.of("T.VIEW_NAME=? and T.MASK_PANE=? and T.FILTER_VALUE=1", viewName, masknamerepitv));
        // The tab model is refreshed even when there is no configurable pane.
        if (gcmp == null) {
            return;
        }
        myDip = gcmp.getDip();
        if (myDip != null) {
            myDip = "<dip>" + myDip + "</dip>";
        }
        myOther = gcmp.getOther();
        if (myOther != null) {
            myOther = "<other>" + myOther + "</other>";
        }
        final List<String> names = gcmp.getNames();
        final int size = names.size();
        if (size == 0) {
            return;
        }
        final List<String> types = gcmp.getTypes();
        final String s = maskspec;
        // Picks the first sub-mask whose name equals the selected sub-tab and whose type, after
        // legacy class names are mapped, is TableMaskPane. For example, with names [A, B], a
        // TableMaskPane type at index 1 and B selected, found is 1.
        final int found = IntStream.range(0, size)
                .filter(i -> names.get(i).equals(s) && TableMaskPane.class.getName().equals(ClassLoaderUtils.mapLegacyClassNameToDesiredClassName(types.get(i))))
                .findFirst()
                .orElse(-1);
        if (found == -1) {
            return;
        }
        final List<String> pars = gcmp.getParams();
        final StringBuilder praefix = new StringBuilder();
        // Sub-masks before the chosen one are written out in full, keeping their order. For found
        // = 1, the prefix is A's n, t and p block followed by B's name, its type and an open
        // "<p>".
        for (int j = 0; j < found; j++) {
            submaskToXml(praefix, names.get(j), types.get(j), pars.get(j));
        }
        praefix.append("<n>").append(names.get(found).trim()).append("</n>\n");
        praefix.append("<t>").append(types.get(found).trim()).append("</t>\n");
        praefix.append("<p>\n");
        myPraefix = praefix.toString();
        final StringBuilder postfix = new StringBuilder();
        // Closes the chosen sub-mask's parameter block, then appends every later sub-mask
        // unchanged.
        postfix.append("\n</p>\n");
        for (int j = found + 1; j < size; j++) {
            submaskToXml(postfix, names.get(j), types.get(j), pars.get(j));
        }
        myPostfix = postfix.toString();
        //we are prepared
        final JDialog jd = new JDialog(Global.getMainFrame(), true);
        jd.setTitle("Maskbuilder");
        //prepare the RdPanel in which everything is happening
        mySpec = pars.get(found);
        RdPanel rdp = new RdPanel(jd, myViewPanel, this, null, 0);
        rdp.build();
        //give it to dialog
        jd.getContentPane().add(rdp);
        jd.setPreferredSize(FormUtilities.createDialogDefaultDimension());
        jd.pack();
        Utilities.centerDialogToReference(jd, myViewPanel.getComponent());
        // Set before showing, so closing the dialog without a successful save leaves the pane
        // untouched.
        cancelled = true;
        jd.setVisible(true);
        jd.dispose();
        if (!cancelled) {
            // Rebuilds the pane from the saved parameters and refills it with the selected rows.
            gcmp.rebuild(myViewPanel, myParams);
            final int[] sel = ViewPanels.selectedModelRowsOf(myViewPanel);
            gcmp.fill(sel, MaskPane.FillReason.LOAD_PANE);
            // Restores the sub-tab that was selected when the builder was opened.
            if ((subindex != -1) && (gcmp.getComponent() instanceof JTabbedPane)) {
                //set subpane back
                JTabbedPane jtp = (JTabbedPane) gcmp.getComponent();
                jtp.setSelectedIndex(subindex);
            }
        }
    }

    /**
     * Appends one sub-mask as n, t and p elements, each trimmed, with the p content on its own
     * lines.
     */
    private static void submaskToXml(final StringBuilder sb, final String na, final String ta, final String pa) {
        sb.append("<n>").append(na.trim()).append("</n>\n");
        sb.append("<t>").append(ta.trim()).append("</t>\n");
        sb.append("<p>\n").append(pa.trim()).append("\n</p>\n");
    }

    /**
     * Reads tags until one has non-empty contents and returns that text. It returns the input
     * unchanged when no such content is found or reading fails.
     */
    private static String getTabName(final String contents) {
        try (Reader srdr = new StringReader(contents)) {
            XmlInReader xr = new XmlInReader(srdr);
            xr.getTag();
            String nm = xr.getContents();
            while (nm.isEmpty() && (xr.getTag() != null)) {
                nm = xr.getContents();
            }
            if (nm.isEmpty()) {
                return contents;
            }
            return nm;
        } catch (IOException ioexcp) {
            Loggers.logIgnoredThrowable(logger, ioexcp);
            return contents;
        }
    }
}
