/*
 * Provides an editor factory whose cells are edited through a ConfigurableField text area.
 * configure only records the JSON config, context and edit context; each getEditor call builds a
 * new Editor and either replays that stored config into it or, when none was recorded, parses the
 * description's parameter string. The Editor delegates configuration to its field, reads the raw
 * text from the text area, and converts it through the edit description in updateValue. In table
 * mode, a key handler turns Tab, Up, Down and Alt+Left/Right into moves to the next cell. Select
 * mode uses a plain text editor instead.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.annotation.Internal;
import xcnf.core.configurable.XcnfEditContext;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.ConfigurableField;
import xcnf.core.view.model.ViewModel;

@Internal
public final class ConfigurableEditor implements EditorFactory<ConfigurableField, ConfigurableField>, Configurable<Object, XcnfEditContext> {

	public static final class Editor extends AbstractEditor<ConfigurableField> implements Configurable<Object, XcnfEditContext> {
		private static final long serialVersionUID = 1L;
		/**
		 * Each editor owns exactly one field; newDataField re-initialises and returns this same
		 * instance rather than creating a new one.
		 */
		private final ConfigurableField dataField = new ConfigurableField();

		Editor(ViewContext ctx) {
			setViewContext(ctx);
			dataField.getComponent().getTextArea().addKeyListener(new KeyPressHandler());
		}

		@Override
		public void configure(JsonElement config, Object context, XcnfEditContext edtCtx, ConfigEditor<?> configEditor) throws ConfigurationException {
			dataField.configure(config, context, edtCtx, configEditor);
		}

		@Override
		public ConfigEditor<?> getConfigEditor(Object context, XcnfEditContext edtCtx) {
			return dataField.getConfigEditor(context, edtCtx);
		}

		@Override
		public void parseParams(String params) {
			dataField.parseParams(params);
		}

		@Override
		public ConfigurableField newDataField() {
			dataField.init();
			return dataField;
		}

		@Override
		public void setEditing(boolean editing) {
			super.setEditing(editing);
			// Closing the field's popup when editing stops keeps it from staying open after the
			// cell is left.
			if (!editing) {
				dataField.closePopup();
			}
		}

		@Override
		public void refresh() {
		}

		@Override
		protected void initEditorComponent() {
		}

		@Override
		protected Component getEditorComponent() {
			return dataField.getComponent();
		}

		@Override
		protected Object getNewValue() {
			// The unparsed text is returned here; conversion to the column's type happens only in
			// updateValue.
			JTextArea tf = dataField.getComponent().getTextArea();
			return tf.getText();
		}

		@Override
		protected void setNewValue(final Object obj) {
			// obj must be non-null, because toString is called on it directly.
			dataField.getComponent().setValue(obj.toString());
		}

		@Override
		protected void updateValue() {
			try {
				// On a parse failure the error is logged and myValue keeps its previous value.
				myValue = getEditDesc().parseValue(dataField.getComponent().getTextArea().getText());
			} catch (ParseException e) {
				logger.error("Can not parse entered value", e);
			}
		}

		@Override
		protected void startCellEditing() {
		}

		@Override
		public boolean isCellEditable(EventObject anEvent) {
			return false;
		}

		@Override
		public Object getCellEditorValue() {
			// In select mode the raw text is returned as typed; otherwise an empty string becomes
			// null, so clearing the text stores no value.
			if (isSelectMode) {
				return ((JTextComponent) getEditorComponent()).getText();
			}
			final var newValue = super.getCellEditorValue();
			return newValue instanceof String string
					? Strings.emptyToNull(string)
					: newValue;
		}

		@Override
		public void restoreCellEditing() {
			// Nothing to do
		}

		@Override
		protected void removeListeners() {
			// nothing to do
		}

		/**
		 * Handles navigation only in table mode on a ViewModel. Plain Left/Right are left to the
		 * text area for caret movement and need Alt to leave the cell, while events already
		 * consumed elsewhere are ignored.
		 */
		class KeyPressHandler extends KeyAdapter {
			private void handleKeyEvent(KeyEvent event) {
				// Consuming the event stops the text area from also acting on the key, for example
				// inserting a tab, before moving on.
				event.consume();
				editNext(event);
			}

			@Override
			public void keyPressed(KeyEvent event) {
				if (event.isConsumed()) {
					return;
				}

				if (isTableModus() && myModel instanceof ViewModel) {
					switch (event.getKeyCode()) {
						case KeyEvent.VK_TAB:
						case KeyEvent.VK_UP:
						case KeyEvent.VK_DOWN:
							handleKeyEvent(event);
							break;
						case KeyEvent.VK_LEFT:
						case KeyEvent.VK_RIGHT:
							if (event.isAltDown()) {
								handleKeyEvent(event);
							}
							break;
						default:
					}
				}
			}
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(ConfigurableEditor.class);

	/**
	 * Set by configure; a non-null config makes getEditor replay it instead of parsing parameters.
	 */
	private JsonElement config;
	private Object context;
	private XcnfEditContext edtCtx;

	@Override
	public final Editor getEditor(ViewContext ctx, EditDesc editDesc) {
		final var editor = new Editor(ctx);
		if (config != null) {
			try {
				// No config editor is passed when replaying. A configuration failure is rethrown
				// unchecked, so getEditor cannot return a half-configured editor.
				editor.configure(config, context, edtCtx, null);
			} catch (ConfigurationException e) {
				throw new IllegalStateException(e);
			}
		} else {
			editor.parseParams(editDesc.editorFactoryParams);
		}
		return editor;
	}

	@Override
	public TextEditor<ConfigurableField> getSelectEditor(ViewContext ctx, EditDesc editDesc) {
		return Editors.createTextEditor(ctx, editDesc.editorFactoryParams);
	}

	@Override
	public void configure(JsonElement config, Object context, XcnfEditContext edtCtx, ConfigEditor<?> configEditor) {
		this.config = config;
		this.context = context;
		this.edtCtx = edtCtx;
	}

	@Override
	public ConfigEditor<?> getConfigEditor(Object context, XcnfEditContext edtCtx) {
		// A throwaway Editor with no view context is built only to obtain its field's config
		// editor.
		return new Editor(null).getConfigEditor(context, edtCtx);
	}
}
