package xcnf.core.view.column.editor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.view.model.ForwardingViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.SimpleFilterModel;

/**
 * Model of a {@link ChoiceDialog}: the rows of a {@link ChoiceBaseModel} (each with a tick,
 * {@link ChoiceBaseModel#SEL}) as filtered by selectors; loads and stores the ticked keys as bit set,
 * key set or ordered key list.
 */
public class ChoiceModel extends ForwardingViewModel {

	/**
	 * Holds the ticks and keys. filterModel holds the filtered rows that are shown.
	 */
	private ViewModel baseModel;

	private SimpleFilterModel filterModel;

	private String params;

	/** Shows only the ticked rows while the dialog is reduced. */
	private AbstractSelector tickedOnly;

	/** The rows of the filtered choices that are shown, in order; subclasses may narrow them. */
	protected int[] myRowMap = new int[0];

	protected int myRowCount;

	/** Whether a subclass has narrowed the shown rows to {@link #myRowMap}; else all rows are shown. */
	private boolean narrowed;

	/** The listeners as registered with the filtered choices, see {@link #addTableModelListener}. */
	private final Map<TableModelListener, TableModelListener> shownListeners = new HashMap<>();

	/**
	 * Model for {@link #setBaseModel(ChoiceBaseModel)}.
	 */
	public ChoiceModel() {
	}

	/**
	 * @param viewModelToFilter the model of the choices
	 */
	public ChoiceModel(final ViewModel viewModelToFilter) {
		setChoices(viewModelToFilter);
	}

	private void setChoices(final ViewModel model) {
		this.baseModel = model;
		// A new filter model drops the selectors added to the old one. tickedOnly is rebuilt for
		// the new model.
		this.filterModel = new SimpleFilterModel(model);
		this.tickedOnly = new TickedSelector(model);
	}

	@Override
	protected ViewModel delegate() {
		// Null until a model is given when the no-argument constructor was used.
		return filterModel;
	}

	/**
	 * @param params parameters of the column, for subclasses
	 */
	public void setParams(final String params) {
		this.params = params;
	}

	protected final String getParams() {
		return params;
	}

	/**
	 * @param baseModel the model of the choices
	 */
	public void setBaseModel(final ChoiceBaseModel baseModel) {
		setChoices(baseModel);
	}

	@Override
	public ViewModel getBaseModel() {
		return baseModel;
	}

	public void addSelector(final AbstractSelector selector) {
		filterModel.addSelector(selector);
	}

	public void enableSelector(final AbstractSelector selector, final Object value) {
		filterModel.enableSelector(selector, value);
	}

	public void removeSelector(final AbstractSelector selector) {
		filterModel.removeSelector(selector);
	}

	public int evaluate() {
		final int result = filterModel.evaluate();
		myRowCount = filterModel.getRowCount();
		// Resets to all filtered rows in order, for example 4 rows give {0, 1, 2, 3}, and ends any
		// narrowing. A subclass must narrow again after every evaluate.
		myRowMap = IntStream.range(0, myRowCount).toArray();
		narrowed = false;
		return result;
	}

	protected static int[] createEmptyRowMap(final int length) {
		return new int[length];
	}

	/** Shows the rows of {@link #myRowMap} and tells the listeners so. */
	protected void fireTableDataChanged() {
		// narrowed is set first, so any event filterModel fires reaches the listeners as a
		// whole-table change. myRowMap and myRowCount must already be set.
		narrowed = true;
		filterModel.evaluate();
	}

	/** Hook after the shown rows have changed, e.g. to adjust a switch column. */
	protected void updateSwitch() {
		// nothing to adjust here
	}

	/** While the rows are narrowed, the rows of an event of the filtered choices are not the shown ones: all change. */
	@Override
	public void addTableModelListener(final TableModelListener listener) {
		// One wrapper per listener is kept so that removeTableModelListener passes on the same
		// object. The wrapper reads narrowed when an event arrives.
		super.addTableModelListener(shownListeners.computeIfAbsent(listener,
				shown -> event -> shown.tableChanged(narrowed ? new TableModelEvent(this) : event)));
	}

	@Override
	public void removeTableModelListener(final TableModelListener listener) {
		super.removeTableModelListener(shownListeners.remove(listener));
	}

	@Override
	public int getRowCount() {
		return narrowed ? myRowCount : super.getRowCount();
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return super.getValueAt(shownRow(rowIndex), columnIndex);
	}

	@Override
	public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
		super.setValueAt(value, shownRow(rowIndex), columnIndex);
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return super.isCellEditable(shownRow(rowIndex), columnIndex);
	}

	private int shownRow(final int rowIndex) {
		// While narrowed, myRowMap must hold at least myRowCount entries.
		return narrowed ? myRowMap[rowIndex] : rowIndex;
	}

	/**
	 * @param all whether all rows are shown, or only the ticked ones
	 */
	public void showAll(final boolean all) {
		// Removing first means repeated calls never add tickedOnly twice.
		filterModel.removeSelector(tickedOnly);
		if (!all) {
			filterModel.addSelector(tickedOnly);
			filterModel.enableSelector(tickedOnly, Boolean.TRUE);
		}
		// This also ends a subclass narrowing.
		evaluate();
	}

	private IntStream baseRows() {
		return IntStream.range(0, baseModel.getRowCount());
	}

	private Object keyAt(final int baseRow) {
		return baseModel.getValueAt(baseRow, ChoiceBaseModel.KEY);
	}

	private void tick(final int baseRow, final boolean selected) {
		baseModel.setValueAt(selected, baseRow, ChoiceBaseModel.SEL);
	}

	/** Ticks the rows whose key bits are set in the value. */
	public void load(final Number value) {
		final long bits = value == null ? 0 : value.longValue();
		// A row is ticked when its key shares any bit with the value. Value 5 (binary 101) ticks
		// keys 1, 4 and 3, but not 2. Non-numeric keys are never ticked. A null value unticks all
		// rows.
		baseRows().forEach(row -> tick(row, keyAt(row) instanceof Number key && (bits & key.longValue()) != 0));
		evaluate();
	}

	/** Ticks the rows whose keys are in the set. */
	public void loadFromSet(final Set<?> keys) {
		// A null set unticks all rows. contains uses equals, so Integer 1 does not match Long 1.
		baseRows().forEach(row -> tick(row, keys != null && keys.contains(keyAt(row))));
		evaluate();
	}

	/** Ticks the rows whose keys are in the blank separated list, in the order of the list. */
	public void loadFromString(final String value) {
		final List<String> keys = new ArrayList<>();
		if (value != null) {
			final StringTokenizer tokenizer = new StringTokenizer(value);
			while (tokenizer.hasMoreTokens()) {
				keys.add(tokenizer.nextToken());
			}
		}
		baseRows().forEach(row -> {
			// Keys are compared as text, so key 7 matches "7". The sort is the 1-based position:
			// "7 3" gives key 7 sort 1 and key 3 sort 2. A repeated token keeps its first
			// position. Unticked rows keep their old sort.
			final int index = keys.indexOf(Objects.toString(keyAt(row)));
			tick(row, index != -1);
			if (index != -1) {
				baseModel.setValueAt(index + 1, row, ChoiceBaseModel.SELECTED_SORT);
			}
		});
		evaluate();
	}

	private IntStream tickedRows() {
		// Only Boolean.TRUE counts as ticked. Rows are taken from the whole base model, so ticks
		// hidden by filters still count.
		return baseRows().filter(row -> Boolean.TRUE.equals(baseModel.getValueAt(row, ChoiceBaseModel.SEL)));
	}

	/** @return sum of the keys of the ticked rows, null for none */
	public Number storeToValue() {
		// Non-numeric keys are skipped. With keys 1 and 4 ticked, the sum is 5. With no rows
		// ticked, the sum is 0.
		final long sum = tickedRows().mapToObj(this::keyAt)
				.filter(Number.class::isInstance).mapToLong(key -> ((Number) key).longValue()).sum();
		final boolean isLong = baseRows().mapToObj(this::keyAt).anyMatch(Long.class::isInstance);
		// The result is a Long if any key of the base model is a Long. Otherwise the cast keeps
		// only the low 32 bits of the sum.
		return isLong ? (Number) Long.valueOf(sum) : (Number) Integer.valueOf((int) sum);
	}

	/** @return the keys of the ticked rows */
	public Set<Object> storeToSet() {
		// The LinkedHashSet keeps the order of the base rows.
		return tickedRows().mapToObj(this::keyAt).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** @return the keys of the ticked rows in their order, blank separated */
	public String storeToString() {
		// Rows are sorted by their position from loadFromString. Rows without one go last, in base
		// order, because the sort is stable. So "7 3" is stored back as "7 3".
		return tickedRows().boxed()
				.sorted(Comparator.comparingInt((Integer row) -> Objects.requireNonNullElse(
						(Integer) baseModel.getValueAt(row, ChoiceBaseModel.SELECTED_SORT), Integer.MAX_VALUE)))
				.map(row -> Objects.toString(keyAt(row)))
				.collect(Collectors.joining(" "));
	}

	/**
	 * Matches the ticked rows.
	 */
	private static final class TickedSelector extends AbstractSelector {

		TickedSelector(final ViewModel model) {
			// Reads the tick column of the model it is created with, not the filtered rows.
			super(model, ChoiceBaseModel.SEL);
		}

		@Override
		public boolean match(final int row) {
			return Boolean.TRUE.equals(getModel().getValueAt(row, ChoiceBaseModel.SEL));
		}

		@Override
		protected AbstractSelector makeEmptyClone() {
			return new TickedSelector(getModel());
		}
	}
}
