/*
 * Calls menu entries of the application properties the way the menu calls them, against one shared
 * application, and checks the internal frames they open. Each entry is split on "|". The second
 * field names a public method of XcnfApplication that takes only Strings, and the fields after it
 * are its arguments. The application is built once through its non-public constructor with the
 * demo session's context. Each test gets a new desktop, so looking frames up by title only sees
 * what that test opened. Modal dialogs run their own event loop, so Swing timers can answer them
 * while the menu call waits on the event thread.
 */
package xcnf.core.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.dialog.ViewNameDialog;
import xcnf.core.view.dialog.XViewDialog;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import yaxub.app.ApplicationException;
import yaxub.build.Builder;

/** Menu entries of xcnf.properties, called as the program's menu calls them: modifier strings, a background task, a dialog. */
class MenuJobsTest extends DemoSession {

    private static XcnfApplication app;
    private static Builder builder;
    private JDesktopPane desktop;

    @BeforeAll
    static void openApplication() throws Exception {
        // Reads the properties resource once; menu() looks each entry up here by "menu." plus the
        // item name.
        builder = new Builder("/xcnf.properties");
        // The constructor is not public, so it is fetched by its exact parameter types and opened
        // with setAccessible before newInstance.
        final Constructor<XcnfApplication> constructor = XcnfApplication.class.getDeclaredConstructor(Builder.class, ViewContext.class, int.class);
        constructor.setAccessible(true);
        app = constructor.newInstance(builder, ctx, 2);
    }

    @BeforeEach
    void newDesktop() {
        // Replaced before each test, so frame() cannot match a frame with the same title left by
        // an earlier test.
        desktop = new JDesktopPane();
        // The frames the menu jobs open are placed on this desktop, which frame() searches.
        XcnfInternalFrame.setDesktop(desktop);
    }

    @Test
    void modifierStringsOfTheEntriesChangeTheOpenedViews() throws Exception {
        // Runs on the event thread because the jobs build Swing frames; a failing assertion comes
        // back to the test wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            menu("aktiveKunden");
            final ViewModel active = frame("Aktive Kunden").getViewModel();
            assertTrue(active.getRowCount() > 0);
            // Every row must carry ACTIVE = true, which is what the entry's modifier string
            // selects.
            IntStream.range(0, active.getRowCount()).forEach(row -> assertEquals(Boolean.TRUE, ViewModels.getValueAt(active, row, "ACTIVE", Boolean.class)));

            menu("kundenOhneBestellungen");
            final ViewModel customers = frame("Kunden ohne Bestellungen").getViewModel();
            // The entry's view must offer no link named ORDERS.
            assertTrue(Arrays.stream(customers.getViewDesc().getLinkDescs(ctx)).map(LinkDesc::getLinkName).noneMatch("ORDERS"::equals));
        });
    }

    @Test
    void phoneOrdersGetTheirNoteByPlusAndCtrlPlus() throws Exception {
        // "+" must not open the creator form "Neue Bestellung" here; where it does, the user closes it
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows()).filter(XViewDialog.class::isInstance).forEach(Window::dispose));
        // Fires every 100 ms on the event thread, so it can close a modal creator dialog opened
        // inside the invokeAndWait below.
        user.start();
        try {
            SwingUtilities.invokeAndWait(() -> {
                menu("telefonAuftraege");
                final ViewPanel orders = frame("Telefonaufträge");
                // The insert action is fired with the desktop as source and a null command string.
                orders.getAction(StdFunc.ActionType.INSERT).actionPerformed(new ActionEvent(desktop, ActionEvent.ACTION_PERFORMED, null));
                // The new row is the selected one; the entry's modifier fills its NOTE with
                // "Telefon".
                assertEquals("Telefon", ViewModels.getValueAt(orders.getViewModel(), ViewPanels.selectedModelRowOf(orders), "NOTE", String.class));
                // The second insert path must give its new row the same note.
                orders.doInsert();
                assertEquals("Telefon", ViewModels.getValueAt(orders.getViewModel(), ViewPanels.selectedModelRowOf(orders), "NOTE", String.class));
            });
        } finally {
            // Stopped in finally, so the timer cannot dispose dialogs of later tests.
            user.stop();
        }
    }

    @Test
    void backgroundTaskReadsTheViewsAnew() throws Exception {
        // The title "Status" read before the change is the baseline.
        assertEquals("Status", ViewModelGenerators.generateViewModel(ctx, "DEMO_STATUS", true).getViewDesc().getViewTitle());
        // Changes the view metadata in the database directly, past any descriptions the
        // application holds.
        jdbc.update("update XCNF_VIEW set VIEW_TITLE = ? where VIEW_NAME = ?", "Status (neu)", "DEMO_STATUS");
        try {
            SwingUtilities.invokeAndWait(() -> menu("ansichtenNeu"));
            // The new title shows that the views were read anew.
            assertEquals("Status (neu)", ViewModelGenerators.generateViewModel(ctx, "DEMO_STATUS", true).getViewDesc().getViewTitle());
        } finally {
            // Restores the title and reloads again, so later tests see "Status".
            jdbc.update("update XCNF_VIEW set VIEW_TITLE = ? where VIEW_NAME = ?", "Status", "DEMO_STATUS");
            SwingUtilities.invokeAndWait(() -> menu("ansichtenNeu"));
        }
    }

    @Test
    void viewNameDialogOpensTheViewEntered() throws Exception {
        // the user enters the name into the modal dialog and presses OK
        final Timer user = new Timer(100, event -> Stream.of(Window.getWindows())
                .filter(window -> window instanceof ViewNameDialog && window.isShowing()).map(ViewNameDialog.class::cast)
                .findFirst().ifPresent(dialog -> {
                    // The dialog's first text field takes the name; any field matches.
                    find(dialog, JTextField.class, field -> true).setText("DEMO_STATUS");
                    // Clicking OK closes the modal dialog, so the menu call can return.
                    find(dialog, JButton.class, button -> "OK".equals(button.getText())).doClick();
                }));
        user.start();
        try {
            SwingUtilities.invokeAndWait(() -> menu("ansichtOeffnen"));
        } finally {
            user.stop();
        }
        // Looked up after invokeAndWait has returned, so the frame the dialog opened is already on
        // the desktop.
        assertEquals("Status", frame("Status").getViewDesc().getViewTitle());
    }

    /**
     * For an entry "x|open|A|B" the types are {String, String}, and open("A", "B") is invoked on
     * the application; the first field is not used here. The limit -1 keeps empty trailing fields,
     * so they still count as arguments. Failures come back unchecked with the item name, so they
     * can leave the lambdas given to invokeAndWait.
     */
    private static void menu(final String item) {
        try {
            final String[] entry = builder.getProperty("menu." + item).split("\\|", -1);
            final Class<?>[] types = new Class<?>[entry.length - 2];
            Arrays.fill(types, String.class);
            XcnfApplication.class.getMethod(entry[1], types).invoke(app, (Object[]) Arrays.copyOfRange(entry, 2, entry.length));
        } catch (ReflectiveOperationException | ApplicationException failure) {
            throw new IllegalStateException(item, failure);
        }
    }

    /**
     * Searches breadth first. Stream.iterate starts with the root, each next level holds the
     * children of every container on the current one, and it stops at an empty level. The root
     * itself counts, and no match throws NoSuchElementException.
     */
    private static <C extends Component> C find(final Component root, final Class<C> type, final Predicate<C> test) {
        return Stream.iterate(List.of(root), level -> !level.isEmpty(), level -> level.stream()
                .flatMap(c -> c instanceof Container k ? Stream.of(k.getComponents()) : Stream.empty()).toList())
                .flatMap(List::stream).filter(type::isInstance).map(type::cast).filter(test).findFirst().orElseThrow();
    }

    /**
     * Takes the first internal frame with exactly this title and casts it to ViewFrame; with no
     * such frame it fails with an AssertionError carrying the title.
     */
    private ViewPanel frame(final String title) {
        return Stream.of(desktop.getAllFrames()).filter(frame -> title.equals(frame.getTitle())).map(frame -> ((ViewFrame) frame).getViewPanel())
                .findFirst().orElseThrow(() -> new AssertionError(title));
    }
}
