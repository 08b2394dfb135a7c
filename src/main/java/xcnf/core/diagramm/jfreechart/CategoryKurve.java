/*
 * Turns a curve description into a JFreeChart category renderer and supplies a
 * CategoryKurvenSource as its dataset. getRenderer returns a category renderer already held in the
 * description unchanged. Otherwise createDefaultRenderer picks a line, point or bar renderer by
 * display type, and doStyleRenderer applies color, visibility, tooltip and item labels, all to
 * series 0. The symbol and item-label limits compare against the column count of the source, which
 * is cast to the type makeSource creates.
 */
package xcnf.core.diagramm.jfreechart;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Optional;

import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.ui.TextAnchor;

import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.KurvenBeschreibung;
import xcnf.core.diagramm.Utils;

/**
 * Implementation im JFreeChart-Stil zur Nutzung als {@link CategoryPlot} 
 */
public class CategoryKurve extends Kurve {

	/**
	 * Im JFreeChart-Stil wird zu jeder Beschreibung der Kurve
	 * eine Datenquelle benötigt, die die eigentlichen Daten besitzt.
	 * @param beschreibung
	 */
	public CategoryKurve(KurvenBeschreibung beschreibung) {
		super(beschreibung);
	}

	/**
	 * Liefert einen Renderer, der entsprechend der Beschreibung passt.
	 * Ist in der Beschreibung ein {@link CategoryItemRenderer} hinterlegt, wird dieser genutzt,
	 * sonst wird ein Default-Renderer erzeugt und gestylt.
	 * @return Renderer
	 */
	public CategoryItemRenderer getRenderer() {
		KurvenBeschreibung kurveDesc = getKurveBeschreibung();
		AbstractRenderer abstractRenderer = kurveDesc.getRenderer(0);
		if (abstractRenderer instanceof CategoryItemRenderer) {
			return (CategoryItemRenderer) abstractRenderer;
		}
		// A fresh renderer is built on every call, so repeated calls return distinct instances.
		CategoryItemRenderer renderer = createDefaultRenderer();
		// Nur selbst erzeugte Renderer werden gestylt
		doStyleRenderer(renderer);
		return renderer;
	}

	private CategoryItemRenderer createDefaultRenderer() {
		KurvenBeschreibung kurvenBeschreibung = this.getKurveBeschreibung();
		float width = kurvenBeschreibung.getLineWidth() != null ? kurvenBeschreibung.getLineWidth().floatValue() : 1.0f;

		AbstractRenderer renderer;
		switch (kurvenBeschreibung.getDarstellungsArt()) {
			case LINIE_PUNKTE: {
				// Symbols are dropped once there are more categories than the limit; e.g. limit 10
				// with 12 columns gives lines only, and no limit always shows them.
				boolean showSymbols = kurvenBeschreibung.getMaxSymbols() == null || ((CategoryKurvenSource) this.getSource()).getColumnCount() <= kurvenBeschreibung.getMaxSymbols().intValue();
				renderer = new LineAndShapeRenderer(true, showSymbols);
				((LineAndShapeRenderer) renderer).setSeriesShape(0, getShape());
				((LineAndShapeRenderer) renderer).setSeriesStroke(0, Utils.getStroke(width, kurvenBeschreibung.getLineStyle()));
				// With an area color, the shapes are filled with that color and drawn without
				// outlines.
				if (kurvenBeschreibung.getAreaColor() != null){
					((LineAndShapeRenderer) renderer).setSeriesFillPaint(0, kurvenBeschreibung.getAreaColor());
					((LineAndShapeRenderer) renderer).setUseFillPaint(true);
					((LineAndShapeRenderer) renderer).setDrawOutlines(false);
				}
				break;
			}
			case LINIE: {
				renderer = new LineAndShapeRenderer(true, false);
				((LineAndShapeRenderer) renderer).setSeriesStroke(0, Utils.getStroke(width, kurvenBeschreibung.getLineStyle()));
				break;
			}
			case PUNKTE: {
				renderer = new LineAndShapeRenderer(false, true);
				((LineAndShapeRenderer) renderer).setSeriesShape(0, getShape());
				break;
			}
			default:
				// Any other display type falls back to bars, flat-painted with no shadow.
				renderer = new FallbackBarRenderer();
				((FallbackBarRenderer) renderer).setShadowVisible(false);
				((FallbackBarRenderer) renderer).setBarPainter(new StandardBarPainter());
				break;
		}
		return (CategoryItemRenderer) renderer;
	}

	private CategoryItemRenderer doStyleRenderer(CategoryItemRenderer renderer) {
		KurvenBeschreibung kurvenBeschreibung = this.getKurveBeschreibung();

		renderer.setSeriesPaint(0, getColor());
		renderer.setSeriesVisibleInLegend(0, kurvenBeschreibung.isLegendVisible());
		renderer.setSeriesVisible(0, kurvenBeschreibung.isVisible());
		// Tooltips show series key, category and value, the value with two decimals, e.g. (A, B) =
		// 3.14.
		renderer.setDefaultToolTipGenerator(new StandardCategoryToolTipGenerator("({0}, {1}) = {2}", new DecimalFormat("0.00")));
		
		if (kurvenBeschreibung.isItemLabelVisible()) {
			// Same limit rule as for symbols, using the item-label maximum.
			boolean showItemLabels = kurvenBeschreibung.getMaxItemLabels() == null || ((CategoryKurvenSource) this.getSource()).getColumnCount() <= kurvenBeschreibung.getMaxItemLabels().intValue();
			if (showItemLabels) {
				renderer.setDefaultItemLabelsVisible(true);
				Optional<NumberFormat> formater = this.getSource().getNumberFormat();
				// A source number format shows only the formatted value; otherwise the generator's
				// default format is used.
				CategoryItemLabelGenerator labelGenerator = formater.isPresent()?new StandardCategoryItemLabelGenerator("{2}", formater.get()):new StandardCategoryItemLabelGenerator();
				renderer.setDefaultItemLabelGenerator(labelGenerator);
				if (kurvenBeschreibung.getItemLabelFontSize() != null) {
					renderer.setDefaultItemLabelFont(renderer.getDefaultItemLabelFont().deriveFont(kurvenBeschreibung.getItemLabelFontSize().floatValue()));
				}
				if (kurvenBeschreibung.getBeschriftungColor() != null) {
					renderer.setDefaultItemLabelPaint(kurvenBeschreibung.getBeschriftungColor());
				}
				// Labels sit centered on each item by default.
				renderer.setDefaultPositiveItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));
				renderer.setDefaultNegativeItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER));
				
				// Bars override this: the positive fallback and the negative position both put the
				// label above the item, anchored at its bottom center.
				if (renderer instanceof BarRenderer) {
					((BarRenderer) renderer).setPositiveItemLabelPositionFallback(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
					((BarRenderer) renderer).setDefaultNegativeItemLabelPosition(new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));
				}
			}
		}
		// getRenderer does not read the return value; the renderer is styled in place.
		return renderer;
	}
	
	/**
	 * Erstellt die Source für das Diagramm
	 */
	@Override
	protected KurvenSource makeSource() {
		// CategoryChart and the column-count checks here cast getSource() to CategoryKurvenSource,
		// which this override supplies.
		return new CategoryKurvenSource(this);
	}
}
