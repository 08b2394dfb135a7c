/*
 * Before storing, runs each column's automatic update for every new row. The columns with updater
 * configuration are computed once per call, and the same list is applied to each new row. Any
 * failure, in any column or row, ends the pass and is rethrown wrapped in an UpdaterException.
 */
package xcnf.core.view.updater;

import java.util.stream.IntStream;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * The insert updaters are called if the row is {@link ViewModel#isNew(int) new}.
 */
public final class InsertUpdater extends UpdaterAdapter
{

    @Override
    public void updateBeforeStore(ViewModel model) throws UpdaterException
    {
        // the columns for which to auto update
        int[] late = getColumns(model);

        int rows = model.getRowCount();
        try {
            for (int row = 0; row < rows; row += 1) {
                if (model.isNew(row)) {
                    for (int col : late) {
                        model.getColumnDesc(col).autoUpdate(model, row);
                    }
                }
            }
        }
        catch (Exception exc) {
            throw new UpdaterException(exc);
        }

    }

    private static int[] getColumns(ViewModel model)
    {
        AbstractColumnDesc[] descs = model.getAllColumnDescs();
        // Keeps the indices of configured columns; configuration on columns 1 and 3 gives [1, 3],
        // which are then applied in that order.
        return IntStream.range(0, descs.length)
                .filter(i -> descs[i].hasUpdaterKonfiguration()).toArray();
    }
}
