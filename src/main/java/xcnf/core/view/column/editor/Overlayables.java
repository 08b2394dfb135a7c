/*
 * Static helpers for JIDE overlay decoration. They remove every overlay component from an
 * overlayable or from a field's overlayable, and load one of the five predefined overlay icons by
 * its resource path.
 */
package xcnf.core.view.column.editor;

import com.jidesoft.swing.Overlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.util.Arrays;

import javax.swing.Icon;

import xcnf.core.view.column.field.OverlayableTextComponentField;

public final class Overlayables {

  public enum OverlayableIcon {
    ATTENTION("icons/overlay_attention.png"),
    CORRECT("icons/overlay_correct.png"),
    ERROR("icons/overlay_error.png"),
    INFO("icons/overlay_info.png"),
    QUESTION("icons/overlay_question.png");

    private final String resourcePath;

    private OverlayableIcon(final String resourcePath) {
      this.resourcePath = resourcePath;
    }

    private String getResourcePath() {
      return this.resourcePath;
    }

  }

  private Overlayables() {
    // static class
  }

  /**
   * A null field is ignored, whereas the Overlayable overload dereferences its argument without a
   * check.
   */
  public static void removeAllOverlayables(final OverlayableTextComponentField<?> overlayableField) {
    if (overlayableField != null) {
      removeAllOverlayables(overlayableField.getOverlayable());
    }
  }

  public static void removeAllOverlayables(final Overlayable overlayable) {
    // The components are taken as an array first and then removed one at a time from the same
    // overlayable.
    Arrays.stream(overlayable.getOverlayComponents()).forEach(overlayable::removeOverlayComponent);
  }

  public static Icon getPredefinedOverlayIcon(final OverlayableIcon overlayableIcon) {
    // The icon is resolved by JIDE from the enum constant's resource path.
    return OverlayableUtils.getPredefinedOverlayIcon(overlayableIcon.getResourcePath());
  }

}
