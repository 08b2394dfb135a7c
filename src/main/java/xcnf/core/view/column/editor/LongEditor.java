/*
 * Edits long values: the shared filter lets through an optional minus and at most 19 digits, and
 * the trimmed text is parsed when editing stops.
 */
package xcnf.core.view.column.editor;

import java.util.regex.Pattern;

import javax.swing.text.DocumentFilter;

import xcnf.core.swing.text.PatternDocumentFilter;

/**
 * Editor of whole numbers (long).
 */
public class LongEditor extends NumberEditor<Long> {

	private static final long serialVersionUID = 1L;

	/** Digits of {@link Long#MAX_VALUE}. */
	private static final DocumentFilter LONG_FILTER = PatternDocumentFilter.of(
			Pattern.compile("-?\\d{0," + String.valueOf(Long.MAX_VALUE).length() + "}"));

	public LongEditor() {
		super(NumberEditor.NumberEditorFactory.getDefaultNumberEditorConfiguration());
	}

	@Override
	final DocumentFilter getNumberFilter() {
		return LONG_FILTER;
	}

	@Override
	protected Long parseValue(final String string) {
		// Text that passes the filter but lies above the long range, such as 19 nines, throws
		// NumberFormatException here, which NumberEditor.updateValue logs while keeping the text.
		return Long.valueOf(string.trim());
	}
}
