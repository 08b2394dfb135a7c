/*
 * Insert and remove are both turned into replace calls, so one check covers every kind of edit.
 * Replace builds the text the document would hold after the edit and hands the edit to the bypass
 * only when the pattern matches that whole text.
 */
package xcnf.core.swing.text;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A document filter that lets an edit through only if the whole text afterwards matches the
 * pattern; other edits are refused with a beep.
 */
public final class PatternDocumentFilter extends DocumentFilter {

	private final Pattern pattern;

	private PatternDocumentFilter(Pattern pattern) {
		this.pattern = pattern;
	}

	public static PatternDocumentFilter of(Pattern pattern) {
		return new PatternDocumentFilter(pattern);
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
			throws BadLocationException {
		replace(fb, offset, 0, string, attr);
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		replace(fb, offset, length, "", null);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
			throws BadLocationException {
		String current = fb.getDocument().getText(0, fb.getDocument().getLength());
		// Example: text "12", offset 1, length 0, insert "a" gives "1a2". A removal passes null,
		// which counts as empty, so deleting everything is refused unless the pattern matches the
		// empty string.
		String next = current.substring(0, offset) + (text == null ? "" : text) + current.substring(offset + length);
		if (pattern.matcher(next).matches()) {
			fb.replace(offset, length, text, attrs);
		} else {
			java.awt.Toolkit.getDefaultToolkit().beep();
		}
	}
}
