package xcnf.core;

import java.util.ResourceBundle;

/**
 * The longer texts of the application, looked up by key in the bundle xcnf/core/messages.
 */
public final class Messages {

	/**
	 * Loaded at class initialization; a missing bundle makes that initialization fail.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("xcnf.core.messages");

	private Messages() {
	}

	public static String i18n(String key) {
		// An unknown key throws MissingResourceException.
		return BUNDLE.getString(key);
	}
}
