/*
 * Checks the access profile chooser that XAccessChooser puts in a toolbar. Picking a profile in
 * its KeylistField changes the context's access profile, the ACCESS_PROFILE variable and the
 * insert rights. The notice shown because an internal frame is open leaves the label in its
 * toolbar. The whole check runs in one invokeAndWait on the event thread. A Swing Timer plays the
 * user by disposing the "Neues Zugriffsprofil" dialog. Its events still reach the event thread
 * while the modal notice runs its own event loop.
 */
package xcnf.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.stream.Stream;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.frame.XcnfInternalFrame;

/** The access profile chooser of the main window's toolbar (XcnfApplication). */
class AccessChooserTest {

    @Test
    void chosenProfileIsTheLoginsProfileAndTheNoticeLeavesTheChooserInPlace() throws Exception {
        TestDatabase.dataSource();
        XCNFSettings.configureSafely();
        final ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        Global.setViewContext(ctx);
        // an open window: the chooser tells that the new profile does not apply to it
        final JDesktopPane desktop = new JDesktopPane();
        // An open internal frame on the desktop is what makes the chooser show its notice.
        desktop.add(new JInternalFrame("Kunden"));
        XcnfInternalFrame.setDesktop(desktop);
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows())
                .filter(window -> window instanceof JDialog dialog && window.isShowing() && "Neues Zugriffsprofil".equals(dialog.getTitle()))
                .findFirst().ifPresent(Window::dispose));
        // Started before the chooser is used, so it is already firing when the first modal notice
        // blocks the event thread.
        user.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                final XAccessChooser chooser = new XAccessChooser(ctx);
                final JToolBar toolbar = new JToolBar();
                toolbar.add(chooser.getLabel());
                toolbar.add(chooser.getField());
                assertTrue(ViewContexts.isInsertAllowed(ctx, "DEMO_CUSTOMER"));

                ((KeylistField) chooser.getField()).getDataModel().setValueAt(1, 0, 0);
                assertEquals("1", ViewContexts.getAccessProfileFor(ctx));
                assertEquals("1", ctx.getInstance(VariableManager.class).getValue("ACCESS_PROFILE"));
                // Profile 1 takes away the insert right the login's own profile had.
                assertFalse(ViewContexts.isInsertAllowed(ctx, "DEMO_CUSTOMER"));
                // The label is still in the toolbar after the notice dialog was shown and
                // disposed.
                assertSame(toolbar, chooser.getLabel().getParent());

                ((KeylistField) chooser.getField()).getDataModel().setValueAt(2, 0, 0);
                assertEquals("2", ViewContexts.getAccessProfileFor(ctx));
            });
        } finally {
            // Stopped in the finally block so the timer does not go on closing dialogs in later
            // tests.
            user.stop();
            ctx.destroy();
        }
    }
}
