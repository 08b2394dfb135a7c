/*
 * Builds a composite configuration mask from an XML parameter string. parseParams splits the
 * string into named groups, and each group holds one or more panes with an optional title, class
 * name and parameters of their own. deferredBuild creates one DataPanel per pane, stacks the panes
 * of a group, and shows each group that yields a panel as a tab, or as one component for a single
 * group named "null". The get...Panel entry points choose the mode before building, and myPanelMap
 * ties panes to tabs for tab switches, models and red marking. Rows given to fill are remembered,
 * so detail panes in hidden tabs are filled when their tab is selected, and lifecycle calls are
 * passed on to the collected detail panes.
 */
package xcnf.core.view.form.pane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.context.ViewContexts;
import xcnf.core.parser.XmlIn;
import xcnf.core.swing.XJTabbedPane;
import xcnf.core.util.Utilities;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.TmpLinkSelectPane;
import xcnf.core.view.select.XFocusPolicy;
import xcnf.core.view.table.DataModel;

public class GeneralCnfMaskPane extends SimpleMaskPane implements DataPanel {

    /**
     * Raw contents of the optional dip tag; a non-empty value also switches the filter type to
     * DIP_FILTER while parsing.
     */
    private String myDip;
    /**
     * Raw contents of the optional other tag, only stored and returned by getOther.
     */
    private String myOther;
    /**
     * One entry per group, used as its tab title; a single entry equal to "null" turns tabs off.
     */
    private final List<String> myNames = new ArrayList<>();
    /**
     * Pane count per group, kept as the text of the count tag or "1" when that tag is absent, and
     * parsed again in deferredBuild.
     */
    private final List<String> myCounts = new ArrayList<>();
    /**
     * Per-pane lists, flat over all groups in order: counts "2" and "1" give three entries each,
     * indices 0 and 1 for the first group and 2 for the second. An absent title or type is stored
     * as "".
     */
    private final List<String> myTitles = new ArrayList<>();
    private final List<String> myTypes = new ArrayList<>();
    private final List<String> myParams = new ArrayList<>();
    /**
     * Detail panes gathered while building: children that are LinkPanes plus the detail panes each
     * NORMAL-mode child reports. Most lifecycle methods below forward to these.
     */
    private final List<DataPanel> myLinkPanes = new ArrayList<>();
    /**
     * Select panes reported by children built in SELECT mode.
     */
    private final List<SelectPanel> mySelectPanes = new ArrayList<>();
    /**
     * Rows and reason of the last fill that reached link panes, replayed by handleStateChange when
     * a tab becomes visible.
     */
    private int[] myLastRows = new int[0];
    private MaskPane.FillReason lastFillReason = MaskPane.FillReason.UNDEFINED;
    /**
     * One child per pane, indexed like myTypes and myParams.
     */
    private DataPanel[] myDataPanels = new DataPanel[0];
    /**
     * Pane index to tab index, or -1 for a group that got no tab; without tabs it keeps the group
     * index 0.
     */
    private int[] myPanelMap;
    /**
     * Created by the first deferredBuild that uses tabs and reused until rebuild sets it back to
     * null.
     */
    private XJTabbedPane myTabbedPane;
    private Component mySingleP; // Einzelne Komponente, wenn keine Tabs verwendet werden
    /**
     * Build mode chosen by the get...Panel entry point and read by the switch in deferredBuild.
     */
    private DataPanel.Mode myType = DataPanel.Mode.NORMAL;
    /**
     * Passed to every child built in MEDIT mode; myModified holds a copy of the caller's array.
     */
    private boolean myAllNew;
    private boolean[] myModified = new boolean[0];
    private SelectDialogPanel myDialogPanel;
    /**
     * Receives the built layout; setContainer only affects builds that follow it.
     */
    private JPanel myContainer = getMaskPanel();// Panel der Maskenlemente
    /**
     * Whether each tab title is currently red, so checkSetTabColor only calls setForegroundAt on a
     * change; sized by group count, which is at least the tab count.
     */
    private boolean[] red;


    /**
     * Returns a copy, so callers cannot replace children in this pane's array.
     */
    public final DataPanel[] getDataPanel() {
        return myDataPanels.clone();
    }

    public final String getDip() {
        return myDip;
    }

    public final String getOther() {
        return myOther;
    }

    public final List<String> getNames() {
        // Unmodifiable copy, so a later parse does not change a list already handed out.
        return List.copyOf(myNames);
    }

    public final List<String> getTypes() {
        return List.copyOf(myTypes);
    }

    public final List<String> getParams() {
        return List.copyOf(myParams);
    }

    @Override
    public final List<DataPanel> getDataPanels() {
        // A containing pane built in NORMAL mode adds these panes to its own detail list.
        return List.copyOf(myLinkPanes);
    }

    @Override
    public final List<SelectPanel> getSelectPanel() {
        return List.copyOf(mySelectPanes);
    }

    @Override
    public final AbstractCmdPanel getCmdPanel() {
        return myCmdPanel;
    }

    @Override
    public final void setContainer(JPanel container) {
        // Must be called before building, because deferredBuild lays the mask out into this panel.
        myContainer = container;
    }

    @Override
    public final JPanel getEditPanel(String params, DataModel model, List<MaskItem> maskItemList) {
        myType = Mode.NORMAL;
        return buildContainer(params, model);
    }

    @Override
    public final JPanel getMEditPanel(String params, DataModel model, List<MaskItem> maskItemList, boolean allNew, boolean[] modified) {
        // The flags are stored before building because deferredBuild hands them to each child.
        myType = Mode.MEDIT;
        myAllNew = allNew;
        myModified = modified.clone();
        return buildContainer(params, model);
    }

    @Override
    public final JPanel getSelectPanel(String params, DataModel model, List<MaskItem> maskItemList, SelectDialogPanel dialogPanel) {
        myType = Mode.SELECT;
        // Kept for deferredBuild, which passes it to each child's getSelectPanel.
        myDialogPanel = dialogPanel;
        return buildContainer(params, model);
    }

    private JPanel buildContainer(String params, DataModel model) {
        // Parses and builds at once; the panel returned is myContainer as filled by deferredBuild.
        parseParams(params, model);
        deferredBuild(0, null);
        return myContainer;
    }

    @Override
    public final MaskItem[] getMaskItem() {
        return myMaskItems.clone();
    }

    @Override
    public final void parseParams(String params, DataModel dataModel) {
        this.dataModel = dataModel;
        // The lists are cleared before the null check, so null params leave no groups while myDip
        // and myOther keep their previous values.
        myNames.clear();
        myCounts.clear();
        myTitles.clear();
        myTypes.clear();
        myParams.clear();
        if (params == null) {
            return;
        }
        XmlIn xmlIn = new XmlIn(params);
        try {
            myDip = null;
            myOther = null;
            // dip and other may come first in any order and may repeat; the loop stops at the
            // first tag that is neither.
            boolean keepOn = true;
            while (xmlIn.hasMore() && keepOn) {
                keepOn = false;
                if (xmlIn.checkStartTag("dip")) {
                    myDip = xmlIn.readContents();
                    // An empty dip leaves the filter type as it was.
                    if (!myDip.isEmpty()) {
                        filterType = SimpleMaskPane.FilterType.DIP_FILTER;
                        parseDipFilter(myDip, 0, false);
                    }
                    if (xmlIn.nextEndTag() == null) {
                        throw newIllegalArgumentException("dip not closed", params);
                    }
                    keepOn = true;
                } else if (xmlIn.checkStartTag("other")) {
                    myOther = xmlIn.readContents();
                    if (xmlIn.nextEndTag() == null) {
                        throw newIllegalArgumentException("other not closed", params);
                    }
                    keepOn = true;
                }
            }
            // Each group is a name, an optional count, then count pane entries of optional title,
            // optional t and a required p. For example, n A, count 2, p, t, p gives one name,
            // count "2", titles ["", ""], types ["", the t text] and two params.
            while (xmlIn.hasMore()) {
                if (!xmlIn.checkStartTag("n")) {
                    throw newIllegalArgumentException("name expected", params);
                }
                myNames.add(xmlIn.readContents());
                if (xmlIn.nextEndTag() == null) {
                    throw newIllegalArgumentException("name not closed", params);
                }
                int count = 1;
                if (xmlIn.checkStartTag("count")) {
                    String contents = xmlIn.readContents();
                    // A non-numeric count throws NumberFormatException, which is an
                    // IllegalArgumentException and so reaches the catch below.
                    count = Integer.parseInt(contents);
                    myCounts.add(contents);
                    if (xmlIn.nextEndTag() == null) {
                        throw newIllegalArgumentException("count not closed", params);
                    }
                } else {
                    myCounts.add("1");
                }
                for (int i = 0; i < count; i++) {
                    if (xmlIn.checkStartTag("title")) {
                        myTitles.add(xmlIn.readContents());
                        if (xmlIn.nextEndTag() == null) {
                            throw newIllegalArgumentException("title not closed", params);
                        }
                    } else {
                        myTitles.add("");
                    }
                    if (xmlIn.checkStartTag("t")) {
                        myTypes.add(xmlIn.readContents());
                        if (xmlIn.nextEndTag() == null) {
                            throw newIllegalArgumentException("type not closed", params);
                        }
                    } else {
                        myTypes.add("");
                    }
                    if (!xmlIn.checkStartTag("p")) {
                        throw newIllegalArgumentException("params expected", params);
                    }
                    // The p contents are read with readXmlContents and later given to that pane's
                    // child as its params.
                    myParams.add(xmlIn.readXmlContents("p"));
                }
                // An s tag ends parsing: its contents are read but not stored, and anything after
                // it is not parsed.
                if (xmlIn.checkStartTag("s")) {
                    xmlIn.readContents();
                    if (xmlIn.nextEndTag() == null) {
                        throw newIllegalArgumentException("super params not closed", params);
                    }
                    return;
                }
            }
        } catch (IllegalArgumentException failure) {
            // A format error is reported, and emptying the name, count, type and param lists makes
            // deferredBuild create no panes.
            Global.err(dataModel.getViewContext(), "xml-parsing-error", failure);
            myNames.clear();
            myCounts.clear();
            myTypes.clear();
            myParams.clear();
        }
    }


    private static IllegalArgumentException newIllegalArgumentException(String errMsg, String params) {
        // The full params text is attached so the reported error shows what failed to parse.
        return new IllegalArgumentException("xml-parsing-error: invalid format: " + errMsg + " in " + params);
    }

    @Override
    public final void build(String name, int displayColumns, ViewPanel viewPanel) {
        // Aufbau erfolgt in deferredBuild
    }

    @Override
    public final void deferredBuild(int displayColumns, ViewPanel viewPanel) {
        // Number of groups; each may become a tab.
        int size = myNames.size();
        boolean tabs = true;
        if (size == 1) {// Einseitiger Editor
            String name = myNames.get(0);
            if ("null".equals(name)) {
                tabs = false;
            }
        }
        int dpCount = 0; // Anzahl der angelegten Panels !!!
        int tabCount = 0; // Anzahl der angelegten Tabs
        int typesSize = myTypes.size();
        // Arrays are sized by pane count, not group count.
        myDataPanels = new DataPanel[typesSize];
        myPanelMap = new int[typesSize];// Tab-Index je DataPanel
        red = new boolean[size];// speichert Rot-Markierung der Tabs
        List<MaskItem> maskItems = new ArrayList<>();
        if (myTabbedPane == null && tabs) {// Wenn tabs=false, dann stattdessen einzelne Komponente
            myTabbedPane = new XJTabbedPane();
            // Every tab change runs handleStateChange, which fills the detail panes that just
            // became visible.
            myTabbedPane.addTabListener(event -> handleStateChange());
        }
        for (int i = 0; i < size; i++) {
            String count = myCounts.get(i);
            int panes = Integer.parseInt(count);
            JPanel vPanel = null;
            // Several panes of one group are stacked vertically in one panel; a single pane is
            // used directly.
            if (panes > 1) {
                vPanel = new JPanel(new VerticalFlowLayout());
            }
            // Only the command panel of the group's last pane is kept after the loop and placed
            // below the group.
            AbstractCmdPanel cmdPanel = null;
            for (int v = 0; v < panes; v++) {
                // dpCount indexes the flat per-pane lists across all groups.
                String type = myTypes.get(dpCount);
                if (type.isEmpty()) {
                    myDataPanels[dpCount] = new SimpleCnfMask();
                } else {
                    try {
                        // The type is created by name through the view context as a DataPanel; a
                        // reflection failure becomes an IllegalStateException and aborts the
                        // build.
                        myDataPanels[dpCount] = ViewContexts.newInstanceOf(dataModel.getViewContext(), type, DataPanel.class);
                        if (myDataPanels[dpCount] instanceof MaskPane maskPane) {
                            maskPane.setViewPanel(myViewPanel);
                        }
                        if (myDataPanels[dpCount] instanceof LinkPane) {
                            myLinkPanes.add(myDataPanels[dpCount]);
                        }
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
                        throw new IllegalStateException(exc);
                    }
                }
                // The mode picks the child's entry point; the shared maskItems list goes to each
                // child and later becomes this pane's mask items.
                JPanel panel = switch (myType) {
                    case NORMAL -> {
                        JPanel editPanel = myDataPanels[dpCount].getEditPanel(myParams.get(dpCount), dataModel, maskItems);
                        List<DataPanel> dataPanels = myDataPanels[dpCount].getDataPanels();
                        myLinkPanes.addAll(dataPanels);
                        yield editPanel;
                    }
                    case MEDIT -> myDataPanels[dpCount].getMEditPanel(myParams.get(dpCount), dataModel, maskItems, myAllNew, myModified);
                    case SELECT -> {
                        JPanel selectPanel = myDataPanels[dpCount].getSelectPanel(myParams.get(dpCount), dataModel, maskItems, myDialogPanel);
                        List<SelectPanel> selectPanes = myDataPanels[dpCount].getSelectPanel();
                        mySelectPanes.addAll(selectPanes);
                        yield selectPanel;
                    }
                };
                cmdPanel = myDataPanels[dpCount].getCmdPanel();

                String title = myTitles.get(dpCount);
                if (panel != null && !title.isEmpty()) {// Border=Title für Maskenpanel
                    panel.setBorder(new TitledBorder(title));
                }
                if (vPanel != null) {
                    if (panel != null) {
                        vPanel.add(panel);// Wenn Panel mit Border=Title==null ==> Kein Eintrag
                    }
                } else {
                    // With a single pane its panel is used directly and may be null, which later
                    // suppresses the tab.
                    vPanel = panel;
                }
                // Provisional group index, overwritten below with the tab index when tabs are
                // used.
                myPanelMap[dpCount] = i;// dpCount->i branchSelect
                dpCount++;
            }
            JComponent singleComponent = null;
            if (vPanel != null) {
                // A TmpLinkSelectPane is shown as it is; other content gets a borderless scroll
                // pane with the settings' scroll step and the mask context menu.
                if (vPanel instanceof TmpLinkSelectPane) {
                    singleComponent = vPanel;
                } else {
                    JScrollPane scrollPane = new JScrollPane(vPanel);
                    // Subclasses choose the horizontal policy through getVs.
                    scrollPane.setHorizontalScrollBarPolicy(getVs());
                    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setBorder(BorderFactory.createEmptyBorder());
                    scrollPane.getVerticalScrollBar().setUnitIncrement(XCNFSettings.getInstance().getScrollBarUnitIncrement());
                    scrollPane.addMouseListener(new MaskPaneContextMenuMouseListener(myViewPanel));
                    singleComponent = scrollPane;
                }
                singleComponent.setFocusTraversalPolicy(new XFocusPolicy());
            }
            if (cmdPanel != null) {// Kommandopanel unterhalb der Maske
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(singleComponent, BorderLayout.CENTER);
                cmdPanel.init();
                panel.add(cmdPanel, BorderLayout.SOUTH);
                singleComponent = panel;
            }
            if (tabs) {
                // A name whose panes produced no panel gets no tab, so its panes are mapped to -1
                // and the others to the index of the tab actually added.
                int tabIndex = -1;
                if (vPanel != null) {
                    myTabbedPane.add(myNames.get(i), singleComponent);
                    tabIndex = tabCount++;
                }
                // The group's panes are indices dpCount - panes to dpCount - 1; groups A (2
                // panes), B (1 pane, null panel) and C (1 pane) give the map [0, 0, -1, 1].
                for (int p = dpCount - panes; p < dpCount; p++) {
                    myPanelMap[p] = tabIndex;
                }
            } else if (vPanel != null) {
                // Without tabs there is exactly one group, so this runs once.
                mySingleP = singleComponent;
            } else {
                // An empty placeholder keeps the container's center from being left unset.
                mySingleP = new JPanel();
            }
        }
        myContainer.setLayout(new BorderLayout());
        Component pane = tabs ? myTabbedPane : mySingleP;
        myContainer.add(pane, BorderLayout.CENTER);
        // This pane's own command panel from the superclass, below all tabs.
        if (myCmdPanel != null) {
            myContainer.add(myCmdPanel, BorderLayout.SOUTH);
        }
        // Mask items of all children become the mask items of this pane.
        setMaskItems(maskItems.toArray(MaskItem[]::new));
        // Clearing toBeBuild stops getDetailPanel and getFocusPanel from building again.
        toBeBuild = false;

        // Link panes are connected only after every child exists.
        connectDetailPanels();
    }

    protected int getVs() {
        // Horizontal scrollbar policy for every group's scroll pane; overriding it changes all
        // groups at once.
        return JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
    }

    /**
     * Baut die Maske mit neuen Maskenparametern neu auf.
     *
     * @param viewPanel ViewPanel
     * @param params    Maskenparameter
     */
    public final void rebuild(ViewPanel viewPanel, String params) {
        // Clearing the tab pane and the lists makes deferredBuild start fresh instead of appending
        // to the old layout.
        myTabbedPane = null;
        mySingleP = null;
        myLinkPanes.clear();
        mySelectPanes.clear();
        myContainer.removeAll();
        // The view panel's model is used as the data model for the new parse.
        parseParams(params, viewPanel.getViewModel());
        deferredBuild(0, viewPanel);
        myContainer.invalidate();
        myContainer.repaint();
        // The frame is found from myViewPanel, and pack resizes it to the new content.
        JInternalFrame frame = Utilities.getParentJInternalFrame(myViewPanel.getComponent());
        frame.invalidate();
        frame.pack();
        frame.repaint();
    }

    private void handleStateChange() {
        try {
            int selIndex = myTabbedPane.getSelectedIndex();
            // -1 means no tab is selected, so there is nothing to fill.
            if (selIndex == -1) {
                return;
            }
            // Laufende Bearbeitung beenden
            if (!EditorControl.stopEditing()) {
                // When the edit cannot be stopped, the new tab stays unfilled; the finally block
                // still runs.
                return;
            }
            // Panes of the selected tab are found through myPanelMap; each link pane there, and
            // the detail panes it reports, are filled with the rows remembered by fill.
            for (int i = 0; i < myPanelMap.length; i++) {
                DataPanel dataPanel = myDataPanels[i];
                if (myPanelMap[i] == selIndex && dataPanel != null) {
                    if (dataPanel instanceof LinkPane linkPane) {
                        if (shallFillLinkPane(linkPane)) {
                            linkPane.fill(myLastRows, lastFillReason);
                        }
                    }
                    // Auch Details von diesem Panel füllen
                    dataPanel.getDataPanels()
                            .stream()
                            .map(LinkPane.class::cast)
                            .filter(this::shallFillLinkPane)
                            .forEach(linkPane -> linkPane.fill(myLastRows, lastFillReason));
                }
            }
        } finally {
            // Runs on every exit, including the early returns above.
            Cursors.setCursor(0, getMaskPanel(), false);
        }
    }

    @Override
    public void fill(int[] rows, FillReason fillReason) {
        // Any reason other than UNDEFINED counts as a changed selection.
        boolean selectionChanged = fillReason != FillReason.UNDEFINED;
        // Exactly one row fills this mask; zero or several rows clear it.
        if (rows.length == 1) {
            fill(rows[0], selectionChanged, false);
        } else {
            clear();
        }
        // Without detail panes the rows are not remembered.
        if (myLinkPanes.isEmpty()) {
            return;
        }
        // Kept so that detail panes skipped here can be filled when their tab is selected.
        myLastRows = rows.clone();
        lastFillReason = fillReason;
        for (DataPanel dataPanel : myLinkPanes) {
            if (dataPanel instanceof LinkPane linkPane) {
                // Only embedded link panes in the visible tab are filled now; the rest wait for
                // handleStateChange.
                if (shallFillLinkPane(linkPane)) {
                    linkPane.fill(rows, fillReason);
                }
            } else if (dataPanel instanceof MaskPane maskPane) {
                // Other mask panes are filled whatever tab they are in.
                maskPane.fill(rows, fillReason);
            }
        }
    }

    /**
     * Prüft, ob das LinkPane befüllt werden soll: nur wenn es eingebettet ist und im gewählten Tab liegt.
     *
     * @param linkPane linkPane
     * @return true=ok
     */
    private boolean shallFillLinkPane(LinkPane linkPane) {
        if (linkPane.getEmbeddedViewPanel(true) == null) {
            return false;// LazyFill
        }
        // Without tabs every pane counts as visible; otherwise the pane must lie inside the
        // selected tab's component.
        if (myTabbedPane == null) {
            return true;
        }
        return SwingUtilities.isDescendingFrom(linkPane.getMaskPanel(), myTabbedPane.getSelectedComponent());
    }

    @Override
    public final void checkSetTabColor() {
        if (myTabbedPane == null) {
            return;
        }
        for (int i = 0; i < myDataPanels.length; i++) {
            // Panes of groups without a tab have no title to color.
            if (myPanelMap[i] < 0) {
                continue;
            }
            // A pane reporting isAnyOn turns its tab red; otherwise the default color is restored.
            if (myDataPanels[i].isAnyOn()) {
                if (!red[myPanelMap[i]]) {
                    myTabbedPane.setForegroundAt(myPanelMap[i], Color.red);
                    red[myPanelMap[i]] = true;
                }
            } else {
                if (red[myPanelMap[i]]) {
                    myTabbedPane.setForegroundAt(myPanelMap[i], null);
                    red[myPanelMap[i]] = false;
                }
            }
        }
    }

    @Override
    public final boolean isAnyOn() {
        // True as soon as one child reports isAnyOn; false when there are no children.
        return Arrays.stream(myDataPanels).anyMatch(DataPanel::isAnyOn);
    }

    /**
     * @return Component
     */
    @Override
    public final JComponent getComponent() {
        // Null before building and when the single-group layout without tabs is used.
        return myTabbedPane;
    }

    /**
     * @param model    ViewModel
     * @param tabIndex int
     */
    @Override
    public final void setModel(ViewModel model, int tabIndex) {
        // Only children mapped to tabIndex get the model.
        for (int i = 0; i < myPanelMap.length; i++) {
            if (myPanelMap[i] == tabIndex) {
                myDataPanels[i].setModel(model, tabIndex);
            }
        }
    }

    @Override
    public final boolean showPanel(ViewPanel viewPanel) {
        // This mask is asked first; the first detail pane that shows the panel ends the search.
        if (super.showPanel(viewPanel)) {
            return true;
        }
        for (DataPanel linkPane : myLinkPanes) {
            if (((LinkPane) linkPane).showPanel(viewPanel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final ViewPanel getDetailPanel(String linkName) {
        // Builds lazily so that detail panes exist before the search.
        if (toBeBuild) {
            deferredBuild(0, null);
        }
        for (DataPanel dataPanel : myLinkPanes) {
            if (dataPanel instanceof LinkPane linkPane) {
                // linkName is dereferenced, so it must not be null; null is returned when no link
                // pane matches.
                if (linkName.equals(linkPane.getLinkName())) {
                    return linkPane.getEmbeddedViewPanel(true);
                }
            }
        }
        return null;
    }

    /**
     * Verbindet die eingebetteten Detail-Panels.
     */
    private void connectDetailPanels() {
        for (DataPanel dataPanel : myLinkPanes) {
            if (dataPanel instanceof LinkPane linkPane) {
                // Each link pane is connected with null and -1 once building is done.
                linkPane.connect(null, -1);
            }
        }
    }

    public final ViewPanel getFocusPanel() {
        if (toBeBuild) {
            deferredBuild(0, null);
        }
        for (DataPanel dataPanel : myLinkPanes) {
            if (dataPanel instanceof LinkPane linkPane) {
                // Link panes without an embedded view panel are skipped.
                ViewPanel embeddedViewPanel = linkPane.getEmbeddedViewPanel(true);
                if (embeddedViewPanel == null) {
                    continue;
                }
                // A view panel without a table counts as not focused.
                if (embeddedViewPanel.getOptionalJTable().map(Component::hasFocus).orElse(Boolean.FALSE)) {
                    return embeddedViewPanel;
                }
            }
        }
        return null;
    }

    @Override
    public final void saveSelection() {
        // Only the detail panes save their selection, not this mask.
        doForAllLinkPanes(MaskPane::saveSelection);
    }

    @Override
    public final void restoreSelection() {
        doForAllLinkPanes(MaskPane::restoreSelection);
    }

    @Override
    public final SaveType checkForSave(boolean reload) {
        // A CANCEL from this mask or any detail pane stops at once; otherwise the result is NONE,
        // whatever other value was returned.
        if (super.checkForSave(reload) == SaveType.CANCEL) {
            return SaveType.CANCEL;
        }
        for (DataPanel linkPane : myLinkPanes) {
            if (((MaskPane) linkPane).checkForSave(reload) == SaveType.CANCEL) {
                return SaveType.CANCEL;
            }
        }
        return SaveType.NONE;
    }

    @Override
    public final boolean checkForModification() {
        // True at the first modified mask, checking this mask before the detail panes.
        if (super.checkForModification()) {
            return true;
        }
        for (DataPanel linkPane : myLinkPanes) {
            if (((MaskPane) linkPane).checkForModification()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each detail pane is cast to MaskPane before the action runs.
     */
    private void doForAllLinkPanes(Consumer<MaskPane> consumer) {
        myLinkPanes
                .stream()
                .map(MaskPane.class::cast)
                .forEach(consumer);
    }

    @Override
    public final void save(boolean commit) throws IOException {
        // An IOException from one pane stops the loop, so later panes are not saved.
        for (DataPanel panel : myLinkPanes) {
            ((MaskPane) panel).save(commit);
        }
    }

    @Override
    public final void store() throws IOException {
        // As in save, the first IOException stops the remaining panes.
        for (DataPanel panel : myLinkPanes) {
            ((MaskPane) panel).store();
        }
    }

    @Override
    public final void confirm() {
        doForAllLinkPanes(Viewlet::confirm);
    }

    @Override
    public final void afterCommit() {
        doForAllLinkPanes(Viewlet::afterCommit);
    }

    @Override
    public final void commit() {
        for (DataPanel panel : myLinkPanes) {
            ((MaskPane) panel).commit();
        }
    }

    @Override
    public final void refresh() {
        // This mask refreshes before its detail panes.
        super.refresh();
        doForAllLinkPanes(Viewlet::refresh);
    }

    @Override
    public final void doCommit() {
        doForAllLinkPanes(Viewlet::doCommit);
    }

    @Override
    public final boolean doRefresh(boolean reload) {
        // The first mask reporting true ends the loop, and later detail panes are not refreshed.
        if (super.doRefresh(reload)) {
            return true;
        }
        for (DataPanel panel : myLinkPanes) {
            if (((MaskPane) panel).doRefresh(reload)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void doSaveLayout() {
        super.doSaveLayout();
        doForAllLinkPanes(Viewlet::doSaveLayout);
    }

    @Override
    public final boolean refreshLov(int[] columnIndex, boolean reload) {
        // Same order as doRefresh: this mask first, then detail panes until one returns true.
        if (super.refreshLov(columnIndex, reload)) {
            return true;
        }
        for (DataPanel linkPane : myLinkPanes) {
            if (((MaskPane) linkPane).refreshLov(columnIndex, reload)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean containsColumn(AbstractColumnDesc columnDesc) {
        // Columns are matched by name through the view model's descriptors, and mask items with a
        // negative column are ignored.
        AbstractColumnDesc[] cds = myViewPanel.getViewModel().getAllColumnDescs();
        String columNameToFind = columnDesc.getColumnName();
        return Stream.of(myMaskItems)
                .map(MaskItem::getColumn)
                .filter(column -> column >= 0)
                .map(column -> cds[column].getColumnName())
                .anyMatch(columNameToFind::equals);
    }

    @Override
    public final boolean validate(boolean expandValidationToDetails) {
        // Without expansion this returns true without checking. Otherwise every embedded link pane
        // must validate; non-link entries are skipped, and an empty list gives true.
        return !expandValidationToDetails || myLinkPanes
                .stream()
                .filter(LinkPane.class::isInstance)
                .map(LinkPane.class::cast)
                .filter(linkPane -> linkPane.getEmbeddedViewPanel() != null)
                .allMatch(linkPane -> linkPane.validate(expandValidationToDetails));
    }
}
