/*
 * Holds shared helpers for the constraint editors. They turn an optional regex into an optional
 * Pattern, build an error label, and show that label either as an overlay on the editor's mask
 * field or, without one, as a background colour and tooltip.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;
import com.jidesoft.swing.Overlayable;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.column.field.OverlayableTextComponentField;

public final class ConstraintEditorUtils {
	private ConstraintEditorUtils() {
	}

	public static Optional<Pattern> regExToPattern(String regex) {
		// A null or empty regex yields no pattern, meaning no check; an invalid regex makes
		// Pattern.compile throw PatternSyntaxException.
		return Strings.isNullOrEmpty(regex) ? Optional.empty() : Optional.of(Pattern.compile(regex));
	}

	public static JLabel createErrorLabel(String errorText) {
		Icon icon = Overlayables.getPredefinedOverlayIcon(Overlayables.OverlayableIcon.ERROR);
		// Without a predefined error icon, the label falls back to the text "X".
		JLabel errorLabel = icon == null ? new JLabel("X") : new JLabel(icon);
		errorLabel.setToolTipText(errorText);
		return errorLabel;
	}

	public static void addErrorOverlay(AbstractOverlayableEditor.Editor editor, JLabel errorLabel) {
		OverlayableTextComponentField<?> maskField = (OverlayableTextComponentField<?>) editor.getMaskField();
		if (maskField != null) {
			Overlayable overlayable = maskField.getOverlayable();
			// Existing overlays are removed first, so only the newest error label is shown.
			Overlayables.removeAllOverlayables(overlayable);
			overlayable.addOverlayComponent(errorLabel, SwingConstants.SOUTH_WEST);
		} else {
			// With no mask field, the component gets the not-null colour and the error text as its
			// tooltip.
			editor.getEditorComponent().setBackground(XCNFSettings.getInstance().getNotNullColor());
			editor.getEditorComponent().setToolTipText(errorLabel.getToolTipText());
		}
	}
}
