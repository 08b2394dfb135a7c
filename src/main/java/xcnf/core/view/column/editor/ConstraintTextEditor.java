/*
 * Provides a text editor that validates input against the regex configured on the factory,
 * reporting a German error message when the text does not match. Its key handling wraps the
 * inherited key listener in a ForwardingKeyListenerEditor tied to this editor, and getKeyListener
 * hands out that wrapper.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.event.KeyListener;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;

@Published
public final class ConstraintTextEditor extends OverlayableTextEditor {

	@SuppressWarnings("NonFinalStaticVariableUsedInClassInitialization")
	public final class Editor extends OverlayableTextEditor.Editor {
		private static final long serialVersionUID = 1L;

		/**
		 * The delegate is the superclass's listener reached through Editor.super, so the
		 * getKeyListener override does not call itself.
		 */
		private final KeyListener keyPressHandler = new ForwardingKeyListenerEditor(this) {
			@Override
			protected KeyListener delegate() {
				return Editor.super.getKeyListener();
			}
		};

		public Editor(final EditDesc dsgnEdtd) {
			super(dsgnEdtd,
					new EditorContentCheck[] {
							new DocumentPatternCheck(regex,
									"Der eingegebene Text entspricht nicht dem geforderten Eingabeformat.") });
		}

		@Override
		protected KeyListener getKeyListener() {
			return keyPressHandler;
		}
	}

	/**
	 * Required in the configuration, unlike the optional bounds of the number editors.
	 */
	@ConfigurableField(editor = EditorString.class, optional = false, jsonField = "regex", label = "Eingabemuster", description = "Regulärer Ausdruck zum Überprüfen der Eingabe auf Gültigkeit.")
	@EditorString.EdOptsString
	private String regex;

	@Override
	public Editor getEditor(ViewContext ctx, EditDesc editDesc) {
		return Editors.initalizeEditor(ctx, new Editor(editDesc), editDesc.editorFactoryParams);
	}

	@Override
	public Editor getSelectEditor(ViewContext ctx, EditDesc editDesc) {
		return getEditor(ctx, editDesc);
	}

}
