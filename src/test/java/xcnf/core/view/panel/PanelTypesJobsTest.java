/*
 * Opens the demo views by name and checks their panel types and commands: the pivot entry of the
 * order context menu opens a cross-table frame, a quoted profile name in the PIVOT property yields
 * the same menu action, the "Öffnen" command button opens frames for the selected rows, the
 * history command writes the selected customer with a remark, and a sort chosen in the sort
 * dialog's grid is applied and kept for later panels. A fresh JDesktopPane is registered before
 * each test so the frames opened by the code under test land there and frame can look them up by
 * title. Most tests run on the event thread through invokeAndWait; the history test calls the
 * panel directly from the test thread.
 */
package xcnf.core.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.text.Collator;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.SortGridColumnModel;

/** The panel types, command panels and pivot entries of the demo views of 23_panels.sql, opened by name as the menu does. */
class PanelTypesJobsTest extends DemoSession {

    /**
     * Replaced before every test, so frame never finds a frame opened by an earlier test.
     */
    private JDesktopPane desktop;

    @BeforeEach
    void newDesktop() {
        desktop = new JDesktopPane();
        // Must be set before any frame is generated, because frame only searches the frames of
        // this desktop.
        XcnfInternalFrame.setDesktop(desktop);
    }

    @Test
    void pivotEntryOfTheOrdersOpensTheCrossTableProfile() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel orders = ViewFrameGenerator.generator(ctx).viewName("DEMO_ORDER").generateViewFrame().getViewPanel();
            // All order rows are selected before the menu entry is clicked, and the resulting
            // cross table has one row per customer of those orders.
            orders.getOptionalJTable().orElseThrow().selectAll();
            // The menu item is matched by its text, which equals the profile name held in the
            // PIVOT property.
            Stream.of(orders.getContextMenu().getComponents()).filter(JMenuItem.class::isInstance).map(JMenuItem.class::cast)
                    .filter(item -> "Umsatz".equals(item.getText())).findFirst().orElseThrow().doClick();
            // a row per customer of the orders
            assertEquals(2, frame("Kreuztabelle:  Bestellungen  (Umsatz)").getViewPanel().getViewModel().getRowCount());
        });
    }

    @Test
    void pivotEntryWithAQuotedOneWordProfileName() throws Exception {
        // Rewrites the PIVOT property with the profile name in double quotes; the finally block
        // restores the unquoted value so later tests read the original setting.
        jdbc.update("update XCNF_VIEW_PROPERTY set PROPERTY_VALUE = '[ $all ] 1 [ \"Umsatz\" ]' where VIEW_NAME = 'DEMO_ORDER' and PROPERTY_KEY = 'PIVOT'");
        try {
            SwingUtilities.invokeAndWait(() -> {
                final ViewPanel orders = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
                // The quotes are dropped from the action name, leaving a single action with the
                // same name as the unquoted form.
                assertEquals(List.of("Umsatz"), new Pivot(orders).createMenuActions("DEMO_ORDER").stream()
                        .map(action -> action.getValue(javax.swing.Action.NAME)).toList());
            });
        } finally {
            jdbc.update("update XCNF_VIEW_PROPERTY set PROPERTY_VALUE = '[ $all ] 1 [ Umsatz ]' where VIEW_NAME = 'DEMO_ORDER' and PROPERTY_KEY = 'PIVOT'");
        }
    }

    @Test
    void openButtonOfTheViewsOpensTheViewOfTheRow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel views = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_VIEWS", false);
            // findRowByValue yields a model row index, which selectModelRowOf applies to the
            // panel's selection.
            ViewPanels.selectModelRowOf(views, ViewModels.findRowByValue(views.getViewModel(), "VIEW_NAME", "DEMO_CATEGORY"), true);
            openButton(views).doClick();
            // The new frame bears the title of the selected view, and its model holds that view's
            // 5 rows.
            assertEquals(5, frame("Kategorien").getViewPanel().getViewModel().getRowCount());
        });
    }

    @Test
    void openButtonOfTheObjectsOpensOneFramePerViewWithItsObjects() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel objects = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_OBJECTS", false);
            final ViewModel model = objects.getViewModel();
            // Keeps the model rows whose NAME is one of the two values; they belong to different
            // views, so the click opens one frame per view, and single checks that each frame
            // holds exactly its selected object.
            ViewPanels.selectModelRowsOf(objects, IntStream.range(0, model.getRowCount())
                    .filter(row -> List.of("Schmidt & Co", "Bericht 2024").contains(ViewModels.getValueAt(model, row, "NAME", String.class)))
                    .toArray());
            openButton(objects).doClick();
            assertEquals("Schmidt & Co", ViewModels.getValueAt(single(frame("Kunden")), 0, "NAME", String.class));
            assertEquals("Bericht 2024", ViewModels.getValueAt(single(frame("Objekte mit Stichwörtern")), 0, "NAME", String.class));
        });
    }

    @Test
    void historyOfTheSelectedCustomerIsWrittenWithTheRemark() {
        // Runs without invokeAndWait; the result is checked through the database rather than
        // through Swing components.
        final ViewPanel customers = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER_HISTORY", false);
        ViewPanels.selectModelRowOf(customers, ViewModels.findRowByValue(customers.getViewModel(), "NAME", "Adler AG"), true);
        // doHistory returns 1 for the one selected row, and the query then finds exactly that
        // customer by the remark passed in.
        assertEquals(1, customers.doHistory("Vor der Preisrunde"));
        assertEquals(List.of("Adler AG"), jdbc.queryForList(
                "select NAME from DEMO_CUSTOMER_HIST where HIST_BEMERKUNG = ?", String.class, "Vor der Preisrunde"));
    }

    @Test
    void sortOfTheSortDialogIsAppliedAndKeptForTheViews() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel views = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_VIEWS", false);
            final AbstractColumnDesc[] columns = views.getViewModel().getAllColumnDescs();
            // the sort dialog's grid: title ticked, descending
            final SortGridColumnModel sortGrid = new SortGridColumnModel(ctx, columns, GridColumnModel.Type.SORT);
            sortGrid.setModel(views.getViewModel());
            sortGrid.init();
            final ViewPanel gridPanel = new CnfViewSort(views.getViewModel(), sortGrid, CnfView.TabFilter.TAB_MASK, null).getGridPanel();
            // shown, the dialog expands its grid to all columns
            gridPanel.doExpand();
            final ViewModel grid = gridPanel.getViewModel();
            final int title = ViewModels.findRowByValue(grid, "Attribut", "Titel");
            // The descending flag of the title row must be editable before it can be set.
            assertTrue(grid.isCellEditable(title, grid.findColumn("desc")));
            // Ticking P marks the title column for sorting, and ticking desc makes that sort
            // descending; both write into the column descriptions shared with the view.
            grid.setValueAt(Boolean.TRUE, title, grid.findColumn("P"));
            grid.setValueAt(Boolean.TRUE, title, grid.findColumn("desc"));
            // its OK puts the sort layout into the view description, then the panel sorts
            views.getViewDesc().setSortLayout(ColumnDescs.getSortLayout(columns));
            // sortOnLoad applies the sort layout from the view description to the rows already
            // loaded.
            views.sortOnLoad();
            assertSortedByTitleDescending(views.getViewModel());
            // A second panel, generated afresh, comes out in the same order, so the layout
            // outlives the panel that was sorted.
            assertSortedByTitleDescending(ViewPanelGenerators.generateViewPanel(ctx, "DEMO_VIEWS", false).getViewModel());
        });
    }

    private static void assertSortedByTitleDescending(final ViewModel views) {
        final List<String> titles = IntStream.range(0, views.getRowCount())
                .mapToObj(row -> ViewModels.getValueAt(views, row, "VIEW_TITLE", String.class)).toList();
        // Compares the titles with a copy sorted by the default locale's Collator in reverse;
        // equality holds only when the titles are already in descending order, and an empty model
        // passes trivially.
        assertEquals(titles.stream().sorted(Collator.getInstance().reversed()).toList(), titles);
    }

    /**
     * Fails unless the frame's model holds exactly one row, then returns that model for reading.
     */
    private static ViewModel single(final ViewFrame frame) {
        final ViewModel model = frame.getViewPanel().getViewModel();
        assertEquals(1, model.getRowCount());
        return model;
    }

    /**
     * Looks up an internal frame of the test's desktop by its exact title; a missing frame raises
     * an AssertionError naming the title.
     */
    private ViewFrame frame(final String title) {
        return (ViewFrame) Stream.of(desktop.getAllFrames()).filter(frame -> title.equals(frame.getTitle())).findFirst()
                .orElseThrow(() -> new AssertionError(title));
    }

    /**
     * Searches the whole command panel tree for the first button whose text is "Öffnen".
     */
    private static AbstractButton openButton(final ViewPanel panel) {
        return all(panel.getCmdPanel()).filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                .filter(button -> "Öffnen".equals(button.getText())).findFirst().orElseThrow();
    }

    /**
     * Pre-order stream of a component and all its descendants, matching the helper of the sibling
     * test.
     */
    private static Stream<Component> all(final Component c) {
        return Stream.concat(Stream.of(c), c instanceof Container k
                ? Stream.of(k.getComponents()).flatMap(PanelTypesJobsTest::all) : Stream.empty());
    }
}
