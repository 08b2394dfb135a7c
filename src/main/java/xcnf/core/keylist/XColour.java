/*
 * Defines a built-in keylist of colours: each public constant names an integer code from 0 to 56,
 * and DATA pairs the same codes with the labels that the BuildinKeylist base class receives
 * together with a view context and a name.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * The key type is the Integer colour code and the value type its String label, as the generic
 * arguments and the rows of DATA show.
 */
public final class XColour extends BuildinKeylist<Integer, String> {
    /**
     * Code 0 pairs with the placeholder label " --- " in DATA rather than with a colour name.
     */
    public static final int NONE = 0;
    public static final int AQUA = 1;
    public static final int BLACK = 2;
    public static final int BLUE = 3;
    public static final int BLUE_GREY = 4;
    public static final int BLUE2 = 5;
    public static final int BRIGHT_GREEN = 6;
    public static final int BROWN = 7;
    public static final int CORAL = 8;
    public static final int DARK_BLUE = 9;
    public static final int DARK_BLUE2 = 10;
    public static final int DARK_GREEN = 11;
    public static final int DARK_PURPLE = 12;
    public static final int DARK_RED = 13;
    public static final int DARK_RED2 = 14;
    public static final int DARK_TEAL = 15;
    public static final int DARK_YELLOW = 16;
    public static final int GOLD = 17;
    public static final int GRAY_25 = 18;
    public static final int GRAY_50 = 19;
    public static final int GRAY_80 = 20;
    public static final int GREEN = 21;
    public static final int ICE_BLUE = 22;
    public static final int INDIGO = 23;
    public static final int IVORY = 24;

    public static final int LAVENDER = 25;
    public static final int LIGHT_BLUE = 26;
    public static final int LIGHT_GREEN = 27;
    public static final int LIGHT_ORANGE = 28;
    public static final int LIGHT_TURQUOISE = 29;
    public static final int LIGHT_TURQUOISE2 = 30;
    public static final int LIME = 31;
    public static final int OCEAN_BLUE = 32;
    public static final int OLIVE_GREEN = 33;
    public static final int ORANGE = 34;
    public static final int PALE_BLUE = 35;
    /**
     * PALETTE_BLACK (36) is a separate code from BLACK (2), with its own label.
     */
    public static final int PALETTE_BLACK = 36;
    public static final int PERIWINKLE = 37;
    public static final int PINK = 38;
    public static final int PINK2 = 39;
    public static final int PLUM = 40;
    public static final int PLUM2 = 41;
    public static final int RED = 42;
    public static final int ROSE = 43;
    public static final int SEA_GREEN = 44;
    public static final int SKY_BLUE = 45;
    public static final int TAN = 46;
    public static final int TEAL = 47;
    public static final int TEAL2 = 48;
    public static final int TURQUOISE = 49;
    public static final int TURQOISE2 = 50;
    public static final int VERY_LIGHT_YELLOW = 51;

    public static final int VIOLET = 52;
    public static final int VIOLET2 = 53;
    public static final int WHITE = 54;
    public static final int YELLOW = 55;
    public static final int YELLOW2 = 56;
    /**
     * Each row is {Integer code, String label}, in ascending code order with one row per constant
     * above; a new colour needs both a constant and a matching row here to keep the two in step.
     */
    private static final Object[][] DATA = {
        {0, " --- "},
        {1, "aqua"},
        {2, "black"},
        {3, "blue"},
        {4, "blue grey"},
        {5, "blue2"},
        {6, "bright green"},
        {7, "brown"},
        {8, "coralx"},
        {9, "dark blue"},
        {10, "dark blue 2"},
        {11, "dark green"},
        {12, "dark purple"},
        {13, "dark red"},
        {14, "dark red 2"},
        {15, "dark teal"},
        {16, "dark yellow"},
        {17, "gold"},
        {18, "gray 25"},
        {19, "gray 50"},
        {20, "gray 80"},
        {21, "green"},
        {22, "ice blue"},
        {23, "indigo"},
        {24, "ivory"},
        {25, "lavender"},
        {26, "light blue"},
        {27, "light green"},
        {28, "light orange"},
        {29, "light turquoise"},
        {30, "light turquoise 2"},
        {31, "lime"},
        {32, "ocean blue"},
        {33, "olive green"},
        {34, "orange"},
        {35, "pale blue"},
        {36, "palette black"},
        {37, "periwinkle"},
        {38, "pink"},
        {39, "pink 2"},
        {40, "plum"},
        {41, "plum 2"},
        {42, "red"},
        {43, "rose"},
        {44, "sea green"},
        {45, "sky blue"},
        {46, "tan"},
        {47, "teal"},
        {48, "teal 2"},
        {49, "turquoise"},
        {50, "turqoise 2"},
        {51, "very light yellow"},
        {52, "violet"},
        {53, "violet 2"},
        {54, "white"},
        {55, "yellow"},
        {56, "yellow 2"}

    };

    /**
     * Package-private, so instances are created only within xcnf.core.keylist. DATA.clone() copies
     * only the outer array: the base class gets its own array of rows, but the row arrays
     * themselves are shared with DATA.
     */
    XColour(ViewContext context, String name) {
        super(context, name, DATA.clone());
    }

}
