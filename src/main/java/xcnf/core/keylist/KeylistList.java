package xcnf.core.keylist;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.editor.EditorControl;

/**
 * Window containing one instance of keylist as entry-selection.
 */
public final class KeylistList
        extends JList implements HierarchyBoundsListener, ListDataListener, MouseMotionListener, AdjustmentListener {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(KeylistList.class);

    /**
     * Maximum height of the keylistList in pixel.
     */
    private static final int MAX_HEIGHT = 300;
    /**
     * Minimum height of the keylistList in pixel.
     */
    private static final int MIN_HEIGHT = 22;
    /**
     * Height of the keylistList in pixel when it does not fit below the edit field.
     */
    private static final int MIN_SPACE = 200;
    /**
     * Height added for border.
     */
    private static final int ADD_HEIGHT = 6;

    private final KeylistListModel keylistListModel;

    private JTextField myTextField;
    private JScrollPane myScrollPane;
    private int myLastIndex = -1;
    private Window myWindow;

    /**
     * Constructor.
     */
    public KeylistList(Keylist<?, ?> keylist, boolean notNull, boolean selectModus, boolean distinctModus) {
        keylistListModel = new KeylistListModel(keylist, notNull, selectModus, distinctModus);
    }

    /**
     * Opens dialog with keylistList entry.
     */
    public void open(JTextField textField) {
        logger.trace("open keylist window {}, {}", keylistListModel.myModel, this);

        setModel(keylistListModel);
        keylistListModel.addListener();
        keylistListModel.addListDataListener(this);
        // A refresh with a null event fills the list before the window is sized, so the height
        // calculation sees the current row count.
        keylistListModel.tableChanged(null);

        myTextField = Objects.requireNonNull(textField);
        JDialog dialog = Utilities.getModal(myTextField);
        Window owner = dialog != null ? dialog : null;
        // The window is owned by the modal dialog that contains the field, if there is one, and
        // has no owner otherwise.
        myWindow = new Window(owner);
        // The popup must not take focus from the text field, because typing keeps filtering while
        // the list is shown.
        myWindow.setAutoRequestFocus(false);
        myWindow.add(getPane());

        // The scroll pane's size has to be set before placement, because placing the window above
        // the field uses its preferred height.
        boolean direction = isDisplayListAboveEditFieldAfterSizeAdjustment();
        placeWindow(direction);

        myTextField.addHierarchyBoundsListener(this);
        myWindow.pack();
        myWindow.setVisible(true);
        myTextField.setEditable(true);
        addMouseMotionListener(this);
        myTextField.requestFocus();
    }

    /**
     * Set selectedIndex to <b>index</b> and scroll to that index.
     *
     * @param index number of selected index
     */
    public void setSelIndex(int index) {
        // Indexes outside 0..size-1 are ignored, so callers may pass pos ± 1 without checking.
        if (index >= 0 && index < keylistListModel.getSize()) {
            setSelectedIndex(index);
            ensureIndexIsVisible(index);
        }
    }

    /**
     * Close the Dialog.
     */
    public void close(boolean requestFocus, boolean editable) {
        // Every listener added in open is removed, so a later open starts without duplicates.
        removeMouseMotionListener(this);
        myTextField.removeHierarchyBoundsListener(this);
        myWindow.setVisible(false);
        myWindow.dispose();
        logger.trace("closed keylist window {}", this);
        keylistListModel.removeListDataListener(this);
        keylistListModel.removeListener();
        // The field is left editable only if requested, and then all of its text is selected.
        myTextField.setEditable(editable);
        if (editable) {
            myTextField.selectAll();
        }
        myTextField.setBackground(XCNFSettings.getInstance().getEditColor());
        if (requestFocus) {
            myTextField.requestFocusInWindow();
        }
    }

    /**
     * Does nothing, to implement MouseMotionListener.
     */
    @Override
    public void mouseDragged(MouseEvent evt) {
        // required by interface MouseMotionListener
    }

    /**
     * Used to select the entry under the mouse.
     */
    @Override
    public void mouseMoved(MouseEvent evt) {
        int index = locationToIndex(evt.getPoint());
        // The selection changes only when the pointer enters another row, not on every move within
        // the same row.
        if (myLastIndex != index) {
            setSelectedIndex(index);
            myLastIndex = index;
        }
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent evt) {
        // keep the focus in the editing field while scrolling
        myTextField.requestFocus();
    }

    /**
     * Get this list in a scrollPane to display.
     *
     * @return JScrollPane containing the list.
     */
    private JScrollPane
    getPane() {
        if (myScrollPane == null) {
            myScrollPane = new JScrollPane(this);
            myScrollPane.setBorder(LineBorder.createBlackLineBorder());
            myScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            myScrollPane.getVerticalScrollBar().addAdjustmentListener(this);
        }
        return myScrollPane;
    }

    /**
     * We calculate the space left between bottom (whereever in some dialog) and bottom of the screen. The size of
     * keylists is static, so the jscroller pane (means list size) is adjusted accordingly.
     *
     * @return whether to jump-up upwards or continue downwards
     */
    private boolean
    isDisplayListAboveEditFieldAfterSizeAdjustment() {
        // Off screen there is no location, so the list goes below the field and keeps its previous
        // size.
        if (!myTextField.isShowing()) {
            return false;
        }

        boolean result = false;
        Dimension dim = myTextField.getSize();
        Point location = myTextField.getLocationOnScreen();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The space is the number of pixels between the field's bottom edge and the screen bottom.
        int space = screenSize.height - (location.y + dim.height);
        int rows = keylistListModel.getSize();

        setVisibleRowCount(rows);
        Dimension dim2 = getPreferredScrollableViewportSize();

        // The height is capped at 300 pixels. For example, with a preferred height of 400 and 250
        // pixels of space, 250 < 306 and 206 <= 250, so the list gets 244 and the pane 250, still
        // below the field. With 150 pixels of space, the list gets 206 and goes above the field.
        if (dim2.height > MAX_HEIGHT) {
            dim2.height = MAX_HEIGHT;
        }
        if (space < dim2.height + ADD_HEIGHT) {
            if (MIN_SPACE + ADD_HEIGHT <= space) {
                dim2.height = space - ADD_HEIGHT;
            } else {
                dim2.height = MIN_SPACE + ADD_HEIGHT;
                result = true;
            }
        }

        // With no rows, the list is still at least 22 pixels high.
        if (dim2.height < MIN_HEIGHT) {
            dim2.height = MIN_HEIGHT;
        }

        // The 22-pixel minimum can exceed a very small space, so the list moves above the field in
        // that case too.
        if (!result && space < dim2.height + ADD_HEIGHT) {
            result = true;
        }
        // The pane takes the field's width and adds 6 pixels for the border.
        myScrollPane.setPreferredSize(new Dimension(dim.width, dim2.height + ADD_HEIGHT));

        return result;
    }

    /**
     * Set the myWindow relative to the myTextField. If direction is false it will be
     * set to the bottom otherwise to the top of myTextField.
     *
     * @param direction if true, the window is placed above myTextField, otherwise below it
     */
    private void
    placeWindow(boolean direction) {
        if (!myTextField.isShowing()) {
            return;
        }

        Point location = myTextField.getLocationOnScreen();
        if (direction) {
            Dimension size = myScrollPane.getPreferredSize();
            myWindow.setLocation(location.x, location.y - size.height);
        } else {
            Dimension dim = myTextField.getSize();
            myWindow.setLocation(location.x, location.y + dim.height);
        }
    }

    /**
     * Prepares the model to show when the KeylistEditor is edited.
     */
    public void
    startEditing() {
        keylistListModel.startEditing();
    }

    /**
     * Select entry matching the filter.
     *
     * @param filter string to be matched with the keylistList
     */
    public void select(String filter) {
        keylistListModel.select(filter);
        // In null mode with at least one row, index 1 is selected and the first row is skipped.
        if (keylistListModel.isNull() && keylistListModel.getRowCount() > 0) {
            setSelectedIndex(1);
        }
    }

    /**
     * Deselects the entries in the model.
     */
    public void deselect() {
        keylistListModel.deselect();
    }

    /**
     * Ancestor is moved the editor must be restored without stop editing in {@link EditorControl}.
     */
    @Override
    public void
    ancestorMoved(HierarchyEvent event) {
        // A moved or resized ancestor closes the popup through restoreEditing while the cell edit
        // continues.
        EditorControl.restoreEditing();
    }

    /**
     * If the target component is resized the editor must be restored without stop editing in {@link EditorControl}.
     */
    @Override
    public void
    ancestorResized(HierarchyEvent event) {
        EditorControl.restoreEditing();
    }

    /**
     * Selects the first entry and adjusts size and position of the window when the list content changed.
     */
    @Override
    public void
    contentsChanged(ListDataEvent evt) {
        // Whenever the content changes, the first entry is selected, and the window is resized and
        // moved to match the new row count.
        if (keylistListModel.getSize() > 0) {
            setSelIndex(0);
        }
        // Before the first open, and while the window is closed, there is no pane or window to adjust.
        if (myScrollPane != null && myWindow.isDisplayable()) {
            boolean direction = isDisplayListAboveEditFieldAfterSizeAdjustment();
            placeWindow(direction);
            myWindow.pack();
        }
    }

    @Override
    public void
    intervalAdded(ListDataEvent evt) {
        contentsChanged(evt);
    }

    @Override
    public void
    intervalRemoved(ListDataEvent evt) {
        contentsChanged(evt);
    }

    /**
     * Used to work only with distinct values in a tableColumn.
     */
    public void setDistinctModusOn() {
        if (keylistListModel != null) {
            keylistListModel.setDistinctModusOn();
        }
    }

    /**
     * Used to deactivate working only with distinct values in a tableColumn.
     */
    public void setDistinctModusOff() {
        if (keylistListModel != null) {
            keylistListModel.setDistinctModusOff();
        }
    }
}
