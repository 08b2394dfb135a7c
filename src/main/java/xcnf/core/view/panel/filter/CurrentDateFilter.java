package xcnf.core.view.panel.filter;

import java.util.Date;

/**
 * Filter auf das aktuelle Datum in einer per Parameter benannten Datumsspalte. Ein leeres Feld filtert mit dem
 * heutigen Datum.
 */
final class CurrentDateFilter extends EqualFilter {

	private static final long serialVersionUID = 1L;

	CurrentDateFilter(final String label) {
		super(label);
	}

	@Override
	protected Object valueOf(final String text) {
		// Blank text, including spaces only, uses today formatted by the column and read back, so
		// the value matches the column's own format.
		if (text == null || text.isBlank()) {
			return getColumnDesc().loadInitialValue(getColumnDesc().formatValue(new Date()));
		}
		return super.valueOf(text);
	}
}
