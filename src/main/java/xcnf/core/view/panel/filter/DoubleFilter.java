/*
 * Numeric text filter on the column it is bound to; the column description converts the typed
 * text, so parsing follows that column's rules.
 */
package xcnf.core.view.panel.filter;

import xcnf.core.view.model.filter.AbstractSelector;

/**
 * Zahlenfilter: zeigt die Zeilen mit dem eingegebenen Wert.
 */
final class DoubleFilter extends AbstractTextFieldFilter {

	private static final long serialVersionUID = 1L;

	DoubleFilter(final String label) {
		super(label);
	}

	@Override
	protected Object valueOf(final String text) {
		return getColumnDesc().loadInitialValue(text);
	}

	@Override
	protected AbstractSelector addSelector() {
		return filterModel.addSelector(columnIndex, 6);
	}
}
