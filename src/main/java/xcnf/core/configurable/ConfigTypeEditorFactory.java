/*
 * Creates a LegacyEditorFactory from a parameter string, with no runtime context and an
 * XcnfEditContext wrapping the view context as editor context.
 */
package xcnf.core.configurable;

import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.Optional;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.form.pane.MaskField;

public final class ConfigTypeEditorFactory<E extends MaskField, S extends MaskField> extends AbstractConfigType<Void, XcnfEditContext, LegacyEditorFactory<E, S>> {

	public ConfigTypeEditorFactory() {
		// The raw class is accepted because the superclass constructor casts it to the generic
		// type.
		super(LegacyEditorFactory.class);
	}

	public static <E extends MaskField, S extends MaskField> Optional<LegacyEditorFactory<E, S>> initFrom(ViewContext viewContext, String params) throws ConfigTypeException {
		var opt = Configurables.parseConfigurableSpecification(params);
		if (opt.isEmpty()) {
			return Optional.empty();
		}
		try {
			var editContext = new XcnfEditContext(viewContext);
			var editor = new ConfigTypeEditorFactory<E, S>();
			// The runtime context type is Void, so null is the only value it can take.
			editor.configure(JsonNull.INSTANCE, null, editContext, null);
			editor.setConfig(opt.get());
			return Optional.of(editor.getValue());
		} catch (ConfigurationException exc) {
			// An empty or unparsable string returns empty earlier, so this message always holds a
			// string that did parse.
			throw new ConfigTypeException("can't instantiate editor from configuration: %s".formatted(params), exc);
		}
	}

}
