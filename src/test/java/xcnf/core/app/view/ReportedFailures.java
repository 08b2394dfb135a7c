/*
 * Lets a test read the failure an action reports, whether it shows in an error dialog or is
 * thrown. reportedFailureOf queues the action on the event thread and polls from the calling
 * thread every 50 ms, up to 200 times. That works only if it is not called on the event thread
 * itself, where the action could never run. Before each check for completion, any showing
 * JXErrorPane is looked for, because a modal error dialog keeps the action from finishing until it
 * is closed.
 */
package xcnf.core.app.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXErrorPane;

import com.google.common.base.Throwables;

/**
 * Runs an action on the event thread and gives the stack trace of the failure it reported through
 * Global.err: the error dialog's exception when a frame exists (it is closed), else the exception
 * Global.err throws.
 */
public final class ReportedFailures {

    private ReportedFailures() {
    }

    public static String reportedFailureOf(final Runnable action) throws Exception {
        final CompletableFuture<Throwable> thrown = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
                thrown.complete(null);
            } catch (RuntimeException failure) {
                thrown.complete(failure);
            }
        });
        for (int i = 0; i < 200; i++) {
            final Optional<JXErrorPane> shown = Stream.of(Window.getWindows()).filter(Window::isShowing)
                    .flatMap(ReportedFailures::descendants).filter(JXErrorPane.class::isInstance).map(JXErrorPane.class::cast).findFirst();
            if (shown.isPresent()) {
                final String report = Throwables.getStackTraceAsString(shown.get().getErrorInfo().getErrorException());
                // Disposing the error dialog's window on the event thread ends its modal loop, so
                // the action can finish.
                SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown.get()).dispose());
                return report;
            }
            if (thrown.isDone()) {
                // An action that ends without failure gives an empty report, so a contains check
                // on it fails.
                return thrown.get() == null ? "" : Throwables.getStackTraceAsString(thrown.get());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing reported");
    }

    /**
     * Pre-order: the component first, then each child's subtree.
     */
    public static Stream<Component> descendants(final Component component) {
        return Stream.concat(Stream.of(component), component instanceof Container container
                ? Stream.of(container.getComponents()).flatMap(ReportedFailures::descendants) : Stream.empty());
    }
}
