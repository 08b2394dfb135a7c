/*
 * A table model that holds its rows in parallel arrays (values, per-cell modified flags, deleted
 * and invalid flags) and maps each shown row position to a stored value index through myRowMap.
 * Inserts, edits and deletes are counted in myIns, myMod and myDel and are written out through
 * myDbi.save or myDbi.store. Both receive an inner raw model that reads and writes the same
 * arrays. If the database call throws, deleted rows are reinserted and the exception is tagged
 * with the row. After a save or confirm the counters are reset and table events are fired.
 * Configured parameters go into a lazily built map that falls back to the master model, and the
 * updater is created once, on first request.
 */
package xcnf.core.view.model;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import xcnf.core.configurable.ConfigTypeUpdater;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.context.XCNFDataSource;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.internal.DbiRawModel;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.model.matcher.ViewModelRowMatcher;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.Variable;
import xcnf.core.view.query.Variables;
import xcnf.core.view.updater.Updater;

public class SimpleViewModel extends AbstractAccessControlledViewModel implements
		AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	/**
	 * One name/value pair from configuration; configure() puts each pair into the parameter map,
	 * so a later pair with the same name overwrites an earlier one.
	 */
	public static final class ViewParameter implements
			AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
		@ConfigurableField(editor = EditorString.class, label = "Name")
		@EditorString.EdOptsString
		String name;

		@ConfigurableField(editor = EditorString.class, label = "Wert")
		@EditorString.EdOptsString
		String value;
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Memoized, so the first getUpdater call fixes the updater for this model's lifetime. A view
	 * with no updater text, or one that is not editable, gets the no-op updater.
	 */
	private final Supplier<Updater> updaterSupplier = Suppliers.memoize(() -> {
		if (myViewDesc.getUpdater() == null || !myViewDesc.isEditable()) {
			return Updater.nop();
		}
		try {
			Optional<Updater> optionalConfigurableUpdater =
					ConfigTypes.initFrom(new ConfigTypeUpdater(),
							getViewContext(), myViewDesc.getUpdater());
			if (optionalConfigurableUpdater.isPresent()) {
				return optionalConfigurableUpdater.get();
			}
			// The updater text was not a known config type, so its first whitespace-separated
			// token is taken as the class name, and the full text, including that token, is then
			// passed to parseParams; instantiation failures surface as IllegalArgumentException.
			final String className =
					Splitter.on(CharMatcher.whitespace()).omitEmptyStrings()
							.split(myViewDesc.getUpdater()).iterator().next();
			final Updater result = ViewContexts.newInstanceOf(getViewContext(),
					className, Updater.class);
			result.parseParams(myViewDesc.getUpdater());
			return result;
		} catch (InstantiationException | IllegalAccessException
				| ClassNotFoundException exc) {
			throw new IllegalArgumentException(
					"can't create updater: " + myViewDesc.getUpdater(), exc);
		}
	});

	/**
	 * Built once, from the view description's annotations, on first access.
	 */
	private final Supplier<Map<String, Variable>> variableMapSupplier =
			Suppliers.memoize(
					() -> Variables.variableMapOf(getViewDesc().getAnnotations()));

	/**
	 * Shared by getParameterValue and putParameterValue; since it is a HashMap, a name may map to
	 * null.
	 */
	private final Supplier<Map<String, Object>> parameterMapSupplier =
			Suppliers.memoize(HashMap::new);

	/**
	 * Consulted by isSelectable; as a set, adding the same matcher twice registers it once.
	 */
	private final Collection<ViewModelRowMatcher<? super SimpleViewModel>> validSelectionMatchers =
			new HashSet<>();
	/**
	 * Read-only access to the row arrays; dbiModel below also writes flags and is the one handed
	 * to myDbi.
	 */
	private final RawModel rawModel = new SimpleRawModel();

	private final DbiRawModel dbiModel = new SimpleDbiRawModel();

	@ConfigurableField(editor = EditorList.class, optional = true, label = "Parameter")
	@EditorList.EdOptsList(editor = EditorClass.class)
	@EditorClass.EdOptsClass(clazz = ViewParameter.class) private List<ViewParameter> parameters;

	/**
	 * Passes a null view context to the configurable constructor.
	 */
	@Deprecated(forRemoval = true)
	public SimpleViewModel() {
		this(null);
	}

	@ConfigurableConstructor
	public SimpleViewModel(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewContext viewContext) {
		super(viewContext);
	}

	final public void addValidSelectionMatcher(
			final ViewModelRowMatcher<? super SimpleViewModel> validSelectionMatcher) {
		validSelectionMatchers.add(validSelectionMatcher);
	}

	final public void removeValidSelectionMatcher(
			final ViewModelRowMatcher<? super SimpleViewModel> validSelectionMatcher) {
		validSelectionMatchers.remove(validSelectionMatcher);
	}

	/**
	 * A row is selectable only if every registered matcher accepts it; with no matchers every row
	 * is.
	 */
	@Override
	final public boolean isSelectable(final int rowIndex) {
		if (validSelectionMatchers.isEmpty()) {
			return true;
		}

		return validSelectionMatchers.stream()
				.allMatch(matcher -> matcher.matches(this, rowIndex));
	}

	@Override
	final public Supplier<Map<String, Variable>> getVariableMapSupplier() {
		return variableMapSupplier;
	}

	/**
	 * A name present in the local map wins even when its value is null: that yields an empty
	 * Optional without asking the master model. Only names absent locally are looked up in the
	 * master, if there is one.
	 */
	@Override
	final public Optional<Object> getParameterValue(final String name) {
		final Map<String, Object> parameterMap = parameterMapSupplier.get();
		if (getMasterModel() == null || parameterMap.containsKey(name)) {
			return Optional.ofNullable(parameterMap.get(name));
		} else {
			return getMasterModel().getParameterValue(name);
		}
	}

	/**
	 * Returns the value previously stored under the name, if any.
	 */
	@Override
	final public Optional<Object> putParameterValue(final String name,
			final Object value) {
		return Optional.ofNullable(parameterMapSupplier.get().put(name, value));
	}

	@Override
	public void parseParams(final String params) {
		// do nothing
	}

	@Override
	public void preInit() {
		// do nothing
	}

	@Override
	public final Updater getUpdater() {
		return updaterSupplier.get();
	}

	/**
	 * The deleted count, the modified flag and the modified row positions are captured first,
	 * because resetChangeTracker clears them after the write and they decide which event to fire.
	 * When deleted rows were shown and some were deleted, the row count changed, so a full data
	 * change is fired instead of row updates.
	 */
	@Override
	public void save(boolean commit) throws IOException {

		int del = myDel;
		final boolean modified = isModified();
		final int[] modifiedIndizes =
				IntStream.range(0, myRowCount).filter(this::isModified).toArray();

		if (myIns > 0 || myMod || myDel > 0) {
			// adjust sort column
			adjustSortColumn();
		}

		// Shown deleted rows must leave the row map before the write; if the database rejects the
		// save, the deleted rows are reinserted and the exception, tagged with the row when one
		// was reinserted, is wrapped in an IOException.
		try {
			adjustShownDeletedRows();
			// ------------- call to dbi database access
			myDbi.save(dbiModel, myIns > 0, myMod, myDel > 0, commit);
		} catch (final DbiException exc) {
			throw new IOException(
					reInsertRowsOnDbiExceptionAndUpdateRecordedRowIndex(exc));
		}
		resetChangeTracker();
		updateSwitch();

		if (isShowDeletedRows() && del > 0) {
			fireTableDataChanged();
		} else if (modified) {
			fireTableDataUpdated(modifiedIndizes);
		}
	}

	/**
	 * Like save but with no commit, no change-tracker reset and no events. A category is passed on
	 * only when it is both requested and pending: with myIns = 2 and ins = false, adjIns is false.
	 */
	@Override
	public void store(final boolean ins, final boolean upd, final boolean del) throws DbiException {

		final boolean adjIns = myIns > 0 && ins;
		final boolean adjUpd = myMod && upd;
		final boolean adjDel = myDel > 0 && del;

		if (adjIns || adjUpd || adjDel) {
			// adjust sort column
			adjustSortColumn();
		}

		try {
			adjustShownDeletedRows();

			// ------------- call to dbi database access
			myDbi.store(dbiModel, adjIns, adjUpd, adjDel);

		} catch (final DbiException exc) {
			throw reInsertRowsOnDbiExceptionAndUpdateRecordedRowIndex(exc);
		}

		updateSwitch();
	}

	/**
	 * rowIndex counts rows already removed, so iRow - rowIndex is the current position after
	 * earlier shifts. Example: map [5,6,7] with stored row 6 deleted: at iRow 1, position 1 is
	 * removed and the map becomes [5,7]. At iRow 2, position 1 again holds 7, which is checked.
	 */
	private void adjustShownDeletedRows() {
		// remove shown deleted rows from the row map
		if (!isShowDeletedRows() || myDel <= 0) {
			return;
		}

		final int iLastRow = myRowCount;
		int rowIndex = 0;
		for (int iRow = 0; iRow < iLastRow; iRow++) {
			if (myDeleted[myRowMap[iRow - rowIndex]]) {
				myRowCount--;
				final int itemp = iRow - rowIndex;
				for (int i = itemp; i < myRowCount; i++) {
					myRowMap[i] = myRowMap[i + 1];
				}
				rowIndex++;
				fireTableRowsDeleted(itemp, itemp);
			}
		}
	}

	/**
	 * reInsertAllRows returns -1 when no deleted row qualified for reinsertion; then the original
	 * exception is returned unchanged.
	 */
	private DbiException reInsertRowsOnDbiExceptionAndUpdateRecordedRowIndex(
			final DbiException exc) {
		final int row = reInsertAllRows();
		if (row == -1) {
			return exc;
		} else {
			return DbiException.of(exc, row);
		}
	}

	/**
	 * Like save but without any database write: the dbi only confirms, and only when one is set.
	 * The consumer runs after the counters are reset but before the table events fire.
	 */
	@Override
	public void confirm(final Consumer<Void> onConfirmBeforeFireConsumer) {

		final int del = myDel;
		final boolean modified = isModified();
		final int[] modifiedIndizes =
				IntStream.range(0, myRowCount).filter(this::isModified).toArray();

		if (myDbi != null) {

			myDbi.confirm(dbiModel);
		}

		resetChangeTracker();
		onConfirmBeforeFireConsumer.accept(null);

		if (isShowDeletedRows() && del > 0) {
			fireTableDataChanged();
		} else if (modified) {
			fireTableDataUpdated(modifiedIndizes);
		}
	}

	/**
	 * Modified flags are cleared for the first myRowCount entries of myModified, indexed directly,
	 * not through the row map. Moving myInsertBase to myInsertIndex makes every inserted row count
	 * as stored from now on.
	 */
	private final void resetChangeTracker() {
		if (myMod) {

			for (int i = 0; i < myRowCount; i++) {
				Arrays.fill(myModified[i], false);
			}
			myMod = false;
		}

		myIns = 0;
		myDel = 0;
		myInsertBase = myInsertIndex;
	}

	/**
	 * Does nothing when the view context has no data source.
	 */
	@Override
	final public void commit() {
		final XCNFDataSource dataSource = getViewContext().getDataSource();
		if (dataSource != null) {

			dataSource.commit();
		}
	}

	/**
	 * Clears the model, then reloads it from the database under the given condition; SQL failures
	 * become IOExceptions naming the view.
	 */
	@Override
	public void refresh(final Condition whereTerm) throws IOException {
		try {
			clear();
			refreshDbi(true, whereTerm, false);
			loadFromDbi();
		} catch (final SQLException exc) {
			throw new IOException("Refresh failed in View: " + getName(), exc);
		}
	}

	@Override
	public int getSortIndex() {
		return mySortIndex;
	}

	/**
	 * Works only when a sort column exists (mySortIndex != -1) and the row is not first in
	 * displayed order. The displayed predecessor is found through the table's sort conversion. The
	 * sort values of both rows are swapped, then their row map entries, and the predecessor's
	 * model index is returned. Otherwise rowIndex comes back unchanged.
	 */
	@Override
	public int upElement(final int rowIndex) {
		final int cIndex = convertRowIndexToView(rowIndex);
		if (cIndex > 0 && mySortIndex != -1) {
			final int pi = convertRowIndexToModel(cIndex - 1);

			// Sortierwerte vertauschen
			final Object vCurr = getValue(rowIndex, mySortIndex);
			final Object vPred = getValue(pi, mySortIndex);
			setValue(vPred, rowIndex, mySortIndex);
			setValue(vCurr, pi, mySortIndex);

			// und die rowMap
			final int iCurr = myRowMap[rowIndex];
			final int iPred = myRowMap[pi];
			myRowMap[rowIndex] = iPred;

			myRowMap[pi] = iCurr;
			return pi;
		} else {
			return rowIndex;
		}
	}

	/**
	 * Mirror of upElement: needs a sort column and a displayed successor (cIndex + 1 <
	 * myRowCount), and returns the successor's model index, or rowIndex unchanged.
	 */
	@Override
	public final int downElement(final int rowIndex) {
		final int cIndex = convertRowIndexToView(rowIndex);
		if (cIndex + 1 < myRowCount && mySortIndex != -1) {
			final int si = convertRowIndexToModel(cIndex + 1);

			// Sortierwerte vertauschen
			final Object vCurr = getValue(rowIndex, mySortIndex);
			final Object vSucc = getValue(si, mySortIndex);
			setValue(vSucc, rowIndex, mySortIndex);
			setValue(vCurr, si, mySortIndex);

			// und die rowMap
			final int iCurr = myRowMap[rowIndex];
			final int iSucc = myRowMap[si];
			myRowMap[rowIndex] = iSucc;

			myRowMap[si] = iCurr;
			return si;
		} else {
			return rowIndex;
		}
	}

	/**
	 * Identity when there is no panel or the panel has no JTable, so unsorted or headless models
	 * pass indexes through.
	 */
	private int convertRowIndexToView(final int rowIndex) {
		final ViewPanel viewPanel = getViewPanel();
		if (viewPanel == null) {
			return rowIndex;
		}
		return viewPanel.getOptionalJTable().map((t) -> t.convertRowIndexToView(rowIndex))
				.orElse(rowIndex);
	}

	private int convertRowIndexToModel(final int rowIndex) {
		final ViewPanel viewPanel = getViewPanel();
		if (viewPanel == null) {
			return rowIndex;
		}
		return viewPanel.getOptionalJTable().map((t) -> t.convertRowIndexToModel(rowIndex))
				.orElse(rowIndex);
	}

	/**
	 * Swaps only the mapping; the stored values stay where they are.
	 */
	@Override
	final public void exchangeRows(final int rowIndex1, final int rowIndex2) {
		final int index1 = myRowMap[rowIndex1];
		final int index2 = myRowMap[rowIndex2];
		myRowMap[rowIndex1] = index2;
		myRowMap[rowIndex2] = index1;
	}

	@Override
	final public void setExpanded(final boolean expanded) {
	}

	/**
	 * An edit still in progress also counts as a change.
	 */
	@Override
	public boolean isModified() {
		return (myMod || myIns > 0 || myDel > 0 || isEditing());
	}

	/**
	 * Positions beyond the row map count as new; otherwise a row is new when its stored index lies
	 * in the insert area. With myInsertBase 10, stored index 10 is new and 9 is not.
	 */
	@Override
	public boolean isNew(final int rowIndex) {
		return (rowIndex >= myRowMap.length || myRowMap[rowIndex] >= myInsertBase);
	}

	@Override
	public int insertRow() {
		return insert(-1);
	}

	@Override
	final public void setKeys(final int[] idKey) {
		super.setKeys(idKey);
	}

	/**
	 * Reinserts every row that is deleted but not invalid and returns the result of the last
	 * reinsertion, or -1 if there was none.
	 */
	private int reInsertAllRows() {
		int res = -1;
		for (int i = 0; i < myDeleted.length; i++) {
			if (myDeleted[i] && !myInvalid[i]) {
				res = reInsertRow(i);
			}
		}
		return res;
	}

	@Override
	final public int getMasterBaseRow() {
		return super.getMasterBaseRow();
	}

	@Override
	final public void deleteRow(final int rowIndex) {
		doDeleteRows(rowIndex);
	}

	/**
	 * A null array means delete all rows, and an empty array does nothing. Deleting from the last
	 * entry backwards keeps earlier indexes valid while hidden rows are compacted. One range
	 * event, from the first to the last array entry, is fired, and only when deleted rows are
	 * hidden.
	 */
	private void doDeleteRows(final int... rowIndizes) {
		if (myRowCount == 0 || (rowIndizes != null && rowIndizes.length == 0)) {
			return;
		}
		final int prevRowCount = myRowCount;
		if (rowIndizes == null) {
			for (int i = myRowCount - 1; i >= 0; i--) {
				delete(i);
			}
		} else {
			for (int i = rowIndizes.length - 1; i >= 0; i--) {
				delete(rowIndizes[i]);
			}
		}
		adjustSortColumn();
		if (!isShowDeletedRows()) {
			fireTableRowsDeleted(rowIndizes == null ? 0 : rowIndizes[0],
					rowIndizes == null ? prevRowCount - 1 : rowIndizes[rowIndizes.length - 1]);
		}
		afterDeleteHook(rowIndizes);
	}

	@Override
	final public void deleteRows(final int[] rowIndizes) {
		doDeleteRows(rowIndizes);
	}

	/**
	 * Out-of-range indexes are ignored. For access-controlled views, deleting a stored row is
	 * first checked by the dbi, and a refusal becomes an IllegalStateException. Deleting a new row
	 * undoes its insert but still counts a delete: myIns 1→0, myDel 0→1.
	 */
	private void delete(final int rowIndex) {
		if (rowIndex < 0 || rowIndex >= myRowCount) {
			return;
		}
		final int row = myRowMap[rowIndex];
		if (isAccessControlled() && !isNew(rowIndex)) {
			try {
				myDbi.checkDelete(dbiModel, row);
			} catch (final DbiException exc) {
				throw new IllegalStateException(
						"Unerlaubter Zugriff - Keine Berechtigung zum L\u00f6schen.", exc);
			}
		}
		if (myRowMap[rowIndex] >= myInsertBase) {
			myIns--;
		}
		myDel++;
		adjustDelete(rowIndex);
	}

	/**
	 * The stored row's modified flags are cleared, and invalid rows are not flagged deleted. When
	 * deleted rows are hidden, later positions shift down one and the freed tail of the map is set
	 * to -1.
	 */
	private void adjustDelete(final int rowIndex) {

		final int vmRow = myRowMap[rowIndex];
		Arrays.fill(myModified[vmRow], false);

		// adjust ignored deleted - Rows from the shown table array
		if (!myInvalid[vmRow]) {

			myDeleted[vmRow] = true;
		}
		if (!isShowDeletedRows()) {
			myRowCount--;
			for (int i = rowIndex; i < myRowCount; i++) {
				myRowMap[i] = myRowMap[i + 1];
			}
			Arrays.fill(myRowMap, myRowCount, myRowMap.length, -1);
		}
		updateSwitch();
	}

	/**
	 * Receives the same array passed to doDeleteRows, null meaning all rows.
	 */
	protected void afterDeleteHook(final int[] rowIndizes) {
		// do nothing. may be Overridden by subclasses
	}

	/**
	 * Copies every configured parameter into the parameter map; overrides must call this.
	 */
	@OverridingMethodsMustInvokeSuper
	@Override
	public void configure() {
		if (parameters == null || parameters.isEmpty()) {
			return;
		}
		for (ViewParameter parameter : parameters) {
			putParameterValue(parameter.name, parameter.value);
		}
	}

	@Override
	final public ViewSatellite getSatellite() {
		return super.getSatellite();
	}

	/**
	 * The clone shares the value, modified, deleted and invalid arrays with this model, so cell
	 * changes show in both. The row map is cloned, so reordering rows in one leaves the other's
	 * order alone.
	 */
	@Override
	public ViewModel makeClone() {
		final SimpleViewModel clon = new SimpleViewModel(getViewContext());
		// Configurable params
		clon.myViewDesc = myViewDesc;

		clon.myDbi = myDbi;

		// AbstractViewModel
		clon.myColumnCount = myColumnCount;
		clon.myColumnDescs = myColumnDescs;
		clon.mySelectorDesc = getAllSelectorDescs();
		getLinkSelectorDescs().stream().forEach((lsd) -> clon.addLinkSelectorDesc(lsd));
		clon.setKeys(getKeyIndizes());
		clon.satellite = satellite;

		clon.setLinkDesc(getLinkDesc());
		clon.myMasterIndex = myMasterIndex;
		clon.myDetailIndex = myDetailIndex;
		clon.mySortDetailIndex = mySortDetailIndex;

		clon.myRowCount = myRowCount;
		clon.myRowMap = myRowMap.clone();
		clon.updateSwitch();

		clon.myDeleted = myDeleted;
		clon.myInvalid = myInvalid;
		clon.myInsertIndex = myInsertIndex;
		clon.myInsertBase = myInsertBase;

		clon.myModified = myModified;
		clon.myValue = myValue;
		clon.myDataSpace = myDataSpace;
		clon.myIndexSpace = myIndexSpace;

		clon.myMod = myMod;
		clon.myIns = myIns;
		clon.myDel = myDel;

		return clon;
	}

	/**
	 * A negative index yields an empty array; otherwise the row's values in key-column order.
	 */
	@Override
	final public Object[] getKeys(final int rowIndex) {
		if (rowIndex < 0) {
			return new Object[0];
		}
		return Arrays.stream(getKeyIndizes()).mapToObj(index -> getValue(rowIndex, index))
				.toArray();
	}

	/**
	 * The given row is tried first and returned if every key matches. Otherwise all shown rows are
	 * scanned and the first full match is returned, or -1. Keys are compared position by position
	 * with the key indexes, using Objects.equals, so null keys match null values.
	 */
	@Override
	final public int resolveKeys(final int rowIndex, final Object[] keys) {
		if (keys == null) {
			return -1;
		}
		final int[] ki = getKeyIndizes();

		int r = rowIndex;
		Object val;
		if (r != -1) {
			if (r < myRowCount) {
				for (int k = 0; k < keys.length; k++) {
					val = getValue(r, ki[k]);
					if (!Objects.equals(val, keys[k])) {
						r = -1;
						break;
					}
				}
			} else {
				r = -1;
			}
		}
		if (r != -1) {
			return r;
		}
		final int keyCount = keys.length;
		for (int i = 0; i < myRowCount; i++) {
			for (int k = 0; k < keyCount; k++) {
				val = getValue(i, ki[k]);
				if (!Objects.equals(val, keys[k])) {
					break;
				}
				if (k == keyCount - 1) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A simple copy starts from an empty model; otherwise from a clone of this one.
	 */
	@Override
	public ViewModel copy(final int[] selected, final boolean simple) {

		final SimpleViewModel temp =
				simple ? new SimpleViewModel(getViewContext()) : (SimpleViewModel) clone();
		return copy(selected, temp);
	}

	/**
	 * With one pending insert, the row simply moves into the stored range. Otherwise the last
	 * inserted row (its values and modified flags) is rotated down to myInsertBase and the others
	 * shift up one, before the base advances. Example: base 5, index 8: row 7 moves to 5 and rows
	 * 5 and 6 to 6 and 7. The base becomes 6 and myIns drops by one.
	 */
	@Override
	final public void resetInserted() {
		if (myIns == 1) {
			myInsertBase = myInsertIndex;
			myIns = 0;
			return;
		}

		// remember last inserted row
		final Object[] v = myValue[myInsertIndex - 1];
		// move all from insertbase to inserIndex
		for (int i = myInsertIndex - 1; i > myInsertBase; i--) {
			myValue[i] = myValue[i - 1];
		}
		myValue[myInsertBase] = v;

		// remember modified row
		final boolean[] m = myModified[myInsertIndex - 1];
		// move all from insertbase to inserIndex
		for (int i = myInsertIndex - 1; i > myInsertBase; i--) {
			myModified[i] = myModified[i - 1];
		}
		myModified[myInsertBase] = m;

		// shift deleted flags
		for (int i = myInsertIndex - 1; i > myInsertBase; i--) {
			myDeleted[i] = myDeleted[i - 1];
		}
		myDeleted[myInsertBase] = false;

		myInsertBase++;
		myIns--;
	}

	@Override
	final public void resetModified() {
		resetChangeTracker();
	}

	@Override
	final public RawModel getRawModel() {
		return rawModel;
	}

	@Override
	public void setWhere(final String where) {
	}

	@Override
	public void remap(final boolean refresh) {
	}

	@Override
	public void enableChecks(final boolean enable) {
	}

	@Override
	final public int getRowIndex(final int valueIndex) {
		return super.getRowIndex(valueIndex);
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("viewName", getViewDesc() == null ? null : getViewDesc().getViewName());
		toStringHelper.add("state", state);
		return toStringHelper.toString();
	}

	/**
	 * Reads the outer model's arrays directly by stored index, not through the row map.
	 * getRowCount covers all allocated rows, including new ones, while getStoredRowCount stops at
	 * the insert base; getInternalData and the flag getters return the live arrays.
	 */
	protected sealed class SimpleRawModel extends AbstractAccessControlledRawModel
			permits SimpleDbiRawModel {

		@Override
		public ViewModel getViewModel() {
			return SimpleViewModel.this;
		}

		@Override
		public boolean isDeleted(final int row) {
			return myDeleted[row];
		}

		@Override
		public boolean isModified(final int row, final int column) {
			return SimpleViewModel.this.myModified[row][column];
		}

		@Override
		public boolean isModified(final int row, final String columnName) {
			return isModified(row, SimpleViewModel.this.findColumn(columnName));
		}

		@Override
		public boolean isInvalid(final int row) {
			return SimpleViewModel.this.myInvalid[row];
		}

		@Override
		public Object getValue(final int rowIndex, final int columnIndex) {
			return SimpleViewModel.this.myValue[rowIndex][columnIndex];
		}

		@Override
		public Object getValue(final int row, final String columnName) {
			return getValue(row, SimpleViewModel.this.findColumn(columnName));
		}

		@Override
		public void loadValue(final Object value, final int rowIndex, final int columnIndex) {
			SimpleViewModel.this.loadValue(value, rowIndex, columnIndex);
		}

		@Override
		public int getRowCount() {
			return SimpleViewModel.this.myInsertIndex;
		}

		@Override
		public int getStoredRowCount() {
			return SimpleViewModel.this.myInsertBase;
		}

		@Override
		public Object[][] getInternalData() {
			return SimpleViewModel.this.myValue;
		}

		@Override
		public boolean[] getDeleted() {
			return SimpleViewModel.this.myDeleted;
		}

		@Override
		public boolean[] getInvalid() {
			return SimpleViewModel.this.myInvalid;
		}

		@Override
		public boolean[][] getModified() {
			return SimpleViewModel.this.myModified;
		}

		@Override
		public String getStoreValueFor(int rowIndex, int columnIndex) {
			return SimpleViewModel.this.getStoreValueFor(rowIndex, columnIndex);
		}
	}

	/**
	 * The writable variant handed to myDbi, so the database layer can set deleted, invalid and
	 * modified flags and move the insert base.
	 */
	private final class SimpleDbiRawModel extends SimpleRawModel implements DbiRawModel {

		@Override
		public void setDeleted(final boolean deleted, final int row) {
			SimpleViewModel.this.myDeleted[row] = deleted;
		}

		@Override
		public void setInvalid(final boolean invalid, final int row) {
			SimpleViewModel.this.myInvalid[row] = invalid;
		}

		@Override
		public void setInsertBase(final int insertBase) {
			SimpleViewModel.this.myInsertBase = insertBase;
		}

		@Override
		public void setRowModified(final boolean modified, final int row) {
			Arrays.fill(SimpleViewModel.this.myModified[row], modified);
		}

		/**
		 * A view without key columns uses every column's value as the key.
		 */
		@Override
		public final Object[] getDbiKey(final int valueIndex) {
			final IntStream streamToUse =
					(SimpleViewModel.this.getKeyIndizes().length == 0) ? IntStream
							.range(0, SimpleViewModel.this.myColumnCount)
							: Arrays.stream(SimpleViewModel.this.getKeyIndizes());
			return streamToUse
					.mapToObj(index -> SimpleViewModel.this.myValue[valueIndex][index]).toArray();
		}

		/**
		 * Each column that reports a key index receives, in the same row, the value of the column
		 * at that index.
		 */
		@Override
		public final void copyKeyValues(final int valueIndex) {
			for (int k = 0; k < SimpleViewModel.this.myColumnCount; k++) {
				final AbstractColumnDesc columnDesc =
						SimpleViewModel.this.getColumnDesc(k);
				final int keyIndex = columnDesc
						.getKeyIndex(SimpleViewModel.this.getAllColumnDescs());
				if (keyIndex != -1) {
					SimpleViewModel.this.myValue[valueIndex][k] =
							SimpleViewModel.this.myValue[valueIndex][keyIndex];
				}
			}
		}

	}

}
