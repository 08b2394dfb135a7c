/*
 * Contract for a pane of a view panel that shows the view's selected rows. A pane receives its
 * view panel, column model and command panel through setters, is built with a name and a number of
 * display columns, and is then filled with row indexes together with a FillReason or cleared. It
 * can also save and restore its selection, hand out its fields by column, and link to a tab of a
 * TabbedPane.
 */
package xcnf.core.view.form.pane;

import javax.swing.JPanel;

import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.TabbedPane;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.table.DataModel;

/**
 * A pane of a view panel (mask, link, ...) that shows the selected rows of the view.
 */
public interface MaskPane extends Viewlet {

    /** Why a pane is filled. */
    enum FillReason {
        /**
         * The reasons fall into two groups: events of the pane itself, such as loading, clearing,
         * or a change of selection or tab, and TABLE_* events raised by changes to the underlying
         * table.
         */
        UNDEFINED, TBD, LOAD_PANE, CLEAR_PANE, SELECTION_CHANGED, TAB_CHANGED,
        TABLE_STRUCTURE_CHANGED, TABLE_DATA_CHANGED, TABLE_ROW_INSERTED,
        TABLE_CURRENT_ROW_UPDATED, TABLE_ALL_ROWS_UPDATED, OTHER_TABLE_CHANGES
    }

    void setViewPanel(ViewPanel viewPanel);

    void setColumnModel(ViewModel model);

    void parseParams(String params, DataModel dataModel);

    void setCmdPanel(AbstractCmdPanel cmdPanel);

    void build(String name, int displayColumns, ViewPanel viewPanel);

    boolean isEmpty(int row);

    void fill(int[] rows, FillReason reason);

    void clear();

    JPanel getMaskPanel();

    void connect(TabbedPane tabbedPane, int tabIndex);

    boolean showPanel(ViewPanel viewPanel);

    ViewPanel getDetailPanel(String linkName);

    boolean containsColumn(AbstractColumnDesc columnDesc);

    void saveSelection();

    void restoreSelection();

    boolean mustTransfer();

    boolean enableStatus(int row);

    void setFocusAt(int column);

    MaskField getFieldAt(int column);

    void close();

    void openTab();
}
