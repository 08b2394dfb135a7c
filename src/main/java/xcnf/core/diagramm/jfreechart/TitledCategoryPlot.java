package xcnf.core.diagramm.jfreechart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.CategoryDataset;

/**
 * A {@link CategoryPlot} that draws a header text directly INSIDE the plot,
 * in a strip above the data area.
 *
 * In combined charts ({@link org.jfree.chart.plot.CombinedDomainCategoryPlot}), each subplot
 * carries its own header, so the headers remain attached to their subplot.
 */
public final class TitledCategoryPlot extends CategoryPlot {

    private static final long serialVersionUID = 1L;

    private static final Font HEADER_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    private static final Paint HEADER_PAINT = Color.BLACK;
    private static final RectangleInsets HEADER_PADDING = new RectangleInsets(4.0, 6.0, 4.0, 6.0);

    private final String headerText;

    public TitledCategoryPlot(
            CategoryDataset dataset,
            CategoryAxis domain,
            ValueAxis range,
            CategoryItemRenderer renderer,
            String headerText) {
        super(dataset, domain, range, renderer);
        this.headerText = headerText;

        // reserve a little space so the data area does not collide with the title.
        setInsets(new RectangleInsets(18.0, 0.0, 0.0, 0.0));

    }

    /**
     * Splits the given area into a header strip on top and the remaining area passed to the normal
     * plot drawing.
     */
    @Override
    public void draw(
            Graphics2D graphics,
            Rectangle2D area,
            Point2D anchor,
            PlotState parentState,
            PlotRenderingInfo info) {

        // Compute title strip height based on font metrics
        double height = graphics.getFontMetrics(HEADER_FONT).getHeight() + HEADER_PADDING.getTop() + HEADER_PADDING.getBottom();

        Rectangle2D headerArea = new Rectangle2D.Double(
                area.getX(), area.getY(),
                area.getWidth(), height);

        Rectangle2D dataArea = new Rectangle2D.Double(
                area.getX(), area.getY() + height,
                area.getWidth(), area.getHeight() - height);

        // Draw title
        graphics.setFont(HEADER_FONT);
        graphics.setPaint(HEADER_PAINT);

        // Text starts at the centre of the header strip, vertically centred
        float textX = (float) headerArea.getCenterX();
        float textY = (float) headerArea.getCenterY();
        // An empty header draws nothing but still consumes the strip height.
        TextUtils.drawAlignedString(headerText, graphics, textX, textY, TextAnchor.CENTER_LEFT);

        // Draw normal plot content in remaining area
        super.draw(graphics, dataArea, anchor, parentState, info);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TitledCategoryPlot other)) return false;
        return super.equals(obj) && Objects.equals(headerText, other.headerText);
    }

    @Override
    public int hashCode() {
        // Combines the plot hash with the header so plots differing only in header usually hash
        // differently, matching equals.
        return super.hashCode() + Objects.hash(headerText);
    }
}
