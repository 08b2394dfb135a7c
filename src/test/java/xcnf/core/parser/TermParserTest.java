/*
 * Checks the term parsers that turn search input into an SQL condition with ? placeholders and a
 * list of bindings. Bad input is reported as LexException. SqlSplitter splits a select statement
 * into its clauses. Settings are configured once before all tests.
 */
package xcnf.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.query.Condition;

class TermParserTest {

    @BeforeAll
    static void configure() {
        XCNFSettings.configureSafely();
    }

    @Test
    void searchInputBecomesConditionWithParameters() throws LexException {
        final Condition single = StringTermParser.parseCondition("NAME", "Mei%", false);
        // A single term with % becomes a like comparison, and the input is bound unchanged rather
        // than written into the SQL.
        assertEquals("NAME like ?", single.getSQL());
        assertEquals(List.of("Mei%"), single.getBindings());

        final Condition either = StringTermParser.parseCondition("NAME", "abc or 'x y'", true);
        // "or" separates two terms; the quoted term keeps its blank and loses its quotes.
        assertEquals(List.of("abc", "x y"), either.getBindings());
    }

    @Test
    void badInputIsReported() {
        // An unclosed parenthesis is rejected instead of yielding a condition.
        assertThrows(LexException.class, () -> IntegerTermParser.parseCondition("NR", "(5"));
    }

    @Test
    void unterminatedStringEndsTheInput() throws LexException {
        // A quote with no closing mark runs to the end of the input and is not an error.
        assertEquals("NAME like ?", StringTermParser.parseCondition("NAME", "'Mei", false).getSQL());
    }

    @Test
    void doubleWildcardWithTwoSeparatorsIsReported() {
        // A wildcard with two commas in the number is rejected.
        assertThrows(LexException.class, () -> DoubleTermParser.parseCondition("BETRAG", "%1,2,3", null));
    }

    @Test
    void sqlSplitterSplitsQuery() {
        final SqlSplitter splitter = new SqlSplitter();
        // The nested select contains its own from and where, which must not be taken as the outer
        // clauses.
        splitter.parseSql("select distinct a, (select max(b) from t2 where t2.x = t.x) m from t, u where t.id = u.id and (a > 1) order by a");
        assertEquals("select distinct a, (select max(b) from t2 where t2.x = t.x) m", splitter.getSelect(true));
        assertEquals("t, u", splitter.getFrom(false));
        assertEquals("", splitter.getFrom(true));
        // The where text stops before order by and leaves out its keyword.
        assertEquals("t.id = u.id and (a > 1)", splitter.getWhere(false));
    }
}
