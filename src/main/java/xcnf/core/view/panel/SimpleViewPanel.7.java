package xcnf.core.view.panel;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.DbiException;
import xcnf.core.swing.Cancellable;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.util.FunctionThatThrows;
import xcnf.core.util.Loggers;
import xcnf.core.util.Throwables;
import xcnf.core.view.SqlErrorDialog;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.table.ViewTable;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.updater.UpdaterException;
import xcnf.core.view.validator.Validator;

public class SimpleViewPanel extends JPanel implements ViewPanel, TableModelListener, ViewModelListener,
		ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
	private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

	/**
	 * Set when storing the changes of this panel failed.
	 *
	 * @see #doOnCommit(Updater)
	 */
	private boolean abortedChange;

	/**
	 * The ViewModel of this panel.
	 *
	 * @see #getViewModel()
	 */
	private ViewModel myViewModel;

	/**
	 * The table, which displays the {@link ViewModel}.
	 *
	 * @see #getOptionalJTable()
	 * @see #getScrollPane()
	 */
	private ViewTable cnfDataTable;

	/**
	 * The ActionHandler of this panel, informed when the data was saved.
	 */
	protected ActionHandler actionHandler;

	/**
	 * The vertical tabbed pane of this panel.
	 *
	 * @see #checkVerticalTabbedPaneForSave(boolean)
	 */
	private TabbedViewPanel verticalTabbedPane;

	/**
	 * The horizontal tabbed pane of this panel.
	 *
	 * @see #checkHorizontalTabbedPaneForSave(boolean)
	 */
	private XTabbedPane horizontalTabbedPane;

	/**
	 * Stores the {@link #createSavedSelection() saved selection}.
	 *
	 * @see #saveSelection()
	 * @see #restoreSelection(boolean)
	 */
	protected SavedSelection savedSelection = SavedSelection.emptySelection();

	/**
	 * The currently valid instance of the {@link DeepCopyDelete} class, or null
	 * if no instance is currently valid.
	 *
	 * @see #doOnCommit(Updater)
	 */
	private DeepCopyDelete deepCopyDelete;

	/**
	 * List of linked {@link ViewPanel ViewPanels}, which are stored additionally
	 * on commit.
	 */
	private final List<ViewPanel> additionalLinkedPanels = new ArrayList<>();

	/**
	 * Set while committing, to skip the save checks of the tabbed panes.
	 */
	protected boolean ignoreCheckForSaveDetail;

	/**
	 * Thrown when a commit is canceled or fails.
	 */
	public static final class CommitCanceledException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		private CommitCanceledException(String message) {
			super(message);
		}

		private CommitCanceledException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Do post processing on details and save all data.
	 *
	 * @param additionalUpdater to perform additional actions before, after and
	 *                          while committing.
	 * @throws CommitCanceledException thrown on failures.
	 */
	protected final void doCommit(Updater additionalUpdater) {
		// The checks run in this order: pending cell edits are finished first so the not null
		// check and validation see the edited values, and nothing is stored unless all three pass.
		if (!stopEditingAndRequestFocus()) {
			throw new CommitCanceledException("#stopEditingAndRequestFocus() failed");
		}

		if (checkNotNullRecursive()) {
			throw new CommitCanceledException("not null check failed");
		}

		// The selection is taken before validation, because validation may move the selection to
		// the first invalid or warning row.
		int[] saveSel = saveCommitSel();

		if (!doValidateBeforeCommit()) {
			throw new CommitCanceledException("Validation failed");
		}

		try {
			// The store runs in a cancellable background transaction; a user cancel arrives as
			// CancellationException and any failure inside the transaction as ExecutionException.
			SwingWorkers.doInBackgroundCancellable(
					newDoCommitTransactionalFunction(Objects.requireNonNull(additionalUpdater)),
					ViewPanels.getOwnerOf(this), ViewPanels.getViewTitle(this));

			logger.debug("Successfully commited changes on: {}", this);
		}
		catch (CancellationException canceled) {
			throw new CommitCanceledException(canceled);
		}
		catch (ExecutionException failed) {
			Optional<UpdaterException> causedByUpdaterException = Throwables.getCausalCause(failed,
					UpdaterException.class);
			if (causedByUpdaterException.isPresent()) {
				UpdaterException updaterException = causedByUpdaterException.get();
				// An updater exception not marked as an error is only reported to the user as
				// information, but the commit is still canceled.
				if (!updaterException.isHandleAsError()) {
					Loggers.logIgnoredThrowable(logger, updaterException);
					JOptionPane.showMessageDialog(getComponent(), updaterException.getMessage(), "Speichern",
							JOptionPane.INFORMATION_MESSAGE);
					throw new CommitCanceledException(failed);
				}
			}
			Optional<DbiException> causedByDbiException = Throwables.getCausalCause(failed, DbiException.class);
			if (causedByDbiException.isPresent()) {
				handleDbiException(causedByDbiException.get());
				throw new CommitCanceledException(failed);
			}
			
			// Failures that are neither a non-error updater exception nor a database exception
			// fall through to the generic error report.
			Global.err(getViewContext(), "can't save", failed.getCause());
			throw new CommitCanceledException(failed);
		}

		// Runs only when the background store neither threw nor was canceled.
		doOnCommitSucceeded(saveSel);
	}

	private boolean doValidateBeforeCommit() {
		// The flag is saved and restored around validation so the tabbed panes skip their save
		// prompt only while the commit validates.
		var savedIgnoreCheckForSaveDetail = ignoreCheckForSaveDetail;
		try {
			logger.debug("About to execute validation on: {}", this);
			ignoreCheckForSaveDetail = true;
			return validate(true);
		}
		finally {
			ignoreCheckForSaveDetail = savedIgnoreCheckForSaveDetail;
		}
	}

	protected final FunctionThatThrows<Cancellable, Void, Exception> newDoCommitTransactionalFunction(
			Updater updater) {
		return ViewContexts.newCancellableTransactionalFunctionOf(getViewContext(), (dataSource, cancellable) -> {
			doOnCommit(updater);
			return null;
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void storePanel() throws IOException {
		doOnCommit(Updater.nop());
	}

	/**
	 * Do post processing on details and save all data.
	 *
	 * @param additionalUpdater to perform additional actions before, after and
	 *                          while committing.
	 * @throws IOException thrown on failures.
	 */
	private void doOnCommit(Updater additionalUpdater) throws IOException {
		// The previous flag is restored in the finally block, so a nested or failed store leaves
		// the save checks of the tabbed panes as they were before.
		boolean save = ignoreCheckForSaveDetail;
		try {
			ignoreCheckForSaveDetail = true;

			// ____Pre-Start____
			beforeStore(additionalUpdater);

			// ____Start____
			if (deepCopyDelete != null) {
				deepCopyDelete.storeDelete();
			}

			doStore(false);

			for (ViewPanel panel : additionalLinkedPanels) {
				panel.storePanel();
			}

			// ____End______
			if (deepCopyDelete != null) {
				deepCopyDelete.storeCopy();
			}

			afterStore(additionalUpdater);
		}
		catch (Exception failure) {
			// Marks the failed store; the failure reaches the caller wrapped in an IOException.
			abortedChange = true;
			throw new IOException(failure);
		}
		finally {
			// Linked panels are registered for a single commit only; the list is emptied whether
			// storing succeeded or failed, so a later commit never stores them again.
			additionalLinkedPanels.clear();

			ignoreCheckForSaveDetail = save;
			// The deep copy/delete instance is valid for one commit only and is dropped here on
			// success and on failure alike.
			deepCopyDelete = null;
		}
	}

	/**
	 * Call after successfully commit validation and the commit-update itself.
	 *
	 * @param save array of saved selected row indices before commit.
	 */
	protected final void doOnCommitSucceeded(int[] save) {
		afterCommit();

		doConfirm();
		resetSaveNew();
		restoreCommitSel(save);
	}

	protected int[] saveCommitSel() {
		// When selection restoring on commit is off, an empty array is passed on and
		// restoreCommitSel returns without using it.
		return safelyRestoreSelectionOnCommit ? ViewPanels.selectedModelRowsOf(this) : new int[0];
	}

	protected void restoreCommitSel(int[] savedModelRowIndices) {
		if (!safelyRestoreSelectionOnCommit) {
			return;
		}

		restoreSelection(savedModelRowIndices);
		// If none of the saved rows can be selected any more, the first row is selected so the
		// panel is not left without a selection.
		if (ViewPanels.getSelectedRowCount(this) == 0) {
			ViewPanels.selectFirstRowOf(this);
		}
	}

	private void restoreSelection(int[] modelRowIndices) {
		var optionalTable = getOptionalJTable();
		if (optionalTable.isEmpty()) {
			return;
		}

		var table = optionalTable.get();
		ListSelectionModel selectionModel = table.getSelectionModel();
		// The selection is rebuilt while the model reports it as adjusting, so listeners see one
		// change at the end instead of one per restored row.
		selectionModel.setValueIsAdjusting(true);
		selectionModel.clearSelection();
		try {
			// Model indices are mapped to view indices because the table may be sorted or
			// filtered; rows that are no longer visible map to -1 and are dropped instead of
			// selecting a wrong row.
			Arrays.stream(modelRowIndices).map(table::convertRowIndexToView).filter(viewRowIndex -> viewRowIndex != -1)
					.forEach(viewRowIndex -> selectionModel.addSelectionInterval(viewRowIndex, viewRowIndex));
		}
		finally {
			selectionModel.setValueIsAdjusting(false);
		}
	}

	private final void beforeStore() throws UpdaterException {
		beforeStore(Updater.nop());
	}

	private void beforeStore(Updater additionalUpdater) throws UpdaterException {
		ViewModels.applyUpdaterUpdateBeforeStoreOf(myViewModel, additionalUpdater);
	}

	@Override
	public final boolean deepValidation() {
		if (!validate(false)) {
			return false;
		}

		if (getVerticalTabbedPane() == null && getHorizontalTabbedPane() == null) {
			return true;
		}

		// All rows are selected before the tabbed panes are validated, so their validation covers
		// the details of every row.
		getOptionalJTable().ifPresent(JTable::selectAll);
		return validateTabbedPanes(XTabbedPane::deepValidation, TabbedViewPanel::deepValidation);
	}

	@Override
	public final boolean validate(boolean expandValidationToDetails) {
		if (!SwingUtilities.isEventDispatchThread()) {
			logger.warn("It appears that validator execution does not run in AWT-Event-Thread.");
		}

		ValueDesc valueDesc = new ValueDesc();
		// Row checks run only on a modified panel; the detail validation in the tabbed panes still
		// runs when requested.
		if (isModified()) {
			// Order matters: row errors stop validation first, then the full-model check, then row
			// warnings, which the user may accept with OK.
			if (!checkErrors(valueDesc, null) || !checkFull(valueDesc) || !checkWarnings(valueDesc, false)) {
				return false;
			}
		}
		return !expandValidationToDetails
				|| validateTabbedPanes(XTabbedPane::validateDetails, TabbedViewPanel::validateDetails);
	}

	private boolean validateTabbedPanes(Predicate<XTabbedPane> horizontalValidation,
			Predicate<TabbedViewPanel> vertiaclValidation) {
		return (horizontalTabbedPane == null || horizontalValidation.test(horizontalTabbedPane))
				&& (verticalTabbedPane == null || vertiaclValidation.test(verticalTabbedPane));
	}

	private boolean checkErrors(ValueDesc valueDesc, int[] selected) {
		Validator validator = getViewModel().getValidator();
		if (validator == null) {
			return true;
		}

		ViewModel model = getViewModel().getBaseModel();
		int reportColumn = validator.getReportColumn(model);
		boolean reports = (reportColumn != -1);

		// The caller's array is overwritten in place with base-model row indices.
		if (selected != null) {
			ViewModel viewModel = getViewModel();
			for (int i = 0; i < selected.length; i++) {
				selected[i] = viewModel.getBaseRow(selected[i]);
			}
		}

		int columns = model.getColumnCount();
		int rows = selected != null ? selected.length : model.getRowCount();
		for (int i = 0; i < rows; i++) {
			int row = selected != null ? selected[i] : i;
			// When all rows are checked, unchanged existing rows are skipped; new rows are always
			// validated, even with no modified cell.
			if (selected == null && !model.isNew(row)) {
				boolean mod = false;
				for (int k = 0; k < columns; k++) {
					if (model.isModified(row, k)) {
						mod = true;
						break;
					}
				}
				if (!mod) {
					continue;
				}
			}

			Validator.ValidationResult result = validator.validate(model, row);
			if (result == Validator.ValidationResult.INVALID) {
				valueDesc.errorCount++;
				if (valueDesc.invalidRow == -1) {
					valueDesc.invalidRow = row;
				}
			}
			else if (result == Validator.ValidationResult.IGNORABLE) {
				valueDesc.warningCount++;
				if (valueDesc.warningRow == -1) {
					valueDesc.warningRow = row;
				}
			}

			// Without a report column, only the first invalid row is reported, so the loop stops
			// at the first error; with one, all rows are counted for the summary.
			if (!reports && valueDesc.errorCount > 0) {
				break;
			}
		}

		if (valueDesc.errorCount == 0) {
			return true;
		}

		showPanel();
		handleErrors(validator, valueDesc.invalidRow, valueDesc.errorCount, valueDesc.warningCount);
		return false;
	}

	private void handleErrors(Validator validator, int invalidRow, int errorCount, int warningCount) {
		ViewModel model = getViewModel().getBaseModel();
		int reportColumn = validator.getReportColumn(model);

		showPanel();
		boolean reports = (reportColumn != -1);
		int inverseInvalidRow = getViewModel().getInverseRow(invalidRow);
		setRowFocus(inverseInvalidRow, reportColumn);
		String message = reports ? String.format("Fehler: %-5s Warnungen: %s", errorCount, warningCount)
				: ViewPanelHelper.buildErrorMessage(validator.getMessage(), invalidRow).toString();
		JOptionPane.showMessageDialog(getComponent(), message, getValidationTitel(), JOptionPane.ERROR_MESSAGE);
	}

	private boolean checkFull(ValueDesc valueDesc) {
		ViewModel model = getViewModel().getBaseModel();
		Validator validator = model.getValidator();
		if (validator != null && validator.fullValidation()) {
			int reportColumn = validator.getReportColumn(model);
			if (valueDesc.warningRow != -1) {
				int inverseWarningRow = getViewModel().getInverseRow(valueDesc.warningRow);
				setRowFocus(inverseWarningRow, reportColumn);
			}

			Validator.ValidationResult result = validator.validate(model);
			if (result == Validator.ValidationResult.INVALID) {
				String originalMessage = validator.getMessage();
				String trailingHtmlMessage = ViewPanelHelper.trailingHtmlMsg(originalMessage);
				// The message counts as HTML when the helper returns something different from the
				// original message.
				boolean isHtmlMessage = !Objects.equals(originalMessage, trailingHtmlMessage);
				StringBuilder message = new StringBuilder();
				if (isHtmlMessage) {
					message.append("<html>");
				}

				if (valueDesc.warningCount > 0) {
					// The row errors were already checked and found zero at this point, so only
					// the warning count is taken from the row check.
					message.append(String.format("Fehler: %-5s Warnungen: %s", 0, valueDesc.warningCount)).append('\n');
				}
				message.append("Gesamt: ");
				message.append(isHtmlMessage ? trailingHtmlMessage : originalMessage);

				String[] rows = message.toString().split("\n");
				// Plain-text messages with more than 25 lines are shown in a scrollable text area
				// of 25 visible rows; HTML messages are always shown directly.
				if (!isHtmlMessage && rows.length > 25) {
					JTextArea textArea = new JTextArea(message.toString());
					textArea.setRows(25);
					textArea.setEditable(false);
					JOptionPane.showMessageDialog(getComponent(), new JScrollPane(textArea), "Gesamt-Validierung",
							JOptionPane.ERROR_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(getComponent(), message, "Gesamt-Validierung",
							JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
			if (result == Validator.ValidationResult.IGNORABLE) {
				int res = JOptionPane.showConfirmDialog(getComponent(), validator.getMessage(), "Gesamt-Validierung",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				return res == JOptionPane.OK_OPTION;
			}
		}
		return true;
	}

	private boolean checkWarnings(ValueDesc valueDesc, boolean show) {
		ViewModel model = getViewModel().getBaseModel();
		Validator validator = model.getValidator();
		if (validator == null) {
			return true;
		}

		if (valueDesc.warningCount > 0) {
			showPanel();
			return handleWarnings(validator, valueDesc.warningRow, valueDesc.errorCount, valueDesc.warningCount);
		}

		if (show) {
			String message = String.format("Fehler: %-5s Warnungen: %s", valueDesc.errorCount, valueDesc.warningCount);
			JOptionPane.showMessageDialog(getComponent(), message, getValidationTitel(),
					JOptionPane.INFORMATION_MESSAGE);
		}
		return true;
	}

	protected String getValidationTitel() {
		return "Zeilen-Validierung";
	}

	private boolean handleWarnings(Validator validator, int warningRow, int errorCount, int warningCount) {
		ViewModel model = getViewModel().getBaseModel();
		int reportColumn = validator.getReportColumn(model);
		boolean reports = (reportColumn != -1);
		int wRow = getViewModel().getInverseRow(warningRow);
		setRowFocus(wRow, reportColumn);
		String message = reports ? "Fehler: " + errorCount + "    Warnungen: " + warningCount
				: ViewPanelHelper.buildWarningMessage(validator.getMessage(), wRow).toString();
		int res = JOptionPane.showConfirmDialog(getComponent(), message, getValidationTitel(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.OK_OPTION;
	}

	protected void setRowFocus(int row, int column) {
		ViewModel model = getViewModel();
		// Out-of-range rows or columns, including the -1 report column, leave the selection
		// unchanged.
		if (row < 0 || row >= model.getRowCount() || column < 0 || column >= model.getColumnCount()) {
			return;
		}

		ViewPanels.selectModelRowOf(this, row, true);
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().showColumn(getViewModel().getColumnDesc(column).getColumnName());
		}
	}

	private void afterStore() throws UpdaterException {
		afterStore(Updater.nop());
	}

	private void afterStore(Updater additionalUpdater) throws UpdaterException {
		ViewModels.applyUpdaterUpdateAfterStoreOf(myViewModel, additionalUpdater);
	}

	protected void afterStore(int srcRow, int dstRow) throws UpdaterException {
		afterStore();
	}

	@Override
	public void afterCommit() {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().afterCommit();
		}
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().afterCommit();
		}

		try {
			ViewModels.applyUpdaterUpdateAfterCommitOf(myViewModel);
		}
		catch (UpdaterException failure) {
			throw new IllegalStateException(failure);
		}
	}

	protected void doStore(boolean detailsOnly) throws IOException {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().doStore();
		}
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().store();
		}
		if (!detailsOnly) {
			store();
		}
	}

	@Override
	public void doConfirm() {
		confirm();
		updateButtonAndActionStatus();
	}

	@Override
	public void store() throws IOException {
		try {
			myViewModel.store();
		}
		catch (DbiException exc) {
			throw new IOException(exc);
		}
	}

	protected final void handleDbiException(DbiException exc) {
		logger.debug("handle Dbi exception: ", exc);

		int baseRow = selectLineOnErr(exc);
		switch (exc.getType()) {
		case SELECT:
		case INSERT:
		case UPDATE:
		case DELETE:
			// Statement failures show the SQL error dialog for the failing base row and return, so
			// the general error report below is skipped for them.
			SqlErrorDialog.showSqlError(this, myViewModel.getBaseModel(), baseRow, exc);
			saveSelection();
			return;
		case SUMMARY:
			clearSelection();
			break;
		default:
			break;
		}

		if (exc.showErr()) {
			Global.err(getViewContext(), exc);
		}
	}

	@Override
	public void confirm() {
		ViewModel viewModel = getViewModel();
		// Links are invalidated only if one of the selected rows is modified; this is checked
		// before the model confirms and clears its modified state.
		if (IntStream.of(ViewPanels.selectedModelRowsOf(this)).anyMatch(viewModel::isModified)) {
			invalidateLinks();
		}

		myViewModel.confirm(unused -> {
			if (getHorizontalTabbedPane() != null) {
				getHorizontalTabbedPane().doConfirm();
			}
			if (getVerticalTabbedPane() != null) {
				getVerticalTabbedPane().confirm();
			}
		});

		setModified(false);
		if (actionHandler != null) {
			actionHandler.setSaved(true);
		}

		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().setMasterSaved(true);
			getVerticalTabbedPane().setSelectionChanged(true, true);
		}
	}

	@Override
	public final void commit() {
		myViewModel.commit();
	}

	private Viewlet.SaveType checkHorizontalTabbedPaneForSave(boolean reload) {
		if (getHorizontalTabbedPane() != null && !ignoreCheckForSaveDetail) {
			return getHorizontalTabbedPane().checkForSave(reload);
		}
		return Viewlet.SaveType.NONE;
	}

	private Viewlet.SaveType checkVerticalTabbedPaneForSave(boolean reload) {
		if (getVerticalTabbedPane() != null && !ignoreCheckForSaveDetail) {
			return getVerticalTabbedPane().checkForSave(reload);
		}
		return Viewlet.SaveType.NONE;
	}

	/**
	 * Runs the not null check on this panel and on the panels of its tabbed panes.
	 *
	 * @return true if any of checked components contains an error, false otherwise.
	 */
	@Override
	public final boolean checkNotNullRecursive() {
		// Returns true on the first component with an error, checking this panel first, then the
		// vertical pane, then the horizontal one.
		if (checkNotNull()
				|| (getVerticalTabbedPane() != null && getVerticalTabbedPane().checkNotNull())) {
			return true;
		}
		return getHorizontalTabbedPane() != null && getHorizontalTabbedPane().checkNotNull();
	}

	protected final SavedSelection createSavedSelection() {
		int[] selectedRows = ViewPanels.selectedModelRowsOf(this);
		// Without key columns, every column is saved as the key, so a row is recognized by all its
		// values.
		int[] keyIndices = ViewModels.getKeyIndizesOrElse(myViewModel,
				() -> IntStream.range(0, myViewModel.getColumnCount()).toArray());
		// Each saved row holds one value per key index, e.g. two selected rows with key columns
		// {0, 3} give a 2x2 array.
		Object[][] saveStore = new Object[selectedRows.length][keyIndices.length];
		boolean[] saveNew = new boolean[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			for (int k = 0; k < keyIndices.length; k++) {
				saveStore[i][k] = myViewModel.getValueAt(selectedRows[i], keyIndices[k]);
			}
			saveNew[i] = myViewModel.isNew(selectedRows[i]);
		}
		return new SavedSelection(saveStore, saveNew, selectedRows);
	}

	@Override
	public final int[] saveSelection() {
		if (getVerticalTabbedPane() != null && getVerticalTabbedPane().getCurrentViewPanel() != this) {
			getVerticalTabbedPane().getCurrentViewPanel().saveSelection();
		}
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().saveSelection();
		}

		if (cnfDataTable == null) {
			return new int[0];
		}

		savedSelection = createSavedSelection();
		return savedSelection.selectedRows;
	}

	private void resaveSelection() {
		// Nothing is saved, so there are no key values to refresh.
		if (savedSelection.saveStore() == null) {
			return;
		}

		int[] keyIndex = ViewModels.getKeyIndizesOrElse(myViewModel, () -> new int[0]);
		int[] selected = ViewPanels.selectedModelRowsOf(this);
		AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		for (int k = 0; k < cds.length; k++) {
			AbstractColumnDesc columnDesc = cds[k];
			if (columnDesc.isHiddenKey()) {
				int idIndex = columnDesc.getKeyIndex(cds);
				boolean found = false;
				// A hidden key value is copied only if its key index is one of the model's key
				// columns.
				for (int element : keyIndex) {
					if (idIndex == element) {
						found = true;
						break;
					}
				}
				if (found) {
					for (int i = 0; i < selected.length; i++) {
						// Rows are matched by position, so this assumes the current selection
						// lines up with the rows stored in the saved selection.
						savedSelection.saveStore()[i][idIndex] = myViewModel.getValueAt(selected[i], k);
					}
				}
			}
		}
	}

	@Override
	public final void clearSelection() {
		getOptionalJTable().ifPresent(JTable::clearSelection);
	}

	private void resetSaveNew() {
		if (savedSelection.saveNew() != null) {
			Arrays.fill(savedSelection.saveNew(), false);
		}
	}

	@Override
	public final void restoreSelection(boolean recursive) {
		ViewPanels.restoreSelectionForSaveStore(this, savedSelection.saveStore(), true);
		ViewPanels.selectFirstRowOnEmptySelection(this);
		// A saved selection is restored only once; afterwards it is reset to empty.
		savedSelection = SavedSelection.emptySelection();

		if (recursive && getVerticalTabbedPane() != null
				&& getVerticalTabbedPane().getCurrentViewPanel() != this) {
			getVerticalTabbedPane().getCurrentViewPanel().restoreSelection();
		}
		if (recursive && getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().restoreSelection();
		}

		getOptionalJTable().ifPresent(table -> {
			int startPos = table.getSelectionModel().getMinSelectionIndex();
			if (startPos > -1) {
				JScrollBar horizontalBar = getScrollPane().getHorizontalScrollBar();
				// The horizontal scroll position is kept while scrolling vertically to the first
				// selected row, because scrollRectToVisible to column 0 would otherwise move it.
				int scrollVal = horizontalBar != null ? horizontalBar.getValue() : 0;
				table.scrollRectToVisible(table.getCellRect(startPos, 0, true));
				if (horizontalBar != null) {
					horizontalBar.setValue(scrollVal);
				}
			}
		});
	}

	/**
	 * Collects validation results; -1 means no invalid or warning row has been found yet.
	 */
	protected static final class ValueDesc {
		int invalidRow = -1;
		int warningRow = -1;
		int errorCount;
		int warningCount;
	}

}
