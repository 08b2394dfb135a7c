/*
 * Renders numeric cell values as text through a NumberFormat that setParams builds from a pattern
 * and an optional locale tag. setParams has to run before any formatting or cloning, because both
 * valueToText and the copy constructor use decimalFormat directly. When the format rejects a
 * value, the value's own String.valueOf form is shown and the failure is logged.
 */
package xcnf.core.view.column.renderer;

import com.google.common.base.Splitter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.util.Loggers;
import xcnf.core.util.Patterns;
import xcnf.core.util.Strings;

/**
 * Renderer für numerische Inhalte mit Möglichkeit der formatierten Darstellung.
 */
public final class NumberFormatRenderer extends CellRendererAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(NumberFormatRenderer.class);

	/**
	 * Kept across setParams calls, so a call without a locale token reuses the locale set by an
	 * earlier call, or else the JVM default.
	 */
	private Locale locale = Locale.getDefault();

	private NumberFormat decimalFormat;


	public NumberFormatRenderer() {}

	public NumberFormatRenderer(ViewContext viewContext) {
		super(viewContext);
	}

// Clonable & Factory methods
	private NumberFormatRenderer(NumberFormatRenderer original) {
		super(original);
		this.locale = original.locale;
		// Cloning gives the copy its own formatter rather than one shared with the original.
		this.decimalFormat = (NumberFormat)original.decimalFormat.clone();
	}

	@Override
	public final NumberFormatRenderer makeClone() {
		return new NumberFormatRenderer(this);
	}
//endregion

	@Override
	public void setParams(String params) {
		// Empty tokens are dropped, and at most two are allowed: a pattern and a locale tag. For
		// example, #,##0.00 de-DE formats 1234.5 as "1.234,50".
		List<String> splittedParams = Splitter.on(Patterns.regexToSplitBlankSeparatedStringButIgnoringBlanksInQuotes()).omitEmptyStrings().splitToList(params);
		if (splittedParams.isEmpty() || splittedParams.size() > 2) {
			throw new IllegalArgumentException("Expected: (<decimal format> | '\"' ( <decimal format> ) '\"') [ <locale> ], got: " + params);
		}
		String decimalFormatSpec = Strings.unquote(splittedParams.get(0));
		if (splittedParams.size() > 1) {
			// The locale is set before the format is built, so its DecimalFormatSymbols take this
			// locale's separators.
			locale = Locale.forLanguageTag(splittedParams.get(1));
		}
		// An empty pattern, such as a quoted empty string, falls back to the locale's general
		// number format.
		decimalFormat = decimalFormatSpec.isEmpty()
				? NumberFormat.getNumberInstance(locale)
				: new DecimalFormat(decimalFormatSpec, new DecimalFormatSymbols(locale));
	}

	/**Converts from value to text, formatting numbers according to decimalFormat.*/
	@Override
	protected String valueToText(Object value) {
		if (value == null) {
			return "";
		}
		try {
			// Format.format(Object) throws IllegalArgumentException for objects that are not
			// numbers, such as strings.
			return decimalFormat.format(value);

		} catch (IllegalArgumentException failure) {
			return valueToTextHospital(value, failure);
		}
	}

	/**Modify value to text, e.g. since values like {@code "1 zu 2"} cannot be formatted to numbers.*/
	static final String valueToTextHospital(Object value, IllegalArgumentException failure) {
		Loggers.logMaskedThrowable(LOGGER, failure);
		return String.valueOf(value);
	}

}
