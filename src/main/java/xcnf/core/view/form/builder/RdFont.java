/*
 * Converts between AWT Font objects and three adjacent view-model columns: the name sits at the
 * base column, the style at base+1 and the size at base+2. It also writes fonts as XML nodes.
 * Reading goes through modelToFont, which fills empty columns from a default font. Writing goes
 * through fontToModel, which stores only what differs from the default when one is given, so a row
 * with all three columns empty reads back as the default. A name of "null" marks an explicitly
 * absent font: it is written for an RdNullFont, modelToFont turns it into null, and writeFontToXml
 * then emits a node with name "null", style 0 and size 0.
 */
package xcnf.core.view.form.builder;

import java.awt.Font;
import java.io.IOException;
import java.util.Objects;
import java.util.stream.IntStream;

import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

final class RdFont {

    /**
     * Shared marker instance; fontToModel recognises it by its type and stores the "null" name
     * instead of clearing the column.
     */
    public static final RdNullFont NULL_FONT = new RdNullFont();

    private RdFont() {}

    /**
     * Reads the font at a base column index and writes it under nodeName, leaving out anything
     * equal to defaultFont; a font that matches the default in name, style and size writes no node
     * at all.
     */
    static void fontToXml(XmlOutWriter xml, String nodeName, ViewModel model, int row, int baseColumnIndex, 
                                 Font defaultFont) throws IOException {
        Font font = modelToFont(model, row, baseColumnIndex, defaultFont);
        writeFontToXml(xml, nodeName, font, defaultFont);
    }

    static void fontToXml(XmlOutWriter xml, String nodeName, ViewModel model, int row, String columnName,
                                 Font defaultFont) throws IOException {
        Font font = modelToFont(model, row, columnName, defaultFont);
        writeFontToXml(xml, nodeName, font, defaultFont);
    }

    /**
     * Only differing properties are written: with default Dialog, plain, 12 and font Dialog, bold,
     * 12, the node holds just a style element with value 2.
     */
    private static void writeFontToXml(XmlOutWriter xml, String nodeName, Font font, Font defaultFont) throws IOException {
        if (font == null) {
            xml.putSTag(nodeName);
            xml.newline();
            xml.writeXml("name", "null");
            xml.writeXml("style", "0");
            xml.writeXml("size", "0");
            xml.putETag(nodeName);
        } else if (!font.getName().equals(defaultFont.getName()) || font.getStyle() != defaultFont.getStyle() || font.getSize() != defaultFont.getSize()) {
            xml.putSTag(nodeName);
            xml.newline();
            if (!font.getName().equals(defaultFont.getName())) {
                xml.writeXml("name", font.getName());
            }
            if (font.getStyle() != defaultFont.getStyle()) {
                // The AWT style is translated to the 1-to-4 model numbering, so AWT bold (1) is
                // written as 2.
                xml.writeXml("style", Integer.toString(getXcnfStyle(font.getStyle())));
            }
            if (font.getSize() != defaultFont.getSize()) {
                xml.writeXml("size", Integer.toString(font.getSize()));
            }
            xml.putETag(nodeName);
        }
    }

    /**
     * Used when no default font exists, so all three columns are filled and none is left empty to
     * fall back on.
     */
    private static void fontToModelWithoutDefault(Font font, ViewModel model, int row, int column) {
        String name = font.getName();
        model.silentSetValue(name, row, column);
        
        int style = font.getStyle();
        model.silentSetValue(XtTableNode.getXcnfStyle(style), row, column + STYLE_OFFSET);
        
        int size = font.getSize();
        model.silentSetValue(size, row, column + SIZE_OFFSET);
    }

    /**
     * Clears a column where it matches the default, so reading back falls back to the default.
     */
    private static void fontToModelWithDefault(Font font, ViewModel model, int row, int column, Font defaultFont) {
        String name = font.getName();
        String defName = defaultFont.getName();
        if (!name.equals(defName)) {
            model.silentSetValue(name, row, column);
        } else {
            // A cleared column makes modelToFont take this property from the default font when it
            // reads the font back.
            model.silentSetValue(null, row, column);
        }
        
        int style = font.getStyle();
        int defStyle = defaultFont.getStyle();
        if (style != defStyle) {
            model.silentSetValue(XtTableNode.getXcnfStyle(style), row, column + STYLE_OFFSET);
        } else {
            model.silentSetValue(null, row, column + STYLE_OFFSET);
        }
        
        int size = font.getSize();
        int defSize = defaultFont.getSize();
        if (size != defSize) {
            model.silentSetValue(size, row, column + SIZE_OFFSET);
        } else {
            model.silentSetValue(null, row, column + SIZE_OFFSET);
        }
    }

    static void fontToModel(Font font, ViewModel model, int row, int baseColumnIndex, Font defaultFont) {
        try {
            // Listeners are switched off for the three writes and switched back on in the finally
            // block, even if a write throws.
            model.disableListeners(true);
            if (font == null) {
                // A null font clears all three columns, so it reads back as the default font; an
                // RdNullFont instead stores "null" and reads back as null.
                nullFontToModel(null, model, row, baseColumnIndex);
            } else if (font instanceof RdNullFont) {
                nullFontToModel("null", model, row, baseColumnIndex);
            } else if (defaultFont != null) {
                fontToModelWithDefault(font, model, row, baseColumnIndex, defaultFont);
            } else {
                fontToModelWithoutDefault(font, model, row, baseColumnIndex);
            }
        } finally {
            model.disableListeners(false);
        }
    }

    private static void nullFontToModel(String nullString, ViewModel model, int row, int column) {
        model.silentSetValue(nullString, row, column);
        model.silentSetValue(null, row, column + STYLE_OFFSET);
        model.silentSetValue(null, row, column + SIZE_OFFSET);
    }

    static void fontToModel(Font font, ViewModel model, int row, String name, Font defaultFont) {
        int column = ViewModels.findColumn(model, name);
        fontToModel(font, model, row, column, defaultFont);
    }

    static Font modelToFont(ViewModel model, int row, int baseColumnIndex, Font defaultFont) {
        // The "null" marker is checked first and returns without touching defaultFont; every other
        // path reads defaultFont, at least for the comparison below.
        String name = (String)model.getValueAt(row, baseColumnIndex);
        if (Objects.equals(name, "null")) {
            return null;
        }
        if (name == null) {
            name = defaultFont.getName();
        }
        Integer intStyle = ViewModels.getValueAt(model, row, baseColumnIndex + STYLE_OFFSET, Integer.class);
        // Example: a stored style of 4 becomes Font.ITALIC | Font.BOLD (3), and an unknown code
        // such as 7 becomes Font.PLAIN.
        int javaStyle = intStyle != null ? getJavaStyle(intStyle.intValue()) : defaultFont.getStyle();
        
        Integer intSize = ViewModels.getValueAt(model, row, baseColumnIndex + SIZE_OFFSET, Integer.class);
        int size = (intSize != null) ? intSize.intValue() : defaultFont.getSize();
        
        // When name, style and size all match, the defaultFont instance itself is returned instead
        // of a new, equal Font.
        if (!name.equals(defaultFont.getName()) || javaStyle != defaultFont.getStyle() || 
            size != defaultFont.getSize()) {
            return new Font(name, javaStyle, size);
        }
        return defaultFont;
    }

    static Font modelToFont(ViewModel model, int row, String columnName, 
                            Font defaultFont) {
        int column = ViewModels.findColumn(model, columnName);
        return modelToFont(model, row, column, defaultFont);
    }

    /**
     * Returns the given font, or the system default font when it is null.
     */
    static Font getNnFont(Font font1) {
        return font1 != null ? font1 : Defaults.SYSTEM_DEFAULT_FONT;
    }

    /**
     * True when any of the three font columns holds a value, that is, when the row carries at
     * least one font property of its own.
     */
    static boolean hasDefaultFont(ViewModel model, int row, String columnName) {
        int column = ViewModels.findColumn(model, columnName);
        String name = ViewModels.getValueAt(model, row, column, String.class);
        if (name != null) {
            return true;
        }
        Integer style = ViewModels.getValueAt(model, row, column + STYLE_OFFSET, Integer.class);
        if (style != null) {
            return true;
        }
        return model.getValueAt(row, column + SIZE_OFFSET) != null;
    }

    /**
     * The three column indexes that make up one stored font, shared by the modified-flag checks
     * below.
     */
    private static IntStream fontColumnsFor(int baseColumnIndex) {
        return IntStream.of(baseColumnIndex, baseColumnIndex + STYLE_OFFSET, baseColumnIndex + SIZE_OFFSET);
    }

    static boolean isFontModified(ViewModel viewModel, int row, String columnName) {
        int baseColumnIndex = ViewModels.findColumn(viewModel, columnName);
        // A font counts as modified if any of its three columns is modified.
        return fontColumnsFor(baseColumnIndex).anyMatch(columnIndex -> viewModel.isModified(row, columnIndex));
    }

    static void resetFontModified(ViewModel viewModel, int row, String columnName) {
        int baseColumnIndex = ViewModels.findColumn(viewModel, columnName);
        fontColumnsFor(baseColumnIndex).forEach(columnIndex -> viewModel.setModified(false, row, columnIndex));
    }

    /**
     * Maps the model numbering 1 to 4 back to AWT style bits; the mapping is needed because model
     * code 3 means italic, while AWT value 3 means bold italic.
     */
    private static int getJavaStyle(int i) {
        return switch (i) {
            case RdFont.PLAIN -> Font.PLAIN;
            case RdFont.BOLD -> Font.BOLD;
            case RdFont.ITALIC -> Font.ITALIC;
            case RdFont.ITALIC_BOLD -> Font.ITALIC | Font.BOLD;
            default -> Font.PLAIN;
        };
    }

    /**
     * Inverse of getJavaStyle; an AWT style outside the four combinations becomes 0, which
     * getJavaStyle reads back as plain.
     */
    private static int getXcnfStyle(int i) {
        return switch (i) {
            case Font.PLAIN -> RdFont.PLAIN;
            case Font.BOLD -> RdFont.BOLD;
            case Font.ITALIC -> RdFont.ITALIC;
            case Font.ITALIC | Font.BOLD -> RdFont.ITALIC_BOLD;
            default -> 0;
        };
    }

    /**
     * Offsets from the base name column: the style follows at +1 and the size at +2.
     */
    private static final int STYLE_OFFSET = 1;
    private static final int SIZE_OFFSET = 2;

    private static final int PLAIN = 1;
    private static final int BOLD = 2;
    private static final int ITALIC = 3;
    private static final int ITALIC_BOLD = 4;
}
