/*
 * Limits editor text to a maximum length by shortening the inserted text by the amount that the
 * whole content overshoots.
 */
package xcnf.core.view.column.editor;

public final class DocumentLimitCheck
		implements EditorContentCheck {


	private final int limit;

	private final String errorMessage;

	DocumentLimitCheck(int limit) {
		this.limit = limit < 0 ? Integer.MAX_VALUE : limit;
		this.errorMessage = "Der eingegebene Text ist zu lang! (Max. " + limit + " Zeichen erlaubt";
	}

	@Override
	public CheckResult checkText(String newText,
								 String replacementText) {
		if (replacementText == null) {
			return CheckResult.of(true, newText);
		}

		int overLimit = newText.length() - limit;
		// Example: limit 10, new content of 12 characters and replacement "abc" give overLimit 2,
		// so "a" is kept and the check fails.
		String textToSet = overLimit > 0 ? replacementText.substring(0, replacementText.length() - overLimit) : replacementText;
		return CheckResult.of(overLimit <= 0, errorMessage, textToSet);
	}

}
