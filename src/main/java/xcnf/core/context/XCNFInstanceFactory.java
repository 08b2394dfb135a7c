package xcnf.core.context;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.scripting.XcnfScriptFactory;
import xcnf.core.util.ClassLoaderUtils;

/**
 * Main factory to instantiate classes.
 * <p>
 * <em>Note:</em>
 * Can instantiate scripted instances if a {@link XCNFDataSource} is specified.
 * </p>
 */
public final class XCNFInstanceFactory implements ViewContextObject {

	private static final Logger logger = LoggerFactory.getLogger(XCNFInstanceFactory.class);

	private final Optional<XcnfScriptFactory> optionalScriptFactory;

	/**
	 * @param dataSource optional instance of the data source.
	 */
	XCNFInstanceFactory(final XCNFDataSource dataSource) {
		// A null data source gives a factory that never falls back to scripts.
		this.optionalScriptFactory = dataSource == null
				? Optional.empty()
				: Optional.of(new XcnfScriptFactory(dataSource));
	}

	/**
	 * Delegates to {@link ClassLoaderUtils#newInstanceOf(Class, String, Class, Object...)};
	 * if the class is not found and a script factory is available, a scripted
	 * instance named {@code className} is created instead.
	 *
	 * @param genesisClassLoaderClass from which class loader to start
	 * @param className class or script to instantiate
	 * @param designatedClassType designated class type of the instantiated class
	 * @param constructorParameters optional additional initializing parameters used
	 *        only for non-scripted instances
	 * @return class instance
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @see ClassLoaderUtils#newInstanceOf(Class, String, Class, Object...)
	 */
	public <T> T newInstanceOf(
			final Class<?> genesisClassLoaderClass,
			final String className,
			final Class<T> designatedClassType,
			final Object... constructorParameters)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		try {
			return ClassLoaderUtils.newInstanceOf(genesisClassLoaderClass, className, designatedClassType, constructorParameters);
		} catch (ClassNotFoundException classNotFound) {
			// do we have an option to provide an scripted instance having the same name?
			if (!this.optionalScriptFactory.isPresent()) {
				throw classNotFound;
			}
			// It's potentially scripted. Ignore constructorParameters.
			if (constructorParameters.length > 0) {
				logger.warn("About to ignore specified constructor parameters for class '{}' for potentially scripted instance.", className);
			}
			return this.optionalScriptFactory.get().newInstanceOf(className, designatedClassType);
		}
	}
}
