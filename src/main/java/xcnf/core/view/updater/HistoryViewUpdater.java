/*
 * Before the view is stored, records history through a second view named after the current view
 * plus _HIST instead of raw SQL. On first use it builds an empty reader of the same view without
 * select constraints, along with the history model and a map from the model's columns to history
 * columns. For each deleted or changed row, copyInsert appends a history row, re-reads the stored
 * row by its key condition and copies the mapped values. The history model is then saved and
 * always cleared, so each call starts empty.
 */
package xcnf.core.view.updater;

import java.io.IOException;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.query.Condition;

/**
 * Generischer Updater, der History in einer anderen Datenbanktabelle hält.
 */
public class HistoryViewUpdater extends UpdaterAdapter
{

    public static final String TYPE_UPDATE = "UPD";
    public static final String TYPE_DELETE = "DEL";

    /**
     * Created lazily by initialize; a non-null value marks the updater as initialised.
     */
    private ViewModel histModel;
    private ViewModel viewModel;
    /**
     * Index of HIST_TYPE; bemIndex is HIST_BEMERKUNG and may be -1 when the history view lacks
     * that column.
     */
    private int typeIndex;
    private int bemIndex;
    /**
     * colMap[i] is the history column with the same name as model column i, or -1 if it has none.
     */
    private int[] colMap;

    @Override
    public void updateBeforeStore(ViewModel model) throws UpdaterException
    {
        try {
            if (histModel == null) {
                initialize(model);
            }
            histDelete(model);
            histUpdateInsert(model);
            // Deletes are queued before updates, and all history rows are saved together.
            histModel.save(false);
        }
        catch (IOException exc) {
            throw new UpdaterException(exc);
        }
        finally {
            if (histModel != null) {
                // Runs even after a failure, so rows queued by a failed call are not saved by the
                // next one.
                histModel.clear();
            }
        }
    }

    protected final void initialize(ViewModel model)
    {
        ViewContext ctx = model.getViewContext();

        String name = model.getViewDesc().getViewName();

        // No data is loaded here; copyInsert refreshes this model with a key condition for each
        // row it historises.
        this.viewModel = ViewModelGenerator.generator(ctx)
                .viewName(name)
                .noData()
                .viewModifier(ViewDescModifiers.disableAllViewSelectConstraints())
                .columnModifier(ColumnDescModifiers.disableAllSelectEnabled())
                .generateViewModel();

        name = name + "_HIST";
        this.histModel = ViewModelGenerators.generateViewModel(ctx, name, true);
        this.typeIndex = histModel.findColumn("HIST_TYPE");
        this.bemIndex = histModel.findColumn("HIST_BEMERKUNG");

        colMap = new int[model.getColumnCount()];
        for (int i = 0; i < colMap.length; i += 1) {
            colMap[i] = histModel.findColumn(model.getColumnName(i));
        }
    }

    private void histDelete(ViewModel model) throws IOException
    {
        RawModel intModel = model.getRawModel();
        for (int row = 0; row < intModel.getRowCount(); row += 1) {
            if (intModel.isDeleted(row)) {
                // Deleted rows are read from the raw model, and their key condition is built from
                // the raw row.
                copyInsert(TYPE_DELETE, getKeyWhereForRow(intModel, row));
            }
        }
    }

    private void histUpdateInsert(ViewModel model) throws IOException
    {
        int cols = model.getColumnCount();
        int rows = model.getRowCount();
        for (int row = 0; row < rows; row += 1) {

            // skip new rows
            if (model.isNew(row)) {
                // New rows have no stored state yet; rows that follow them are still historised.
                continue;
            }

            String type = null;
            for (int col = 0; col < cols; col += 1) {
                AbstractColumnDesc desc = model.getColumnDesc(col);
                // columns with writeable mode 0 or 1 are ignored
                if (desc.writeable == 0 || desc.writeable == 1) {
                    continue;
                }

                if (model.isModified(row, col)) {
                    type = TYPE_UPDATE;
                    break;
                }
            }
            if (type != null) {
                // Non-null only when a column with writeable mode other than 0 or 1 is modified;
                // the history type is then UPD.
                copyInsert(type, getKeyWhereForRow(model, row));
            }
        }
    }

    private void copyInsert(String type, String where) throws IOException
    {
        int newRow = histModel.insertRow();
        histModel.setValueAt(type, newRow, typeIndex);
        if (bemIndex != -1) {
            histModel.setValueAt("automatisch", newRow, bemIndex);
        }

        // Re-reads the row as currently stored; if nothing matches, the history row keeps only its
        // type and remark.
        this.viewModel.refresh(Condition.of(where));

        if (viewModel.getRowCount() > 0) {
            int cols = viewModel.getColumnCount();
            for (int col = 0; col < cols; col += 1) {
                // Values from the first matching row are copied only for columns that also exist
                // in the history view.
                if (colMap[col] != -1) {
                    Object val = viewModel.getValueAt(
                            0,
                            col);
                    histModel.setValueAt(
                            val,
                            newRow,
                            colMap[col]);
                }
            }
        }

    }

    private static String getKeyWhereForRow(RawModel model, int row)
    {
        return Dbi.getKeysForValueIndex(new StringBuilder(), 0, model, row, true).toString();
    }

    private static String getKeyWhereForRow(ViewModel model, int row)
    {
        return model.getDbi().getKeysForRow(
                new StringBuilder(),
                0,
                model,
                row,
                true).toString();
    }

}
