/*
 * Shows a master view panel in tab 0 of a right-hand tab pane and adds one tab after it for each
 * link descriptor that has a button. A link's panel is built the first time its tab is opened,
 * through a cache keyed by link name, and placed into that tab's placeholder JPanel. The panel
 * reloads only while its per-link selectionChanged flag is set; listeners on the master table, and
 * for type 3 links on the master's own master table, set these flags. Tab switches must go through
 * setSelIndex, which raises switchTab so the overridden setSelectedIndex switches tabs and opens
 * the new tab. Store, confirm, validation and close reach only link panels that have already been
 * created.
 */
package xcnf.core.view.panel;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.util.Loggers;
import xcnf.core.util.Throwables;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.link.LinkForwardingDiscriminator;
import xcnf.core.view.model.ViewModel;

public final class TabbedViewPanel extends JTabbedPane implements TabbedPane {
    
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(TabbedViewPanel.class);

    /**
     * Tab 0 holds the master, so the link at position j of the visible arrays sits at tab j + 1,
     * and tab t maps back to position t - 1.
     */
    private static final int TABBED_PANE_LINK_OFFSET = 1;
    
    /**
     * The builder sets no size or expiry limit, so a panel built for a link name stays in the
     * cache. Nulling an array slot, as refreshLov does, leaves the cache entry in place, and
     * makePanel then gets the same panel object back.
     */
    private final LoadingCache<String, ViewPanel> linkNameToPanelCache = CacheBuilder.newBuilder()
                                                                                    .build(new LinkPanelCacheLoader());
    /**
     * Set when a tab change cannot stop cell editing. The next mouse press on the tabs clears it
     * and does nothing else.
     */
    private boolean dataErr;
    private boolean selected;
    /**
     * Starts true, so setMasterSelected alone decides whether tabs are enabled until
     * setMasterSaved(false) is called.
     */
    private boolean saved = true;
    private final SimpleViewPanel masterViewPanel; 
    /**
     * aborted blocks link refreshes while a tab is switched for modification checks. refreshMaster
     * asks for a one-shot master refresh the next time tab 0 is selected. switchTab is true only
     * during setSelIndex.
     */
    private boolean aborted,
    		refreshMaster = false, 
    		switchTab = false;
    /**
     * These arrays are indexed by link position, not by tab index, and build gives them all the
     * same length: the number of links with a button. A null slot means the link's panel has not
     * been created yet.
     */
    private ViewPanel[] visibleTabViewPanels;
    private JPanel[] emptyPanel;
    /**
     * Maps a link position to that link's index in the master's full linkDescs array, which
     * openDetail needs.
     */
    private int[] selIndex;
    private LinkDesc[] visibleLinkDescs;
    private boolean[] selectionChanged;
    private boolean hasIndirectLink;
    /**
     * Tab index of the last Ctrl- or Shift-clicked tab. -1 means none yet.
     */
    private int detailIdx = -1;

    private TabbedViewPanel(SimpleViewPanel masterViewPanel) {
        this.masterViewPanel = masterViewPanel;
    }

    /**
     * Returns null when the master has no link with a button. The caller must then keep mainPanel
     * itself, because no tab was added for it.
     */
    static TabbedViewPanel makeTabbedPanel(SimpleViewPanel masterViewPanel, JPanel mainPanel) {

        TabbedViewPanel tvp = new TabbedViewPanel(masterViewPanel);
        boolean isEmpty = tvp.build(mainPanel);

        if (isEmpty) {
            return null;
        }
        return tvp;
    }

    /**
     * Returns true for "nothing to show". The master tab is inserted at index 0 before
     * buildLinkTabs, so that the link tabs land at j + 1. The arrays are allocated first, because
     * buildLinkTabs fills them.
     */
    private boolean build(JPanel mainPanel) {
        setTabPlacement(JTabbedPane.RIGHT);
        LinkDesc[] linkDescs = masterViewPanel.getLinkDescs();
        if (linkDescs == null || linkDescs.length == 0) {
        	return true;
        }
        // Only links with a button get a tab, so this count sizes every per-link array.
        int count = (int)Arrays.stream(linkDescs).filter(ld -> ld.hasButton).count();
        if (count == 0) {
        	return true;
        }
        String masterTabTitle = "<html><b>" + ViewDescs.getShortTitle(masterViewPanel.getViewContext(),
        															  masterViewPanel.getViewDesc()) + "</b></html>";
        insertTab(masterTabTitle, null, mainPanel, null, 0);        
        visibleLinkDescs = new LinkDesc[count];
        visibleTabViewPanels = new ViewPanel[count];
        selectionChanged = new boolean[count];
        // One empty BorderLayout holder per link. getPanel and makePanel later put the link
        // panel's component in its center.
        emptyPanel = IntStream.range(0, count).mapToObj(i -> new JPanel(new BorderLayout())).toArray(JPanel[]::new);
        selIndex = new int[visibleLinkDescs.length];
        buildLinkTabs(linkDescs);
        addMouseListener(new TabbedMouseAdapter());
        // This listener only marks the type 3 flags. It does not call tabChanged, so a type 3 tab
        // reloads the next time it is opened or refreshed.
        if (hasIndirectLink) {
            ViewPanel masterDetailPanRel = masterViewPanel.getMaster();
            if (masterDetailPanRel != null) {
                masterDetailPanRel.getOptionalJTable().ifPresent(table -> table.getSelectionModel()
                                                                               .addListSelectionListener(e -> {
                                                                                   if (!e.getValueIsAdjusting()) {
                                                                                       setIndirectSelectionChanged(true);
                                                                                   }
                                                                               }));
            }
        }
        // Adjusting events are skipped. When the row change was flagged as aborted, the flags are
        // set to false, so neither a reload nor tabChanged follows. The finally block clears
        // aborted, so the flag covers a single row change.
        masterViewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel()
                                                                         .addListSelectionListener(e -> {
                                                                             if (e.getValueIsAdjusting()) return;
                                                                             try {
                                                                                 setSelectionChanged(!aborted);                                                                                
                                                                             } finally {
                                                                                 trackAbortedRowChange(false);
                                                                             }                                                                                
                                                                         }));
        // Goes through setSelIndex so that switchTab is set. The pane already selects tab 0 after
        // the first insertTab, so tabChanged is not called here, and updateTabs leaves the already
        // bold master title as it is.
        setSelIndex(0);
        return false;
    }
    
    /**
     * Remembers whether the next row change of the master was aborted.
     *
     * @param state Boolean
     */
    void trackAbortedRowChange(boolean state) {
        aborted = state;
    }    
    
    /**
     * Example: if only linkDescs[0] and linkDescs[2] have buttons, position 0 gets tab 1 and
     * position 1 gets tab 2, and selIndex becomes {0, 2}.
     */
    private void buildLinkTabs(LinkDesc[] linkDescs) {
    	
    	int j = 0;
        for (int i = 0; i < linkDescs.length; i++) {
        	if (linkDescs[i].hasButton) {
            	visibleLinkDescs[j] = linkDescs[i];
            	if (visibleLinkDescs[j].getLinkType() == 3) hasIndirectLink = true;
            	selIndex[j] = i;
                insertTab(visibleLinkDescs[j].getButtonLabel(), null, emptyPanel[j], null, j + TABBED_PANE_LINK_OFFSET);
                if (visibleLinkDescs[j].getToolTip() != null) {
                    setToolTipTextAt(j + TABBED_PANE_LINK_OFFSET, visibleLinkDescs[j].getToolTip());
                }
                
                // Each link receives its tab index (j + 1), not its position in linkDescs.
                linkDescs[i].connect(masterViewPanel, this, j + TABBED_PANE_LINK_OFFSET);
                j += 1;
            }
        }
    }
    
    /**
     * Runs on Shift-click with a tab index. Tab 0 and negative indexes do nothing. getPanel may
     * create the link panel first. IOException and SQLException are logged and dropped, so the
     * click has no further effect.
     */
    private final void crossProduct(int index) {
        if (index <= 0) return;
        
        try {
            ViewModel masterModel = masterViewPanel.getViewModel();
            int[] indexes = ViewPanels.selectedModelRowsOf(masterViewPanel);
            ViewModel detailModel = getPanel(index - TABBED_PANE_LINK_OFFSET).getViewModel();
            
            CrossProduct cp = new CrossProduct(masterModel, indexes, detailModel);
            cp.open(masterViewPanel.getComponent());
            
        } catch (final IOException | SQLException ignored) {
            Loggers.logIgnoredThrowable(logger, ignored);
        }
    }

    /**
     * {@inheritDoc} This is a override of setSelectedIndex() in JTabbedPane to
     * track whether the selection was triggered programmatically or by the user.
     */
    @Override
    public void setSelectedIndex(int index) {

        // Any call that does not come through setSelIndex leaves the selection unchanged.
        // TabbedMouseAdapter drives user switches by calling setSelIndex itself.
        if (switchTab) {
            /*
             * The order of the calls matters: super.setSelectedIndex(index) must
             * run before tabChanged(), which reads the selected index.
             */
            int oldindex = getSelectedIndex();
            super.setSelectedIndex(index);
            if (oldindex != index)
                tabChanged();
            // The titles are re-bolded even when the index did not change.
            updateTabs(index);
        }

        // This branch runs whether or not switchTab is set. saveSelection and restoreSelection
        // around refreshSelected keep the user's master row selection across the reload.
        if (refreshMaster) {
        	if (index == 0) {
        		refreshMaster = false;
        		masterViewPanel.saveSelection();
        		masterViewPanel.refreshSelected();
        		masterViewPanel.restoreSelection();
        	}
        }
    }

    /**
     * The finally block resets switchTab even if the tab change throws, so later stray calls stay
     * ignored.
     */
    public void setSelIndex(int index) {
        try {
            switchTab = true;
            setSelectedIndex(index);
        } finally {
            switchTab = false;
        }
    }

    
    /**
     * The selected tab's title is wrapped in bold HTML, and the others are unwrapped by cutting
     * the exact prefix and suffix lengths. Example: "<html><b>Orders</b></html>" becomes "Orders".
     * Titles that start with the prefix are assumed to end with the suffix.
     */
    private void updateTabs(int index) {
        int cnt = getTabCount();
        for (int i = 0; i < cnt; i++) {
            String tabLabel = getTitleAt(i);
            if ((i != index) && tabLabel.startsWith("<html><b>")) {
                setTitleAt(i,  tabLabel.substring("<html><b>".length(), tabLabel.length() - "</b></html>".length()));
            } else if ((i == index) && !tabLabel.startsWith("<html><b>")) {
                setTitleAt(i, "<html><b>" + getTitleAt(i) + "</b></html>");
            }   
        }
    }

    /**
     * When editing cannot be stopped, dataErr is set and the new tab's content is not opened, even
     * though the superclass has already changed the selection.
     */
    private void tabChanged() {
    	if (!EditorControl.stopEditing()) {
    		dataErr = true;
    		return;
    	}
        int index = getSelectedIndex(); /* index == -1 is allowed! */
        if (index == -1) return;
        // Tab 0 needs no loading; only the frame title follows the master.
        if (index == 0) {        
            setTitle(masterViewPanel);
        } else {
            openTab(masterViewPanel,index);
        }
    }

    /**
     * <p>setEnabledAt.</p>
     *
     * @param index a int
     * @param enabled a boolean
     */
    @Override
    public void setEnabledAt(int index, boolean enabled) {
        // When the selected tab is disabled, the selection falls back to the master tab through
        // setSelIndex.
        super.setEnabledAt(index, enabled);
        if (!enabled && getSelectedIndex() == index) {
            setSelIndex(0);
        }
    }

    /**
     * view is the master panel and index is a tab index. A type 2 link with no master row selected
     * gets an emptied model instead of a reload. A RuntimeException caused by a thread interrupt
     * is swallowed, so a canceled load leaves the tab as it is; any other exception is rethrown.
     */
    private final void openTab(ViewPanel view, int index) {
    	try {
	        index -= TABBED_PANE_LINK_OFFSET;
	        LinkDesc selLink = visibleLinkDescs[index];
	        ViewPanel subPanel = null;
	        // Once a slot is filled, openTab reuses it and does not ask getPanel again, so a type
	        // 11 redirect is not chosen anew on later openings here.
	        if (visibleTabViewPanels[index] == null) {        	
	            subPanel = getPanel(index);
	        } else {
	            subPanel = visibleTabViewPanels[index];
	        }
	        if (ViewPanels.isSelectionEmpty(view) && selLink.getLinkType() == 2) {
	        	subPanel.getViewModel().makeEmpty(true);
	        } else {
	        	refreshPanel(index, subPanel);
	        }
	        setTitle(subPanel);
    	} catch (RuntimeException failure) {
    		if (Throwables.isCausedBy(failure, InterruptedException.class) ||
    			Throwables.isCausedBy(failure, InterruptedIOException.class) ||
    			Throwables.isCausedBy(failure, ClosedByInterruptException.class))
    			; // ignore
    		else throw failure;
    	}
    }

    /**
     * <p>Returns the panel of the link at the given index, creating it if needed.</p>
     *
     * @param index a int
     * @return a {@link xcnf.core.view.panel.ViewPanel} object
     */
    public final ViewPanel getPanel(int index) {
    	
    	// A type 11 link picks its target panel by redirect name on every call and refills the
    	// placeholder each time. Unlike makePanel, this branch does not set selectionChanged.
    	LinkDesc visibleLinkDesc = visibleLinkDescs[index];
    	if (visibleLinkDesc.getLinkType() == 11) {
    		String linkName = redirectLinkName(visibleLinkDesc);
    		ViewPanel linkedPanel = linkNameToPanelCache.getUnchecked(linkName);
    		emptyPanel[index].removeAll();
    		emptyPanel[index].add(linkedPanel.getComponent(), BorderLayout.CENTER);
    		// cache the return for use by #refreshPanel
    		visibleTabViewPanels[index] = linkedPanel;
    		return linkedPanel;
    	}
    	// Other link types build their panel once, through makePanel, and keep it.
    	if (visibleTabViewPanels[index] == null) {
            visibleTabViewPanels[index] = makePanel(index);
        }
        return visibleTabViewPanels[index];
    }

    /**
     * Looks up the master's discriminator for this forwarding link's name and returns the link
     * name it currently selects as the target.
     */
    private final String redirectLinkName(LinkDesc forwardingLink) {
    	
		LinkForwardingDiscriminator discriminator = masterViewPanel.getLinkNameToLinkForwardingDiscriminatorCache()
													               .getUnchecked(forwardingLink.linkName);

		return discriminator
				.selectedRedirectLinkName();
	}

	/**
     * <p>Returns the panel of the link with the given name.</p>
     *
     * @param name a {@link java.lang.String} object
     * @return a {@link xcnf.core.view.panel.ViewPanel} object
     */
    @Override
    public ViewPanel getDetailPanel(String linkName) {
        // Returns null when no visible link has this name.
        return getPanelByName(linkName);
    }

    public final ViewPanel getPanelByName(String name) {
        int index = getIndex(name);
        if (index == -1) {
            return null;
        }
        return getPanel(index);
    }

    /**
     * <p>getIndex.</p>
     *
     * @param name a {@link java.lang.String} object
     * @return a int
     */
    public final int getIndex(String name) {
        // A linear search that returns a link position, not a tab index. name must be non-null,
        // because equals is called on it.
        for (int i = 0; i < visibleLinkDescs.length; i++) {
            if (visibleLinkDescs[i] == null) {
                continue;
            }
            if (name.equals(visibleLinkDescs[i].linkName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Setting selectionChanged makes the first refreshPanel call load data into the new panel.
     */
    private final ViewPanel makePanel(int index) {
        ViewPanel tabbedViewPanel = linkNameToPanelCache.getUnchecked(visibleLinkDescs[index].linkName);
        emptyPanel[index].removeAll();
        emptyPanel[index].add(tabbedViewPanel.getComponent(), BorderLayout.CENTER);
        selectionChanged[index] = true;
        return tabbedViewPanel;
    }
    
    /**
     * Going through getPanel means a type 11 link is redirected again before the reload.
     */
    public final void refreshPanel(int index) {
        refreshPanel(index, getPanel(index));
    }
    
    /**
     * Does nothing unless the flag is set. While aborted is set it returns early and keeps the
     * flag set, so a later call reloads. Types 2, 3, 9 and 11 load rows for the current master
     * rows. A type 1 panel that already has rows returns early, also keeping the flag. Other types
     * are only started. When the panel has its own tab pane and now has no rows, that pane's
     * dependent tabs are disabled.
     */
    public final void refreshPanel(int index, ViewPanel tabbedViewPanel) {
        LinkDesc link = visibleLinkDescs[index];
        if (selectionChanged[index]) { 
        	if (aborted) return;
        	switch (link.getLinkType()) {
        	case 2:
        	case 3:  
        	case 9:
        	case 11:
        	    ViewModel model = tabbedViewPanel.getViewModel();
        	    model.setMasterRows();
        	    tabbedViewPanel.doRefresh(true);
        		break;
        	case 1:
				if (tabbedViewPanel.getViewModel().getRowCount() > 0) 
					return;
				tabbedViewPanel.doRefresh(true);  
        	    break;
        	}
        	tabbedViewPanel.start();
        	TabbedViewPanel tvp = tabbedViewPanel.getVerticalTabbedPane();
        	if (tvp != null && tabbedViewPanel.getViewModel().getRowCount() == 0) {
        		tvp.setMasterSelected(false);
        	}
        	selectionChanged[index] = false;
        }
    }
    
    public final void setSelectionChanged(boolean hasChanged) {
    	setSelectionChanged(hasChanged, false);
    }

    @Deprecated(forRemoval = true, since = "11.0")
    final void setSelectionChanged(boolean hasChanged, boolean usedAsXncf373Workaround) {
        for (int i = 0; i < selectionChanged.length; i++) {
        	if (visibleLinkDescs[i].getLinkType() == 3) continue;
        	selectionChanged[i] = hasChanged;
        }
        if (hasChanged && !usedAsXncf373Workaround) tabChanged();
    }
    
    private final void setIndirectSelectionChanged(boolean hasChanged) {
        for (int i = 0; i < selectionChanged.length; i++) {
        	if (visibleLinkDescs[i].getLinkType() == 3) selectionChanged[i] = hasChanged;
        }
    }    
    
    /**
     * Converts the clicked tab into the link's index in the full linkDescs array. With the earlier
     * example, tab 2 gives selIndex[1] = 2.
     */
    private final void openDetail() {
        int index = detailIdx;
        if (index == -1 || index == 0) return;
        masterViewPanel.openDetail(selIndex[index - TABBED_PANE_LINK_OFFSET], true);
    }

    /**
     * <p>setMasterSelected.</p>
     *
     * @param hasSelected a boolean
     */
    public void setMasterSelected(boolean hasSelected) {

        // Only links of type 2, 11 or 9 that are not enabling are toggled. They are enabled when
        // the master has a selection and is saved; setEnabledAt moves the selection to tab 0 if
        // the open tab gets disabled.
        selected = hasSelected;
        for (int j = 0; j < visibleLinkDescs.length; j++) {
            if ((visibleLinkDescs[j].getLinkType() == 2 ||
            		visibleLinkDescs[j].getLinkType() == 11 ||
            		visibleLinkDescs[j].getLinkType() == 9
            		) && !visibleLinkDescs[j].isEnabling()) {
                setEnabledAt(j + TABBED_PANE_LINK_OFFSET, hasSelected && saved);
            }
        }
    }    
    
    /**
     * The mirror of setMasterSelected, with the roles of saved and selected swapped.
     */
    void setMasterSaved(boolean isSaved) {
        saved = isSaved;
        for (int j = 0; j < visibleLinkDescs.length; j++) {
            if ((visibleLinkDescs[j].getLinkType() == 2 ||
            		visibleLinkDescs[j].getLinkType() == 11 ||
            		visibleLinkDescs[j].getLinkType() == 9
            		) && !visibleLinkDescs[j].isEnabling()) {
                setEnabledAt(j + TABBED_PANE_LINK_OFFSET, isSaved && selected);
            }
        }
    }

    /**
     * aborted stays true during the switch, so refreshPanel does not reload the panel being shown.
     * The finally block sets it to false whatever it was before.
     */
    private void changeTabOnChecks(int index) {
    	try {
    		aborted = true;
        	setSelIndex(index);
    	} finally {
    		aborted = false;
    	}
    }
    
    /**
     * The first created panel with changes wins, and its tab is shown to the user. Panels that
     * were never created are not checked.
     */
    boolean checkForModification() {
        for (int j = 0; j < visibleTabViewPanels.length; j++) {
            if (visibleTabViewPanels[j] != null) {            
	            if (visibleTabViewPanels[j].checkForModification()) {
	            	changeTabOnChecks(j + TABBED_PANE_LINK_OFFSET);
	                return true;
	            }
            }
        }
        return false;
    }

    /**
     * <p>checkForSave.</p>
     *
     * @return a {@link xcnf.core.view.Viewlet.SaveType} object
     */
    Viewlet.SaveType checkForSave(boolean isInternal) {

        // Each modified panel is shown in turn and asked to save. The first CANCEL returns at once
        // and leaves that tab selected; otherwise the original tab is selected again.
        int oldIndex = getSelectedIndex();
        for (int j = 0; j < visibleTabViewPanels.length; j++) {
            if (visibleTabViewPanels[j] != null) { 
	            if (visibleTabViewPanels[j].checkForModification()) {
	                changeTabOnChecks(j + TABBED_PANE_LINK_OFFSET);
	                if (visibleTabViewPanels[j].checkForSave(isInternal) == Viewlet.SaveType.CANCEL) {
	                	return Viewlet.SaveType.CANCEL;
	                }
	            }
            }
        }
		setSelIndex(oldIndex);
		return Viewlet.SaveType.NONE;
    }

    boolean checkNotNull() {

        // Shows the first created panel whose recursive null check returns true and stops there.
        for (int j = 0; j < visibleTabViewPanels.length; j++) {
        	if (visibleTabViewPanels[j] != null) {
	            if (visibleTabViewPanels[j].checkNotNullRecursive()) {
	                setSelIndex(j + TABBED_PANE_LINK_OFFSET);
	                return true;
	            }
        	}
        }
        return false;
    }

    boolean isAnyModifiedRecursive() {
    	return Arrays.stream(visibleTabViewPanels)
    				 .filter(v -> v != null)
    				 .anyMatch(ViewPanel::isModifiedRecursive);
    }
    
    boolean validateDetails() {
    	return Stream.of(visibleTabViewPanels)
                     .filter(dp -> dp != null)
                     .allMatch(dp -> dp.validate(true));
	}
    
    /**
     * Each created panel is reloaded against the current master rows before its deep validation.
     * An IOException is wrapped in an IllegalStateException. The loop stops at the first panel
     * that fails.
     */
    boolean deepValidation() {
        for (ViewPanel view: visibleTabViewPanels) {
            if (view != null) {
            	ViewModel model = view.getViewModel();
            	model.setMasterRows();
        	    try {
        	    	model.refresh();
        	    } catch (final IOException exc) {
        	        throw new IllegalStateException(exc);
        	    }
                if (!view.deepValidation()) {
                    return false; 
                }
            }
        }
        return true;
    }
    
    private void callOnAllPanels(Consumer<ViewPanel> viewPanelFunction) {
    	Arrays.stream(visibleTabViewPanels)
		      .filter(p -> p != null)
		      .forEach(viewPanelFunction);
    }

    void store() throws IOException {
        // Panels are stored in link order, and the first IOException stops the rest from being
        // stored.
        for (ViewPanel p: visibleTabViewPanels) {
            if (p != null) {
                p.storePanel();
            }
        }
    }

    /**
     * <p>Confirms all opened link panels.</p>
     */
    void confirm() {
    	callOnAllPanels(ViewPanel::doConfirm);
    }

    /**
     * <p>Notifies all opened link panels after a commit.</p>
     */
    void afterCommit() {
    	callOnAllPanels(Viewlet::afterCommit);
    }

    /**
     * <p>Resets all opened link panels.</p>
     */
    void reset() {
    	callOnAllPanels(ViewPanel::resetTvp);
    }
    
    /**
     * <p>Refreshes or drops the link panels whose key links use one of the given master columns.</p>
     *
     * @param modelIndexes the changed master model column indexes
     * @return true if the refresh of the current link panel returned true
     */
    boolean refreshLov(int[] modelIndexes) {
        // index becomes a link position, -1 while the master tab is open, which matches no link.
        // Example: if modelIndexes is {4} and master column 4 is the master column of a key link
        // column of link j, then link j is reloaded when it is open. Otherwise its slot is nulled,
        // so getPanel fetches it again.
        int index = getSelectedIndex();
        index -= TABBED_PANE_LINK_OFFSET;
        for (int j = 0; j < visibleLinkDescs.length; j++) {
            if (visibleTabViewPanels[j] != null && visibleLinkDescs[j].linkColumn.length != 0) {
            	// k is an effectively final copy of j, for use inside the lambda.
            	int k = j;
            	if (IntStream.of(modelIndexes)
        	            	 .mapToObj(i -> masterViewPanel.getViewModel().getColumnName(i))
            			 .filter(modelColName -> Stream.of(visibleLinkDescs[k].linkColumn)
            					 					   .anyMatch(lcd -> lcd.isKeyLink() && 
            					 							 modelColName.equals(lcd.getMasterColumn())))
            			 .findFirst().isEmpty()) {
            		continue;
            	}
                // Returns true as soon as the open link's doRefresh returns true. Later links are
                // then not examined.
                if (j == index) {
                    /* Set the master rows and refresh */
                    visibleTabViewPanels[j].getViewModel().setMasterRows();
                    if (visibleTabViewPanels[j].doRefresh(true)) {
                        return true;
                    }
                } else {
                    visibleTabViewPanels[j] = null;
                }
            }
        }
        return false;
    }

    /**
     * <p>Sets the title of the parent frame or dialog from the innermost current panel.</p>
     *
     * @param view a {@link xcnf.core.view.panel.ViewPanel} object
     */
    private final void setTitle(ViewPanel view) {
        // Descends through nested tab panes to the innermost current panel. The loop stops when a
        // nested pane's current panel is the view itself, which is the case when that pane shows
        // its master tab.
        while (view.getVerticalTabbedPane() != null) {
            TabbedViewPanel childTabbedPane = view.getVerticalTabbedPane();
            ViewPanel curPanel = childTabbedPane.getCurrentViewPanel();
            if (curPanel == view)
                break;
            view = curPanel;
        } 
        // An internal frame's title is set only when the pane is not embedded; otherwise a parent
        // dialog's title is used. With neither parent, no title changes.
        JInternalFrame frame = Utilities.getParentJInternalFrame(this);
        JDialog dialog;
        if (frame != null) {
        	if (!Utilities.isEmbedded(this)) { 
        		frame.setTitle(view.getViewModel().getCurrentTitle());
        	}
        } else if ((dialog = Utilities.getParentJDialog(this)) != null) {
        	dialog.setTitle(view.getViewModel().getCurrentTitle());
        }
    }

    /**
     * <p>Returns the panel of the link at the given index, opening its tab once if needed.</p>
     *
     * @param i a int
     * @return a {@link xcnf.core.view.panel.ViewPanel} object
     */
    public final ViewPanel getViewPanel(int i) {
        // Switching to the tab and back runs openTab, so the link panel is created and refreshed
        // before it is returned. When the tab is already selected, the current slot is returned as
        // it is.
        int tabIdx = i + TABBED_PANE_LINK_OFFSET;
        int oldIdx = getSelectedIndex();
        if (tabIdx != oldIdx) {
            setSelIndex(tabIdx);
            setSelIndex(oldIdx);
        }
        return visibleTabViewPanels[i];
    }

    /**
     * <p>getCurrentViewPanel.</p>
     *
     * @return a {@link xcnf.core.view.panel.ViewPanel} object
     */
    public final ViewPanel getCurrentViewPanel() {
        // Tab 0 returns the master panel. A link tab returns its slot, which is null until that
        // link's panel has been created.
        int index = getSelectedIndex();
        return index == 0 ? masterViewPanel : visibleTabViewPanels[index - TABBED_PANE_LINK_OFFSET];
    }

    /**
     * <p>existViewPanel.</p>
     *
     * @param i a int
     * @return a boolean
     */
    public final boolean existViewPanel(int i) {
        return visibleTabViewPanels[i] != null;
    }

    /**
     * Direct children are searched first, then panels nested inside them. Either way, the tab that
     * holds the panel is selected. Returns false when the panel is not found.
     */
    final boolean showPanel(ViewPanel panel) {
        for (int i = 0; i < visibleTabViewPanels.length; i++) {
            if (visibleTabViewPanels[i] == panel) {
                if (getSelectedIndex() != (i + TABBED_PANE_LINK_OFFSET)) {
                    setSelIndex(i + TABBED_PANE_LINK_OFFSET);
                }
                return true;
            }
        }
        for (int i = 0; i < visibleTabViewPanels.length; i++) {
            if (visibleTabViewPanels[i] != null && visibleTabViewPanels[i].showPanel(panel)) {
                if (getSelectedIndex() != (i + TABBED_PANE_LINK_OFFSET)) {
                    setSelIndex(i + TABBED_PANE_LINK_OFFSET);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Flags every created link panel as changed and reloads it. Panels not yet created stay
     * unloaded.
     */
    public final void refreshDetails() {
        for (int i = 0; i < visibleTabViewPanels.length; i++) {
            if (visibleTabViewPanels[i] != null) {
            	selectionChanged[i] = true;
                refreshPanel(i);
            }
        }
    } 
    
    @Override
    public Optional<JTabbedPane> getTabbedPane() {
    	return Optional.ofNullable(this);
    }
    
    /**
     * Method close.
     */
    @Override
    public void close() {
        callOnAllPanels(ViewPanel::close);
    }

	/**
	 * A one-shot request: setSelectedIndex clears it the next time tab 0 is selected.
	 */
	public final void setMasterRefresh(boolean refresh) {
		refreshMaster = refresh;
	}
    
    final class TabbedMouseAdapter extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent ev) {
            // The checks run in order: a disabled pane, a click outside any tab, and a disabled
            // tab all ignore the press.
            if (!isEnabled())
                return;
            int tabIdx = indexAtLocation(ev.getX(), ev.getY());
            if (tabIdx < 0 || !isEnabledAt(tabIdx))
                return;
            
            // With the setting on, a right-click on a link tab while the master tab is shown
            // selects all master rows, and handling then continues.
            if (XCNFSettings.getInstance().isMarkOnLink() 
            		&& ev.getButton() == MouseEvent.BUTTON3 
            		&& getSelectedIndex() == 0 && tabIdx > 0) {
            	masterViewPanel.getOptionalJTable().ifPresent(JTable::selectAll);
            }
            
            // One press is swallowed after a tab change that could not stop editing.
            if (dataErr) {
            	dataErr = false;
            	return;
            }
            
            // May create the link panel. When checkForOpen refuses, the press is ignored.
            if (tabIdx > 0) {
            	if (!ViewPanelGenerator.checkForOpen(getPanel(tabIdx - TABBED_PANE_LINK_OFFSET)))
            		return;
            }

            // Ctrl opens the link as a detail, Shift opens a cross product, and a plain click
            // switches tabs or, on the current tab, requests focus.
            if (ev.isControlDown()) {
                detailIdx = tabIdx;
                openDetail();
            } else if (ev.isShiftDown()) {
                detailIdx = tabIdx;
                crossProduct(tabIdx);
            } else if (tabIdx != getSelectedIndex()) {
                setSelIndex(tabIdx);
            } else if (isRequestFocusEnabled()) {
            	requestFocus();
                
            }
        }
    }

	/**
	 * Builds a link panel on a cache miss, using the link name as the key: it looks up the link
	 * descriptor, creates the detail panel, passes on the master's inner state, and calls init
	 * before any start. Type 1 panels start at once, and views marked select-first show their
	 * select dialog.
	 */
	final class LinkPanelCacheLoader extends CacheLoader<String, ViewPanel> {
        
        @Override
        public ViewPanel load(String key) {
            LinkDesc linkDesc = LinkDescs.getLinkDesc(masterViewPanel, key);
            return makeLinkPanel(linkDesc);
        }

        private ViewPanel makeLinkPanel(LinkDesc linkDesc) {
            
            ViewPanel linkPanel = masterViewPanel.makeDetailPanel(linkDesc, true);

            if (masterViewPanel.isInner()) {
                linkPanel.setInner();
                linkPanel.setInTabbed(true);
            }
            
            linkPanel.init();

            if (linkDesc.getLinkType() == 1) {
                linkPanel.start();
            }

            if (linkPanel.getViewDesc().isSelectFirst()) {
                linkPanel.showSelectDialog();
            }
            
            return linkPanel;
        }
    }

}
