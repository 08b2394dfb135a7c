package xcnf.core.view.form.builder;

import javax.swing.border.EmptyBorder;

/**
 * Marks "no border" in the layout defaults, apart from null (not set); shown as no border.
 */
final class RdNoBorder extends EmptyBorder {

    private static final long serialVersionUID = 1L;

    RdNoBorder() {
        // Zero insets, so it takes no space. Its class, not null, marks "no border".
        super(0, 0, 0, 0);
    }
}
