package xcnf.core.scripting;

import groovy.lang.GroovyClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.control.CompilationFailedException;
import org.springframework.jdbc.core.JdbcTemplate;

import xcnf.core.context.XCNFDataSource;

/**
 * Creates instances of classes written in Groovy and stored in table XCNF_SCRIPT under their class name, e.g. a
 * column checker that is no class of the program. Each script is compiled once.
 */
public final class XcnfScriptFactory {

	private static final String SCRIPT_QUERY = "select SCRIPT from XCNF_SCRIPT where SCRIPT_NAME=?";

	private final XCNFDataSource dataSource;
	/**
	 * One loader for all scripts, with the program's loader as parent, so scripts can use the
	 * program's classes.
	 */
	private final GroovyClassLoader classLoader = new GroovyClassLoader(XcnfScriptFactory.class.getClassLoader());
	/**
	 * Compiled classes by script name. A script changed in the table is not compiled again while
	 * this factory lives.
	 */
	private final Map<String, Class<?>> scriptClasses = new ConcurrentHashMap<>();

	public XcnfScriptFactory(final XCNFDataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return a new instance of the scripted class {@code className}, made by its constructor without parameters
	 * @throws ClassNotFoundException if there is no script of that name, or it does not compile
	 * @throws InstantiationException if the class can't be instantiated or is no {@code designatedClassType}
	 */
	public <T> T newInstanceOf(final String className, final Class<T> designatedClassType)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		final Class<?> scriptClass = scriptClasses.containsKey(className) ? scriptClasses.get(className) : compile(className);
		// The type is checked before instantiating, so a script of the wrong type throws without
		// running its constructor.
		if (!designatedClassType.isAssignableFrom(scriptClass)) {
			throw new InstantiationException("script " + className + " is no " + designatedClassType.getName());
		}
		try {
			return designatedClassType.cast(scriptClass.getDeclaredConstructor().newInstance());
		} catch (final InvocationTargetException | NoSuchMethodException failure) {
			final InstantiationException exception = new InstantiationException("can't instantiate script " + className);
			exception.initCause(failure);
			throw exception;
		}
	}

	private Class<?> compile(final String className) throws ClassNotFoundException {
		// If the name occurs more than once, only the first row is used.
		final List<String> scripts = new JdbcTemplate(dataSource).queryForList(SCRIPT_QUERY, String.class, className);
		if (scripts.isEmpty()) {
			throw new ClassNotFoundException(className);
		}
		try {
			// Dots in the name become underscores in the file name: a.b.C compiles as
			// a_b_C.groovy.
			final Class<?> scriptClass = classLoader.parseClass(scripts.get(0), className.replace('.', '_') + ".groovy");
			scriptClasses.put(className, scriptClass);
			return scriptClass;
		} catch (final CompilationFailedException failure) {
			// A failed compile is not cached, so the next call compiles again.
			throw new ClassNotFoundException(className, failure);
		}
	}
}
