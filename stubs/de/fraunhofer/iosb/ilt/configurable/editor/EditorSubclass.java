/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Editor of an instance of any class that extends a given type. Its JSON is
 * {"className": name, "classConfig": the configuration of that class}.
 *
 * @param <C> the runtime context handed to the instance
 * @param <D> the edit context handed to the instance
 * @param <T> the type the class must extend
 */
public class EditorSubclass<C, D, T> extends EditorDefault<T> {

	private static final String CLASS_NAME = "className";
	private static final String CLASS_CONFIG = "classConfig";

	private C context;
	private D edtCtx;
	private Class<? extends T> iface;
	private boolean shortenClassNames = true;
	private List<Class<? extends Annotation>> allowList = List.of();
	private List<Class<? extends Annotation>> denyList = List.of();
	private boolean restrictedClasses = true;
	private String jsonName;
	private JsonElement classConfig = JsonNull.INSTANCE;
	private T built;
	private JPanel panel;
	private JComboBox<String> chooser;
	private ConfigEditor<?> classEditor;
	private Component classComponent;

	public EditorSubclass() {
	}

	public EditorSubclass(C context, D edtCtx, Class<? extends T> iface, String label, String description) {
		super(label, description);
		this.context = context;
		this.edtCtx = edtCtx;
		this.iface = iface;
	}

	@Override
	@SuppressWarnings("unchecked")
	void setContexts(Object context, Object edtCtx) {
		this.context = (C) context;
		this.edtCtx = (D) edtCtx;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initFor(Field field) {
		EdOptsSubclass opts = field.getAnnotation(EdOptsSubclass.class);
		if (opts != null) {
			iface = (Class<T>) opts.iface();
			shortenClassNames = opts.shortenClassNames();
		}
	}

	/**
	 * Only classes with one of these annotations are offered (none: all).
	 */
	public void setAllowList(List<Class<? extends Annotation>> allowList) {
		this.allowList = allowList;
	}

	/**
	 * Classes with one of these annotations are not offered.
	 */
	public void setDenyList(List<Class<? extends Annotation>> denyList) {
		this.denyList = denyList;
	}

	/**
	 * Restricted: the user can only choose among the offered classes, else type any class name.
	 */
	public void setRestrictedClasses(boolean restrictedClasses) {
		this.restrictedClasses = restrictedClasses;
	}

	/**
	 * The class name as written in the configuration.
	 */
	public String getJsonName() {
		return jsonName;
	}

	public void setJsonName(String jsonName) {
		this.jsonName = jsonName;
		built = null;
		updateComponent();
	}

	public void setClassConfig(JsonElement classConfig) {
		this.classConfig = classConfig == null ? JsonNull.INSTANCE : classConfig;
		built = null;
		updateComponent();
	}

	/**
	 * True if config names (as className) a loadable class of the type.
	 */
	public boolean testConfig(JsonElement config) {
		if (config == null || !config.isJsonObject()) {
			return false;
		}
		JsonElement name = config.getAsJsonObject().get(CLASS_NAME);
		if (name == null || !name.isJsonPrimitive()) {
			return false;
		}
		try {
			return iface.isAssignableFrom(Instances.loadClass(edtCtx, name.getAsString()));
		} catch (ConfigurationException exc) {
			return false;
		}
	}

	@Override
	public void setConfig(JsonElement config) {
		jsonName = null;
		classConfig = JsonNull.INSTANCE;
		if (config != null && config.isJsonObject()) {
			JsonObject object = config.getAsJsonObject();
			JsonElement name = object.get(CLASS_NAME);
			jsonName = name == null || name.isJsonNull() ? null : name.getAsString();
			classConfig = object.has(CLASS_CONFIG) ? object.get(CLASS_CONFIG) : JsonNull.INSTANCE;
		}
		built = null;
		updateComponent();
	}

	@Override
	public JsonElement getConfig() {
		takeClassEditorConfig();
		if (jsonName == null || jsonName.isEmpty()) {
			return JsonNull.INSTANCE;
		}
		JsonObject object = new JsonObject();
		object.addProperty(CLASS_NAME, jsonName);
		if (!classConfig.isJsonNull()) {
			object.add(CLASS_CONFIG, classConfig);
		}
		return object;
	}

	private void takeClassEditorConfig() {
		if (classEditor != null) {
			classConfig = classEditor.getConfig();
			built = null;
		}
	}

	/**
	 * A new configured instance of the named class; null if no class is named.
	 */
	@Override
	public T getValue() throws ConfigurationException {
		takeClassEditorConfig();
		if (jsonName == null || jsonName.isEmpty()) {
			return null;
		}
		if (built == null) {
			Class<?> cls = Instances.loadClass(edtCtx, jsonName);
			if (!iface.isAssignableFrom(cls)) {
				throw new ConfigurationException(jsonName + " is not a " + iface.getName());
			}
			built = iface.cast(Instances.create(cls, classConfig, context, edtCtx));
		}
		return built;
	}

	@Override
	public void setValue(T value) {
		built = value;
		jsonName = value == null ? null : value.getClass().getName();
		classConfig = Instances.configOf(value, context, edtCtx);
		updateComponent();
	}

	@Override
	JComponent createComponent() {
		panel = new JPanel(new BorderLayout());
		Vector<String> names = new Vector<>(Instances.subclassesOf(iface, allowList, denyList));
		names.add(0, "");
		if (jsonName != null && !names.contains(jsonName)) {
			names.add(jsonName);
		}
		chooser = new JComboBox<>(names);
		chooser.setEditable(!restrictedClasses);
		chooser.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				String name = (String) value;
				String shown = shortenClassNames && name != null ? name.substring(name.lastIndexOf('.') + 1) : name;
				return super.getListCellRendererComponent(list, shown, index, selected, focus);
			}
		});
		chooser.setSelectedItem(jsonName == null ? "" : jsonName);
		chooser.addActionListener(e -> {
			String chosen = (String) chooser.getSelectedItem();
			if (chosen != null && !chosen.equals(jsonName == null ? "" : jsonName)) {
				// Another class: its configuration starts from its defaults.
				jsonName = chosen.isEmpty() ? null : chosen;
				classConfig = JsonNull.INSTANCE;
				classEditor = null;
				built = null;
				showClassEditor();
			}
		});
		panel.add(chooser, BorderLayout.NORTH);
		showClassEditor();
		return panel;
	}

	private void showClassEditor() {
		if (classComponent != null) {
			panel.remove(classComponent);
			classComponent = null;
		}
		classEditor = null;
		if (jsonName != null && !jsonName.isEmpty()) {
			try {
				classEditor = Instances.configEditorFor(Instances.loadClass(edtCtx, jsonName), classConfig, context, edtCtx);
			} catch (ConfigurationException exc) {
				classEditor = null;
			}
			if (classEditor != null) {
				classComponent = classEditor.getGuiFactorySwing().getComponent();
				panel.add(classComponent, BorderLayout.CENTER);
			}
		}
		panel.revalidate();
		panel.repaint();
	}

	@Override
	void updateComponent() {
		if (panel != null) {
			chooser.setSelectedItem(jsonName == null ? "" : jsonName);
			showClassEditor();
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsSubclass {

		Class<?> iface();

		/**
		 * Show only the simple class names in the chooser.
		 */
		boolean shortenClassNames() default true;
	}
}
