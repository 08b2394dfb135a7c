package xcnf.core;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {

	private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

	// xcnf

	/**
	 * System parameter to determine the initial configuration context name. An
	 * empty value is also possible.
	 * 
	 * @see #DEFAULT_MAIN_CONTEXT_NAME
	 */
	public static final String PROP_MAIN_CONTEXT_NAME = "xcnf.context";

	/**
	 * An empty context name is a valid value, not a marker for "unset".
	 */
	public static final String DEFAULT_MAIN_CONTEXT_NAME = "";

	/**
	 * Dieser Systemparameter-key legt fest, welches Anwendungsmodell von xcnf
	 * verwendet werden soll.
	 * 
	 * @see #DEFAULT_APPLICATION_XCNF
	 * @see #DEFAULT_APPLICATION
	 */
	public static final String PROP_APPLICATION = "xcnf.application";

	public static final int DEFAULT_APPLICATION_XCNF = 0;

	public static final int DEFAULT_APPLICATION = 2;

	/**
	 * Dieser Systemparameter-key legt die Variante der xcnf-Anwendung fest, die
	 * verwendet werden soll.
	 */
	public static final String PROP_VARIANT = "xcnf.variant";

	public static final String PROP_CUSTOM_CHECK_BOX = "xcnf.layout.customCheckBox";

	@Deprecated(since="21.1", forRemoval=true)
	public static final String PROP_CUSTOM_CHECK_BOX_LEGACY = "xcnf.ccb";

	public static final String PROP_XLS_EXP = "xcnf.xlsExp";

	@Deprecated(since="21.1", forRemoval=true)
	public static final String PROP_CUSTOM_NOT_NULL_LEGACY = "xcnf.basicPackage.Global.uisBw";

	public static final String PROP_CUSTOM_NOT_NULL = "xcnf.layout.customNotNull";

	@Deprecated(since="21.1", forRemoval=true)
	public static final String PROP_EDIT_COLOR_LEGACY = "EC";

	public static final String PROP_EDIT_COLOR = "xcnf.layout.editColor";

	public static final String PROP_TABLE_COL_SPACE = "xcnf.layout.tableColSpace";

	/**
	 * Startet das Hauptfenster in größtmöglicher Fenstergröße.
	 */
	public static final String PROP_FULLSCREEN = "xcnf.frame.maximum";

	/**
	 * Schaltet den Keyboard-Shortcut für das Kopieren von Zellen ab.
	 */
	public static final String PROP_DISABLE_COPY_CELL_SHORTCUT = "xcnf.disableCopyCellShortcut";

	// users

	public static final String PROP_USER = "xcnf.user";

	public static final String PROP_USER_IGNORECASE = "xcnf.user.ignorecase";

	public static final String PROP_PASSWORD = "xcnf.password";

	public static final String PROP_PASSWORD_ENCRYPTED = "xcnf.password.encrypted";

	public static final String PROP_AUTOLOGIN = "xcnf.autologin";

	public static final String PROP_DIENSTSTELLE = "xcnf.dienststelle";

	// profile for users

	public static final String PROP_ACCESS_PROFILE = "xcnf.access.profile";

	public static final String DEFAULT_ACCESS_PROFILE = "0";

	/**
	 * Access profiles are compared as strings, so "2" must match exactly, with no padding or
	 * whitespace.
	 */
	public static final String ADMIN_ACCESS_PROFILE = "2";

	/**
	 * Dieser Systemparameter legt fest, welche Layouteinstellungen verwendet
	 * werden.
	 * 
	 * @see #DEFAULT_LAYOUT_PROFILE
	 */
	public static final String PROP_LAYOUT_PROFILE = "xcnf.layout.profile";

	public static final String DEFAULT_LAYOUT_PROFILE = "0";

	public static final String DEFAULT_LAYOUT_CONTEXT = "*";

	// protocol for jdbc traffic

	/**
	 * True, falls der Datenbankverkehr protokolliert werden soll.
	 */
	public static final String PROP_JDBC_TRACE = "xcnf.jdbc.trace";

	/**
	 * Klassenname des JDBC-Treibers, der bei eingeschalteter Protokollierung des
	 * Datenbankverkehrs verwendet wird.
	 * 
	 * @see #PROP_JDBC_TRACE_DRIVER_DEFAULT
	 */
	public static final String PROP_JDBC_TRACE_DRIVER = "xcnf.jdbc.trace.driver";

	/**
	 * Used as the driver class name when tracing is on and no driver is set under the trace driver
	 * key.
	 */
	public static final String PROP_JDBC_TRACE_DRIVER_DEFAULT = "net.sf.log4jdbc.sql.jdbcapi.DriverSpy";

	public static final String DEFAULT_DIENSTSTELLE = "999";

	// Helper

	private Configuration() {
		// Constant Object
	}

	@Deprecated(since="21.1", forRemoval=true)
	@Nullable
	public static String getSystemProperty(@Nonnull String key, @Nonnull String legacyKey) {
		// Reads the new key first and falls back to the legacy key only when the new one is unset,
		// so a value under the new key always wins.
		logger.info("Get system property '{}'.", key);
		var value = System.getProperty(key);
		if (value != null) return value;

		// The warning is logged whenever the new key is missing, even if the legacy key is unset
		// too; the result is then null.
		var legacy = System.getProperty(legacyKey);
		logger.warn("Legacy property '{}' was used. Use '{}' instead.", legacyKey, key);
		return legacy;
	}

}
