/*
 * Builds view panels of the demo views and drives them on the Swing event thread through their
 * toolbar buttons, filter fields, tabs and copy and paste actions. Each test checks the outcome in
 * the view model, in the visible JTable or in the database queried through the inherited jdbc.
 * Buttons are located by walking the panel's component tree and matching each button's action by
 * identity against the panel's action for a StdFunc.ActionType. The inherited ctx feeds every
 * generator call, and the filter tests share one panel builder that wraps the customer model in a
 * SimpleFilterModel.
 */
package xcnf.core.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.SimpleFilterModel;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

/** Builds view panels of the demo views as the program does and works with them as the demo user. */
class ViewPanelJobsTest extends DemoSession {

    @Test
    void buttonBarInsertsSavesAndDeletesRows() throws Exception {
        // invokeAndWait blocks until the body has run on the event thread and rethrows anything
        // the body throws, assertion failures included, wrapped in InvocationTargetException,
        // which is why the test declares Exception.
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
            // The starting count is kept so the test can check that the insert adds exactly one
            // row and that the later delete and save bring the count back to it.
            final int rows = panel.getViewModel().getRowCount();
            button(panel, StdFunc.ActionType.INSERT).doClick();
            assertEquals(rows + 1, panel.getViewModel().getRowCount());
            // The name is written into whatever model row the panel has selected, so this relies
            // on the insert leaving the new row selected.
            ViewModels.setValueAt(panel.getViewModel(), "Knopf KG", ViewPanels.selectedModelRowOf(panel), "NAME");
            button(panel, StdFunc.ActionType.SAVE).doClick();
            // The count is taken from the database rather than from the model, so it proves that
            // SAVE wrote the inserted row.
            assertEquals(1, count("Knopf KG"));

            // The view is reloaded from the database, and the saved row is then looked up again by
            // its name instead of by its old index.
            button(panel, StdFunc.ActionType.REFRESH).doClick();
            ViewPanels.selectModelRowOf(panel, ViewModels.findRowByValue(panel.getViewModel(), "NAME", "Knopf KG"), true);
            panel.getViewModel().deleteRow(ViewPanels.selectedModelRowOf(panel));
            button(panel, StdFunc.ActionType.SAVE).doClick();
            assertEquals(0, count("Knopf KG"));
            // After the deleting save the model holds the starting number of rows again, for
            // example 3 before the insert, 4 after it and 3 at the end.
            assertEquals(rows, panel.getViewModel().getRowCount());
        });
    }

    @Test
    void actionOfAStructuredTypeFollowsTheSelectedRow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel items = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ITEM", false);
            // The action does nothing; only the enabled state that the action handler gives it is
            // checked.
            final Action filmsOnly = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                }
            };
            // The action is registered for single selections with the extra argument as given; the
            // two selections below show that its enabled state follows the values of the selected
            // row, not just the fact that one row is selected.
            items.getActionHandler().add(filmsOnly, ActionHandler.ONE_ROW_SELECTED, 4);
            ViewPanels.selectModelRowOf(items, ViewModels.findRowByValue(items.getViewModel(), "NAME", "Metropolis"));
            assertTrue(filmsOnly.isEnabled());
            ViewPanels.selectModelRowOf(items, ViewModels.findRowByValue(items.getViewModel(), "NAME", "Faust"));
            assertFalse(filmsOnly.isEnabled());
        });
    }

    @Test
    void textAndCheckFiltersNarrowTheRows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = filteredCustomers();
            final List<AbstractFilter> filters = ((SimpleFilterPanel) panel.getFilterPanel()).getAllFilter();
            // Rows are counted on the JTable, which shows the filtered model; before any filter is
            // on, all three customers are visible.
            assertEquals(3, panel.getOptionalJTable().orElseThrow().getRowCount());

            // The first filter belongs to NAME, as laid out by the filter spec in
            // filteredCustomers. Lowercase "schmidt" still matches "Schmidt & Co".
            final JTextField text = find(filters.get(0), JTextField.class);
            text.setText("schmidt");
            // postActionEvent fires the field's action listeners just as pressing Enter would, and
            // that applies the text filter.
            text.postActionEvent();
            assertEquals(1, panel.getOptionalJTable().orElseThrow().getRowCount());
            assertEquals("Schmidt & Co", ViewModels.getValueAt(panel.getViewModel(), 0, "NAME", String.class));

            // Switching the name filter off brings the model back to all three rows before the
            // check box filter is tried.
            filters.get(0).setFilterStatus(false);
            assertEquals(3, panel.getViewModel().getRowCount());
            // The click on the second filter's check box, the ACTIVE one, leaves a single row, and
            // that row is Adler AG.
            find(filters.get(1), JCheckBox.class).doClick();
            assertEquals("Adler AG", ViewModels.getValueAt(panel.getViewModel(), 0, "NAME", String.class));
            assertEquals(1, panel.getViewModel().getRowCount());
        });
    }

    /**
     * The generator first builds the model so that it can be wrapped in a SimpleFilterModel. The
     * panel is then generated on the wrapper, with a SimpleFilterPanel whose spec names the
     * columns NAME and ACTIVE, and is started with init followed by start.
     */
    private static ViewPanel filteredCustomers() {
        final ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER");
        final ViewModel customers = generator.generateViewModel();
        // The wrapper has to be set before generateViewPanel so that the panel and its filter
        // panel work on the filtered rows; the original view description is passed along
        // unchanged.
        generator.setViewModel(new SimpleFilterModel(customers), customers.getViewDesc());
        final ViewPanel panel = generator.selPanel(SimpleFilterPanel.class, "NAME 1 ACTIVE 2").generateViewPanel();
        panel.init();
        panel.start();
        return panel;
    }

    @Test
    void rebuiltFilterPanelIsSetAndCopied() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = filteredCustomers();
            final SimpleFilterPanel filterPanel = (SimpleFilterPanel) panel.getFilterPanel();
            final int name = panel.getViewModel().findColumn("NAME");
            // The first filter is set with the flag false, and the panel is then rebuilt from the
            // same spec. The second call, with the flag true, must leave the rebuilt NAME filter
            // switched on.
            filterPanel.setFilter(name, "schmidt", false);
            filterPanel.rebuild("NAME 1 ACTIVE 2");
            filterPanel.setFilter(name, "schmidt", true);
            assertTrue(filterPanel.getAllFilter().get(0).hasFilterStatus());
            assertEquals(1, panel.getOptionalJTable().orElseThrow().getRowCount());
            // The copy carries one filter per column named in the spec, so two in all.
            assertEquals(2, filterPanel.copy().getAllFilter().size());
        });
    }

    @Test
    void whereTermsAreAndedWithTheirOrGroupsKept() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The two andWhere terms must be joined as (Adler or Schmidt) and ACTIVE='1'. Adler AG
            // fails the ACTIVE term, so only Schmidt & Co remains. Without the brackets, the
            // clause Adler or (Schmidt and active) would give two rows.
            final ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER")
                    .andWhere("C.NAME='Adler AG' or C.NAME='Schmidt & Co'").andWhere("C.ACTIVE='1'").generateViewPanel();
            panel.init();
            panel.start();
            assertEquals(1, panel.getViewModel().getRowCount());
            assertEquals("Schmidt & Co", ViewModels.getValueAt(panel.getViewModel(), 0, "NAME", String.class));
        });
    }

    @Test
    void tabbedPanelShowsMasterAndLinkedView() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The modifier string is passed to the generator as given, and the panel it yields
            // carries a vertical tabbed pane with the master view and one linked view.
            final ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER")
                    .viewModifier("detailType 3").generateViewPanel();
            panel.init();
            panel.start();
            final TabbedViewPanel tabs = panel.getVerticalTabbedPane();
            assertNotNull(tabs);
            assertEquals(2, tabs.getTabCount());
            // A customer is selected before the second tab is shown so that the linked order view
            // loads that customer's orders, which number two.
            ViewPanels.selectModelRowOf(panel, ViewModels.findRowByValue(panel.getViewModel(), "NAME", "Müller GmbH"), true);
            tabs.setSelIndex(1);
            final ViewPanel orders = tabs.getCurrentViewPanel();
            assertEquals("DEMO_ORDER", orders.getViewName());
            assertEquals(2, orders.getViewModel().getRowCount());
        });
    }

    @Test
    void pasteButtonAndContextMenuPasteTheCopiedCustomerAsOrder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel customers = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
            ViewPanels.selectModelRowOf(customers, ViewModels.findRowByValue(customers.getViewModel(), "NAME", "Müller GmbH"), true);
            button(customers, StdFunc.ActionType.COPY).doClick();
            final ViewPanel orders = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false);
            // The paste action is fetched so the test can check, by identity, that a context menu
            // item is bound to the same object the paste button uses.
            final Object paste = orders.getAction(StdFunc.ActionType.PASTE);
            assertTrue(Stream.of(orders.getContextMenu().getComponents())
                    .anyMatch(item -> item instanceof JMenuItem menuItem && menuItem.getAction() == paste));
            final int rows = orders.getViewModel().getRowCount();
            button(orders, StdFunc.ActionType.PASTE).doClick();
            assertEquals(rows + 1, orders.getViewModel().getRowCount());
            // The pasted order is appended at the old row count and receives the copied customer's
            // key, 1, in CUSTOMER_ID.
            assertEquals(Integer.valueOf(1), ViewModels.getValueAt(orders.getViewModel(), rows, "CUSTOMER_ID", Integer.class));
        });
    }

    private static int count(final String name) {
        // The name is passed as a bound parameter, and the Integer result is unboxed to the int
        // return value.
        return jdbc.queryForObject("select count(*) from DEMO_CUSTOMER where NAME=?", Integer.class, name);
    }

    private static AbstractButton button(final ViewPanel panel, final StdFunc.ActionType actionType) {
        // Buttons are matched by identity with the panel's action object; if no button under the
        // panel's component carries it, an AssertionError naming the action type ends the test.
        final Object action = panel.getAction(actionType);
        return all(panel.getComponent()).filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                .filter(b -> b.getAction() == action).findFirst().orElseThrow(() -> new AssertionError(actionType));
    }

    private static <C> C find(final Component root, final Class<C> type) {
        // The first component of the type in depth-first order, root first, is returned;
        // orElseThrow throws NoSuchElementException when there is none.
        return all(root).filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * The component itself comes before its descendants, and a component that is not a Container
     * contributes only itself.
     */
    private static Stream<Component> all(final Component c) {
        return Stream.concat(Stream.of(c), c instanceof Container k
                ? Stream.of(k.getComponents()).flatMap(ViewPanelJobsTest::all) : Stream.empty());
    }
}
