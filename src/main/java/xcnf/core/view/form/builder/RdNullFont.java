package xcnf.core.view.form.builder;

import java.awt.Font;

/**
 * Marks "no font" in the layout defaults, apart from null (not set).
 */
final class RdNullFont extends Font {

    private static final long serialVersionUID = 1L;

    RdNullFont() {
        // A real font, so it can still be drawn with; its class marks "no font".
        super(Font.DIALOG, Font.PLAIN, 12);
    }
}
