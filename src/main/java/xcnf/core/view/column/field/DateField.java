package xcnf.core.view.column.field;

import xcnf.core.view.column.DateValue;

/**
 * Text field of a date search: shows a {@link DateValue} (range or period) as its text.
 */
public final class DateField extends EditField {

	/**
	 * A DateValue is shown through its toString, and any other value passes through unchanged.
	 */
	@Override
	protected void updateComponent(final Object value) {
		super.updateComponent(value instanceof DateValue dateValue ? dateValue.toString() : value);
	}
}
