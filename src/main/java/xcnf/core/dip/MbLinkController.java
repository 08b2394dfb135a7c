/*
 * Enables or disables a detail table according to a Boolean DIP expression that must hold for
 * every selected master row. parseParams keeps the expression text, and a connect call records the
 * master panel and link name. For an XTabbedPane, connect also records the detail table at the
 * given index. start then resolves the detail table and parses the expression against
 * XcnfLinkParams over the master view model. It also registers selection and table-model listeners
 * that call control. So parseParams and connect must run before start, and control depends on the
 * parameters and parsed node that start creates.
 */
package xcnf.core.dip;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.swing.Action;
import javax.swing.event.TableModelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.XTabbedPane;
import xcnf.core.view.table.ViewTable;

/**
 * Link-Controller, der die Detail-Tabelle eines Links anhand eines Booleschen DIP-Ausdrucks über die
 * ausgewählten Zeilen der Master-Tabelle aktiviert bzw. deaktiviert.
 */
@Deprecated(forRemoval = false)
public final class MbLinkController implements xcnf.core.view.link.LinkController {

    private static final Logger logger = LoggerFactory.getLogger(MbLinkController.class);

    private String dipExpression;
    private String linkName;
    private DipNode dipNode;
    private ViewPanel masterViewPanel;
    private XcnfParams xcnfParams;
    private ViewTable detailTableToControl;

    @Override
    public final void parseParams(final String params) {
        Objects.requireNonNull(params);
        final int blankPos = params.indexOf(' ');
        // Everything after the first blank becomes the expression, e.g. "x a && b" gives "a && b";
        // without a blank indexOf yields -1 and the whole string is kept.
        dipExpression = params.substring(blankPos + 1);
    }

    @Override
    public final void connect(final ViewPanel master, final LinkDesc linkDesc, final Action action) {
        logger.debug("connected action: {}", action);
        initialize(master, linkDesc.linkName);

    }

    @Override
    public final void connect(final ViewPanel master, final LinkDesc linkDesc, final TabbedPane tabbedPane,
            final int indexToControl) {
        logger.debug("connected tabbed pane: {}", tabbedPane);
        // For any other TabbedPane the detail table stays null, and start looks it up by link name
        // instead.
        if (tabbedPane instanceof XTabbedPane xTabbedPane) {
            this.detailTableToControl = xTabbedPane.getDetailPanel(indexToControl).getCnfTable();
        }
        initialize(master, linkDesc.linkName);
    }

    private final ViewTable retrieveDetailTable() {
        final XTabbedPane tabbedPane = masterViewPanel.getHorizontalTabbedPane();
        // Without a horizontal tabbed pane no detail table exists, and start then returns before
        // parsing or registering listeners.
        if (tabbedPane == null) {
            return null;
        }
        return tabbedPane.getDetailPanel(linkName).getCnfTable();
    }

    private final void initialize(final ViewPanel master, final String linkName) {
        logger.debug("initialized link name '{}' of master '{}'", linkName, master);
        this.masterViewPanel = master;
        this.linkName = linkName;
    }

    @Override
    public final void start() {
        logger.debug("start link control");
        if (detailTableToControl == null) {
            detailTableToControl = retrieveDetailTable();
        }
        if (detailTableToControl == null) {
            return;
        }

        // Binding the parameters to the master view model makes the rows set in control model
        // rows, not view rows.
        this.xcnfParams = new XcnfLinkParams(masterViewPanel.getViewModel());
        try {
            dipNode = DipParser.parseExpr(dipExpression, xcnfParams);
        } catch (final DipException exc) {
            throw new IllegalArgumentException("Error in DIP expression encountered.", exc);
        }

        masterViewPanel
                .getOptionalJTable()
                .ifPresent(table -> {
                    table.getSelectionModel().addListSelectionListener(event -> {
                        // Intermediate events while a selection is still changing are ignored, so
                        // each finished selection triggers one evaluation.
                        if (event != null && event.getValueIsAdjusting()) {
                            return;
                        }
                        control();
                    });
                });

        masterViewPanel.getViewModel().addTableModelListener(event -> {
            // Inserts and deletes in the master model disable the detail table until a later
            // selection or update event evaluates it again.
            if (event.getType() != TableModelEvent.UPDATE) {
                controlLink(false);
                return;
            }
            control();
        });
        xcnf.core.view.link.LinkController.super.start();
    }

    @Override
    public final boolean isEnabling() {
        return false;
    }

    private void controlLink(final boolean enabling) {
        detailTableToControl.setEnabled(enabling);
    }

    @Override
    public final void control() {
        logger.debug("control link {}", linkName);
        int[] selected = ViewPanels.selectedModelRowsOf(masterViewPanel);
        // enabling stays false for an empty selection, so no selected row disables the detail
        // table.
        boolean enabling = false;
        if (selected.length > 0) {
            enabling = true;
        }
        try {
            for (final int element : selected) {
                // Rows for which isMappedToValue is false are skipped and do not change the
                // result.
                if (ViewModels.isMappedToValue(xcnfParams.getModel(), element)) {
                    xcnfParams.setRow(element);
                    final Object resValue = dipNode.evaluate(xcnfParams).getValue();
                    // Only a Boolean true lets the loop go on; false, null or any other type
                    // disables the detail, e.g. rows giving true then false end disabled at the
                    // second row.
                    if (resValue instanceof Boolean) {
                        final Boolean boolRes = (Boolean) resValue;
                        if (boolRes.booleanValue()) {
                            continue;
                        }
                    }
                    enabling = false;
                    // The finally block still runs on this return and passes false to controlLink.
                    return;
                }
            }
        } catch (final DipException exc) {
            // Set before the rethrow so the finally block disables the detail table when
            // evaluation fails.
            enabling = false;
            throw new IllegalStateException(exc);
        } finally {
            controlLink(enabling);
            logger.debug("{} link {}", enabling ? "ENABLED" : "DISABLED", linkName);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("linkName", linkName).toString();
    }

}
