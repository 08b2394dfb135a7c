/*
 * Single-line editor factory whose options control trimming, whether the multiple-edit dialog may
 * append or insert text, and the separators it uses. Each editor gets a document-length check
 * built from the edit descriptor's data size, when one is present, placed ahead of any checks
 * passed in. On update the field text becomes the new value. Text equal to the rendering of a
 * stored string keeps the stored value; otherwise the text is trimmed if enabled, and empty text
 * becomes null.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import org.apache.commons.lang3.ArrayUtils;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.field.OverlayableTextComponentField;
import xcnf.core.view.column.field.OverlayableTextFieldField;

@Published
public sealed class OverlayableTextEditor extends AbstractOverlayableEditor permits ConstraintTextEditor, OverlayableTextAreaEditor {

  @ConfigurableField(editor = EditorBoolean.class, optional = true, label = "Trimmen", description = "Nach Abschluss der Eingabe werden Leerzeichen und Steuerzeichen (Zeilenumbrüche) am Anfang und Ende entfernt.")
  @EditorBoolean.EdOptsBool(dflt = true)
  private boolean trim;

  /**
   * Null means unset: this class then treats appending as disabled, while the text-area subclass
   * treats it as enabled.
   */
  @ConfigurableField(editor = EditorBoolean.class, optional = true, jsonField = "append", label = "Anhängen erlauben", description = "Das Anhängen/Einfügen von Text im Mehrfachänderungsdialog erlauben.")
  @EditorBoolean.EdOptsBool(dfltIsNull = true)
  protected Boolean append;

  @ConfigurableField(editor = EditorString.class, optional = true, jsonField = "appendSeparator", label = "Signifikantes Trennzeichen", description = "Das signifikante Trennzeichen für das Anhängen/Einfügen von Text im Mehrfachänderungsdialog.")
  @EditorString.EdOptsString
  protected String appendSeparator;

  @ConfigurableField(editor = EditorString.class, optional = true, jsonField = "prettyPrintAppendSeparator", label = "Pretty Print Trennzeichen", description = "Das Trennzeichen für das Anhängen/Einfügen von Text im Mehrfachänderungsdialog.")
  @EditorString.EdOptsString
  protected String prettyPrintAppendSeparator;

  @Override
  public Editor getEditor(final ViewContext ctx, final EditDesc editDesc) {
    return Editors.initalizeEditor(ctx, new Editor(editDesc), editDesc.editorFactoryParams);
  }

  @Override
  public Editor getSelectEditor(final ViewContext ctx, final EditDesc editDesc) {
    // Select mode gets the same editor, parameters included, as normal editing.
    return getEditor(ctx, editDesc);
  }

  public class Editor extends AbstractOverlayableEditor.Editor {

    private static final long serialVersionUID = 1L;

    private final boolean trim;
    private final EditDesc editDesc;

    /**
     * Takes trim from the factory option; the package-private constructor lets a caller pass its
     * own flag, as the text-area select editor does with false.
     */
    public Editor(final EditDesc editDesc, final EditorContentCheck... checks) {
      this(editDesc, OverlayableTextEditor.this.trim, checks);
    }

    Editor(final EditDesc editDesc, final boolean trim, final EditorContentCheck... checks) {
      // An optional data size becomes a one-element array holding a DocumentLimitCheck, or an
      // empty array, and the given checks are appended after it.
      super(ArrayUtils.addAll(editDesc.getDataSize().map(
          DocumentLimitCheck::new).stream().toArray(EditorContentCheck[]::new),
          checks));

      this.trim = trim;
      this.editDesc = editDesc;
    }

    @Override
    protected boolean isAppendEnabled() {
      return OverlayableTextEditor.this.append != null && OverlayableTextEditor.this.append;
    }

    @Override
    public OverlayableTextComponentField<?> newDataField() {
      // With append enabled, the field offers replace, append after and insert before; otherwise
      // it gets no modifiers.
      final OverlayableTextFieldField f = new OverlayableTextFieldField(isAppendEnabled() ? new Modifier[]{Modifier.REPLACE, Modifier.APPEND_AFTER, Modifier.INSERT_BEFORE} : new Modifier[]{});
      f.init();
      return f;
    }

    @Override
    protected String getNewValue() {
      String value = this.editorField.getText();
      // The unchanged text of a value that is shown otherwise than stored (e.g. a masked password) keeps the value.
      if (this.myValue instanceof String stored && value.equals(this.editDesc.getRenderedValue(this.myModel, this.myRow, stored))) {
        return stored;
      }
      // Trimming only runs after the rendering comparison, so a kept stored value is never
      // trimmed. For example, "  ab " becomes "ab" and "   " becomes null.
      if (isTrim()) {
        value = value.trim();
      }
      return Strings.emptyToNull(value);
    }

    @Override
    protected void updateValue() {
      this.myValue = getNewValue();
      removeListeners();
    }

    protected boolean isTrim() {
      return this.trim;
    }

    @Override
    public String getSignificantMultipleEditAppendSeparator() {
      // A null separator is reported as the empty string, here and for the pretty-print separator.
      return OverlayableTextEditor.this.appendSeparator == null ? "" : OverlayableTextEditor.this.appendSeparator;
    }

    @Override
    public String getPrettyPrintMultipleEditAppendSeparator() {
      return OverlayableTextEditor.this.prettyPrintAppendSeparator == null ? "" : OverlayableTextEditor.this.prettyPrintAppendSeparator;
    }

    @Override
    protected EditDesc getEditDesc() {
      return this.editDesc;
    }

  }

}
