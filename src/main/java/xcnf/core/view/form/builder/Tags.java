/*
 * Holds the element names of the form-layout XML shared by the readers and writers in this
 * package, which import them statically. Each value is matched literally when parsing and written
 * literally when saving. Renaming one therefore changes the format, and documents that use the old
 * name stop matching.
 */
package xcnf.core.view.form.builder;

final class Tags {
    /**
     * Holds only constants, so no instances are made.
     */
    private Tags() {}

    public static final String TABLE = "table";
    public static final String DEFAULTS = "def";
    public static final String COLS = "cols";
    public static final String ROWS = "rows";

    /**
     * Names of the border kinds read and written as border elements.
     */
    public static final String EMPTY_BORDER = "emptyBorder";
    public static final String LINE_BORDER = "lineBorder";
    public static final String COMPOUND_BORDER = "compoundBorder";
    public static final String TITLED_BORDER = "titledBorder";
    public static final String ETCHED_BORDER = "etchedBorder";
    public static final String NO_BORDER = "noBorder";

    /**
     * Child element names for border and color details.
     */
    public static final String TOP = "top";
    public static final String LEFT = "left";
    public static final String BOTTOM = "bottom";
    public static final String RIGHT = "right";
    public static final String THICKNESS = "thickness";
    public static final String ROUNDED = "rounded";
    public static final String POS = "pos";
    public static final String JUST = "just";
    public static final String COLOR = "color";
    public static final String ETCH_TYPE = "et";
    public static final String SHADOW = "shadow";
    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String TITLE = "title";

    public static final String BACKGROUND = "bg";

    public static final String HGAP = "hgap";
    public static final String VGAP = "vgap";
    /**
     * Element names for mask and key items and fields, labels, and the css, lcss, vcss and fcss
     * layout constraint strings.
     */
    public static final String MASK_ITEM = "mi";
    public static final String MASK_FIELD = "mf";
    public static final String LABEL = "l";
    public static final String KEY_ITEM = "ki";
    public static final String KEY_FIELD = "kf";
    public static final String CSS = "css";
    public static final String LABEL_CSS = "lcss";
    public static final String VALUE_CSS = "vcss";
    public static final String FIELD_CSS = "fcss";
    public static final String COLUMN_NAME = "column";
    public static final String KEY = "k";

    /**
     * Panel item element, which RdPanelNode writes with a css child.
     */
    public static final String PANEL_ITEM = "pi";

    public static final String LINK_ITEM = "li";
    public static final String NR = "nr";
    public static final String N = "n";
    public static final String NAME = "name";
    public static final String STYLE = "style";
    public static final String SIZE = "size";
    public static final String CLASS = "class";
    public static final String FONT = "font";

    /**
     * Button element and its action and foreground children, read by XtButtonNode.
     */
    public static final String BUTTON = "b";
    public static final String ACTION = "a";
    public static final String FOREGROUND = "fg";

    /**
     * Choice tags; XtChoiceItemNode expects ci unless given another tag, and reads cm as an
     * optional choice mask.
     */
    public static final String CHOICE = "ch";
    public static final String CHOICE_ITEM = "ci";
    public static final String CHOICE_FIELD = "cf";
    public static final String CHOICE_MASK = "cm";
    public static final String NET_ITEM = "cni";
    public static final String NET_FIELD = "cnf";

    public static final String TEXT = "text";
    public static final String BIG = "big";
    public static final String IMAGE = "i";
    /**
     * Choice settings read by XtChoiceItemNode: the type, then the value, field and space column
     * sizes.
     */
    public static final String TYPE = "t";
    public static final String VALUE_COLUMN = "vc";
    public static final String FIELD_COLUMN = "fc";
    public static final String SPACE_COLUMN = "sc";

    public static final String CUSTOM = "cst";
}
