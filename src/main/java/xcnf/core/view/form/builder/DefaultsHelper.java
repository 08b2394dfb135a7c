package xcnf.core.view.form.builder;

import java.awt.Color;
import java.awt.Font;
import java.util.function.Function;

import javax.swing.border.Border;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Reads layout defaults along the chain of parent defaults (inner tables inherit from outer ones).
 */
final class DefaultsHelper {

    private DefaultsHelper() {
    }

    /**
     * Returns the first non-null value, from this level outward. Returns null when no level sets
     * one, or when defaults is null.
     */
    private static <T> T get(Defaults defaults, Function<Defaults, T> getter) {
        for (Defaults current = defaults; current != null; current = current.getParent()) {
            T value = getter.apply(current);
            // The RdNull markers are not null, so they stop the search and hide the parents'
            // values.
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static Color getColor(Defaults defaults, Function<Defaults, Color> getter) {
        return get(defaults, getter);
    }

    static Font getFont(Defaults defaults, Function<Defaults, Font> getter) {
        return get(defaults, getter);
    }

    static Border getBorder(Defaults defaults, Function<Defaults, Border> getter) {
        return get(defaults, getter);
    }

    /** The font the parent defaults give, i.e. the one used when this level sets none. */
    static Font getParentFont(Defaults defaults, Function<Defaults, Font> getter) {
        // Starts at the parent, skipping this level's own value. Returns null when defaults or its
        // parent is null.
        return defaults == null ? null : get(defaults.getParent(), getter);
    }

    /** Whether the default row (row 0) of the named link model of the item panel was changed. */
    static boolean defaultUpdated(ViewPanel itemPanel, String linkName, RowPredicate modified) {
        ViewModel model = itemPanel.getVerticalTabbedPane().getPanelByName(linkName).getViewModel();
        // An empty model counts as unchanged; the test is not called then.
        return model.getRowCount() > 0 && modified.test(model, 0);
    }

    /** Test on a row of a model. */
    @FunctionalInterface
    interface RowPredicate {
        boolean test(ViewModel model, int row);
    }
}
