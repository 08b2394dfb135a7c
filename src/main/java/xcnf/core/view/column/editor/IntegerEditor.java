package xcnf.core.view.column.editor;

import java.util.regex.Pattern;

import javax.swing.text.DocumentFilter;

import xcnf.core.swing.text.PatternDocumentFilter;

/**
 * Editor of whole numbers (int), at most as many digits as the column's precision.
 */
public class IntegerEditor extends NumberEditor<Integer> {

	private static final long serialVersionUID = 1L;

	/** Digits of {@link Integer#MAX_VALUE}. */
	private static final int MAX_DIGITS = String.valueOf(Integer.MAX_VALUE).length();

	private final transient DocumentFilter numberFilter;

	public IntegerEditor() {
		this(MAX_DIGITS);
	}

	/**
	 * @param precision maximal number of digits
	 */
	public IntegerEditor(final int precision) {
		super(NumberEditor.NumberEditorFactory.getDefaultNumberEditorConfiguration());
		// Precision outside 1..9 falls back to 10 digits. For example, 5 gives "-?\d{0,5}", while
		// 0 or 12 gives "-?\d{0,10}".
		final int digits = precision > 0 && precision < MAX_DIGITS ? precision : MAX_DIGITS;
		numberFilter = PatternDocumentFilter.of(Pattern.compile("-?\\d{0," + digits + "}"));
	}

	@Override
	final DocumentFilter getNumberFilter() {
		return numberFilter;
	}

	/**
	 * Ten digits still let through texts above Integer.MAX_VALUE, such as 9999999999, and parsing
	 * those throws NumberFormatException.
	 */
	@Override
	protected Integer parseValue(final String string) {
		return Integer.valueOf(string.trim());
	}
}
