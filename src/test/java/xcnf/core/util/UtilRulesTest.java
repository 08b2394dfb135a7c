/*
 * Pins down small rules of xcnf.core.util. It covers splitting parameter strings outside quotes,
 * trimming quotes and HTML tags, and the November-to-November measurement year. It also covers
 * telling TableModelEvents apart, wrapping or passing on checked exceptions, and template, label
 * and URI conversion. Each test stands alone, with no database or setup.
 */
package xcnf.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import com.google.common.base.Splitter;

class UtilRulesTest {

	@Test
	void parameterListsSplitOutsideQuotesOnly() {
		// The double blank yields an empty piece that omitEmptyStrings drops, and the blank inside
		// the quotes does not split.
		assertEquals(List.of("#,##0.00", "\"de DE\"", "x"), Splitter
				.on(Patterns.regexToSplitBlankSeparatedStringButIgnoringBlanksInQuotes()).omitEmptyStrings()
				.splitToList("#,##0.00  \"de DE\" x"));
		// The comma inside quotes does not split, and nothing trims the blank before the quoted
		// piece.
		assertEquals(List.of("a", " \"b,c\"", "d"), Splitter
				.on(Patterns.regexToSplitCommaSeparatedStringButIgnoringCommasInQuotes()).splitToList("a, \"b,c\",d"));
		assertEquals("b,c", Strings.trimDoubleQuotesFrom(" \"b,c\""));
		// The br tag turns into a blank while the html tags disappear.
		assertEquals("Mess stelle", Strings.trimHtmlTagsFrom("<html>Mess<br>stelle</html>"));
	}

	@Test
	void measurementYearRunsFromNovemberToNovember() {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// For 2023 the year runs from 1 November 2022 to 1 November 2023, both at midnight.
		Date[] dates = Messjahr.getDates(2023);
		assertEquals("01.11.2022 00:00:00", format.format(dates[0]));
		assertEquals("01.11.2023 00:00:00", format.format(dates[1]));
	}

	@Test
	void tableEventsAreToldApart() {
		DefaultTableModel model = new DefaultTableModel(3, 2);
		// A HEADER_ROW event counts as a change of structure.
		assertTrue(TableModelEvents.isStructureChangeEvent(new TableModelEvent(model, TableModelEvent.HEADER_ROW)));
		TableModelEvent dataChanged = new TableModelEvent(model);
		// The one-argument event means all rows changed, which counts as a data change and not a
		// structure change.
		assertTrue(TableModelEvents.isTableDataChangeEvent(dataChanged));
		assertFalse(TableModelEvents.isStructureChangeEvent(dataChanged));
		// Rows 0 to 2 cover all three rows of the model; rows 0 to 1 do not.
		assertTrue(TableModelEvents.isTableRowUpdateEventForAllRows(new TableModelEvent(model, 0, 2), model));
		assertFalse(TableModelEvents.isTableRowUpdateEventForAllRows(new TableModelEvent(model, 0, 1), model));
		// An update of the single row 1 does not count as a change of the whole table's data.
		assertFalse(TableModelEvents.isTableDataChangeEvent(new TableModelEvent(model, 1, 1)));
	}

	@Test
	void checkedFailuresOfFunctionsComeOutWrappedOrUnchanged() {
		IOException failure = new IOException("disk full");
		FunctionThatThrows<String, String, IOException> failing = input -> {
			throw failure;
		};
		// apply wraps the checked exception, and the cause is the same IOException object.
		UncheckedFunctionException wrapped = assertThrows(UncheckedFunctionException.class, () -> failing.apply("x"));
		assertSame(failure, wrapped.getCause());
		// The IOException sits two levels down in the cause chain and is still found.
		assertTrue(Throwables.isCausedBy(new IllegalStateException(wrapped), IOException.class));

		Function<String, String> sneaky = Lambdas.rethrowFunction(input -> {
			throw failure;
		});
		// rethrowFunction lets the same IOException out unwrapped, although Function.apply
		// declares no checked exception.
		assertSame(failure, assertThrows(IOException.class, () -> sneaky.apply("x")));
	}

	@Test
	void textsEndingInAnOpenMarkAndUrlsWithPortAndQueryAreConverted() {
		// A mark at the very end of the text is still replaced by its value.
		assertEquals("ax", Utilities.resolveTemplate("a?", '?', new String[] { "x" }));
		// A tag left open at the end is removed along with the html prefix.
		assertEquals("Preis", Utilities.convertLabel("<html>Preis<br", false));
		// The blank in the path must be escaped for the URI to parse, and the port and query
		// survive that.
		URI uri = Utilities.mangleURI("http://host:8080/a b?x=1");
		assertEquals(8080, uri.getPort());
		assertEquals("x=1", uri.getQuery());
	}
}
