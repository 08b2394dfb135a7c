/*
 * Creates one traffic-light styler per column. Each styler turns its params into an ordered list
 * of colour/threshold pairs and gives a cell the background of the first pair whose threshold its
 * numeric value is below. A cell whose value is not numeric gets a white background. Without
 * params, all stylers share one default list: values below 1 are red, all others green.
 */
package xcnf.core.view.column.style;

import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Range;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import xcnf.core.view.model.ViewModel;

public final class TrafficLightStylerFactory implements StylerFactory {

// StylerFactory
	@Override
	public Styler newStylerOf(String columnName, String params) {
		return new TrafficLightStyler(columnName, params);
	}


// Inner Classes
	private static final class TrafficLightStyler extends AbstractConditionalStyler {

// Constants
		/**
		 * Wenn der Wert eine der beiden Farben annehmen kann (z. B. grün != 0, rot == 0 ),
		 *  z. B. bei einer 0/1-Logik. Mit diesem Spezialfall wird zusätzlicher Speicher
		 *  für die Supplier eingespart.
		 */
		private static final String DUAL_STATE_TRAFFIC_LIGHT = "red 1 green";
		/**
		 * Memoized, so the default list is parsed once and the same list is shared by every styler
		 * created without params.
		 */
		private static final Supplier<List<ConditionalColor>> DEFAULT_CONFIGURATION_SUPPLIER = Suppliers.memoize(() -> parseConditionalColors(DUAL_STATE_TRAFFIC_LIGHT));

// Instance state
		final List<ConditionalColor> conditionalColors;


// Inner Classes
		private record ConditionalColor(Style style, Predicate<Double> predicate) {}


// Constructors
		TrafficLightStyler(String columnName, String params) {
			super(columnName);
			conditionalColors = Strings.isNullOrEmpty(params)
					? DEFAULT_CONFIGURATION_SUPPLIER.get()
					: parseConditionalColors(params);
		}

		static List<ConditionalColor> parseConditionalColors(String params) {
			List<ConditionalColor> conditionalColors = new ArrayList<>();
			// Tokens alternate between a colour name and a threshold, and a final colour without a
			// threshold matches every value. For "red 0 yellow 10 green", -5 is red, 3 is yellow
			// and 10 is green, because lessThan excludes the bound.
			Iterator<String> splittedParams = Splitter.on(' ').omitEmptyStrings().split(params).iterator();
			while (splittedParams.hasNext()) {
				Color color = Colors.colorOf(splittedParams.next());
				// A threshold that is not numeric makes Double.valueOf throw
				// NumberFormatException, so the styler is never built.
				Predicate<Double> predicate = splittedParams.hasNext()
						? Range.lessThan(Double.valueOf(splittedParams.next()))
						: Predicates.alwaysTrue();
				conditionalColors.add(new ConditionalColor(BackgroundColorStyle.on(color), predicate));
			}
			return conditionalColors;
		}


// Styler
		@Override
		public Style styleOf(ViewModel viewModel, int rowIndex) {
			Double cellValueAsDouble = getCellValueAsDouble(viewModel, rowIndex);
			if (cellValueAsDouble != null) {
				// List order decides the result: the first matching predicate wins. Values that no
				// predicate matches, such as 5 under "red 1", fall through to white.
				for (ConditionalColor conditionalColor : conditionalColors) {
					if (conditionalColor.predicate().test(cellValueAsDouble)) {
						return conditionalColor.style();
					}
				}
			}
			return BackgroundColorStyle.white();
		}

	} // End of inner class TrafficLightStyler
}
