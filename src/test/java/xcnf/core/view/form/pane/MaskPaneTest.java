/*
 * Tests the form masks of the demo views that are built beside the table. Each GUI test creates a
 * view panel on the event thread, calls init and start, and selects a model row found by value.
 * The checks run in a later invokeAndWait, after events queued by the selection. The helpers walk
 * the component tree depth-first: item finds the mask item bound to a model column, while
 * textField and all search containers. One test parses a single parameter string with both CnfMask
 * and SimpleCnfMask and requires the same column from each.
 */
package xcnf.core.view.form.pane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.swing.JTables;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.builder.ImagePanel;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.XTabbedPane;

/** The form masks of the demo customers (XCNF_TAB of 30_select.sql) beside the table. */
class MaskPaneTest extends DemoSession {

    private static MaskItem item(MaskPane pane, ViewModel model, String column) {
        // The item is matched by the model column index from findColumn; orElseThrow fails the
        // test when no item shows that column.
        int index = model.findColumn(column);
        return Arrays.stream(((DataPanel) pane).getMaskItem()).filter(item -> item.getColumn() == index).findFirst().orElseThrow();
    }

    private static JTextField textField(Component component) {
        // Returns the component itself if it is a text field, otherwise the first text field found
        // depth-first among its children, or null if there is none.
        if (component instanceof JTextField field) {
            return field;
        }
        return Arrays.stream(((Container) component).getComponents()).map(MaskPaneTest::textField)
                .filter(java.util.Objects::nonNull).findFirst().orElse(null);
    }

    @Test
    void tableMaskShowsTheSelectedRow() throws Exception {
        // The reference carries the panel from the first event-thread block to the second.
        AtomicReference<ViewPanel> customers = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel();
            panel.init();
            panel.start();
            customers.set(panel);
            ViewModel model = panel.getViewModel();
            JTables.selectModelRowOf(panel.getOptionalJTable().orElseThrow(),
                    ViewModels.findRowByValue(model, "NAME", "Schmidt & Co"), true);
        });
        // The second invokeAndWait runs after events queued during the first block, so the mask
        // has reacted to the selection before it is read.
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = customers.get();
            ViewModel model = panel.getViewModel();
            XTabbedPane tabs = panel.getHorizontalTabbedPane();
            assertEquals("Übersicht", tabs.getTitleAt(1));
            // The mask pane is taken by mask index 0, while the title above is checked at tab
            // index 1.
            MaskPane form = tabs.getMaskPaneAt(0);
            MaskItem name = item(form, model, "NAME");
            JTextField field = textField(name.getField());
            assertEquals("Schmidt & Co", field.getText());
        });
    }

    /**
     * Collects the root and every descendant of the type, depth-first with the root first; a
     * non-container root yields at most itself.
     */
    private static <T> java.util.List<T> all(Component root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /**
     * Does the setup of the first test in one event-thread block and returns the panel once
     * invokeAndWait is back.
     */
    private static ViewPanel openAndSelect(String viewName, String column, Object value) throws Exception {
        AtomicReference<ViewPanel> opened = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            ViewPanel panel = ViewPanelGenerator.generator(ctx).viewName(viewName).generateViewPanel();
            panel.init();
            panel.start();
            JTables.selectModelRowOf(panel.getOptionalJTable().orElseThrow(),
                    ViewModels.findRowByValue(panel.getViewModel(), column, value), true);
            opened.set(panel);
        });
        return opened.get();
    }

    /** A title of one quoted word and one weight in parentheses, each in a single token, as both mask parsers read them. */
    @Test
    void oneWordTitleAndOneWeightEndTheirGroup() throws Exception {
        // Tokens are separated by spaces, so the quoted title and the parenthesised weight are
        // each one token; both parsers must still yield only the NAME column.
        String params = "[ $t \"Kunde\" $c 1 (2) NAME ]";
        SwingUtilities.invokeAndWait(() -> {
            ViewModel model = ViewPanelGenerator.generator(ctx).viewName("DEMO_CUSTOMER").generateViewPanel().getViewModel();
            CnfMask cnfMask = new CnfMask(null, new javax.swing.JPanel(), null);
            // parseParams must run before build, which turns the parsed groups into items over the
            // model.
            cnfMask.parseParams(params);
            MaskItem[] items = cnfMask.build(DataPanel.Mode.NORMAL, model, null, false, null);
            assertEquals(java.util.List.of(model.findColumn("NAME")), Arrays.stream(items).map(MaskItem::getColumn).toList());
            java.util.List<MaskItem> simpleItems = new java.util.ArrayList<>();
            // SimpleCnfMask fills simpleItems as it builds the panel; the group title must appear
            // on a TitledBorder somewhere in the tree.
            Component panel = new SimpleCnfMask().getEditPanel(params, model, simpleItems);
            assertEquals(java.util.List.of(model.findColumn("NAME")), simpleItems.stream().map(MaskItem::getColumn).toList());
            assertTrue(all(panel, javax.swing.JComponent.class).stream().anyMatch(c -> c.getBorder() instanceof javax.swing.border.TitledBorder t && "Kunde".equals(t.getTitle())));
        });
    }

    @Test
    void imageAndHeaderMasksShowTheSelectedRow() throws Exception {
        ViewPanel images = openAndSelect("DEMO_IMAGE", "NR", 1L);
        ViewPanel customers = openAndSelect("DEMO_CUSTOMER", "NAME", "Adler AG");
        SwingUtilities.invokeAndWait(() -> {
            // the image of the row's number, painted over a red background (ImageMask)
            ImagePanel image = all(images.getHorizontalTabbedPane().getMaskPaneAt(0).getMaskPanel(), ImagePanel.class).get(0);
            // The panel is sized and painted into an off-screen 16 by 16 image; the centre pixel
            // at 8,8 shows what is drawn over the red background.
            image.setSize(16, 16);
            image.setBackground(java.awt.Color.RED);
            java.awt.image.BufferedImage painted = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            image.paint(painted.getGraphics());
            // getRGB returns the alpha bits as well, so the mask 0xFFFFFF keeps only the colour
            // before comparing.
            assertEquals(0xF0F0F0, painted.getRGB(8, 8) & 0xFFFFFF);

            // the sub mask "Kopf" of the tab "Gestaltung": a grid with column headers (HeaderCnfMask)
            customers.getHorizontalTabbedPane().getTabbedPane().orElseThrow().setSelectedIndex(2);
        });
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane subMasks = all(customers.getHorizontalTabbedPane().getMaskPaneAt(2).getMaskPanel(), JTabbedPane.class).get(0);
            // indexOfTab returns -1 when there is no tab named Kopf, and getComponentAt then
            // throws, which fails the test.
            Component header = subMasks.getComponentAt(subMasks.indexOfTab("Kopf"));
            java.util.List<String> labels = all(header, javax.swing.JLabel.class).stream().map(javax.swing.JLabel::getText).toList();
            // containsAll ignores the order of the labels and any further labels.
            assertTrue(labels.containsAll(java.util.List.of("Wert", "Seit", "Name")));
            assertTrue(all(header, JTextField.class).stream().anyMatch(field -> "Adler AG".equals(field.getText())));
        });
    }
}

