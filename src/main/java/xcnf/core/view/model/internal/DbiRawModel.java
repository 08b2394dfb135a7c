package xcnf.core.view.model.internal;

/**
 * The raw model a {@link xcnf.core.jdbc.Dbi} stores: it also lets the Dbi mark rows as stored.
 */
public interface DbiRawModel extends RawModel {

    void setDeleted(boolean deleted, int row);

    void setInvalid(boolean invalid, int row);

    /**
     * @param insertBase the number of rows stored in the database, rows from here on are new
     */
    void setInsertBase(int insertBase);

    /**
     * Sets or clears the modified state of the whole row, e.g. once it has been stored.
     */
    void setRowModified(boolean modified, int row);

    /**
     * @return the values of the key columns of a row, of all columns if there are no keys
     */
    Object[] getDbiKey(int valueIndex);

    /**
     * Copies the key values of a row into the columns that refer to a key column.
     */
    void copyKeyValues(int valueIndex);
}
