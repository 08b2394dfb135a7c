package xcnf.core.view.column.renderer;

import java.awt.Component;

import javax.swing.table.TableCellRenderer;

import xcnf.core.context.ViewContext;
import xcnf.core.view.table.DataModel;

/**
 * TableCellRenderer with 'setParams'.
 */
public interface CellRenderer extends TableCellRenderer {

    /**
     * Gets the view context the renderer is working on.
     * @return the view context given by {@link #setViewContext(ViewContext)}.
     */
    ViewContext getViewContext();

    /**
     * Apply the view context to be used on rendering.
     * 
     * @param aViewContext the required view context
     */
    void setViewContext(ViewContext aViewContext);

    /**
     * Setter for the renderer's parameters.
     * 
     * @param params the parameters to apply
     */
    void setParams(String params);

    /**
     * Returns the component to use for rendering.
     * 
     * @param model the model
     * @param value the value to format, should be of generic type of the implementation
     * @param row the zero-based row
     * @param column the zero-based column
     * @return the rendering component
     */
    Component getModelCellRendererComponent(DataModel model, Object value, int row, int column);

    /**
     * Returns the formatted text for the text field's label.
     * 
     * @param model the model
     * @param value the value to format, should be of generic type of the implementation
     * @param row the zero-based row
     * @param column the zero-based column
     * @return the formatted label text to display in the table
     */
    String getText(DataModel model, Object value, int row, int column);

    /**
     * Returns the text used for sorting.
     * <p>
     * Defaults to {@link #getText(DataModel, Object, int, int)}; can be overridden to do custom sorting.
     * 
     * @param model the model
     * @param value the value to format, should be of generic type of the implementation
     * @param row the zero-based row
     * @param column the zero-based column
     * @return the text to use (as key) for sorting
     */
    default String getSortText(final DataModel model, final Object value, final int row, final int column) {
        // Sorting uses the displayed text by default. Numeric columns may need an override, since
        // for example "10" sorts before "9".
        return this.getText(model, value, row, column);
    }

    /**
     * Returns whether this cell renderer should render {@code null} values.
     * @return {@code true} if the cell renderer should render {@code null} values,
     *         {@code false} otherwise
     */
    boolean renderNull();

    /**
     * Returns whether the column of this cell renderer is a numeric column.
     * @return {@code true} if the column is a numeric column, {@code false} otherwise
     */
    boolean isNumber();

    /**
     * Get a clone of this renderer.
     * @return the clone
     */
    CellRenderer makeClone();

}
