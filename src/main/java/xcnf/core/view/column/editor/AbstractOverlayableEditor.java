/*
 * Editor factory base with a configurable option that allows leaving a field after a failed check.
 * Its inner Editor is a text-based AbstractEditor: in table mode it creates its own text field
 * from the rendered value, and in form mode it uses the text component inside the mask field.
 * After setup it installs a DocumentFilter that runs the content checks while typing.
 * stopCellEditing runs the same checks on the whole text, shows the first failure as a tooltip on
 * an overlay label, and only then defers to the base checks.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.XJTextField;
import xcnf.core.view.column.field.OverlayableTextComponentField;
import xcnf.core.view.table.DataModel;

public abstract class AbstractOverlayableEditor implements EditorFactory<OverlayableTextComponentField<?>, OverlayableTextComponentField<?>>,
        AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    /**
     * When true, a failed content check still shows the overlay, but stopCellEditing goes on to
     * the base logic instead of returning false.
     */
    @ConfigurableField(editor = EditorBoolean.class,
            optional = true, jsonField = "allowExitOnError",
            label = "Verlassen immer erlauben",
            description = "Verlassen immer erlauben.")
    @EditorBoolean.EdOptsBool(dflt = false)
    private boolean allowExitOnError;

    public abstract class Editor extends AbstractEditor<OverlayableTextComponentField<?>> {
        private static final long serialVersionUID = 1L;

        protected JTextComponent editorField;

        private final KeyListener keyPressHandler;
        private final JLabel errorLabel;

        /**
         * Immutable and in constructor order, which decides whose message is shown first; List.of
         * rejects null entries.
         */
        private final List<EditorContentCheck> checks;

        protected Editor(final EditorContentCheck... checks) {
            super();
            // One label per editor, created with empty text; each failure sets its tooltip to that
            // check's message.
            this.keyPressHandler = new AbstractBasicTextEditor.KeyPressHandler(this);
            this.errorLabel = ConstraintEditorUtils.createErrorLabel("");
            this.checks = List.of(checks);
        }

        private JTextComponent getMaskFieldTextComponent(){
            // Only valid in form mode; it casts the mask field's actual component to
            // JTextComponent.
            return (JTextComponent)((OverlayableTextComponentField<?>)getMaskField()).getOverlayable().getActualComponent();
        }

        /**
         * A plain DocumentFilter passes every edit through; checks run while typing only when some
         * exist, the editor is not in select mode and the field is editable. editorField must
         * already be set.
         */
        protected DocumentFilter createDocumentFilter() {
            return checks.isEmpty() || isSelectMode  || !editorField.isEditable()
                    ? new DocumentFilter()
                    : new CheckDocumentFilter(this, checks);
        }

        @Override
        public Component getMaskCellEditorComponent(DataModel model, Object value, boolean selectModus, int row, int column) {
            // The filter is installed after the base call, because that call runs
            // initEditorComponent and sets isSelectMode, and createDocumentFilter needs both.
            Component component = super.getMaskCellEditorComponent(model, value, selectModus, row, column);
            ((AbstractDocument)editorField.getDocument()).setDocumentFilter(createDocumentFilter());
            return component;
        }

        @Override
        protected void initEditorComponent() {
            // A missing mask field means table mode.
            boolean initTableCellEditor = this.getMaskField() == null;

            // Im Tabellen-Modus eigenes Textfeld erzeugen, sonst das Feld der Maske verwenden
            if (initTableCellEditor) {
                this.editorField = new XJTextField();
                this.editorField.setBackground(XCNFSettings.getInstance().getEditColor());

                // The edit description renders the value, so the editing text uses the same format
                // as the table display.
                final String text
                        = this.myModel.getEditDesc(
                        this.myColumn
                        ).getRenderedValue(
                        this.myModel,
                        this.myRow,
                        this.myValue);

                this.editorField.setText(text);
            } else {
                this.editorField = getMaskFieldTextComponent();
            }

            // Added on every init and removed in removeListeners through the same getKeyListener,
            // which therefore must return the same instance each time.
            this.editorField.addKeyListener(this.getKeyListener());
        }

        protected KeyListener getKeyListener(){
            return this.keyPressHandler;
        }

        @Override
        public JTextComponent getEditorComponent() {
            return this.editorField;
        }

        @Override
        public void startCellEditing() {
            this.editorField.requestFocusInWindow();
            this.editorField.selectAll();
        }

        protected abstract boolean isAppendEnabled();

        /**
         * True when no check fails; a null value is checked as the empty string.
         */
        @Override
        public final boolean validate(final Object value){
            return this.check(value).isEmpty();
        }

        /**
         * Runs the checks in list order with no replacement text and returns only the first
         * failure.
         */
        private Optional<EditorContentCheck.CheckResult> check(Object value){
            return checks.stream()
                    .map(check -> check.checkText(Objects.toString(value, ""), null))
                    .filter(Predicate.not(EditorContentCheck.CheckResult::checkPassed))
                    .findFirst();
        }

        @Override
        public boolean stopCellEditing() {

            /*
             * Check value
             */
            boolean checkPassed;
            // Skipped in select mode and when multiple edit mode is combined with appending.
            if (!this.isSelectMode && !(this.isMultipleEditMode && this.isAppendEnabled())) {
                Optional<EditorContentCheck.CheckResult> failedCheck = this.check(this.getNewValue());
                checkPassed = failedCheck.isEmpty();
                if (!checkPassed){
                    this.errorLabel.setToolTipText(failedCheck.get().errorMessage());
                    ConstraintEditorUtils.addErrorOverlay(this, this.errorLabel);
                    // Without allowExitOnError the overlay stays, focus returns to the field and
                    // the base checks never run.
                    if(!allowExitOnError){
                        this.getEditorComponent().requestFocusInWindow();
                        return false;
                    }
                }
            }

            // Clears overlays, including the error just added when leaving is allowed, before base
            // checking and possible error dialog.
            Overlayables.removeAllOverlayables((OverlayableTextComponentField<?>) getMaskField());
            return super.stopCellEditing();
        }

        @Override
        public void cancelCellEditing() {
            Overlayables.removeAllOverlayables((OverlayableTextComponentField<?>) getMaskField());
            super.cancelCellEditing();
        }

        @Override
        protected void setNewValue(final Object newValue) {
            // Writes the converted value back into the field; null becomes empty text.
            this.editorField.setText(Objects.toString(newValue, ""));
        }

        @Override
        protected void removeListeners() {
            // Must be the instance added in initEditorComponent for removal to work.
            this.editorField.removeKeyListener(this.getKeyListener());
            //remove regex document filter
            ((AbstractDocument) this.editorField.getDocument()).setDocumentFilter(new DocumentFilter());
        }

        @Override
        public boolean supportEditNext() {
            return true;
        }

        @Override
        public void refresh() {
        }

        @Override
        public void restoreCellEditing() {
        }
    }


}
