/*
 * Drives the header context menu of a displayed DEMO_CUSTOMER table: a right-button press on the
 * NAME header, the "Optionen" item, the modal options dialog in which right alignment is set and
 * OK is clicked, then a check that the column's alignment maps to SwingConstants.RIGHT. The panel
 * sits in a visible JFrame so the header has real geometry for the click; the frame is disposed in
 * finally. Because the options dialog is modal, it is opened with invokeLater, and the test thread
 * waits for each window through find and then acts in separate invokeAndWait calls.
 */
package xcnf.core.view.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.dialog.XViewDialog;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;

/** The column options of the table header's context menu ("Optionen") as the demo user sets them in DEMO_CUSTOMER. */
class ColumnOptionsTest extends DemoSession {

    @Test
    void alignmentChosenInOptionsDialogAppliesToColumn() throws Exception {
        final AtomicReference<ViewPanel> panel = new AtomicReference<>();
        final AtomicReference<JFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.set(ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false));
            frame.set(new JFrame());
            frame.get().add(panel.get().getComponent());
            frame.get().pack();
            // Packing and showing the frame gives the header its size, which the header rectangle
            // and the popup below depend on.
            frame.get().setVisible(true);
        });
        try {
            final JTable table = panel.get().getOptionalJTable().orElseThrow();
            final int nameColumn = panel.get().getViewModel().findColumn("NAME");
            SwingUtilities.invokeAndWait(() -> {
                // NAME is a model column index, so it is converted to a view index before its
                // header rectangle is taken.
                final Rectangle header = table.getTableHeader().getHeaderRect(table.convertColumnIndexToView(nameColumn));
                // A press 5 pixels inside the header rectangle with BUTTON3 and the popup trigger
                // flag set opens the header's context menu.
                table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_PRESSED,
                        System.currentTimeMillis(), 0, header.x + 5, header.y + 5, 1, true, MouseEvent.BUTTON3));
            });
            final JMenuItem options = find(JMenuItem.class, "Optionen");
            SwingUtilities.invokeLater(options::doClick); // blocks in the modal dialog until it is closed
            // A null text accepts any showing XViewDialog.
            final XViewDialog dialog = find(XViewDialog.class, null);
            SwingUtilities.invokeAndWait(() -> {
                final ViewModel optionsModel = dialog.getViewPanel().getViewModel();
                // Row 0 of the options model describes the column; ALIGN_NR receives the
                // right-alignment code as an Integer.
                ViewModels.setValueAt(optionsModel, Integer.valueOf(ColumnDescs.XCNF_ALIGN_RIGHT), 0, "ALIGN_NR");
            });
            SwingUtilities.invokeAndWait(() -> all(dialog).filter(c -> c instanceof AbstractButton b && "OK".equals(b.getText()))
                    .map(AbstractButton.class::cast).findFirst().orElseThrow().doClick());
            // The column description's align value is converted with alignToSwing before it is
            // compared with SwingConstants.RIGHT.
            SwingUtilities.invokeAndWait(() -> assertEquals(SwingConstants.RIGHT,
                    ColumnDescs.alignToSwing(panel.get().getViewModel().getColumnDesc(nameColumn).align)));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
        }
    }

    /** The showing component of the given type (and text), waiting for it up to ten seconds. */
    private static <T extends Component> T find(final Class<T> type, final String text) throws Exception {
        // Polls up to 100 times at 100 ms, scanning every showing window on the event thread each
        // time; with a text given, only an AbstractButton carrying that text matches.
        final AtomicReference<T> found = new AtomicReference<>();
        for (int i = 0; i < 100 && found.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                    .flatMap(ColumnOptionsTest::all).filter(type::isInstance).map(type::cast)
                    .filter(c -> text == null || c instanceof AbstractButton b && text.equals(b.getText()))
                    .filter(Component::isShowing).findFirst().ifPresent(found::set));
        }
        // The failure message names the type and text that never appeared.
        assertTrue(found.get() != null, type.getSimpleName() + " " + text + " shown");
        return found.get();
    }

    /**
     * Pre-order stream of a component and all its descendants, used both by find and to locate the
     * OK button.
     */
    private static Stream<Component> all(final Component c) {
        return Stream.concat(Stream.of(c), c instanceof Container k
                ? Stream.of(k.getComponents()).flatMap(ColumnOptionsTest::all) : Stream.empty());
    }
}
