/*
 * Checks the application's menu jobs that open a view frame with one new row. The application
 * model is built once for the class. Each test gets a fresh desktop pane, so exactly one frame is
 * found after the job runs. The helper takes the view model from that frame so the tests can check
 * its new row.
 */
package xcnf.core.view.creator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.TestDatabase;
import xcnf.core.app.XApplicationModel;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.model.ViewModel;

/** The menu jobs that open a frame with one new row: "Neuer Auftrag" and "Neuer Kunde anlegen" of xcnf.properties. */
class NewRowFrameTest extends DemoSession {

    /**
     * Built once in openApplication and shared by both tests.
     */
    private static XApplicationModel app;
    private JDesktopPane desktop;

    @BeforeAll
    static void openApplication() throws Exception {
        app = TestDatabase.application(ctx);
    }

    @BeforeEach
    void newDesktop() {
        // A new desktop per test means no frames are left over from an earlier test.
        desktop = new JDesktopPane();
        XcnfInternalFrame.setDesktop(desktop);
    }

    private ViewModel modelOfTheOpenedFrame() {
        final JInternalFrame[] frames = desktop.getAllFrames();
        // Exactly one visible frame must have opened; its view panel's model is returned.
        assertEquals(1, frames.length);
        assertTrue(frames[0].isVisible());
        return ((ViewFrame) frames[0]).getViewPanel().getViewModel();
    }

    @Test
    void insertAndOpenShowsOnlyTheNewRow() {
        // Only the new row is loaded, so the count is 1 and row 0 is new.
        app.insertAndOpenXCnfViewFrameRow("DEMO_ORDER", "", "");
        final ViewModel orders = modelOfTheOpenedFrame();
        assertEquals(1, orders.getRowCount());
        assertTrue(orders.isNew(0));
    }

    @Test
    void creatorOpensAFrameWithANewRow() {
        app.createAndOpenXcnfObject("DEMO_CUSTOMER");
        final ViewModel customers = modelOfTheOpenedFrame();
        // The frame may hold other rows, so only the last row is checked for being new.
        assertTrue(customers.isNew(customers.getRowCount() - 1));
    }
}
