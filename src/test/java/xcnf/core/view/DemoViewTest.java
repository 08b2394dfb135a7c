/*
 * Runs the demo customer view through generated view models as the demo user and checks the
 * results against the demo database. Each test builds its model from the session's shared context
 * and names the view "DEMO_CUSTOMER". The tests cover a filtered read, a link to orders, a
 * modifier string, and a full insert, change and delete cycle. The access-profile test changes
 * that shared context, so it restores profile 2 before it ends.
 */
package xcnf.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/** Opens the demo views of 20_views.sql as the demo user (access profile 2). */
class DemoViewTest extends DemoSession {

    @Test
    void viewIsReadWithWhereClauseAndOrder() {
        // The bound value 100 fills the placeholder, so only customers with a credit above 100 are
        // read. The asserts on rows 0 and 1 rely on the order in which the view returns them.
        final ViewModel customers = ViewModelGenerator.generator(ctx).viewName("DEMO_CUSTOMER")
                .where("C.CREDIT > ?", 100).generateViewModel();
        assertEquals(2, customers.getRowCount());
        assertEquals("Müller GmbH", ViewModels.getValueAt(customers, 0, "NAME", String.class));
        assertEquals("Schmidt & Co", ViewModels.getValueAt(customers, 1, "NAME", String.class));
        assertEquals("Kunden", customers.getViewDesc().getViewTitle());
    }

    @Test
    void rowsAreInsertedChangedAndDeleted() throws Exception {
        final ViewModel customers = ViewModelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewModel();
        assertTrue(customers.canInsert(true));
        final int row = customers.insertRow();
        ViewModels.setValueAt(customers, "Neukunde KG", row, "NAME");
        // Each change is saved and committed before the separate jdbc query counts rows, so the
        // count sees the committed state.
        customers.save(false);
        customers.commit();
        assertEquals(1, jdbc.queryForObject("select count(*) from DEMO_CUSTOMER where NAME='Neukunde KG'", Integer.class));

        // After refresh the row index may have moved, so the saved row is looked up again by its
        // name instead of reusing the index from insertRow.
        customers.refresh();
        final int saved = ViewModels.findRowByValue(customers, "NAME", "Neukunde KG");
        ViewModels.setValueAt(customers, "Altkunde KG", saved, "NAME");
        customers.save(false);
        customers.commit();
        assertEquals(1, jdbc.queryForObject("select count(*) from DEMO_CUSTOMER where NAME='Altkunde KG'", Integer.class));

        customers.refresh();
        customers.deleteRow(ViewModels.findRowByValue(customers, "NAME", "Altkunde KG"));
        customers.save(false);
        customers.commit();
        // The pattern '%kunde KG' matches both "Neukunde KG" and "Altkunde KG", so a count of 0
        // shows that neither name is left.
        assertEquals(0, jdbc.queryForObject("select count(*) from DEMO_CUSTOMER where NAME like '%kunde KG'", Integer.class));
    }

    @Test
    void profileWithoutInsertRightMayNotInsert() {
        assertTrue(ViewContexts.isInsertAllowed(ctx, "DEMO_CUSTOMER"));
        // The context is shared by all tests of the session. The finally block must set profile
        // "2" again, or later tests would run without the insert right.
        ViewContexts.setAccessProfileFor(ctx, "1");
        try {
            assertFalse(ViewContexts.isInsertAllowed(ctx, "DEMO_CUSTOMER"));
            final ViewModel customers = ViewModelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewModel();
            assertFalse(customers.getViewDesc().hasInsertRight());
            assertFalse(customers.canInsert(true));
        } finally {
            ViewContexts.setAccessProfileFor(ctx, "2");
        }
    }

    @Test
    void linkLeadsToTheOrdersOfTheSelectedCustomer() throws Exception {
        final ViewModel customers = ViewModelGenerator.generator(ctx).viewName("DEMO_CUSTOMER")
                .where("C.ID = ?", 1).generateViewModel();
        // The "ORDERS" link view is generated from the customer model. setMasterRow(0) binds it to
        // the only customer read (ID 1), and refresh then loads that customer's two orders.
        final ViewModel orders = ViewModelGenerators.generateViewModel(ctx, customers, "ORDERS");
        orders.setMasterRow(0);
        orders.refresh();
        assertEquals(2, orders.getRowCount());
        assertEquals(Integer.valueOf(1), ViewModels.getValueAt(orders, 1, "CUSTOMER_ID", Integer.class));
    }

    @Test
    void modifierStringChangesTheView() {
        final ViewModel customers = ViewModelGenerator.generator(ctx).viewName("DEMO_CUSTOMER")
                .viewModifier("viewTitle 'Alle Kunden' noData true").noData().generateViewModel();
        assertEquals("Alle Kunden", customers.getViewDesc().getViewTitle());
        assertEquals(0, customers.getRowCount());
    }
}
