package xcnf.core.view.table;

import javax.swing.JTable;

import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Interface for the different implementations of the xcnf table view
 */
public interface ViewTable
{

    /**
     * @deprecated Do not use.
     */
    @Deprecated(since = "11.0", forRemoval = true)
    void setTcNull();

    /**
     * @deprecated do not use.
     */
    @Deprecated(since = "11.0", forRemoval = true)
    void setPreviewTable(boolean preview);

    /**
     * Returns the Swing table that shows this view.
     */
    JTable getComponent();

    void configure(GridColumnModel model);

    void configure();

    void setExpanded(boolean expanded);

    void optSize(boolean optSize);

    void layoutDataTable();

    ViewModel getModel();

    ViewPanel getViewPanel();

    /**
     * Rebuilds the table header.
     */
    void resetHeader();

    /**
     * @param columnIndex
     * @return a cell editor depending on the ColumnDesc for this column
     */
    Editor<?> getBaseCellEditor(int columnIndex);

    /**
     * Sets switchRendering for the column at columnIndex.
     */
    void setSwitchRendering(boolean switchRendering, int columnIndex);

    /**
     * @param clickCountToStart
     * @see #getEditingClickCount()
     */
    void setEditingClickCount(int clickCountToStart);

    /**
     * @see #setEditingClickCount(int)
     */
    int getEditingClickCount();

    void setSurrendersFocusOnKeystroke(boolean surrenders);

    void setDefaultRenderer(XcnfRenderer defaultRenderer);

    XcnfRenderer getDefaultRenderer();

    /**
     * Turns sorting off for this table.
     */
    void setNoSort();

    void setEnabled(boolean enabled);

    /**
     * upElement and downElement move the selected element up or down one position.
     */
    void upElement();

    void downElement();
}
