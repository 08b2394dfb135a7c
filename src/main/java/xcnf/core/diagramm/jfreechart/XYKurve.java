/*
 * Supplies the JFreeChart renderer and the data source for one curve of an XY diagram, both taken
 * from its description. getRenderer returns the description's renderer when it is an XY renderer;
 * otherwise createDefaultRenderer picks line, point, line-and-point or bar drawing by display
 * type, and doStyleRenderer then applies colour, legend, visibility, tooltips and item labels.
 * makeSource chooses a marker source for marker curves, a plain XYKurvenSource when no class name
 * is given, or else an instance of the named class.
 */
package xcnf.core.diagramm.jfreechart;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Optional;

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

import xcnf.core.context.ViewContexts;
import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.KurvenBeschreibung;
import xcnf.core.diagramm.Kurvenart;
import xcnf.core.diagramm.Utils;

/**
 * Kurve eines XY-Diagramms (Zeit- oder Zahlenachse).
 */
public class XYKurve extends Kurve {

    public XYKurve(KurvenBeschreibung beschreibung) {
        super(beschreibung);
    }

    /**
     * The renderer of the description if it is an XY renderer, else a default renderer styled
     * from the description.
     */
    public XYItemRenderer getRenderer() {
        final AbstractRenderer described = getKurveBeschreibung().getRenderer(getSeries());
        // A renderer from the description is returned as it is, without the styling applied to
        // default renderers.
        if (described instanceof XYItemRenderer xyItemRenderer) {
            return xyItemRenderer;
        }
        final XYItemRenderer renderer = createDefaultRenderer();
        doStyleRenderer(renderer);
        return renderer;
    }

    private XYItemRenderer createDefaultRenderer() {
        final KurvenBeschreibung desc = getKurveBeschreibung();
        // Without a configured line width, lines are drawn 1 pixel wide.
        final float width = desc.getLineWidth() != null ? desc.getLineWidth().floatValue() : 1.0f;
        final XYSelectionLineAndShapeRenderer renderer;
        switch (desc.getDarstellungsArt()) {
            case LINIE -> {
                renderer = new XYSelectionLineAndShapeRenderer(true, false);
                renderer.setSeriesStroke(0, Utils.getStroke(width, desc.getLineStyle()));
            }
            case PUNKTE -> {
                renderer = new XYSelectionLineAndShapeRenderer(false, true);
                renderer.setSeriesShape(0, getShape());
            }
            case LINIE_PUNKTE -> {
                // Symbols are hidden once there are more points than the maximum.
                final boolean showSymbols = desc.getMaxSymbols() == null || getSource().getDataRowCount() <= desc.getMaxSymbols();
                renderer = new XYSelectionLineAndShapeRenderer(true, showSymbols);
                renderer.setSeriesShape(0, getShape());
                renderer.setSeriesStroke(0, Utils.getStroke(width, desc.getLineStyle()));
            }
            // Any other display type is drawn as flat bars; it returns early because the bar
            // renderer takes no selection shape.
            default -> {
                final XYBarRenderer barRenderer = new XYBarRenderer();
                barRenderer.setShadowVisible(false);
                barRenderer.setBarPainter(new StandardXYBarPainter());
                return barRenderer;
            }
        }
        // The selection shape lets selected points be drawn differently from the others.
        renderer.setSelectionShape(getSelectionShape());
        return renderer;
    }

    private void doStyleRenderer(XYItemRenderer renderer) {
        final KurvenBeschreibung desc = getKurveBeschreibung();
        // A source may hold several series; all of them take the curve's colour.
        for (int series = 0; series < Math.max(1, ((XYKurvenSource) getSource()).getSeriesCount()); series++) {
            renderer.setSeriesPaint(series, getColor());
            renderer.setSeriesVisibleInLegend(series, desc.isLegendVisible());
            renderer.setSeriesVisible(series, desc.isVisible());
        }
        // Tooltips read "(x, y)" with y given to two decimals.
        renderer.setDefaultToolTipGenerator(new StandardXYToolTipGenerator("({1}, {2})", NumberFormat.getInstance(), new DecimalFormat("0.00")));
        // Item labels appear only when enabled and the row count does not exceed the configured
        // maximum, if one is set.
        if (desc.isItemLabelVisible()
                && (desc.getMaxItemLabels() == null || getSource().getDataRowCount() <= desc.getMaxItemLabels())) {
            renderer.setDefaultItemLabelsVisible(true);
            final Optional<NumberFormat> format = getSource().getNumberFormat();
            // With a number format of its own, the source's labels show only the y value in that
            // format; otherwise the standard label is used.
            renderer.setDefaultItemLabelGenerator(format.isPresent()
                    ? new StandardXYItemLabelGenerator("{2}", NumberFormat.getInstance(), format.get())
                    : new StandardXYItemLabelGenerator());
            if (desc.getItemLabelFontSize() != null) {
                renderer.setDefaultItemLabelFont(renderer.getDefaultItemLabelFont().deriveFont(desc.getItemLabelFontSize().floatValue()));
            }
            if (desc.getBeschriftungColor() != null) {
                renderer.setDefaultItemLabelPaint(desc.getBeschriftungColor());
            }
        }
    }

    /**
     * Marker curves get a {@link MarkerKurvenSource}; a configured source class is created with
     * this curve as argument.
     */
    @Override
    protected KurvenSource makeSource() {
        final KurvenBeschreibung desc = getKurveBeschreibung();
        // The marker check comes first, so a configured source class is not used for marker
        // curves.
        if (desc.getKurvenart() == Kurvenart.MARKER) {
            return new MarkerKurvenSource(this);
        }
        final String className = desc.getKurvenSourceClassName();
        if (className == null || className.isBlank()) {
            return new XYKurvenSource(this);
        }
        try {
            // The class is created through the view context of the description's data view model,
            // with this curve as the argument; a class that cannot be found or created ends in an
            // IllegalArgumentException naming it.
            return ViewContexts.newInstanceOf(desc.getDataViewModel().getViewContext(), className, XYKurvenSource.class, this);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
            throw new IllegalArgumentException("Kurven source class not found: " + className, exc);
        }
    }
}
