/*
 * Validates editor text against an optional regular expression and reports the given message when
 * the whole text does not match.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;

import java.util.Optional;
import java.util.regex.Pattern;

class DocumentPatternCheck
		implements EditorContentCheck {


	private final Optional<Pattern> optionalPattern;

	private final String errorMessage;

	public DocumentPatternCheck(String regexp,
								String errorMessage) {
		super();
		this.optionalPattern = ConstraintEditorUtils.regExToPattern(regexp);
		this.errorMessage = errorMessage;
	}

	@Override
	public CheckResult checkText(String newText,
								 String replacementText) {

		// Empty or null text always passes, as does any text when no pattern could be built from
		// the expression.
		return CheckResult.of(Strings.isNullOrEmpty(newText) ||
				optionalPattern
						.map(pattern -> pattern.matcher(newText).matches())
						.orElse(true)
				, errorMessage, replacementText);
	}

}
