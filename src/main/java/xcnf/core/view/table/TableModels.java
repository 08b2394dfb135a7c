package xcnf.core.view.table;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import javax.swing.table.TableModel;

/**
 * Disposition:
 * <p>
 * Utility methods that operate on {@link TableModel table models}
 * <p>
 * Closure: All methods are static and have no side effects (except to call the
 * {@link TableModel tablemodels} to get/set data.
 */
public final class TableModels
{

    private TableModels()
    {
    }

    /**
     * Checks if this model is empty, ie contains no rows
     *
     * @param tableModel
     *            to be checked
     * @return <code>true</code>, if the table model contains no rows, false otherwise
     */
    public static boolean isEmpty(TableModel tableModel)
    {
        return tableModel.getRowCount() == 0;
    }

    /**
     * Finds the column index for a given column name in an {@link ExtendedTableModel} or throws an {@link NoSuchElementException}
     * if not found.
     *
     * @param tableModel
     *                   the {@link ExtendedTableModel} to search in
     * @param name
     *                   the name of the column
     * @return the index of the column
     * @throws NoSuchElementException
     *                                thrown if the requested column name is unknown from the model
     * @see ExtendedTableModel#findColumn(String)
     */
    public static int findColumn(ExtendedTableModel tableModel, String name) throws NoSuchElementException
    {
        // findColumn returns -1 for an unknown name; here that becomes an exception, while the
        // Quietly variants pass -1 on.
        int index = tableModel.findColumn(name);
        if (index == -1) {
            throw new NoSuchElementException("Expected column " + name + " not found in model: " + tableModel);
        }
        return index;
    }

    /**
     * Finds the column indices for the given column names; unknown columns get the index {@code -1}.
     */
    public static int[] findColumns(ExtendedTableModel tableModel, String[] columNames)
    {
        int[] indices = new int[columNames.length];
        for (int i = 0; i < columNames.length; i++) {
            // Unknown names leave -1 at their position, so the result always has the same length
            // and order as columnNames.
            indices[i] = tableModel.findColumn(columNames[i]);
        }
        return indices;
    }

    /**
     * Returns the row index of the row with the given value matching with the values of the named column.
     *
     * @param tableModel the model to find the row in
     * @param propertyColumn the column to search in
     * @param value the reference value
     * @return the rowindex, or {@code -1} if no match found.
     */
    public static final int findRowByValue(ExtendedTableModel tableModel, String propertyColumn, Object value)
    {
        int iColumn = findColumn(tableModel, propertyColumn);
        return findRowByValue(tableModel, iColumn, value);
    }

    /**
     * Returns the row index of the row with the given value matching with the values of the named column.
     *
     * @param tableModel the model to find the row in
     * @param iColumn the column to search in
     * @param value the reference value
     * @return the rowindex, or {@code -1} if no match found.
     */
    public static final int findRowByValue(ExtendedTableModel tableModel, int iColumn, Object value)
    {
        int nrows = tableModel.getRowCount();
        for (int iRow = 0; iRow < nrows; iRow += 1) {
            Object oVal = tableModel.getValueAt(iRow, iColumn);
            // Objects.equals lets a null value match the first null cell. Only the first match is
            // returned.
            if (Objects.equals(value, oVal)) {
                return iRow;
            }
        }
        return -1;
    }

    /**
     * Returns the row index of the row with the toString representation of the given value matching with the values of the named column.
     *
     * @param tableModel the model to find the row in
     * @param iColumn the column to search in
     * @param value the reference value
     * @return the rowindex, or {@code -1} if no match found.
     */
    public static final int findRowByStringValue(ExtendedTableModel tableModel, int iColumn, String value)
    {
        int nrows = tableModel.getRowCount();
        for (int iRow = 0; iRow < nrows; iRow += 1) {
            Object oVal = tableModel.getValueAt(iRow, iColumn);
            // Null cells compare as null, so a null value matches the first null cell and never
            // the text "null".
            String sVal = oVal == null ? null : oVal.toString();
            if (Objects.equals(value, sVal)) {
                return iRow;
            }
        }
        return -1;
    }

    /**
     * Gets the data for the given row and columnname
     *
     * @param tableModel
     *            the model to query
     * @param row
     *            the row to get the value from
     * @param name
     *            the columnname
     * @return the data at (row, column)
     */
    public static Object getValueAt(ExtendedTableModel tableModel, int row, String name)
    {
        int index = findColumn(tableModel, name);
        return tableModel.getValueAt(row, index);
    }

    /**
     * Returns the requested value casted to {@code requestedType}.
     *
     * Note: the caller has to guarantee, that the value is castable to the requested type,
     * or a {@link ClassCastException} will be thrown.
     *
     * An {@link NullPointerException} will be thrown if requestType is {@code null}.
     *
     * @param tableModel the model to read the value from
     * @param row the rowindex of the value
     * @param name the column name
     * @param requestedType the value will be returned as this type
     * @param <T> the return value type
     * @return the value casted to {@code T}
     */
    public static <T> T getValueAt(ExtendedTableModel tableModel, int row, String name, Class<T> requestedType)
    {
        int index = findColumn(tableModel, name);

        Object value = tableModel.getValueAt(row, index);

        // A null value casts to null without error; a value of another type throws
        // ClassCastException.
        return requestedType.cast(value);
    }

    /**
     * Returns the requested value casted to {@code requestedType} wrapped in an {@link Optional}.
     *
     * Note: the caller has to guarantee, that the value is castable to the requested type,
     * or a {@link ClassCastException} will be thrown.
     *
     * An {@link NullPointerException} will be thrown if requestType is {@code null}.
     *
     * @param tableModel the model to read the value from
     * @param row the rowindex of the value
     * @param name the column name
     * @param requestType the value will be returned as this type
     * @param <T> the return value type
     * @return the optional of the value casted to {@code T}
     */
    public static <T> Optional<T> getOptionalValueAt(ExtendedTableModel tableModel, int row, String name, Class<T> requestType)
    {
        // The column must exist, or NoSuchElementException is thrown before the Optional is built;
        // only a null cell gives an empty Optional.
        return Optional.ofNullable(getValueAt(tableModel, row, name, requestType));
    }

    /**
     * Returns the requested value casted to {@code requestedType} wrapped in an {@link Optional}.
     *
     * Note: the caller has to guarantee, that the value is castable to the requested type,
     * or a {@link ClassCastException} will be thrown.
     *
     * An {@link NullPointerException} will be thrown if requestType is {@code null}.
     *
     * @param tableModel the model to read the value from
     * @param row the row index of the value
     * @param column the column index
     * @param requestType the value will be returned as this type
     * @param <T> the return value type
     * @return the optional of the value casted to {@code T}
     */
    public static <T> Optional<T> getOptionalValueAt(ExtendedTableModel tableModel, int row, int column, Class<T> requestType)
    {
        return Optional.ofNullable(requestType.cast(tableModel.getValueAt(row, column)));
    }

    /**
     * Gets the data for the given row and columnname, if the column not found the method returns {@code null}.
     *
     * @param tableModel
     *            the model to query
     * @param row
     *            the row to get the value from
     * @param name
     *            the columnname
     * @return the data at (row, column)
     *
     * @see #getOptionalValueAt(ExtendedTableModel, int, String, Class)
     */
    public static Object getValueAtQuietly(ExtendedTableModel tableModel, int row, String name)
    {
        // An unknown name gives -1, which the index overload turns into null.
        int index = tableModel.findColumn(name);
        return getValueAtQuietly(tableModel, row, index);
    }

    /**
     * Gets the data for the given row and columnname, if the column is not found the method returns
     * {@code null}.
     *
     * @param <T>
     *            the type of the return value
     * @param tableModel
     *            the model to query
     * @param row
     *            the row to get the value from
     * @param name
     *            the columnname
     * @param requestedType
     *            the value will be returned as this type
     *
     * @return the data at (row, column), returns {@code null} if the column is not found
     *
     * @see #getOptionalValueAt(ExtendedTableModel, int, String, Class)
     */
    public static <T> T getValueAtQuietly(ExtendedTableModel tableModel, int row, String name, Class<T> requestedType)
    {
        int index = tableModel.findColumn(name);
        Object value = getValueAtQuietly(tableModel, row, index);

        return requestedType.cast(value);
    }

    /**
     * Gets the data for the given row and columnindex, if the column not found the method returns {@code null}.
     *
     * @param tableModel
     *            the model to query
     * @param row
     *            the row to get the value from
     * @param column
     *            the column to get the value from
     * @return the data at (row, column)
     *
     * @see #getOptionalValueAt(ExtendedTableModel, int, int, Class)
     */
    public static Object getValueAtQuietly(ExtendedTableModel tableModel, int row, int column)
    {
        // Returns null for row -1, a row past the end, or column -1; other negative or too large
        // indices reach the model unchanged.
        return row == -1 || row >= tableModel.getRowCount() || column == -1 ? null : tableModel.getValueAt(row, column);
    }

    /**
     * Gets the data for the given row and columnname, if the column is not found the method returns
     * {@link Optional#empty() empty()}.
     *
     * @param <T>
     *            the type of the return value
     * @param tableModel
     *            the model to query
     * @param row
     *            the row to get the value from
     * @param name
     *            the columnname
     * @param requestType
     *            the value will be returned as this type
     *
     * @return the data at (row, column), returns {@link Optional#empty() empty()} if the column is not found
     *
     * @see #getValueAtQuietly(ExtendedTableModel, int, String, Class)
     * @see #getOptionalValueAt(ExtendedTableModel, int, String, Class)
     */
    public static <T> Optional<T> getOptionalValueAtQuietly(ExtendedTableModel tableModel, int row, String name, Class<T> requestType)
    {
        // Empty both for an unknown column and for a null cell; the two cases cannot be told
        // apart.
        return Optional.ofNullable(getValueAtQuietly(tableModel, row, name, requestType));
    }

    /**
     * Sets the Value at the column with given name
     *
     * @param tableModel
     *            the model to set the value in
     * @param aValue
     *            the value to change to
     * @param row
     *            the row
     * @param name
     *            the columnname
     * @throws NoSuchElementException
     *            thrown if the column is not found
     */
    public static void setValueAt(ExtendedTableModel tableModel, Object aValue, int row, String name)
            throws NoSuchElementException
    {
        int column = findColumn(tableModel, name);
        tableModel.setValueAt(aValue, row, column);
    }

    /**
     * Sets the Value at the column with given name.<br>
     * <ul>
     * <li>If the column was not found no exception will be thrown. The model wont be changed.</li>
     * </ul>
     *
     * @param tableModel
     *            the model to set the value in
     * @param aValue
     *            the value to change to
     * @param row
     *            the row
     * @param name
     *            the columnname
     */
    public static void setValueAtQuietly(ExtendedTableModel tableModel, Object aValue, int row, String name)
    {
        int column = tableModel.findColumn(name);
        setValueAtQuietly(tableModel, aValue, row, column);
    }

    /**
     * Sets the Value at the column with given index.<br>
     * <ul>
     * <li>If the column was not found no exception will be thrown. The model wont be changed.</li>
     * <li>The call expects a valid row, larger equal 0</li>
     * </ul>
     *
     * @param tableModel
     *            the model to set the value in
     * @param aValue
     *            the value to change to
     * @param row
     *            the row
     * @param column
     *            the columnindex
     */
    public static void setValueAtQuietly(ExtendedTableModel tableModel, Object aValue, int row, int column)
    {
        // Only -1, the value findColumn gives for an unknown name, is skipped; the row is not
        // checked.
        if (column == -1) {
            return;
        }
        tableModel.setValueAt(aValue, row, column);
    }

    /**
     * Checks if the given column index belongs to any of the named columns.
     */
    public static boolean isColumnIndexAnyOf(ExtendedTableModel tableModel, int columnIndex, String... columnNames)
    {
        // False when no names are given; a columnIndex of -1 matches any unknown name.
        return Arrays.stream(columnNames).anyMatch(columnName -> columnIndex == tableModel.findColumn(columnName));
    }
}
