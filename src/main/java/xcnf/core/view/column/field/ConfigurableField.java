package xcnf.core.view.column.field;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.Objects;

import xcnf.core.configurable.XJConfigurable;
import xcnf.core.configurable.XcnfEditContext;

/**
 * Mask field of a Configurables-JSON value, edited as text. Its configuration is the template shown
 * for an empty value.
 */
public final class ConfigurableField extends AbstractMaskField implements Configurable<Object, XcnfEditContext> {

	private final XJConfigurable component = new XJConfigurable();

	private String template;

	@Override
	public XJConfigurable getComponent() {
		return component;
	}

	/**
	 * A JSON string is stored unquoted and other JSON as its text. A missing config or JSON null
	 * clears the template.
	 */
	@Override
	public void configure(final JsonElement config, final Object context, final XcnfEditContext edtCtx, final ConfigEditor<?> configEditor) {
		template = config == null || config.isJsonNull() ? null
				: config.isJsonPrimitive() ? config.getAsString() : config.toString();
	}

	/**
	 * The editor starts empty unless a template is set.
	 */
	@Override
	public ConfigEditor<?> getConfigEditor(final Object context, final XcnfEditContext edtCtx) {
		final EditorString editor = new EditorString("", 3, "Vorlage", "JSON-Vorlage für leere Werte");
		if (template != null) {
			editor.setConfig(new JsonPrimitive(template));
		}
		return editor;
	}

	/**
	 * @param params the template for empty values
	 */
	public void parseParams(final String params) {
		template = params;
	}

	/**
	 * Ends the editing of the text: the caret goes back to the start.
	 */
	public void closePopup() {
		component.getTextArea().setCaretPosition(0);
	}

	/**
	 * A null value shows the template, or empty text when there is no template.
	 */
	@Override
	protected void updateComponent(final Object value) {
		component.setValue(value == null ? Objects.toString(template, "") : value.toString());
	}

	@Override
	public boolean isEditable() {
		return component.getTextArea().isEditable();
	}

	@Override
	protected void setEditable(final boolean editable) {
		component.getTextArea().setEditable(editable);
	}
}
