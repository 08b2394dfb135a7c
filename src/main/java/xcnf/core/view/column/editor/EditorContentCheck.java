package xcnf.core.view.column.editor;

/**
 * Validates edited text.
 *
 */
interface EditorContentCheck {

	/**
	 * Checks whether passed newTxt is valid and suggests a replaced text.
	 * Replaced may be returned as answer if newTxt is not valid.
	 *
	 * @param newTxt whole content of the editor including the new entries
	 * @param replacementTxt replacement text as return value
	 * @return whether the content is valid and replaced text
	 */
	CheckResult checkText(String newTxt, String replacementTxt);

	/**
	 * showError is false only for results built without a message.
	 */
	record CheckResult(boolean checkPassed, String errorMessage, String textToSet, boolean showError) {

		public static CheckResult of(boolean checkPassed, String errorMessage, String textToSet) {
			return new CheckResult(checkPassed, errorMessage, textToSet, true);
		}

		public static CheckResult of(boolean checkPassed, String textToSet) {
			return new CheckResult(checkPassed, null, textToSet, false);
		}

	}

}
