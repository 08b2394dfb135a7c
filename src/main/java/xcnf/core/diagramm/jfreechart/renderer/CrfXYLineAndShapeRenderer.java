/*
 * Holds configurable settings for an XY line-and-shape renderer with selection support and builds
 * one from them: createRenderer makes an XYSelectionLineAndShapeRenderer, applies the inherited
 * settings, then per-series and default visibility of lines and shapes, an optional base shape,
 * per-series shapes and a selection shape derived from the first series shape.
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

import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

import xcnf.core.diagramm.Kurve;
import xcnf.core.diagramm.ShapeStyle;
import xcnf.core.diagramm.jfreechart.XYSelectionLineAndShapeRenderer;

public class CrfXYLineAndShapeRenderer
	extends CrfAbstractXYItemRenderer {

	@ConfigurableField(editor = EditorList.class, optional = true, label = "Series Linien", description = "Eine List, für jede Serie ob eine Linie gemalt werden soll.")
	@EditorList.EdOptsList(editor = EditorBoolean.class)
	@EditorBoolean.EdOptsBool(dflt = true)
	private List<Boolean> linesVisible;

	@ConfigurableField(editor = EditorList.class, optional = true, label = "Series Punkten", description = "Eine List, für jede Serie ob die Punkte gemalt werden sollen.")
	@EditorList.EdOptsList(editor = EditorBoolean.class)
	@EditorBoolean.EdOptsBool(dflt = true)
	private List<Boolean> shapesVisible;

	@ConfigurableField(editor = EditorDouble.class, optional = true, label = "Base Punkt Größe", description = "Größe der Punkte, Standart = 3.0")
	@EditorDouble.EdOptsDouble(min = 0.0, max = 9.9, step = 0.1, dflt = 3.0)
	private Double baseShapeSize;

	@ConfigurableField(editor = EditorBoolean.class, optional = true, label = "Base Linien Sichtbar", description = "Sind die Linien sichtbar?")
	@EditorBoolean.EdOptsBool(dflt = true)
	private Boolean baseLinesVisible;

	@ConfigurableField(editor = EditorBoolean.class, optional = true, label = "Base Punkte Sichtbar", description = "Sind die Punkte sichtbar?")
	@EditorBoolean.EdOptsBool(dflt = true)
	private Boolean baseShapeVisible;

	@ConfigurableField(editor = EditorEnum.class, optional = true, label = "Base Punkt Typ", description = "Typ der Punkte.")
	@EditorEnum.EdOptsEnum(sourceType = ShapeStyle.class, dflt = "CIRCLE")
	private ShapeStyle baseShapeType;

	@ConfigurableField(editor = EditorList.class, optional = true, label = "Series Größe und Typ", description = "Eine Liste, für jede Serie die Größe und der Typ des Punkts.")
	@EditorList.EdOptsList(editor = EditorShapeTypeAndSize.class)
	@EditorShapeTypeAndSize.EdOptsShapeTypeAndSize
	private List<EditorShapeTypeAndSize.ShapeTypeAndSize> seriesShapes;

	@Override
	public XYLineAndShapeRenderer createRenderer(int series) {
		// The concrete type is the selection renderer because configureRenderer also sets its
		// selection shape; callers see it as an XYLineAndShapeRenderer.
		XYSelectionLineAndShapeRenderer renderer = new XYSelectionLineAndShapeRenderer();
		try {
			configureRenderer(renderer, series);
			return renderer;
		} catch (ConfigurationException exc) {
			throw new IllegalStateException(exc);
		}
	}

	protected void configureRenderer(XYSelectionLineAndShapeRenderer renderer, int series) throws ConfigurationException {
		super.configureRenderer(renderer, series);

		if (renderer.getDefaultItemLabelsVisible()) {
			// The XY label generator is attached only when item labels are visible by default
			// after the inherited settings.
			renderer.setDefaultItemLabelGenerator(new StandardXYItemLabelGenerator());
		}

		// These lists go to the inherited helper with the series index; visibility set per series
		// outranks the defaults set below.
		setSeriesPropertiesOnRenderer(linesVisible, series, renderer::setSeriesLinesVisible);
		setSeriesPropertiesOnRenderer(shapesVisible, series, renderer::setSeriesShapesVisible);

		ContentConfigEditor<?> editor = getEditor();
		// The base shape is replaced only if its type or size was set explicitly, and
		// auto-population is turned off so series without their own shape fall back to it.
		if (editor.isOptionSet("baseShapeType") || editor.isOptionSet("baseShapeSize")) {
			renderer.setDefaultShape(Kurve.newShapeOf(baseShapeType, baseShapeSize));
			renderer.setAutoPopulateSeriesShape(false);
		}

		// Default visibility is changed only when explicitly configured, otherwise the renderer
		// keeps its own defaults.
		if (editor.isOptionSet("baseShapeVisible")) {
			renderer.setDefaultShapesVisible(baseShapeVisible);
		}
		if (editor.isOptionSet("baseLinesVisible")) {
			renderer.setDefaultLinesVisible(baseLinesVisible);
		}

		setSeriesPropertiesOnRenderer(seriesShapes, series, (seriesIndex, value) -> renderer
				.setSeriesShape(seriesIndex, Kurve.newShapeOf(value.type(), value.size())));

		// the selection shape is the first series shape, three times as large
		if (!seriesShapes.isEmpty()) {
			EditorShapeTypeAndSize.ShapeTypeAndSize typeSize = seriesShapes.get(0);
			// For example, a first series shape of size 4.0 gives a selection shape of size 12.0
			// with the same type; with no series shapes no selection shape is set here.
			renderer.setSelectionShape(Kurve.newShapeOf(typeSize.type(), typeSize.size() * 3.0));
		}
	}

}
