/*
 * Shows an embedded view whose content follows the rows selected in a master panel. parseParams
 * reads the link name, an optional row limit and an optional filter. fill compares the current
 * selection with the stored master key to decide whether to refresh the embedded view, rebuild it,
 * or leave it alone, and it asks for confirmation when the selection exceeds the limit. Confirm,
 * commit and layout-saving calls are forwarded to the embedded panel when one exists and ignored
 * otherwise.
 */
package xcnf.core.view.form.pane;

import com.google.common.base.MoreObjects;

import java.awt.Cursor;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import xcnf.core.Global;
import xcnf.core.awt.Cursors;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.DataModel;

public non-sealed class SimpleLinkPane extends AbstractLinkPane {
    // Becomes true once a selection listener is attached to the master table, so repeated fill
    // calls add at most one listener.
    private boolean listening;

    // Example: "orders 50 : ..." sets the link name orders and a limit of 50, then hands the rest
    // to parseFilter; "orders : ..." skips the limit. A second token that is neither ":" nor an
    // integer throws NumberFormatException.
    @Override
    public final void parseParams(String params, DataModel model) {
        myParams = params;
        dataModel = model;
        StringTokenizer tokenizer = new StringTokenizer(params);
        myLinkName = tokenizer.nextToken();
        if (!tokenizer.hasMoreTokens()) return;
        String max = tokenizer.nextToken();
        if (":".equals(max)) {
            parseFilter(tokenizer);
            return;
        }
        myMax = Integer.parseInt(max);
        if (tokenizer.hasMoreTokens()) {
            String colon = tokenizer.nextToken(); // :
            if (":".equals(colon)) parseFilter(tokenizer);
        }
    }

    @Override
    protected final void modifyViewPanel() {
    }

    @Override
    protected final void setColumns() {
    }

    // No rows give EMPTY_KEY and one row always gives a new key; for several rows a new key is
    // made only when the count differs from the current key length (a null key counts as 0), so an
    // equal-sized multi-selection keeps the old key.
    private void registerMasterKey(int... selected) {
        ensureKeyIndexExists();

        switch (selected.length) {
            case 0 -> {
                masterKey = EMPTY_KEY;
                return;
            }
            case 1 ->
                masterKey = newMasterKey(selected);
            default -> {
                int length = masterKey != null ? masterKey.length : 0;
                if (selected.length != length) {
                    masterKey = newMasterKey(selected);
                }
            }
        }
    }

    @Override
    public void fill(int[] rows, MaskPane.FillReason fillReason) {
        if (linkDesc == null) return;

        int[] selectedRows = rows;

        // For link type 3 the rows argument is ignored and the master panel's selection is used,
        // which is why passing CLEAR still fills from the current selection.
        if (linkDesc.getLinkType() == 3) {
            selectedRows = ViewPanels.selectedModelRowsOf(linkMasterPanel);
            if (!linkDesc.linkName.startsWith("$") || listening) {
                // do nothing
            } else {
                // For link names starting with "$", each finished selection change in the master
                // table triggers a refill with the SELECTION_CHANGED reason.
                linkMasterPanel
                    .getOptionalJTable()
                    .ifPresent(masterTable -> {
                            masterTable
                                .getSelectionModel()
                                .addListSelectionListener(event -> {
                                        if (!event.getValueIsAdjusting()) {
                                            fill(CLEAR, MaskPane.FillReason.SELECTION_CHANGED);
                                        }
                                    });
                            listening = true;
                        });
            }
        }

        // Without an embedded panel, one is built from the selection first, so the key comparison
        // below has a master key to work with.
        if (localLinkPaneViewPanel == null) {
            rebuild(selectedRows);
            registerMasterKey(selectedRows);
        }
        // A limit of -1 means no limit; cancelling the dialog clears the master selection and
        // leaves the embedded view unchanged.
        if (myMax != -1 && selectedRows.length > myMax) {
            int option = JOptionPane.showConfirmDialog(
                Global.getMainFrame(),
                "Sie haben mehr als " + myMax + " Objekte markiert!",
                "Warnung: Lang andauernde DB-Selektion!",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);

            if (option != JOptionPane.OK_OPTION) {
                linkMasterPanel
                    .getOptionalJTable()
                    .ifPresent(JTable::clearSelection);
                return;
            }
        }
        try {
            Cursors.setCursor(Cursor.WAIT_CURSOR, getMaskPanel(), true);
            // A change in the number of selected rows forces a rebuild; with an equal count the
            // view is refreshed only after a table update or when the selected keys differ.
            boolean mustRebuild = selectedRows.length != masterKey.length;
            if (!mustRebuild) {
                if (mustRefresh(fillReason) || !compareKeys(selectedRows)) {
                    registerMasterKey(selectedRows);
                    localLinkPaneViewModel.setMasterRows();
                    localLinkPaneViewPanel.refresh();
                    if (fillReason == MaskPane.FillReason.SELECTION_CHANGED || !localLinkPaneViewModel.getViewDesc().isViewTable()) {
                        ViewPanels.selectFirstRowOf(localLinkPaneViewPanel);
                    }
                }
            }
            // One selected row and several selected rows use separate transfer checks, and an
            // empty selection checks nothing.
            switch (selectedRows.length) {
                case 0 -> {
                }
                case 1 ->
                    checkMustTransfer(selectedRows[0]);
                default ->
                    checkMustTransferM(selectedRows);
            }
            // When a transfer is pending, the view is rebuilt with CLEAR instead of the selection.
            if (mustRebuild) {
                if (mustTransfer) {
                    selectedRows = CLEAR;
                }
    
                rebuild(selectedRows);
                registerMasterKey(selectedRows);
            }
        } finally {
            Cursors.setCursor(Cursor.DEFAULT_CURSOR, getMaskPanel(), false);
        }
    }

    // Only updates to the current row or to all rows force a refresh when the selection is
    // otherwise unchanged.
    private static boolean mustRefresh(MaskPane.FillReason fillReason) {
        return switch (fillReason) { 
            case TABLE_CURRENT_ROW_UPDATED, TABLE_ALL_ROWS_UPDATED -> true;
            default -> false;
        };
    }

    @Override
    public final void confirm() {
        if (localLinkPaneViewPanel != null) localLinkPaneViewPanel.doConfirm();
    }

    @Override
    public final void commit() {
        if (localLinkPaneViewPanel != null) localLinkPaneViewPanel.commit();
    }

    @Override
    public final void afterCommit() {
        if (localLinkPaneViewPanel != null) localLinkPaneViewPanel.afterCommit();
    }

    @Override
    public final void doCommit() {
        if (localLinkPaneViewPanel != null) localLinkPaneViewPanel.doCommit();
    }

    @Override
    public final void clear() {
        // Clearing uses the same path as a selection change, with the CLEAR_PANE reason.
        fill(CLEAR, MaskPane.FillReason.CLEAR_PANE);
    }

    @Override
    public final void doSaveLayout() {
        if (localLinkPaneViewPanel != null) localLinkPaneViewPanel.doSaveLayout();
    }

	// Drops the current embedded panel and builds again under the new link name, at index 0
	// against the same master panel.
	public final void rebuildEmbeddedViewPanel(String linkName) {
		localLinkPaneViewPanel = null;
		myLinkName = linkName;
        build(myName, 0, linkMasterPanel);
        deferredBuild(null);
	}
	
    @Override
    public final String toString() {
        return MoreObjects.
            toStringHelper(this)
            .add("linkName", myLinkName)
            .toString();
    } 
}
