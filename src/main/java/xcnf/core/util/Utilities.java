/*
 * Static helpers for the view layer. They fill text templates from a view model row, find ancestor
 * containers and place or maximize Swing windows, round and format numbers, format and parse dates
 * and time spans, rank and co-sort arrays, and build URIs from loose strings. No mutable state is
 * shared: the fields are a logger and constants, and locales and date formats are read from the
 * XCNFSettings singleton on each call. buildWhere and buildString both rely on getIdLength to find
 * where a name after the escape ends. roundDoubleStr hands carries to the private roundUp
 * overloads and getNextDigit. getRanking returns index permutations, while sortObject and
 * sortDouble reorder a value array by a ranking array.
 */
package xcnf.core.util;

import com.google.common.base.CharMatcher;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.Month;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

public final class Utilities {

	private static final Logger LOGGER = LoggerFactory.getLogger(Utilities.class);

	private static final int HOURS_PER_DAY = 24;
	private static final int MINUTES_PER_HOUR = 60;
	private static final int SECONDS_PER_MINUTE = 60;
	/**
	 * This is 3,600,000, well inside int range; formatTimeInterval divides a long by it, so its
	 * arithmetic runs in long.
	 */
	private static final int MILLIS_PER_HOUR = 1000 * MINUTES_PER_HOUR * SECONDS_PER_MINUTE;
	private static final int MILLIS_PER_MINUTE = 1000 * SECONDS_PER_MINUTE;

	private static final String HTML_TAG = "<html>";
	private static final String BR_TAG = "<br>";
	private static final String HTML_LESSER_THAN = "&lt;";
	private static final String HTML_GREATER_THAN = "&gt;";

	/**
	 * These are values for the type argument of formatZeitraum, whose switch matches the literals
	 * 1, 2 and 3.
	 */
	public static final int ZR_TAG_MONAT_JAHR = 1;
	public static final int ZR_MONAT_JAHR = 2;
	public static final int ZR_JAHR = 3;

	/**
	 * The constructor throws even when called reflectively, so no instance can exist.
	 */
	private Utilities() {
		throw new NoSuchMethodError("Utilities cannot be instantiated.");
	}

	/**
	 * Treats null and the empty string as equal, so stringIsEquivalent(null, "") is true.
	 */
	public static boolean stringIsEquivalent(String string1, String string2) {
		return com.google.common.base.Strings.nullToEmpty(string1)
			.equals(com.google.common.base.Strings.nullToEmpty(string2));
	}

	public static String resolveTemplate(String template, char escape, String replace) {
		StringBuilder buf = new StringBuilder();
		int fromIndex = 0;

		// Each pass copies the text before the next escape, then the replacement, and resumes one
		// character after the escape, so every occurrence is replaced: ("a?b?", '?', "X") gives
		// "aXbX".
		for (int pos = template.indexOf(escape, fromIndex); pos != -1; pos = template.indexOf(escape, fromIndex)) {
			buf.append(template.substring(fromIndex, pos));
			buf.append(replace);
			fromIndex = pos + 1;
		}
		// When the escape is the last character, fromIndex equals the length and there is no tail
		// to copy; an empty template gives an empty string.
		if (fromIndex <= template.length() - 1) {
			buf.append(template.substring(fromIndex));
		}
		return buf.toString();
	}

	/**
	 * Only the one character after the escape is read as an index. A digit selects replace[digit]
	 * and consumes two characters; anything else, or the end of the text, inserts replace[0] and
	 * consumes only the escape. ("a?1b?c", '?', {"X","Y"}) gives "aYbXc", and "?12" gives
	 * replace[1] followed by "2". A digit not below replace.length stops substitution and returns
	 * the remaining text verbatim, later escapes included.
	 */
	public static String resolveTemplate(String template, char escape, String[] replace) {
		StringBuilder result = new StringBuilder();
		String rest = template;

		while (true) {
			int index = rest.indexOf(escape);
			if (index == -1) {
				return result + rest;
			}
			// Math.min keeps the substring in range when the escape ends the text; the empty
			// string then fails isParsable and takes the replace[0] branch.
			String numberString = rest.substring(index + 1, Math.min(index + 2, rest.length()));
			if (NumberUtils.isParsable(numberString)) {
				int number = Integer.parseInt(numberString);
				if (number >= replace.length) {
					return result + rest;
				}
				result.append(rest.substring(0, index));
				result.append(replace[number]);
				rest = rest.substring(index + 2);
			} else {
				result.append(rest.substring(0, index));
				result.append(replace[0]);
				rest = rest.substring(index + 1);
			}
		}
	}

	@Deprecated(forRemoval = true, since = "17.0")
	public static String buildWhere(String template, char escape, ViewModel model, int row) {
		return buildWhere(template, escape, model, row, false);
	}

	@Deprecated(forRemoval = true, since = "11.1")
	public static String buildWhere(String template, char escape, ViewModel model, int row, boolean returnNull) {
		StringBuilder result = new StringBuilder();
		String rest = template;

		while (true) {
			int index = rest.indexOf(escape);
			if (index == -1) {
				return result + rest;
			}
			String identifier = rest.substring(index + 1);
			int length = getIdLength(identifier);
			identifier = rest.substring(index + 1, index + length + 1);
			String val;
			if (identifier.charAt(0) == '$') {
				val = String.valueOf(ViewContexts.getDienststelleNrFor(model.getViewContext()));
			} else {
				int columnIndex = ViewModels.findColumn(model, identifier);
				Object value = model.getValueAt(row, columnIndex);
				val = (model.getColumnDesc(columnIndex)).getStoreValueFor(value);
				if (returnNull && val == null) {
					LOGGER.warn("this option should be deprecated, rather revise the query to skip the specific " +
						"condition, e.g. use XXX=coalesce(<escape>YYY,XXX) rather XXX=<escape>YYY");
					return null;
				}
			}
			result.append(rest.substring(0, index)).append(val);
			// Skips the escape and the identifier. Inserted values are appended to result and
			// never rescanned, so a value containing the escape character is not expanded again.
			rest = rest.substring(index + length + 1);
		}
	}

	public static String buildString(String template, char escape, ViewModel model, int row) {
		return buildString(template, escape, model, row, true);
	}

	/**
	 * Each escape is followed by a column name. Values come from the column's renderer when it has
	 * one, otherwise from toString. Row -1 puts "<...>" for every column, and a null value puts
	 * "<null>". With escape '#' and a name column holding "X1", "Item #name" becomes "Item X1".
	 */
	public static String buildString(String template, char escape, ViewModel model, int row, boolean checkRow) {
		// Rows past the end return the view title, or "" without a ViewDesc, instead of reading
		// the model. Row -1 always passes this check, being below any row count.
		if (checkRow && row >= model.getRowCount()) {
			ViewDesc viewDesc = model.getViewDesc();
			return (viewDesc != null) ? viewDesc.getViewTitle() : "";
		}
		StringBuilder result = new StringBuilder();
		String rest = template;
		while (true) {
			int index = rest.indexOf(escape);
			if (index == -1) {
				return result.append(rest).toString();
			}
			String identifier = rest.substring(index + 1);
			int length = getIdLength(identifier);
			String columnName = rest.substring(index + 1, index + length + 1);
			int columnIndex = model.findColumn(columnName);
			// An unknown column aborts the whole expansion and returns the original template, not
			// the partial result.
			if (columnIndex == -1) {
				LOGGER.error("can't find column {}", columnName);
				return template;
			}

			String val;
			if (row != -1) {
				Object value = model.getValueAt(row, columnIndex);
				if (value != null) {
					CellRenderer renderer = (model.getColumnDesc(columnIndex)).getRenderer();
					val = (renderer != null) ? renderer.getText(model, value, row, columnIndex) : value.toString();
				} else {
					val = "<null>";
				}
			} else {
				val = "<...>";
			}
			result.append(rest.substring(0, index));
			result.append(val);
			rest = rest.substring(index + length + 1);
		}
	}

	/**
	 * Counts the leading characters that are letters, digits, '_' or '$', which is where an
	 * identifier ends: "abc_1 x" gives 5, and text starting with a space gives 0.
	 * Character.isLetter and isDigit accept Unicode letters and digits, not only ASCII.
	 */
	public static int getIdLength(String id) {
		int length = id.length();
		for (int i = 0; i < length; i++) {
			char character = id.charAt(i);
			if (!Character.isLetter(character) && !Character.isDigit(character) && character != '_' && character != '$') {
				return i;
			}
		}
		return length;
	}

	public static boolean isModal(Component component) {
		return (getModal(component) != null);
	}

	/**
	 * Only ancestors are examined, not the component itself. The nearest JInternalFrame or JDialog
	 * decides: an internal frame found first, or a non-modal dialog, yields null, and dialogs
	 * further out are never checked.
	 */
	public static JDialog getModal(Component component) {
		for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof JInternalFrame) {
				return null;
			}
			if (parent instanceof JDialog) {
				JDialog dialog = (JDialog) parent;
				return dialog.isModal() ? dialog : null;
			}
		}
		return null;
	}

	/**
	 * True when an ancestor at any depth is a MaskPane; the component itself is not tested.
	 */
	public static boolean isEmbedded(Component component) {
		for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof MaskPane) {
				return true;
			}
		}
		return false;
	}

	public static JInternalFrame getParentJInternalFrame(Component component) {
		return getParentContainer(component, JInternalFrame.class);
	}

	public static JDialog getParentJDialog(Component component) {
		return getParentContainer(component, JDialog.class);
	}

	public static Frame getParentFrame(Component component) {
		return getParentContainer(component, Frame.class);
	}

	/**
	 * Returns the nearest ancestor that is an instance of containerClass or a subclass, so Frame
	 * also matches a JFrame. The component itself is skipped, and null comes back at the top of
	 * the hierarchy.
	 */
	private static <T extends Container> T getParentContainer(Component component, Class<T> containerClass) {
		for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
			if (containerClass.isAssignableFrom(parent.getClass())) {
				return containerClass.cast(parent);
			}
		}
		return null;
	}

	public static Double sizeDouble(Double number) {
		return sizeDouble(number, 3);
	}

	/**
	 * Rounds to significantDigits significant digits by scaling with a power of ten. For 1234.5
	 * and 3 digits, log10 is about 3.09, so offset is 4, decimals is -1 and mul is 0.1;
	 * round(123.45) is 123, and "123E1" parses to 1230.0. For 0.012345, offset is -1 and decimals
	 * is 4, giving "123E-4", which is 0.0123.
	 */
	public static Double sizeDouble(Double number, int significantDigits) {
		if (number == null) {
			return null;
		}
		int offset = (int) Math.ceil(Math.log10(Math.abs(number)));
		int decimals = significantDigits - offset;
		double mul = Math.pow(10, decimals);
		long val = Math.round((number.doubleValue() * mul));
		// Parsing the digits with a decimal exponent yields the double nearest that decimal value,
		// where dividing by mul could add a second binary rounding step.
		return Double.valueOf(Long.toString(val) + "E" + -decimals);
	}

	public static Double sizeDouble(double number, int significantDigits) {
		return sizeDouble(Double.valueOf(number), significantDigits);
	}

	public static Double sizeDouble(BigDecimal number, int significantDigits) {
		if (number == null) {
			return null;
		}
		return sizeDouble(number.doubleValue(), significantDigits);
	}

	/**
	 * Minimum and maximum significant digits are both set, so the output has exactly that many,
	 * padded with zeros. With 3 digits, 0.5 gives 0.500 using the locale's decimal separator, and
	 * 1234.5 gives 1230. Grouping is off, so no thousands separators appear.
	 */
	public static String formatDouble(Double number, int significantDigits) {
		if (number == null) {
			return "";
		}
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMinimumSignificantDigits(significantDigits);
		decimalFormat.setMaximumSignificantDigits(significantDigits);
		decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(
			XCNFSettings.getInstance().getFormatLocale()));
		decimalFormat.setGroupingUsed(false);

		return decimalFormat.format(number);
	}

	/**
	 * Adds one to the kept fraction digits in digits; the last element is the rounding digit that
	 * was already checked, and it is left untouched. The carry moves left from the second-to-last
	 * element until a digit does not wrap to '0'. A true result means index 0 also wrapped, so the
	 * carry belongs to the integer part. {'2','4','6'} becomes {'2','5','6'} and returns false;
	 * {'9','9','7'} becomes {'0','0','7'} and returns true.
	 */
	private static boolean roundUp(char[] digits) {
		boolean overflow = false;
		int index;

		// The loop stops above index 0, so index is 0 once it ends. An array of length 1 would
		// leave it at -1, which is why roundDoubleStr handles zero decimal places without this
		// method.
		for (index = digits.length - 2; index >= 1; index--) {
			digits[index] = Utilities.getNextDigit(digits[index]);
			if (digits[index] != '0') {
				return overflow;
			}
		}
		digits[index] = Utilities.getNextDigit(digits[index]);
		if (digits[index] == '0') {
			overflow = true;
		}
		return overflow;
	}

	/**
	 * BigDecimal.valueOf starts from Double.toString, so 2.675 rounds HALF_UP to 2.68. The exact
	 * binary value of 2.675 lies slightly below it and would give 2.67.
	 */
	public static double roundDouble(double value, int decPlaces) {
		return BigDecimal.valueOf(value).setScale(decPlaces, RoundingMode.HALF_UP).doubleValue();
	}

	public static boolean isDoubleEquals(double value1, double value2, double delta) {
		// The test is strictly less than delta, so a difference equal to delta counts as unequal;
		// any NaN makes it false.
		return Math.abs(value1 - value2) < delta;
	}

	public static boolean isDoubleEquals(double value1, double value2) {
		return isDoubleEquals(value1, value2, 1e-10d);
	}

	/**
	 * Rounds half up on the decimal text of the value rather than on its binary form. The fraction
	 * is cut after decPlaces digits, and the first dropped digit decides. With 2 places, "1.2349"
	 * gives "1.23", while "1.996" gives "2" because the carry reaches the integer part and no
	 * fraction is written. Results are never padded with zeros.
	 */
	public static String roundDoubleStr(double value, int decPlaces) {
		String szRet;
		String vString = XCNFSettings.getInstance().createUsDoubleFormat().format(value);
		int vLength = vString.length();
		if (vLength == 0) {
			throw new IllegalArgumentException("invalid double value");
		}
		int pos = vString.indexOf('.');
		// Text without a point has no fraction to round and is returned unchanged.
		if (pos == -1) {
			return vString;
		}
		String fraction = vString.substring(pos + 1);
		int length = fraction.length();
		// A trailing point gets one zero, so the result still shows a fraction digit.
		if (length == 0) {
			return vString + "0";
		}
		if (length <= decPlaces) {
			return vString;
		}
		// With no decimal places, the first fraction digit chooses between the integer part and
		// roundUp(vString, pos), which moves one away from zero: "2.5" gives "3" and "-2.5" gives
		// "-3". Text that begins with the point has no integer part, so "0" or "1" is used
		// directly.
		if (decPlaces == 0) {
			String s;
			switch (fraction.charAt(decPlaces)) {
				case '0', '1', '2', '3', '4' -> s = (pos == 0) ? "0" : vString.substring(0, pos);
				case '5', '6', '7', '8', '9' -> s = (pos == 0) ? "1" : roundUp(vString, pos);
				default -> throw new IllegalStateException();
			}
			return s;
		}
		String s;
		switch (fraction.charAt(decPlaces)) {
			// Drops the surplus fraction digits and keeps decPlaces of them after the point; a
			// non-digit at the rounding position yields an empty string through the default
			// branch.
			case '0', '1', '2', '3', '4' -> s = vString.substring(0, vLength - (length - decPlaces));
			case '5', '6', '7', '8', '9' -> s = roundUp(vString, decPlaces, pos, fraction);
			default -> s = "";
		}
		szRet = s;

		return szRet;
	}

	/**
	 * Adds one to the magnitude of the integer part. A leading '-' means decrement, and it is read
	 * from the text, so "-0" still becomes -1 and "-0.5" rounds to "-1".
	 */
	private static String roundUp(String value, int pos) {
		String numberString = value.substring(0, pos);
		int number = Integer.parseInt(numberString);
		if (numberString.charAt(0) == '-') {
			number--;
		} else {
			number++;
		}
		return Integer.toString(number);
	}

	private static String roundUp(String value, int decPlaces, int pos, String fraction) {
		// Copies the kept digits plus the rounding digit, as roundUp(char[]) expects. decPlaces is
		// at least 1 here and the fraction is longer than decPlaces, so every charAt is in range.
		char[] decs = new char[decPlaces + 1];
		for (int i = 0; i < decs.length; i++) {
			decs[i] = fraction.charAt( i );
		}
		// Overflow means every kept digit was 9 and now reads 0, so only the incremented integer
		// part is returned.
		if (roundUp(decs)) {
			String numberString = value.substring(0, pos);
			int number = Integer.parseInt(numberString);
			if (numberString.charAt(0) == '-') {
				number--;
			} else {
				number++;
			}
			return Integer.toString(number);
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < decPlaces; i++) {
			builder.append(decs[i]);
		}
		// The rounding digit at decs[decPlaces] is dropped; only the kept digits, possibly
		// incremented, follow the point.
		return value.substring(0, pos) + "." + builder.toString();
	}

	/**
	 * Wraps '9' to '0', which roundUp reads as a carry; a non-digit comes back unchanged and so
	 * stops the carry.
	 */
	private static char getNextDigit(char digit) {
		char c;
		switch (digit) {
			case '0' -> c = '1';
			case '1' -> c = '2';
			case '2' -> c = '3';
			case '3' -> c = '4';
			case '4' -> c = '5';
			case '5' -> c = '6';
			case '6' -> c = '7';
			case '7' -> c = '8';
			case '8' -> c = '9';
			case '9' -> c = '0';
			default -> c = digit;
		}
		return c;
	}

	public static String formatDate(Date value) {
		return formatDate(value, true);
	}

	public static String formatDate(Date value, boolean dateOnly) {
		DateFormat format = dateOnly ? XCNFSettings.getDateFormat() : XCNFSettings.getDateTimeFormat();
		return (value == null) ? "" : format.format(value);
	}

	/**
	 * Names without '_' keep their case when upperCase is set and are lower-cased otherwise, so
	 * "Name" stays "Name". Names containing '_' are converted to camel case.
	 */
	public static String stringToJava(String str, boolean upperCase) {
		if (str.indexOf('_') == -1) {
			return upperCase ? str : str.toLowerCase();
		}
		return columnToJava(str, upperCase);
	}

	/**
	 * Lower-cases everything, drops the underscores and upper-cases the character after each one;
	 * upperCase also capitalizes the first character. "CUSTOMER_ID" gives "customerId", or
	 * "CustomerId" with upperCase. A run of underscores acts as one, and a trailing underscore
	 * simply disappears.
	 */
	private static String columnToJava(String str, boolean upperCase) {
		StringBuilder res = new StringBuilder();
		int length = str.length(), i;
		boolean isUp = upperCase;
		str = str.toLowerCase();
		for (i = 0; i < length; i++) {
			if (str.charAt(i) == '_') {
				isUp = true;
			} else if (isUp) {
				res.append(String.valueOf(str.charAt(i)).toUpperCase());
				isUp = false;
			} else {
				res.append(str.charAt(i));
			}
		}
		return res.toString();
	}


	/**
	 * Replaces each element in place by its zero-based rank using a counting sort, and returns the
	 * same array. Equal values get distinct ranks in order of position, because the last
	 * occurrence is handled first and takes the highest slot: [30,10,30,20] becomes [2,0,3,1].
	 */
	public static int[] rank(int[] array) {
		// Both bounds start at 0, so the counted range always includes 0. The count array has
		// max-min+1 entries, so memory grows with the span of the values, not their number.
		int max = 0, min = 0;
		for (int key : array) {
			if (key > max) {
				max = key;
			}
			if (key < min) {
				min = key;
			}
		}
		int[] count = new int[max - min + 1];
		for (int element : array) {
			count[element - min]++;
		}
		// Prefix sums turn each count into one past the highest rank for that value.
		for (int i = 1; i < count.length; i++) {
			count[i] += count[i - 1];
		}
		for (int i = array.length - 1; i >= 0; i--) {
			int index = array[i] - min;
			// Takes the highest free rank for this value, then lowers the counter for the next
			// equal element to its left.
			array[i] = count[index] - 1;
			count[index]--;
		}
		return array;
	}

	/**
	 * Formats a period from a start and an end date at the precision type selects, padding day and
	 * month to two digits and joining parts with dots. A null start and end together give null. An
	 * unknown type leaves the builder empty, which also returns null.
	 */
	public static String formatZeitraum(Date startDate, Date endDate, int type) {
		if (startDate == null && endDate == null) {
			return null;
		}
		Calendar startCal = Calendar.getInstance();
		int startDay = -1, startMonth = -1, startYear = -1;
		// The -1 defaults never reach the output, because each part is appended only when its date
		// is present.
		if (startDate != null) {
			startCal.setTime(startDate);
			startDay = startCal.get(5);
			startMonth = startCal.get(2) + 1;
			startYear = startCal.get(1);
		}
		Calendar endCal = Calendar.getInstance();
		int endDay = -1, endMonth = -1, endYear = -1;
		if (endDate != null) {
			endCal.setTime(endDate);
			endDay = endCal.get(5);
			endMonth = endCal.get(2) + 1;
			endYear = endCal.get(1);
		}
		String startM = (startMonth > 9) ? Integer.toString(startMonth) : ("0" + startMonth);
		String endM = (endMonth > 9) ? Integer.toString(endMonth) : ("0" + endMonth);
		StringBuilder zeitraumBuilder = new StringBuilder();

		switch (type) {
			// An end equal to the start at this precision is left out, so a single day prints one
			// date. A missing end leaves an open range ending in " - ", and a missing start gives
			// text that begins with " - ".
			case 1 -> {
				String startD = (startDay > 9) ? Integer.toString(startDay) : ("0" + startDay);
				if (startDate != null) {
					zeitraumBuilder.append(startD).append('.').append(startM).append('.').append(startYear);
				}
				if (endDate != null) {
					String endD = (endDay > 9) ? Integer.toString(endDay) : ("0" + endDay);
					if (startDate == null || startDay != endDay || startMonth != endMonth || startYear != endYear) {
						zeitraumBuilder.append(" - ").append(endD).append('.').append(endM).append('.').append(endYear);
					}
				} else {
					zeitraumBuilder.append(" - ");
				}
			}
			case 2 -> {
				if (startDate != null) {
					zeitraumBuilder.append(startM).append('.').append(startYear);
				}
				if (endDate != null) {
					if (startDate == null || startMonth != endMonth || startYear != endYear) {
						zeitraumBuilder.append(" - ").append(endM).append('.').append(endYear);
					}
				} else {
					zeitraumBuilder.append(" - ");
				}
			}
			case 3 -> {
				if (startDate != null) {
					zeitraumBuilder.append(startYear);
				}
				if (endDate != null) {
					if (startDate == null || startYear != endYear) {
						zeitraumBuilder.append(" - ").append(endYear);
					}
				} else {
					zeitraumBuilder.append(" - ");
				}
			}
		}
		return (zeitraumBuilder.length() == 0) ? null : zeitraumBuilder.toString();
	}

	/**
	 * Splits milliseconds into whole hours, whole minutes and fractional seconds, leaving out
	 * leading zero units. 3,723,500 gives "1Std 2Min  3.5Sec", 123,500 gives " 2Min  3.5Sec", and
	 * 3,500 gives "3.5Sec".
	 */
	public static String formatTimeInterval(long millis) {

		long hour = millis / MILLIS_PER_HOUR;
		millis -= hour * MILLIS_PER_HOUR;
		long min = millis / MILLIS_PER_MINUTE;
		millis -= min * MILLIS_PER_MINUTE;
		double sec = millis / 1000.0d;

		if (hour > 0L) {
			return hour + "Std" + " " + min + "Min" + "  " + sec + "Sec";
		}
		if (min > 0L) {
			return " " + min + "Min" + "  " + sec + "Sec";
		}
		return sec + "Sec";
	}

	/**
	 * Returns null rather than throwing, for null input, for any symbol out of place and for
	 * values out of range. The expected symbol order is: type 4 for the day, a 19 or 16 separator,
	 * type 4 for the month, an optional 19 or 16 separator, then either type 38 or an hour. The
	 * hour may be followed by type 20 and minutes, and again by type 20 and seconds, with type 38
	 * required after the last part read.
	 */
	public static Date parseTimeOfYear(String dayOfYear) {
		if (dayOfYear == null) {
			return null;
		}
		String trimmedDayOfYear = dayOfYear.trim();
		if (!trimmedDayOfYear.endsWith(".")) {
			trimmedDayOfYear = trimmedDayOfYear + ".";
		}
		Stream str = new Stream("");
		str.parse(trimmedDayOfYear);
		Symbol sym = str.nextSymbol();
		if (sym.getType() != 4) {
			return null;
		}
		int day = Integer.parseInt(sym.getValue());
		sym = str.nextSymbol();
		if (sym.getType() != 19 && sym.getType() != 16) {
			return null;
		}
		sym = str.nextSymbol();
		if (sym.getType() != 4) {
			return null;
		}
		int month = Integer.parseInt(sym.getValue());
		sym = str.nextSymbol();
		if (sym.getType() == 19 || sym.getType() == 16) {
			sym = str.nextSymbol();
		}
		int hour = 0, minute = 0, second = 0;
		if (sym.getType() != 38) {
			if (sym.getType() != 4) {
				return null;
			}
			hour = Integer.parseInt(sym.getValue());
			sym = str.nextSymbol();
			if (sym.getType() != 38) {
				if (sym.getType() != 20) {
					return null;
				}
				sym = str.nextSymbol();
				if (sym.getType() != 4) {
					return null;
				}
				minute = Integer.parseInt(sym.getValue());
				sym = str.nextSymbol();
				if (sym.getType() != 38) {
					if (sym.getType() != 20) {
						return null;
					}
					sym = str.nextSymbol();
					if (sym.getType() != 4) {
						return null;
					}
					second = Integer.parseInt(sym.getValue());
					sym = str.nextSymbol();
					if (sym.getType() != 38) {
						return null;
					}
				}
			}
		}

		// Month.maxLength gives the leap-year length, 29 for February, so day 29 of month 2 passes
		// this check.
		if (day < 1 || month < Month.JANUARY.getValue() || month > Month.DECEMBER.getValue() ||
			day > Month.of(month).maxLength()) {
			return null;
		}
		if (hour < 0 || hour >= HOURS_PER_DAY || minute < 0 || minute >= MINUTES_PER_HOUR) {
			return null;
		}
		if (second < 0 || second >= SECONDS_PER_MINUTE) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month - 1);
		// The fixed year is a leap year, so a 29th of February that passed the check above stays
		// on that day instead of rolling into March.
		cal.set(Calendar.YEAR, 2000);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		// The calendar starts at the current moment; clearing milliseconds as well makes equal
		// input give equal dates.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The message is prefixed with what the stream's getString returns for 0 up to the symbol's
	 * position, and that position becomes the error offset.
	 */
	public static ParseException newParseException(Stream str, Symbol sym, String msg) {
		String start = str.getString(0, sym.getPos());

		return new ParseException(start + ": " + msg, sym.getPos());
	}

	/**
	 * A label not starting with the exact lower-case "<html>" is returned unchanged. Tags are
	 * dropped, "<br>" becomes a newline or a space, and "&lt;" and "&gt;" become '<' and '>';
	 * other entities stay as written. Without newline, "<html>a<br>b &lt;c&gt;</html>" gives "a b
	 * <c>".
	 */
	public static String convertLabel(String label, boolean newline) {
		if (!label.startsWith(HTML_TAG)) {
			return label;
		}
		StringBuilder buf = new StringBuilder();
		int length = label.length();
		int currentCharPos = 0;

		while (currentCharPos < length) {
			char currentChar = label.charAt(currentCharPos);
			if (currentChar == '<') {
				// Only the exact "<br>" is converted; "<br/>" or "<BR>" falls through and is
				// removed like any other tag.
				if (currentCharPos + BR_TAG.length() <= length &&
					BR_TAG.equals(label.substring(currentCharPos, currentCharPos + BR_TAG.length()))) {
					buf.append(newline ? '\n' : ' ');
					currentCharPos += BR_TAG.length();
					continue;
				}
				// Skips to one past the closing '>'; an unclosed tag swallows the rest of the
				// label.
				while (currentCharPos < length && label.charAt(currentCharPos) != '>') {
					currentCharPos++;
				}
				currentCharPos++;
				continue;
			}
			// Both entities are four characters long, so this one length check covers both
			// substring calls below.
			if (currentChar == '&' && currentCharPos + HTML_LESSER_THAN.length() <= length) {
				if (HTML_LESSER_THAN.equals(label
					.substring(currentCharPos, currentCharPos + HTML_LESSER_THAN.length()))) {
					buf.append('<');
					currentCharPos += HTML_LESSER_THAN.length();
					continue;
				}
				if (HTML_GREATER_THAN.equals(label
					.substring(currentCharPos, currentCharPos + HTML_GREATER_THAN.length()))) {
					buf.append('>');
					currentCharPos += HTML_GREATER_THAN.length();
					continue;
				}
			}
			buf.append(currentChar);
			currentCharPos++;
		}
		return buf.toString();
	}

	/**
	 * Builds a new array without the -1 entries, keeping the order of the others.
	 */
	public static int[] shrinkArray(int[] array) {
		return Arrays.stream(array).filter(intValue -> intValue != -1).toArray();
	}

	public static int getWhiteSpace(String sequence, int start) {
		// Finds the first space, newline or tab at or after start, or -1; carriage returns and
		// other whitespace are not matched.
		return CharMatcher.anyOf(" \n\t").indexIn(sequence, start);
	}

	/**
	 * Bubble-sorts ranking ascending and applies every swap to value as well, so value ends up in
	 * ranking order. Both arrays change in place, and value must be at least as long as ranking.
	 * Ranking [2,0,1] with values [a,b,c] ends as [0,1,2] and [b,c,a].
	 */
	public static void sortObject(int[] ranking, Object[] value) {
		boolean moreToSort = true;
		int lastSwap = ranking.length - 1;

		while (moreToSort) {
			moreToSort = false;
			int max = lastSwap;
			for (int i = 0; i < max; i++) {
				if (ranking[i] > ranking[i + 1]) {
					int rank = ranking[i];
					ranking[i] = ranking[i + 1];
					ranking[i + 1] = rank;
					Object valueBuffer = value[i];
					value[i] = value[i + 1];
					value[i + 1] = valueBuffer;
					// Positions after the last swap of a pass are final, so the next pass stops
					// there; a pass without swaps ends the loop.
					lastSwap = i;
					moreToSort = true;
				}
			}
		}
	}

	/**
	 * Same bubble sort as sortObject, carrying a primitive double array along with the ranking.
	 */
	public static void sortDouble(int[] ranking, double[] value) {
		boolean moreToSort = true;
		int lastSwap = ranking.length - 1;
		while (moreToSort) {
			moreToSort = false;
			int max = lastSwap;
			for (int i = 0; i < max; i++) {
				if (ranking[i] > ranking[i + 1]) {
					int rank = ranking[i];
					ranking[i] = ranking[i + 1];
					ranking[i + 1] = rank;
					double valueBuffer = value[i];
					value[i] = value[i + 1];
					value[i + 1] = valueBuffer;
					lastSwap = i;
					moreToSort = true;
				}
			}
		}
	}

	/**
	 * Returns the indices of value in sorted order, so to[0] is the index of the smallest element,
	 * or of the largest when descending; value itself is not reordered. {"b","c","a"} ascending
	 * gives [2,0,1].
	 */
	public static <T extends Comparable<T>> int[] getRanking(T[] value, boolean ascending) {
		int[] from = new int[value.length];
		for (int i = 0; i < from.length; i++) {
			from[i] = i;
		}
		// Both index arrays must start identical, because the sort swaps their roles at each level
		// and never copies ranges shorter than two.
		int[] to = from.clone();
		shuttleSort(value, from, to, 0, value.length, ascending);
		return to;
	}

	private static <T extends Comparable<T>> void shuttleSort(T[] value,
															  int[] from,
															  int[] to,
															  int low,
															  int high,
															  boolean ascending) {

		// The halves are sorted into from by recursive calls with the arrays swapped, then merged
		// from from into to, so no extra buffer is allocated.
		int length = high - low;
		if (length < 2) {
			return;
		}
		// + binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift keeps the
		// midpoint right even if the sum overflows int.
		int middle = low + high >>> 1;
		shuttleSort(value, to, from, low, middle, ascending);
		shuttleSort(value, to, from, middle, high, ascending);
		// If the left half's last element does not exceed the right half's first, the halves are
		// already in order and a plain copy replaces the merge; ranges shorter than four skip this
		// test.
		if (length >= 4 && compare(value[from[middle - 1]], value[from[middle]], ascending) <= 0) {
			System.arraycopy(from, low, to, low, length);
			return;
		}
		int p = low;
		for (int q = middle, i = low; i < high; i++) {
			// The right element is taken only when the left half is used up or its element is
			// strictly greater, so ties keep left elements first and the sort is stable.
			if (q < high && ((p >= middle) || compare(value[from[p]], value[from[q]], ascending) > 0)) {
				to[i] = from[q++];
			} else {
				to[i] = from[p++];
			}
		}
	}

	/**
	 * Descending order swaps the operands rather than negating the result.
	 */
	private static <T extends Comparable<T>> int compare(T object1, T object2, boolean ascending) {
		if (ascending) {
			return object1.compareTo(object2);
		}
		return object2.compareTo(object1);
	}

	/**
	 * Returns the sorted union of the index arrays without duplicates, using one flag per index,
	 * so every index must lie in 0 to size-1. {{3,1},{1,4}} with size 5 gives [1,3,4]. A single
	 * array is returned itself, unsorted and unchanged, and no arrays give an empty result.
	 */
	public static int[] mergeIndizes(int[][] indices, int size) {
		if (indices.length == 1) {
			return indices[0];
		}
		if (indices.length == 0) {
			return new int[0];
		}
		boolean[] tag = new boolean[size];

		for (int[] rowIndices : indices) {
			int inner = rowIndices.length;
			for (int k = 0; k < inner; k++) {
				tag[rowIndices[k]] = true;
			}
		}
		int count = 0;
		for (boolean element : tag) {
			if (element) {
				++count;
			}
		}
		int[] result = new int[count];
		count = 0;
		for (int k = 0; k < tag.length; k++) {
			if (tag[k]) {
				result[count++] = k;
			}
		}
		return result;
	}

	/**
	 * Keeps the first whitespace-separated token and then every second one, so the spec must
	 * alternate values and separators: "1 , 2 , 3" gives "(1, 2, 3)". A separator with nothing
	 * after it makes nextToken throw NoSuchElementException, and an empty spec gives "()".
	 */
	public static String getIntegerSet(String spec) {
		StringTokenizer tokenizer = new StringTokenizer(spec);
		StringBuilder result = new StringBuilder();
		result.append('(');
		if (tokenizer.hasMoreTokens()) {
			result.append(tokenizer.nextToken());
		}
		while (tokenizer.hasMoreTokens()) {
			tokenizer.nextToken();
			result.append(", ").append(tokenizer.nextToken());
		}
		result.append(')');
		return result.toString();
	}

	/**
	 * Quotes a field for semicolon-separated CSV only when it holds a newline, a quote or a
	 * semicolon, and doubles any quotes inside: a"b;c becomes "a""b;c".
	 */
	public static String stringToCsv(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf('\n') == -1 && value.indexOf('"') == -1 && value.indexOf(';') == -1) {
			return value;
		}
		StringBuilder result = new StringBuilder();
		result.append('"');
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char character = value.charAt(i);
			switch (character) {
				case '"' -> result.append("\"\"");
				default -> result.append(character);
			}
		}
		result.append('"');
		return result.toString();
	}

	@SuppressWarnings("unused")
	public static boolean viewableControl(ViewContext ctx, String viewName, String msg) {
		String cmd;
		try {
			cmd = "select viewable from xcnf_view_cap_v where view_name=? and profile_nr=?";
			if (SqlExecutor.selectOptionalValue(ctx, cmd, Object.class, viewName, ViewContexts.getAccessProfileFor(ctx)).isPresent()) {
				return false;
			}
			String title = "Zugriffskontrolle";
			JOptionPane.showMessageDialog(Global.getMainFrame(), "Keine Berechtigung zum " + msg + "!",
				"Zugriffskontrolle", JOptionPane.WARNING_MESSAGE);
		} catch (SQLException exc) {
			LOGGER.error("access control failed", exc);
		}
		return true;
	}

	public static boolean isWindowOfContainerMaximized(Container container) {
		Window window = SwingUtilities.windowForComponent(container);
		// True when the window is a JFrame with either maximize bit set, so a frame maximized in
		// one direction counts; any other window type gives false.
		return (window instanceof JFrame frame) && ( ( frame.getExtendedState() & ( JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT ) ) != 0 );
	}

	public static void setMaximizedForContainer(Container container, boolean maximized) {
		Window window = SwingUtilities.windowForComponent(container);
		if (window instanceof JFrame frame) {
			// Sets or clears both maximize bits while keeping the other state bits, such as
			// iconified; windows that are not JFrames are left alone.
			frame.setExtendedState(
					maximized ? frame.getExtendedState() | (JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT) :
							frame.getExtendedState() & ~(JFrame.MAXIMIZED_HORIZ | JFrame.MAXIMIZED_VERT));
		}
	}

	/**
	 * Centers and fits the <code>window</code> into the maximum bounds of the monitor
	 * referenced by passed <code>ref</code> component
	 *
	 * @param window The {@link Window} to center and fit into maximum monitor considering
	 *               insets specific for the <code>ref</code> component
	 * @param ref    The {@link Component} which determinates on which monitor the
	 *               <code>window</code> is centered and fitted into
	 */
	public static void centerDialogToReference(Window window, Component ref) {
		// first center the dialog to the reference component
		window.setLocationRelativeTo(ref);
		// now fit the location of the dialog into maximum screen bounds including insets
		fitComponentInParent(window, null);
	}

	/**
	 * Fit the bounds of the <code>component</code> into the inner bounds of the <code>parent</code> container.
	 * If the <code>parent</code> container is <code>null</code> the <code>component</code> is fitted into the
	 * maximum screen bounds <em>including insets</em> of the monitor referenced by the component
	 *
	 * @param component The {@link Component} to fit
	 * @param parent    The {@link Container} to clip into case <code>component</code> is out of the containers bounds
	 *                  or <code>null</code> for fitting into the maximum screen bounds
	 */
	public static void fitComponentInParent(Component component, Container parent) {
		// A null parent clips to the screen of the component's graphics configuration minus that
		// screen's insets; otherwise the parent's area inside its insets is used.
		component.setBounds(fitRectangleIntoBounds(component.getBounds(),
			parent == null ? getMaximumBounds(component.getGraphicsConfiguration()) : getContainerInnerBounds(parent)));
	}

	private static Rectangle getMaximumBounds(GraphicsConfiguration graphicsConfig) {
		// Screen insets are areas the desktop reserves, such as a taskbar: a screen 1080 high with
		// a 40-pixel bottom inset gives a usable height of 1040 at the same y.
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfig);
		Rectangle bounds = graphicsConfig.getBounds();
		bounds.setBounds(
			bounds.x + insets.left, bounds.y + insets.top,
			bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
		return bounds;
	}

	private static Rectangle getContainerInnerBounds(Container container) {
		Rectangle rectangle = container.getBounds();
		Insets insets = container.getInsets();
		// The origin is the inset corner in the container's own coordinates, not the container's
		// position in its parent; child bounds are expressed in that space.
		rectangle.setBounds(insets.left, insets.top, rectangle.width - insets.left - insets.right,
			rectangle.height - insets.top - insets.bottom);
		return rectangle;
	}

	/**
	 * Fit the requested <code>rect</code> into the <code>boundRect</code>
	 *
	 * @param rect      The rectangle to fit into <code>boundRect</code> bounds
	 * @param boundRect to fit <code>rect</code> into
	 * @return A rectangle which is surely inside <code>boundRect</code> bounds
	 */
	private static Rectangle fitRectangleIntoBounds(Rectangle rect, Rectangle boundRect) {
		if (boundRect.height != 0 && boundRect.width != 0) { // valid bounds only
			// The size is shrunk to fit first, then the location is clamped so the right and
			// bottom edges stay inside, with the left and top edges taking priority. Bounds
			// (0,0,1000,800) and rect (900,100,300,200) give (700,100,300,200).
			Rectangle resultRect = new Rectangle(
				Math.min(rect.width, boundRect.width),
				Math.min(rect.height, boundRect.height));
			resultRect.setLocation(
				Math.max(boundRect.x, Math.min(boundRect.x + boundRect.width - resultRect.width, rect.x)),
				Math.max(boundRect.y, Math.min(boundRect.y + boundRect.height - resultRect.height, rect.y)));
			return resultRect;
		}
		return rect;
	}

	/**
	 * URL.toURI fails on characters not legal in a URI, such as a space in the path. The fallback
	 * passes the URL's parts to the multi-argument URI constructor, which quotes them, so a space
	 * becomes %20. A getPort result of -1 means no port, which that constructor treats as
	 * undefined. A spec without a known protocol throws MalformedURLException from new URL.
	 */
	public static URI createURIwithEncodedPathFrom(String spec) throws MalformedURLException, URISyntaxException {

		URL url = new URL(spec);
		try {

			return url.toURI();

		} catch (URISyntaxException skipped) {

			LOGGER.debug("skipped", skipped);

		}
		// Fallback
		String host = url.getHost();
		String path = url.getPath();
		String scheme = url.getProtocol();
		String fragment = url.getRef();
		return new URI(scheme, url.getUserInfo(), host, url.getPort(), path, url.getQuery(), fragment);
	}

	/**
	 * Tries the URL-based conversion first. If it fails and the text contains backslashes, they
	 * become slashes and the text is parsed as a URI. When neither works, the text is taken as a
	 * file path, which File.toURI makes absolute against the working directory: "docs/a.txt"
	 * becomes a file: URI. normalize then removes "." and resolvable ".." segments.
	 */
	public static URI mangleURI(String spec) {
		URI uri = null;

		try {
			uri = createURIwithEncodedPathFrom(spec);
		} catch (MalformedURLException | URISyntaxException exc) {
			LOGGER.debug("", exc);

			int foundBackslashAtIndex = spec.indexOf('\\');
			if (foundBackslashAtIndex != -1) {
				try {
					uri = new URI(spec.replace('\\', '/'));
				} catch (URISyntaxException ignored) {
					Loggers.logIgnoredThrowable(LOGGER, ignored);
				}
			}
		}
		if (uri == null) {
			File file = new File(spec);
			uri = file.toURI();
		}
		return uri.normalize();
	}

	/**
	 * Skips delimiters starting from the specified position, and
	 * returns the index of the next non-delimiter character.
	 *
	 * @param   delimiters the characters used to separate tokens
	 * @param   str        a String to be splitted
	 * @param   startPos   the position at which to start
	 * @return  position of the next non-delimiter or the length of the string
	 */
	public static int skipDelimiters(String delimiters,
	                                 String str,
	                                 int startPos) {
		// This check runs even when startPos is already at or past the end and the loop would not
		// run; such a startPos is returned as is.
		Objects.requireNonNull(delimiters);
		int position = startPos;
		int maxPosition = str.length();

		for (; position < maxPosition; position++) {
			char currentChar = str.charAt(position);
			if (delimiters.indexOf(currentChar) < 0) {
				break;
			}
		}
		return position;
	}

	/**
	 * Skips ahead from startPos until it finds one of the delimiters
	 * or the end of the string, and returns the index of this
	 * delimiter or the length of the string.
	 *
	 * @param   delimiters the characters used to separate tokens
	 * @param   str        a String to be splitted
	 * @param   startPos   the position at which to start
	 * @return  position of a delimiter or the length of the string
	 */
	public static int skipNonDelimiters(String delimiters,
	                                    String str,
	                                    int startPos) {
		// As in skipDelimiters, null delimiters fail at once, and a startPos at or past the length
		// comes back unchanged.
		Objects.requireNonNull(delimiters);
		int position = startPos;
		int maxPosition = str.length();

		for (; position < maxPosition; position++) {
			char currentChar = str.charAt(position);
			if (delimiters.indexOf(currentChar) > -1) {
				break;
			}
		}
		return position;
	}

	public static String formatToAtLeastTwoDigits(int value) {

		// Pads single digits with a zero: 7 gives "07", and 12 gives "12".
		return (value < 10) ? "0" + value : Integer.toString(value);

	}

}
