package xcnf.core.view.link;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import xcnf.core.view.table.TableModels;

/**
 * Static helpers that read and write a satellite's data through its master base model. Methods
 * taking a row index resolve it to a base row first; the ForBaseRow variants pass the base row
 * through unchanged.
 */
public final class ViewSatellites {

    /**
     * Utility class with no instances.
     */
    private ViewSatellites() {
    }

    /**
     * Quietly reads the value at the given row and column of the master base model, with the row
     * resolved to its base row.
     */
    public static Object getValueAtQuietly(final ViewSatellite satellite, int rowIndex, int columnIndex) {
        // The row is resolved before the lookup because the master base model is indexed by base
        // rows, not by this satellite's rows.
        return TableModels.getValueAtQuietly(satellite.getMasterBaseModel(), satellite.resolveBaseRowIndex(rowIndex), columnIndex);
    }

    /**
     * Quietly sets the value at the given row and column of the master base model, with the row
     * resolved to its base row.
     */
    public static void setValueAtQuietly(final ViewSatellite satellite, final Object value, final int rowIndex, final int columnIndex) {
        TableModels.setValueAtQuietly(satellite.getMasterBaseModel(), value, satellite.resolveBaseRowIndex(rowIndex), columnIndex);
    }

    /**
     * Like {@link #getValueAtQuietly(ViewSatellite, int, int)} but:
     * <ul>
     *   <li>column is looked up by name</li>
     *   <li>value is of the required type</li>
     * </ul>
     */
    public static <T> T getValueAtQuietly(final ViewSatellite satellite, int rowIndex, String columnName, Class<T> requiredType) {
        return TableModels.getValueAtQuietly(satellite.getMasterBaseModel(), satellite.resolveBaseRowIndex(rowIndex), columnName, requiredType);
    }

    /**
     * Like {@link #getValueAtQuietly(ViewSatellite, int, int)} but:
     * <ul>
     *   <li>column is looked up by name</li>
     * </ul>
     */
    public static Object getValueAtQuietly(final ViewSatellite satellite, int rowIndex, String columnName) {
        return TableModels.getValueAtQuietly(satellite.getMasterBaseModel(), satellite.resolveBaseRowIndex(rowIndex), columnName);
    }

    /**
     * Like {@link #getValueAtQuietly(ViewSatellite, int, String, Class)} but:
     * <ul>
     *   <li>row index refers to base model instead of this satellite's model</li>
     * </ul>
     */
    public static <T> T getValueAtQuietlyForBaseRow(final ViewSatellite satellite, int baseRowIndex, String columnName, Class<T> requiredType) {
        // No resolveBaseRowIndex here, so the caller must already hold a base row index, for
        // example one from getBaseRowIndizes.
        return TableModels.getValueAtQuietly(satellite.getMasterBaseModel(), baseRowIndex, columnName, requiredType);
    }

    /**
     * Like {@link #getValueAt(ViewSatellite, int, String, Class)} but:
     * <ul>
     *   <li>row index refers to base model instead of this satellite's model</li>
     * </ul>
     */
    public static <T> T getValueAtForBaseRow(final ViewSatellite satellite, int baseRowIndex, String columnName, Class<T> requiredType) {
        return TableModels.getValueAt(satellite.getMasterBaseModel(), baseRowIndex, columnName, requiredType);
    }

    /**
     * Like {@link #getValueAt(ViewSatellite, int, String)} but:
     * <ul>
     *   <li>row index refers to base model instead of this satellite's model</li>
     * </ul>
     */
    public static Object getValueAtForBaseRow(final ViewSatellite satellite, int baseRowIndex, String columnName) {
        return TableModels.getValueAt(satellite.getMasterBaseModel(), baseRowIndex, columnName);
    }

    /**
     * Reads the value of the master base model with:
     * <ul>
     *   <li>row resolved to its base row</li>
     *   <li>column looked up by name</li>
     * </ul>
     */
    public static <T> T getValueAt(final ViewSatellite satellite, int rowIndex, String columnName, Class<T> requiredType) {
        return TableModels.getValueAt(satellite.getMasterBaseModel(), satellite.resolveBaseRowIndex(rowIndex), columnName, requiredType);
    }

    /**
     * Like {@link #getValueAt(ViewSatellite, int, String, Class)} with any type.
     */
    public static Object getValueAt(final ViewSatellite satellite, int rowIndex, String columnName) {
        // Object.class accepts any value, so this overload never fails on type and only the column
        // lookup can fail.
        return getValueAt(satellite, rowIndex, columnName, Object.class);
    }
    
    /**
     * Like {@link #getValueAt(ViewSatellite, int, String, Class)} but:
     * <ul>
     *   <li>value is wrapped in an {@link Optional}</li>
     * </ul>
     */
    public static <T> Optional<T> getOptionalValueAt(final ViewSatellite satellite, int rowIndex, String columnName, Class<T> requiredType) {
        // A null cell value and an absent value both give an empty Optional, so callers cannot
        // tell them apart.
        return Optional.ofNullable(getValueAt(satellite, rowIndex, columnName, requiredType));
    }

    /**
     * {@link ViewSatellite#getValueAt(int)} for the column found by {@link #findColumn(ViewSatellite, String)}.
     */
    public static Object getValueAt(final ViewSatellite satellite, String columnName) {
        // This reads the satellite's own column value with no row index, unlike the row based
        // overloads that go through the master base model.
        return satellite.getValueAt(findColumn(satellite, columnName));
    }

    /**
     * Like {@link #getValueAt(ViewSatellite, String)} but if column does not exist {@code null} is returned.
     */
    public static Object getValueAtQuietly(final ViewSatellite satellite, String columnName) {
        int columnIndex = satellite.findColumn(columnName);
        // -1 is the findColumn result for an unknown name; it is mapped to null rather than passed
        // on as an index.
        return columnIndex == -1 ? null : satellite.getValueAt(columnIndex);
    }

    /**
     * Like {@link #getValueAt(ViewSatellite, String)} cast to the required type.
     */
    public static <T> T getValueAt(final ViewSatellite satellite, String columnName, Class<T> requiredType) {
        // Class.cast returns null unchanged and throws ClassCastException when the value has
        // another type.
        return requiredType.cast(getValueAt(satellite, columnName));
    }

    /**
     * Like {@link #getValueAt(ViewSatellite, String, Class)} but if column does not exist {@code null} is returned.
     */
    public static <T> T getValueAtQuietly(final ViewSatellite satellite, String columnName, Class<T> requiredType) {
        // A missing column gives null, and Class.cast lets null through, so this never throws for
        // an absent column.
        return requiredType.cast(getValueAtQuietly(satellite, columnName));
    }

    /**
     * {@link ViewSatellite#setValueAt(Object, int)} for the column found by {@link #findColumn(ViewSatellite, String)}.
     * 
     * @throws NoSuchElementException if required column does not exist
     */
    public static void setValueAt(final ViewSatellite satellite, Object value, String columnName) {
        satellite.setValueAt(value, findColumn(satellite, columnName));
    }

    /**
     * Mandatory variant of {@link ViewSatellite#findColumn(String)}.
     * 
     * @throws NoSuchElementException if required column does not exist (instead of {@code -1} value)
     */
    public static int findColumn(final ViewSatellite satellite, String columnName) {
        int columnIndex = satellite.findColumn(columnName);
        // Turns the -1 sentinel into an exception so callers never use -1 as a column index.
        if (columnIndex == -1)
            throw new NoSuchElementException("Expected column " + columnName + " not found.");
        return columnIndex;
    }

    /**
     * @return the first base row whose value in the given column equals {@code value}, or {@code -1}
     */
    public static <T> int getMasterBaseRowForValue(final ViewSatellite satellite, T value, String columnName) {
        // Base rows are scanned in the order getBaseRowIndizes returns them, and the first match
        // wins, so with duplicate values the earlier base row is returned.
        for (int baseRow : satellite.getBaseRowIndizes()) {
            // Unchecked cast; a value of another type shows up only when equals is called, or
            // later at the caller.
            T satValue = (T) ViewSatellites.getValueAtForBaseRow(satellite, baseRow, columnName);
            // Objects.equals treats two nulls as equal, so a null value matches the first base row
            // whose cell is null.
            if (Objects.equals(value, satValue))
                return baseRow;
        }
        return -1;
    }
}
