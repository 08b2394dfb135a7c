package xcnf.core.view.form.builder;

import java.awt.Color;

/**
 * Marks "no color" in the layout defaults, apart from null (not set).
 */
final class RdNullColor extends Color {

    private static final long serialVersionUID = 1L;

    RdNullColor() {
        // Fully transparent black; only its class marks "no color".
        super(0, 0, 0, 0);
    }
}
