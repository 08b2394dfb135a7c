/*
 * Checks that panels generated from view metadata alone behave as configured: a filter panel's
 * text and checkbox filters narrow the customer rows, a tree panel turns categories into nodes
 * whose labels carry a bracketed count, and ViewPanelTree.expandAll unfolds a tree to a given
 * level or completely. Each test runs inside SwingUtilities.invokeAndWait, so the panel is built
 * and asserted on the event thread; an assertion error thrown there comes back wrapped in an
 * InvocationTargetException, which the declared throws clause lets fail the test. The generated
 * panels are read only after init and start. Components are located through find, which takes the
 * first match of the depth-first stream built by all.
 */
package xcnf.core.view.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.panel.filter.SimpleFilterPanel;
import xcnf.core.view.panel.tree.ViewPanelTree;

/** Filter and tree panels of demo views, chosen by the views' metadata alone. */
class PanelMetadataTest extends DemoSession {

    @Test
    void filterPanelOfTheMetadataNarrowsTheRows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER_FILTER", false);
            // The row and column counts below are read only after both init and start have run on
            // the generated panel.
            panel.init();
            panel.start();
            // The list of filters is indexed by position: index 0 must hold the text field filter
            // and index 1 the checkbox filter, or the find calls below fail.
            final List<AbstractFilter> filters = ((SimpleFilterPanel) panel.getFilterPanel()).getAllFilter();
            assertEquals(3, panel.getViewModel().getRowCount());
            assertEquals(6, panel.getOptionalJTable().orElseThrow().getColumnCount());
            final JTextField text = find(filters.get(0), JTextField.class);
            text.setText("müller");
            // postActionEvent fires the field's action listeners as pressing Enter would, so the
            // typed text is applied as a filter and the table drops from 3 rows to 1.
            text.postActionEvent();
            assertEquals(1, panel.getOptionalJTable().orElseThrow().getRowCount());
            // The text filter is switched off before the checkbox is clicked, so only the checkbox
            // narrows the rows; this check reads the view model itself rather than the table's
            // visible rows.
            filters.get(0).setFilterStatus(false);
            find(filters.get(1), JCheckBox.class).doClick();
            assertEquals("Adler AG", ViewModels.getValueAt(panel.getViewModel(), 0, "NAME", String.class));
            assertEquals(1, panel.getViewModel().getRowCount());
        });
    }

    @Test
    void treeViewPanelShowsTheCategoriesAsNodes() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CATEGORY", false);
            panel.init();
            panel.start();
            // The tree is the first JTree met in a depth-first walk of the panel's component.
            final JTree tree = find(panel.getComponent(), JTree.class);
            final TreeNode root = (TreeNode) tree.getModel().getRoot();
            assertEquals(2, root.getChildCount());
            final TreeNode waren = root.getChildAt(0);
            // Category labels carry a count in brackets after three spaces; the first child of the
            // root has two children, and its first grandchild is rendered with the leaf flag set.
            assertEquals("Waren   [1]", tree.convertValueToText(waren, false, false, false, 0, false));
            assertEquals(2, waren.getChildCount());
            assertEquals("Obst   [3]", tree.convertValueToText(waren.getChildAt(0).getChildAt(0), false, false, true, 0, false));
        });
    }

    /** "Aufklappen 2 Ebenen" (level 3 below the hidden root) on a tree of two levels, then "Aufklappen" (all). */
    @Test
    void treeUnfoldsTwoLevelsAndAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
            final DefaultMutableTreeNode node = new DefaultMutableTreeNode("Waren");
            root.add(node);
            node.add(new DefaultMutableTreeNode("Obst"));
            final JTree tree = new JTree(new DefaultTreeModel(root));
            // as the view panel tree shows it
            tree.setRootVisible(false);
            final TreePath path = new TreePath(node.getPath());
            // The node sits one level below the hidden root, so a depth of 3 is enough to expand
            // its path.
            ViewPanelTree.expandAll(tree, 3);
            assertTrue(tree.isExpanded(path));
            tree.collapsePath(path);
            // After the path is collapsed, a depth of 0 expands it again, so 0 stands for
            // expanding every level.
            ViewPanelTree.expandAll(tree, 0);
            assertTrue(tree.isExpanded(path));
        });
    }

    /**
     * Returns the first component of the given type in depth-first order, the root included;
     * orElseThrow fails the test when none exists.
     */
    private static <C> C find(final Component root, final Class<C> type) {
        return all(root).filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /**
     * Lists a component before its children and recurses into every Container, giving a pre-order
     * stream of the whole hierarchy.
     */
    private static Stream<Component> all(final Component c) {
        return Stream.concat(Stream.of(c), c instanceof Container k
                ? Stream.of(k.getComponents()).flatMap(PanelMetadataTest::all) : Stream.empty());
    }
}
