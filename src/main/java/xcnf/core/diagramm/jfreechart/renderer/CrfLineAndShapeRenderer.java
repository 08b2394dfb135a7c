/*
 * Holds configurable settings for a category line-and-shape renderer and builds one from them:
 * createRenderer makes a LineAndShapeRenderer, applies the inherited settings, then per-series
 * line and shape visibility, an optional base shape and per-series shapes from the configured
 * lists.
 */
package xcnf.core.diagramm.jfreechart.renderer;

import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.ContentConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorEnum;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;

import java.util.List;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;

import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.ShapeStyle;

public final class CrfLineAndShapeRenderer
	extends CrfAbstractRenderer {

	@ConfigurableField(editor = EditorList.class, optional = true, jsonField = "linesVisible",
			label = "Series Linien", description = "Eine Liste, für jede Serie ob eine Linie gemalt werden soll.")
	@EditorList.EdOptsList(editor = EditorBoolean.class)
	@EditorBoolean.EdOptsBool(dflt = true)
	private List<Boolean> seriesLineVisible;

	@ConfigurableField(editor = EditorList.class, optional = true, jsonField = "shapesVisible",
			label = "Series Punkte", description = "Eine Liste, für jede Serie ob die Punkte gemalt werden sollen.")
	@EditorList.EdOptsList(editor = EditorBoolean.class)
	@EditorBoolean.EdOptsBool(dflt = true)
	private List<Boolean> seriesShapesVisible;

	@ConfigurableField(editor = EditorDouble.class, optional = true, jsonField = "baseShapeSize",
			label = "Base Punkt Größe", description = "Größe der Punkte, Standard = 3.0")
	@EditorDouble.EdOptsDouble(min = 0.0, max = 9.9, step = 0.1, dflt = 3.0)
	private Double baseShapeSize;

	@ConfigurableField(editor = EditorEnum.class, optional = true, jsonField = "baseShapeType",
			label = "Base Punkt Typ", description = "Typ des Punkts.")
	@EditorEnum.EdOptsEnum(sourceType = ShapeStyle.class, dflt = "CIRCLE")
	private ShapeStyle baseShapeType;

	@ConfigurableField(editor = EditorList.class, optional = true, jsonField = "seriesShapes",
			label = "Series Größe und Typ", description = "Eine Liste, für jede Serie die Größe und den Typ des Punkts.")
	@EditorList.EdOptsList(editor = EditorShapeTypeAndSize.class)
	@EditorShapeTypeAndSize.EdOptsShapeTypeAndSize
	private List<EditorShapeTypeAndSize.ShapeTypeAndSize> seriesShapeSizeType;

	@Override
	public LineAndShapeRenderer createRenderer(int series) {
		LineAndShapeRenderer renderer = new LineAndShapeRenderer();
		try {
			configureRenderer(renderer, series);
			return renderer;
		} catch (ConfigurationException exc) {
			throw new IllegalStateException(exc);
		}
	}

	public void configureRenderer(LineAndShapeRenderer renderer, int series) throws ConfigurationException {
		// The inherited settings run first, and the label check below reads the renderer state
		// they leave.
		super.configureRenderer(renderer, series);

		if (renderer.getDefaultItemLabelsVisible()) {
			// A category label generator is attached only when item labels are shown by default.
			renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
		}

		setSeriesPropertiesOnRenderer(seriesLineVisible, series, renderer::setSeriesLinesVisible);
		setSeriesPropertiesOnRenderer(seriesShapesVisible, series, renderer::setSeriesShapesVisible);

		ContentConfigEditor<?> editor = getEditor();
		// The base shape is replaced only when its type or size was set explicitly, and both
		// fields go to Kurve.newShapeOf even if just one was set. Turning off auto-population
		// makes series without their own shape use this default instead of shapes the renderer
		// would generate.
		if (editor.isOptionSet("baseShapeType") || editor.isOptionSet("baseShapeSize")) {
			renderer.setDefaultShape(Kurve.newShapeOf(baseShapeType, baseShapeSize));
			renderer.setAutoPopulateSeriesShape(false);
		}

		// Per-series shapes are applied last; a configured series shape takes precedence over the
		// base shape for that series.
		setSeriesPropertiesOnRenderer(seriesShapeSizeType, series, (seriesIndex, value) -> renderer
				.setSeriesShape(seriesIndex, Kurve.newShapeOf(value.type(), value.size())));
	}

}
