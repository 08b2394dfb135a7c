/*
 * Appends a state column after the delegate's columns when configured. Each row's cell in that
 * column reports whether the row was deleted, inserted or updated. Cells that were modified in
 * rows that are not new are coloured with a configurable colour; all other values and colours come
 * from the delegate.
 */
package xcnf.core.view.model;

import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.Color;
import java.util.function.Supplier;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescState;
import xcnf.core.view.column.style.Colors;

/**
 * A ViewModel that adds a state column, which reflects the deleted, inserted or updated status of rows.
 */
public final class StateViewModel extends ConfigurableForwardingViewModel {

    @ConfigurableField(editor = EditorString.class, label = "State column name: ")
    @EditorString.EdOptsString(dflt = "STATE")
    private String stateColumnName;
    @ConfigurableField(editor = EditorString.class, optional = true, label = "State column label: ")
    @EditorString.EdOptsString(dfltIsNull = true)
    private String stateColumnLabel;
    @ConfigurableField(editor = EditorString.class, label = "Modified color name or hex code, e.g. #ffc800: ")
    @EditorString.EdOptsString(dflt = "ORANGE")
    private String modifiedColor;

    /**
     * Parsed once on first use, so later changes to modifiedColor have no effect after the first
     * colour lookup.
     */
    private final Supplier<java.awt.Color> modifiedColorSupplier = Suppliers.memoize(
            () -> Colors.colorOf(modifiedColor)
    );

    /**
     * Stays -1 until configure runs, so no valid column index matches and every read goes to the
     * delegate.
     */
    private int stateColumnIndex = -1;

    /**
     * Create and return a new state view model around the given delegate model.
     *
     * @param delegate The model around which this ViewModel wraps.
     */
    @ConfigurableConstructor
    public StateViewModel(@ConfigurableParameter(jsonField = "delegate") ViewModel delegate) {
        super(delegate);
    }

    @Override
    public void configure() {
        super.configure();
        // Captured before adding the column, so the state column becomes the last one. For
        // example, 5 delegate columns give index 5.
        stateColumnIndex = getColumnCount();
        ColumnDescState columnDescState = new ColumnDescState(stateColumnName, stateColumnLabel);
        addColumns(new AbstractColumnDesc[]{columnDescState});
        columnDescState.setAdded(true);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex != stateColumnIndex) {
            return super.getValue(rowIndex, columnIndex);
        }
        // The checks run in priority order: a row that is both new and deleted reports DELETED.
        // Unchanged rows yield null.
        if (isDeleted(rowIndex)) {
            return ColumnDescState.State.DELETED;
        }
        if (isNew(rowIndex)) {
            return ColumnDescState.State.INSERTED;
        }
        if (isModified(rowIndex)) {
            return ColumnDescState.State.UPDATED;
        }
        return null;
    }

    private boolean isDeleted(int rowIndex) {
        // Converts the view row to the raw model's index before querying deletion status.
        return getRawModel().isDeleted(getValueIndex(rowIndex));
    }

    @Override
    public java.awt.Color getTableColor(int rowIndex, int columnIndex) {
        // New rows are never highlighted, even when their cells are modified.
        return (!isNew(rowIndex) && isModified(rowIndex, columnIndex)) ? modifiedColorSupplier.get() : super.getTableColor(rowIndex, columnIndex);
    }
}
