/*
 * Pairs a column description, fixed at construction, with a value that can be replaced, so a cell
 * value can be shown as text; toString formats the value through the description, or falls back to
 * the value's own string when there is none.
 */
package xcnf.core.view.column.value;

import java.util.Objects;

import xcnf.core.view.column.AbstractColumnDesc;

/**
 * A value together with the column description that stores and formats it.
 */
public class ValueAdapter {

	private final AbstractColumnDesc columnDesc;

	private Object value;

	public ValueAdapter(final AbstractColumnDesc columnDesc, final Object value) {
		this.columnDesc = columnDesc;
		this.value = value;
	}

	public final AbstractColumnDesc getColumnDesc() {
		return columnDesc;
	}

	public final Object getValue() {
		return value;
	}

	public final void setValue(final Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Without a description, a null value shows as an empty string instead of "null".
		return columnDesc == null ? Objects.toString(value, "") : columnDesc.formatValue(value);
	}
}
