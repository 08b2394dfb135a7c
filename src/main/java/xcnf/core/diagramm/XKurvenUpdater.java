/*
 * Keeps the xcnf_select_criteria table in step with stored curve rows. Before store, each row
 * flagged deleted and not invalid removes every criteria row whose context_nr is the curve's
 * KURVE_NR. After store, each new row gets a $CASE_DIFF criterion with value 1 for its KURVE_NR
 * and VIEW_NAME, unless that pair already has one. Both hooks do nothing for an unmodified model
 * and wrap SQLException in UpdaterException.
 */
package xcnf.core.diagramm;

import java.sql.SQLException;

import xcnf.core.annotation.Internal;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.updater.ConfigurableUpdaterAdapter;
import xcnf.core.view.updater.UpdaterException;

@Internal
public final class XKurvenUpdater extends ConfigurableUpdaterAdapter {

    private static final String COUNT_CRITERIA_QUERY
            = "select count(*) from xcnf_select_criteria where context_nr=?"
                    + " and VIEW_NAME=?";

    private static final String INSERT_CRITERIA_QUERY
            = "insert into xcnf_select_criteria(context_nr,criteria_name,view_name,CRITERIA_VALUE)"
                    + "values(?,\'$CASE_DIFF\',?,1)";

    private static final String DELETE_CRITERIA_QUERY
            = "delete from xcnf_select_criteria"
                    + " where context_nr=?";

    @Override
    public void updateBeforeStore(final ViewModel viewModel) throws UpdaterException {
        if (!viewModel.isModified()) {
            return;
        }

        try {
            RawModel internalModel = viewModel.getRawModel();
            // Uses the raw model's stored row count and its deleted flags, whereas the after-store
            // pass walks the view model rows.
            for (int row = 0; row < internalModel.getStoredRowCount(); row++) {
                if (!internalModel.isInvalid(row)
                        && internalModel.isDeleted(row)) {
                    final var kurveNr = internalModel.getValue(row, ViewModels.findColumn(viewModel, "KURVE_NR"));
                    // Removes all criteria of that context_nr, whatever their view name.
                    SqlExecutor.executeCmd(viewModel.getViewContext(), DELETE_CRITERIA_QUERY,
                            kurveNr);
                }
            }
        } catch (SQLException exc) {
            throw new UpdaterException(exc);
        }
    }

    @Override
    public void updateAfterStore(final ViewModel viewModel) throws UpdaterException {
        if (!viewModel.isModified()) {
            return;
        }

        try {
            final var rows = viewModel.getRowCount();
            for (int row = 0; row < rows; row++) {
                if (viewModel.isNew(row)) {
                    final var kurveNr = ViewModels.getValueAt(viewModel, row, "KURVE_NR");
                    final var viewName = ViewModels.getValueAt(viewModel, row, "VIEW_NAME");

                    final int count = SqlExecutor.selectSingleValue(viewModel.getViewContext(),
                            COUNT_CRITERIA_QUERY,
                            Integer.class, kurveNr, viewName);
                    // The count check keeps inserts to one per pair; a count of 1 skips the
                    // insert.
                    if (count == 0) {
                        SqlExecutor.executeCmd(viewModel.getViewContext(), INSERT_CRITERIA_QUERY,
                                kurveNr, viewName);
                    }
                }
            }
        } catch (SQLException exc) {
            throw new UpdaterException(exc);
        }
    }
}
