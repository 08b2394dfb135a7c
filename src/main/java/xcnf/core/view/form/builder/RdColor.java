/*
 * Maps a colour onto three integer columns of a view-model row and back again, for the T_BG and
 * L_FG column groups. A null colour is stored as three nulls, the RdNullColor marker as -1 in
 * every channel, and any other colour as its RGB values. modelToColor reverses this mapping,
 * hasDefaultColor tells whether a group is set, and XML output writes a group only when all three
 * channels are present. The modified flags of the three columns are checked and cleared as one
 * group.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;
import java.io.IOException;

import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

final class RdColor {
    private RdColor() {}

    /**
     * Shared marker instance returned by modelToColor whenever a channel holds -1.
     */
    public static final RdNullColor NULL_COLOR = new RdNullColor();

    /**
     * Writes nothing if any channel is null. For example, 255, 0 and 0 under the tag "bg" become a
     * bg element holding red 255, green 0 and blue 0.
     */
    static void colorToXml(final XmlOutWriter writer, final String tag, final ViewModel model, final int row, final String redColumnName, final String greenColumnName, final String blueColumnName) throws IOException {
        final Integer red = ViewModels.getValueAt(model, row, redColumnName, Integer.class);
        if (red == null) return;
        final Integer green = ViewModels.getValueAt(model, row, greenColumnName, Integer.class);
        if (green == null) return;
        final Integer blue = ViewModels.getValueAt(model, row, blueColumnName, Integer.class);
        if (blue == null) return;

        writer.putSTag(tag); writer.newline();
        writer.writeXml("red", Integer.toString(red));
        writer.writeXml("green", Integer.toString(green));
        writer.writeXml("blue", Integer.toString(blue));
        writer.putETag(tag);
    }

    static void lFgColorToXml(final XmlOutWriter writer, final ViewModel viewModel, final int row) throws IOException {
        colorToXml(writer, "fg", viewModel, row, "L_FG_RED", "L_FG_GREEN", "L_FG_BLUE");
    }


    static void tBgColorToXml(final XmlOutWriter writer, final ViewModel viewModel, final int row) throws IOException {
        colorToXml(writer, "bg", viewModel, row, "T_BG_RED", "T_BG_GREEN", "T_BG_BLUE");
    }

    static void lFgColorToModel(final Color color, final ViewModel model, final int row) {
        colorToModel(color, model, row, "L_FG_RED", "L_FG_GREEN", "L_FG_BLUE");
    }

    static void tBgColorToModel(final Color color, final ViewModel model, final int row) {
        colorToModel(color, model, row, "T_BG_RED", "T_BG_GREEN", "T_BG_BLUE");
    }

    /**
     * Listeners stay disabled while the three channels are written, and the finally block turns
     * them back on even if a write throws.
     */
    static void colorToModel(final Color color, final ViewModel model, final int row, final String redColumnName, final String greenColumnName, final String blueColumnName) {
        try {
            model.disableListeners(true);
            if (color instanceof RdNullColor) { // -1 in all channels marks the null color.
                Integer minus1 = -1;
                ViewModels.silentSetValue(model, minus1, row, redColumnName);
                ViewModels.silentSetValue(model, minus1, row, greenColumnName);
                ViewModels.silentSetValue(model, minus1, row, blueColumnName);
            } else if (color != null) {
                int red = color.getRed();
                ViewModels.silentSetValue(model, red, row, redColumnName);
                int green = color.getGreen();
                ViewModels.silentSetValue(model, green, row, greenColumnName);
                int blue = color.getBlue();
                ViewModels.silentSetValue(model, blue, row, blueColumnName);
            } else {
                ViewModels.silentSetValue(model, null, row, redColumnName);
                ViewModels.silentSetValue(model, null, row, greenColumnName);
                ViewModels.silentSetValue(model, null, row, blueColumnName);
            }
        } finally {
            model.disableListeners(false);
        }
    }


    static Color tBgModelToColor(final ViewModel model, final int row) {
        return modelToColor(model, row, "T_BG_RED", "T_BG_GREEN", "T_BG_BLUE");
    }

    static Color lFgModelToColor(final ViewModel model, final int row) {
        return modelToColor(model, row, "L_FG_RED", "L_FG_GREEN", "L_FG_BLUE");
    }

    /**
     * Channels are checked in order, and the first null or -1 decides the result. For example, red
     * 10 with green null gives null, while red 10 with green -1 gives NULL_COLOR. Values outside 0
     * to 255 make the Color constructor throw IllegalArgumentException.
     */
    static Color modelToColor(final ViewModel model, final int row, final String redColumnName, final String greenColumnName, final String blueColumnName) {
        final Integer red = ViewModels.getValueAt(model, row, redColumnName, Integer.class);
        if (red == null) return null;
        if (red == -1) return NULL_COLOR;
        final Integer green = ViewModels.getValueAt(model, row, greenColumnName, Integer.class);
        if (green == null) return null;
        if (green == -1) return NULL_COLOR;
        final Integer blue = ViewModels.getValueAt(model, row, blueColumnName, Integer.class);
        if (blue == null) return null;
        if (blue == -1) return NULL_COLOR;

        return new Color(red, green, blue);
    }


    static boolean tBgHasDefaultColor(final ViewModel model, final int row) {
        return hasDefaultColor(model, row, "T_BG_RED", "T_BG_GREEN", "T_BG_BLUE");
    }

    static boolean lFgHasDefaultColor(final ViewModel model, final int row) {
        return hasDefaultColor(model, row, "L_FG_RED", "L_FG_GREEN", "L_FG_BLUE");
    }

    /**
     * A group counts as set when red is -1, when red is set and green is -1, or when all three
     * channels are non-null. For example, red 5, green 6 and a null blue return false.
     */
    static boolean hasDefaultColor(final ViewModel model, final int row, final String redColumnName, final String greenColumnName, final String blueColumnName) {
        final Integer red = ViewModels.getValueAt(model, row, redColumnName, Integer.class);
        if (red == null) return false;
        if (red == -1) return true;
        final Integer green = ViewModels.getValueAt(model, row, greenColumnName, Integer.class);
        if (green == null) return false;
        if (green == -1) return true;
        final Integer blue = ViewModels.getValueAt(model, row, blueColumnName, Integer.class);
        return blue != null;
    }


    static boolean tBgIsColorModified(final ViewModel viewModel, final int row) {
        return isColorModified(viewModel, row, "T_BG_RED", "T_BG_GREEN", "T_BG_BLUE");
    }

    static boolean lFgIsColorModified(final ViewModel viewModel, final int row) {
        return isColorModified(viewModel, row, "L_FG_RED", "L_FG_GREEN", "L_FG_BLUE");
    }

    /**
     * Any one of the three channel flags is enough to mark the colour as modified.
     */
    static boolean isColorModified(final ViewModel viewModel, final int row, final String redColumnName, final String greenColumnName, final String blueColumnName) {
        return
                ViewModels.isModified(viewModel, row, redColumnName) ||
                ViewModels.isModified(viewModel, row, greenColumnName) ||
                ViewModels.isModified(viewModel, row, blueColumnName);
    }


    static void tBgResetColorModified(final ViewModel viewModel, final int row) {
        resetColorModified(viewModel, row, "T_BG_RED", "T_BG_GREEN", "T_BG_BLUE");
    }

    static void lFgResetColorModified(final ViewModel viewModel, final int row) {
        resetColorModified(viewModel, row, "L_FG_RED", "L_FG_GREEN", "L_FG_BLUE");
    }

    static void resetColorModified(final ViewModel viewModel, final int row, final String redColumnName, final String greenColumnName, final String blueColumnName) {
        ViewModels.setModified(viewModel, row, redColumnName, false);
        ViewModels.setModified(viewModel, row, greenColumnName, false);
        ViewModels.setModified(viewModel, row, blueColumnName, false);
    }

}
