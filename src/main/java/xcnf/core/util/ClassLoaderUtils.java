package xcnf.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import com.google.common.primitives.Primitives;

import xcnf.core.app.XCNFSettings;

/**
 * Loads and instantiates the classes that the configuration names.
 */
public final class ClassLoaderUtils {

	/**
	 * Former class names still found in stored configurations, mapped to the current names
	 * (resource legacy-class-names.properties beside this class).
	 */
	private static final Properties LEGACY_CLASS_NAMES = loadLegacyClassNames();

	private ClassLoaderUtils() {
	}

	private static Properties loadLegacyClassNames() {
		Properties names = new Properties();
		try (InputStream in = ClassLoaderUtils.class.getResourceAsStream("legacy-class-names.properties")) {
			// Without the resource the map stays empty, and no name is mapped.
			if (in != null) {
				names.load(in);
			}
		} catch (IOException exc) {
			// A read failure here fails the initialisation of ClassLoaderUtils itself.
			throw new UncheckedIOException(exc);
		}
		return names;
	}

	/**
	 * The current name of a class that a configuration names, trimmed; a former name is mapped
	 * while the settings enable the mapping of renamed classes. Null stays null.
	 */
	public static String mapLegacyClassNameToDesiredClassName(String className) {
		if (className == null) {
			return null;
		}
		String name = className.trim();
		// Until the settings are configured nothing is mapped, so early loads use the names as
		// written.
		boolean mappingEnabled = XCNFSettings.isConfigured() && XCNFSettings.getInstance().isLegacyClassNameMappingEnabled();
		// A name without an entry stays as it is.
		return mappingEnabled ? LEGACY_CLASS_NAMES.getProperty(name, name) : name;
	}

	/**
	 * Creates an instance of the class through the class loader of
	 * <code>genesisClassLoaderClass</code>, using the public constructor that takes the given
	 * parameters.
	 *
	 * @throws ClassNotFoundException the class cannot be loaded
	 * @throws InstantiationException the class is no <code>designatedClassType</code>, has no such
	 *                                constructor, or the constructor failed (the cause)
	 * @throws IllegalAccessException the constructor is not accessible
	 */
	public static <T> T newInstanceOf(Class<?> genesisClassLoaderClass, String className, Class<T> designatedClassType,
			Object... constructorParameters)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// classes of the boot class loader (e.g. Object) have no loader of their own: use this one
		ClassLoader loader = genesisClassLoaderClass.getClassLoader();
		// The class is initialised (true), so its static initialisers run before an instance is
		// made.
		Class<?> type = Class.forName(mapLegacyClassNameToDesiredClassName(className), true,
				loader == null ? ClassLoaderUtils.class.getClassLoader() : loader);
		// The type is checked before any constructor runs, so a class of the wrong type is never
		// instantiated.
		if (!designatedClassType.isAssignableFrom(type)) {
			throw new InstantiationException(type.getName() + " is no " + designatedClassType.getName());
		}
		// The first public constructor that accepts the arguments is used. getConstructors returns
		// them in no fixed order, so which of several fitting constructors is chosen is not
		// determined.
		for (Constructor<?> constructor : type.getConstructors()) {
			if (accepts(constructor.getParameterTypes(), constructorParameters)) {
				try {
					return designatedClassType.cast(constructor.newInstance(constructorParameters));
				} catch (InvocationTargetException failed) {
					InstantiationException exc = new InstantiationException("constructor of " + type.getName() + " failed");
					// The constructor's own failure becomes the cause, not the reflective wrapper
					// around it.
					exc.initCause(failed.getCause());
					throw exc;
				}
			}
		}
		throw new InstantiationException(type.getName() + " has no public constructor for the "
				+ constructorParameters.length + " parameter(s)");
	}

	private static boolean accepts(Class<?>[] parameterTypes, Object[] arguments) {
		if (parameterTypes.length != arguments.length) {
			return false;
		}
		for (int i = 0; i < arguments.length; i++) {
			// Primitive parameter types are compared through their wrapper, since arguments arrive
			// boxed; an Integer fits an int parameter.
			Class<?> parameterType = Primitives.wrap(parameterTypes[i]);
			// A null argument fits any reference parameter but no primitive one.
			if (arguments[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(arguments[i])) {
				return false;
			}
		}
		return true;
	}
}
