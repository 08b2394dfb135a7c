/*
 * Keeps a layout profile for each user row in step with storing the user table. Before storing,
 * each new row gets a fresh layout profile number found by SQL, and a profile row of type LAYOUT
 * is saved under that number. When the row already named a profile, its layout rows are copied to
 * the new number, and the profile is then named after the user. After storing, any deleted stored
 * row triggers a cleanup of layout profiles.
 */
package xcnf.core.app;

import java.io.IOException;
import java.sql.SQLException;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.ProfileType;
import xcnf.core.Profiles;
import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.updater.UpdaterAdapter;
import xcnf.core.view.updater.UpdaterException;

@Internal
public final class XUsrPanelUpdater extends UpdaterAdapter {

	private static final Logger logger = LoggerFactory.getLogger(XUsrPanelUpdater.class);

	@Override
	public void updateBeforeStore(ViewModel viewModel) throws UpdaterException {
		// Only rows marked new are handled; an IOException or SQLException for one of them stops
		// the loop and is rethrown as UpdaterException, leaving the rows after it untouched.
		int rows = viewModel.getRowCount();
		for (int row = 0; row < rows; row++) {
			if (viewModel.isNew(row)) {
				try {
					insertOrCopyLayoutProfile(viewModel, row);
					// Read after insertOrCopyLayoutProfile, so this is the new profile number, not
					// the source one.
					Integer profileNr = ViewModels.getValueAt(viewModel, row, "PROFILE_NR", Integer.class);
					String userName = ViewModels.getValueAt(viewModel, row, "USR_NAME", String.class);
					Profiles.updateLayoutProfileName(viewModel.getViewContext(), profileNr, userName);

				} catch (IOException | SQLException exc) {
					throw new UpdaterException(exc);
				}
			}
		}
	}
	private static void insertOrCopyLayoutProfile(ViewModel viewModel, int row)
			throws IOException, SQLException {
		
		// A missing PROFILE_NR becomes 0, which insertProfile treats as having no source: an empty
		// profile is created and no layout rows are copied.
		Number srcProfileNr = ViewModels.getOptionalValueAt(viewModel, row, "PROFILE_NR", Number.class)
				.orElseGet( () -> Integer.valueOf("0"));
		Integer dstProfileNr = getNewProfileNr(viewModel.getViewContext());
		insertProfile(viewModel.getViewContext(), srcProfileNr, dstProfileNr);
		ViewModels.setValueAt(viewModel, dstProfileNr, row, "PROFILE_NR");
	}	
	private static Integer getNewProfileNr(ViewContext ctx) throws SQLException {
		// Finds the lowest layout profile number whose successor is unused, then adds one. For
		// example, numbers 1, 2, 3 and 7 give 3+1 = 4, and numbers 1 to 5 give 6; free numbers
		// below the smallest existing one are never chosen.
		String queryMinUnusedProfileNr = "select min(profile_nr)+1 from xcnf_profile p" //
				+ " where p.type=?" //
				+ " and not exists" //
				+ " (select 1 from xcnf_profile where type=? and profile_nr=(p.profile_nr + 1))";
		// The type is bound twice, once for the outer row and once for the subquery.
		return SqlExecutor.selectSingleValue(ctx, queryMinUnusedProfileNr, Integer.class,
				ProfileType.LAYOUT.getType(), ProfileType.LAYOUT.getType());
	}	
	private static void insertProfile(ViewContext ctx, Number srcProfileNr, Integer dstProfileNr)
			throws IOException {
		logger.debug("Insert profile: srcProfileNr={}, dstProfileNr={}", srcProfileNr, dstProfileNr);

		ViewModel profileViewModel = ViewModelGenerator.generator(ctx).viewName("XCNF_PROFILE") //
				.noData()
				.generateViewModel();
		// The profile row is saved before any layout rows are copied, so the profile exists by the
		// time those rows are saved.
		int dstRow = profileViewModel.insertRow();
		fillProfile(profileViewModel, dstRow, dstProfileNr);

		profileViewModel.save(false);

		// 0 is the value insertOrCopyLayoutProfile uses when there is no source profile.
		if (srcProfileNr.intValue() == Integer.parseInt("0")) {
			return;
		}

		ViewModel model = ViewModelGenerator.generator(ctx).viewName("XCNF_VIEW_LAYOUT").andWhere("PROFILE_NR = " + srcProfileNr) //
				.generateViewModel();
		int columnCount = model.getColumnCount();
		// The row count is read before the loop inserts, so only the original rows are copied and
		// the copies are not copied again.
		int rowCount = model.getRowCount();
		for (int row = 0; row < rowCount; row++) {
			int newRow = model.insertRow();
			for (int column = 0; column < columnCount; column++) {
				// Every column is copied, then PROFILE_NR is overwritten, so the copies belong to
				// the new profile while the source rows stay as they were.
				model.setValueAt(model.getValueAt(row, column), newRow, column);
			}
			ViewModels.setValueAt(model, dstProfileNr, newRow, "PROFILE_NR");
		}
		// One save writes all copied rows.
		model.save(false);
	}
	private static void fillProfile(ViewModel profileViewModel, int dstRow,
			Integer dstProfileNr) {
		ViewModels.setValueAt(profileViewModel, dstProfileNr, dstRow, "PROFILE_NR");
		ViewModels.setValueAt(profileViewModel, ProfileType.LAYOUT.getType(), dstRow, "TYPE");
	}
	@Override
	public void updateAfterStore(ViewModel viewModel) throws UpdaterException {
		// Check, if rows are deleted
		RawModel internalModel = viewModel.getRawModel();
		// Only rows up to getStoredRowCount are checked; if none of them is deleted, the cleanup
		// is skipped.
		if (IntStream.range(0, internalModel.getStoredRowCount())
				.noneMatch(internalModel::isDeleted)) {
			return;
		}

		try {
			// A SQLException is wrapped in an UpdaterException, as in updateBeforeStore.
			Profiles.cleanupLayoutProfile(viewModel.getViewContext());
		} catch (SQLException exc) {
			throw new UpdaterException(exc);
		}
	}
}
