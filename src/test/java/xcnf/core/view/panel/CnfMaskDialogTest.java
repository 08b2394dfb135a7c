/*
 * Tests the configuration dialogs of the DEMO_CUSTOMER view: the select mask dialog, the column
 * grid, the mask designer, and the mask builder. Dialogs that hold the event thread while open are
 * worked by Swing timers. Each timer tick looks for the showing dialog, finds components with the
 * helper all, and clicks buttons by their text. Helpers pass results to the test through static
 * fields. The tests that store configuration in XCNF_COLUMN or XCNF_TAB put the stored rows or
 * parameters back at the end.
 */
package xcnf.core.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.FilterModels;
import xcnf.core.view.model.internal.GridColumnModel;

/**
 * The mask configuration of the select button and the column grid of the export and table
 * configuration dialogs, over the in-memory column and criteria models.
 */
class CnfMaskDialogTest extends DemoSession {

    @Test
    void selectMaskDialogAndColumnGridOpenAndTheirFiltersNarrowTheRows() throws Exception {
        // All panel and dialog work runs on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
            panel.init();
            // as the select button builds it
            CnfView select = new CnfView("DEMO_CUSTOMER", panel.getViewModel(),
                    new CriteriaModel(panel.getViewModel().getAllSelectorDescs(), ctx), CnfView.TabFilter.SELECT_MASK, true);
            // The dialog is only built and disposed, which checks that it can be built from this
            // CnfView.
            new CnfMaskDialog(null, panel, select).dispose();

            // as the export dialog and the table configuration build it
            GridColumnModel columns = new GridColumnModel(ctx, panel.getViewModel().getAllColumnDescs(), GridColumnModel.Type.EXPORT);
            ViewPanel grid = new CnfView(null, panel.getViewModel(), columns, CnfView.TabFilter.TAB_MASK, false).getGridPanel();
            // After the expand, the grid has one row per customer column, six in all.
            grid.doExpand();
            FilterModel gridModel = (FilterModel) grid.getViewModel();
            assertEquals(6, gridModel.getRowCount());
            // Only row 1 is marked present. With selector P enabled, evaluate must then leave just
            // that one row.
            columns.setValueAt(true, 1, GridColumnModel.COLUMN_PRESENT);
            gridModel.enableSelector(FilterModels.findSelector(gridModel, "P"), Boolean.TRUE);
            gridModel.evaluate();
            assertEquals(1, gridModel.getRowCount());
        });
    }

    /**
     * Collects root and all its descendants of the given type, depth first, with each parent
     * before its children.
     */
    private static <T> java.util.List<T> all(java.awt.Component root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /** The available columns the user sees after the include. */
    private static final java.util.List<String> availableAfterInclude = new java.util.ArrayList<>();

    /** As the user does in "Maske einstellen": a new tab, two available columns included into it, OK. */
    private static void newTabWithNameAndCredit(CnfMaskDialog dialog) {
        // "New" adds a tab to the mask; the first button with that text is used.
        javax.swing.AbstractButton newTab = all(dialog, javax.swing.AbstractButton.class).stream().filter(b -> "New".equals(b.getText())).findFirst().orElseThrow();
        newTab.doClick();
        // the available columns right of the tabs
        java.awt.Component right = all(dialog, javax.swing.JSplitPane.class).get(0).getRightComponent();
        // The available columns are the first SimpleViewPanel on the right of the first split
        // pane.
        ViewPanel available = all(right, SimpleViewPanel.class).get(0);
        javax.swing.JTable table = available.getOptionalJTable().orElseThrow();
        ViewModel model = available.getViewModel();
        // The selection is cleared so only the two columns below are included. Each model row is
        // found by its Att label and converted to a view row.
        table.clearSelection();
        for (String label : new String[] {"Name(NAME)", "Kreditrahmen(CREDIT)"}) {
            int row = table.convertRowIndexToView(ViewModels.findRowByStringValue(model, "Att", label));
            table.addRowSelectionInterval(row, row);
        }
        // the include button: the upper of the two arrows beside the available columns
        java.awt.Container arrows = all(right, java.awt.Container.class).stream()
                .filter(c -> c.getLayout() instanceof xcnf.core.awt.VerticalFlowLayout && c.getComponentCount() == 2)
                .findFirst().orElseThrow();
        ((javax.swing.AbstractButton) arrows.getComponent(0)).doClick();
        // The remaining Att values are read through the table in view order, converting the model
        // column to its view index. This is the list the user sees after the include.
        availableAfterInclude.clear();
        for (int row = 0; row < table.getRowCount(); row++) {
            availableAfterInclude.add(String.valueOf(table.getValueAt(row, table.convertColumnIndexToView(model.findColumn("Att")))));
        }
        // OK closes the dialog, which lets the configuration action in the test return.
        all(dialog, javax.swing.AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().doClick();
    }

    @Test
    void maskDesignerStoresANewTabAndTheMaskShowsIt() throws Exception {
        // The timer's action runs on the event thread while the configuration action keeps the
        // dialog open there, so the dialog is worked from timer ticks. It acts only on a showing
        // CnfMaskDialog, so later ticks after OK do nothing.
        javax.swing.Timer user = new javax.swing.Timer(200, event -> java.util.stream.Stream.of(java.awt.Window.getWindows())
                .filter(window -> window instanceof CnfMaskDialog && window.isShowing()).map(CnfMaskDialog.class::cast)
                .findFirst().ifPresent(CnfMaskDialogTest::newTabWithNameAndCredit));
        // Passes the panel built on the event thread to the checks that follow.
        java.util.concurrent.atomic.AtomicReference<ViewPanel> customers = new java.util.concurrent.atomic.AtomicReference<>();
        user.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
                panel.init();
                panel.start();
                customers.set(panel);
                panel.getAction(StdFunc.ActionType.CONFIG_MASK).actionPerformed(new java.awt.event.ActionEvent(panel, 0, "config"));
            });
        } finally {
            // Stopped in finally so the timer cannot act on windows of later tests.
            user.stop();
        }
        // the included columns are no more available
        assertEquals(java.util.List.of("Nr.(ID)", "Status(STATUS_NR)", "Kunde seit(SINCE)", "Aktiv(ACTIVE)"), availableAfterInclude);
        // The two included columns are stored in the new tab "<new>"; ordered by name, CREDIT
        // comes before NAME.
        assertEquals(java.util.List.of("CREDIT", "NAME"), jdbc.queryForList(
                "select COLUMN_NAME from XCNF_COLUMN where VIEW_NAME='DEMO_CUSTOMER' and MASK_PANE='<new>' order by 1", String.class));
        SwingUtilities.invokeAndWait(() -> {
            XTabbedPane tabs = customers.get().getHorizontalTabbedPane();
            javax.swing.JTabbedPane pane = tabs.getTabbedPane().orElseThrow();
            // The new tab is found by its title. Its mask must show the labels Name and
            // Kreditrahmen, in that order, with empty labels ignored.
            int index = pane.indexOfTab("<new>");
            java.util.List<String> labels = all(tabs.getMaskPaneAt(index).getMaskPanel(), javax.swing.JLabel.class).stream()
                    .map(javax.swing.JLabel::getText).filter(text -> !text.isEmpty()).toList();
            assertEquals(java.util.List.of("Name", "Kreditrahmen"), labels);
        });
        // the other tests see the customers' masks as the demo has them
        jdbc.update("delete from XCNF_TAB where VIEW_NAME='DEMO_CUSTOMER' and MASK_PANE='<new>'");
        // Every customer column leaves any tab and gets its position back from RS_INDEX.
        jdbc.update("update XCNF_COLUMN set MASK_PANE=null, MASK_POSITION=RS_INDEX where VIEW_NAME='DEMO_CUSTOMER'");
    }

    @Test
    void maskBuilderStoresAChangedLayoutAndTheMaskShowsIt() throws Exception {
        // the user adds a row on top of the layout and presses OK
        String stored = inMaskBuilder("<table><cols>pref fill</cols><rows>pref pref</rows><hgap>6</hgap><vgap>4</vgap>"
                + "<mi><lcss>0,0</lcss><css>1,0</css><column>NAME</column></mi><mi><lcss>0,1</lcss><css>1,1</css><column>CREDIT</column></mi></table>", builder -> {
            // addRow puts a row of 60.0 on top of the two pref rows, so after OK the stored rows
            // read "60.0 pref pref" and the mask's layout has 3 rows.
            click(builder, "addRow");
            click(builder, "OK");
        });
        assertTrue(stored.contains("<rows>60.0 pref pref</rows>"));
        SwingUtilities.invokeAndWait(() -> {
            // Tab index 2 is taken to be the tab "Gestaltung" that inMaskBuilder worked on.
            XTabbedPane tabs = customers.getHorizontalTabbedPane();
            info.clearthought.layout.TableLayout layout = all(tabs.getMaskPaneAt(2).getMaskPanel(), javax.swing.JPanel.class).stream()
                    .map(javax.swing.JPanel::getLayout).filter(info.clearthought.layout.TableLayout.class::isInstance)
                    .map(info.clearthought.layout.TableLayout.class::cast).findFirst().orElseThrow();
            assertEquals(3, layout.getNumRow());
        });
    }

    /** The customers panel of the last {@link #inMaskBuilder}. */
    private static ViewPanel customers;

    /**
     * Opens the mask builder, as the developer menu's "Configure Mask" does on the table mask "Layout" of
     * the tab "Gestaltung" holding the given layout, and lets the user work in it once; an error report is
     * closed as the user would, the builder is closed at the end and the tab's stored parameters are put
     * back. Gives the parameters the builder stored.
     */
    private static String inMaskBuilder(String layout, java.util.function.Consumer<javax.swing.JDialog> user) throws Exception {
        // Used both for the select and, with its leading " from XCNF_TAB" cut off, as the where
        // part of the updates: " where VIEW_NAME=... and FILTER_VALUE=1".
        String where = " from XCNF_TAB where VIEW_NAME='DEMO_CUSTOMER' and MASK_PANE='Gestaltung' and FILTER_VALUE=1";
        String params = jdbc.queryForObject("select PANE_PARAMS" + where, String.class);
        // The reluctant .*? replaces only the first <table>...</table> section, leaving the rest
        // of the tab's parameters as stored.
        jdbc.update("update XCNF_TAB set PANE_PARAMS=?" + where.substring(" from XCNF_TAB".length()), params.replaceFirst("<table>.*?</table>", layout));
        // The timer keeps firing while the builder shows, so this flag hands the builder to the
        // user only once.
        java.util.concurrent.atomic.AtomicBoolean started = new java.util.concurrent.atomic.AtomicBoolean();
        // On each tick, a showing window that holds a JXErrorPane is closed. The builder, found by
        // the title "Maskbuilder", is given to the user once and then disposed, even if the user
        // fails.
        javax.swing.Timer timer = new javax.swing.Timer(200, event -> java.util.stream.Stream.of(java.awt.Window.getWindows()).filter(java.awt.Window::isShowing).forEach(window -> {
            if (!all(window, org.jdesktop.swingx.JXErrorPane.class).isEmpty()) {
                window.dispose();
            } else if (window instanceof javax.swing.JDialog builder && "Maskbuilder".equals(builder.getTitle()) && started.compareAndSet(false, true)) {
                try {
                    user.accept(builder);
                } finally {
                    builder.dispose();
                }
            }
        }));
        // an error report of the user's work blocks in this timer's action, so its events are not coalesced
        timer.setCoalesce(false);
        timer.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
                panel.init();
                panel.start();
                // in its frame, which is packed after a change
                xcnf.core.view.generator.ViewFrameGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewFrame(panel);
                // Kept for the checks after the builder closes, which read the panel's masks.
                customers = panel;
                javax.swing.JTabbedPane tabs = panel.getHorizontalTabbedPane().getTabbedPane().orElseThrow();
                // The builder opens on the selected tab, so "Gestaltung" is selected first.
                tabs.setSelectedIndex(tabs.indexOfTab("Gestaltung"));
                try {
                    // Returns only after the builder is closed, so the parameters read below are
                    // the ones it stored.
                    new xcnf.core.view.form.builder.ConfigureMask().open(panel);
                } catch (java.io.IOException exc) {
                    throw new IllegalStateException(exc);
                }
            });
            // Read before the finally block puts the old parameters back.
            return jdbc.queryForObject("select PANE_PARAMS" + where, String.class);
        } finally {
            timer.stop();
            // Put back in finally, so a failing user step still restores the tab.
            jdbc.update("update XCNF_TAB set PANE_PARAMS=?" + where.substring(" from XCNF_TAB".length()), params);
        }
    }

    private static void click(java.awt.Container window, String button) {
        // Throws when no button has exactly that text, which fails the test at that step.
        all(window, javax.swing.AbstractButton.class).stream().filter(b -> button.equals(b.getText())).findFirst().orElseThrow().doClick();
    }

    @Test
    void maskBuilderRepaintShowsEachButtonOnce() throws Exception {
        java.util.List<Integer> addRowButtons = new java.util.ArrayList<>();
        inMaskBuilder("<table><cols>pref fill</cols><rows>pref pref</rows><mi><lcss>0,0</lcss><css>1,0</css><column>NAME</column></mi></table>", builder -> {
            click(builder, "repaint");
            // Counts the addRow buttons once, after the repaint; more than one would mean the
            // repaint added the buttons again.
            addRowButtons.add((int) all(builder, javax.swing.AbstractButton.class).stream().filter(b -> "addRow".equals(b.getText())).count());
        });
        assertEquals(java.util.List.of(1), addRowButtons);
    }

    @Test
    void maskBuilderKeepsALabelSpanningTheTopRowsThatIsMovedUp() throws Exception {
        // Name's label spans rows 0 and 1 ("0,0,0,1"), and CREDIT is on row 2.
        String stored = inMaskBuilder("<table><cols>pref fill</cols><rows>pref pref pref</rows>"
                + "<mi><lcss>0,0,0,1</lcss><css>1,0</css><column>NAME</column></mi><mi><lcss>0,2</lcss><css>1,2</css><column>CREDIT</column></mi></table>", builder -> {
            javax.swing.JLabel name = all(builder, javax.swing.JLabel.class).stream().filter(label -> "Name".equals(label.getText())).findFirst().orElseThrow();
            // A single click on the label selects it, so "up" moves that label.
            name.dispatchEvent(new java.awt.event.MouseEvent(name, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            click(builder, "up");
            click(builder, "OK");
        });
        assertTrue(stored.contains("<lcss>0,0,0,1,f,f</lcss>"), stored);
    }

    @Test
    void maskBuilderUndoGoesBackAStepAndRedoForwardAlsoAfterAChange() throws Exception {
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        inMaskBuilder("<table><cols>pref fill</cols><rows>pref pref</rows><mi><lcss>0,0</lcss><css>1,0</css><column>NAME</column></mi></table>", builder -> {
            // From 2 rows: three addRow give 3, 4, 5; undo 4; addRow 5; undo 4; redo 5; addRow 6;
            // undo 5; redo 6. Each step's count is read from the builder's RdTableLayout.
            for (String button : "addRow addRow addRow undo addRow undo redo addRow undo redo".split(" ")) {
                click(builder, button);
                rows.add(all(builder, javax.swing.JPanel.class).stream().map(javax.swing.JPanel::getLayout)
                        .filter(layout -> layout.getClass().getSimpleName().equals("RdTableLayout"))
                        .map(info.clearthought.layout.TableLayout.class::cast).findFirst().orElseThrow().getNumRow());
            }
        });
        assertEquals(java.util.List.of(3, 4, 5, 4, 5, 4, 5, 6, 5, 6), rows);
    }
}
