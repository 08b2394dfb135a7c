/*
 * Turns a JSON configuration into an instance of a configurable class by handing every call to one
 * lazily built EditorSubclass. configure() stores the runtime and editor contexts, and the editor
 * reads them only when it is first created by setConfig, getConfig, getValue, setValue, the GUI
 * factory getters, getClassName or initFrom. Because of that, configure() has to run before any of
 * those calls, and contexts given later do not reach an editor that already exists. initFrom
 * parses a text specification and reads it either as a full configuration or as the class
 * configuration of a named type.
 */
package xcnf.core.configurable;

import com.google.common.base.Suppliers;
import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.GuiFactoryFx;
import de.fraunhofer.iosb.ilt.configurable.GuiFactorySwing;
import de.fraunhofer.iosb.ilt.configurable.JsonSchema.RootSchema;
import de.fraunhofer.iosb.ilt.configurable.JsonSchema.SchemaItem;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDefault;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorNull;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorSubclass;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

abstract class AbstractConfigType<R, E, T> extends EditorDefault<T>
										   implements ConfigType<R, E, T> {

	/**
	 * Receives the JSON passed to configure() and is returned by getConfigEditor; it stays an
	 * EditorNull until setOwnEditor replaces it.
	 */
	private ConfigEditor<?> ownEditor = new EditorNull();
	Class<? extends T> type;
	R runtimeContext;
	E editorContext;

	// Created lazily so that the contexts set in configure() are used.
	private final Supplier<EditorSubclass<R, E, T>> editorSupplier = Suppliers.memoize(() ->
	{
		// Built once by the memoizing supplier, so the allow and deny lists are read a single time
		// here and later overrides or context changes leave this editor unchanged.
		EditorSubclass<R, E, T> editor = new EditorSubclass<>(runtimeContext, editorContext, type, "Class", "The class that defines this editor.");
		editor.setAllowList(getAllowList());
		editor.setDenyList(getDenyList());
		editor.setRestrictedClasses(false);
		return editor;
	});

	protected AbstractConfigType(Class<? super T> type) {
		// The unchecked cast lets subclasses pass a raw class such as LegacyEditorFactory.class
		// for a generic T.
		this.type = (Class<? extends T>) type;
	}

	@Override
	public void setConfig(JsonElement config) {
		editorSupplier.get().setConfig(config);
	}

	@Override
	public JsonElement getConfig() {
		return editorSupplier.get().getConfig();
	}

	@Override
	public GuiFactorySwing getGuiFactorySwing() {
		return editorSupplier.get().getGuiFactorySwing();
	}

	@Override
	public GuiFactoryFx getGuiFactoryFx() {
		return editorSupplier.get().getGuiFactoryFx();
	}

	public void setOwnEditor(ConfigEditor<?> ownEditor) {
		this.ownEditor = ownEditor;
	}

	@Override
	public void configure(JsonElement config, R runtimeContext, E editContext, ConfigEditor<?> configEditor) throws ConfigurationException {
		// Only ownEditor sees this JSON; the subclass editor gets its configuration later through
		// setConfig.
		ownEditor.setConfig(config);
		this.runtimeContext = runtimeContext;
		this.editorContext = editContext;
	}

	public ConfigEditor<?> getConfigEditor(R runtimeContext, E editContext) {
		return ownEditor;
	}

	public List<Class<? extends Annotation>> getAllowList() {
		return Collections.emptyList();
	}

	public List<Class<? extends Annotation>> getDenyList() {
		return Collections.emptyList();
	}

	public String getClassName() {
		return editorSupplier.get().getJsonName();
	}

	@Override
	public void setValue(T value) {
		editorSupplier.get().setValue(value);
	}

	@Override
	public T getValue() throws ConfigurationException {
		return editorSupplier.get().getValue();
	}

	public SchemaItem getJsonSchema(RootSchema rootSchema) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Returns empty when the specification does not parse, or when it fails testConfig and no type
	 * name is given; a ConfigurationException becomes a ConfigTypeException that quotes the parsed
	 * JSON.
	 */
	protected final Optional<T> initFrom(String type, String params) throws ConfigTypeException {
		var opt = Configurables.parseConfigurableSpecification(params);
		if (opt.isEmpty()) {
			return Optional.empty();
		}
		try {
			var config = opt.get();
			if (editorSupplier.get().testConfig(config)) {
				setConfig(config);
				return Optional.of(getValue());
			} else if (type == null) {
				return Optional.empty();
			} else {
				// The JSON is taken as the class's own configuration, with type as the JSON class
				// name that getValue resolves.
				editorSupplier.get().setClassConfig(config);
				editorSupplier.get().setJsonName(type);
				return Optional.of(getValue());
			}
		} catch (ConfigurationException exc) {
			throw new ConfigTypeException("can't instantiate class from configuration: " + opt.get(), exc);
		}
	}

}
