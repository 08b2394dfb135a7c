/*
 * Validates every insert, replace and delete on an editor's document against a fixed list of
 * EditorContentCheck objects before the edit reaches the document. Each edit first clears all
 * overlays of the mask field, then builds the text as it would be after the edit and asks the
 * checks in list order; the first failing result decides. A failure may show a shared error label
 * with the check's message as tooltip. On replace, the failing check also supplies the text that
 * is actually inserted.
 */
package xcnf.core.view.column.editor;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import xcnf.core.view.column.field.OverlayableTextComponentField;

/**
 * DocumentFilter, der Eingaben mit {@link EditorContentCheck}s prüft und bei Fehlern ein Fehler-Overlay anzeigt.
 */
public final class CheckDocumentFilter extends DocumentFilter {

    private final List<EditorContentCheck> checks;
    private final AbstractOverlayableEditor.Editor overlayableEditor;
    private final JLabel errorLabel;

    public CheckDocumentFilter(final AbstractOverlayableEditor.Editor overlayableEditor, final List<EditorContentCheck> checks) {
        // The list is copied, so later changes by the caller do not affect the filter.
        this.checks = List.copyOf(checks);
        this.overlayableEditor = overlayableEditor;
        Icon icon = Overlayables.getPredefinedOverlayIcon(Overlayables.OverlayableIcon.ERROR);
        // When no predefined error icon exists, the label falls back to the text "X".
        this.errorLabel = icon == null ? new JLabel("X") : new JLabel(icon);
    }

    private void handleErrorMessage(final EditorContentCheck.CheckResult failedCheck) {
        // A check may fail without showing anything and still change the inserted text on replace.
        if (!failedCheck.showError()) {
            return;
        }
        errorLabel.setToolTipText(failedCheck.errorMessage());
        ConstraintEditorUtils.addErrorOverlay(overlayableEditor, errorLabel);
    }

    @Override
    public void replace(final FilterBypass filterBypass, final int offset, final int length, final String text,
            final AttributeSet attrs) throws BadLocationException {
        Overlayables.removeAllOverlayables((OverlayableTextComponentField) overlayableEditor.getMaskField());
        String oldText = filterBypass.getDocument().getText(0, filterBypass.getDocument().getLength());
        // A null text acts as a pure deletion; e.g. old "abc" with offset 1, length 1 and text "x"
        // gives "axc".
        String newText = oldText.substring(0, offset)
                + (text == null ? "" : text)
                + oldText.substring(offset + length);
        Optional<EditorContentCheck.CheckResult> failedCheck = checks.stream()
                .map(check -> check.checkText(newText, text))
                .filter(Predicate.not(EditorContentCheck.CheckResult::checkPassed))
                .findFirst();
        if (failedCheck.isPresent()) {
            handleErrorMessage(failedCheck.get());
            // The failing check's replacement text goes in instead of the typed text.
            super.replace(filterBypass, offset, length, failedCheck.get().textToSet(), attrs);
        } else {
            super.replace(filterBypass, offset, length, text, attrs);
        }
    }

    @Override
    public void remove(final FilterBypass filterBypass, final int offset, final int length) throws BadLocationException {
        Overlayables.removeAllOverlayables((OverlayableTextComponentField) overlayableEditor.getMaskField());
        String oldText = filterBypass.getDocument().getText(0, filterBypass.getDocument().getLength());
        String newText = oldText.substring(0, offset)  + oldText.substring(offset + length);
        checks.stream()
            .map(check -> check.checkText(newText, null))
                .filter(Predicate.not(EditorContentCheck.CheckResult::checkPassed))
                .findFirst()
                .ifPresent(this::handleErrorMessage);
        // The removal always proceeds; a failed check only shows its error.
        super.remove(filterBypass, offset, length);
    }
}
