package xcnf.core.diagramm.jfreechart.renderer;

import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.ContentConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.Color;
import java.util.List;

import org.jfree.chart.renderer.AbstractRenderer;

import xcnf.core.diagramm.jfreechart.KurvenSource;
import xcnf.core.view.column.editor.ColorEditor;

/**
 * Base of the configurable renderer factories: the settings every renderer knows (series colours
 * and item labels), and access to the editor of the last configuration, so subclasses can tell
 * set options from defaults.
 */
public abstract class CrfAbstractRenderer implements ConfigurableRendererFactory, AnnotatedConfigurable<KurvenSource, ConfigurableFactory> {

	/**
	 * Entry n is the colour of series n, for example "#FF0000"; a null entry leaves that series
	 * unchanged.
	 */
	@ConfigurableField(editor = EditorList.class, optional = true, jsonField = "seriesColors",
			label = "Series Farben", description = "Eine Liste, für jede Serie die Farbe (z.B. #FF0000).")
	@EditorList.EdOptsList(editor = EditorString.class)
	@EditorString.EdOptsString()
	private List<String> seriesColors;

	@ConfigurableField(editor = EditorBoolean.class, optional = true, jsonField = "itemLabelsVisible",
			label = "Beschriftung", description = "Werden die Werte an den Punkten angezeigt?")
	@EditorBoolean.EdOptsBool(dflt = false)
	private Boolean itemLabelsVisible;

	/**
	 * Set by configure; configureRenderer reads it, so configure must run first.
	 */
	private ContentConfigEditor<?> editor;

	@Override
	public void configure(JsonElement config, KurvenSource context, ConfigurableFactory edtCtx, ConfigEditor<?> configEditor) throws ConfigurationException {
		// A passed editor is used if there is one, else one is built for the context. Either way
		// it must be a ContentConfigEditor, or the cast fails.
		editor = (ContentConfigEditor<?>) (configEditor != null ? configEditor : getConfigEditor(context, edtCtx));
		AnnotatedConfigurable.super.configure(config, context, edtCtx, editor);
	}

	/**
	 * The editor that holds the last configuration.
	 */
	protected ContentConfigEditor<?> getEditor() {
		return editor;
	}

	/**
	 * Applies the common settings; only options that were set change the renderer.
	 */
	protected void configureRenderer(AbstractRenderer renderer, int series) throws ConfigurationException {
		// A colour that ColorEditor.decodeColor cannot decode (it returns null) leaves the series
		// paint at the renderer's own value.
		setSeriesPropertiesOnRenderer(seriesColors, series, (seriesIndex, code) -> {
			final Color color = ColorEditor.decodeColor(code);
			if (color != null) {
				renderer.setSeriesPaint(seriesIndex, color);
			}
		});
		// Asking the editor whether the option was set keeps an absent option from overwriting the
		// renderer's default with the field's default.
		if (editor.isOptionSet("itemLabelsVisible")) {
			renderer.setDefaultItemLabelsVisible(itemLabelsVisible);
		}
	}

	/**
	 * Hands the list entry of the series to the setter; a list without an entry for the series
	 * leaves the renderer unchanged.
	 */
	protected static <T> void setSeriesPropertiesOnRenderer(List<T> values, int series, SeriesSetter<T> setter) {
		// Nothing is set for a null list, a negative series, a series past the end, or a null
		// entry; for example, two colours and series 3.
		if (values != null && series >= 0 && series < values.size() && values.get(series) != null) {
			setter.accept(series, values.get(series));
		}
	}

	/**
	 * A renderer setter of a series property, such as setSeriesLinesVisible(int, Boolean).
	 */
	@FunctionalInterface
	protected interface SeriesSetter<T> {
		void accept(int series, T value);
	}
}
