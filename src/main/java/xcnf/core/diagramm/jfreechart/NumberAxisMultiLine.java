/*
 * Lays out and draws an axis label split at '\n' characters when it has more than one line, and
 * leaves single-line or missing labels to NumberAxis. getLabelEnclosure reserves room for the
 * widest line and the sum of the line heights plus the label insets. drawLabel reuses that same
 * enclosure to place each line and then moves the axis state cursor past it, so both methods must
 * agree on the size or the label would overlap the tick labels.
 */
package xcnf.core.diagramm.jfreechart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * Number axis whose label may hold several lines separated by '\n'; the lines are drawn next to
 * each other (vertical axis) or below each other (horizontal axis).
 */
public class NumberAxisMultiLine extends NumberAxis {

    private static final long serialVersionUID = 1L;

    public NumberAxisMultiLine(String label) {
        super(label);
    }

    private String[] lines() {
        // A null label gives an empty array, so both overrides then defer to NumberAxis.
        return getLabel() == null ? new String[0] : getLabel().split("\n");
    }

    @Override
    protected Rectangle2D getLabelEnclosure(Graphics2D g2, RectangleEdge edge) {
        final String[] lines = lines();
        if (lines.length <= 1) {
            return super.getLabelEnclosure(g2, edge);
        }
        final FontMetrics metrics = g2.getFontMetrics(getLabelFont());
        double width = 0;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        // Every line gets the full font height: three lines at 15 pixels need 45 pixels.
        final double height = (double) metrics.getHeight() * lines.length;
        final RectangleInsets insets = getLabelInsets();
        // A vertical axis draws the lines rotated, so width and height swap.
        return RectangleEdge.isLeftOrRight(edge)
                ? new Rectangle2D.Double(0, 0, height + insets.getLeft() + insets.getRight(), width + insets.getTop() + insets.getBottom())
                : new Rectangle2D.Double(0, 0, width + insets.getLeft() + insets.getRight(), height + insets.getTop() + insets.getBottom());
    }

    @Override
    protected AxisState drawLabel(String label, Graphics2D g2, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge, AxisState state) {
        final String[] lines = lines();
        // The label parameter is checked as well, since the super class handles a null label
        // itself.
        if (label == null || lines.length <= 1) {
            return super.drawLabel(label, g2, plotArea, dataArea, edge, state);
        }
        final Font font = getLabelFont();
        g2.setFont(font);
        g2.setPaint(getLabelPaint());
        final FontMetrics metrics = g2.getFontMetrics(font);
        final int lineHeight = metrics.getHeight();
        final RectangleInsets insets = getLabelInsets();
        final Rectangle2D enclosure = getLabelEnclosure(g2, edge);
        final double centerX = dataArea.getCenterX();
        final double centerY = dataArea.getCenterY();
        for (int i = 0; i < lines.length; i++) {
            // The first line is farthest from the axis.
            final double offset = insets.getTop() + lineHeight * (i + 0.5);
            if (edge == RectangleEdge.LEFT) {
                // On the left the cursor minus the enclosure width is the outer edge of the label;
                // the text is turned a quarter turn counter-clockwise from the label angle.
                TextUtils.drawRotatedString(lines[i], g2, (float) (state.getCursor() - enclosure.getWidth() + offset), (float) centerY,
                        TextAnchor.CENTER, getLabelAngle() - Math.PI / 2, TextAnchor.CENTER);
            } else if (edge == RectangleEdge.RIGHT) {
                // On the right the lines start at the cursor and are turned a quarter turn
                // clockwise.
                TextUtils.drawRotatedString(lines[i], g2, (float) (state.getCursor() + offset), (float) centerY,
                        TextAnchor.CENTER, getLabelAngle() + Math.PI / 2, TextAnchor.CENTER);
            } else if (edge == RectangleEdge.TOP) {
                TextUtils.drawRotatedString(lines[i], g2, (float) centerX, (float) (state.getCursor() - enclosure.getHeight() + offset),
                        TextAnchor.CENTER, getLabelAngle(), TextAnchor.CENTER);
            } else {
                TextUtils.drawRotatedString(lines[i], g2, (float) centerX, (float) (state.getCursor() + offset),
                        TextAnchor.CENTER, getLabelAngle(), TextAnchor.CENTER);
            }
        }
        // The cursor moves by the enclosure only on the side the axis sits on, matching the space
        // reserved in getLabelEnclosure.
        if (RectangleEdge.isLeftOrRight(edge)) {
            state.cursorLeft(edge == RectangleEdge.LEFT ? enclosure.getWidth() : 0);
            state.cursorRight(edge == RectangleEdge.RIGHT ? enclosure.getWidth() : 0);
        } else {
            state.cursorUp(edge == RectangleEdge.TOP ? enclosure.getHeight() : 0);
            state.cursorDown(edge == RectangleEdge.BOTTOM ? enclosure.getHeight() : 0);
        }
        return state;
    }
}
