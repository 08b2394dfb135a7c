/*
 * Combines a pooled JDBC data source, a Spring transaction manager and a per-instance ViewContext
 * that acts as a registry of shared services. The constructor registers XCNFProperties and this
 * object under both data source types. initialize() then authenticates through
 * XCNFDataSourceHelper.checkLogin, and postLogin() registers the Login and the managers built from
 * it. Each thread keeps at most one pending transaction, which beginTransaction() opens and
 * commit(), rollback() or destroy() end. Committing or rolling back a status also reloads or
 * clears dirty keylists, so KeylistManager must already be registered by postLogin().
 */
package xcnf.core.context;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NamedThreadLocal;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import xcnf.authentication.generated.UserLogin;
import xcnf.authentication.generated.XcnfDataSourceConfiguration;
import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.KeylistManager;
import xcnf.core.keylist.KeylistManagerBuilder;
import xcnf.core.util.Loggers;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.generator.ViewCacheBuilder;

public final class XCNFDataSource extends DataSource implements PlatformTransactionManager, XCNFContentDataSource {

	private static final Logger logger = LoggerFactory.getLogger(XCNFDataSource.class);

	@SuppressWarnings("javadoc")
	public static enum DatabaseProduct {
		UNKNOWN, ORACLE, H2, POSTGRESQL;
	}

	@SuppressWarnings("javadoc")
	public static final String H2_DATABASE_PRODUCT_NAME = "H2";
	@SuppressWarnings("javadoc")
	public static final String ORACLE_DATABASE_PRODUCT_NAME = "Oracle";
	@SuppressWarnings("javadoc")
	public static final String POSTGRESQL_DATABASE_PRODUCT_NAME = "PostgreSQL";
	/**
	 * Memoized, so the first call opens one pooled connection and every later call returns that
	 * same result. If the SQLException path is taken, the empty result is cached too and the name
	 * is never queried again.
	 */
	private final Supplier<Optional<String>> databaseProductNameSupplier = Suppliers
			.memoize(() -> {
				try (Connection conn = getViewContext().getDataSource().getConnection()) {
					return Optional.of(conn.getMetaData().getDatabaseProductName());
				} catch (SQLException masked) {
					Loggers.logMaskedThrowable(logger, masked);
					return Optional.empty();
				}
			});

	/**
	 * @return the database product name as reported by the JDBC driver.
	 */
	public final Optional<String> getDatabaseProductName() {
		return this.databaseProductNameSupplier.get();
	}

	/**
	 * @return the database product
	 */
	public final DatabaseProduct getDatabaseProduct() {
		// The match is exact and case-sensitive. For example, "PostgreSQL" yields POSTGRESQL,
		// while "postgresql", any unlisted name or an empty name yields UNKNOWN.
		return getDatabaseProductName()
				.map(productName -> {
					DatabaseProduct product;
					switch (productName) {
						case ORACLE_DATABASE_PRODUCT_NAME:
							product = DatabaseProduct.ORACLE;
							break;
						case H2_DATABASE_PRODUCT_NAME:
							product = DatabaseProduct.H2;
							break;
						case POSTGRESQL_DATABASE_PRODUCT_NAME:
							product = DatabaseProduct.POSTGRESQL;
							break;
						default:
							product = DatabaseProduct.UNKNOWN;
							break;
					}
					return product;
				})
				.orElse(DatabaseProduct.UNKNOWN);
	}

	/**
	 * The pending transaction of the current thread.
	 */
	private final transient ThreadLocal<TransactionStatus> threadLocalTxStatus = new NamedThreadLocal<>(
			"Transactional resources");

	/**
	 * Wraps this same pool, so every TransactionStatus handled by the public transaction methods
	 * comes from this manager.
	 */
	private final PlatformTransactionManager txm;

	private final SimpleViewContext ctx;

	/**
	 * XCNFProperties is registered before any login because checkLogin writes the adopted user
	 * settings into it through getViewContext().
	 */
	private XCNFDataSource(String contextName, PoolConfiguration poolProperties) {
		super(poolProperties);

		this.ctx = SimpleViewContext.of(contextName, this);
		this.ctx.register(XCNFProperties.class, XCNFProperties.of());

		this.txm = new DataSourceTransactionManager(this);

		this.ctx.register(XCNFDataSource.class, this);
		this.ctx.register(XCNFContentDataSource.class, this);
	}

	static XCNFDataSource of(String contextName, PoolConfiguration poolProperties) {
		return new XCNFDataSource(contextName, poolProperties);
	}

	final ViewContext getViewContext() {
		return this.ctx;
	}

	/**
	 * Initialize this data source with authentication credentials found in
	 * {@code configuration} for user properties found in {@code properties}.
	 *
	 * @param properties
	 * @param configuration
	 * @return this
	 * @throws XCNFDataSourceException
	 */
	XCNFDataSource initialize(
			final Map<String, Object> properties,
			final XcnfDataSourceConfiguration configuration)
			throws XCNFDataSourceException {
		logger.debug("initialize...");

		try {
			// The property must hold an Integer. A missing value fails on unboxing and another
			// type fails the cast, and neither is wrapped, because the catch below handles only
			// DataAccessException.
			final int appId = (Integer) properties.get("xcnf.application");
			final UserLogin appUser = configuration.getAppUser();
			// An absent profile stays null rather than becoming the string "null", so checkLogin
			// then accepts every profile of type 1 or 2.
			final String accessProfile = Objects.toString(properties.get("xcnf.access.profile"), null);
			final Optional<Login> optionalLogin =
					XCNFDataSourceHelper.checkLogin(this, appId, appUser.getUserName(), appUser.getPassword(), accessProfile);

			// checkLogin also returns empty when no JDBC connection can be obtained, so that case
			// is reported as a denied login as well.
			if (optionalLogin.isEmpty()) {
				throw new XCNFDataSourceAuthenticationException("Login denied!");
			}
			postLogin(optionalLogin.get());

			logger.debug("...initialized");
			return this;
		} catch (final DataAccessException failure) {
			throw new XCNFDataSourceException("Login Failed!", failure);
		}
	}

	/**
	 * Login is registered first, ahead of the managers that are built from this context. The
	 * AppPropertyManager is refreshed before it becomes visible in the context. This method is
	 * also reachable without initialize(), given a Login from elsewhere.
	 */
	ViewContext postLogin(Login login) {
		this.ctx.register(Login.class, login);
		final ViewCache viewCache = ViewCacheBuilder.builder()
			.viewContext(this.ctx)
			.enable(XCNFSettings.getInstance().isViewCacheEnabled())
			.build();
		this.ctx.register(ViewCache.class, viewCache);
		final VariableManager variableManager = VariableManagerBuilder.builder(this.ctx)
			.build();
		this.ctx.register(VariableManager.class, variableManager);
		final KeylistManager keylistManager = KeylistManagerBuilder.builder(this.ctx)
			.build();
		this.ctx.register(KeylistManager.class, keylistManager);
		final AppPropertyManager appPropertyManager = AppPropertyManager.newAppPropertyManager(this.ctx);
		appPropertyManager.refresh();
		this.ctx.register(AppPropertyManager.class, appPropertyManager);
		return this.ctx;
	}

	/**
	 * Equivalent to {@code txm.getTransaction(definition)}.
	 *
	 * @see PlatformTransactionManager#getTransaction(TransactionDefinition)
	 */
	@Override
	public final TransactionStatus getTransaction(
			final TransactionDefinition definition)
			throws TransactionException {
		return this.txm.getTransaction(definition);
	}

	/**
	 * Delegates to {@code txm.commit(status)} and reloads dirty keylists.
	 *
	 * @see PlatformTransactionManager#commit(TransactionStatus)
	 */
	@Override
	public void commit(final TransactionStatus status)
			throws TransactionException {
		// Keylists are reloaded only after txm.commit returns normally; if the commit throws, the
		// reload is skipped.
		this.txm.commit(status);
		this.getViewContext().getInstance(KeylistManager.class).reloadDirtyKeylists();
	}

	/**
	 * Delegates to {@code txm.rollback(status)} and clears dirty keylists.
	 *
	 * @see PlatformTransactionManager#rollback(TransactionStatus)
	 */
	@Override
	public void rollback(final TransactionStatus status)
			throws TransactionException {
		this.txm.rollback(status);
		// After a rollback, dirty keylists are discarded rather than reloaded, since their changes
		// were not committed.
		this.getViewContext().getInstance(KeylistManager.class).clearDirtyKeylists();
	}

	/**
	 * Will return {@code true} when a transaction is active.
	 *
	 * @return {@code true} when a transaction is active
	 */
	public final boolean hasTransaction() {
		// Reads only the calling thread's slot, so a transaction begun on another thread is not
		// seen here.
		return this.threadLocalTxStatus.get() != null;
	}

	/**
	 * Begin a new transaction unless one is already active.
	 */
	public final void beginTransaction() {
		// A repeated call on the same thread is a no-op and keeps the first status, so only one
		// commit() or rollback() is needed to end it.
		if (!hasTransaction()) {
			this.threadLocalTxStatus.set(getTransaction(newTransactionDefinition()));

			if (logger.isTraceEnabled()) {
				logger.trace("Begun new transaction: {}", this.threadLocalTxStatus.get());
			}
		}
	}

	private static TransactionDefinition newTransactionDefinition() {
		final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("XCNFDataSourceTx");
		// PROPAGATION_REQUIRED makes getTransaction join a Spring transaction already bound to
		// this data source on the thread instead of starting a separate one.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		return def;
	}

	/**
	 * Commit the pending transaction, if any.
	 *
	 * <p>
	 * See {@link #commit(TransactionStatus)}.
	 * </p>
	 *
	 * @throws TransactionException
	 *             if cannot {@link #commit()} transaction
	 */
	public void commit() throws TransactionException {
		final TransactionStatus pendingTransaction = this.threadLocalTxStatus.get();

		if (pendingTransaction == null) {
			// Unlike rollback(), a missing transaction here is logged as a warning before
			// returning.
			logger.warn("Missing transaction to commit.");
			return;
		}

		// The thread-local is kept only while the transaction is not completed, so a later
		// rollback() can still end the transaction.
		try {
			commit(pendingTransaction);
		} finally {
			if (pendingTransaction.isCompleted()) {
				this.threadLocalTxStatus.remove();
			}
		}
	}

	/**
	 * Rollback the pending transaction, if any.
	 *
	 * <p>
	 * See {@link #rollback(TransactionStatus)}.
	 * </p>
	 *
	 * @throws TransactionException
	 *             if cannot {@link #rollback()} transaction
	 */
	public void rollback() throws TransactionException {
		final TransactionStatus pendingTransaction = this.threadLocalTxStatus.get();

		if (pendingTransaction == null) {
			logger.debug("Missing transaction to rollback.");
			return;
		}

		try {
			rollback(pendingTransaction);
		} finally {
			// The slot is cleared even when the rollback throws, so the next beginTransaction() on
			// this thread always starts a new transaction.
			this.threadLocalTxStatus.remove();
		}
	}

	/**
	 * {@link #rollback()} and close any connection opened by this transaction.
	 *
	 * <p>
	 * See {@link #rollback()} and
	 * {@link DataSourceUtils#getConnection(javax.sql.DataSource)}.
	 * </p>
	 *
	 * @throws SQLException
	 * @throws CannotGetJdbcConnectionException
	 */
	final void destroy() throws CannotGetJdbcConnectionException, SQLException {
		final TransactionStatus pendingTransaction = this.threadLocalTxStatus.get();

		if (pendingTransaction == null) {
			return;
		}

		// DataSourceUtils returns the connection bound to the current transaction when there is
		// one. The try-with-resources closes it once the rollback has run.
		try (final Connection txConnectionToClose = DataSourceUtils.getConnection(this)) {
			rollback(pendingTransaction);
		} finally {
			this.threadLocalTxStatus.remove();
		}
	}

	@Override
	public String toString() {
		// Adds the pool's own toString() as "super", so the output shows the pool configuration.
		return MoreObjects.toStringHelper(this)
				.add("super", super.toString())
				.toString();
	}
}
