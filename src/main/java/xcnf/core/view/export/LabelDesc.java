/*
 * Accumulates the label settings of entries merged for one base row. Functions and non-null
 * parameters are joined with spaces, display becomes true once any entry sets it, and every
 * identifier is kept for containsId. The sign and size of a sort number give the sort direction
 * and index.
 */
package xcnf.core.view.export;

import java.util.HashSet;
import java.util.Set;

final class LabelDesc {
	private String function;
	private String parameters;
	private boolean display;
	private final Set<Integer> identifiers = new HashSet<>();
	private int columnIndex;
	private final int baseRowIndex;
	private int sortIndex;
	private boolean asc;
	private boolean nullFirst;

	/**
	 * sortIndex starts at -1 so that setSortIndex accepts the first sort. display must not be
	 * null, because unboxing it throws.
	 */
	public LabelDesc(final String func, final String param, final Boolean display, final Integer identifier,
			final int baseRowIndex, final Integer sort, final boolean nullFirst) {
		function = func;
		parameters = param;
		this.display = display;
		identifiers.add(identifier);
		this.baseRowIndex = baseRowIndex;
		sortIndex = -1;
		setSortIndex(sort, nullFirst);
	}

	public void add(final String func, final String param, final Boolean display, final Integer identifier,
			final Integer sort, final boolean nullFirst) {
		function = function != null ? function + " " + func : func;
		if (param != null)
			parameters = parameters != null ? parameters + " " + param : param;
		this.display = display || this.display;
		identifiers.add(identifier);
		setSortIndex(sort, nullFirst);
	}

	public void setFunc(final String func) {
		function = func;
	}

	public String getFunc() {
		return function;
	}

	public void setParam(final String param) {
		parameters = param;
	}

	/**
	 * Never returns null; a missing parameter gives an empty string.
	 */
	public String getParam() {
		return parameters != null ? parameters : "";
	}

	public boolean isDisplay() {
		return display;
	}

	public void setColumnIndex(final int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public boolean containsId(final int identifier) {
		return identifiers.contains(identifier);
	}

	public int getBaseRowIndex() {
		return baseRowIndex;
	}

	/**
	 * A null sort clears any earlier sort, while a non-null sort is taken only while none is set.
	 * The sign gives the direction: -3 means descending on index 3, and 0 counts as ascending.
	 */
	public void setSortIndex(final Integer sort, final boolean nullFirst) {
		if (sort == null) {
			sortIndex = -1;
			return;
		}
		if (sortIndex != -1)
			return;
		asc = sort >= 0;
		sortIndex = Math.abs(sort);
		this.nullFirst = nullFirst;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public boolean isAsc() {
		return asc;
	}

	public void setNullFirst(final boolean nullFirst) {
		this.nullFirst = nullFirst;
	}

	public boolean isNullFirst() {
		return nullFirst;
	}

}
