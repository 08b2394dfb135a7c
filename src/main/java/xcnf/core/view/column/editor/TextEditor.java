package xcnf.core.view.column.editor;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import xcnf.core.view.form.pane.MaskField;

/**
 * Editor of a single-line text. Parameter {@code largeText}: an error offers only OK, so the long input is
 * kept for correction.
 */
public class TextEditor<T extends MaskField> extends AbstractBasicTextEditorFactory<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the token "largeText" is recognized and other tokens are ignored. Once set, largeText
	 * is not reset here.
	 */
	@Override
	public void parseParams(final String params) {
		for (final String param : Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(params)) {
			if ("largeText".equals(param)) {
				largeText = true;
			}
		}
	}
}
