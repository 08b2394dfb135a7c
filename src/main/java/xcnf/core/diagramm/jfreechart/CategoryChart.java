/*
 * Builds a JFreeChart category chart from the diagram's visible curve descriptions. In single-plot
 * mode it is one plot whose datasets share numbered range axes; in MULTI_DIAGRAMM mode it is a
 * combined plot with one subplot per plot key over a shared domain axis. getChart creates the
 * chart from the first curve, then attaches each curve's source as a dataset with its renderer and
 * styles axes and gridlines from the descriptions. When a maximum gridline count is set, range
 * scaling waits until every dataset is attached; otherwise each axis is ranged per curve.
 */
package xcnf.core.diagramm.jfreechart;

import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.text.TextBlockAnchor;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;

import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.DiagrammBeschreibung;
import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.KurvenBeschreibung;
import xcnf.core.diagramm.Multiple;
import xcnf.core.diagramm.Utils;

public class CategoryChart extends Chart {

	public CategoryChart(Diagramm diagramm) {
		super(diagramm);
	}

	@Override
	public JFreeChart getChart() {
		// Stays null when no visible description has any curve, and is then passed to
		// doDiagrammLayout as null.
		JFreeChart chart = null;
		int numRenderer = 0;
		int axisCount = 0;
		// In single-plot mode, axisMap gives each axis key a range axis index. In MULTI_DIAGRAMM
		// mode, plotMap and numRendererMap give each plot key its subplot and next free dataset
		// index.
		Map<String, Integer> axisMap = new HashMap<>();
		Map<String, CategoryPlot> plotMap = new HashMap<>();
		Map<String, Integer> numRendererMap = new HashMap<>();
		DiagrammBeschreibung diagrammBeschreibung = mDiagramm.getDiagrammBeschreibung();
		for (KurvenBeschreibung beschreibung : mDiagramm.getKurvenBeschreibungen()) {
			if (!beschreibung.isVisible()) {
				continue;
			}
			for (Kurve kurve : beschreibung.getKurven()) {
				CategoryKurve catKurve = (CategoryKurve) kurve;
				CategoryKurvenSource source = (CategoryKurvenSource) catKurve.getSource();
				// The chart is created before the null-source check, so a curve without data still
				// fixes the plot type. combined comes from the same setting the switch reads,
				// which keeps the cast to CombinedDomainCategoryPlot valid.
				if (chart == null) {
					boolean combined = diagrammBeschreibung.getMultible() == Multiple.MULTI_DIAGRAMM;
					Plot plot = getPlot(combined, new CategoryAxis());
					chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
				}
				if (source == null) {
					continue;
				}
				CategoryPlot plot;
				String plotKey = source.getPlotKey();
				String axisKey = source.getAxisKey();
				CategoryItemRenderer renderer = catKurve.getRenderer();
				switch (diagrammBeschreibung.getMultible()) {
				case MULTI_DIAGRAMM:
					// Example: curves with plot keys p1, p1, p2 yield subplot p1 with datasets 0
					// and 1, and subplot p2 with dataset 0.
					CategoryPlot storedPlot = plotMap.get(plotKey);
					int numRen;
					if (storedPlot == null) {
						plot = getPlot(false, null);
						plot.setRangeAxis(catKurve.getRangeAxis());
						// The subplot keeps no domain axis of its own; categories come from the
						// combined plot's shared axis created with the chart.
						plot.setDomainAxis(null);
						plot.setRangeAxisLocation(0, beschreibung.getAxisPosition().getAxisLocation());
						formatPlotRangeAxis(plot, beschreibung, diagrammBeschreibung);
						((CombinedDomainCategoryPlot) chart.getCategoryPlot()).add(plot);
						plotMap.put(plotKey, plot);
						numRen = 0;
					} else {
						plot = storedPlot;
						// Not null here, because every key put into plotMap also gets an entry in
						// numRendererMap at the end of the same pass.
						numRen = numRendererMap.get(plotKey);
					}
					plot.setDataset(numRen, source);
					// Each subplot has a single range axis, so all its datasets map to index 0.
					plot.mapDatasetToRangeAxis(numRen, 0);
					plot.setRenderer(numRen, renderer);
					if (diagrammBeschreibung.getMaxGridlines() == null) {
						if (plot.getRangeAxis() instanceof NumberAxis) {
							Utils.setRange(plot.getRangeAxis(), beschreibung);
						}
					}
					numRendererMap.put(plotKey, numRen + 1);
					break;
				default:
					// Dataset indices run over all curves, while axis indices grow only for new
					// axis keys; curves with axis keys a, b, a get datasets 0, 1, 2 on axes 0, 1,
					// 0.
					numRen = numRenderer;
					Integer entry = axisMap.get(axisKey);
					int numAxis;
					if (entry != null) {
						numAxis = entry;
					} else {
						axisMap.put(axisKey, axisCount);
						numAxis = axisCount;
						axisCount++;
						ValueAxis axis = catKurve.getRangeAxis();
						chart.getCategoryPlot().setRangeAxis(numAxis, axis);
						chart.getCategoryPlot().setRangeAxisLocation(numAxis, beschreibung.getAxisPosition().getAxisLocation());
						// Only the description that created axis 0 styles the range gridlines.
						if (numAxis == 0) {
							formatPlotRangeAxis(chart.getCategoryPlot(), beschreibung, diagrammBeschreibung);
						}
					}
					plot = chart.getCategoryPlot();
					plot.setDataset(numRen, source);
					plot.mapDatasetToRangeAxis(numRen, numAxis);
					plot.setRenderer(numRen, renderer);
					if (diagrammBeschreibung.getMaxGridlines() == null) {
						if (plot.getRangeAxis(numAxis) instanceof NumberAxis) {
							Utils.setRange(plot.getRangeAxis(numAxis), beschreibung);
						}
					}
					break;
				}
				// Counts in both modes, but only the single-plot branch reads it.
				numRenderer++;

				// Domain axis styling runs again for every curve with the same diagram values, so
				// repeated passes give the same result as one.
				CategoryAxis catAxis = plot.getDomainAxis();
				if (catAxis == null) {
					continue;
				}
				catAxis.setLowerMargin(0.02); // fraction of the axis length
				catAxis.setUpperMargin(0.02); // fraction of the axis length
				catAxis.setLabel(diagrammBeschreibung.getAxisDescription());
				if (diagrammBeschreibung.getAxisDescriptionRotation() != null) {
					catAxis.setLabelAngle(diagrammBeschreibung.getAxisDescriptionRotation().getAngle());
				}
				if (diagrammBeschreibung.getTickLabelRotation() != null) {
					double angle = diagrammBeschreibung.getTickLabelRotation().getAngle();
					catAxis.setCategoryLabelPositions(new CategoryLabelPositions(getCategoryLabelPosition(angle),
							getCategoryLabelPosition(angle), getCategoryLabelPosition(angle), getCategoryLabelPosition(angle)));
				}
				if (diagrammBeschreibung.getTickLabelFontSize() != null) {
					catAxis.setTickLabelFont(catAxis.getTickLabelFont().deriveFont(diagrammBeschreibung.getTickLabelFontSize().floatValue()));
				}
				if (diagrammBeschreibung.getLabelFontSize() != null) {
					catAxis.setLabelFont(catAxis.getLabelFont().deriveFont(diagrammBeschreibung.getLabelFontSize().floatValue()));
				}
				if (diagrammBeschreibung.getAxisColor() != null) {
					catAxis.setAxisLinePaint(diagrammBeschreibung.getAxisColor());
					catAxis.setTickLabelPaint(diagrammBeschreibung.getAxisColor());
					catAxis.setTickMarkPaint(diagrammBeschreibung.getAxisColor());
					catAxis.setLabelPaint(diagrammBeschreibung.getAxisColor());
				}
			}
		}

		// Covers the combined plot's subplots and then the top plot itself, after all datasets are
		// attached.
		if (diagrammBeschreibung.getMaxGridlines() != null) {
			if (chart != null) {
				Plot plot = chart.getPlot();
				if (plot instanceof CombinedDomainCategoryPlot) {
					for (Object subplot : ((CombinedDomainCategoryPlot) plot).getSubplots()) {
						doAxisAutoScaleWithGridlines((CategoryPlot) subplot, diagrammBeschreibung);
					}
				}
				doAxisAutoScaleWithGridlines((CategoryPlot) plot, diagrammBeschreibung);
			}
		}
		return doDiagrammLayout(chart);
	}

	/**
	 * Scales each range axis slot that holds a NumberAxis; empty slots and other axis types are
	 * left unchanged.
	 */
	private static void doAxisAutoScaleWithGridlines(CategoryPlot plot, DiagrammBeschreibung diagrammBeschreibung) {
		int size = plot.getRangeAxisCount();
		for (int i = 0; i < size; i++) {
			ValueAxis axis = plot.getRangeAxis(i);
			if (axis instanceof NumberAxis) {
				Utils.setRangeWithGridlines((NumberAxis) axis, diagrammBeschreibung);
			}
		}
	}

	private static CategoryLabelPosition getCategoryLabelPosition(double angle) {
		return new CategoryLabelPosition(RectangleAnchor.CENTER, TextBlockAnchor.CENTER, TextAnchor.CENTER, angle,
				CategoryLabelWidthType.RANGE, 0.5f);
	}

	/**
	 * Styles the background and domain gridlines. A missing width defaults to 1, and a fractional
	 * width is truncated by intValue, e.g. 1.8 gives 1.
	 */
	private void formatPlot(CategoryPlot plot) {
		DiagrammBeschreibung diagrammBeschreibung = mDiagramm.getDiagrammBeschreibung();
		if (diagrammBeschreibung.getXGridlineColor() != null) {
			plot.setDomainGridlinePaint(diagrammBeschreibung.getXGridlineColor());
		}
		int width = 1;
		if (diagrammBeschreibung.getXGridlineWidth() != null) {
			width = diagrammBeschreibung.getXGridlineWidth().intValue();
		}

		plot.setBackgroundPaint(diagrammBeschreibung.getPlotBackground());
		plot.setDomainGridlineStroke(Utils.getStroke(width, diagrammBeschreibung.getXGridlineLineStyle()));
		plot.setDomainGridlinesVisible(diagrammBeschreibung.isXGridlineVisible());
	}

	private static void formatPlotRangeAxis(CategoryPlot plot, KurvenBeschreibung kurvenBeschreibung,
			DiagrammBeschreibung diagrammBeschreibung) {
		// Without a curve-specific Y gridline color, the diagram's X gridline color is reused.
		plot.setRangeGridlinePaint(kurvenBeschreibung.getYGridlineColor() != null ? kurvenBeschreibung.getYGridlineColor()
				: diagrammBeschreibung.getXGridlineColor());
		int width = 1;
		if (kurvenBeschreibung.getYGridlineWidth() != null) {
			width = kurvenBeschreibung.getYGridlineWidth().intValue();
		}
		plot.setRangeGridlineStroke(Utils.getStroke(width, kurvenBeschreibung.getYGridlineStyle()));
		plot.setRangeGridlinesVisible(kurvenBeschreibung.isYGridVisible());
	}

	/**
	 * When combined, the domain axis goes to the combined plot and its own dataset 0 is cleared,
	 * since data lives in the subplots. Otherwise a plain CategoryPlot gets the axis, which may be
	 * null as for subplots.
	 */
	private CategoryPlot getPlot(boolean combined, CategoryAxis domainAxis) {
		CategoryPlot plot;
		if (combined) {
			plot = new CombinedDomainCategoryPlot(domainAxis);
			plot.setDataset(null);
		} else {
			plot = new CategoryPlot();
			plot.setDomainAxis(domainAxis);
		}
		formatPlot(plot);
		plot.setDomainCrosshairVisible(false);
		plot.setRangeCrosshairVisible(false);
		plot.setRangePannable(true);
		return plot;
	}

}
