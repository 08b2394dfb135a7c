/*
 * Builds and runs a Swing panel of selection-criteria panes for one view. It holds a table pane
 * when the grid model has rows, configured select and mask panes, and one pane per select link.
 * These are shown in a tabbed pane, or directly when only one pane remains. setContext regenerates
 * a criteria view model for a context number and view name. load, save, restore and saveLastValues
 * then fan out to the panes, the shared SimpleSelectModel and the view-description model. Link
 * panes start as TmpLinkSelectPane placeholders and become nested dialog panels on demand.
 * Select-model changes reload the visible pane, recompute the on-state, colour tabs and notify the
 * parent panel.
 */
package xcnf.core.view.select;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.parser.XmlIn;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewNameModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.CnfMaskPane;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.GeneralCnfMaskPane;
import xcnf.core.view.form.pane.LinkPane;
import xcnf.core.view.form.pane.LinkSelectPane;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.form.pane.SelectPanel;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.CnfView;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;

/**
 * Listens to its own tabbed pane for tab switches and to the select model for criteria changes.
 * The build and rebuild helpers keep entry i of mySelectPanes matched to tab i, so both listeners
 * can index the array with the selected tab index.
 */
public final class SimpleSelectDialogPanel extends JPanel implements SelectDialogPanel, ChangeListener, TableModelListener {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SimpleSelectDialogPanel.class);
    /**
     * Suffix added to a tab title when its pane reports type 1; type 2 gets MINUS_TAG instead, and
     * switchTabName swaps one for the other.
     */
    private static final String PLUS_TAG = " + ";
    private static final String MINUS_TAG = " - ";
    private static final String TABLE_TAB_NAME = "Tabelle";
    private static final String MASK_TAB_NAME = "Maske";
    private static final int TABLE_TAB_INDEX = 0;
    private static final int MASK_TAB_INDEX = 1;
    /**
     * Lower bounds for the preferred size, used only when no stored layout is found for the view.
     */
    private static final int MIN_WIDTH = 350;
    private static final int MIN_HEIGHT = 250;
    /**
     * Shared by every instance; when set, setContext reads criteria under the modified view name
     * and doSave writes them under it.
     */
    public static ViewNameModifier viewNameModifier;
    private SimpleSelectModel mySelectModel;
    private SelectPanel[] mySelectPanes;
    /**
     * Centre component: a JTabbedPane, the component of the single select pane, or an empty JPanel
     * when there is no pane to show.
     */
    private Component myComp;
    private MouseAdapter myMouseListener;
    private final String myViewName;
    private final ViewModel myModel;
    private final CnfView myCnfView;
    private final CnfView myCnfSelect;
    ViewPanel myViewPanel;
    /**
     * -1 means no context has been set; save and savePanels then write nothing.
     */
    private long myContext;
    /**
     * Stays null until setContext receives a context different from the current one; load and the
     * save paths use it without a null check.
     */
    private CriteriaSaveModel criteriaSaveModel;
    private boolean myModified;
    /**
     * Cached result of update: true when any pane reports an active criterion.
     */
    private boolean isOn;
    private final SelectDialogPanel myParent;
    /**
     * 1 when a table pane occupies index 0, else 0; every other pane index is offset by it.
     */
    private int startTabs;
    /**
     * One option item per column of myVdm, created only for the bottom panel, so it stays null for
     * linked panels.
     */
    private MaskItem[] maskItems;
    private ViewDescModel myVdm;
    private final boolean isLinked;
    private JPanel myBottomPanel;
    private boolean myEditable;
    private boolean layoutExist;
    /**
     * Tab selected at the previous mouse release, compared by the control-click toggle in the
     * mouse listener.
     */
    private int myPreviousTab;

    /**
     * Stores the collaborators and then builds the whole panel in init; the context stays -1 until
     * setContext is called.
     */
    public SimpleSelectDialogPanel(SimpleViewPanel viewPanel, CnfView cnfView, CnfView cnfSelect, SelectDialogPanel parent, boolean editable, boolean linked, String columns) {
        myContext = -1;
        myViewPanel = viewPanel;
        myModel = viewPanel.getViewModel();
        myViewName = myModel.getViewDesc().getViewName();
        myCnfView = cnfView;
        myCnfSelect = cnfSelect;
        isLinked = linked;
        myEditable = editable;
        myParent = parent;
        // Runs last because buildPanel reads myCnfView, myCnfSelect, myEditable and myParent
        // (through isInHierarchie), which must already be set.
        this.init(columns);
    }

    public final long getContext() {
        return myContext;
    }

    @Override
    public boolean setContext(long context, boolean mustLoad) {
        if (myContext != context) {
            myContext = context;
            String viewName = myViewPanel.getViewName();
            if (viewNameModifier != null) {
                viewName = viewNameModifier.modifyViewName(viewName);
            }
            // Loads the criteria rows for this context and view. For example, context 5 with a
            // modifier turning ORDERS into ORDERS_X reads the rows where CONTEXT_NR=5 and
            // VIEW_NAME=ORDERS_X.
            criteriaSaveModel = (CriteriaSaveModel) ViewModelGenerator.generator(myViewPanel.getViewContext())
                    .viewName("XCNF_SELECT_CRITERIA")
                    .andWhere(Condition.of("CONTEXT_NR=? and VIEW_NAME=?", context, viewName))
                    .generateViewModel();
            // Nested dialog panels of resolved link panes get the same context, but with mustLoad
            // false, because this panel's load reaches them through the panes.
            for (SelectPanel element : mySelectPanes) {
                if (element != null) {
                    SelectDialogPanel dialogPane = element.getDialogPanel();
                    if (dialogPane != null) {
                        dialogPane.setContext(context, false);
                    }
                }
            }
        }
        return mustLoad ? load() : false;
    }

    /**
     * Resolves a placeholder only when resolveTmpPane finds saved criteria for the linked view or
     * below it. If none exist it returns null, the tab keeps its placeholder and the result is
     * false. Otherwise the built panel replaces the tab content, the criteria are loaded, and the
     * title gets the +/- suffix for the pane's type.
     */
    private boolean resolveTmpLinkSelectPane(int paneIndex) {
        JPanel panel = (JPanel) resolveTmpPane(paneIndex, false);
        if (panel == null) {
            return false;
        }
        boolean res = false;
        // Relies on myComp being the tabbed pane, since the resolved panel is put into a tab.
        JTabbedPane tabbedPane = (JTabbedPane) myComp;
        tabbedPane.setComponentAt(paneIndex, panel);
        if (mySelectPanes[paneIndex].load(criteriaSaveModel)) {
            res = true;
        }
        String tabName = tabbedPane.getTitleAt(paneIndex);
        tabName = getTabName(tabName, mySelectPanes[paneIndex].getType());
        tabbedPane.setTitleAt(paneIndex, tabName);
        return res;
    }

    @Override
    public boolean load() {
        mySelectModel.enableEvents(false);
        try {
            boolean res = false;
            for (int i = 0; i < mySelectPanes.length; i++) {
                // Each placeholder gets the current context before the build check, because
                // checkBuild counts criteria rows for myContext.
                if (mySelectPanes[i] instanceof TmpLinkSelectPane) {
                    ((TmpLinkSelectPane) mySelectPanes[i]).setContext(myContext);
                }
                if (mySelectPanes[i] instanceof TmpLinkSelectPane && ((TmpLinkSelectPane) mySelectPanes[i]).isUnbuild()) {
                    res |= resolveTmpLinkSelectPane(i);
                } else {
                    if (mySelectPanes[i].load(criteriaSaveModel)) {
                        res = true;
                    }
                }
            }
            // maskItems is null for linked panels, which have no option fields.
            if (maskItems != null) {
                Arrays.stream(maskItems).forEach(maskItem -> maskItem.loadCriteria(criteriaSaveModel));
                myVdm.resetModified();
            }
            this.update();
            // Marks the loaded state as the unmodified baseline, after update has recomputed the
            // on-state.
            mySelectModel.confirm();
            return res;
        } finally {
            mySelectModel.enableEvents(true);
        }
    }

    /**
     * Writes the given name into the viewName field of every column and selector descriptor of the
     * view model, so saved criteria rows carry it. doSave calls this with the modified name before
     * saving and with the real name after.
     */
    private void updateViewName(String viewNameToSet) {
        Stream.of(myModel.getAllColumnDescs()).forEach(columnDesc -> columnDesc.viewName = viewNameToSet);
        Stream.of(myModel.getAllSelectorDescs()).forEach(selectorDesc -> selectorDesc.viewName = viewNameToSet);
    }

    /**
     * Every pane and option item writes into the criteria model, which is then persisted with
     * save(true); an IOException becomes an IllegalStateException. The descriptors are switched
     * back to the real view name only after a successful save.
     */
    private void doSave() {
        String viewName = viewNameModifier == null ? myViewName : viewNameModifier.modifyViewName(myViewName);
        if (!viewName.equals(myViewName)) {
            updateViewName(viewName);
        }
        for (SelectPanel selectPane : mySelectPanes) {
            selectPane.save(criteriaSaveModel, viewName, myContext);
        }
        if (maskItems != null) {
            for (MaskItem element : maskItems) {
                element.saveCriteria(criteriaSaveModel, myContext);
            }
        }
        try {
            criteriaSaveModel.save(true);
        } catch (IOException exc) {
            throw new IllegalStateException(exc);
        }
        if (!viewName.equals(myViewName)) {
            updateViewName(myViewName);
        }
    }

    @Override
    public void save() {
        if (myContext != -1) {
            doSave();
        }
        mySelectModel.confirm();
        if (myVdm != null) {
            myVdm.confirm();
        }
    }

    @Override
    public void restore() {
        for (SelectPanel selectPane : mySelectPanes) {
            selectPane.restore();
        }
        mySelectModel.restore();
        myVdm.restore();
    }

    @Override
    public void saveLastValues() {
        mySelectModel.saveLastValues();
        myVdm.saveLastValues();
        for (SelectPanel selectPane : mySelectPanes) {
            selectPane.saveLastValues();
        }
    }

    /**
     * Writes the pane and option values into the criteria model under the unmodified view name.
     * Unlike doSave it does not persist the model and does not confirm anything, so the caller has
     * to save the model.
     */
    public void savePanels() {
        if (myContext == -1) {
            return;
        }
        for (SelectPanel selectPane : mySelectPanes) {
            selectPane.save(criteriaSaveModel, myViewName, myContext);
        }
        if (maskItems != null) {
            for (MaskItem element : maskItems) {
                element.saveCriteria(criteriaSaveModel, myContext);
            }
        }
    }

    @Override
    public void select() {
        myViewPanel.saveSelection();
        myViewPanel.clearSelection();
        myViewPanel.select();
        myViewPanel.restoreSelection();
    }

    void addSelect() {
        myViewPanel.addSelect();
    }

    void intersectSelect() {
        myViewPanel.intersectSelect();
    }

    void diffSelect() {
        myViewPanel.diffSelect();
    }

    /**
     * The mouse listener is detached first because myComp may be replaced, and
     * addTabbedPaneListener attaches a fresh one to whatever myComp is at the end. A tabbed pane
     * goes to rebuildTabbedPane. Grid rows with a single non-table pane give a table-plus-mask
     * tabbed pane. Grid rows with an empty panel give a sole table pane. No rows with a sole table
     * pane give an empty panel.
     */
    public void rebuild() {
        removeTabbedPaneListener();
        ViewModel gridModel = myCnfView.getGridModel();
        gridModel.setExpanded(false);
        if (myComp instanceof JTabbedPane) {
            rebuildTabbedPane(gridModel);
        } else if (gridModel.getRowCount() > 0) {
            if (myComp instanceof SelectPanel) {
                if (myComp instanceof TableSelectPane) {
                    mySelectPanes[0] = createTablePane();
                } else {
                    rebuildUnnamedMaskPane();
                }
            } else {
                rebuildEmptyPanel();
            }
        } else if (myComp instanceof TableSelectPane) {
            rebuildTableSelectPane();
        }
        addTabbedPaneListener();
    }

    /**
     * With no grid rows left, the sole table pane is replaced on screen by an empty BorderLayout
     * panel; mySelectPanes is left as it is.
     */
    private void rebuildTableSelectPane() {
        remove(myComp);
        myComp = new JPanel(new BorderLayout());
        add(myComp, BorderLayout.CENTER);
    }

    /**
     * With grid rows, a table tab is inserted at index 0 (startTabs 0) or the existing one is
     * replaced by a fresh table pane. Without rows, an existing table tab is dropped.
     */
    private void rebuildTabbedPane(ViewModel gridModel) {
        if (gridModel.getRowCount() > 0) {
            if (startTabs == 0) {
                extendTabbedPane();
            } else {
                JTabbedPane tabbedPane = (JTabbedPane) myComp;
                mySelectPanes[0] = createTablePane();
                tabbedPane.setComponentAt(0, (Component) mySelectPanes[0]);
            }
        } else if (startTabs != 0) {
            reduceTabbedPane();
        }
    }

    /**
     * Turns a single mask pane into a tabbed pane: [mask] becomes [table, mask] with startTabs 1.
     * The new tabbed pane gets this panel as change listener, as init does for tabbed panes.
     */
    private void rebuildUnnamedMaskPane() {
        SelectPanel[] selectPane = mySelectPanes;
        mySelectPanes = new SelectPanel[]{createTablePane(), selectPane[0]};
        startTabs = 1;
        remove(myComp);
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add("Tabelle", (Component) mySelectPanes[0]);
        tabbedPane.add("Maske", (Component) mySelectPanes[1]);
        tabbedPane.addChangeListener(this);
        myComp = tabbedPane;
        add(myComp, BorderLayout.CENTER);
    }

    /**
     * Replaces the empty panel with a freshly built table pane as the only pane, without tabs.
     */
    private void rebuildEmptyPanel() {
        mySelectPanes = new SelectPanel[1];
        mySelectPanes[0] = this.createTablePane();
        remove(myComp);
        myComp = (Component) mySelectPanes[0];
        add(myComp, BorderLayout.CENTER);
    }

    /**
     * Builds a table pane wired to this dialog and to the shared select model, and reloads it so
     * it shows current values at once.
     */
    private SelectPanel createTablePane() {
        SelectPanel pane = new TableSelectPane(myModel);
        pane.setDialogPanel(this);
        pane.setSelectModel(mySelectModel);
        pane.build();
        pane.reload();
        return pane;
    }

    /**
     * Titles are read before removeAll, which discards them. For example, tabs [A, B] become
     * [Tabelle, A, B], the array grows from 2 to 3 entries, and old entry i moves to i+1.
     */
    private void extendTabbedPane() {
        JTabbedPane tabbedPane = (JTabbedPane) myComp;
        SelectPanel[] selectPane = mySelectPanes;
        String[] name = new String[selectPane.length];
        for (int i = 0; i < selectPane.length; i++) {
            name[i] = tabbedPane.getTitleAt(i);
        }
        mySelectPanes = new SelectPanel[selectPane.length + 1];
        tabbedPane.removeAll();
        mySelectPanes[0] = createTablePane();
        tabbedPane.add("Tabelle", (Component) mySelectPanes[0]);
        for (int i = 1; i < mySelectPanes.length; i++) {
            mySelectPanes[i] = selectPane[i - 1];
            tabbedPane.add(name[i - 1], (Component) mySelectPanes[i]);
        }
        startTabs = 1;
    }

    /**
     * Drops the table pane at index 0 and shifts the rest down: [Tabelle, A, B] becomes [A, B]. If
     * only one tab titled Maske remains, the tabbed pane is discarded and that pane is shown
     * directly, so [Tabelle, Maske] ends as the bare mask pane.
     */
    private void reduceTabbedPane() {
        removeTabbedPaneListener();
        JTabbedPane tabbedPane = (JTabbedPane) myComp;
        SelectPanel[] selectPane = mySelectPanes;
        String[] name = new String[selectPane.length - 1];
        for (int i = 1; i < selectPane.length; i++) {
            name[i - 1] = tabbedPane.getTitleAt(i);
        }
        mySelectPanes = new SelectPanel[selectPane.length - 1];
        tabbedPane.removeAll();
        for (int i = 0; i < mySelectPanes.length; i++) {
            mySelectPanes[i] = selectPane[i + 1];
        }
        if (name.length == 1 && "Maske".equals(name[0])) {
            tabbedPane.removeChangeListener(this);
            remove(tabbedPane);
            myComp = (Component) mySelectPanes[0];
            add(myComp, BorderLayout.CENTER);
        } else {
            for (int i = 0; i < mySelectPanes.length; i++) {
                tabbedPane.add(name[i], (Component) mySelectPanes[i]);
            }
        }
        startTabs = 0;
        addTabbedPaneListener();
    }

    /**
     * The view-description model and the select model are created before buildPanel because every
     * pane receives mySelectModel while it is built. Only unlinked panels get the bottom option
     * panel, which also creates maskItems. The change listener is added after buildPanel, so its
     * initial setSelectedIndex does not trigger stateChanged.
     */
    private void init(String columns) {
        setLayout(new BorderLayout());
        myVdm = new ViewDescModel(myViewPanel.getViewDesc(), this);
        myVdm.init();
        mySelectModel = new SimpleSelectModel(myViewPanel.getViewModel());
        mySelectModel.setEditable(myEditable);
        mySelectModel.addTableModelListener(this);
        myComp = columns != null ? buildPanel(columns) : buildPanel();
        addTabbedPaneListener();
        add(myComp, BorderLayout.CENTER);
        if (!isLinked) {
            myBottomPanel = new JPanel(new BorderLayout());
            myBottomPanel.setFocusCycleRoot(true);
            myBottomPanel.setFocusTraversalPolicy(new XFocusPolicy());
            myBottomPanel.add(this.makeGridbagPane(), BorderLayout.NORTH);
            add(myBottomPanel, BorderLayout.SOUTH);
        }
        // The preferred size comes from the stored layout, or from the view's own size with the
        // minimum bounds.
        int[] layout = this.getDialogLayout();
        setPreferredSize(new Dimension(layout[0], layout[1]));
        if (myComp instanceof JTabbedPane) {
            ((JTabbedPane) myComp).addChangeListener(this);
        }
        this.update();
        // Showing the first tab sets the fields' initial modifiers; that is no change by the user.
        mySelectModel.confirm();
    }

    /**
     * Removes one existing +/- suffix and appends the suffix for the given type. For example,
     * "Orders + " with type 2 gives "Orders - ", type 0 gives "Orders", and a null name is treated
     * as empty.
     */
    private static String getTabName(String name, int type) {
        String s;
        String tabName = Strings.nullToEmpty(name);
        if (tabName.endsWith(PLUS_TAG)) {
            tabName = tabName.substring(0, tabName.length() - PLUS_TAG.length());
        } else if (tabName.endsWith(MINUS_TAG)) {
            tabName = tabName.substring(0, tabName.length() - MINUS_TAG.length());
        }
        switch (type) {
            case 1 -> s = tabName + PLUS_TAG;
            case 2 -> s = tabName + MINUS_TAG;
            default -> s = tabName;
        }
        return s;
    }

    /**
     * Swaps the suffix: "A + " becomes "A - " and "A - " becomes "A + ". A title without a suffix
     * is returned unchanged; the name must not be null.
     */
    private static String switchTabName(String name) {
        if (name.endsWith(PLUS_TAG)) {
            return name.substring(0, name.length() - PLUS_TAG.length()) + MINUS_TAG;
        }
        if (name.endsWith(MINUS_TAG)) {
            return name.substring(0, name.length() - MINUS_TAG.length()) + PLUS_TAG;
        }
        return name;
    }

    /**
     * Reads the stored "select" parameter for the view. Ordering by profile number descending and
     * taking the first row prefers the layout profile's row over profile 0 when that profile
     * number is above 0. The value must hold a w element followed by an h element, each with an
     * integer. A ParseException is logged at debug level and leads to the fallback; an
     * SQLException is rethrown as an IllegalStateException.
     */
    private int[] getDialogLayout() {
        ViewDesc viewDesc = myViewPanel.getViewDesc();
        try {
            final String sql = "select coalesce(value,'*')"
                    + "from xcnf_parameter where profile_nr in (?,0) and view_name=? and context='0' and name='select' "
                    + "order by profile_nr desc fetch first row only";
            ViewContext ctx = myViewPanel.getViewContext();
            String xml = SqlExecutor.selectOptionalValue(ctx, sql, String.class, ViewContexts.getLayoutProfileFor(ctx), viewDesc.getViewName()).orElse(null);
            // Records whether a stored layout was found; a parse failure later resets it to false.
            layoutExist = (xml != null);
            if (layoutExist) {
                XmlIn xmlIn = new XmlIn(xml);
                int width;
                int height;
                String tag = xmlIn.nextStartTag();
                if (!"w".equals(tag)) {
                    throw new ParseException("unexpected tag: " + tag, xmlIn.getPosition());
                }
                width = Integer.parseInt(xmlIn.readContents());
                xmlIn.nextEndTag();
                tag = xmlIn.nextStartTag();
                if (!"h".equals(tag)) {
                    throw new ParseException("unexpected tag: " + tag, xmlIn.getPosition());
                }
                height = Integer.parseInt(xmlIn.readContents());
                return new int[]{width, height};
            }
        } catch (ParseException exc) {
            logger.debug("", exc);
            layoutExist = false;
        } catch (SQLException exc) {
            throw new IllegalStateException(exc);
        }
        // Fallback size, for example view width 200 and bottom 400 give 350 by 400.
        return new int[]{Math.max(viewDesc.getXWidth(), MIN_WIDTH), Math.max(viewDesc.getYBottom(), MIN_HEIGHT)};
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        try {
            Cursors.setCursor(Cursor.WAIT_CURSOR, this, true);
            JTabbedPane tabbedPane = (JTabbedPane) myComp;
            int tabIndex = tabbedPane.getSelectedIndex();
            // -1 occurs when the tabbed pane has no selection, for example while it is emptied
            // during a rebuild.
            if (tabIndex == -1) {
                return;
            }
            // If the active cell editor cannot stop editing, the new tab is not prepared; the
            // selection itself is not reverted.
            if (!EditorControl.stopEditing()) {
                return;
            }
            if (mySelectPanes[tabIndex] instanceof TmpLinkSelectPane && ((TmpLinkSelectPane) mySelectPanes[tabIndex]).isUnbuild()) {
                tabbedPane.setComponentAt(tabIndex, (JPanel) resolveTmpPane(tabIndex, true));
                if (criteriaSaveModel != null) {
                    mySelectPanes[tabIndex].load(criteriaSaveModel);
                }
            } else {
                mySelectPanes[tabIndex].reload();
                if (mySelectPanes[tabIndex] instanceof GeneralCnfSelectPane) {
                    GeneralCnfSelectPane selectPane = (GeneralCnfSelectPane) mySelectPanes[tabIndex];
                    if (selectPane.getDataPanel() instanceof GeneralCnfMaskPane) {
                        resolveTmpPanes((GeneralCnfMaskPane) selectPane.getDataPanel());
                    }
                }
            }
        } finally {
            Cursors.setCursor(Cursor.DEFAULT_CURSOR, this, false);
        }
    }

    /**
     * Builds every still-unbuilt placeholder inside a GeneralCnfMaskPane and gives each
     * placeholder its new dialog panel.
     */
    private void resolveTmpPanes(GeneralCnfMaskPane maskPane) {
        List<SelectPanel> selectPanes = maskPane.getSelectPanel();
        for (SelectPanel selectPane : selectPanes) {
            if (selectPane instanceof TmpLinkSelectPane && ((TmpLinkSelectPane) selectPane).isUnbuild()) {
                SelectDialogPanel sdp = resolveTmpPane((TmpLinkSelectPane) selectPane, true);
                ((TmpLinkSelectPane) selectPane).rebuild((JPanel) sdp);
            }
        }
    }

    private SelectDialogPanel resolveTmpPane(int tabIndex, boolean mustBuild) {
        TmpLinkSelectPane tmp = (TmpLinkSelectPane) mySelectPanes[tabIndex];
        return this.resolveTmpPane(tmp, mustBuild);
    }

    /**
     * Looks up the link by name and, unless mustBuild is set, builds only when checkBuild finds
     * enabled criteria in the detail view or a linked view below it. It creates an empty detail
     * view panel with this panel as parent and linked set to true, so the nested panel has no
     * bottom options. It wires the result into the placeholder and registers a LinkSelectorDesc in
     * the master model, one per resolution, so the detail's criteria take part in the master's
     * selection.
     */
    private SelectDialogPanel resolveTmpPane(TmpLinkSelectPane tmp, boolean mustBuild) {
        String linkName = tmp.getLinkName();
        LinkDesc linkDesc = LinkDescs.getLinkDesc(myViewPanel, linkName);
        if (!mustBuild && !checkBuild(linkDesc.detailView, myViewPanel.getViewDesc().getViewName())) {
            return null;
        }
        ViewPanel detailViewPanel = myViewPanel.makeEmptyDetailPanel(linkDesc);
        SelectDialogPanel selectDialogPanel = detailViewPanel.getSelectDialogPanel(this, myEditable, true);
        tmp.setPanel(selectDialogPanel);
        tmp.setLinkDesc(linkDesc);
        selectDialogPanel.update();
        ViewModel masterModel = myViewPanel.getViewModel();
        SelectorDesc selectorDesc = new LinkSelectorDesc(masterModel, linkDesc, detailViewPanel.getViewModel());
        masterModel.addLinkSelectorDesc(selectorDesc);
        return selectDialogPanel;
    }

    /**
     * Starts the recursive search with the calling view as the only entry on the path.
     */
    private boolean checkBuild(String viewName, String parentViewName) {
        return checkBuild(viewName, Lists.newArrayList(parentViewName));
    }

    /**
     * Returns true as soon as the view has a criteria row for this context with is_enabled set.
     * Otherwise it searches depth-first through the view's select links. Links to views on the
     * current path or not viewable are skipped, so a cycle such as A to B to A stops at A. The
     * view is pushed before recursing and popped in finally, so sibling branches see only their
     * own path.
     */
    private boolean checkBuild(String viewName, List<String> parents) {
        ViewContext viewContext = myViewPanel.getViewContext();
        try {
            final String sql = "select count(*) from xcnf_select_criteria "
                    + "where view_name=? and context_nr=? and is_enabled is not null";
            Integer count = SqlExecutor.selectSingleValue(viewContext, sql, Integer.class, viewName, myContext);
            if (count > 0) {
                return true;
            }
        } catch (SQLException failure) {
            throw new IllegalStateException(failure);
        }
        ViewDesc viewDesc = myViewPanel.getViewDesc();
        LinkDesc[] linkDescs = viewContext.getInstance(ViewCache.class).makeLinkDescsClone(viewName, viewDesc.getLinkMask(viewContext), viewDesc.getLinkDescModifier());
        if (linkDescs == null || linkDescs.length == 0) {
            return false;
        }
        parents.add(viewName);
        try {
            return Stream.of(linkDescs).anyMatch(
                    linkDesc ->
                            !isInHierarchie(linkDesc.detailView, parents) &&
                                    linkDesc.selectLink &&
                                    checkBuild(linkDesc.detailView, parents)
            );
        } finally {
            parents.remove(viewName);
        }
    }

    /**
     * Counts mask tabs (size), select tabs (selectSize) and select links outside the hierarchy
     * (linkSize). Panes are ordered table, select panes, mask panes, link panes. For example, 3
     * grid rows, 2 mask rows, 1 select row and 2 links give startTabs 1 and six entries: table 0,
     * select 1, masks 2 and 3, links 4 and 5.
     */
    private Component buildPanel() {
        ViewModel viewModel = myCnfView.getTabModel();
        int size = viewModel.getRowCount();
        boolean hasEmptyTab = false;
        if (size == 1) {
            String name = ViewModels.getValueAt(viewModel, 0, "MASK_PANE", String.class);
            if (" ".equals(name)) {
                hasEmptyTab = true;
            }
        }
        int selectSize = myCnfSelect.getTabModel().getRowCount();
        int linkSize = this.getLinkSize();
        Optional<JTabbedPane> tabbedPane = Optional.empty();
        ViewModel gridModel = myCnfView.getGridModel();
        if (gridModel.getRowCount() == 0) {
            startTabs = 0;
            // No tabbed pane is made when every count is zero, or when there are no grid rows and
            // the only pane is a mask tab named " " with no select or link panes. In that case the
            // single mask pane is shown directly.
            if ((!hasEmptyTab || selectSize + linkSize != 0) && size + selectSize + linkSize != 0) {
                tabbedPane = Optional.of(new JTabbedPane());
            }
        } else {
            startTabs = 1;
            if (size + selectSize + linkSize > 0) {
                tabbedPane = Optional.of(new JTabbedPane());
            }
        }
        mySelectPanes = new SelectPanel[startTabs + size + selectSize + linkSize];
        if (startTabs == 1) {
            mySelectPanes[0] = new TableSelectPane(myModel);
            mySelectPanes[0].setDialogPanel(this);
            mySelectPanes[0].setSelectModel(mySelectModel);
            mySelectPanes[0].build();
            mySelectPanes[0].setEditable(myEditable);
            tabbedPane.ifPresent(pane -> pane.add("Tabelle", (Component) mySelectPanes[0]));
        }
        // Defaults to the first pane; a later row with ON_TOP set overrides an earlier one.
        int selectedIndex = 0;
        if (selectSize > 0) {
            ViewModel selectModel = myCnfSelect.getTabModel();
            for (int i = 0; i < selectSize; ++i) {
                int columns = ViewModels.getValueAt(selectModel, i, "PANE_COLUMNS", Integer.class);
                String name = ViewModels.getValueAt(selectModel, i, "MASK_PANE", String.class);
                Boolean onTop = ViewModels.getValueAt(selectModel, i, "ON_TOP", Boolean.class);
                int currentTabIndex = startTabs + i;
                if (onTop) {
                    selectedIndex = currentTabIndex;
                }
                SelectPanel selectPane;
                // Rows with columns and a PANE_TYPE get a pane of that type, rows with columns but
                // no type get a template pane, and rows without columns get the pane of the
                // criterion named in their mask model.
                if (columns > 0) {
                    String type = ViewModels.getValueAt(selectModel, i, "PANE_TYPE", String.class);
                    selectPane = (type != null) ? this.makeOtherPane(selectModel, i, columns) : new TemplateSelectPane(myModel, name, columns);
                } else {
                    selectPane = this.makePane(myModel, myCnfSelect.getMaskModel(i));
                }
                selectPane.setDialogPanel(this);
                selectPane.setSelectModel(mySelectModel);
                selectPane.build();
                selectPane.setEditable(myEditable);
                String tabName = getTabName(name, selectPane.getType());
                if (tabbedPane.isPresent()) {
                    tabbedPane.get().add(tabName, selectPane.getPanelComponent());
                }
                mySelectPanes[currentTabIndex] = selectPane;
            }
        }
        for (int i = 0; i < size; ++i) {
            int columns = ViewModels.getValueAt(viewModel, i, "PANE_COLUMNS", Integer.class);
            String name = ViewModels.getValueAt(viewModel, i, "MASK_PANE", String.class);
            Boolean onTop = ViewModels.getValueAt(viewModel, i, "ON_TOP", Boolean.class);
            int currentTabIndex = startTabs + selectSize + i;
            if (onTop) {
                selectedIndex = currentTabIndex;
            }
            // Mask rows without columns are built from their PANE_TYPE; rows with columns become a
            // MaskSelectPane of that width.
            if (columns == 0) {
                mySelectPanes[currentTabIndex] = this.makeOtherPane(viewModel, i, columns);
            } else {
                mySelectPanes[currentTabIndex] = new MaskSelectPane(myModel, name, columns);
            }
            mySelectPanes[currentTabIndex].setDialogPanel(this);
            mySelectPanes[currentTabIndex].setSelectModel(mySelectModel);
            mySelectPanes[currentTabIndex].build();
            mySelectPanes[currentTabIndex].setEditable(myEditable);
            if (tabbedPane.isPresent()) {
                // A first mask tab named " " gets the title Maske, so it is visible among other
                // tabs.
                if (i == 0 && " ".equals(name)) {
                    name = "Maske";
                }
                String tabName = getTabName(name, mySelectPanes[currentTabIndex].getType());
                tabbedPane.get().add(tabName, mySelectPanes[currentTabIndex].getPanelComponent());
            }
            if (mySelectPanes[currentTabIndex] instanceof TmpLinkSelectPane) {
                ((TmpLinkSelectPane) mySelectPanes[currentTabIndex]).setColumns(columns);
            }
        }
        // makeLinkSelectPane returns null for exactly the links that getLinkSize leaves out, so
        // count runs up to linkSize and fills the remaining entries.
        if (linkSize > 0) {
            LinkDesc[] linkDescs = myViewPanel.getLinkDescs();
            int count = 0;
            for (LinkDesc linkDesc : linkDescs) {
                if (linkDesc.selectLink) {
                    SelectPanel selectPane = this.makeLinkSelectPane(linkDesc);
                    if (selectPane == null) {
                        continue;
                    }
                    int tabIndex = startTabs + size + selectSize + count;
                    String tabName = getTabName(linkDesc.getButtonLabel(), selectPane.getType());
                    if (tabbedPane.isPresent()) {
                        tabbedPane.get().add(tabName, selectPane.getPanelComponent());
                    }
                    mySelectPanes[tabIndex] = selectPane;
                    ++count;
                }
            }
        }
        // Only the initially selected pane is reloaded now, after being built first if it is a
        // placeholder; the other panes are prepared when their tab is selected in stateChanged.
        if (mySelectPanes.length > 0) {
            if (tabbedPane.isPresent() && mySelectPanes[selectedIndex] instanceof TmpLinkSelectPane && ((TmpLinkSelectPane) mySelectPanes[selectedIndex]).isUnbuild()) {
                tabbedPane.get().setComponentAt(selectedIndex, (JPanel) this.resolveTmpPane(selectedIndex, true));
            }
            mySelectPanes[selectedIndex].reload();
        }
        if (tabbedPane.isPresent()) {
            tabbedPane.get().setSelectedIndex(selectedIndex);
            return tabbedPane.get();
        }
        // A single pane is shown without tabs, and with no panes at all an empty panel is shown.
        return mySelectPanes.length > 0 ? mySelectPanes[0].getPanelComponent() : new JPanel();
    }

    /**
     * With an explicit column list the panel has a single list pane over those columns and no
     * tabs, mask, select or link panes.
     */
    private Component buildPanel(String columns) {
        mySelectPanes = new SelectPanel[1];
        mySelectPanes[0] = new ListSelectPane(myModel, columns);
        mySelectPanes[0].setDialogPanel(this);
        mySelectPanes[0].setSelectModel(mySelectModel);
        mySelectPanes[0].build();
        mySelectPanes[0].setEditable(myEditable);
        mySelectPanes[0].reload();
        return mySelectPanes[0].getPanelComponent();
    }

    @Override
    public SelectPanel makeLinkSelectPane(LinkDesc linkDesc) {
        if (this.isInHierarchie(linkDesc.detailView)) {
            return null;
        }
        SelectPanel selectPane = this.makeSelPane(myModel, linkDesc.linkName, null);
        selectPane.setDialogPanel(this);
        selectPane.setSelectModel(mySelectModel);
        selectPane.build();
        return selectPane;
    }

    /**
     * Counts the select links whose detail view is outside the hierarchy; this must match the
     * links that buildPanel actually turns into panes.
     */
    private int getLinkSize() {
        int count = 0;
        LinkDesc[] linkDescs = myViewPanel.getLinkDescs();
        for (LinkDesc linkDesc : linkDescs) {
            if (linkDesc.selectLink && !this.isInHierarchie(linkDesc.detailView)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Detaches the listener from the current myComp; called before myComp is replaced so the old
     * component does not keep it.
     */
    private void removeTabbedPaneListener() {
        if (myMouseListener != null && myComp != null) {
            myComp.removeMouseListener(myMouseListener);
        }
    }

    private void addTabbedPaneListener() {
        // Any previous listener is removed first, so repeated calls never stack listeners on the
        // same component.
        removeTabbedPaneListener();
        myMouseListener = new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent event) {
                // A release during an edit that cannot be stopped is ignored entirely, including
                // the toggle below.
                if (!EditorControl.stopEditing()) {
                    return;
                }
                myComp.requestFocus();
                EditorControl.notifyListeners(false);
                if (myComp instanceof JTabbedPane) {
                    JTabbedPane tabbedPane = (JTabbedPane) SimpleSelectDialogPanel.this.myComp;
                    int tabIndex = tabbedPane.getSelectedIndex();
                    // control-click on the already selected tab toggles between include and exclude
                    if (tabIndex == myPreviousTab && event.isControlDown()) {
                        String name = tabbedPane.getTitleAt(tabIndex);
                        tabbedPane.setTitleAt(tabIndex, SimpleSelectDialogPanel.switchTabName(name));
                        mySelectPanes[tabIndex].switchType();
                    }
                    myPreviousTab = tabIndex;
                }
            }
        };
        myComp.addMouseListener(myMouseListener);
    }

    /**
     * Instantiates the mask pane class named by type through the view context; reflective failures
     * become an IllegalStateException.
     */
    private MaskPane createMaskPane(String type) {
        try {
            return ViewContexts.newInstanceOf(this.getViewPanel().getViewContext(), type, MaskPane.class);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
            throw new IllegalStateException(exc);
        }
    }

    /**
     * Chooses the pane from PANE_TYPE. No type gives an EmptySelectPane. The GeneralSelectPane
     * class name gives that pane with PANE_PARAMS and the display columns. Any other type is
     * instantiated as a mask pane and mapped by its kind: CnfMaskPane to CnfSelectPane, LinkPane
     * that is not a LinkSelectPane to a link pane, DataPanel to GeneralCnfSelectPane. Anything
     * else gives an empty pane.
     */
    private SelectPanel makeOtherPane(ViewModel tabModel, int row, int columns) {
        String type = ViewModels.getValueAt(tabModel, row, "PANE_TYPE", String.class);
        if (type == null) {
            return new EmptySelectPane();
        }
        if (GeneralSelectPane.class.getName().equals(type)) {
            String params = ViewModels.getValueAt(tabModel, row, "PANE_PARAMS", String.class);
            SelectPanel selectPane = new GeneralSelectPane(myViewPanel.getViewModel());
            selectPane.setDialogPanel(this);
            selectPane.setSelectModel(mySelectModel);
            selectPane.parseParams(params);
            selectPane.setDisplayColumns(columns);
            return selectPane;
        }
        MaskPane maskPane = this.createMaskPane(type);
        if (maskPane instanceof CnfMaskPane) {
            String params = ViewModels.getValueAt(tabModel, row, "PANE_PARAMS", String.class);
            String label = ViewModels.getValueAt(tabModel, row, "MASK_PANE", String.class);
            SelectPanel selectPane = new CnfSelectPane(myModel, label);
            selectPane.setDialogPanel(this);
            selectPane.setSelectModel(mySelectModel);
            selectPane.parseParams(params);
            return selectPane;
        }
        if (maskPane instanceof LinkPane && !(maskPane instanceof LinkSelectPane)) {
            String params = ViewModels.getValueAt(tabModel, row, "PANE_PARAMS", String.class);
            // PANE_PARAMS holds a link name and an optional criterion name, where ":" means none.
            // For example "ORDERS :" gives an ORDERS placeholder, and "ORDERS C1" gives the pane
            // type of selector C1.
            StringTokenizer tokenizer = new StringTokenizer(params);
            String linkName = tokenizer.nextToken();
            String critName = null;
            if (tokenizer.hasMoreTokens()) {
                critName = tokenizer.nextToken();
                if (":".equals(critName)) {
                    critName = null;
                }
            }
            return this.makeSelPane(myModel, linkName, critName);
        }
        // Only the DataPanel branch uses the created mask pane itself, so the view panel is set
        // just before it.
        maskPane.setViewPanel(this.getViewPanel());
        if (maskPane instanceof DataPanel) {
            String params = ViewModels.getValueAt(tabModel, row, "PANE_PARAMS", String.class);
            SelectPanel selectPane = new GeneralCnfSelectPane(this, myModel, (DataPanel) maskPane);
            selectPane.setDialogPanel(this);
            selectPane.setSelectModel(mySelectModel);
            selectPane.parseParams(params);
            return selectPane;
        }
        return new EmptySelectPane();
    }

    /**
     * Takes the criterion name from the base-model row behind the first row of the mask's column
     * model.
     */
    private SelectPanel makePane(ViewModel model, ViewModel columnModel) {
        int baseRow = columnModel.getBaseRow(0);
        ViewModel baseModel = columnModel.getBaseModel();
        String name = ViewModels.getValueAt(baseModel, baseRow, "CRITERIA_NAME", String.class);
        return this.makeSelPane(model, null, name);
    }

    /**
     * With no criterion name, the link name is parsed into an unbuilt placeholder. Otherwise the
     * named selector must define a pane type, which is instantiated with the view model and given
     * the selector's pane parameters; a selector without one raises IllegalArgumentException.
     */
    private SelectPanel makeSelPane(ViewModel model, String linkName, String critName) {
        if (critName == null) {
            TmpLinkSelectPane selectPane = new TmpLinkSelectPane();
            selectPane.parseParams(linkName);
            return selectPane;
        }
        SelectorDesc selectorDesc = SelectorDesc.getByName(model.getAllSelectorDescs(), critName);
        if (selectorDesc != null && selectorDesc.getPaneType() != null) {
            try {
                SelectPanel selectPane = ViewContexts.newInstanceOf(this.getViewPanel().getViewContext(), selectorDesc.getPaneType(), SelectPanel.class, myViewPanel.getViewModel());
                String params = selectorDesc.getPaneParams();
                selectPane.parseParams(params);
                return selectPane;
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
                throw new IllegalStateException(exc);
            }
        }
        throw new IllegalArgumentException(critName + " is not a user defined selector");
    }

    @Override
    public void tableChanged(TableModelEvent event) {
        if (myComp instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane) myComp;
            int current = tabbedPane.getSelectedIndex();
            mySelectPanes[current].reload();
            this.setModified(mySelectModel.isModified());
        } else if (myComp instanceof SelectPanel) {
            SelectPanel selectPane = (SelectPanel) myComp;
            selectPane.reload();
        }
        this.update();
    }

    /**
     * Fires a "modified" property change only when the value actually flips, so listeners see each
     * transition once.
     */
    private void setModified(boolean modified) {
        boolean oldModified = myModified;
        if (oldModified != modified) {
            myModified = modified;
            firePropertyChange("modified", oldModified, modified);
        }
    }

    @Override
    public ViewPanel getViewPanel() {
        return myViewPanel;
    }

    @Override
    public SelectModel getSelectModel() {
        return mySelectModel;
    }

    @Override
    public void reload() {
        for (SelectPanel element : mySelectPanes) {
            element.reload();
        }
        this.update();
    }

    @Override
    public void update() {
        boolean isAnyOn;
        if (myComp instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane) myComp;
            isOn = false;
            for (int i = 0; i < mySelectPanes.length; ++i) {
                isAnyOn = mySelectPanes[i].isAnyOn();
                highlightTab(tabbedPane, i, isAnyOn);
                isOn |= isAnyOn;
            }
            if (myParent != null) {
                myParent.update();
            }
        } else if (myComp instanceof SelectPanel) {
            this.isOn = Arrays.stream(mySelectPanes).anyMatch(SelectPanel::isAnyOn);
            if (myParent != null) {
                myParent.update();
            }
        }
    }

    /**
     * null restores the tabbed pane's default foreground for that tab, and active tabs are shown
     * in red.
     */
    private static void highlightTab(JTabbedPane tabbedPane, int tabIndex, boolean highlightEnabled) {
        tabbedPane.setForegroundAt(tabIndex, highlightEnabled ? Color.RED : null);
    }

    @Override
    public boolean isOn() {
        return this.isOn;
    }

    /**
     * Builds one option item per column of the view-description model, with index i as its column,
     * in a grid of that many columns. fillOptions then loads their values, so maskItems exists
     * when load and save reach it.
     */
    private GridbagPane makeGridbagPane() {
        AbstractColumnDesc[] columnDescs = myVdm.getAllColumnDescs();
        GridbagPane itemPane = new GridbagPane();
        itemPane.setColumns(columnDescs.length);
        maskItems = new MaskItem[columnDescs.length];
        for (int i = 0; i < columnDescs.length; ++i) {
            AbstractColumnDesc columnDesc = columnDescs[i];
            maskItems[i] = new OptionMaskItem(columnDesc.createDataField(), myVdm, i);
            itemPane.addItem(maskItems[i].getLabel(), maskItems[i].getField(), maskItems[i].getLines());
        }
        itemPane.conclude();
        itemPane.repaint();
        this.fillOptions();
        return itemPane;
    }

    @Override
    public boolean isCaseSensitive() {
        return (Boolean) myVdm.getValueAt(0, 0);
    }

    /**
     * Loads each option field from row 0 and enables it only when the panel is editable; requires
     * maskItems, which makeGridbagPane creates.
     */
    public void fillOptions() {
        for (MaskItem element : maskItems) {
            element.loadValue(0);
            element.getField().setEnabled(myEditable);
        }
    }

    @Override
    public ViewDescModel getViewDescModel() {
        return myVdm;
    }

    @Override
    public void setEditable(boolean editable) {
        myEditable = editable;
        mySelectModel.setEditable(editable);
        for (SelectPanel element : mySelectPanes) {
            element.setEditable(editable);
        }
        if (maskItems != null) {
            for (MaskItem element : maskItems) {
                element.getField().setEnabled(editable);
            }
        }
    }

    @Override
    public boolean isInHierarchie(String viewName) {
        if (!myViewPanel.getViewName().equals(viewName) && (myParent == null || !myParent.isInHierarchie(viewName))) {
            return this.isNotViewable(viewName);
        }
        return true;
    }

    /**
     * Path-based variant for checkBuild: a view is skipped when it is already on the path or not
     * viewable.
     */
    private boolean isInHierarchie(String viewName, Collection<String> parents) {
        return parents.stream().anyMatch(viewName::equals) ||
                isNotViewable(viewName);
    }

    /**
     * Counts capability rows for the view that are marked viewable in profile 0 or the access
     * profile. A null viewable value counts as 0, so such rows do not make the view viewable. A
     * count of zero means not viewable.
     */
    private boolean isNotViewable(String viewName) {
        ViewContext ctx = this.myViewPanel.getViewContext();
        final String sql = "select count(*) from xcnf_view_cap_v "
                + "where view_name=? and coalesce(cast(viewable as INTEGER),0)=?"
                + " and profile_nr in (0,?)";
        return SqlExecutor.selectSingleValueUnchecked(ctx, sql, Integer.class, viewName, SqlTools.toUniversalBooleanValue(Boolean.TRUE), ViewContexts.getAccessProfileFor(ctx)).intValue() == 0;
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
