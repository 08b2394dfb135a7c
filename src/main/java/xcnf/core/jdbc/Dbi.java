/*
 * Declares the database interface for a view model. The caller sets the query, user condition,
 * modifiers and ordering, runs executeQuery, then reads rows with loadViewModel, and writes
 * changes back with save and store. The static and default helpers build a WHERE fragment that
 * identifies one record by the primary key columns of an access desc, using the values stored in
 * the raw model.
 */
package xcnf.core.jdbc;

import java.sql.SQLException;
import java.util.Optional;

import xcnf.core.view.AccessDesc;
import xcnf.core.view.WhereModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.DbiRawModel;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ViewQuery;

public interface Dbi {
    /**
     * Operation kinds passed to DbiModifier.addAfterStore.
     */
    enum OperationType {
        INSERT, UPDATE, DELETE
    }

    enum State {
        CANCELLED, INCOMPLETE, LIMITED, CONSTRAINED, COMPLETE
    }

    /**
     * set the ViewQuery to use
     */
    void setQuery(ViewQuery viewQuery, @Deprecated boolean asIs);

    void setWhereUsr(Condition whereUsr);

    Condition getWhereUsr();

    void setWhereModifier(WhereModifier whereModifier);

    void setOrderBy(String orderBy);

    void setOrderByUsr(String orderBy);

    /**
     * execute the statement
     */
    void executeQuery(final ViewModel viewModel) throws SQLException;

    void executeQuery(ViewModel cols, String addWhere, String orderBy) throws SQLException;

    ViewQuery buildQuery(ViewModel viewModel, boolean limit, boolean orderBy);

    ViewQuery getLastQuery();

    Optional<State> getState();

    ViewModel loadViewModel(ViewModel viewModel);

    void save(final DbiRawModel rawModel, final boolean off, final boolean force, final boolean fireEvent, final boolean inserted) throws DbiException;

    void store(final DbiRawModel rawModel, boolean deep, boolean refresh, boolean status) throws DbiException;

    void setUpdated(final int row, final int[] columnIndexArray);

    void confirm(DbiRawModel rawModel);

    void reset();

    void checkDelete(final DbiRawModel rawModel, final int valueIndex) throws DbiException;

    void setLink(String link);

    String getLink();

    void setModifier(DbiModifier dbiModifier);

    /**
     * Aktualisieren einer einzelnen Zeile
     */
    Object[] refreshRow(ViewModel viewModel, String rowId) throws SQLException;

    /**
     * return a where constraint over the primary key columns of the
     * access desc at tableKeyIndex that identifies the data record
     * at dataRecordIndex; an always true condition if there is no such access desc
     */
    static StringBuilder getKeysForValueIndex(final StringBuilder sb0, final int tableKeyIndex, final RawModel rawModel, final int dataRecordIndex, final boolean useTableSyn) {
        // A null builder gets a fresh one with room for 128 characters; otherwise the constraint
        // is appended to the caller's builder, and that same builder is returned.
        return appendKeys(sb0 == null ? new StringBuilder(128) : sb0, tableKeyIndex, rawModel, dataRecordIndex, useTableSyn);
    }

    /**
     * Translates the view row into the raw model's value index before building the constraint.
     */
    default StringBuilder getKeysForRow(final StringBuilder sb0, final int tableKeyIndex, final ViewModel viewModel, final int row, final boolean useTableSyn) {
        final var rawModel = viewModel.getRawModel();
        return getKeysForValueIndex(sb0, tableKeyIndex, rawModel, viewModel.getValueIndex(row), useTableSyn);
    }

    private static StringBuilder appendKeys(final StringBuilder sb, final int tableKeyIndex, final RawModel rawModel, final int valueIndex, final boolean useTableSyn) {
        final var accessDescs = rawModel.getViewModel().getAccessDescs();
        // An absent access desc array or an index past its end yields an always-true condition, so
        // the caller's statement is not restricted.
        if (accessDescs == null || accessDescs.length <= tableKeyIndex) {
            return SqlTools.appendAlwaysTrueCondition(sb);
        }
        final var accessDesc = accessDescs[tableKeyIndex];
        var pkIndex = accessDesc.getPkIndex();
        for (int i = 0, size = pkIndex.length; i < size; i++) {
            // Joins key columns with a newline and AND. Example: keys ID with value 5 and VER with
            // no stored value, table synonym T, give "T.ID=5\nAND T.VER is null".
            if (i > 0) {
                sb.append("\nAND ");
            }
            final int columnIndex = pkIndex[i];
            appendKey(sb, rawModel, valueIndex, columnIndex, useTableSyn);
        }
        return sb;
    }

    private static void appendKey(final StringBuilder sb, final RawModel rawModel, final int valueIndex, final int columnIndex, boolean useTableSyn) {
        final AbstractColumnDesc columnDesc = rawModel.getViewModel().getColumnDesc(columnIndex);
        if (useTableSyn) {
            sb.append(columnDesc.getTableSyn()).append('.');
        }
        sb.append(columnDesc.dbColumn);
        String val = rawModel.getStoreValueFor(valueIndex, columnIndex);
        // A null store value turns into "is null", since "=null" would never match in SQL;
        // non-null values are appended as returned by getStoreValueFor, with no quoting here.
        sb.append(val != null ? "=" : " is ").append(val);
    }
}
