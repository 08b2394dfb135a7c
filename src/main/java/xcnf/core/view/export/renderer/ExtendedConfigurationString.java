/*
 * Splits a renderer configuration of the form "column names {settings}" into the column names and
 * the text inside the braces; input in any other form is kept whole with no column names.
 */
package xcnf.core.view.export.renderer;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ExtendedConfigurationString {

	/**
	 * E.g. "Start End {dd.MM.yyyy}" gives names [Start, End] and settings dd.MM.yyyy; the greedy
	 * name group backtracks to leave one space before the brace.
	 */
	private static final Pattern CONFIGURATION_STRING_PATTERN = Pattern
			.compile("([0-9A-Za-z_@= ]+) \\{(.*)\\}", Pattern.UNICODE_CHARACTER_CLASS);
	private static final Pattern COLUMN_NAMES_SPLIT_PATTERN = Pattern.compile(" +");
	private final List<String> columnNames;
	private final String configurationString;

	private ExtendedConfigurationString(Collection<String> columnNames, String configurationString) {
		this.columnNames = List.copyOf(columnNames);
		this.configurationString = configurationString;
	}

	static ExtendedConfigurationString parse(String configurationString) {
		String trimmedString = configurationString.trim();
		Matcher matcher = CONFIGURATION_STRING_PATTERN.matcher(trimmedString);
		// A non-matching string is kept as given, untrimmed.
		if (!matcher.matches()) {
			return new ExtendedConfigurationString(List.of(), configurationString);
		}
		String columnNames = matcher.group(1);
		String configString = matcher.group(2);
		// Runs of spaces separate names; a trailing space yields no empty name because the split
		// drops trailing empty strings.
		return new ExtendedConfigurationString(COLUMN_NAMES_SPLIT_PATTERN.splitAsStream(columnNames).toList(),
				configString);
	}

	String getConfigurationString() {
		return configurationString;
	}

	List<String> getColumnNames() {
		return columnNames;
	}
}
