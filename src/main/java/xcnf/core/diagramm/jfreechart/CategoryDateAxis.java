package xcnf.core.diagramm.jfreechart;

import java.awt.Graphics2D;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.text.G2TextMeasurer;
import org.jfree.chart.text.TextBlock;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.RectangleEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.diagramm.Rotation;
import xcnf.core.util.Loggers;

/**
 * Specializing {@link CategoryAxis} to be able to handle dates as categories.
 */
public final class CategoryDateAxis extends CategoryAxis {

    /** The default serial version UID */
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CategoryDateAxis.class);

    /** Optional alternative format to override the default category parser (if strings held in the dataset). */
    private DateFormat dateFormatOverride;

    /** Parser for parsing the category string as a date format. */
    private DateFormat dateParseFormat;

    /** Default dateformat to parse strings as used by {@link Date#toString()}. */
    private final DateFormat defaultToStringParser = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    /**
     * The tick label rotation (defaults to {@link Rotation#KEINE}).
     *
     * @see #setTickLabelRotation(Rotation)
     */
    private Rotation tickLabelRotation = Rotation.KEINE;

    public CategoryDateAxis() {
        // apply the label positions for the initial rotation
        updateCategoryLabelPositions();
    }

    /**
     * Returns the formatter to use instead of the default.
     *
     * @return the formatter to use instead of the default or null to not overwrite
     */
    public DateFormat getDateFormatOverride() {
        return dateFormatOverride;
    }

    /**
     * Sets the format to use instead of the default.
     *
     * @param formatter the format to use instead of the default or null to not overwrite
     */
    public void setDateFormatOverride(final DateFormat formatter) {
        dateFormatOverride = formatter;
        fireChangeEvent();
    }

    /**
     * Returns the parse format to use instead parse/format via {@link #getDateFormatOverride()}.
     *
     * @return the parse format to use instead parse/format via {@link #getDateFormatOverride()} or null if not used
     */
    public DateFormat getDateParseFormat() {
        return dateParseFormat;
    }

    /**
     * Sets the parse format to use instead of parse/format via {@link #getDateFormatOverride()}.
     * This only care about the arbitrary string content of the data model but not how the string is finally rendered.
     *
     * @param parser the parse format to use instead of parse/format via {@link #getDateFormatOverride()}
     *        or null to not used a dedicated parser but re-use the formatter from {@link #getDateFormatOverride()} for parsing
     */
    public void setDateParseFormat(final DateFormat parser) {
        dateParseFormat = parser;
        fireChangeEvent();
    }

    /**
     * Returns the angle for the category tick label.
     *
     * @return the angle for the category tick label (never null)
     */
    public Rotation getTickLabelRotation() {
        return tickLabelRotation;
    }

    /**
     * Sets the angle for the category tick label and sends an {@link AxisChangeEvent}
     * to all registered listeners.
     *
     * @param rotation the new text rotation (<code>null</code> will be replaced by <code>Rotation.KEINE</code>)
     */
    public void setTickLabelRotation(final Rotation rotation) {
        tickLabelRotation = (rotation != null) ? rotation : Rotation.KEINE;
        updateCategoryLabelPositions();
        fireChangeEvent();
    }

    /**
     * Resets the tick label rotation to {@link Rotation#KEINE}.
     *
     * @see #getTickLabelRotation()
     * @see #setTickLabelRotation(Rotation)
     */
    public void clearTickLabelRotation() {
        setTickLabelRotation(Rotation.KEINE);
    }

    /**
     * Returns whether or not a {@link #getTickLabelRotation() tick label rotation} has been set.
     *
     * @return <code>true</code> when a tick label rotation has been set, <code>false</code> otherwise
     *
     * @see #setTickLabelRotation(Rotation)
     * @see #clearTickLabelRotation()
     */
    public boolean hasTickLabelRotation() {
        return tickLabelRotation != Rotation.KEINE;
    }

    /**
     * Ensures that the category label positions for Java2D get configured whenever {@link #getTickLabelRotation()} changes.
     */
    private void updateCategoryLabelPositions() {
        if (tickLabelRotation == Rotation.KEINE) {
            setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
            return;
        }
        double angle = tickLabelRotation.getAngle();
        // Angles up to pi rotate labels counter-clockwise; the check assumes angles in the range 0
        // to 2 pi.
        if (angle <= Math.PI) {
            setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(angle));
        } else {
            // Angles above pi are turned into the equivalent clockwise angle, e.g. 3/2 pi becomes
            // pi/2 downwards.
            double cwAngle = 2 * Math.PI - angle;
            setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(cwAngle));
        }
    }

    /**
     * Creates a tick label for the specified category and tests whether or not the width of the label exceeds the available space.
     * It delegates the goal to a dedicated format or to {@link TextUtils#createTextBlock(String, Font, Paint, float, int, TextMeasurer)}.
     *
     * @param category the category
     * @param labelWidth the available width for the label
     * @param edge the location of the axis
     * @param g2 the graphics target
     *
     * @return the label
     */
    @Override
    protected TextBlock createLabel(final Comparable category, final float labelWidth, final RectangleEdge edge, final Graphics2D g2) {
        Date dateValue = null;
        if (category instanceof Date) {
            dateValue = (Date) category;
        } else if (category instanceof String) {
            // a string category is parsed into a date first, so it can be formatted
            DateFormat parser = this.dateParseFormat != null ? this.dateParseFormat : this.dateFormatOverride;
            if (parser != null) {
                try {
                    dateValue = parser.parse((String) category);
                } catch (ParseException ignored) {
                    Loggers.logIgnoredThrowable(logger, ignored);
                }
            }
            // if still not a date, try the format of Date#toString()
            if (dateValue == null) {
                try {
                    // Strings produced by Date.toString() are recognized as a last resort, using
                    // English names so parsing does not depend on the default locale.
                    dateValue = this.defaultToStringParser.parse((String) category);
                } catch (ParseException ignored) {
                    Loggers.logIgnoredThrowable(logger, ignored);
                }
                // if parsing failed, the category is shown unchanged
            }
        }

        String label;
        if (dateValue != null) {
            // Output prefers the override format, then the parse format, then the application wide
            // date-time format, so a parse format alone also decides how the date is shown.
            DateFormat formatter = this.dateFormatOverride != null ? this.dateFormatOverride : Objects.requireNonNullElseGet(this.dateParseFormat, XCNFSettings::getDateTimeFormat);
            label = formatter.format(dateValue);
        } else {
            // Non-date categories, and strings no format could parse, are shown as their plain
            // text.
            label = category.toString();
        }

        // Labels may wrap onto up to the axis's maximum category line count within the given
        // width.
        return TextUtils.createTextBlock(label, getTickLabelFont(category), getTickLabelPaint(category), labelWidth, getMaximumCategoryLabelLines(), new G2TextMeasurer(g2));
    }

}
