/*
 * Static helpers for JFreeChart diagrams: they set domain bounds, reset range axes to auto range,
 * choose gridline tick sizes and axis ranges, build dashed strokes, format numbers and mark curve
 * points as selected when their row keys are in a key list. They also open a chart panel, either
 * in the application workspace or in a standalone frame. Two configurable classes check whether a
 * KurvenSource suits a configuration. KurvenSourceMatcher builds ColumnMatcher instances through
 * its list editor, and it applies its factor only when every one of them matches. Apart from
 * constants, no state is shared.
 */
package xcnf.core.diagramm;

import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.EditorFactory;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorMap;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Stroke;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.configurable.ConfigTypeMaskPane.MaskPaneConfigContext;
import xcnf.core.configurable.EditorColumnName;
import xcnf.core.context.ViewContext;
import xcnf.core.diagramm.jfreechart.KurvenSource;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.table.DataModel;
import xcnf.core.workspace.UICreator;

import yaxub.app.ApplicationException;

public final class Utils {

	private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);
	/**
	 * Candidate tick sizes for a data span scaled to between 1 and 10; getMajorTicks takes the
	 * first entry that is large enough, so the entries must stay in ascending order.
	 */
	private static final double[] MAJOR_TICKS = {0.1, 0.2, 0.25, 0.5, 1.0, 2.0, 2.5, 5.0, 10};

	/**
	 * Matches one comma, semicolon, colon or Unicode whitespace character, so with split, adjacent
	 * separators give empty parts.
	 */
	public static final Pattern KEYNAMES_SPLIT_PATTERN = Pattern.compile("[,;:\\s]", Pattern.UNICODE_CHARACTER_CLASS);

	public static final int DEFAULT_TITLE_FONT_SIZE = 14;

	public static final int DEFAULT_FONT_SIZE = 12;

	private Utils() {
		// static only
	}

	/**
	 * This class is only for matching column values to requested values and to check whether a
	 * KurvenSource can be used or not.
	 *
	 */
	public static class ColumnMatcher implements Configurable<MaskPaneConfigContext, DataModel> {

		private String columnName;
		private String columnValue;

		private EditorMap<Configurable<MaskPaneConfigContext, DataModel>> configEditor;
		private EditorColumnName editorName;
		private EditorString editorValue;

		@Override
		public void configure(
				JsonElement config,
				MaskPaneConfigContext context,
				DataModel edtCtx,
				ConfigEditor<?> ignoredConfigEditor) throws ConfigurationException {
			// The editors are created on the first call only, so setConfig and the reads below
			// always see the same editor instances.
			getConfigEditor(context, edtCtx);
			configEditor.setConfig(config);
			columnName = editorName.getValue();
			columnValue = editorValue.getValue();
		}

		@Override
		public EditorMap<Configurable<MaskPaneConfigContext, DataModel>> getConfigEditor(
				MaskPaneConfigContext context,
				DataModel edtCtx) {
			if (configEditor == null) {
				editorName = new EditorColumnName(edtCtx, "", "Column Name", "Name of the column to match the value to.");
				editorValue = new EditorString("", 1, "Column Value", "Value to match.");
				configEditor = new EditorMap<>();
				configEditor.addOption("name", editorName, false);
				configEditor.addOption("value", editorValue, false);
			}
			return configEditor;
		}

		/**
		 * Looks only at the first item of series 0, so only that row's column value decides the
		 * match; a source without rows never matches.
		 */
		public boolean matchSource(KurvenSource source) {
			if (source.getDataRowCount() == 0) {
				return false;
			}
			var viewModel = source.getViewModel();
			int offset = source.getViewModelRowIndex(0, 0);
			var value = ViewModels.getValueAtQuietly(viewModel, offset, columnName);
			// Compares the cell's toString with the configured text, ignoring case, so a cell
			// value of 42 matches the text "42".
			return (value != null) && columnValue.equalsIgnoreCase(value.toString());
		}
	}

	/**
	 * Matches a KurvenSource against a list of column matchers and, if all match, sets its factor.
	 *
	 */
	public static class KurvenSourceMatcher implements Configurable<MaskPaneConfigContext, DataModel> {

		private Double factor;

		private EditorMap<Configurable<MaskPaneConfigContext, DataModel>> configEditor;
		private EditorDouble editorFactor;
		private EditorList<ColumnMatcher, EditorClass<MaskPaneConfigContext, DataModel, ColumnMatcher>> editorMatchers;

		@Override
		public void configure(
				JsonElement config,
				MaskPaneConfigContext context,
				DataModel edtCtx,
				ConfigEditor<?> ignoredConfigEditor) throws ConfigurationException {
			getConfigEditor(context, edtCtx);
			configEditor.setConfig(config);
			factor = editorFactor.getValue();
		}

		@Override
		public EditorMap<Configurable<MaskPaneConfigContext, DataModel>> getConfigEditor(
				MaskPaneConfigContext context,
				DataModel edtCtx) {
			if (configEditor == null) {
				// Factor limited to -100..100 with a step of 0.01 and a default of 1.
				editorFactor = new EditorDouble(-100, 100, 0.01, 1, "Factor", "Factor to multiply the kurve with if all matchers match.");
				// Each list entry gets its own EditorClass, which builds a ColumnMatcher
				// configured through that entry.
				EditorFactory<EditorClass<MaskPaneConfigContext, DataModel, ColumnMatcher>> factory = () -> new EditorClass<>(context, edtCtx, ColumnMatcher.class);
				editorMatchers = new EditorList<>(factory);

				configEditor = new EditorMap<>();
				configEditor.addOption("matchers", editorMatchers, false);
				configEditor.addOption("factor", editorFactor, false);
			}
			return configEditor;
		}

		/**
		 * Needs configure or getConfigEditor to have run first, because editorMatchers is created
		 * there. With an empty matcher list, the loop is skipped and the factor is applied.
		 */
		public boolean matchSource(KurvenSource source) {
			for (var matcherSource : editorMatchers) {
				ColumnMatcher matcher;
				try {
					matcher = matcherSource.getValue();
				} catch (ConfigurationException exc) {
					// Configuration errors are wrapped unchecked, because matching takes place
					// after configuration and cannot declare them.
					throw new IllegalStateException(exc);
				}
				if (!matcher.matchSource(source)) {
					return false;
				}
			}
			// The factor is set only after all matchers succeeded; a failed match leaves the
			// source's factor unchanged.
			source.setFaktor(factor);
			return true;
		}
	}

	/**
	 * Only Long cells and Timestamp cells, as epoch milliseconds, are converted; null and any
	 * other type, including Integer, give deflt.
	 */
	public static long getValueAsLong(ViewModel model, int row, int col, long deflt) {
		return switch (model.getValueAt(row, col)) {
			case Long longObject -> longObject;
			case Timestamp timestamp -> timestamp.getTime();
			case null, default -> deflt;
		};
	}

	/**
	 * CombinedDomainXYPlot extends XYPlot, so for a combined plot both checks apply: its own
	 * domain axes are set first, then each subplot's.
	 */
	public static void setDomainBounds(JFreeChart chart, AxisBounds domainBounds) {
		if (chart == null) {
			return;
		}
		Plot plot = chart.getPlot();
		if (plot instanceof XYPlot xyPlot) {
			setDomainBounds(xyPlot, domainBounds);
		}
		if (plot instanceof CombinedDomainXYPlot cdxyPlot) {
			cdxyPlot.getSubplots().forEach(xySubPlot -> setDomainBounds(xySubPlot, domainBounds));
		}
	}

	private static void setDomainBounds(XYPlot xyPlot, AxisBounds domainBounds) {
		int daCount = xyPlot.getDomainAxisCount();
		for (int daNr = 0; daNr < daCount; daNr++) {
			ValueAxis domainAxis = xyPlot.getDomainAxis(daNr);
			// A null bounds object means no fixed bounds, so each axis goes back to auto range
			// instead.
			if (domainBounds == null) {
				domainAxis.setAutoRange(true);
			} else {
				domainAxis.setLowerBound(domainBounds.lowerBound);
				domainAxis.setUpperBound(domainBounds.upperBound);
			}
		}
	}

	public static void resetRangeAxis(JFreeChart chart) {
		Plot plot = chart.getPlot();
		if (plot instanceof XYPlot xyPlot) {
			// Tested inside the XYPlot branch because the combined plot is also an XYPlot. For a
			// combined plot only the subplots' range axes are reset, not its own. Plots of any
			// other type are left unchanged.
			if (plot instanceof CombinedDomainXYPlot cdxyPlot) {
				cdxyPlot.getSubplots().forEach(Utils::resetRangeAxis);
			} else {
				resetRangeAxis(xyPlot);
			}
		} else if (plot instanceof CategoryPlot catPlot) {
			if (plot instanceof CombinedDomainCategoryPlot cdcatPlot) {
				resetRangeAxis(cdcatPlot);
			} else {
				resetRangeAxis(catPlot);
			}
		}
	}

	private static void resetRangeAxis(XYPlot xyPlot) {
		// Range axis slots can be empty, so getRangeAxis may return null; resetRangeAxes filters
		// these out.
		resetRangeAxes(IntStream.range(0, xyPlot.getRangeAxisCount()).mapToObj(xyPlot::getRangeAxis));
	}

	private static void resetRangeAxes(Stream<ValueAxis> rangeAxes) {
		rangeAxes.filter(Objects::nonNull)
				.forEach(rangeAxis -> {
					// Switching auto range off and then on leaves every axis with auto range on
					// and a range recalculated from its current data.
					rangeAxis.setAutoRange(false);
					rangeAxis.setAutoRange(true);
				});
	}

	private static void resetRangeAxis(CombinedDomainCategoryPlot cdcatPlot) {
		// Subplot entries that are not CategoryPlot instances are skipped.
		for (Object subPlot : cdcatPlot.getSubplots()) {
			if (subPlot instanceof CategoryPlot catSubPlot) {
				resetRangeAxis(catSubPlot);
			}
		}
	}

	private static void resetRangeAxis(CategoryPlot plot) {
		resetRangeAxes(IntStream.range(0, plot.getRangeAxisCount()).mapToObj(plot::getRangeAxis));
	}

	/**
	 * Marks each item of series 0 of every curve as selected exactly when its view model row has
	 * keys equal to one of the given key arrays. Curves without a view model are skipped.
	 */
	public static void setSelection(List<Object[]> keys, Diagramm graph) {
		try {
			List<Kurve> kurven = graph.getKurven();
			for (Kurve kurve : kurven) {
				KurvenSource source = kurve.getSource();
				ViewModel viewModel = source.getViewModel();
				if (viewModel == null) {
					continue;
				}
				int items = source.getDataRowCount();
				for (int item = 0; item < items; item++) {
					int row = source.getViewModelRowIndex(0, item);
					Object[] key = viewModel.getKeys(row);
					source.setSelection(0, item, keyInKeyList(keys, key));
				}
			}
		} catch (ArrayIndexOutOfBoundsException exc) {
			// A bounds error stops the whole loop, so the curves that come after it keep their
			// previous selection.
			LOGGER.trace("Index out of bounds. Probably a cleared viewModel.", exc);
		}
	}

	/**
	 * Compares element by element with Arrays.equals, so two key arrays with equal contents match
	 * even when they are different objects. An empty key list gives false.
	 */
	public static boolean keyInKeyList(List<Object[]> keylist, Object[] key) {
		for (Object[] selKey : keylist) {
			if (Arrays.equals(key, selKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generates a formatted String of <code>number</code>
	 *
	 * @param number value to format
	 * @param significantDigits Zahl der signifikanten Stellen
	 * @return formatted number as String
	 */
	public static String format(double number, int significantDigits) {
		// Number of digits before the decimal point: 12.345 gives 2 and 0.05 gives -1. Values with
		// more than three digits, or smaller than 0.001, use scientific notation.
		int offset = (int) Math.ceil(Math.log10(Math.abs(number)));
		if (Math.abs(offset) > 3) {
			// Pattern "0." followed by significantDigits - 1 hash signs, e.g. "0.##E0" for three
			// digits, so 1234.5 becomes 1.23E3.
			StringBuilder formatBuilder = new StringBuilder("0.");
			for (int i = 1; i < significantDigits; i++) {
				formatBuilder.append('#');
			}
			formatBuilder.append("E0");
			DecimalFormat formatter = new DecimalFormat(formatBuilder.toString());
			return formatter.format(number);
		}

		// Fixed notation keeps significantDigits in total: 12.345 with 3 digits gives 1 decimal,
		// "12.3"; 0.05 gives 4 decimals, "0.0500". Exact powers of ten count one digit short, so
		// 100 gives "100.0".
		int decimals = Math.max(significantDigits - offset, 0);
		return String.format("%." + decimals + "f", number);
	}

	public static void buildDiagram(long diagramBdoNr, ViewModel baseViewModel, int[] selectedRows, String titleSuffix) {
		// The diagram works on a copy that holds only the selected rows, so the base view model is
		// not affected.
		ViewModel viewModel = baseViewModel.copy(selectedRows, true);
		ViewContext viewContext = baseViewModel.getViewContext();
		Diagramm graph = new Diagramm(viewContext, diagramBdoNr, null);
		// Every curve description is pointed at the copied rows before the chart is requested.
		graph.getKurvenBeschreibungen().forEach(beschreibung -> beschreibung.setDataViewModel(viewModel));
		JFreeChart chart = graph.getChart();
		chart.setTitle(Utilities.buildString(graph.getWindowsTitle() + titleSuffix, '@', viewModel, 0));

		showDiagramm(graph.getChartPanel());
	}

	public static void showDiagramm(ChartPanel chartPanel) {
		chartPanel.setPreferredSize(new java.awt.Dimension(1024, 500));
		// Without an application instance, the chart opens in its own frame, which is disposed on
		// close. That frame still needs the main frame for its icon, and the chart needs a title.
		if (Global.app != null) {
			Global.app.getWorkspaceManager().open(chartPanel, new DiagrammUICreator(), false);
		} else {
			JFrame frame = new JFrame();
			frame.setIconImage(Global.getMainFrame().getIconImage());
			frame.setTitle(chartPanel.getChart().getTitle().getText());
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(chartPanel);
			frame.pack();
			frame.setVisible(true);
		}
	}

	public static Stroke getStroke(double width, LineStyle style) {
		// Butt caps, miter joins with a limit of 10, and a dash pattern that starts at phase 0.
		return new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, getDashArray(width, style), 0.0f);
	}

	private static float[] getDashArray(double width, LineStyle style) {
		float[] fs = switch (style) {
			case DOTTED -> {
				// Dots as long as the line is wide, with equal gaps; for width 2 the pattern is
				// {2, 2}. A width of 0 here or for DASHED gives an all-zero array, which
				// BasicStroke rejects.
				yield new float[]{(float) width, (float) width};
			}
			case DASHED -> {
				// For width 2 this gives dashes of 8 with gaps of 4.
				yield new float[]{(float) (4f * width), (float) (2f * width)};
			}
			case SOLID -> {
				// A gap of zero length draws a continuous line while still passing a dash array
				// that is not all zero.
				yield new float[]{1, 0};
			}
		};
		return fs;
	}

	public static void setRange(ValueAxis valueAxis, KurvenBeschreibung kurvenDesc) {
		// With a configured minimum of 0, the lower margin is removed so that the axis starts
		// exactly at zero.
		if (kurvenDesc.getMinY() != null && Utilities.isDoubleEquals(0, kurvenDesc.getMinY())) {
			valueAxis.setLowerMargin(0);
		}

		ValueAxisPlot plot = (ValueAxisPlot) valueAxis.getPlot();
		if (null == plot) {
			return;
		}
		Range range = plot.getDataRange(valueAxis);
		if (null == range) {
			return;
		}

		// Configured limits take precedence; an unset limit falls back to the plot's data range
		// for this axis.
		double min = (null != kurvenDesc.getMinY()) ? kurvenDesc.getMinY() : range.getLowerBound();
		double max = (null != kurvenDesc.getMaxY()) ? kurvenDesc.getMaxY() : range.getUpperBound();

		// LowerBound darf nicht größer UpperBound sein
		if (max < min) {
			double tmp = min;
			min = max;
			max = tmp;
		}

		// Gleiche Grenzen auseinanderziehen
		if (Utilities.isDoubleEquals(min, max)) {
			// min und max sind 0, nichts tun
			if (Utilities.isDoubleEquals(min, 0)) {
				return;
			} else if (min > 0) {
				// Equal positive bounds are spread around the value, e.g. 5 and 5 become 2.5 and
				// 7.5.
				min = 0.5f * min;
				max = 1.5f * max;
			} else {
				// Equal negative bounds: -4 and -4 become min -6 and max -2, so min stays below
				// max.
				max = 0.5f * max;
				min = 1.5f * min;
			}
		}

		valueAxis.setRangeWithMargins(min, max);
	}

	/**
	 * Compares strings as dates. If either string cannot be parsed, a warning is logged and the
	 * two strings are compared as plain text.
	 */
	public static Comparator<String> dateStringComparator(DateFormat dateFormat) {
		return (dateString1, dateString2) -> {
			try {
				Date date1 = dateFormat.parse(dateString1);
				Date date2 = dateFormat.parse(dateString2);

				return date1.compareTo(date2);
			} catch (ParseException exc) {
				LOGGER.warn("Datum konnte nicht korrekt geparst werden: {}", dateString1, exc);
				return dateString1.compareTo(dateString2);
			}
		};
	}

	public static void setRangeWithGridlines(NumberAxis valueAxis, DiagrammBeschreibung diagramDesc) {
		// Maximum number of gridlines; it is used as the divisor that turns the scaled span into a
		// tick size.
		int numGridlines = diagramDesc.getMaxGridlines();

		ValueAxisPlot plot = (ValueAxisPlot) valueAxis.getPlot();
		Range minMax = plot.getDataRange(valueAxis);
		double maxValue = minMax.getUpperBound();
		double minValue = minMax.getLowerBound();
		double delta = maxValue - minValue;
		// Exponent of the data span, e.g. delta 350 gives 2. A zero span has no usable tick size,
		// so the axis keeps its current range then.
		if (delta <= 0) {
			return;
		}
		int base10 = (int) Math.floor(Math.log10(delta));

		// Tick size from the span: delta 350 with 5 gridlines gives 3.5 / 5 = 0.7, rounded up to
		// 1.0 from MAJOR_TICKS, times 100, so ticks are 100 apart.
		double majorTicks = getMajorTicks(delta / Math.pow(10, base10) / numGridlines) * Math.pow(10, base10);

		// The upper bound moves up to the next tick multiple, e.g. a maximum of 380 with ticks of
		// 100 gives 400.
		double max = maxValue + (majorTicks - maxValue % majorTicks);
		// Lower bound rounded down to a tick multiple, e.g. 30 gives 0 and -30 gives -100.
		double min = Math.floor(minValue / majorTicks) * majorTicks;
		valueAxis.setTickUnit(new NumberTickUnit(majorTicks));
		valueAxis.setRange(min, max);
	}

	private static double getMajorTicks(double calculatedTickSize) {
		for (double majorTick : MAJOR_TICKS) {
			// Returns the smallest table entry that is at least the requested size; sizes above 10
			// are capped at 10.
			if (calculatedTickSize <= majorTick) {
				return majorTick;
			}
		}

		return MAJOR_TICKS[MAJOR_TICKS.length - 1];
	}

	/**
	 * Wraps a ChartPanel in an internal frame titled with the chart's title; it is used only when
	 * the application instance exists.
	 */
	private static class DiagrammUICreator implements UICreator {

		protected static final String ICON_PROPERTY = "diagramm.icon";

		@Override
		public Component createUI(Object chartView) {
			if (chartView instanceof ChartPanel chartPanel) {
				String header = chartPanel.getChart().getTitle().getText();
				String title = "Diagramm: " + header;
				JInternalFrame frame = new XcnfInternalFrame(title);
				try {
					var icon = Global.app.createImageIcon(ICON_PROPERTY);
					frame.setFrameIcon(icon);
				} catch (ApplicationException ignored) {
					Loggers.logIgnoredThrowable(LOGGER, ignored);
				}
				frame.getContentPane().add(chartPanel);
				frame.pack();
				return frame;
			}
			// Only ChartPanel views are supported; any other object is rejected.
			throw new IllegalArgumentException();
		}
	}
}
