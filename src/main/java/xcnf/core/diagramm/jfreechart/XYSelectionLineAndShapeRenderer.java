/*
 * Draws the usual lines and shapes, then puts an outline mark over points that need it. In the
 * item pass, for visible items only, a point gets a mark if the dataset reports it selected, or if
 * edit mode is on and the dataset reports it modified. The point's data values are converted to
 * screen coordinates, and the selection shape is moved there and outlined.
 */
package xcnf.core.diagramm.jfreechart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.util.ShapeUtils;
import org.jfree.data.xy.XYDataset;

import xcnf.core.diagramm.Editable;
import xcnf.core.diagramm.Selection;

/**
 * Line and shape renderer that marks the selected points of a {@link Selection} dataset with the
 * selection shape; in edit mode, modified points of an {@link Editable} dataset are marked too.
 */
public class XYSelectionLineAndShapeRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;

    private static final Color SELECTION_COLOR = Color.RED;
    private static final Color MODIFIED_COLOR = Color.ORANGE;

    /**
     * The default mark is a diamond centred on the origin. drawItem moves it to each marked point,
     * so any shape passed to the setter should also be centred on the origin.
     */
    private Shape selectionShape = ShapeUtils.createDiamond(5f);
    /**
     * Off by default, so modified points get a mark only after setIsInEditMode(true); selection
     * marks never depend on it.
     */
    private boolean inEditMode;

    public XYSelectionLineAndShapeRenderer() {
        super();
    }

    public XYSelectionLineAndShapeRenderer(boolean lines, boolean shapes) {
        super(lines, shapes);
    }

    public void setSelectionShape(Shape selectionShape) {
        this.selectionShape = selectionShape;
    }

    public void setIsInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
            ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
        // The normal line and shape are drawn first, so the mark comes out on top of them.
        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
        // Marks are drawn in the shape pass, above the lines.
        if (!isItemPass(pass) || !getItemVisible(series, item)) {
            return;
        }
        // The pattern test is false for a dataset that does not implement Selection, so plain
        // datasets draw no marks and never fail here.
        final boolean selected = dataset instanceof Selection selection && selection.isSelected(series, item);
        final boolean modified = inEditMode && dataset instanceof Editable editable && editable.isModified(series, item);
        if (!selected && !modified) {
            return;
        }
        final double x = dataset.getXValue(series, item);
        final double y = dataset.getYValue(series, item);
        // A NaN coordinate has no screen position, so such a point gets no mark.
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return;
        }
        double transX = domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge());
        double transY = rangeAxis.valueToJava2D(y, dataArea, plot.getRangeAxisEdge());
        // In horizontal orientation the domain axis runs vertically, so the two converted values
        // trade places; a domain value converted to 120 becomes the screen y.
        if (plot.getOrientation() == PlotOrientation.HORIZONTAL) {
            final double swap = transX;
            transX = transY;
            transY = swap;
        }
        // A point that is both selected and modified is painted in the selection colour, because
        // selected is checked first.
        g2.setPaint(selected ? SELECTION_COLOR : MODIFIED_COLOR);
        g2.setStroke(getItemStroke(series, item));
        // draw strokes only the outline, with the item's own stroke, so the shape's interior is
        // not painted.
        g2.draw(ShapeUtils.createTranslatedShape(selectionShape, transX, transY));
    }
}
