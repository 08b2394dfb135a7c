package xcnf.core.diagramm.jfreechart;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;

/**
 * Date axis whose tick labels can be drawn rotated by a given angle around the given anchors.
 */
public class GemaDateAxis extends DateAxis {

    private static final long serialVersionUID = 1L;

    private final TextAnchor textAnchor;
    private final TextAnchor rotationAnchor;
    private final double angle;

    /**
     * Tick labels as DateAxis draws them.
     */
    public GemaDateAxis() {
        this(null, null, 0);
    }

    public GemaDateAxis(TextAnchor textAnchor, TextAnchor rotationAnchor, double angle) {
        super();
        this.textAnchor = textAnchor;
        this.rotationAnchor = rotationAnchor;
        this.angle = angle;
    }

    /**
     * Only horizontal axes get rotated labels; vertical axes keep the ticks DateAxis makes.
     */
    @Override
    protected List refreshTicksHorizontal(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
        final List ticks = super.refreshTicksHorizontal(g2, dataArea, edge);
        // Without a text anchor, the ticks DateAxis made are returned as they are, with no
        // copying.
        if (textAnchor == null) {
            return ticks;
        }
        // Ticks are immutable, so each one is replaced by a copy with the rotation.
        final List<Tick> rotated = new java.util.ArrayList<>(ticks.size());
        for (Object tick : ticks) {
            final DateTick dateTick = (DateTick) tick;
            rotated.add(new DateTick(dateTick.getTickType(), dateTick.getDate(), dateTick.getText(), textAnchor, rotationAnchor, angle));
        }
        return rotated;
    }
}
