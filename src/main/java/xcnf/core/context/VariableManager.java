package xcnf.core.context;

import com.google.common.base.Strings;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import xcnf.core.ProfileType;
import xcnf.core.app.XCNFSettings;
import xcnf.core.jdbc.SqlExecutor;

/**
 * A variable manager holds the variables of a view context.
 * To be more efficient the variable manager caches the values.
 */
public final class VariableManager implements ViewContextObject {

    private final ViewContext viewContext;
    private final String appName;
    private final Scope scope;
    private final Map<String, String> managedVariables;

    private VariableManager(ViewContext viewContext, Scope scope, Map<String, String> variables) {
        this.viewContext = viewContext;
        // A context with a null or empty name stores its variables under the application name "*".
        this.appName = Strings.isNullOrEmpty(viewContext.getName()) ? "*" : viewContext.getName();
        this.scope = scope;
        // The copy keeps the caller's map separate from the cache, which later writes change.
        this.managedVariables = new HashMap<>(variables);
    }

    static VariableManager newVariableManager(ViewContext viewContext, Scope scope, Map<String, String> variables) {
        return new VariableManager(viewContext, scope, variables);
    }

    /**
     * Creates a new variable in the database.
     * 
     * @param variableName
     *        the name of the variable
     * @throws SQLException
     *         thrown if the creation of the variable didn't work
     */
    @SuppressWarnings("boxing")
    public void createVariable(final String variableName) throws SQLException { // NOSONAR clone
        // A variable that is already cached, even with a null value, is skipped.
        if (this.managedVariables.containsKey(variableName)) {
            return;
        }
        // define a variable used in the session of the context (don't change settings of the active
        // config here)
        SqlExecutor.executeCmdInTransaction(viewContext,
                "INSERT INTO XCNF_VARIABLE(APP_NAME,VAR_NAME,PROFILE_NR,TYPE)VALUES(?,?,?,?)", this.appName, variableName,
                ViewContexts.getLayoutProfileFor(viewContext), ProfileType.LAYOUT.getType());
        // The new variable is cached with no value, so containsVariable is true while getValue
        // still returns null.
        this.managedVariables.put(variableName, null);
    }

    /**
     * Tests if the given variable name is defined.
     * 
     * @param variableName
     *        the name of the variable to check
     * @return is the variable defined?
     */
    public boolean containsVariable(final String variableName) {
        // True even when the stored value is null.
        return this.managedVariables.containsKey(variableName);
    }

    /**
     * Gets the string value as a string date.
     * 
     * @param variableName
     *        the name of the variable
     * @return the value of the variable as a date
     * @throws ParseException
     *         if the conversion fails
     */
    public Date getDate(final String variableName) throws ParseException {
        if (!this.managedVariables.containsKey(variableName)) {
            throw newVariableNotDefinedException(variableName);
        }
        // A variable that is defined but null is passed on to the date parser as it is.
        return XCNFSettings.getDateFormat().parse(this.managedVariables.get(variableName));
    }

    /**
     * Gets the string value as an int.
     * 
     * @param variableName
     *        the name of the variable
     * @return the value of the variable as an int
     * @throws NumberFormatException
     *         if the conversion fails
     */
    public int getInt(final String variableName) {
        if (!this.managedVariables.containsKey(variableName)) {
            throw newVariableNotDefinedException(variableName);
        }
        // A null or non-numeric value throws NumberFormatException.
        return Integer.parseInt(this.managedVariables.get(variableName));
    }

    public String getString(final String variableName) {
        if (!this.managedVariables.containsKey(variableName)) {
            throw newVariableNotDefinedException(variableName);
        }
        return this.managedVariables.get(variableName);
    }

    private static NoSuchElementException newVariableNotDefinedException(String variableName) {
        // This throws directly, so the throw at each call site is never reached.
        throw new NoSuchElementException("variable '" + variableName + "' not defined");
    }

    /**
     * Gets the value of the variable with the given name.
     * 
     * @param name
     *        the name of the variable
     * @param defaulValue
     *        the default value
     * @return the value of the variable or default if it's not defined
     */
    public String getValue(final String name, final String defaulValue) {
        // A variable that is defined but null also falls back to the default.
        final String value = getValue(name);
        return value == null ? defaulValue : value;
    }

    /**
     * Gets the value of the variable with the given name.
     * 
     * @param name
     *        the name of the variable
     * @return the value of the variable or null if it's not defined
     */
    public String getValue(final String name) {
        // Gives no error for an undefined name, unlike the typed getters.
        return this.managedVariables.get(name);
    }

    /**
     * Sets the value/string of the variable with the given name.
     * 
     * @param name
     *        the name of the variable
     * @param value
     *        the value of the variable
     * @throws SQLException
     *         thrown if the update fails
     */
    public void setInt(final String name, final int value) throws SQLException {
        setValue(name, Integer.toString(value));
    }

    /**
     * Sets the string value for an existing variable.
     * 
     * @param name
     *        the name of the variable
     * @param value
     *        the variable value
     * @throws SQLException
     *         thrown if the update fails
     */
    public void setString(final String name, final String value) throws SQLException {
        setValue(name, value);
    }

    /**
     * Sets the string value of the date for an existing variable.
     * 
     * @param name
     *        the name of the variable
     * @param value
     *        the value of the variable
     * @throws SQLException
     *         thrown if the update fails
     */
    public void setDate(final String name, final Date value) throws SQLException {
        final String date = XCNFSettings.getDateFormat().format(value);
        setValue(name, date);
    }

    /**
     * Sets the value of an existing variable in the database.
     * 
     * @param name
     *        the name of the variable
     * @param value
     *        the new value/string to be set
     * @throws SQLException
     *         thrown if the update fails
     */
    public void setValue(final String name, final String value) throws SQLException { // NOSONAR clone
        // The cache is updated before the database, so it keeps the new value even if the update
        // fails.
        this.managedVariables.put(name, value);
        // write through to the database
        final String sql = "UPDATE XCNF_VARIABLE set VAR_VALUE=? where VAR_NAME=? and " + this.scope.whereTerm;
        List<Object> sqlArgs = new ArrayList<>();
        sqlArgs.add(value);
        sqlArgs.add(name);
        sqlArgs.addAll(this.scope.whereTermArgs);
        SqlExecutor.executeCmdInTransaction(this.viewContext, sql, sqlArgs.toArray());
    }

    /**
     * The SQL scope term.
     */
    static class Scope {

        /**
         * An SQL fragment whose ? placeholders are filled, in order, by whereTermArgs.
         */
        final String whereTerm;

        final List<Object> whereTermArgs;

        Scope(final String whereTerm, final List<Object> whereTermArgs) {
            this.whereTerm = whereTerm;
            this.whereTermArgs = whereTermArgs;
        }
    }
}
