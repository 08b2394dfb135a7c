/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Loads, creates and configures the classes named in configurations.
 */
final class Instances {

	private static final Gson GSON = new Gson();
	private static final Map<String, List<Class<?>>> CLASSES_BY_ROOT = new ConcurrentHashMap<>();

	private Instances() {
	}

	/**
	 * Loads through the edit context where it is a ConfigurableFactory (which may map old names).
	 */
	static Class<?> loadClass(Object edtCtx, String name) throws ConfigurationException {
		try {
			return edtCtx instanceof ConfigurableFactory factory ? factory.loadClass(name) : Class.forName(name);
		} catch (ClassNotFoundException | LinkageError exc) {
			throw new ConfigurationException("Class not found: " + name, exc);
		}
	}

	/**
	 * Creates an instance of cls: through its {@link ConfigurableConstructor} if it has one, else
	 * through the edit context where that is a ConfigurableFactory, else through its no-argument
	 * constructor; a Configurable instance is then configured with config.
	 */
	static Object create(Class<?> cls, JsonElement config, Object context, Object edtCtx) throws ConfigurationException {
		Constructor<?> annotated = null;
		for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
			if (constructor.isAnnotationPresent(ConfigurableConstructor.class)) {
				annotated = constructor;
			}
		}
		if (annotated == null && edtCtx instanceof ConfigurableFactory factory) {
			return factory.instantiate(cls.getName(), config, context, edtCtx);
		}
		try {
			Object instance;
			if (annotated != null) {
				annotated.setAccessible(true);
				instance = annotated.newInstance(arguments(annotated, config, context, edtCtx));
			} else {
				Constructor<?> constructor = cls.getDeclaredConstructor();
				constructor.setAccessible(true);
				instance = constructor.newInstance();
			}
			if (instance instanceof Configurable<?, ?> configurable) {
				configure(configurable, config, context, edtCtx);
			} else if (config != null && config.isJsonObject()) {
				// the annotated fields of a class that is no Configurable are set as well
				EditorMap<Object> fields = AnnotatedEditors.editorFor(instance, context, edtCtx);
				fields.setConfig(config);
				AnnotatedEditors.applyTo(instance, fields);
			}
			return instance;
		} catch (InvocationTargetException exc) {
			throw new ConfigurationException("Can't instantiate " + cls.getName(), exc.getCause());
		} catch (ReflectiveOperationException exc) {
			throw new ConfigurationException("Can't instantiate " + cls.getName(), exc);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void configure(Configurable configurable, JsonElement config, Object context, Object edtCtx) throws ConfigurationException {
		configurable.configure(config, context, edtCtx, null);
	}

	private static Object[] arguments(Constructor<?> constructor, JsonElement config, Object context, Object edtCtx) throws ConfigurationException {
		JsonObject object = config != null && config.isJsonObject() ? config.getAsJsonObject() : new JsonObject();
		Parameter[] parameters = constructor.getParameters();
		Object[] arguments = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			ConfigurableParameter annotation = parameters[i].getAnnotation(ConfigurableParameter.class);
			if (annotation == null) {
				throw new ConfigurationException("Parameter " + i + " of " + constructor + " has no @ConfigurableParameter.");
			}
			arguments[i] = switch (annotation.type()) {
				case RUNTIME_CONTEXT -> context;
				case EDIT_CONTEXT -> edtCtx;
				case JSON_FIELD -> valueOf(parameters[i].getType(), object.get(annotation.jsonField()), context, edtCtx);
			};
		}
		return arguments;
	}

	/**
	 * Plain values are read with gson; any other type is read as {"className", "classConfig"}.
	 */
	@SuppressWarnings("unchecked")
	private static Object valueOf(Class<?> type, JsonElement json, Object context, Object edtCtx) throws ConfigurationException {
		if (json == null || json.isJsonNull()) {
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
		if (type == String.class) {
			return json.isJsonPrimitive() ? json.getAsString() : json.toString();
		}
		if (type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == Boolean.class || type == Character.class) {
			return GSON.fromJson(json, type);
		}
		EditorSubclass<Object, Object, Object> editor = new EditorSubclass<>(context, edtCtx, (Class<Object>) type, "", "");
		editor.setConfig(json);
		return editor.getValue();
	}

	/**
	 * The configuration of a Configurable instance as its own editor gives it; JSON null if there is
	 * none.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static JsonElement configOf(Object value, Object context, Object edtCtx) {
		if (value instanceof Configurable configurable) {
			try {
				return configurable.getConfigEditor(context, edtCtx).getConfig();
			} catch (RuntimeException exc) {
				return JsonNull.INSTANCE;
			}
		}
		return JsonNull.INSTANCE;
	}

	/**
	 * The editor that an instance of cls gives for its configuration, set to config; null if cls is
	 * not Configurable or can't be created here.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static ConfigEditor<?> configEditorFor(Class<?> cls, JsonElement config, Object context, Object edtCtx) {
		try {
			if (create(cls, config, context, edtCtx) instanceof Configurable configurable) {
				ConfigEditor<?> editor = configurable.getConfigEditor(context, edtCtx);
				editor.setConfig(config);
				return editor;
			}
		} catch (ConfigurationException | RuntimeException exc) {
			// No structured editor then; the caller falls back to the JSON text.
		}
		return null;
	}

	/**
	 * Names of the public concrete classes on the class path, in the top package of type, that
	 * extend type, carry one of allow (if any) and none of deny.
	 */
	static List<String> subclassesOf(Class<?> type, List<Class<? extends Annotation>> allow, List<Class<? extends Annotation>> deny) {
		String root = type.getPackageName().split("\\.")[0];
		List<String> names = new ArrayList<>();
		for (Class<?> candidate : CLASSES_BY_ROOT.computeIfAbsent(root, Instances::classesUnder)) {
			if (type.isAssignableFrom(candidate)
					&& !candidate.isInterface()
					&& !Modifier.isAbstract(candidate.getModifiers())
					&& Modifier.isPublic(candidate.getModifiers())
					&& (allow.isEmpty() || allow.stream().anyMatch(candidate::isAnnotationPresent))
					&& deny.stream().noneMatch(candidate::isAnnotationPresent)) {
				names.add(candidate.getName());
			}
		}
		return names;
	}

	private static List<Class<?>> classesUnder(String root) {
		TreeSet<String> classNames = new TreeSet<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path path = Path.of(entry);
			try {
				if (Files.isDirectory(path.resolve(root))) {
					try (Stream<Path> files = Files.walk(path.resolve(root))) {
						files.map(file -> path.relativize(file).toString().replace(File.separatorChar, '/'))
								.forEach(name -> addClassName(classNames, name));
					}
				} else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
					try (JarFile jar = new JarFile(path.toFile())) {
						for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
							String name = entries.nextElement().getName();
							if (name.startsWith(root + "/")) {
								addClassName(classNames, name);
							}
						}
					}
				}
			} catch (IOException exc) {
				// An unreadable class path entry offers no classes.
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : classNames) {
			try {
				classes.add(Class.forName(name, false, Instances.class.getClassLoader()));
			} catch (ClassNotFoundException | LinkageError exc) {
				// Not loadable here, so not offered.
			}
		}
		return classes;
	}

	private static void addClassName(TreeSet<String> classNames, String fileName) {
		// Anonymous and local classes (Outer$1...) can't be configured by name.
		if (fileName.endsWith(".class") && !fileName.matches(".*\\$\\d.*") && !fileName.endsWith("module-info.class")) {
			classNames.add(fileName.substring(0, fileName.length() - ".class".length()).replace('/', '.'));
		}
	}
}
