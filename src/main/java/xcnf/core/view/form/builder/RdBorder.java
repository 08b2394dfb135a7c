package xcnf.core.view.form.builder;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Rendering rules for Javaform's "border"
 * elements.
 *
 */
public final class RdBorder {
    // @formatter:off
    public static final int NO_BORDER       = 0;
    /**
     * Type codes stored in the BORDER_TYPE column and switched on when writing XML and rebuilding
     * borders.
     */
    public static final int EMPTY_BORDER    = 1;
    public static final int LINE_BORDER     = 2;
    public static final int TITLED_BORDER   = 4;
    public static final int ETCHED_BORDER   = 5;

    /**
     * This is my shorthand way of saying that 
     * both the outside border and the inside border
     * may have the following properties:
     * 
     *   EmptyBorder
     *   LineBorder
     *   TitledBorder
     *   EtchedBorder
     */
    public final static String BORDER_TYPE = "BORDER_TYPE";

    /*
     * Strings which represent internal
     * columns of various borders.
     */
    public final static String E_TOP    = "E_TOP";
    public final static String E_LEFT   = "E_LEFT";
    public final static String E_BOTTOM = "E_BOTTOM";
    public final static String E_RIGHT  = "E_RIGHT";
    public final static String L_RED    = "L_RED";
    public final static String L_GREEN  = "L_GREEN";
    public final static String L_BLUE   = "L_BLUE";
    public final static String L_THICKNESS  = "L_THICKNESS";
    public final static String L_ROUNDED    = "L_ROUNDED";
    public final static String ET_ETCH  = "ET_ETCH";
    public final static String ET_RED   = "ET_RED";
    public final static String ET_GREEN = "ET_GREEN";
    public final static String ET_BLUE  = "ET_BLUE";
    public final static String T_TEXT   = "T_TEXT";
    public final static String T_FNAME  = "T_FNAME";
    public final static String T_FSTYLE = "T_FSTYLE";
    public final static String T_FSIZE  = "T_FSIZE";
    public final static String T_JUST   = "T_JUST";
    public final static String T_POS    = "T_POS";
    // @formatter:on

    /**
     * Denotes whether this is an inside border or an outside border.
     */
    public static enum BorderBaseType {
        // @formatter:off
        LI("LI_", null), // Is this an inside border or an outside border?
        T_INSIDE("T_I_", LI), // And if this is a titled border, are we dealing with the title, or the border?
        T("T_", T_INSIDE); // Value here is the prefix to the column name related to this type.
        // @formatter:on

        /**
         * For the model, the prefix to a column name related to this BaseType.
         */
        private final String columnNamePrefix;

        private final BorderBaseType innerType;

        private BorderBaseType(final String columnNamePrefix, BorderBaseType innerType) {
            this.columnNamePrefix = columnNamePrefix;
            this.innerType = innerType;
        }

        public Optional<BorderBaseType> getInnerType() {
            return Optional.ofNullable(this.innerType);
        }

        public String getColumnNamePrefix() {
            return this.columnNamePrefix;
        }
    }

    /**
     * These are the per-type setting columns that get cleared and checked for changes. BORDER_TYPE
     * is kept apart because noBorderToModel sets it separately.
     */
    private static final String BORDER_CONFIG_COLUMNS[] = { //
            E_TOP, E_LEFT, E_BOTTOM, E_RIGHT, // Empty Border
            L_RED, L_GREEN, L_BLUE, L_THICKNESS, L_ROUNDED, // Line Border
            ET_ETCH, ET_RED, ET_GREEN, ET_BLUE, // Etched Border
            T_TEXT, T_FNAME, T_JUST, T_POS // Titled Border
    };

    /**
     * A shared marker instance that modelToSimpleBorder returns for NO_BORDER and borderToModel
     * recognises by type.
     */
    public static final RdNoBorder RD_NO_BORDER = new RdNoBorder();

    // cannot instantiate
    private RdBorder() {
    }

    /**
     * Writes an empty border to the writer if the given row and column indicates that it is one.
     *
     * @param writer   Writer to send the XML to.
     * @param model    Model that suppers the column.
     * @param row      Row in the model.
     * @param baseType Denotes whether this is an inside or an outside border.
     *
     * @throws IOException When appending to writer fails.
     */
    private static void emptyBorderToXml(
            XmlOutWriter writer,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) throws IOException {
        Integer top = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_TOP, Integer.class
        );
        // All four insets must be present, or no emptyBorder element is written.
        if (top == null) {
            return;
        }

        Integer left = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_LEFT, Integer.class
        );
        if (left == null) {
            return;
        }

        Integer bottom = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_BOTTOM, Integer.class
        );
        if (bottom == null) {
            return;
        }

        Integer right = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_RIGHT, Integer.class
        );
        if (right == null) {
            return;
        }

        writer.putSTag("emptyBorder");
        writer.newline();
        writer.writeXml("top", Integer.toString(top));
        writer.writeXml("left", Integer.toString(left));
        writer.writeXml("bottom", Integer.toString(bottom));
        writer.writeXml("right", Integer.toString(right));
        writer.putETag("emptyBorder");
    }

    /**
     * Checks whether the color at a given row and column exists and can be rendered.
     *
     * @param model    Model that holds the column.
     * @param row      Row in the model.
     * @param baseType Denotes whether this is an inside or an outside border.
     *
     * @return True if it can be rendered, and false if not.
     */
    private static boolean hasColor(ViewModel model, int row, BorderBaseType baseType) {
        Integer red = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + L_RED, Integer.class
        );
        if (red == null) {
            return false;
        }

        Integer green = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + L_GREEN, Integer.class
        );
        if (green == null) {
            return false;
        }

        Integer blue = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + L_BLUE, Integer.class
        );
        if (blue == null) {
            return false;
        }

        return true;
    }

    /**
     * Writes a line border to the writer if the row and column in the model indicates that it exists. in the model.
     *
     * @param writer   Writer to send the XML to.
     * @param model    Model that supports the column.
     * @param row      Row in the model.
     * @param baseType Type of the border, whether inside or outside.
     *
     * @throws IOException
     */
    private static void lineBorderToXml(
            XmlOutWriter writer,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) throws IOException {
        // A line border is written only when all three color parts and the thickness are present.
        // Otherwise nothing is written, not even an empty tag.
        if (!hasColor(model, row, baseType)) {
            return;
        }

        Integer thickness = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + L_THICKNESS, Integer.class
        );
        if (thickness == null) {
            return;
        }

        // Unlike thickness, a missing rounded value does not stop the output and is written as false.
        Boolean rounded = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + L_ROUNDED, Boolean.class
        );
        writer.putSTag("lineBorder");
        writer.newline();
        lColorToXml(writer, model, row, baseType);
        writer.writeXml("thickness", Integer.toString(thickness));
        writer.writeXml("rounded", Boolean.TRUE.equals(rounded) ? "1" : "0");
        writer.putETag("lineBorder");
    }

    /**
     * Writes the border color to the writer.
     *
     * @param writer   Output writer.
     * @param model    Model that supports the column.
     * @param row      Row in the model.
     * @param baseType Type of border.
     *
     * @throws IOException
     */
    private static void lColorToXml(
            XmlOutWriter writer,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) throws IOException {
        RdColor.colorToXml(
                writer, "color", model, row, baseType.getColumnNamePrefix() + L_RED, baseType.getColumnNamePrefix() + L_GREEN, baseType.getColumnNamePrefix() + L_BLUE
        );
    }

    /**
     * Writes an etched border to the writer when the row and column indicated in the model indicates an etched border.
     *
     * @param writer   Writer to send the XML to.
     * @param model    Model that supports the column.
     * @param row      Row in the model.
     * @param baseType Type of border.
     *
     * @throws IOException When appending to the writer fails.
     */
    private static void etchedBorderToXml(
            XmlOutWriter writer,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) throws IOException {
        // A missing ET_ETCH value counts as LOWERED, matching modelToEtchedBorder.
        int etchType = ViewModels.getOptionalValueAt(
                model,
                row,
                baseType.getColumnNamePrefix() + ET_ETCH,
                Integer.class
        ).orElse(EtchedBorder.LOWERED);

        writer.putSTag("etchedBorder");
        writer.newline();

        // LOWERED is the default on both the write and the read side, so "et" is written only for
        // another etch type.
        if (etchType != EtchedBorder.LOWERED) {
            writer.writeXml("et", Integer.toString(etchType));
        }

        lColorToXml(writer, model, row, baseType);

        RdColor.colorToXml(
                writer,
                "shadow",
                model,
                row,
                baseType.getColumnNamePrefix() + ET_RED,
                baseType.getColumnNamePrefix() + ET_GREEN,
                baseType.getColumnNamePrefix() + ET_BLUE
        );

        writer.putETag("etchedBorder");
    }

    /**
     * Writes an "outer" titled border to the writer.
     *
     * @param writer   Output writer.
     * @param inout    Options object, including defaults.
     * @param model    Model that supports the column.
     * @param row      Row in the model.
     * @param baseType Type of border.
     *
     * @throws IOException When attempt to append to the writer fails.
     */
    private static void titledBorderToXml(
            XmlOutWriter writer,
            RdToXmlOptions inout,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) throws IOException {
        // LI columns hold only the border wrapped by a title and have no title columns, so a
        // titled type code under LI produces no output. This also stops the LI recursion below
        // from nesting another title.
        if (baseType == BorderBaseType.LI) {
            return;
        }

        String title = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + T_TEXT, String.class
        );
        Integer pos = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + T_POS, Integer.class
        );
        Integer just = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + T_JUST, Integer.class
        );
        writer.putSTag("titledBorder");
        writer.newline();

        // Use the inner type to write inner stuff.
        borderToXml(writer, inout, model, row, BorderBaseType.LI, false);

        if (title != null) {
            writer.writeXml("title", title);
        }

        if (pos != null) {
            writer.writeXml("pos", pos.toString());
        }

        if (just != null) {
            writer.writeXml("just", just.toString());
        }

        // The label font from the defaults is passed as the parent font for the title font.
        Font parentFont = DefaultsHelper.getParentFont(
                inout.getDefaults(),
                Defaults::getLabelFont
        );
        RdFont.fontToXml(
                writer,
                "font",
                model,
                row,
                baseType.getColumnNamePrefix() + RdBorder.T_FNAME,
                parentFont
        );

        lColorToXml(writer, model, row, baseType);

        writer.putETag("titledBorder");
    }

    /**
     * Writes a border to the writer based on the row and column indicated in the model.
     *
     * @param writer   Writer to write the XML representation to.
     * @param inout    Options object, including defaults.
     * @param model    Model that supports the column.
     * @param row      Row in the model.
     * @param baseType Type of border.
     * @param outer    True if this is currently being rendered as an "outside" border, and not an inside border.
     *
     * @throws IOException When writing to writer fails.
     */
    static void borderToXml(
            XmlOutWriter writer,
            RdToXmlOptions inout,
            ViewModel model,
            int row,
            BorderBaseType baseType,
            boolean outer
    ) throws IOException {
        // Do a check to see if it is compound...
        if (outer) {
            // Only the inner type's own BORDER_TYPE column is checked here. A value there is what
            // makes this a compound border, and any non-null type code counts. For LI, which has
            // no inner type, the stream is empty and the border is never compound.
            Optional<Integer> innerType = baseType.getInnerType()
                    .stream()
                    .map(
                            innerBaseType -> ViewModels.
                                    <Integer>getValueAt(
                                            model, row,
                                            innerBaseType.getColumnNamePrefix() + RdBorder.BORDER_TYPE,
                                            Integer.class
                                    )
                    )
                    .filter(Objects::nonNull)
                    .findFirst();

            if (innerType.isPresent()) {
                writer.putSTag("compoundBorder");
                writer.newline();

                // TODO: Validate inner.
                borderToXml(writer, inout, model, row, baseType, false);
                borderToXml(writer, inout, model, row, baseType.getInnerType().get(), false);

                writer.putETag("compoundBorder");
                return;
            }
        }

        // Is not compound.
        Integer type = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + BORDER_TYPE, Integer.class
        );
        // A row with no type code at this prefix produces no output.
        if (type == null) {
            return;
        }

        switch (type) {
            case RdBorder.NO_BORDER:
                writer.putSTag("noBorder");
                writer.newline();
                writer.putETag("noBorder");
                break;

            case RdBorder.EMPTY_BORDER:
                emptyBorderToXml(writer, model, row, baseType);
                break;

            case RdBorder.LINE_BORDER:
                lineBorderToXml(writer, model, row, baseType);
                break;

            case RdBorder.TITLED_BORDER:
                titledBorderToXml(writer, inout, model, row, baseType);
                break;

            case RdBorder.ETCHED_BORDER:
                etchedBorderToXml(writer, model, row, baseType);
                break;

            // Other codes write nothing.
            default:
                break;
        }
    }

    /**
     * Sets the given color to the row and column indicated in the model.
     * @param lineColor Color to set into the model.
     * @param model Model.
     * @param row Row in the model.
     * @param baseType Border type.
     */
    private static void lColorToModel(
            Color lineColor,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {
        RdColor.colorToModel(
                lineColor,
                model,
                row,
                baseType.getColumnNamePrefix() + RdBorder.L_RED,
                baseType.getColumnNamePrefix() + RdBorder.L_GREEN,
                baseType.getColumnNamePrefix() + RdBorder.L_BLUE
        );
    }

    /**
     * Moves the shadow color of an etched border to the model.
     * @param color Shadow color.
     * @param model Model that receives the shadow color.
     * @param row Row at which to place the colors.
     */
    private static void etColorToModel(Color color, ViewModel model, int row, BorderBaseType baseType) {
        RdColor.colorToModel(
                color,
                model,
                row,
                baseType.getColumnNamePrefix() + RdBorder.ET_RED,
                baseType.getColumnNamePrefix() + RdBorder.ET_GREEN,
                baseType.getColumnNamePrefix() + RdBorder.ET_BLUE
        );
    }

    /**
     * Nulls out border properties in the specified row.
     *
     * @param model Model that contains values.
     * @param row   Row at which to null-out stuff.
     */
    private static void noBorderToModel(ViewModel model, int row, BorderBaseType baseType) {
        // The type is set to NO_BORDER before the clearing loop. BORDER_CONFIG_COLUMNS does not
        // include BORDER_TYPE, so the loop leaves this value in place.
        ViewModels.silentSetValue(model, RdBorder.NO_BORDER, row, baseType.getColumnNamePrefix() + RdBorder.BORDER_TYPE);

        for (String column : BORDER_CONFIG_COLUMNS) {
            AbstractColumnDesc columndesc =
                    ViewModels.findColumnDesc(model, baseType.getColumnNamePrefix() + column);

            // Columns described as boolean are cleared to FALSE rather than null. Other config
            // columns under this prefix become null.
            ViewModels.silentSetValue(
                    model,
                    (
                            (columndesc instanceof ColumnDescBoolean) ? Boolean.FALSE : null
                    ),
                    row,
                    baseType.getColumnNamePrefix() + column
            );
        }
    }

    /**
     * Sets EmptyBorder properties into columns of the specified row of the model.
     *
     * @param emptyBorder Border from which to extract properties.
     * @param model       Target model.
     * @param row         Row at which to set columns.
     */
    private static void emptyBorderToModel(
            EmptyBorder emptyBorder,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {
        Insets insets = emptyBorder.getBorderInsets();
        ViewModels.silentSetValue(model, RdBorder.EMPTY_BORDER, row, baseType.getColumnNamePrefix() + RdBorder.BORDER_TYPE);
        ViewModels.silentSetValue(model, insets.top, row, baseType.getColumnNamePrefix() + E_TOP);
        ViewModels.silentSetValue(model, insets.left, row, baseType.getColumnNamePrefix() + E_LEFT);
        ViewModels.silentSetValue(model, insets.bottom, row, baseType.getColumnNamePrefix() + E_BOTTOM);
        ViewModels.silentSetValue(model, insets.right, row, baseType.getColumnNamePrefix() + E_RIGHT);
    }

    /**
     * Sets LineBorder properties into columns of the specified row of the model.
     *
     * @param lineBorder Border from which to extract properties.
     * @param model      Target model.
     * @param row        Row at which to set columns.
     */
    private static void lineBorderToModel(
            LineBorder lineBorder,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {

        ViewModels.silentSetValue(model, RdBorder.LINE_BORDER, row, baseType.getColumnNamePrefix() + RdBorder.BORDER_TYPE);

        // Red, Green, Blue
        lColorToModel(lineBorder.getLineColor(), model, row, baseType);

        int thickness = lineBorder.getThickness();
        ViewModels.silentSetValue(model, thickness, row, baseType.getColumnNamePrefix() + RdBorder.L_THICKNESS);

        boolean rounded = lineBorder.getRoundedCorners();
        ViewModels.silentSetValue(model, rounded, row, baseType.getColumnNamePrefix() + RdBorder.L_ROUNDED);
    }
    
    /**
     * Sets CompundBorder properties into columns of the specified row of the model. 
     * @param compundBorder
     * @param model
     * @param row
     * @param baseType
     */
    private static void compoundBorderToModel(
            CompoundBorder compundBorder,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {
        // Recursively call borderToModel.
        Border outside = compundBorder.getOutsideBorder();
        // The outside half is stored under this level's own prefix.
        borderToModel(outside, model, row, baseType);
        
        // The inside half goes to the next level of the chain. For LI, which has none, the inside
        // border is not stored at all.
        baseType.getInnerType().ifPresent(innerType -> {
            Border inside = compundBorder.getInsideBorder();
            borderToModel(inside, model, row, innerType);
        });
    }

    /**
     * Sets EtchedBorder properties into columns of the specified row of the model.
     *
     * @param etchedBorder Border to extract properties from.
     * @param model        Model containing columns.
     * @param row          Row which will receive values.
     */
    private static void etchedBorderToModel(
            EtchedBorder etchedBorder,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {

        ViewModels.silentSetValue(model, RdBorder.ETCHED_BORDER, row, baseType.getColumnNamePrefix() + RdBorder.BORDER_TYPE);
        ViewModels.silentSetValue(model, etchedBorder.getEtchType(), row, baseType.getColumnNamePrefix() + ET_ETCH);
        // The highlight color reuses the L_ columns and only the shadow has its own ET_ columns.
        // etchedBorderToXml and modelToEtchedBorder read them back the same way.
        lColorToModel(etchedBorder.getHighlightColor(), model, row, baseType);
        etColorToModel(etchedBorder.getShadowColor(), model, row, baseType);
    }

    /**
     * Sets TitledBorder properties into columns of the specified row of the model.
     *
     * @param titledBorder TitledBorder to extract properties from.
     * @param model        Model to send values into.
     * @param row          Row which will receive the values.
     */
    private static void titledBorderToModel(
            TitledBorder titledBorder,
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {

        // Note that the inner border is stored by recursion.
        ViewModels.silentSetValue(model, RdBorder.TITLED_BORDER, row, baseType.getColumnNamePrefix() + RdBorder.BORDER_TYPE);

        Border baseBorder = titledBorder.getBorder();
        // A base border equal to the look-and-feel default is not stored. On the way back, an
        // empty LI level then yields null, and TitledBorder falls back to that same default.
        if (!baseBorder.equals(UIManager.getBorder("TitledBorder.border"))) {
            borderToModel(baseBorder, model, row, BorderBaseType.LI);
        }

        String title = titledBorder.getTitle();
        ViewModels.silentSetValue(model, title, row, baseType.getColumnNamePrefix() + T_TEXT);

        int titlePos = titledBorder.getTitlePosition();
        // Zero is TitledBorder's DEFAULT_POSITION. It is stored as null, and modelToTitledBorder
        // turns null back into the default, so the value round-trips.
        if (titlePos != 0) {
            ViewModels.silentSetValue(model, titlePos, row, baseType.getColumnNamePrefix() + T_POS);
        } else {
            ViewModels.silentSetValue(model, null, row, baseType.getColumnNamePrefix() + T_POS);
        }

        int titleJust = titledBorder.getTitleJustification();
        // Zero is DEFAULT_JUSTIFICATION and is handled like the position: null in the model, the
        // default on rebuild.
        if (titleJust != 0) {
            ViewModels.silentSetValue(model, titleJust, row, baseType.getColumnNamePrefix() + T_JUST);
        } else {
            ViewModels.silentSetValue(model, null, row, baseType.getColumnNamePrefix() + T_JUST);
        }

        // getFont
        Font font = titledBorder.getTitleFont();
        // Only a font that differs from the look-and-feel title font is stored. An unchanged font
        // leaves the font columns as they were.
        if (!font.equals(UIManager.getFont("TitledBorder.font"))) {
            RdFont.fontToModel(font, model, row, baseType.getColumnNamePrefix() + T_FNAME, font);
        }

        // getTitleColor() - Returns the color of the title..
        Color borderColor = Objects.requireNonNullElseGet(
                titledBorder.getTitleColor(),
                () -> UIManager.getColor("TitledBorder.titleColor")
        );
        if (!borderColor.equals(UIManager.getColor("TitledBorder.titleColor"))) {
            lColorToModel(borderColor, model, row, baseType);
        }
    }

    /**
     * Takes a border and writes its properties in a style that can be
     * rendered into XML.
     * @param border Border to translate into XML properties.
     * @param model Model that contains the columns.
     * @param row Row at which to set properties.
     */
    static void borderToModel(Border border, ViewModel model, int row, BorderBaseType baseType) {
        try {
            // Listeners stay off while the many columns of one border are set. The finally block
            // turns them back on even if a setter throws.
            model.disableListeners(true);

            switch (border) {
                case RdNoBorder noBorder -> noBorderToModel(model, row, baseType);
                case EmptyBorder emptyBorder -> emptyBorderToModel(emptyBorder, model, row, baseType);
                case LineBorder lineBorder -> lineBorderToModel(lineBorder, model, row, baseType);
                case CompoundBorder compundBorder -> compoundBorderToModel(compundBorder, model, row, baseType);
                case EtchedBorder etchedBorder -> etchedBorderToModel(etchedBorder, model, row, baseType);
                case TitledBorder titledBorder -> titledBorderToModel(titledBorder, model, row, baseType);

                // A null or unrecognised border clears the config columns but leaves BORDER_TYPE
                // as it was, unlike noBorderToModel, which also sets the type to NO_BORDER.
                case null, default ->
                {
                    // Boolean columns get FALSE instead of null, matching noBorderToModel.
                    for (String column : BORDER_CONFIG_COLUMNS) {
                        final AbstractColumnDesc columnDesc =
                                ViewModels.findColumnDesc(model, baseType.getColumnNamePrefix() + column);

                        ViewModels.silentSetValue(
                                model,
                                (
                                        (columnDesc instanceof ColumnDescBoolean) ? Boolean.FALSE : null
                                ),
                                row,
                                baseType.getColumnNamePrefix() + column
                        );
                    }
                }
            }
        } finally {
            model.disableListeners(false);
        }
    }

    /**
     * Turns model columns into a border.
     *
     * @param row     Row in the model.
     * @param model   Model that supports the columns.
     * @param outside True if this is the first (outside) border.
     */
    static Border modelToBorder(ViewModel model, int row, boolean outside, BorderBaseType baseType) {

        if (outside) {

            Integer btype = ViewModels.getValueAt(
                    model, row, baseType.getColumnNamePrefix() + BORDER_TYPE, Integer.class
            );

            // A compound border is built only when both this level and the inner level carry a
            // type code. Otherwise the row falls through to a single border at this level.
            if (
                    btype != null &&
                            baseType.getInnerType().isPresent() &&
                            ViewModels.getValueAt(
                                    model, row,
                                    baseType.getInnerType().get().getColumnNamePrefix() + BORDER_TYPE,
                                    Integer.class
                            ) != null
            ) {
                // Valid compound border.
                return modelToCompoundBorder(model, row, baseType);
            }

        } else // Not outside...
            if (
                    baseType.getInnerType().isEmpty() ||
                            ViewModels.
                                    getValueAt(
                                            model, row,
                                            baseType.getInnerType().get().getColumnNamePrefix() + BORDER_TYPE,
                                            Integer.class
                                    ) == null
            ) {
                return null;
            }

        return modelToSimpleBorder(model, row, outside, baseType);
    }

    private static Border modelToSimpleBorder(ViewModel model, int row, boolean outside, BorderBaseType baseType) {
        // With outside=false the inner level's prefix is read, not the caller's. For example,
        // baseType T gives T_INSIDE columns.
        BorderBaseType borderType = (outside) ? baseType : baseType.getInnerType().get();
        Integer btype = ViewModels.getValueAt(model, row, borderType.getColumnNamePrefix() + RdBorder.BORDER_TYPE, Integer.class);
        if (btype == null) {
            return null;
        }

        Border border;
        switch (btype) {
            case RdBorder.EMPTY_BORDER -> border = modelToEmptyBorder(model, row, borderType);
            case RdBorder.NO_BORDER -> border = RdBorder.RD_NO_BORDER;
            case RdBorder.LINE_BORDER -> border = modelToLineBorder(model, row, borderType);
            case RdBorder.TITLED_BORDER -> border = modelToTitledBorder(model, row, borderType);
            case RdBorder.ETCHED_BORDER -> border = modelToEtchedBorder(model, row, borderType);
            default -> border = null;
        }

        // Null means no type code or an unknown one, or that the type's builder found required
        // values missing.
        return border; // May be null.
    }

    private static Border modelToCompoundBorder(ViewModel model, int row, BorderBaseType baseType) {
        Border outside = modelToSimpleBorder(model, row, true, baseType);
        Border inside = modelToSimpleBorder(model, row, false, baseType);

        // If either half cannot be built, the other is returned alone rather than wrapping a null
        // in a CompoundBorder.
        if (outside == null) {
            return inside;
        }

        if (inside == null) {
            return outside;
        }

        return new CompoundBorder(outside, inside);
    }

    private static Border modelToEmptyBorder(ViewModel model, int row, BorderBaseType baseType) {
        // set empty border information
        Integer top = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_TOP, Integer.class
        );
        // All four insets must be present, or null is returned and the caller gets no border for
        // this level.
        if (top == null) {
            return null;
        }

        Integer left = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_LEFT, Integer.class
        );
        if (left == null) {
            return null;
        }

        Integer bottom = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_BOTTOM, Integer.class
        );
        if (bottom == null) {
            return null;
        }

        Integer right = ViewModels.getValueAt(
                model, row, baseType.getColumnNamePrefix() + E_RIGHT, Integer.class
        );
        if (right == null) {
            return null;
        }

        return new EmptyBorder(top, left, bottom, right);
    }

    private static Color lModelToColor(ViewModel model, int row, BorderBaseType baseType) {
        return RdColor.modelToColor(
                model, row, baseType.getColumnNamePrefix() + RdBorder.L_RED, baseType.getColumnNamePrefix() + RdBorder.L_GREEN, baseType.getColumnNamePrefix() + RdBorder.L_BLUE
        );
    }

    private static Border modelToLineBorder(ViewModel model, int row, BorderBaseType baseType) {
        // Missing values fall back to black, thickness 1 and square corners. With those defaults,
        // a row holding only the type code still builds a line border.
        Color color = Objects.requireNonNullElse(lModelToColor(model, row, baseType), Color.BLACK);

        Integer thickness = ViewModels.
                <Integer>getOptionalValueAt(
                        model,
                        row,
                        baseType.getColumnNamePrefix() + RdBorder.L_THICKNESS,
                        Integer.class
                )
                .orElse(1);
        Boolean rounded = ViewModels.
                <Boolean>getOptionalValueAt(
                        model,
                        row,
                        baseType.getColumnNamePrefix() + RdBorder.L_ROUNDED,
                        Boolean.class
                )
                .orElse(Boolean.FALSE);

        return new LineBorder(color, thickness, rounded);
    }

    private static Border modelToEtchedBorder(ViewModel model, int row, BorderBaseType baseType) {
        Integer etchType = ViewModels.getValueAt(model, row, baseType.getColumnNamePrefix() + ET_ETCH, Integer.class);
        Color highLight = lModelToColor(model, row, baseType);
        Color shadow = RdColor.modelToColor(
                model, row, baseType.getColumnNamePrefix() + RdBorder.ET_RED, baseType.getColumnNamePrefix() + RdBorder.ET_GREEN, baseType.getColumnNamePrefix() + RdBorder.ET_BLUE
        );

        // A missing etch type becomes LOWERED. The colors are passed on as read, possibly null.
        return new EtchedBorder(
                (etchType == null) ? EtchedBorder.LOWERED : etchType, highLight, shadow
        );
    }

    /**
     * Builds a titled border from the columns of the model.
     *
     * @param model       Model that holds the border columns.
     * @param row         Row in the model to read the data from.
     * @param baseType  Whether this BorderDesc is rendered as an inside or outside border.
     *
     * @return The titled border described by the model.
     */
    private static Border modelToTitledBorder(
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {
        // Passing T_INSIDE with outside=false makes modelToSimpleBorder read the columns of its
        // inner type, LI. If LI has no BORDER_TYPE, null is passed on to TitledBorder, which then
        // uses its look-and-feel default border.
        Border border = modelToBorder(model, row, false, BorderBaseType.T_INSIDE);
        String title = Strings.nullToEmpty(
                ViewModels.getValueAt(
                        model, row, baseType.getColumnNamePrefix() + T_TEXT, String.class
                )
        );

        // A missing position or justification becomes TitledBorder's default, the value
        // titledBorderToModel maps to null.
        int pos = ViewModels.
                <Integer>getOptionalValueAt(
                        model,
                        row,
                        baseType.getColumnNamePrefix() + RdBorder.T_POS,
                        Integer.class
                )
                .orElse(TitledBorder.DEFAULT_POSITION);

        int just = ViewModels.
                <Integer>getOptionalValueAt(
                        model,
                        row,
                        baseType.getColumnNamePrefix() + RdBorder.T_JUST,
                        Integer.class
                )
                .orElse(TitledBorder.DEFAULT_JUSTIFICATION);

        // The look-and-feel title font is the fallback when the font columns are empty.
        Font defaultFont = UIManager.getFont("TitledBorder.font");

        Font font = RdFont.modelToFont(
                model, row, baseType.getColumnNamePrefix() + RdBorder.T_FNAME, defaultFont
        );

        // The title color comes from the L_ columns, the same ones titledBorderToModel fills.
        Color color = lModelToColor(model, row, baseType);

        return new TitledBorder(border, title, just, pos, font, color);

    }

    /**
     * Detects whether a row and column in this model has a border set...
     *
     * @param model            Model to check.
     * @param row              Row to check
     * @param baseColumnName   This'll be the column name prefix,
     *                   which is set for the respective BorderBaseType.
     *
     * @return True if there is a border configured, and False otherwise.
     */
    static boolean hasDefaultBorder(ViewModel model, int row, String baseColumnName) {
        // Any non-null value in the given column counts as a border being set.
        return ViewModels.getValueAt(model, row, baseColumnName) != null;
    }

    /**
     * Detects whether any of the border-related columns have been modified.
     *
     * @param model Model containing the columns.
     * @param row   Row to check.
     *
     * @return True if any of the columns were modified.
     */
    static boolean isBorderModified(ViewModel model, int row) {
        // Every prefix level is checked, so a change to an inner or title level also counts.
        return Stream.of(BorderBaseType.values())
                .anyMatch(
                        baseType -> isBorderModified(model, row, baseType)
                );
    }

    /**
     * Produces full column names joined with a single prefix.
     * @param baseType
     * @param columns
     * @return
     */
    public static Stream<String> columnNamesForBaseType(BorderBaseType baseType, String... columns) {
        return Stream.of(columns).map(column -> baseType.getColumnNamePrefix() + column);
    }

    /**
     * Produces column names including the prefix of the baseType, which have a corresponding column in
     * the model.
     * @param model
     * @param baseType
     * @return A stream of column names.
     */
    public static Stream<String> existingColumnsForBaseType(ViewModel model, BorderBaseType baseType) {
        // Not every prefix has every config column in the model. Names the model does not know,
        // where findColumn gives -1, are dropped before modification state is read or reset.
        return columnNamesForBaseType(baseType, BORDER_CONFIG_COLUMNS).filter(
                columName -> model.findColumn(columName) != -1
        );
    }
    
    /**
     * Detects whether any of the border-related columns have been modified.
     *
     * @param model Model containing the columns.
     * @param row   Row to check.
     *
     * @return True if any of the columns were modified.
     */
    private static boolean isBorderModified(ViewModel model, int row, BorderBaseType baseType) {
        return existingColumnsForBaseType(model, baseType).anyMatch(columnName -> ViewModels.isModified(model, row, columnName));
    }

    /**
     * Resets modification state of all border-related columns.
     * @param model Model to check for border-related columns.
     * @param row Row to clear modification bit.
     */
    static void resetBorderModified(ViewModel model, int row) {
        // Clears the modification state for every prefix level, mirroring isBorderModified.
        for (BorderBaseType baseType : BorderBaseType.values()) {
            resetBorderModified(model, row, baseType);    
        }
    }

    /**
     * Resets modification state of all border-related columns.
     *
     * @param model Model to check for border-related columns.
     * @param row   Row to clear modification bit.
     */
    private static void resetBorderModified(
            ViewModel model,
            int row,
            BorderBaseType baseType
    ) {
        existingColumnsForBaseType(model, baseType).forEach(columnName -> ViewModels.setModified(model, row, columnName, false));
    }
}
