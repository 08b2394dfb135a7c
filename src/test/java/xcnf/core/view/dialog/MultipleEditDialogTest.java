/*
 * Runs a multiple edit of two DEMO_ORDER rows through real Swing events. The panel is shown in a
 * frame and orders 1 and 2 are selected. The action is started with invokeLater, because its modal
 * dialog blocks until it closes. The test thread then polls for the dialog's note field, clicks
 * it, types and presses Enter, then clicks the panel's save button. The notes are read through
 * jdbc before and after. A finally block writes the old notes of orders 1 to 3 back and disposes
 * the frame.
 */
package xcnf.core.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;

/** Multiple edit of DEMO_ORDER rows as a user does it: select, Ctrl-M, click the field, type, Enter, save. */
class MultipleEditDialogTest extends DemoSession {

    @Test
    void typedNoteIsSetIntoBothSelectedOrdersAndSaved() throws Exception {
        // The notes of orders 1 to 3 are kept, so the check of order 3 and the restore at the end
        // can use them.
        final List<String> before = notes();
        final AtomicReference<ViewPanel> panel = new AtomicReference<>();
        final AtomicReference<JFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.set(ViewPanelGenerators.generateViewPanel(ctx, "DEMO_ORDER", false));
            frame.set(new JFrame());
            frame.get().add(panel.get().getComponent());
            frame.get().pack();
            frame.get().setVisible(true);
            final JTable table = panel.get().getOptionalJTable().orElseThrow();
            for (final int order : new int[] { 1, 2 }) {
                // findRowByValue gives a model index, which is converted to the table's view index
                // before the row is added to the selection.
                final int row = table.convertRowIndexToView(
                        ViewModels.findRowByValue(panel.get().getViewModel(), "ORDER_ID", order));
                table.addRowSelectionInterval(row, row);
            }
        });
        try {
            final CountDownLatch closed = new CountDownLatch(1);
            // invokeLater is used because the modal dialog blocks the event thread until it
            // closes. The latch is counted down only after that.
            SwingUtilities.invokeLater(() -> {
                final var action = panel.get().getAction(StdFunc.ActionType.MULTIPLE_EDIT);
                assertTrue(action.isEnabled());
                // blocks in the modal dialog until it is closed
                action.actionPerformed(new ActionEvent(panel.get().getComponent(), ActionEvent.ACTION_PERFORMED, "M"));
                closed.countDown();
            });
            final JComponent field = noteFieldOfOpenDialog();
            SwingUtilities.invokeAndWait(() -> {
                // Press, release and click at (5, 5) with button 1 act as a user's click into the
                // field.
                for (final int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                    field.dispatchEvent(new MouseEvent(field, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                }
            });
            // the click moves the focus to the field, and the gained focus starts its editor
            for (int i = 0; i < 50 && !field.isFocusOwner(); i++) {
                Thread.sleep(100);
            }
            SwingUtilities.invokeAndWait(() -> {
                for (final char c : "Mehrfach".toCharArray()) {
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
                }
                // Enter is sent as a key press after the typed characters and closes the dialog
                // with OK.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            });
            assertTrue(closed.await(10, TimeUnit.SECONDS), "Enter closes the dialog with OK");
            // Save is clicked through the panel's button, as the user would.
            SwingUtilities.invokeAndWait(() -> button(panel.get(), StdFunc.ActionType.SAVE).doClick());
            // Orders 1 and 2 get the typed note, and order 3 keeps its old one.
            assertEquals(List.of("Mehrfach", "Mehrfach", before.get(2)), notes());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
            for (int i = 0; i < 3; i++) {
                // ORDER_ID i + 1 matches index i of the list, which is sorted by ORDER_ID.
                jdbc.update("update DEMO_ORDER set NOTE=? where ORDER_ID=?", before.get(i), i + 1);
            }
        }
    }

    private static List<String> notes() {
        return jdbc.queryForList("select NOTE from DEMO_ORDER where ORDER_ID in (1,2,3) order by ORDER_ID", String.class);
    }

    /** The field next to the "Bemerkung" toggle of the shown dialog (GridbagPane adds label, then field). */
    private static JComponent noteFieldOfOpenDialog() throws Exception {
        final AtomicReference<JComponent> field = new AtomicReference<>();
        // Polls up to 100 times, 100 ms apart (about 10 s), until a shown multiple edit dialog
        // with the toggle is found.
        for (int i = 0; i < 100 && field.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows())
                    .filter(w -> w instanceof MultipleEditDialog && w.isShowing())
                    .flatMap(MultipleEditDialogTest::all)
                    .filter(c -> c instanceof JToggleButton t && "Bemerkung".equals(t.getText()))
                    .findFirst()
                    .ifPresent(toggle -> {
                        final Container row = toggle.getParent();
                        // The field is the component right after the toggle in the same parent.
                        // Inside it, the first text component is the one that is clicked and typed
                        // into.
                        final int index = List.of(row.getComponents()).indexOf(toggle);
                        // the user clicks and types into the text component inside the field
                        field.set(all(row.getComponent(index + 1)).filter(JTextComponent.class::isInstance)
                                .map(JTextComponent.class::cast).findFirst().orElseThrow());
                    }));
        }
        assertNotNull(field.get(), "multiple edit dialog with field Bemerkung shown");
        return field.get();
    }

    private static AbstractButton button(final ViewPanel panel, final StdFunc.ActionType actionType) {
        final Object action = panel.getAction(actionType);
        // The button whose action is the very instance the panel returns for that action type. A
        // missing button fails with the action type as its message.
        return all(panel.getComponent()).filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                .filter(b -> b.getAction() == action).findFirst().orElseThrow(() -> new AssertionError(actionType));
    }

    private static Stream<Component> all(final Component c) {
        // Depth-first stream of the component itself and all its descendants.
        return Stream.concat(Stream.of(c), c instanceof Container k
                ? Stream.of(k.getComponents()).flatMap(MultipleEditDialogTest::all) : Stream.empty());
    }
}
