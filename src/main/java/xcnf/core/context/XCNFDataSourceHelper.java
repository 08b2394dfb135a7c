package xcnf.core.context;

import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import xcnf.core.Global;
import xcnf.core.app.AppPasswordChangeDialog;
import xcnf.core.app.XCNFPasswordEncoder;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.swing.dialog.JOptionPanes;
import xcnf.core.util.Loggers;

/**
 * Implements login for {@link XCNFDataSource}.
 */
public final class XCNFDataSourceHelper {

	private static final Logger LOG = LoggerFactory.getLogger(XCNFDataSourceHelper.class);

	/**
	 * Oracle error code ORA-01017.<br>
	 * ORA-01017: invalid username/password; logon denied
	 * <p>
	 * <em>Cause:</em> The password entered is incorrect.
	 * </p>
	 * <p>
	 * <em>Action:</em> Enter the correct password. Passwords are case sensitive.
	 * </p>
	 */
	public static final int ORA_01017 = 1017;

	/**
	 * Oracle error code ORA-28000.<br>
	 * ORA-28000: the account is locked
	 * <p>
	 * <em>Cause: An account warning was generated due to unsuccessful
	 * login attempts or password expiration</em>
	 * </p>
	 * <p>
	 * <em>Action: Contact your database administrator and report the problem</em>
	 * </p>
	 */
	public static final int ORA_28000 = 28000;

	/**
	 * Oracle error code ORA-28001.<br>
	 * ORA-28001: the password has expired
	 * <p>
	 * <em>Cause</em>: The password of the account is
	 * expired
	 * </p>
	 * <p>
	 * <em>Action</em>: Change the password of the account
	 * </p>
	 */
	private static final int ORA_28001 = 28001;

	/**
	 * Oracle error code ORA-28002.<br>
	 * ORA-28002: the password will expire within string days
	 * <p>
	 * <em>Cause: The password for the account is about to expire.</em>
	 * </p>
	 * <p>
	 * <em>Action: Change the password after logging in, or contact your database
	 * administrator.</em>
	 * </p>
	 */
	private static final int ORA_28002 = 28002;

	/**
	 * Oracle error code ORA-28003.<br>
	 * ORA-28003: Password verification for the specified password failed<br>
	 * <em>Cause</em>: The new password did not meet the password
	 * verification routine requirements
	 * <em>Action</em>: Specify a password that meets the
	 * password verification routine requirement
	 */
	public static final int ORA_28003 = 28003;

	/**
	 * Oracle error code ORA-28011.<br>
	 * ORA-28011: the account will expire soon; change your password now
	 * <p>
	 * <em>Cause: An account warning was generated due to unsuccessful login attempts or password
	 * expiration</em>
	 * </p>
	 * <p>
	 * <em>Action: Contact your database administrator and report the problem</em>
	 * </p>
	 */
	private static final int ORA_28011 = 28011;

	private static final String MSG_CHANGE_PASSWORD =
			"Bitte ändern Sie das Kennwort jetzt über den nachfolgenden Dialog.";

	private XCNFDataSourceHelper() {
	}

	/**
	 * Check login data.
	 *
	 * <p>
	 * <em>Note:</em>
	 * Upon success, the user settings of the {@link Login} are adopted into the
	 * {@link XCNFProperties} of the {@link ViewContext} of {@code dataSource}
	 * </p>
	 *
	 * @param dataSource
	 * @param application
	 * @param username
	 * @param passwordInPlainText
	 * @param profile
	 * @return the Login found in the user administration or {@code empty}
	 */
	static Optional<Login> checkLogin(
			final XCNFDataSource dataSource,
			final int application,
			final String username,
			final String passwordInPlainText,
			final String profile) {
		final List<Object> parameters = new ArrayList<>();
		final StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(SQL);
		String translateCase;
		// With -Dxcnf.user.ignorecase=true both sides are lowercased; otherwise the empty function
		// name leaves plain parentheses, e.g. "(U.USR_NAME)=(?)".
		if (Boolean.getBoolean("xcnf.user.ignorecase")) {
			translateCase = "lower";
		} else {
			translateCase = "";
		}
		final String compareUsername = "%s(%s)=%s(%s)".formatted(translateCase, "U.USR_NAME", translateCase, "?");
		sqlBuilder.append(" where ").append(compareUsername);
		parameters.add(username);
		sqlBuilder.append(" and AU.APP_ID=?");
		parameters.add(application);
		sqlBuilder.append(" and ");
		// Without a profile every type 1 or 2 row qualifies and the result is left unordered.
		if (profile == null) {
			sqlBuilder.append("P.TYPE BETWEEN 1 AND 2");
		} else {
			Object nrOrNameProfileColumnValue;
			String nrOrNameProfileColumnName;
			try {
				// A numeric profile such as "12" matches by profile number; anything else matches
				// by profile name.
				nrOrNameProfileColumnValue = Integer.valueOf(profile);
				nrOrNameProfileColumnName = "P.PROFILE_NR";
			} catch (final NumberFormatException nfe) {
				Loggers.logHandledThrowable(LOG, nfe);
				nrOrNameProfileColumnValue = profile;
				nrOrNameProfileColumnName = "P.P_NAME";
			}
			// Type 2 rows always match; ordering by type and number descending puts them first,
			// then higher profile numbers.
			sqlBuilder
					.append("((P.TYPE=1 and ").append(nrOrNameProfileColumnName).append("=?)")
					.append("or(P.TYPE=2))").append(" order by P.TYPE desc,P.PROFILE_NR desc");
			parameters.add(nrOrNameProfileColumnValue);
		}

		final Optional<Login> optionalResult;
		try {
			optionalResult = executeLoginQuery(dataSource, application, sqlBuilder.toString(), parameters.toArray());
		} catch (final CannotGetJdbcConnectionException exc) {
			LOG.error("Failed to get JDBC connection.", exc);
			return Optional.empty();
		}

		if (optionalResult.isEmpty()) {
			LOG.info("Login failed.");
			return Optional.empty();
		}

		// Login without a password passes only when the user administration also stores none;
		// otherwise the stored hash must match.
		boolean authorized =
				(Strings.isNullOrEmpty(passwordInPlainText) && optionalResult.get().getPassword() == null)
						|| XCNFPasswordEncoder.passwordMatches(passwordInPlainText, optionalResult.get().getPassword());

		String authenticationPasswordInPlainText = passwordInPlainText;
		// Rows with no stored password are checked against the database instead, unless the
		// password is null or -Dxcnf.login.ora.disabled=true.
		if (authorized && !authenticatedAgainstXcnfUserAdministration(optionalResult.get()) && authenticationPasswordInPlainText != null
				&& !Boolean.getBoolean("xcnf.login.ora.disabled")) {
			final AuthenticationResult result = authenticateAgainstDBMS(username, authenticationPasswordInPlainText);
			authorized = result.success();
			// Kept so the password adopted into the properties is the one that just worked, which
			// may be newly changed.
			authenticationPasswordInPlainText = result.password();
		}

		if (authorized) {
			adoptUserSettingsFromLogin(dataSource.getViewContext(), optionalResult.get(), authenticationPasswordInPlainText);
			LOG.info("Login succeeded.");
			return optionalResult;
		} else {
			LOG.info("Login failed.");
			return Optional.empty();
		}
	}

	private static Optional<Login> executeLoginQuery(
			final DataSource dataSource,
			final int applicationId,
			final String loginQuerySql,
			final Object[] loginQueryArgs) {
		return new JdbcTemplate(dataSource).query(
				loginQuerySql,
				new Login.LoginResultSetExtractor(applicationId),
				loginQueryArgs);
	}

	private static boolean authenticatedAgainstXcnfUserAdministration(final Login login) {
		return login.getPassword() != null;
	}

	private record AuthenticationResult(String password, boolean success) {
		// value holder
	}

	/**
	 * Authenticates by opening a real connection as the user; each password change in a dialog
	 * leads to another attempt with the new password.
	 */
	private static AuthenticationResult authenticateAgainstDBMS(
			final String username,
			final String passwordInPlainText) {
		final DriverManagerDataSource dataSource = new DriverManagerDataSource();
		dataSource.setDriverClassName(XLogin.getJdbcDriver());
		dataSource.setUrl(XLogin.getJdbcUrl());
		dataSource.setUsername(username);
		dataSource.setPassword(passwordInPlainText);
		LOG.info("Force authentification via Oracle DBMS.");
		try (final Connection conn = dataSource.getConnection()) {

			final Optional<String> changedPassword =
					proactivelyPromptToChangePasswordOnAppropriateWarning(XLogin.getJdbcUrl(), username, conn.getWarnings());
			if (changedPassword.isPresent()) {
				return authenticateAgainstDBMS(username, changedPassword.get());
			} else {
				return new AuthenticationResult(passwordInPlainText, true);
			}
		} catch (final SQLException exception) {
			final Optional<String> changedPassword = promptToChangePasswordOnAppropriateException(XLogin.getJdbcUrl(), username, exception);
			if (changedPassword.isPresent()) {
				return authenticateAgainstDBMS(username, changedPassword.get());
			} else {
				LOG.error("Authentification against DBMS aborted.", exception);
				return new AuthenticationResult(passwordInPlainText, false);
			}
		}
	}

	/**
	 * Prompt for password change in case of appropriate warning.
	 *
	 * @param jdbcUrl
	 * @param username
	 * @param warnings
	 * @return the changed password or {@code empty}
	 */
	public static Optional<String> proactivelyPromptToChangePasswordOnAppropriateWarning(
			final String jdbcUrl,
			final String username,
			final SQLWarning warnings) {
		SQLWarning warning = warnings;
		// Stops at the first warning in the chain with code 28002 or 28011; other warnings are
		// ignored.
		while (warning != null && warning.getErrorCode() != ORA_28002 && warning.getErrorCode() != ORA_28011) {
			warning = warning.getNextWarning();
		}
		if (warning != null) {
			final String message = "Das Kennwort wird bald ablaufen.\n" + MSG_CHANGE_PASSWORD;
			JOptionPanes.showWarnMessageDialog(null, buildFailedMessage(message, warning));
			final AppPasswordChangeDialog changeDialog = new AppPasswordChangeDialog(null, jdbcUrl, username, false);
			changeDialog.setVisible(true);
			return changeDialog.getChangedPassword();
		}
		return Optional.empty();
	}

	/**
	 * Prompt for password change on appropriate exceptions.
	 *
	 * @param jdbcUrl
	 * @param username
	 * @param exception
	 * @return the changed password or {@code empty}
	 */
	public static Optional<String> promptToChangePasswordOnAppropriateException(
			final String jdbcUrl,
			final String username,
			final SQLException exception) {
		String message = null;
		boolean showChangePasswordDialog = false;
		final int errorCode = exception.getErrorCode();
		// Only codes 28001 and 28003 offer a password change; any other failure returns empty.
		if (errorCode == XCNFDataSourceHelper.ORA_28001) {
			message = "Das Kennwort ist abgelaufen.\n" + MSG_CHANGE_PASSWORD;
			showChangePasswordDialog = true;
		} else if (errorCode == XCNFDataSourceHelper.ORA_28003) {
			message = "Das Kennwort ist ungültig.\n" + MSG_CHANGE_PASSWORD;
			showChangePasswordDialog = true;
		}
		if (showChangePasswordDialog) {
			JOptionPane.showMessageDialog(
					null,
					buildFailedMessage(message, exception),
					"Datenbank nicht verbunden",
					JOptionPane.WARNING_MESSAGE);
			final AppPasswordChangeDialog changeDialog = new AppPasswordChangeDialog(null, jdbcUrl, username, false);
			changeDialog.setVisible(true);
			return changeDialog.getChangedPassword();
		}
		return Optional.empty();
	}

	private static String buildFailedMessage(final String msg, final Throwable failure) {
		return failure == null ? msg : msg + "\n\nGrund:\n" + failure;
	}

	private static void adoptUserSettingsFromLogin(final ViewContext ctx, final Login login, final String passwordInPlainText) {
		LOG.debug("adopt user settings...");

		Global.appName = login.appName;

		final XCNFProperties props = ctx.getInstance(XCNFProperties.class);
		props.setProperty("app", login.appId.toString());

		props.setProperty("userid", login.userId.toString());
		props.setProperty("user", login.userName);
		if (passwordInPlainText != null && XCNFSettings.getInstance().isMemorizeRawUserPassword()) {
			props.setProperty("password", passwordInPlainText);
		}
		props.setProperty("superuser", String.valueOf(login.superUser));

		// For application 0 a preset non-blank dstid takes precedence over the one from the login.
		if (Integer.toString(0).equals(props.getProperty("app"))
				&& props.containsKey("dstid")
				&& !props.getProperty("dstid", "").isBlank()) {
			LOG.atWarn()
					.setMessage("skipped DST settings from login: DST {} is overridden with {}!")
					.addArgument(login.dstId)
					.addArgument(() -> "dstid")
					.log();
		} else {
			props.setProperty("dstid", login.dstId.toString());
			props.setProperty("dst", login.dstName);
		}

		final String userAccessId = String.valueOf(login.getAccessProfile().id());
		props.setProperty("user.access.id", userAccessId);
		props.setProperty("user.access", Objects.requireNonNullElse(login.getAccessProfile().name(), userAccessId));

		props.setProperty("expertlevel", String.valueOf(login.expertLevel));

		final String userLayoutId = String.valueOf(login.getLayoutProfile().id());
		props.setProperty("layout", userLayoutId);
		props.setProperty("user.layout.id", userLayoutId);
		props.setProperty("user.layout", Objects.requireNonNullElse(login.getLayoutProfile().name(), userLayoutId));

		props.setProperty("today.year", Year.now().toString());

		LOG.debug("adopted user settings.");
	}

	private static final String SQL =
			"""
			select
			    U.USR_ID,U.USR_NAME,U.SUPER_USER,U.USR_PASSWD,U.DST_NR,P.TYPE,AU.PROFILE_NR,AU.EXPERT_LEVEL,DST.KURZNAME,P.P_NAME,A.APP_NAME
			from
			    XCNF_USR_V U
			    join XCNF_APP_USR_V AU on U.USR_ID=AU.USR_ID
			    join XCNF_PROFILE_V P on AU.PROFILE_NR=P.PROFILE_NR and AU.TYPE=P.TYPE
			    join XCNF_APPLICATION_V A on AU.APP_ID=A.APP_ID
			    join XCNF_DST_V DST on U.DST_NR=DST.DST_NR""";
}
