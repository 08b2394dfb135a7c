/*
 * Tests the customer and order views on the demo database by acting as a user would: panels are
 * built through the view generators, rows are chosen by NAME, and copy, paste, creators, links and
 * save run as actions. Results are checked in the view models, or by counting rows with SQL. The
 * application model is opened once for all tests. Input forms of creators are answered by a
 * background thread that polls the open windows while the test thread waits in the creator. Save
 * runs on the event thread and waits, so each SQL check sees stored rows.
 */
package xcnf.core.view.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.TestDatabase;
import xcnf.core.app.XApplicationModel;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.creator.DefaultCreator;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.dialog.XViewDialog;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;

/**
 * The jobs of the customers and their orders ("Kunden", "Kunden als Dialog", "Aufträge", "Neuer Kunde anlegen",
 * "Kunden ohne Bestellungen"): read-only dialog, creators, link controller, pasters and the updater of the orders.
 */
class LinkJobsTest extends DemoSession {

    /**
     * Shared by the tests that open frames or creators through the application's menu entries; set
     * once before any test runs.
     */
    private static XApplicationModel app;

    @BeforeAll
    static void openApplication() throws Exception {
        // ctx is the inherited session context, so the application runs on the same database the
        // tests query.
        app = TestDatabase.application(ctx);
    }

    /** The demo rows stay as loaded for the other tests. */
    @AfterEach
    void restoreDemoRows() throws Exception {
        // Orders are deleted before customers, so no order is left pointing at a removed customer;
        // ids above 3 are the rows the tests add.
        SqlExecutor.executeCmdInTransaction(ctx, "delete from DEMO_ORDER where ORDER_ID > ?", 3);
        SqlExecutor.executeCmdInTransaction(ctx, "delete from DEMO_CUSTOMER where ID > ?", 3);
        // Puts back values that tests change, such as the credit of customer 2, which
        // savingAnOrderRefreshesTheCustomer sets to 999.
        SqlExecutor.executeCmdInTransaction(ctx, "update DEMO_ORDER set AMOUNT = ? where ORDER_ID = ?", 42.5, 3);
        SqlExecutor.executeCmdInTransaction(ctx, "update DEMO_CUSTOMER set CREDIT = ? where ID = ?", 250.5, 2);
    }

    /**
     * Every panel here runs init before start, and its rows are read only afterwards.
     */
    private static ViewPanel open(String viewName) {
        final ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName(viewName).generateViewPanel();
        panel.init();
        panel.start();
        return panel;
    }

    private static void select(ViewPanel panel, String name) {
        // orElseThrow fails the test when the view has no table.
        final JTable table = panel.getOptionalJTable().orElseThrow();
        // The model row is converted to a view row because the table may be sorted; selecting the
        // model index directly could hit another customer.
        final int row = table.convertRowIndexToView(ViewModels.findRowByValue(panel.getViewModel(), "NAME", name));
        table.setRowSelectionInterval(row, row);
    }

    private static void save(ViewPanel panel) throws Exception {
        // Runs the SAVE action on the event dispatch thread and waits for it, so the SQL checks
        // that follow see the stored rows.
        SwingUtilities.invokeAndWait(() -> panel.getAction(StdFunc.ActionType.SAVE).actionPerformed(new ActionEvent(panel, 0, "save")));
    }

    private static long count(String sql, Object... args) throws Exception {
        // The count query always yields a value; orElseThrow would fail the test if it did not.
        return SqlExecutor.selectOptionalValue(ctx, sql, Long.class, args).orElseThrow();
    }

    /** Fills the first row of the creator's input form once it shows, then presses "OK". */
    private static Thread answerForm(String title, Map<String, Object> values) {
        // Polls up to 200 times, 100 ms apart, which is about 20 seconds, for a showing
        // XViewDialog with the given title. The thread is started before the call that opens the
        // form, because that call returns only after the form is closed. If no such dialog
        // appears, the thread ends without acting, and the test's join returns.
        final Thread answer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof XViewDialog dialog && w.isShowing() && title.equals(dialog.getTitle())) {
                        try {
                            SwingUtilities.invokeAndWait(() -> {
                                // The edits and the OK click run on the event thread; each column
                                // is found by name in row 0 of the form's model.
                                final ViewModel form = dialog.getViewPanel().getViewModel();
                                values.forEach((column, value) -> form.setValueAt(value, 0, form.findColumn(column)));
                                button(dialog, "OK").doClick();
                            });
                        } catch (Exception failure) {
                            throw new IllegalStateException(failure);
                        }
                        // Only the first matching dialog is answered; the thread then ends.
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the polling quietly.
                    return;
                }
            }
        });
        answer.start();
        return answer;
    }

    /**
     * Searches depth first through the nested containers and returns the first button whose text
     * matches exactly. It returns null when no button matches, which linkMarkedDeletedIsNotOffered
     * checks for.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton b && text.equals(b.getText())) {
                return b;
            }
            if (c instanceof Container k) {
                final AbstractButton found = button(k, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void readOnlyDialogNeitherInsertsNorDeletesNorPastes() {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Müller GmbH");
        // The copy is taken from an editable panel, so there is something to paste into the
        // read-only dialog.
        final List<CopyBuffer> copied = customers.doCopy();
        // The dialog shows the same view as customers. An equal row count after the paste
        // therefore means no row was added.
        final ViewDialog dialog = ViewDialogGenerator.generator(ctx).viewName("DEMO_CUSTOMER").makeViewDialog(null, false);
        try {
            final ViewPanel panel = dialog.getViewPanel();
            assertFalse(panel.getViewModel().canInsert(true));
            assertFalse(panel.getViewDesc().hasDeleteRight());
            assertFalse(panel.getViewDesc().hasUpdateRight());
            panel.doPaste(copied, true, false);
            assertEquals(customers.getViewModel().getRowCount(), panel.getViewModel().getRowCount());
        } finally {
            dialog.dispose();
        }
    }

    @Test
    void linkCreatorOfTheOrdersTakesTheCustomerOfTheMaster() throws Exception {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Schmidt & Co");
        // The orders panel is linked to the selected master row, Schmidt & Co, which has ID 2 as
        // the assertion below shows.
        final ViewPanel orders = ViewPanelGenerators.generateLinkedViewPanel(customers, "ORDERS");
        final Thread answer = answerForm("Neue Bestellung", Map.of("AMOUNT", 77.0));
        DefaultCreator.getCreator(ctx, "DEMO_ORDER").create(orders);
        // Waits until the form has been filled and confirmed. The new order is then the last row
        // of the linked model.
        answer.join();
        final int row = orders.getViewModel().getRowCount() - 1;
        assertEquals(Integer.valueOf(2), ViewModels.getValueAt(orders.getViewModel(), row, "CUSTOMER_ID", Integer.class));
        save(orders);
        assertEquals(1, count("select count(*) from DEMO_ORDER where CUSTOMER_ID = 2 and AMOUNT = 77"));
    }

    @Test
    void simpleCreatorOfTheMenuSavesANewCustomer() throws Exception {
        final JDesktopPane desktop = new JDesktopPane();
        // Internal frames open on this desktop, so the frame the creator opens is found as the
        // desktop's first frame.
        XcnfInternalFrame.setDesktop(desktop);
        final Thread answer = answerForm("Neuer Kunde", Map.of("NAME", "Neukunde KG"));
        // The creator is given as a class name followed by a view name.
        app.createOpenWithCreator("DEMO_CUSTOMER", "xcnf.core.view.creator.SimpleCreator DEMO_CUSTOMER_NEW");
        answer.join();
        save(((ViewFrame) desktop.getAllFrames()[0]).getViewPanel());
        assertEquals(1, count("select count(*) from DEMO_CUSTOMER where NAME = ?", "Neukunde KG"));
    }

    @Test
    void ordersLinkIsEnabledForActiveCustomersOnly() {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        // The button is looked up once, before any row is selected. Its enabled state is then read
        // after each selection, so it follows the selected customer: Adler AG disables it and
        // Müller GmbH enables it.
        final AbstractButton link = button(customers.getContextMenu(), "Bestellungen");
        select(customers, "Adler AG");
        assertFalse(link.isEnabled());
        select(customers, "Müller GmbH");
        assertTrue(link.isEnabled());
    }

    @Test
    void inactiveCustomerOpensNoOrdersByDoubleClickOrOpen() {
        final JDesktopPane desktop = new JDesktopPane();
        XcnfInternalFrame.setDesktop(desktop);
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Adler AG");
        final JTable table = customers.getOptionalJTable().orElseThrow();
        // A MOUSE_CLICKED event with click count 2 at (5,5) stands for a double click on the
        // table. For the inactive customer, no frame may appear on the desktop.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        assertEquals(0, desktop.getAllFrames().length);
        assertFalse(customers.getAction(StdFunc.ActionType.OPEN).isEnabled());
    }

    @Test
    void closedOrdersFrameHandsTheSelectionBackToItsCustomers() throws Exception {
        final JDesktopPane desktop = new JDesktopPane();
        XcnfInternalFrame.setDesktop(desktop);
        // The desktop sits in a visible window so that internal frames can be selected and closed,
        // as they are on screen.
        final JFrame window = new JFrame();
        window.setContentPane(desktop);
        window.setSize(800, 600);
        window.setVisible(true);
        try {
            // All frame work runs on the event thread.
            SwingUtilities.invokeAndWait(() -> {
                final ViewFrame customers = (ViewFrame) app.openXCnfViewFrame("DEMO_CUSTOMER", null, null, null, null, true);
                // A second frame is open so the test can show that closing the orders frame
                // selects its customers frame and not this other frame.
                final ViewFrame other = (ViewFrame) app.openXCnfViewFrame("DEMO_ORDER", null, null, null, null, true);
                select(customers.getViewPanel(), "Müller GmbH");
                // OPEN on Müller GmbH opens the orders frame and selects it, so getSelectedFrame
                // below returns that frame.
                customers.getViewPanel().getAction(StdFunc.ActionType.OPEN).actionPerformed(new ActionEvent(customers, 0, "open"));
                desktop.getSelectedFrame().doDefaultCloseAction();
                assertSame(customers, desktop.getSelectedFrame());
                // Both remaining frames are closed so no frame outlives the test.
                other.doDefaultCloseAction();
                customers.doDefaultCloseAction();
            });
        } finally {
            window.dispose();
        }
    }

    @Test
    void linkMarkedDeletedIsNotOffered() {
        XcnfInternalFrame.setDesktop(new JDesktopPane());
        // The link modifier is the fifth argument. With it, the context menu must have no entry
        // "Bestellungen", and button returns null.
        final ViewFrame frame = (ViewFrame) app.openXCnfViewFrame("DEMO_CUSTOMER", null, null, null, LinkDescModifier.of("ORDERS - x"), true);
        assertNull(button(frame.getViewPanel().getContextMenu(), "Bestellungen"));
    }

    @Test
    void pastedCustomerTakesItsOrdersAlong() throws Exception {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Müller GmbH");
        final long before = count("select count(*) from DEMO_ORDER");
        // The copy of Müller GmbH (ID 1) is pasted into the same panel; saving stores it as a new
        // customer.
        customers.doPaste(customers.doCopy(), true, false);
        save(customers);
        final long orders = count("select count(*) from DEMO_ORDER where CUSTOMER_ID = 1");
        // Worked case: if there were 3 orders and customer 1 has 2, the total must become 5, and
        // all 2 new orders must belong to the customer with the highest ID, which is the pasted
        // copy.
        assertEquals(before + orders, count("select count(*) from DEMO_ORDER"));
        assertEquals(orders, count("select count(*) from DEMO_ORDER where CUSTOMER_ID = (select max(ID) from DEMO_CUSTOMER)"));
    }

    @Test
    void customerPastedIntoOrdersGivesAnOrderNote() {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Adler AG");
        final ViewPanel orders = open("DEMO_ORDER");
        final int before = orders.getViewModel().getRowCount();
        // Adler AG (ID 3) pasted into the orders gives one new row at index before, which is the
        // old row count. That row carries customer 3 and the note "Kundenauftrag".
        orders.doPaste(customers.doCopy(), true, false);
        assertEquals(Integer.valueOf(3), ViewModels.getValueAt(orders.getViewModel(), before, "CUSTOMER_ID", Integer.class));
        assertEquals("Kundenauftrag", ViewModels.getValueAt(orders.getViewModel(), before, "NOTE", String.class));
    }

    @Test
    void customerPastedIntoTheOrdersOfACustomerGivesAnOrderOfTheMaster() {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Adler AG");
        // The copy holds Adler AG (ID 3). The master selected afterwards is Schmidt & Co (ID 2),
        // and the pasted order must take 2 from the master, not 3 from the copy.
        final List<CopyBuffer> copied = customers.doCopy();
        select(customers, "Schmidt & Co");
        final ViewPanel orders = ViewPanelGenerators.generateLinkedViewPanel(customers, "ORDERS");
        final int before = orders.getViewModel().getRowCount();
        orders.doPaste(copied, true, false);
        assertEquals(Integer.valueOf(2), ViewModels.getValueAt(orders.getViewModel(), before, "CUSTOMER_ID", Integer.class));
        assertEquals("Kundenauftrag", ViewModels.getValueAt(orders.getViewModel(), before, "NOTE", String.class));
    }

    @Test
    void savingAnOrderRefreshesTheCustomer() throws Exception {
        final ViewPanel customers = open("DEMO_CUSTOMER");
        select(customers, "Schmidt & Co");
        final ViewPanel orders = ViewPanelGenerators.generateLinkedViewPanel(customers, "ORDERS");
        // setMasterRows hands the selected customer to the orders before refresh reads its orders.
        orders.getViewModel().setMasterRows();
        orders.getViewModel().refresh();
        // The credit is changed directly in the database, outside the panels, so the customers
        // model can show 999 only if saving the order rereads the customer.
        SqlExecutor.executeCmd(ctx, "update DEMO_CUSTOMER set CREDIT = ? where ID = ?", 999, 2);
        orders.getViewModel().setValueAt(43.5, 0, orders.getViewModel().findColumn("AMOUNT"));
        save(orders);
        // The row is looked up after the save, since the refresh may have reordered the customers.
        final int schmidt = ViewModels.findRowByValue(customers.getViewModel(), "NAME", "Schmidt & Co");
        assertEquals(999.0, ViewModels.getValueAt(customers.getViewModel(), schmidt, "CREDIT", Number.class).doubleValue());
    }
}
