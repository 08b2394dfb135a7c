package xcnf.core.context;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.ResultSetExtractor;

import xcnf.core.ProfileType;
import xcnf.core.app.XCNFPasswordEncoder;
import xcnf.core.jdbc.SqlExecutor;

/**
 * The user administration's entry of a login: the user with office, application, access and layout profile.
 */
public final class Login implements ViewContextObject {

    /**
     * A profile: its number and name.
     */
    public record Profile(int id, String name) {
    }

    /**
     * The user fields come from the row of the highest access profile.
     */
    public final Integer appId;
    public final String appName;
    public final Integer userId;
    public final String userName;
    public final boolean superUser;
    public final Integer dstId;
    public final String dstName;
    public final int expertLevel;
    /**
     * Held privately, unlike the public fields, and only reachable through getPassword.
     */
    private final String password;
    private final Profile accessProfile;
    private final Profile layoutProfile;
    private final List<Profile> accessProfiles;

    private Login(final Integer appId, final String appName, final Integer userId, final String userName, final boolean superUser,
            final Integer dstId, final String dstName, final int expertLevel, final String password, final Profile accessProfile,
            final Profile layoutProfile, final List<Profile> accessProfiles) {
        this.appId = appId;
        this.appName = appName;
        this.userId = userId;
        this.userName = userName;
        this.superUser = superUser;
        this.dstId = dstId;
        this.dstName = dstName;
        this.expertLevel = expertLevel;
        this.password = password;
        this.accessProfile = accessProfile;
        this.layoutProfile = layoutProfile;
        this.accessProfiles = accessProfiles;
    }

    /**
     * @return the stored password hash, or null if the user is authenticated by the database
     */
    public String getPassword() {
        return password;
    }

    public Profile getAccessProfile() {
        return accessProfile;
    }

    public Profile getLayoutProfile() {
        return layoutProfile;
    }

    /**
     * @return all access profiles of the user in the application
     */
    public List<Profile> getAccessProfiles() {
        return accessProfiles;
    }

    /**
     * Changes the password of a user in the user administration, if {@code oldPassword} is the stored one.
     *
     * @return {@code true} if the password was NOT changed: unknown user or wrong old password
     */
    public static boolean changePasswd(final ViewContext ctx, final String userName, final String oldPassword, final String newPassword)
            throws SQLException {
        final Optional<String> storedPassword =
                SqlExecutor.selectOptionalValue(ctx, "select USR_PASSWD from XCNF_USR where USR_NAME=?", String.class, userName);
        // The result is inverted: true means failure. An unknown user or a wrong old password
        // returns before any update.
        if (storedPassword.isEmpty() || !XCNFPasswordEncoder.passwordMatches(oldPassword, storedPassword.get())) {
            return true;
        }
        // True unless exactly one row was updated, so a name matching no row or several rows also
        // counts as failure.
        return SqlExecutor.executeCmdInTransaction(ctx, "update XCNF_USR set USR_PASSWD=? where USR_NAME=?",
                XCNFPasswordEncoder.encode(newPassword), userName) != 1;
    }

    /**
     * Reads the rows of the login query of {@link XCNFDataSourceHelper}, one per profile of the user: the access
     * profiles (type 1) and the layout profiles (type 2). The access and layout profile of the highest number are
     * taken, the expert level is the one of that access profile. Without an access profile there is no login.
     */
    static final class LoginResultSetExtractor implements ResultSetExtractor<Optional<Login>> {

        /**
         * Set on the login as given, not read from the rows.
         */
        private final int applicationId;

        LoginResultSetExtractor(final int applicationId) {
            this.applicationId = applicationId;
        }

        @Override
        public Optional<Login> extractData(final ResultSet resultSet) throws SQLException {
            final List<Profile> accessProfiles = new ArrayList<>();
            Login login = null;
            // A null name marks "no layout row seen yet", so the first layout row replaces it
            // whatever its number. Without layout rows the login keeps Profile(0, null).
            Profile layoutProfile = new Profile(0, null);
            while (resultSet.next()) {
                // getInt gives 0 for SQL NULL.
                final Profile profile = new Profile(resultSet.getInt("PROFILE_NR"), resultSet.getString("P_NAME"));
                // Every row that is not of the layout type counts as an access profile.
                if (resultSet.getInt("TYPE") == ProfileType.LAYOUT.getType().intValue()) {
                    if (layoutProfile.name() == null || profile.id() > layoutProfile.id()) {
                        layoutProfile = profile;
                    }
                    continue;
                }
                // Kept in row order, duplicates included.
                accessProfiles.add(profile);
                // Strictly greater, so with equal profile numbers the first row wins.
                if (login == null || profile.id() > login.accessProfile.id()) {
                    // This is an intermediate login. It has no layout and shares the list that is
                    // still growing. USR_ID and DST_NR are read with getInt, so NULL becomes 0
                    // rather than null.
                    login = new Login(applicationId, resultSet.getString("APP_NAME"), resultSet.getInt("USR_ID"),
                            resultSet.getString("USR_NAME"), resultSet.getBoolean("SUPER_USER"), resultSet.getInt("DST_NR"),
                            resultSet.getString("KURZNAME"), resultSet.getInt("EXPERT_LEVEL"), resultSet.getString("USR_PASSWD"),
                            profile, null, accessProfiles);
                }
            }
            // Rebuilt with the chosen layout profile and an unmodifiable copy of the list, so
            // callers cannot change the profiles.
            return login == null ? Optional.empty() : Optional.of(new Login(login.appId, login.appName, login.userId,
                    login.userName, login.superUser, login.dstId, login.dstName, login.expertLevel, login.password,
                    login.accessProfile, layoutProfile, List.copyOf(accessProfiles)));
        }
    }
}
