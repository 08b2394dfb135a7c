/*
 * Plain mutable holder: each getter returns what its setter last stored, with no checks. The flags
 * therefore start false, and the value and modifier start null until set. Only the name is fixed,
 * once, by the constructor.
 */
package xcnf.core.view.column;

/**
 * Search state shared by the date columns of one group ({@link ColumnDescDateGroup}).
 */
final class DateGroup {

	private final String name;
	private boolean selectEnabled;
	/**
	 * Typed as Object and stored exactly as passed in, so null is accepted.
	 */
	private Object selectValue;
	private boolean selectNegated;
	private Modifier modifier;

	DateGroup(final String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	boolean isSelectEnabled() {
		return selectEnabled;
	}

	void setSelectEnabled(final boolean selectEnabled) {
		this.selectEnabled = selectEnabled;
	}

	Object getSelectValue() {
		return selectValue;
	}

	void setSelectValue(final Object selectValue) {
		this.selectValue = selectValue;
	}

	boolean isSelectNegated() {
		return selectNegated;
	}

	void setSelectNegated(final boolean selectNegated) {
		this.selectNegated = selectNegated;
	}

	Modifier getModifier() {
		return modifier;
	}

	void setModifier(final Modifier modifier) {
		this.modifier = modifier;
	}
}
