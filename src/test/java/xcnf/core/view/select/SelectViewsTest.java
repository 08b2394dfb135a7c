/*
 * Exercises the select demo views: a view modifier that switches off a view's active filter, the
 * customer list of an order whose offered statuses depend on the order's amount, a criterion typed
 * into the select dialog that narrows the orders, and a saved selection whose criteria show up in
 * a linked select pane. Model work runs on the event thread through invokeAndWait. The customer
 * list is a modal dialog, so customerListOf opens it with invokeLater, polls Window.getWindows
 * from the test thread until it shows, reads it and cancels it. The helpers open and values are
 * used throughout.
 */
package xcnf.core.view.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;


import xcnf.core.Labels;
import xcnf.core.DemoSession;
import xcnf.core.swing.JTables;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.LovEditor;
import xcnf.core.view.form.pane.LinkSelectPane;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.modifier.SelPanelFilterDisabler;
import xcnf.core.view.panel.ViewPanel;

/** The demo views of the select part (31_select.sql): filter disabler, customer list, saved selections. */
class SelectViewsTest extends DemoSession {

    /**
     * Generates the panel and calls init then start, so the returned panel's model is loaded
     * before any test reads it.
     */
    private static ViewPanel open(ViewPanelGenerator<?> generator) {
        ViewPanel panel = generator.generateViewPanel();
        panel.init();
        panel.start();
        return panel;
    }

    /**
     * Collects one column's raw values in model row order; an empty model gives an empty list.
     */
    private static List<Object> values(ViewModel model, String column) {
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            values.add(ViewModels.getValueAt(model, row, column));
        }
        return values;
    }

    @Test
    void customersWithTheActiveFilterSwitchedOff() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // With the view's own filter, no row has ACTIVE equal to FALSE.
            List<Object> filtered = values(open(ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER_AKTIV")).getViewModel(), "ACTIVE");
            assertFalse(filtered.contains(Boolean.FALSE));
            // as the menu entry opens them, with the modifier named by its class
            ViewPanel unfiltered = open(ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER_AKTIV")
                    .viewModifier(new SelPanelFilterDisabler()));
            // The same view generated with SelPanelFilterDisabler contains at least one inactive
            // customer, so the modifier removed the filter.
            assertTrue(values(unfiltered.getViewModel(), "ACTIVE").contains(Boolean.FALSE));
        });
    }

    /** Opens the customer list of the order with the given amount as a double click does, gives its statuses and closes it. */
    private static List<Object> customerListOf(ViewPanel orders, double amount) throws Exception {
        JTable table = orders.getOptionalJTable().orElseThrow();
        ViewModel model = orders.getViewModel();
        // Both the model row and the model column are converted to view indexes, because
        // editCellAt and getCellEditor take view coordinates.
        int row = table.convertRowIndexToView(ViewModels.findRowByValue(model, "AMOUNT", amount));
        int column = table.convertColumnIndexToView(model.findColumn("CUSTOMER_ID"));
        // Posted with invokeLater, not invokeAndWait: starting the editor opens a modal dialog
        // that does not return until it is closed, so waiting on it here would block the test
        // thread.
        SwingUtilities.invokeLater(() -> {
            // A click count of 2 in the mouse event makes the edit start as a double click would.
            table.editCellAt(row, column, new MouseEvent(table, 0, 0L, 0, 0, 0, 2, false));
            ((LovEditor<?>) table.getCellEditor(row, column)).startCellEditing();
        });
        JDialog list = null;
        // Polls up to 100 times at 100 ms, about ten seconds, for a showing dialog titled
        // "Kunden"; if none appears, list stays null and assertNotNull fails.
        for (int wait = 0; list == null && wait < 100; wait++) {
            Thread.sleep(100);
            list = Stream.of(Window.getWindows()).filter(window -> window instanceof JDialog dialog && window.isShowing()
                    && "Kunden".equals(dialog.getTitle())).map(JDialog.class::cast).findFirst().orElse(null);
        }
        assertNotNull(list);
        List<Object> statuses = new ArrayList<>();
        // Copied into a variable that is never reassigned, because list changes inside the loop
        // and so cannot be used in the lambda.
        JDialog dialog = list;
        // Reads the statuses while the dialog is still open, then clicks "Abbrechen" to close it,
        // which lets the editing call posted above return.
        SwingUtilities.invokeAndWait(() -> {
            LovEditor<?> editor = (LovEditor<?>) table.getCellEditor(row, column);
            statuses.addAll(values(editor.getLovPanel().getViewModel(), "STATUS_NR"));
            find(dialog, AbstractButton.class).stream().filter(button -> "Abbrechen".equals(button.getText())).findFirst().orElseThrow().doClick();
        });
        return statuses;
    }

    /**
     * Collects every component of the type in pre-order, the root included; the callers take index
     * 0 or filter the list.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    @Test
    void customerListOfABigOrderOffersOnlyOpenCustomers() throws Exception {
        // A one-element array lets the lambda running on the event thread hand the panel back to
        // the test thread.
        ViewPanel[] orders = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> orders[0] = open(ViewPanelGenerator.generator(ctx).viewName("DEMO_ORDER_LOV")));
        // the DIP expression "AMOUNT >= 100" of the list's select modifier switches the status 1 on
        List<Object> big = customerListOf(orders[0], 120.0);
        // Fails on an empty list so that the forEach check below cannot pass without checking
        // anything.
        assertFalse(big.isEmpty());
        big.forEach(status -> assertEquals(1L, ((Number) status).longValue()));
        // For the order of 42.5 the list also offers customers whose status is not 1.
        assertTrue(customerListOf(orders[0], 42.5).stream().anyMatch(status -> ((Number) status).longValue() != 1L));
    }

    @Test
    void customerListWhoseSelectBlockEndsRightAfterItsInnerBlock() throws Exception {
        ViewPanel[] orders = new ViewPanel[1];
        // Replaces the editor parameters of CUSTOMER_ID with a string whose select block closes
        // right after its inner {e} block; its expression AMOUNT >= 0 holds for the order of 42.5,
        // so only status 1 is expected.
        SwingUtilities.invokeAndWait(() -> orders[0] = open(ViewPanelGenerator.generator(ctx).viewName("DEMO_ORDER_LOV")
                .columnModifier((view, columnDescs) -> Stream.of(columnDescs).filter(cd -> "CUSTOMER_ID".equals(cd.getColumnName()))
                        .forEach(cd -> cd.editorFactoryParams = "DEMO_CUSTOMER {s STATUS_NR {v 1} {e AMOUNT >= 0}} ID CUSTOMER_ID"))));
        List<Object> statuses = customerListOf(orders[0], 42.5);
        assertFalse(statuses.isEmpty());
        statuses.forEach(status -> assertEquals(1L, ((Number) status).longValue()));
    }

    @Test
    void customerTypedIntoTheListCriterionSelectsHisOrders() throws Exception {
        // the user closes a message of an input error
        Timer user = new Timer(100, event -> Stream.of(Window.getWindows()).filter(window -> window.isShowing()
                && window instanceof JDialog dialog && "Eingabefehler".equals(dialog.getTitle())).forEach(Window::dispose));
        user.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                ViewPanel orders = open(ViewPanelGenerator.generator(ctx).viewName("DEMO_ORDER_LOV"));
                SimpleSelectDialogPanel dialogPanel = (SimpleSelectDialogPanel) orders.getSelectDialogPanel(null, true, false);
                SelectDialog dialog = new SelectDialog(null, "DEMO_ORDER_LOV", dialogPanel);
                // the user enters the field of "Kunde (Liste)", which switches it on, types 2 and leaves it
                JTextField field = find(find(dialogPanel, CnfSelectPane.class).get(0), JTextField.class).get(0);
                // Each focus listener gets a FOCUS_GAINED event directly, as focusing the field
                // would deliver it.
                Stream.of(field.getFocusListeners()).forEach(listener -> listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED)));
                field.setText("2");
                // Ends the open edit and commits the typed 2; true means the edit stopped without
                // an error.
                assertTrue(EditorControl.stopEditing());
                // The OK button is matched by the localized label from Labels, with the button
                // text trimmed first.
                find(dialog.getContentPane(), AbstractButton.class).stream()
                        .filter(button -> button.getText().trim().equals(Labels.okLabel())).findFirst().orElseThrow().doClick();
                // After OK has been clicked, row 1 of the KUNDE criterion is set to false; the
                // check that follows expects the orders to still list only customer 2.
                dialogPanel.getSelectModel().setValueAt(false, 1, dialogPanel.getSelectModel().findColumn("KUNDE"));
                assertEquals(List.of(2), values(orders.getViewModel(), "CUSTOMER_ID"));
            });
        } finally {
            user.stop();
        }
    }

    @Test
    void savedSelectionShowsItsCriteria() throws Exception {
        // The preference row with ID 88 and the criterion with CONTEXT_NR 88 belong together: an
        // enabled, non-negated criterion 'M%' on NAME of DEMO_CUSTOMER.
        jdbc.update("insert into XCNF_SEARCH_PREFERENCES (ID, CONTEXT, NAME, CREATOR) values (88, 'DEMO_CUSTOMER', 'Mit M', 1)");
        jdbc.update("insert into XCNF_SELECT_CRITERIA (CONTEXT_NR, VIEW_NAME, CRITERIA_NAME, CRITERIA_VALUE, IS_ENABLED, CRITERIA_NEGATED)"
                + " values (88, 'DEMO_CUSTOMER', 'NAME', 'M%', 1, 0)");
        ViewPanel[] selections = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            selections[0] = open(ViewPanelGenerator.generator(ctx).viewName("DEMO_SELECTIONS"));
            ViewModel model = selections[0].getViewModel();
            // The ID is looked up as a Long, 88L, to match the value type held in the model's ID
            // column.
            JTables.selectModelRowOf(selections[0].getOptionalJTable().orElseThrow(), ViewModels.findRowByValue(model, "ID", 88L), true);
        });
        // A separate invokeAndWait is queued behind any events the selection posted, so the linked
        // pane has been filled when it is read.
        SwingUtilities.invokeAndWait(() -> {
            LinkSelectPane pane = (LinkSelectPane) selections[0].getHorizontalTabbedPane().getMaskPaneAt(0);
            SelectPanelAdapter criteria = (SelectPanelAdapter) pane.getEmbeddedViewPanel();
            SelectModel selectModel = criteria.getInnerSelect().getSelectModel();
            int name = selectModel.findColumn("NAME");
            // Row 0 holds the criterion value and row 1 its enabled flag; loading the saved
            // criteria must not mark the pane as modified.
            assertEquals("M%", selectModel.getValueAt(0, name));
            assertEquals(Boolean.TRUE, selectModel.getValueAt(1, name));
            assertFalse(criteria.isModified());
        });
    }
}
