/*
 * Base class for one curve of a diagram: it keeps the curve's KurvenBeschreibung, its series index
 * and a KurvenSource that subclasses create through makeSource. getSource creates the source on
 * first use. destroy detaches the source from its listeners and view model and clears it, so a
 * later getSource builds a fresh one. The static helpers turn the description's shape style, shape
 * size and line width into JFreeChart marker shapes for normal and selected points.
 */
package xcnf.core.diagramm;

import com.google.common.base.MoreObjects;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.util.ShapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.diagramm.jfreechart.KurvenSource;
import xcnf.core.view.model.ViewModel;

public abstract class Kurve {
    private static final Logger LOG = LoggerFactory.getLogger(Kurve.class);

    private KurvenSource        source;
    private final KurvenBeschreibung beschreibung;
    /**
     * Series index set from outside; this class only stores it.
     */
    private int                 series;

    protected Kurve(final KurvenBeschreibung beschreibung) {
        this.beschreibung = beschreibung;
    }

    public final int getSeries() {
        return series;
    }

    public final void setSeries(final int series) {
        this.series = series;
    }

    public static Shape newShapeOf(final KurvenBeschreibung kurvenDesc) {
        final double size = getShapeSizeFor(kurvenDesc);
        return newShapeOf(kurvenDesc.getShapeStyle(), size);
    }

    public static Shape newSelectionShapeOf(final KurvenBeschreibung kurvenDesc) {
        final double size = getShapeSizeFor(kurvenDesc);
        return newShapeOf(kurvenDesc.getShapeStyle(), size*2);
    }

    /**
     * An explicit shape size wins; otherwise the size is derived from the line width.
     */
    private static double getShapeSizeFor(final KurvenBeschreibung kurvenDesc) {
        return kurvenDesc.getShapeSize() != null
               ? kurvenDesc.getShapeSize()
               : getLineWidthFor(kurvenDesc);
    }

    /**
     * Three times the line width, or 3 when no width is set; a line width of 2 gives markers of
     * size 6, and the selection shape is then 12.
     */
    private static double getLineWidthFor(final KurvenBeschreibung kurvenDesc) {
        return kurvenDesc.getLineWidth() != null
               ? kurvenDesc.getLineWidth() * 3
               : 3;
    }

    public static Shape newShapeOf(final ShapeStyle shapeStyle, final double size) {
        // The negative half size puts the centre of the circle and the square on the origin; for
        // size 6 the bounds are -3, -3, 6, 6. ShapeUtils builds the diamond and the triangle from
        // the size alone.
        double offset = ((size / 2.0) * -1);
        // The switch expression has no default branch, so it compiles only while it names every
        // ShapeStyle constant; a null style throws NullPointerException.
        return switch (shapeStyle) {
            case CIRCLE -> new Ellipse2D.Double(offset, offset, size, size);
            case SQUARE -> new Rectangle2D.Double(offset, offset, size, size);
            case DIAMOND -> ShapeUtils.createDiamond((float) size);
            case TRIANGLE -> ShapeUtils.createUpTriangle((float) size);
        };
    }

    protected abstract KurvenSource makeSource();

    public KurvenSource getSource() {
        // The source is made on the first call and kept until setSource replaces it or destroy
        // clears it.
        if (source == null)
            source = makeSource();
        return source;
    }

    public void setSource(final KurvenSource source) {
        this.source = source;
    }

    public KurvenBeschreibung getKurveBeschreibung() {
        return beschreibung;
    }

    public ValueAxis getRangeAxis() {
        // Uses getSource(), so a source not yet created, or reset by destroy, is made here.
        return getKurveBeschreibung().getRangeAxis(getSource().getAchsenDescription());
    }

    protected Shape getShape() {
        return newShapeOf(getKurveBeschreibung());
    }

    public Color getColor() {
        return getKurveBeschreibung().getColor();
    }

    public void destroy() {
        LOG.debug("destroy {}", this);
        // With no source yet there is nothing to detach, and only the field is reset.
        if (source != null) {
            source.removeAlListeners();
            final ViewModel model = source.getViewModel();
            // The source is removed as both view-model and table-model listener of its model, so
            // the model no longer holds it.
            if (model != null) {
                model.removeViewModelListener(source);
                model.removeTableModelListener(source);
            }
        }
        source = null;
    }

    protected Shape getSelectionShape() {
        return newSelectionShapeOf(getKurveBeschreibung());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("source", source).add("beschreibung", beschreibung).toString();
    }
}
