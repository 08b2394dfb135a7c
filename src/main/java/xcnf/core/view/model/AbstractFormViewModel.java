package xcnf.core.view.model;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import xcnf.core.Global;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.SqlErrorDialog;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.panel.ViewPanel;

/**
 * View model with form rows. After loading, {@link #injectFormRows()} provides the value indices of
 * the form rows. While form rows exist, only form rows are editable and rows can neither be inserted
 * nor deleted.
 * 
 * On {@link #store()}, non-modified form rows are removed before storing and re-inserted afterwards.
 * Rows that fail to store are reported, removed and re-inserted as form rows as well; in that case a
 * summary {@link DbiException} is thrown.
 */
public abstract class AbstractFormViewModel extends AbstractWrappedViewModel {

	/**
	 * Value indices of the form rows, {@code null} if none were injected.
	 */
	private Set<Integer> formRowSet;

	/**
	 * Insert base applied on {@link #confirm(Consumer)}.
	 */
	private int effectiveInsertBase;
	
	/**
	 * @return {@code true} if form rows were injected and the row's value index is at or beyond the
	 * effective insert base.
	 */
	public final boolean isFormRow(int rowIndex) {
		// Form rows are identified by value index, not by membership in formRowSet: any row at or
		// beyond the insert base counts, and that includes rows restored after store.
		return formRowSet != null && getValueIndex(rowIndex) >= effectiveInsertBase;
	}
	
	@Override
	public void configure() {
		super.configure();
		
		// Only the loaded event matters here; the form rows have to be injected after every load.
		addViewModelListener(new ViewModelListener() {
			@Override
			public void viewModelCleared(ViewModelEvent event) {
			}

			@Override
			public void viewModelRefreshStarted(ViewModelEvent event) {
			}

			@Override
			public void viewModelRefreshEnded(ViewModelEvent event) {
			}

			@Override
			public void viewModelLoaded(ViewModelEvent event) {
				AbstractFormViewModel.this.postLoaded();
			}
			
		});
	}

	@Override
	public void store() throws DbiException {
		if (formRowSet == null) {
			// Store all, there are no form rows
			try {
				super.store();
			}
			finally {
				// Runs even when storing fails, so that the insert base follows the raw row count.
				effectiveInsertBase = getRawModel().getRowCount();
			}
			return;
		}

		// Remove all non-modified form rows temporarily.
		int count = formRowSet.size();
		// exceptional stays null until some row fails; that null also tells the finally block
		// whether failed rows need to be restored.
		List<Object[]> untouched = new ArrayList<>(count), exceptional = null;
		try {
			// The first pass only counts untouched rows so the array can be sized exactly. The
			// second pass fills it, so both passes must use the same condition.
			ViewModel baseViewModel = getBaseModel();
			int untouchedCount = 0;
			for (int valueIndex : formRowSet) {
				int baseRowIndex = baseViewModel.getRowIndex(valueIndex);
				// -1 means the value index has no base row at the moment, so it is skipped.
				if (baseRowIndex != -1 && !isModified(baseViewModel, baseRowIndex))
					++untouchedCount;
			}
			int[] untouchedRows = new int[untouchedCount];
			untouchedCount = 0;
			for (int valueIndex : formRowSet) {
				int baseRowIndex = baseViewModel.getRowIndex(valueIndex);
				if (baseRowIndex != -1 && !isModified(baseViewModel, baseRowIndex)) {
					untouched.add(copyRow(baseViewModel, baseRowIndex));
					untouchedRows[untouchedCount++] = valueIndex;
				}
			}
			baseViewModel.removeRows(untouchedRows, true);
			
			// Storing is retried until it succeeds or fails without a row index. Each failure with
			// a row index removes that row, so the next attempt has one row fewer.
			while (true) {
				try {
					super.store();
					super.confirm();
					break;
				}
				catch (DbiException dbiex) {
					int baseRowIndex = dbiex.getRowIndex();

					ViewPanel viewPanel = getViewPanel();
					Component component = viewPanel == null ? null : viewPanel.getComponent();

					if (dbiex.getType() == DbiException.Type.INSERT)
						SqlErrorDialog.showSqlError(component, baseViewModel, baseRowIndex, dbiex);
					else
						Global.err(getViewContext(), dbiex);
					
					// A failure without a row index removes nothing, so the same failure would be
					// hit again on the next attempt; it is rethrown instead.
					if (baseRowIndex != -1) {
						int valueIndex = baseViewModel.getValueIndex(baseRowIndex);
						if (valueIndex == -1)
							throw new DbiException(DbiException.Type.NON_SQL, "Interner Fehler: Undefinierte Index-Abbildung.", dbiex);
						if (exceptional == null)
							exceptional = new ArrayList<>();
						// Keep a copy of the failed row and drop it before the next attempt
						exceptional.add(copyRow(baseViewModel, baseRowIndex));
						baseViewModel.deleteRow(baseRowIndex);
						// The failed row's value index is marked invalid after the row is deleted;
						// its copy is kept in exceptional.
						baseViewModel.getRawModel().getInvalid()[valueIndex] = true;
						getBaseModel().fireEvent();
					}
					else
						throw dbiex;
				}
			}
			
			// Report failed rows after committing the rest
			if (exceptional != null) {
				// The rows that stored successfully are committed before the summary exception is
				// thrown, so that exception does not undo them.
				commit();
				
				throw new DbiException(DbiException.Type.SUMMARY, "Es wurden Fehler in Formularzeilen festgestellt.");
			}
		}
		finally {
			// The form rows are rebuilt from scratch. Untouched rows are restored first, then
			// confirm applies the new insert base, and failed rows are re-added after that so they
			// stay modified.
			formRowSet.clear();
			effectiveInsertBase = getRawModel().getRowCount();
			
			restoreFormRows(untouched);
			getBaseModel().fireEvent();
			confirm();
			
			if (exceptional != null) {
				restoreFormRows(exceptional);
				getBaseModel().fireEvent();
			}
		}
	}
	
	/**
	 * Each copied row becomes a new inserted row, and its value index is recorded as a form row.
	 * Values are set through setValueAt, so the restored cells count as edits.
	 */
	private void restoreFormRows(List<Object[]> rowValueList) {
		// Re-insert the copied rows as form rows
		for (Object[] rowCopy : rowValueList) {
			int row = insertRow();
			formRowSet.add(getValueIndex(row));
			Object[] rowValues = rowCopy;
			for (int column = 0; column < rowValues.length; column++) {
				Object value = rowValues[column];
				setValueAt(value, row, column);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void confirm(Consumer<Void> onConfirmBeforeFireConsumer) {
		super.confirm(onConfirmBeforeFireConsumer);
		
		// The insert base is applied after the parent confirm, so the value stored or loaded last
		// is the one that takes effect.
		setInsertBase(effectiveInsertBase);
	}

	/**
	 * Called after loading to inject the form rows.
	 */
	private void postLoaded() {
		formRowSet = injectFormRows();
		// On load, form rows start after the stored rows, so stored rows are not editable.
		effectiveInsertBase = getRawModel().getStoredRowCount();
		confirm();
	}
	
	/**
	 * @return value indices of the form rows, or {@code null} if there are none.
	 */
	protected abstract Set<Integer> injectFormRows();
	
	/**
	 * @return {@link AbstractWrappedViewModel#isCellEditable(int, int)} and, if form rows were injected,
	 * whether the row is a form row.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return (formRowSet == null || isFormRow(row)) && super.isCellEditable(row, column);
	}
	
	/**
	 * {@inheritDoc}
	 * @return {@code false} if {@link #injectFormRows()} provided form rows.
	 */
	@Override
	public final boolean canInsert(boolean accessControl) {
		return formRowSet == null && super.canInsert(accessControl);
	}

	/**
	 * {@inheritDoc}
	 * @return {@code false} if {@link #injectFormRows()} provided form rows.
	 */
	@Override
	public boolean canDelete(int rowIndex) {
		return formRowSet == null && super.canDelete(rowIndex);
	}
	
	/**
	 * @return {@code true} if any cell in the base row is modified.
	 */
	private boolean isModified(ViewModel baseViewModel, int baseRowIndex) {
		// Stops at the first modified column. It uses this model's column count on the base model,
		// so both must have the same columns.
		for(int column = getColumnCount(); column-- > 0; ) {
			if(baseViewModel.isModified(baseRowIndex, column))
				return true;
		}
		return false;
	}

	/**
	 * Copies the values of a base row.
	 */
	private Object[] copyRow(ViewModel baseViewModel, int baseRowIndex) {
		// Column count is taken from this model, and restoreFormRows writes back by the same
		// column positions.
		int count = getColumnCount();
		Object[] ret = new Object[count];
		for(int column = 0 ; column < count ; column++)
			ret[column] = baseViewModel.getValueAt(baseRowIndex, column);
		return ret;
	}

}
