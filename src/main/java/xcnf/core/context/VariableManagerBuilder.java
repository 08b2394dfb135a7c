package xcnf.core.context;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

import xcnf.core.ProfileType;

/**
 * A variable manager builder is able to load the current variables defined in the database for a given
 * application.
 * </p>
 * Note: A builder is reusable - that is, reflect changes applied to fields in all subsequent builds.
 */
public final class VariableManagerBuilder {

    /**
     * The scope's where term is appended straight after this prefix.
     */
    private static final String XCNF_VARIABLE_QUERY = "select VAR_NAME,VAR_VALUE from XCNF_VARIABLE where ";

    private static final int VAR_NAME_COLUMN_INDEX = 1;

    private static final int VAR_VALUE_COLUMN_INDEX = 2;

    private final ViewContext ctx;

    private String accessProfile;

    private VariableManagerBuilder(final ViewContext ctx) {
        this.ctx = Objects.requireNonNull(ctx);
    }

    public static VariableManagerBuilder builder(final ViewContext ctx) {
        return new VariableManagerBuilder(ctx);
    }

    public VariableManagerBuilder accessProfile(final String accessProfile) {
        this.accessProfile = accessProfile;
        return this;
    }

    public VariableManager build() {
        final VariableManager.Scope scope = buildScope();
        final Map<String, String> variables = loadVariables(scope);
        return VariableManager.newVariableManager(this.ctx, scope, variables);
    }

    private Map<String, String> loadVariables(final VariableManager.Scope scope) {
        Map<String, String> variables = new HashMap<>();
        StringBuilder sql = new StringBuilder()
                .append(XCNF_VARIABLE_QUERY)
                .append(scope.whereTerm)
                .append(" order by VAR_NAME,TYPE desc,PROFILE_NR");

        // Variables are read through the content data source, while VariableManager writes through
        // viewContext.
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(ctx.getInstance(XCNFContentDataSource.class));
        jdbcTemplate.query(sql.toString(), (RowCallbackHandler) (resultSet) -> {
            variables.put(resultSet.getString(VAR_NAME_COLUMN_INDEX), resultSet.getString(VAR_VALUE_COLUMN_INDEX));
        }, scope.whereTermArgs.toArray());

        // variables are returned in top-down order by access-/layout-profile and defined up-to down
        return variables;
    }

    private VariableManager.Scope buildScope() {
        final StringBuilder whereTerm = new StringBuilder();
        final ImmutableList.Builder<Object> whereTermArgs = ImmutableList.builder();

        final String appName = ctx.getName();
        final String accessProfileToUse = Objects.requireNonNullElseGet(this.accessProfile,
                () -> ViewContexts.getAccessProfileFor(this.ctx));
        // Access profile "0" is the default profile and is queried alone.
        final boolean defaultAccess = "0".equals(accessProfileToUse);

        // With no application name, the rows of every application match.
        if (!Strings.isNullOrEmpty(appName)) {
            whereTerm.append("APP_NAME=? AND ");
            whereTermArgs.add(appName);
        }

        whereTerm.append("(TYPE=?");
        whereTermArgs.add(ProfileType.ACCESS.getType());

        whereTerm.append(" AND PROFILE_NR");

        // Do a query based on the default or a specific access profile
        if (defaultAccess) {
            // Explicitly, only query the default access profile.
            whereTerm.append("=?");
            whereTermArgs.add(Integer.valueOf("0"));
        } else {
            // Query with the used access profile and the default access profile
            whereTerm.append(" in (?,?)");
            whereTermArgs.add(Integer.valueOf("0"));
            // A non-numeric access profile throws NumberFormatException here.
            whereTermArgs.add(Integer.valueOf(accessProfileToUse));
        }

        // AND binds tighter than OR, so this matches access rows of the chosen profiles or layout
        // rows of the current layout profile.
        whereTerm.append(" OR TYPE=? AND PROFILE_NR=?)");

        whereTermArgs.add(ProfileType.LAYOUT.getType());
        whereTermArgs.add(ViewContexts.getLayoutProfileNrFor(ctx));

        return new VariableManager.Scope(whereTerm.toString(), whereTermArgs.build());
    }
}
