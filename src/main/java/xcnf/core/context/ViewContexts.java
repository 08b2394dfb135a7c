/*
 * Static helpers that read and write per-session settings held in a ViewContext's XCNFProperties
 * (app and user ids, access and layout profiles, superuser flag, expert level), query view
 * capabilities through SqlExecutor, create instances through the context's XCNFInstanceFactory,
 * and run work inside a data-source transaction. Changing the access or layout profile clears the
 * context's ViewCache. An access-profile change also reloads the expert level from the database.
 * TransactionalFunction fixes the begin/commit/rollback sequence and offers success and failure
 * hooks, and the TransactionalTask factories adapt lambdas to it.
 */
package xcnf.core.context;

import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionException;

import xcnf.auth.util.PropertyUtils;
import xcnf.core.ProfileType;
import xcnf.core.app.XCNFSettings;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.keylist.ExpertLevel;
import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistManager;
import xcnf.core.swing.Cancellable;
import xcnf.core.util.BiFunctionThatThrows;
import xcnf.core.util.ClassLoaderUtils;
import xcnf.core.util.FunctionThatThrows;
import xcnf.core.util.UncheckedFunctionException;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.generator.ViewGeneratorFactory;

/**
 * Not instantiable; every member is static or a nested type.
 */
public final class ViewContexts {

    private static final Logger LOGGER = LoggerFactory.getLogger(ViewContexts.class);


    private ViewContexts() {
    }


    /**
     * Create a new instance of a {@link ConfigurableFactory} based on the given context.
     * {@link Configurable} instances will be automatically configured as part of the instantiation.
     *
     * @param viewContext A view context (not nullable).
     * @return A {@link ConfigurableFactory} instance (never {@code null}).
     */
    public static ConfigurableFactory newConfigurableFactoryFrom(final ViewContext viewContext) {

        // Each instantiate call resolves the class through newInstanceOf with Object.class as the
        // designated type, so any loadable class is accepted; the same viewContext is captured for
        // all calls.
        return new ConfigurableFactory() {
            @Override
            public Object instantiate(final String className, final JsonElement config, final Object runtimeContext, final Object editContext)
                            throws ConfigurationException {
                try {
                    Object newInstance = newInstanceOf(viewContext, className, Object.class);
                    // Only Configurable results are configured, with null passed as the fourth
                    // configure argument; other objects are returned exactly as created.
                    if (newInstance instanceof Configurable configurableInstance) {
                        configurableInstance.configure(config, runtimeContext, editContext, null);
                    }
                    return newInstance;
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
                    // The three reflective failures are wrapped so callers of the factory only
                    // have to handle ConfigurationException.
                    throw new ConfigurationException(failure);
                }
            }

            @Override
            public Class<?> loadClass(final String name) throws ClassNotFoundException {
                // Names are first translated by
                // ClassLoaderUtils.mapLegacyClassNameToDesiredClassName and then loaded by the
                // interface's default loadClass, so a name the mapping knows under another class
                // name still resolves.
                return ConfigurableFactory.super.loadClass(ClassLoaderUtils.mapLegacyClassNameToDesiredClassName(name));
            }
        };
    }


    /**
     * Create a new instance of the given class.
     *
     * @param <T> Type of the resulting instance.
     * @param ctx A view context.
     * @param className A class name to instantiate.
     * @param designatedClassType A type (supertype instance of {@code className}).
     * @param constructorParameters Optional constructor arguments.
     *
     * @return A new instance of {@code className} (not nullable).
     *
     * @throws InstantiationException An exception occurred trying to instantiate.
     * @throws IllegalAccessException The given class or the default constructor isn't accessible.
     * @throws ClassNotFoundException Unable to find or load {@code className}.
     */
    public static <T> T newInstanceOf(final ViewContext ctx, final String className, final Class<T> designatedClassType, final Object... constructorParameters) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Passes designatedClassType a second time as genesisClassLoaderClass.
        return newInstanceOf(ctx, designatedClassType, className, designatedClassType, constructorParameters);
    }


    /**
     * Create a new instance of the given class.
     *
     * @param <T> Type of the resulting instance.
     * @param ctx A view context.
     * @param genesisClassLoaderClass Class of the instance that tries to instantiate another one.
     * @param className A class name to instantiate.
     * @param designatedClassType A type (supertype instance of {@code className}).
     * @param constructorParameters Optional constructor arguments.
     *
     * @return A new instance of {@code className} (not nullable).
     *
     * @throws InstantiationException An exception occurred trying to instantiate.
     * @throws IllegalAccessException The given class or the default constructor isn't accessible.
     * @throws ClassNotFoundException Unable to find or load {@code className}.
     */
    public static <T> T newInstanceOf(final ViewContext ctx, final Class<?> genesisClassLoaderClass, final String className, final Class<T> designatedClassType, final Object... constructorParameters) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // A null context skips the context's XCNFInstanceFactory and instantiates directly through
        // ClassLoaderUtils with the same arguments; a trace message records the fallback.
        if (ctx == null) {
            LOGGER.trace("Fallback to old-style instantiation:-(");
            return ClassLoaderUtils.newInstanceOf(genesisClassLoaderClass, className, designatedClassType, constructorParameters);
        }

        return ctx.getInstance(XCNFInstanceFactory.class).newInstanceOf(genesisClassLoaderClass, className, designatedClassType, constructorParameters);
    }


    public static List<String> applicationViewsOf(final ViewContext context) throws SQLException {
        // Returns view names from XCNF_VIEW restricted to a fixed RELEVANT_NR, sorted by name.
        return SqlExecutor.selectList(context, "select v.VIEW_NAME from XCNF_VIEW v where RELEVANT_NR=22 order by 1", String.class);
    }


    public static boolean isInsertAllowed(final ViewContext context, final String viewName) throws IllegalStateException {
        try {
            // The inner select picks, among capability rows for profile 0 and the current access
            // profile, the larger absolute profile number, so a profile-specific row wins over the
            // profile-0 row. Example: current profile '5' with rows for 0 and 5 reads the row for
            // 5; with only a row for 0, that row is used. A null right is coalesced to 0, read as
            // false.
            final var cmd = "select coalesce(cast(insert_right as integer),0)" +
                            "from xcnf_view_cap_v c where view_name=? and profile_nr="
                            + "(select max(abs(profile_nr))from xcnf_view_cap cc where cc.view_name=c.view_name and profile_nr in(?,?))";
            // No matching row gives an empty Optional, which maps to false; SQL errors surface as
            // IllegalStateException.
            return SqlExecutor.selectOptionalValue(context, cmd, Boolean.class, viewName, "0", getAccessProfileFor(context)).orElse(Boolean.FALSE);
        } catch (final SQLException exc) {
            throw new IllegalStateException(exc);
        }
    }


    public static boolean isViewableAllowed(final ViewContext context, final String viewName) throws IllegalStateException {
        try {
            // Same profile resolution as isInsertAllowed, but reading the viewable column.
            final var cmd = "select coalesce(cast(viewable as integer),0)" +
                            "from xcnf_view_cap_v c where view_name=? and profile_nr=" +
                            "(select max(abs(profile_nr))from xcnf_view_cap cc where cc.view_name=c.view_name and profile_nr in(?,?))";
            return SqlExecutor.selectOptionalValue(context, cmd, Boolean.class, viewName, "0", getAccessProfileFor(context)).orElse(Boolean.FALSE);
        } catch (final SQLException exc) {
            throw new IllegalStateException(exc);
        }
    }


    public static int getAppIdFor(final ViewContext ctx) {
        final String appId = ctx.getInstance(XCNFProperties.class).getProperty("app");
        LOGGER.trace("Resolved app id for view context {}: {}", ctx, appId);
        // Integer.parseInt throws NumberFormatException if the 'app' property is missing or not
        // numeric.
        return Integer.parseInt(appId);
    }


    public static int getUserIdFor(final ViewContext ctx) {
        final String userId = ctx.getInstance(XCNFProperties.class).getProperty("userid");
        LOGGER.trace("Resolved user id for view context {}: {}", ctx, userId);
        // Throws NumberFormatException if 'userid' is missing or not numeric.
        return Integer.parseInt(userId);
    }


    public static String getUserNameFor(final ViewContext ctx) {
        return ctx.getInstance(XCNFProperties.class).getProperty("user");
    }


    public static String getUserPasswordFor(final ViewContext ctx) {
        return ctx.getInstance(XCNFProperties.class).getProperty("password");
    }


    public static void setAccessProfileFor(final ViewContext ctx, final String accessProfile) {
        // getAccessProfileFor yields '0' when unset, so currentProfile is never null; selecting
        // the profile that is already active does nothing and keeps the cache.
        final String currentProfile = getAccessProfileFor(ctx);
        if (!currentProfile.equals(accessProfile)) {
            ctx.getInstance(XCNFProperties.class).setProperty("user.access.id", accessProfile);
            // The expert level is looked up for the new profile before the cache is cleared, so
            // anything built afterwards sees both the new access id and its expert level.
            ctx.getInstance(XCNFProperties.class).setProperty("expertlevel", getExpertLevelForAccessProfil(ctx, accessProfile));
            // Clearing the ViewCache after both properties change means nothing cached under the
            // old profile is reused.
            ctx.getInstance(ViewCache.class).clear();

            // Eager view-model generation is repeated only when the global XCNFSettings flag asks
            // for it.
            if (XCNFSettings.getInstance().isRepeatEagerLoadingOnStartOnAccessProfileChange()) {
                ViewContextSupplier.executeEagerViewModelGenerationOnStart(ctx);
            }
        }
    }


    private static String getExpertLevelForAccessProfil(final ViewContext ctx, final String accessProfile) {
        try {
            // Looks up EXPERT_LEVEL for this user, app and profile number with the ACCESS profile
            // type; accessProfile must be numeric, otherwise Integer.valueOf throws
            // NumberFormatException.
            return SqlExecutor.selectSingleValue(ctx, "select EXPERT_LEVEL from XCNF_APP_USR_V where USR_ID=? and APP_ID=? and PROFILE_NR=? and TYPE=?", String.class,
                            getUserIdFor(ctx), getAppIdFor(ctx), Integer.valueOf(accessProfile), ProfileType.ACCESS.getType());
        } catch (final SQLException exc) {
            throw new IllegalStateException(exc);
        }
    }


    public static String getAccessProfileFor(final ViewContext ctx) {
        return ctx.getInstance(XCNFProperties.class).getProperty("user.access.id", "0"); // Default to '0'...
    }


    public static int getAccessProfileNrFor(final ViewContext ctx) {
        // Throws NumberFormatException if a non-numeric profile was stored.
        return Integer.parseInt(getAccessProfileFor(ctx));
    }


    public static boolean isAccessProfileAnyOf(final ViewContext ctx, final int... accessProfiles) {
        final Integer accessProfileString = Integer.valueOf(getAccessProfileNrFor(ctx));
        // Compares the numeric current profile with each argument; an empty argument list gives
        // false. Example: profile '3' with arguments 1 and 3 gives true.
        return IntStream.of(accessProfiles).mapToObj(Integer::valueOf).anyMatch(accessProfileString::equals);
    }


    public static String getDienststelleFor(final ViewContext ctx) {
        final String dienststelle = ctx.getInstance(XCNFProperties.class).getProperty("dst");
        LOGGER.trace("Resolved 'Dienststelle' name from view context {}: {}", ctx, dienststelle);
        return dienststelle;
    }


    public static int getDienststelleNrFor(final ViewContext ctx) {
        final String dienststelleId = ctx.getInstance(XCNFProperties.class).getProperty("dstid");
        LOGGER.trace("Resolved 'Dienststelle' name from view context {}: {}", ctx, dienststelleId);
        // parseInt throws NumberFormatException when 'dstid' is missing or not numeric.
        return Integer.parseInt(dienststelleId);
    }


    public static void setLayoutProfileFor(final ViewContext ctx, final String layoutProfileId) {
        final String currentLayoutProfile = getLayoutProfileFor(ctx);
        // Compared against the effective layout, which may come from the user layout; only a
        // changed value is stored and clears the ViewCache.
        if (!currentLayoutProfile.equals(layoutProfileId)) {
            ctx.getInstance(XCNFProperties.class).setProperty("layout", layoutProfileId);
            ctx.getInstance(ViewCache.class).clear();
        }
    }


    public static String getLayoutProfileFor(final ViewContext ctx) {
        final String layoutProfile = ctx.getInstance(XCNFProperties.class).getProperty("layout");
        // An explicit 'layout' property overrides the user layout profile, which itself defaults
        // to '0'. Example: 'layout' unset and 'user.layout.id' = '7' gives '7'.
        return layoutProfile == null ? getUserLayoutProfileFor(ctx) : layoutProfile;
    }


    public static int getLayoutProfileNrFor(final ViewContext ctx) {
        return Integer.parseInt(getLayoutProfileFor(ctx));
    }


    public static void setUserLayoutProfileFor(final ViewContext ctx, final String layoutProfileId) {
        // Compares against 'user.layout.id' only; when a 'layout' property is also set, the change
        // is stored and the cache cleared, but getLayoutProfileFor keeps returning 'layout'.
        if (!getUserLayoutProfileFor(ctx).equals(layoutProfileId)) {
            ctx.getInstance(XCNFProperties.class).setProperty("user.layout.id", layoutProfileId);
            ctx.getInstance(ViewCache.class).clear();
        }
    }


    public static String getUserLayoutProfileFor(final ViewContext ctx) {
        return ctx.getInstance(XCNFProperties.class).getProperty("user.layout.id", "0"); // Default to '0'...
    }


    public static Integer getUserLayoutProfileNrFor(final ViewContext ctx) {
        // Same default as getUserLayoutProfileFor, returned as a boxed number.
        return Integer.valueOf(ctx.getInstance(XCNFProperties.class).getProperty("user.layout.id", "0")); // Default to '0'...
    }


    public static void setSuperUser(final ViewContext ctx, final boolean isSuperUser) {
        ctx.getInstance(XCNFProperties.class).setProperty("superuser", String.valueOf(isSuperUser));
    }


    public static boolean isSuperUser(final ViewContext ctx) {
        final String superUser = ctx.getInstance(XCNFProperties.class).getProperty("superuser");
        // An unset property or any text other than 'true' (ignoring case) gives false.
        return superUser != null && Boolean.parseBoolean(superUser);
    }


    public static int getExpertLevelFor(final ViewContext ctx) {
        final String expertLevel = ctx.getInstance(XCNFProperties.class).getProperty("expertlevel");
        // Without a stored value, which setAccessProfileFor writes on a profile change, the
        // DEFAULT level's bit mask is returned.
        return expertLevel == null ? ExpertLevel.Level.DEFAULT.getBitMask() : Integer.parseInt(expertLevel);
    }


    public static String expandProperty(final ViewContext ctx, final String value) {
        // Substitutes property references in value, using the context's XCNFProperties as the
        // source.
        return PropertyUtils.replaceProperties(value, ctx.getInstance(XCNFProperties.class));
    }


    public static <K, V> Keylist<K, V> getKeylist(final ViewContext ctx, final String keylistName) throws NoSuchElementException {
        return ctx.getInstance(KeylistManager.class).getKeylist(keylistName);
    }


    public static String getVariableValueFor(final ViewContext ctx, final String variableName) {
        return ctx.getInstance(VariableManager.class).getValue(variableName);
    }


    public static ViewGeneratorFactory getViewGeneratorFactory(final ViewContext ctx) {
        return ctx.getInstance(ViewGeneratorFactoryReference.class).get();
    }


    public static void setViewGeneratorFactory(final ViewContext ctx, final ViewGeneratorFactory viewGeneratorFactory) {
        // requireNonNull rejects null before the reference changes; the previous factory returned
        // by getAndSet is discarded.
        ctx.getInstance(ViewGeneratorFactoryReference.class).getAndSet(Objects.requireNonNull(viewGeneratorFactory));
    }


    /**
     * Runs applyInTransaction between begin and commit on the context's data source, rolls back on
     * any exception, and lets subclasses post-process the result or replace the exception that is
     * thrown.
     */
    public static abstract class TransactionalFunction<T, R> implements FunctionThatThrows<T, R, Exception> {

        private final ViewContext viewContext;


        protected TransactionalFunction(final ViewContext viewContext) {
            this.viewContext = viewContext;
        }


        public final ViewContext getViewContext() {
            return viewContext;
        }


        @Override
        public final R apply(final T input) {
            // Final, so subclasses cannot bypass the transaction handling in applyThrows through
            // apply.
            return FunctionThatThrows.super.apply(input);
        }


        @Override
        public final R applyThrows(final T input) throws Exception {
            final XCNFDataSource xcnfDataSource = viewContext.getDataSource();
            // If a transaction is already open, none is started and a warning is logged, yet
            // commit or rollback below is still called on the data source.
            if (xcnfDataSource.hasTransaction()) {
                LOGGER.warn("Potential unsupported nested transaction encountered.");
            } else {
                xcnfDataSource.beginTransaction();
            }

            try {
                R result = applyInTransaction(input);
                // Commit happens before applyOnSuccess; an exception from applyOnSuccess is still
                // caught below, so rollback is then called after a commit.
                xcnfDataSource.commit();

                return applyOnSuccess(input, result);

            } catch (final Exception exc) {
                try {
                    // A failed rollback is attached to the original exception as suppressed, so
                    // the first cause stays the one thrown.
                    xcnfDataSource.rollback();
                } catch (final TransactionException rollbackFailure) {
                    /*-
                     * Recommended actions:
                     *      - Abort processing
                     *      - Attach <code>rollbackFailure</code> to <code>exc</code>
                     *      - Rethrow
                     */
                    exc.addSuppressed(rollbackFailure);
                }

                // applyOnFailure decides what is thrown; by default it is the original exception,
                // now carrying any suppressed rollback failure.
                throw applyOnFailure(input, exc);
            }
        }


        /**
         * Work run inside the transaction; any exception it throws triggers rollback.
         */
        public abstract R applyInTransaction(final T input) throws Exception;


        public R applyOnSuccess(final T input, final R result) {
            // Nothing to do...
            return result;
        }


        public Exception applyOnFailure(final T input, final Exception failure) {
            // Nothing := rethrow <code>failure</code>
            return failure;
        }
    }


    public static <R> R applyInTransaction(final ViewContext ctx, final TransactionalTask<R> transactionalTask) throws Exception {
        try {
            // The task ignores its input, so null is passed for Void.
            return newTransactionalFunctionOf(ctx, transactionalTask).applyThrows(null);
        } catch (final UncheckedFunctionException uncheckedFunctionException) {
            // An UncheckedFunctionException reaching here is unwrapped, and its cause is rethrown
            // after a cast to Exception.
            LOGGER.debug("unwrap", uncheckedFunctionException);
            throw (Exception) uncheckedFunctionException.getCause();
        }
    }


    /**
     * Redeclares applyThrows to fix the input type to ViewContext, so lambdas can be passed to
     * applyInTransaction.
     */
    public interface TransactionalTask<R> extends xcnf.core.util.FunctionThatThrows<ViewContext, R, Exception> {
        @Override
        R applyThrows(ViewContext viewContext) throws Exception;
    }


    public static <R> TransactionalFunction<Void, R> newTransactionalFunctionOf(final ViewContext ctx, final TransactionalTask<R> transactionalTask) {
        return new TransactionalFunction<>(ctx) {
            @Override
            public R applyInTransaction(final Void input) {
                // Uses the task's apply, not applyThrows, and passes the ctx captured when the
                // function was created.
                return transactionalTask.apply(ctx);
            };
        };
    }


    /**
     * Like TransactionalTask, but also receives a Cancellable, which arrives as the
     * TransactionalFunction's input.
     */
    public interface CancellableTransactionalTask<R> extends BiFunctionThatThrows<ViewContext, Cancellable, R, Exception> {
        @Override
        R applyThrows(ViewContext viewContext, Cancellable cancellable) throws Exception;
    }


    public static <R> TransactionalFunction<Cancellable, R> newCancellableTransactionalFunctionOf(final ViewContext ctx, final CancellableTransactionalTask<R> transactionalTask) {
        return new TransactionalFunction<>(ctx) {
            @Override
            public R applyInTransaction(final Cancellable cancellable) {
                // The Cancellable given to apply or applyThrows is forwarded to the task together
                // with the captured ctx.
                return transactionalTask.apply(ctx, cancellable);
            };
        };
    }

}
