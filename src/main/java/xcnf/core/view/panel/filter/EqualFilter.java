/*
 * Text filter that finds its column by name instead of taking the column of the field it is
 * attached to. The name comes first in the parameters and is looked up once the filter model is
 * set.
 */
package xcnf.core.view.panel.filter;

import java.util.List;

import xcnf.core.view.model.filter.AbstractSelector;

/**
 * Gleichheitsfilter auf eine per Parameter benannte Spalte. Parameter: [0] Spaltenname, [1] Anfangswert,
 * [2] "0" = anfangs aus, sonst an.
 */
class EqualFilter extends AbstractTextFieldFilter {

	private static final long serialVersionUID = 1L;

	private String columnName;

	EqualFilter(final String label) {
		super(label);
	}

	@Override
	public void parseParams(final List<String> params) {
		if (params.isEmpty()) {
			// The column name is required.
			throw new IllegalArgumentException("column name expected");
		}
		columnName = params.get(0);
		// The name is removed so that the base class sees the initial value and the on/off flag at
		// indexes 0 and 1.
		super.parseParams(params.subList(1, params.size()));
	}

	@Override
	protected Object valueOf(final String text) {
		return getColumnDesc().loadInitialValue(text);
	}

	@Override
	protected AbstractSelector addSelector() {
		// The column can only be looked up here, once filterModel is known; an unknown name makes
		// setModel fail.
		columnIndex = filterModel.findColumn(columnName);
		if (columnIndex < 0) {
			throw new IllegalArgumentException("can't find filter column '" + columnName + "'");
		}
		return filterModel.addSelector(columnIndex, 6);
	}
}
