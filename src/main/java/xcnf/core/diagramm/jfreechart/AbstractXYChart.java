/*
 * Builds a JFreeChart XY chart from a Diagramm, with subclasses supplying the domain axis and its
 * scaling. getChart hands each call to a fresh ChartBuilder. The builder creates the top-level
 * plot and passes every visible curve that has a source to one of three handlers, chosen by the
 * diagram's Multiple mode. It then adds trend annotations where requested, scales the axes and
 * applies the shared layout. In MULTI_CURVE mode all curves share one XYPlot with one range axis
 * per axis key; in the other modes curves go into subplots of a combined-domain plot.
 */
package xcnf.core.diagramm.jfreechart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.diagramm.AnnotationGenerator;
import xcnf.core.diagramm.BaseAnnotationGenerator;
import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.DiagrammBeschreibung;
import xcnf.core.diagramm.DiagrammUtilities;
import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.KurvenBeschreibung;
import xcnf.core.diagramm.Multiple;
import xcnf.core.diagramm.Trendutils;
import xcnf.core.diagramm.Utils;

/**
 * Common AbstractChart features for xy-charts
 *
 *
 */
abstract class AbstractXYChart
        extends Chart {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractXYChart.class);

    /*------------------------------------------------------------------------*
     * Konstruktor
     *------------------------------------------------------------------------*/

    /**
     * Constructor
     * @param diagramm
     */
    protected AbstractXYChart(Diagramm diagramm) {
        super(diagramm);
    }

    /*------------------------------------------------------------------------*
     * Methoden
     *------------------------------------------------------------------------*/

    /**
     * Return created Domain-Axis
     * @param diagramDesc
     * @return Created Domain-Axis
     */
    protected abstract ValueAxis createDomainAxis(DiagrammBeschreibung diagramDesc);

    /**
     * Perform the Domain-Axis scaling
     * @param domainAxis
     * @param diagramDesc
     * @param plot
     */
    protected abstract void doDomainAxisAutoScale(
            final ValueAxis domainAxis,
            final DiagrammBeschreibung diagramDesc,
            final XYPlot plot);

    /**
     * Return created chart
     * @return Created chart
     */
    @Override
    public JFreeChart getChart() {
        // Each call builds a new chart through a new builder, so no plot, axis or counter state
        // carries over between calls.
        return new ChartBuilder(mDiagramm).build();
    }

    /**
     * Analyse curve and create AnnotationMarkers
     * @param kurve Curve
     * @param plot Plot receiving the annotations and markers
     */
    private static void analyseKurven(
            Kurve kurve,
            XYPlot plot) {
        final AnnotationGenerator annotationGenerator = new BaseAnnotationGenerator();

        KurvenSource source = kurve.getSource();
        // Only XY sources are analysed; a curve with any other source type leaves the plot
        // unchanged.
        if (source instanceof XYKurvenSource xySource) {
            final int itemCount = xySource.getItemCount();
            LOGGER.debug("Found {} rows", itemCount);

            // When no trend can be calculated the method returns before adding anything, so the
            // plot gets neither annotations nor range markers.
            final Trendutils.TrendData trend = Trendutils.calculateTrend(xySource, 0);
            LOGGER.debug("trend: {}", trend);
            if (trend == null) {
                return;
            }

            //add annotation
            for (XYAnnotation annotation : annotationGenerator.geneateTrendAnnotations(kurve, trend)) {
                // Annotations and markers go onto the plot the handler returned, which in the
                // combined modes is the curve's subplot rather than the top-level plot.
                plot.addAnnotation(annotation);
            }
            //add ranges
            for (Marker marker : annotationGenerator.generateRangeMarkers(kurve, trend)) {
                plot.addRangeMarker(marker);
            }
        }
    }

    /**
     * Aktuellen Bereich fuer die Diagrammachsen setzen
     * @param plot Current Plot
     * @param digaramDesc Diagram description
     */
    protected static void doAxisAutoScale(XYPlot plot, DiagrammBeschreibung digaramDesc) {
        // Range axes are walked by index; slots holding no NumberAxis, including empty ones, fail
        // the instanceof test and are left alone.
        final int size = plot.getRangeAxisCount();
        for(int i = 0; i < size; i++) {
            if (plot.getRangeAxis(i) instanceof NumberAxis numberAxis) {
                Utils.setRangeWithGridlines(numberAxis, digaramDesc);
            }
        }
    }

    /**
     * Apply curve-settings to PlotRangeAxis
     * @param plot Current Plot
     * @param kurvenDesc Curve-Description
     * @param diagramDesc Diagram description, its x-gridline color is the fallback
     */
    protected static void formatPlotRangeAxis(
            XYPlot plot,
            KurvenBeschreibung kurvenDesc,
            DiagrammBeschreibung diagramDesc) {
        // RangeGridlines
        plot.setRangeGridlinePaint(kurvenDesc.getYGridlineColor() != null ?
                                   kurvenDesc.getYGridlineColor() :
                                   diagramDesc.getXGridlineColor());
        // A missing y-gridline width defaults to 1, just as a missing curve gridline colour falls
        // back to the diagram's x-gridline colour above.
        final int width = kurvenDesc.getYGridlineWidth() != null ?
                          kurvenDesc.getYGridlineWidth():
                          1;
        plot.setRangeGridlineStroke(Utils.getStroke(width, kurvenDesc.getYGridlineStyle()));
        // Visibility comes only from the curve description, independent of the colour and width
        // chosen.
        plot.setRangeGridlinesVisible(kurvenDesc.isYGridVisible());
    }

    /**
     * Apply diagram-settings to the \p plot
     * @param plot Plot to format
     */
    private void formatPlot(
            XYPlot plot) {
        // A null x-gridline colour leaves the plot's current domain gridline paint unchanged,
        // while a null width still falls back to 1 below.
        DiagrammBeschreibung diagramDesc = mDiagramm.getDiagrammBeschreibung();

        // DomainGridlines
        if(diagramDesc.getXGridlineColor() != null)
            plot.setDomainGridlinePaint(diagramDesc.getXGridlineColor());
        final int width = diagramDesc.getXGridlineWidth() != null ?
                          diagramDesc.getXGridlineWidth():
                          1;
        plot.setDomainGridlineStroke(Utils.getStroke(width, diagramDesc.getXGridlineLineStyle()));
        plot.setDomainGridlinesVisible(diagramDesc.isXGridlineVisible());

        // The domain axis location comes from the diagram's axis position; curve axis positions
        // only place range axes.
        plot.setDomainAxisLocation(diagramDesc.getAxisPosition().getAxisLocation());

        // Background
        plot.setBackgroundPaint(mDiagramm.getDiagrammBeschreibung().getPlotBackground());
        // Each plot gets its own new drawing supplier.
        plot.setDrawingSupplier(DiagrammUtilities.createDrawingSupplier());
    }

    /**
     * Return plot from diagram
     * @param domainAxis Domain/x-axis
     * @param combined Create combined dmain xy plot
     * @return Created XY plot.
     */
    protected XYPlot getPlot(ValueAxis domainAxis, boolean combined) {
        final XYPlot plot;

        // The combined plot is used for the multi-diagram and no-combine modes; it owns the domain
        // axis, and dataset 0 is cleared because curves are added to its subplots instead.
        if(combined) {
            plot = new PannableCombinedDomainXYPlot(domainAxis);
            plot.setDataset(null);
        } else {
            // Handlers request subplots with a null domain axis because the combined parent
            // provides it; only the MULTI_CURVE top plot receives the real domain axis here.
            plot = new XYPlot();
            plot.setDomainAxis(domainAxis);
        }

        formatPlot(plot);

        // No domain crosshair
        plot.setDomainCrosshairVisible(false);
        // Domain crosshair not locked on data
        plot.setDomainCrosshairLockedOnData(false);
        // No range crosshair
        plot.setRangeCrosshairVisible(false);
        // Both directions are pannable on every plot this method returns, subplots included.
        plot.setDomainPannable(true);
        plot.setRangePannable(true);

        return plot;
    }

    /**
     * Add Axis to \p plot
     * @param plot Plot receiving the axis
     * @param index Index of axis
     * @param axis the axis to add.
     * @param location the axis location.
     */
    protected static void addAxis(XYPlot plot, int index, ValueAxis axis, AxisLocation location) {
        // The axis and its location share one index; MultiCurvePlotHandler uses that same index
        // when mapping datasets to axes.
        plot.setRangeAxis(index, axis);
        plot.setRangeAxisLocation(index, location);
    }

    /**
     * Helper class to build charts
     *
     */
    private class ChartBuilder {
        /**
         * Maps an axis key to its range-axis index on the single shared plot; only
         * MultiCurvePlotHandler fills it.
         */
        private final Map<String, Integer>  axisMap = new HashMap<>();

        /**
         * Maps a plot key to the subplot created for it. NoCombinePlotHandler uses the curve's
         * sequence number as text instead of a plot key.
         */
        private final Map<String, XYPlot> plotMap = new HashMap<>();

        /**
         * Per plot key, the next free dataset and renderer index in that plot.
         */
        private final Map<String, Integer> numRendererMap = new HashMap<>();

        /**
         * Holds the axis keys whose subplot has been added to the combined plot. Both combined
         * handlers read it before setting a range, and MultiDiagramPlotHandler also uses it to add
         * at most one subplot per axis key.
         */
        private final Set <String> addedPlots = new HashSet<>();

        private final DiagrammBeschreibung diagramDesc;

        private final ValueAxis domainAxis;

        private final JFreeChart chart;

/*------------------------------------------------------------------------*
 * Konstruktor
 *------------------------------------------------------------------------*/

        ChartBuilder(final Diagramm diagramm) {
            this.diagramDesc = diagramm.getDiagrammBeschreibung();
            this.domainAxis = AbstractXYChart.this.createDomainAxis(this.diagramDesc);
            // The top-level plot is combined for every mode except MULTI_CURVE; the title is empty
            // and the legend is off.
            this.chart = new JFreeChart("",
                                   JFreeChart.DEFAULT_TITLE_FONT,
                                   AbstractXYChart.this.getPlot(domainAxis,
                                                   this.diagramDesc.getMultible() != Multiple.MULTI_CURVE),
                                   false);
        }

        /*------------------------------------------------------------------------*
         * Methoden
         *------------------------------------------------------------------------*/

        JFreeChart build() {
            // Curves are plotted first, so the domain and range scaling below sees every dataset.
            plotAll();
            // In the combined modes this is the parent plot that holds the shared domain axis.
            AbstractXYChart.this.doDomainAxisAutoScale(this.domainAxis, this.diagramDesc, this.chart.getXYPlot());
            // With a maximum gridline count, all range axes are scaled here after plotting;
            // without one, the handlers set each range while plotting.
            if(this.diagramDesc.getMaxGridlines() != null) {
                Plot plot = this.chart.getPlot();
                if (plot instanceof CombinedDomainXYPlot combinedDomainXYPlot) {
                    // Each subplot's range axes are scaled first, then the top-level plot's own
                    // range axes below.
                    for (XYPlot xyp : combinedDomainXYPlot.getSubplots()) {
                        AbstractXYChart.doAxisAutoScale(xyp, this.diagramDesc);
                    }
                }
                // The cast holds because the constructor always creates the chart with an XYPlot
                // or a subclass of it.
                AbstractXYChart.doAxisAutoScale((XYPlot) plot, this.diagramDesc);
            }

            return AbstractXYChart.this.doDiagrammLayout(this.chart);
        }

        private void plotAll() {
            // One handler instance serves the whole loop, so its counter and the builder's maps
            // accumulate across all curve descriptions.
            BiFunction<KurvenBeschreibung, Kurve, XYPlot> curvePlotHandler = newDiagramCurvePlotHandler();

            for(KurvenBeschreibung kurvenBeschreibung : AbstractXYChart.this.mDiagramm.getKurvenBeschreibungen()) {
                // skip invisible Curves
                if(!kurvenBeschreibung.isVisible()) {
                    continue;
                }

                for(Kurve kurve : kurvenBeschreibung.getKurven()) {
                    // skip empty Curves
                    if(null == kurve.getSource()) {
                        // Curves without a source are skipped before reaching the handler, so they
                        // use up no dataset or renderer index.
                        continue;
                    }

                    XYPlot plot = curvePlotHandler.apply(kurvenBeschreibung, kurve);

                    // Trend-Tools
                    boolean showTrend = kurvenBeschreibung.isTrend();
                    // Trend analysis runs after the handler, on the plot it returned, so
                    // annotations land on the plot holding the curve's dataset.
                    if(showTrend) {
                        AbstractXYChart.analyseKurven(kurve, plot);
                    }
                }
            }
        }

        /**
         * Create BiFunction which plot Diagram multi Curve
         * @return a new DiagramCurvePlotHandler
         */
        private BiFunction<KurvenBeschreibung, Kurve, XYPlot> newDiagramCurvePlotHandler() {
            // The switch covers the three Multiple values without a default; the same value chose
            // a combined or plain top plot in the constructor.
            return switch(this.diagramDesc.getMultible()) {
                case MULTI_DIAGRAMM -> new MultiDiagramPlotHandler();
                case NO_COMBINE -> new NoCombinePlotHandler();
                case MULTI_CURVE -> new MultiCurvePlotHandler();
            };
        }

        private class MultiDiagramPlotHandler implements BiFunction<KurvenBeschreibung, Kurve, XYPlot>  {

            @Override public XYPlot apply(KurvenBeschreibung kurvenBeschreibung, Kurve kurve) {

                XYPlot plot;
                int numRen;

                // Curves are grouped by plot key. The first curve with a key creates a subplot
                // with its own range axis as axis 0 and its gridline settings. Later curves with
                // the same key go into that subplot at the next index. Example: plot keys p1, p1,
                // p2 give p1 datasets 0 and 1 and give p2 dataset 0.
                String plotKey = kurve.getSource().getPlotKey();
                XYPlot storedPlot = plotMap.get(plotKey);
                if(storedPlot == null) {
                    plot = AbstractXYChart.this.getPlot(null, false);
                    AbstractXYChart.addAxis(plot,
                                            0,
                                            kurve.getRangeAxis(),
                                            kurvenBeschreibung.getAxisPosition().getAxisLocation());
                    AbstractXYChart.formatPlotRangeAxis(plot, kurvenBeschreibung, diagramDesc);
                    plotMap.put(plotKey, plot);
                    numRen = 0;
                } else {
                    plot = storedPlot;
                    // A count is always present here because one is written for the key whenever a
                    // plot is put into plotMap.
                    numRen = numRendererMap.get(plotKey);
                }

                final XYKurvenSource source = (XYKurvenSource)kurve.getSource();

                // Dataset and renderer share index numRen, so each curve is drawn from its own
                // dataset by its own renderer.
                plot.setDataset(numRen, source);

                final XYItemRenderer renderer = ((XYKurve)kurve).getRenderer();
                plot.setRenderer(numRen, renderer);

                String axisKey = kurve.getSource().getAxisKey();
                // Marker sources never add a subplot. A marker curve shows only if its plot was
                // added by a non-marker curve. Subplots are added once per axis key, so a second
                // plot key with an already added axis key is not added.
                if(!(source instanceof MarkerKurvenSource)) {
                    // Plot to combined-> not for Marker
                    if(addedPlots.add(axisKey)) {
                        ((CombinedDomainXYPlot) chart.getXYPlot()).add(plot);
                    }
                }

                // Without a gridline maximum, the range comes from the curve description, and only
                // once the axis key belongs to an added subplot; with a maximum, build scales it
                // later.
                if(diagramDesc.getMaxGridlines() == null) {
                    if(addedPlots.contains(axisKey)) {
                        Utils.setRange(plot.getRangeAxis(), kurvenBeschreibung);
                    }
                }

                numRendererMap.put(plotKey, numRen + 1);
                return plot;
            }
        }

        private abstract class AbstractSingleDiagramPlotHandler implements BiFunction<KurvenBeschreibung, Kurve, XYPlot>  {
            /**
             * Counts calls to apply, starting at 0, and serves subclasses as a per-curve sequence
             * number.
             */
            protected int numRenderer;

            @Override public final XYPlot apply(KurvenBeschreibung kurvenBeschreibung, Kurve kurve) {
                try {
                    return handle(kurvenBeschreibung, kurve);
                } finally {
                    // The increment sits in finally, so the count advances even when handle throws
                    // and the next curve never reuses a number.
                    this.numRenderer++;
                }
            }

            protected abstract XYPlot handle(KurvenBeschreibung kurvenBeschreibung, Kurve kurve);
        }

        private class NoCombinePlotHandler extends AbstractSingleDiagramPlotHandler {
            @Override public XYPlot handle(KurvenBeschreibung kurvenBeschreibung, Kurve kurve) {

                // Every curve gets its own subplot, stored in plotMap under its sequence number;
                // for example, the third curve handled is stored under "2".
                String plotNumber = Integer.toString(this.numRenderer);
                XYPlot plot = AbstractXYChart.this.getPlot(null, false);
                AbstractXYChart.addAxis(plot,
                                        0,
                                        kurve.getRangeAxis(),
                                        kurvenBeschreibung.getAxisPosition().getAxisLocation());
                AbstractXYChart.formatPlotRangeAxis(plot, kurvenBeschreibung, ChartBuilder.this.diagramDesc);
                plotMap.put(plotNumber, plot);

                // The fresh plot holds only this curve, so its dataset and renderer always use
                // index 0.
                int numRen = 0;

                final XYKurvenSource source = (XYKurvenSource)kurve.getSource();

                plot.setDataset(numRen, source);

                final XYItemRenderer renderer = ((XYKurve)kurve).getRenderer();
                plot.setRenderer(numRen, renderer);

                // Every non-marker plot is added, giving one subplot per curve; marker plots are
                // built and formatted but never added to the chart.
                if(!(source instanceof MarkerKurvenSource)) {
                    // Plot to combined-> not for Marker
                    ((CombinedDomainXYPlot) chart.getXYPlot()).add(plot);
                    addedPlots.add(kurve.getSource().getAxisKey());
                }

                String axisKey = kurve.getSource().getAxisKey();
                if(diagramDesc.getMaxGridlines() == null) {
                    // The range is set only once the axis key is known as a combined subplot.
                    if(addedPlots.contains(axisKey)) {
                        Utils.setRange(plot.getRangeAxis(), kurvenBeschreibung);
                    }
                }
                numRendererMap.put(plotNumber, numRen + 1);
                return plot;
            }
        }

        private class MultiCurvePlotHandler extends AbstractSingleDiagramPlotHandler {
            /**
             * Next free range-axis index on the shared plot; it grows by one for each new axis
             * key.
             */
            private  int axisCount;
            @Override
            public XYPlot handle(KurvenBeschreibung kurvenBeschreibung, Kurve kurve) {

                // add Axis
                int numAxis;
                // Curves with the same axis key share one range axis. Example: axis keys a, b, a
                // give axes 0, 1, 0, while their datasets take indices 0, 1, 2 from numRenderer.
                String axisKey = kurve.getSource().getAxisKey();
                Integer entry = axisMap.get(axisKey);
                if(entry != null) {
                    numAxis = entry;
                } else {
                    axisMap.put(axisKey, this.axisCount);
                    ValueAxis axis = kurve.getRangeAxis();
                    AbstractXYChart.addAxis(chart.getXYPlot(),
                                            this.axisCount,
                                            axis,
                                            kurvenBeschreibung.getAxisPosition().getAxisLocation());

                    // Plot-wide range gridlines follow the curve that created axis 0, since the
                    // plot has only one gridline setting.
                    if(this.axisCount == 0) {
                        AbstractXYChart.formatPlotRangeAxis(chart.getXYPlot(), kurvenBeschreibung, diagramDesc);
                    }

                    numAxis = this.axisCount;
                    this.axisCount++;
                }

                // add Plot/Curve
                XYPlot plot = chart.getXYPlot();

                final XYKurvenSource source = (XYKurvenSource)kurve.getSource();
                plot.setDataset(this.numRenderer, source);
                // The mapping ties each dataset to its curve's axis, so it is scaled against that
                // axis rather than axis 0.
                plot.mapDatasetToRangeAxis(this.numRenderer, numAxis);

                final XYItemRenderer renderer = ((XYKurve)kurve).getRenderer();
                plot.setRenderer(this.numRenderer, renderer);

                if(diagramDesc.getMaxGridlines() == null) {
                    // Unlike the other handlers, this one resets the range for every curve, so the
                    // last curve on a shared axis decides its range.
                    Utils.setRange(plot.getRangeAxis(numAxis), kurvenBeschreibung);
                }
                return plot;
            }
        }
    }
}
