package xcnf.core;

import java.sql.SQLException;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;

/**
 * Maintains the layout profiles of the users (XCNF_PROFILE rows of type
 * {@link ProfileType#LAYOUT}) together with the layouts and variables stored under them.
 */
public final class Profiles {

	/** The default layout profile, which is never removed. */
	private static final int DEFAULT_PROFILE_NR = 0;

	/**
	 * Takes two parameters: the default profile number, then the TYPE in XCNF_APP_USR. The "is not
	 * null" is needed: with a null in the list, "not in" is never true and nothing would be
	 * deleted.
	 */
	private static final String UNUSED_LAYOUT_PROFILE = "PROFILE_NR<>? and PROFILE_NR not in"
			+ " (select PROFILE_NR from XCNF_APP_USR where TYPE=? and PROFILE_NR is not null)";

	private Profiles() {
	}

	/** Names the layout profile after the user it belongs to. */
	public static void updateLayoutProfileName(ViewContext ctx, Integer profileNr, String userName) throws SQLException {
		SqlExecutor.executeCmd(ctx, "update XCNF_PROFILE set P_NAME=? where PROFILE_NR=? and TYPE=?", userName,
				profileNr, ProfileType.LAYOUT.getType());
	}

	/**
	 * Removes the layout profiles that no user refers to any more (except the default profile 0),
	 * with their view layouts and variables.
	 */
	public static void cleanupLayoutProfile(ViewContext ctx) throws SQLException {
		Integer layout = ProfileType.LAYOUT.getType();
		Integer defaultProfile = Integer.valueOf(DEFAULT_PROFILE_NR);
		// Layouts and variables are deleted before the profiles they are stored under. Parameters
		// follow the placeholders in order, so a leading TYPE=? takes the layout type first.
		SqlExecutor.executeCmd(ctx, "delete from XCNF_VIEW_LAYOUT where " + UNUSED_LAYOUT_PROFILE, defaultProfile, layout);
		SqlExecutor.executeCmd(ctx, "delete from XCNF_VARIABLE where TYPE=? and " + UNUSED_LAYOUT_PROFILE, layout,
				defaultProfile, layout);
		SqlExecutor.executeCmd(ctx, "delete from XCNF_PROFILE where TYPE=? and " + UNUSED_LAYOUT_PROFILE, layout,
				defaultProfile, layout);
	}
}
