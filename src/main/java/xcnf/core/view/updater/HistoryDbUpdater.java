/*
 * Before the view is stored, writes history rows straight into the database table named after the
 * source table plus _HIST. Each one is an insert ... select that copies the database row as it is
 * when this runs, preceded by a timestamp, the user id and 'DEL' or 'UPD'. Deleted rows come from
 * the raw model; changed rows are non-new rows with a modified column whose writeable mode is not
 * 0 or 1. The srcTable field is set at the start of each call, and every later step reads it.
 */
package xcnf.core.view.updater;

import java.sql.SQLException;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.value.generator.CurrentTimeGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.RawModel;

/**
 * Updater mit automatischer Histortisierung, arbeit automatisch
 */
public final class HistoryDbUpdater extends UpdaterAdapter
{

    /**
     * Shared generators, used only to produce the current time as SQL literal text.
     */
    private final static CurrentTimeGenerator TIME_GENERATOR = new CurrentTimeGenerator();
    private final static ColumnDescDate DATE_COLUMN_DESC = new ColumnDescDate();

    /**
     * Set from the model at the start of every updateBeforeStore; getSelect, histDelete and
     * histUpdate all need it set first.
     */
    private String srcTable;

    @Override
    public void updateBeforeStore(ViewModel model) throws UpdaterException
    {
        srcTable = getSrcTable(model);
        try {
            histDelete(model);
            histUpdates(model);
        }
        catch (SQLException exc) {
            // SQL failures are wrapped, so the caller sees a single UpdaterException type.
            throw new UpdaterException(exc);
        }
    }

    private void histUpdates(ViewModel model) throws SQLException
    {
        int cols = model.getColumnCount();
        int rows = model.getRowCount();
        for (int row = 0; row < rows; row += 1) {

            // kein hist update für new
            if (model.isNew(row)) {
                continue;
            }

            for (int col = 0; col < cols; col += 1) {
                AbstractColumnDesc desc = model.getColumnDesc(col);
                // columns with writeable mode 0 or 1 are ignored
                if (desc.writeable == 0 || desc.writeable == 1) {
                    continue;
                }

                // The first modified column writes one history row and leaves the loop, so a row
                // with several changed columns is historised once.
                if (model.isModified(row, col)) {
                    histUpdate(model, row);
                    break;
                }
            }

        }
    }

    /**
     * Uses the first access description, which must exist; schema S and table T give "S.T", while
     * a null schema gives just "T".
     */
    private static String getSrcTable(ViewModel model)
    {
        AccessDesc[] access = model.getAccessDescs();
        return access[0].getDbSchema() != null
                ? access[0].getDbSchema() + "." + access[0].getDbTable()
                : access[0].getDbTable();
    }

    private void histDelete(ViewModel model) throws SQLException
    {
        ViewContext ctx = model.getViewContext();

        RawModel intModel = model.getRawModel();
        for (int row = 0; row < intModel.getRowCount(); row += 1) {
            if (intModel.isDeleted(row)) {
                // For "S.T" the history table is "S.T_HIST", which must have the time, user and
                // type columns followed by all columns of the source table.
                String dstTable = srcTable + "_HIST";

                StringBuilder buf = new StringBuilder();
                buf.append("insert into ").append(dstTable).append('\n');
                buf.append(getSelect(model, true));
                buf.append("from ").append(srcTable).append(" where ");

                // The view model no longer holds the deleted row: its key is read from the raw row.
                Dbi.getKeysForValueIndex(buf, 0, intModel, row, false);
                SqlExecutor.executeCmd(ctx, buf.toString());
            }
        }
    }

    private String getSelect(ViewModel model, boolean isDel)
    {
        StringBuilder buf = new StringBuilder();
        // Produces "select <time>,<user id>,'DEL' or 'UPD',S.T.* " followed by a newline; the user
        // id is appended unquoted.
        buf.append("select ").append(getTime()).append(',');
        buf.append(ViewContexts.getUserIdFor(model.getViewContext())).append(",'");
        buf.append(isDel ? "DEL" : "UPD").append("',");
        buf.append(srcTable).append(".* \n");
        return buf.toString();
    }

    private static String getTime()
    {
        // The returned value is formatted through the date column description so that it can be
        // placed into the SQL text as is.
        Object val = TIME_GENERATOR.makeValue(
                null,
                -1,
                -1,
                null);
        return DATE_COLUMN_DESC.getStoreValueFor(val);
    }

    private void histUpdate(ViewModel model, int row) throws SQLException
    {
        String dstTable = srcTable + "_HIST";

        StringBuilder buf = new StringBuilder();
        buf.append("insert into ").append(dstTable).append('\n');
        buf.append(getSelect(model, false));
        buf.append("from ").append(srcTable).append(" where ");
        // The key condition comes from the model's Dbi for this view row, so the select copies
        // exactly the stored row being changed.
        addKeyWhereForRow(model, row, buf);
        SqlExecutor.executeCmd(model.getViewContext(), buf.toString());
    }

    private static void addKeyWhereForRow(ViewModel model, int row, StringBuilder buf)
    {
        model.getDbi().getKeysForRow(
                buf,
                0,
                model,
                row,
                false);
    }

}
