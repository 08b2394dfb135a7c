/*
 * Holds the fonts, colors, borders, gaps, choice column sizes and CSS strings that the mask
 * builder uses as styling defaults. Static constants are captured once at class load, some of them
 * read from freshly created Swing components. Every new instance starts with the non-system
 * defaults, where colors and borders are null. clone makes a shallow copy and records the source
 * as its parent, so settings can be overridden on a copy while the instance it came from stays
 * reachable.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

final class Defaults implements Cloneable {

    //system default values
    static final Font SYSTEM_DEFAULT_FONT = new JLabel().getFont();
    static final Font DEFAULT_FONT = SYSTEM_DEFAULT_FONT;
    /**
     * Background of a new JPanel, captured once in the same way.
     */
    static final Color SYSTEM_DEFAULT_BG = new JPanel().getBackground();
    static final Color SYSTEM_DEFAULT_FG = new JLabel().getForeground();
    static final Border SYSTEM_DEFAULT_BORDER = null;
    /**
     * Unlike SYSTEM_DEFAULT_BG, this is null, so every instance color field starts out null.
     */
    static final Color DEFAULT_BG = null;
    static final Color DEFAULT_FG = null;
    static final Border DEFAULT_BORDER = SYSTEM_DEFAULT_BORDER;
    //defaults used for table column desc
    static final Integer DEFAULT_T_HGAP = 6;
    static final Integer DEFAULT_T_VGAP = 6;
    //defaults used for border desc
    static final Integer DEFAULT_B_IS_BIG = 0;
    //defaults used for choice column desc
    static final Integer DEFAULT_C_TYPE = 1;
    /**
     * These negative choice column sizes are stored as given and are not checked anywhere here.
     */
    static final Double DEFAULT_C_VCOL_SIZE = -1.0;
    static final Double DEFAULT_C_FCOL_SIZE = -2.0;
    static final Double DEFAULT_C_SCOL_SIZE = -1.0;
    static final Integer DEFAULT_C_COLS = 2;
    static final Integer DEFAULT_C_HGAP = 4;
    static final Integer DEFAULT_C_VGAP = 4;
    static final String DEFAULT_C_VALUE_CSS = "r,c";
    static final String DEFAULT_C_FIELD_CSS = "f,f";
    //the instance this one was cloned from
    private Defaults parent;
    //here follow possible defaults
    private Border tableBorder = DEFAULT_BORDER;
    private Color tableBackground = DEFAULT_BG;
    private Integer tableHgap = DEFAULT_T_HGAP;
    private Integer tableVgap = DEFAULT_T_VGAP;
    private Color labelForeground = DEFAULT_FG;
    private Font labelFont = DEFAULT_FONT;
    private Color maskLabelForeground = DEFAULT_FG;
    private Font maskLabelFont = DEFAULT_FONT;
    private Color borderBackground = DEFAULT_BG;
    private Color borderForeground = DEFAULT_FG;
    private Font borderFont = DEFAULT_FONT;
    private Integer borderBig = DEFAULT_B_IS_BIG;
    private Border panelBorder = DEFAULT_BORDER;
    private Color panelBackground = DEFAULT_BG;
    private Border labelBorder = DEFAULT_BORDER;
    private Font bdFont = DEFAULT_FONT;
    private Integer choiceType = DEFAULT_C_TYPE;
    private Double choiceVcolSize = DEFAULT_C_VCOL_SIZE;
    private Double choiceFcolSize = DEFAULT_C_FCOL_SIZE;
    private Double choiceScolSize = DEFAULT_C_SCOL_SIZE;
    private Integer choiceCols = DEFAULT_C_COLS;
    private Border choiceBorder = DEFAULT_BORDER;
    private Color choiceBackground = DEFAULT_BG;
    private Color choiceForeground = DEFAULT_FG;
    private Font choiceFont = DEFAULT_FONT;
    private Integer choiceHgap = DEFAULT_C_HGAP;
    private Integer choiceVgap = DEFAULT_C_VGAP;
    private String choiceValueCss = DEFAULT_C_VALUE_CSS;
    private String choiceFieldCss = DEFAULT_C_FIELD_CSS;

    /**
     * The copy is shallow: Font, Color and Border objects are shared with the source. Since every
     * setter replaces a reference rather than mutating it, setting a value on the clone leaves the
     * parent unchanged.
     */
    @Override
    protected Defaults clone() {
        try {
            final Defaults clone = (Defaults) super.clone();
            // Overwrites the parent reference copied by super.clone, so each clone points at the
            // instance it was made from.
            clone.setParent(this);
            return clone;
        } catch (CloneNotSupportedException thisShouldNeverHappen) {
            //Since we are Cloneable, this should never happen
            throw new IllegalStateException(thisShouldNeverHappen);
        }
    }

    /**
     * Label font, independent of the mask label, border and choice fonts, which each start from
     * the same system default.
     */
    Font getLabelFont() {
        return labelFont;
    }

    void setLabelFont(Font label) {
        labelFont = label;
    }

    Font getBorderFont() {
        return borderFont;
    }

    void setBorderFont(Font border) {
        borderFont = border;
    }

    Font getChoiceFont() {
        return choiceFont;
    }

    void setChoiceFont(Font combo) {
        choiceFont = combo;
    }

    Font getMaskLabelFont() {
        return maskLabelFont;
    }

    void setMaskLabelFont(final Font maskLabel) {
        maskLabelFont = maskLabel;
    }

    Font getBdFont() {
        return bdFont;
    }

    void setBdFont(final Font bdFont) {
        this.bdFont = bdFont;
    }

    Border getChoiceBorder() {
        return choiceBorder;
    }

    void setChoiceBorder(Border choiceBorder) {
        this.choiceBorder = choiceBorder;
    }

    Border getLabelBorder() {
        return labelBorder;
    }

    void setLabelBorder(Border labelBorder) {
        this.labelBorder = labelBorder;
    }

    /**
     * Panel border starts null, like every other border default.
     */
    Border getPanelBorder() {
        return panelBorder;
    }

    void setPanelBorder(final Border panelBorder) {
        this.panelBorder = panelBorder;
    }

    Border getTableBorder() {
        return tableBorder;
    }

    void setTableBorder(final Border fg) {
        tableBorder = fg;
    }

    /**
     * Table background starts as the null DEFAULT_BG rather than the captured system background.
     */
    Color getTableBackground() {
        return tableBackground;
    }

    void setTableBackground(Color bg) {
        tableBackground = bg;
    }

    Color getPanelBackground() {
        return panelBackground;
    }

    void setPanelBackground(Color bg) {
        panelBackground = bg;
    }

    Color getLabelForeground() {
        return labelForeground;
    }

    void setLabelForeground(Color fg) {
        labelForeground = fg;
    }

    Color getChoiceBackground() {
        return choiceBackground;
    }

    void setChoiceBackground(Color fg) {
        choiceBackground = fg;
    }

    Color getChoiceForeground() {
        return choiceForeground;
    }

    void setChoiceForeground(Color fg) {
        choiceForeground = fg;
    }

    Color getBorderBackground() {
        return borderBackground;
    }

    void setBorderBackground(Color bg) {
        borderBackground = bg;
    }

    Color getBorderForeground() {
        return borderForeground;
    }

    void setBorderForeground(Color fg) {
        borderForeground = fg;
    }

    Color getMaskLabelForeground() {
        return maskLabelForeground;
    }

    void setMaskLabelForeground(final Color maskLabelForeground) {
        this.maskLabelForeground = maskLabelForeground;
    }

    /**
     * Walking getParent from any clone reaches an instance made by the constructor, whose parent
     * is null.
     */
    Defaults getParent() {
        return parent;
    }

    void setParent(final Defaults parent) {
        this.parent = parent;
    }

    /**
     * Horizontal table gap, 6 unless set.
     */
    Integer getTableHgap() {
        return tableHgap;
    }

    void setTableHgap(Integer tableColums) {
        tableHgap = tableColums;
    }

    Integer getTableVgap() {
        return tableVgap;
    }

    void setTableVgap(Integer tableRows) {
        tableVgap = tableRows;
    }

    /**
     * Integer flag that starts at 0; it is written through setBorderIsBig.
     */
    Integer getBorderBig() {
        return borderBig;
    }

    void setBorderIsBig(final Integer borderIsBig) {
        this.borderBig = borderIsBig;
    }

    /**
     * Choice type starts at 1.
     */
    Integer getChoiceType() {
        return choiceType;
    }

    void setChoiceType(final Integer choiceType) {
        this.choiceType = choiceType;
    }

    /**
     * The three choice column sizes are Doubles, starting at -1.0, -2.0 and -1.0 respectively.
     */
    Double getChoiceVcolSize() {
        return choiceVcolSize;
    }

    void setChoiceVcolSize(Double verticalGap) {
        choiceVcolSize = verticalGap;
    }

    Double getChoiceFcolSize() {
        return choiceFcolSize;
    }

    void setChoiceFcolSize(Double horizontalGap) {
        choiceFcolSize = horizontalGap;
    }

    Double getChoiceScolSize() {
        return choiceScolSize;
    }

    void setChoiceScolSize(Double lineSize) {
        choiceScolSize = lineSize;
    }

    /**
     * Choice column count, 2 unless set.
     */
    Integer getChoiceCols() {
        return choiceCols;
    }

    void setChoiceCols(Integer choiceCols) {
        this.choiceCols = choiceCols;
    }

    Integer getChoiceHgap() {
        return choiceHgap;
    }

    void setChoiceHgap(Integer choiceHgap) {
        this.choiceHgap = choiceHgap;
    }

    Integer getChoiceVgap() {
        return choiceVgap;
    }

    void setChoiceVgap(Integer choiceVgap) {
        this.choiceVgap = choiceVgap;
    }

    /**
     * Choice CSS strings start as "r,c" for values and "f,f" for fields, and are stored without
     * parsing.
     */
    String getChoiceValueCss() {
        return choiceValueCss;
    }

    void setChoiceValueCss(String choiceValueCss) {
        this.choiceValueCss = choiceValueCss;
    }

    String getChoiceFieldCss() {
        return choiceFieldCss;
    }

    void setChoiceFieldCss(String choiceFieldCss) {
        this.choiceFieldCss = choiceFieldCss;
    }
}
