/*
 * Drives the password change dialog for user "gast" as a user would, from the test thread. The
 * dialog is opened with invokeLater, since it is modal and would block. Its fields and buttons are
 * found by walking the component tree, and text and clicks go through the event thread. Message
 * boxes are polled for, read and closed. A wrong repeat leaves the old password working; a
 * matching one replaces it, shown by logging in with old and new. Login.changePasswd then sets it
 * back, so the database ends as it began. await polls every 50 ms for up to 200 tries.
 */
package xcnf.core.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.Labels;
import xcnf.core.TestDatabase;
import xcnf.core.context.Login;
import xcnf.core.context.ViewContext;

/** "Kennwort ändern" of the login dialog, driven like a user: a wrong repeat is refused, a right one changes the password. */
class XPasswordChangeDialogTest {

    @Test
    void repeatMustMatchAndNewPasswordIsNeededForNextLogin() throws Exception {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        // invokeLater, not invokeAndWait, because the modal dialog would hold the call until it
        // closes.
        SwingUtilities.invokeLater(() -> XPasswordChangeDialog.showPasswordChangeDialog(2, "gast"));
        final JDialog dialog = await(() -> showingDialog("Kennwort ändern"));
        // Index 0 is taken as the old password, 1 as the new one and 2 as the repeat, so the test
        // relies on the order in which the fields are nested.
        final List<JPasswordField> fields = components(dialog, JPasswordField.class);
        final JButton ok = components(dialog, JButton.class).stream()
                .filter(button -> Labels.okLabel().equals(button.getText())).findFirst().orElseThrow();
        try {
            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText("gast");
                fields.get(1).setText("geheim");
                fields.get(2).setText("geheimer");
            });
            // Clicked later on the event thread because the click opens a modal message box, which
            // closeMessage then closes from this thread.
            SwingUtilities.invokeLater(ok::doClick);
            assertTrue(closeMessage().contains("Kennwortbestätigung ist nicht korrekt"));
            // A refused repeat leaves the dialog open for another try.
            assertTrue(dialog.isShowing());
            // The old password still logs in; destroyed closes that context but passes it on for
            // the null check.
            assertNotNull(destroyed(XLogin.doLogin(2, "gast", "gast")));

            SwingUtilities.invokeAndWait(() -> fields.get(2).setText("geheim"));
            SwingUtilities.invokeLater(ok::doClick);
            assertEquals("Kennwort des Benutzers gast wurde geändert.", closeMessage());
            // The probe gives the dialog only once it is no longer showing, so this waits for the
            // dialog to close.
            await(() -> dialog.isShowing() ? Optional.empty() : Optional.of(dialog));
            assertNull(XLogin.doLogin(2, "gast", "gast"));
            final ViewContext changed = XLogin.doLogin(2, "gast", "geheim");
            assertNotNull(changed);
            try {
                // false means the change was accepted, which puts "gast" back for other tests.
                assertFalse(Login.changePasswd(changed, "gast", "geheim", "gast"));
            } finally {
                changed.destroy();
            }
        } finally {
            // Disposed in finally, so a failed assertion does not leave the modal dialog open.
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
    }

    /**
     * Null passes through untouched, so a failed login still reaches the assertion.
     */
    private static ViewContext destroyed(final ViewContext ctx) {
        if (ctx != null) {
            ctx.destroy();
        }
        return ctx;
    }

    /** Waits for the message box of the dialog, closes it and returns its message. */
    private static String closeMessage() throws Exception {
        // A null title makes showingDialog match any showing dialog that holds a JOptionPane; the
        // first pane found is used.
        final JOptionPane pane = await(() -> Optional.ofNullable(showingDialog(null)
                .flatMap(box -> components(box, JOptionPane.class).stream().findFirst()).orElse(null)));
        // String.valueOf turns any message object into text.
        final String message = String.valueOf(pane.getMessage());
        // Disposing the box's window ends its modal loop, so the click that opened it can finish.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return message;
    }

    /**
     * Window.getWindows also lists disposed windows, so only showing dialogs count. A null title
     * picks message boxes; otherwise the title must match exactly.
     */
    private static Optional<JDialog> showingDialog(final String title) {
        for (final Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && dialog.isShowing()
                    && (title == null ? !components(dialog, JOptionPane.class).isEmpty() : title.equals(dialog.getTitle()))) {
                return Optional.of(dialog);
            }
        }
        return Optional.empty();
    }

    /**
     * Walks depth first in child order; the container passed in is itself never added.
     */
    private static <T extends Component> List<T> components(final Container container, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container child) {
                found.addAll(components(child, type));
            }
        }
        return found;
    }

    /**
     * Like a Supplier, but find may throw checked exceptions.
     */
    private interface Probe<T> {
        Optional<T> find() throws Exception;
    }

    /**
     * The probe runs on the event thread, because it reads Swing components. An empty Optional
     * means keep waiting, and after 200 tries of 50 ms each the assertion fails.
     */
    private static <T> T await(final Probe<T> probe) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        for (int i = 0; i < 200 && result.get() == null; i++) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    probe.find().ifPresent(result::set);
                } catch (final Exception failure) {
                    // Wraps checked exceptions so they can leave the Runnable; invokeAndWait then
                    // rethrows them as InvocationTargetException.
                    throw new IllegalStateException(failure);
                }
            });
            if (result.get() == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(result.get(), "window did not appear in time");
        return result.get();
    }
}
