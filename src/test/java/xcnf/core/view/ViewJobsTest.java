/*
 * Runs the view generators as the application does, on the demo data of the session's context. It
 * opens a frame with column and link modifiers given as strings, builds a model with a lambda view
 * modifier, shows a dialog, and copies a customer from one panel to paste it as a new order in
 * another. Each test builds its view through a generator's fluent builder and then reads the
 * resulting model.
 */
package xcnf.core.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescModifier;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

/** The view jobs as the application runs them: frames, dialogs, modifiers, copy and paste. */
class ViewJobsTest extends DemoSession {

    @Test
    void frameOpensWithColumnAndLinkModifiersGivenAsStrings() {
        // The column modifier names a column, an attribute and a quoted value with blanks; the
        // link modifier ORDERS - x is expected to drop the ORDERS link, which the last assertion
        // checks by its absence.
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_CUSTOMER")
                .columnModifier(ColumnDescModifier.of("NAME columnLabel \"Name der Firma\""))
                .linkModifier(LinkDescModifier.of("ORDERS - x")).generateViewFrame();
        final ViewModel customers = frame.getViewPanel().getViewModel();
        // Three demo customers, Adler AG first in model order.
        assertEquals(3, customers.getRowCount());
        assertEquals("Adler AG", ViewModels.getValueAt(customers, 0, "NAME", String.class));
        assertEquals("Name der Firma", customers.getColumnDesc(customers.findColumn("NAME")).getColumnLabel());
        // The links are read from the view description the model was built from, so a dropped link
        // no longer appears there.
        assertTrue(Arrays.stream(customers.getViewDesc().getLinkDescs(ctx)).map(LinkDesc::getLinkName)
                .noneMatch("ORDERS"::equals));
    }

    @Test
    void viewModifierReplacesTheColumnsOfTheView() {
        // The modifier receives the view description made for this model and swaps in a deep copy
        // of its columns with a new label, instead of changing the columns it was given.
        final ViewModel customers = ViewModelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").viewModifier((context, viewDesc) -> {
            final AbstractColumnDesc[] columns = ColumnDescs.deepCopy(viewDesc.getColumnDescs());
            ColumnDescs.findColumnDescByName(columns, "NAME").orElseThrow().columnLabel = "Firma";
            viewDesc.setColumnDescs(columns);
        }).generateViewModel();
        assertEquals("Firma", customers.getColumnDesc(customers.findColumn("NAME")).getColumnLabel());
    }

    @Test
    void dialogShowsTheRowsOfTheView() {
        // The dialog's title comes from the view, Kunden for the customers.
        final ViewDialog dialog = ViewDialogGenerator.generator(ctx).viewName("DEMO_CUSTOMER").makeViewDialog(null, false);
        try {
            assertEquals("Kunden", dialog.getTitle());
            assertEquals(3, dialog.getViewPanel().getViewModel().getRowCount());
        } finally {
            // Disposed in finally so the dialog's window does not outlive a failing assertion.
            dialog.dispose();
        }
    }

    @Test
    void copiedCustomerIsPastedAsNewOrder() {
        final ViewPanel customers = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
        // The panel is initialised and started before its table is used.
        customers.init();
        customers.start();
        final JTable customerTable = customers.getOptionalJTable().orElseThrow();
        final int mueller = ViewModels.findRowByValue(customers.getViewModel(), "NAME", "Müller GmbH");
        // The Müller row is selected in view coordinates, since the table may be sorted; doCopy
        // copies the selected rows.
        customerTable.setRowSelectionInterval(customerTable.convertRowIndexToView(mueller), customerTable.convertRowIndexToView(mueller));
        final List<CopyBuffer> copied = customers.doCopy();
        // The copy is tagged CUSTOMER, the tag the order panel's paste works from.
        assertEquals("CUSTOMER", copied.get(0).getTag());

        final ViewPanel orders = ViewPanelGenerator.generator(ctx).viewName("DEMO_ORDER").generateViewPanel();
        orders.init();
        orders.start();
        final ViewModel orderModel = orders.getViewModel();
        final int before = orderModel.getRowCount();
        // Pasting the customer adds one order at the end, whose CUSTOMER_ID is 1, the number of
        // Müller GmbH.
        orders.doPaste(copied, true, false);
        assertEquals(before + 1, orderModel.getRowCount());
        assertEquals(Integer.valueOf(1), ViewModels.getValueAt(orderModel, before, "CUSTOMER_ID", Integer.class));
    }
}
