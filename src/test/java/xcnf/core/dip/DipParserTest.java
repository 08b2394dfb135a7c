/*
 * Checks the expression parser by parsing each expression with the variable x bound, evaluating it
 * and comparing the plain result. It covers operator precedence, the conditional and boolean
 * operators, built-in functions, how function arguments group, boolean operands in arithmetic, and
 * the DipException raised for malformed expressions and integer division by zero.
 */
package xcnf.core.dip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DipParserTest {

    /**
     * The same fresh ExpParams goes to both parseExpr and evaluate, so each call sees only its own
     * x; the result is unwrapped with getValue, so an expected int only matches when the result is
     * an Integer.
     */
    private static Object eval(final String expression, final Object x) throws DipException {
        final ExpParams params = new ExpParams();
        params.setX(x);
        return DipParser.parseExpr(expression, params).evaluate(params).getValue();
    }

    @Test
    void evaluatesOperationsSwitchesAndNegation() throws DipException {
        // Multiplication binds tighter: 2 * 3 = 6 first, then 1 + 6 = 7.
        assertEquals(7, eval("1 + 2 * 3", null));
        assertEquals(9, eval("(1 + 2) * x", 3));
        assertEquals(-4, eval("-x", 4));
        assertEquals(Boolean.TRUE, eval("x >= 3 && x != 5", 4));
        assertEquals(Boolean.FALSE, eval("!(x == 4)", 4));
        assertEquals("groß", eval("x > 10 ? 'groß' : 'klein'", 11));
        assertEquals("klein", eval("x > 10 ? 'groß' : 'klein'", 2));
        // A string on the left makes + concatenate, so x = 1 gives ab1 rather than a number.
        assertEquals("ab1", eval("'ab' + x", 1));
    }

    @Test
    void evaluatesBuiltInFunctions() throws DipException {
        assertEquals("leer", eval("nvl(x, 'leer')", null));
        assertEquals("da", eval("nvl(x, 'leer')", "da"));
        assertEquals("zwei", eval("decode(x, 1, 'eins', 2, 'zwei', 'sonst')", 2));
        assertEquals("sonst", eval("decode(x, 1, 'eins', 2, 'zwei', 'sonst')", 3));
        // Without a default after the pairs, decode yields null when no key matches x = 3.
        assertNull(eval("decode(x, 1, 'eins')", 3));
        assertEquals(5, eval("strlen(x)", "abcde"));
        assertEquals("a b", eval("trim(x)", "  a b "));
        assertEquals("ABC", eval("toUpper(x)", "aBc"));
        assertEquals("abc", eval("toLower(x)", "aBc"));
        // substr counts from zero and its end is exclusive: indices 1 to 3 of abcd give bc.
        assertEquals("bc", eval("substr(x, 1, 3)", "abcd"));
        assertEquals(Boolean.TRUE, eval("startsWith(x, 'ab')", "abcd"));
        assertEquals(2, eval("indexOf(x, 'c')", "abcd"));
        assertEquals(42, eval("toInteger(x)", "42"));
    }

    @Test
    void functionArgumentsGroupLeftAndTakeIndexedVariables() throws DipException {
        // Subtraction groups to the left: (10 - 3) - 2 = 5, where grouping to the right would give
        // 10 - 1 = 9.
        assertEquals(5, eval("nvl(10 - 3 - 2, 0)", null));
        // Traced: 2 * 3 = 6, 1 + 6 = 7, 7 - 4 = 3.
        assertEquals(3, eval("nvl(1 + 2 * 3 - 4, 0)", null));
        // Indexing starts at zero, so x[1] of {5, 6} is 6.
        assertEquals(6, eval("nvl(x[1], 0)", new Integer[] {5, 6}));
    }

    @Test
    void booleanRightOperandIsConvertedLikeALeftOne() throws DipException {
        // With x = 1 the comparison is true and counts as 1 on either side: 1 + 1 = 2.
        assertEquals(2, eval("(x > 0) + x", 1));
        assertEquals(2, eval("x + (x > 0)", 1));
    }

    @Test
    void malformedExpressionIsRejected() {
        // A missing operand, an unclosed parenthesis, an unknown function and the undefined
        // variable y each end eval with a DipException.
        assertThrows(DipException.class, () -> eval("1 +", null));
        assertThrows(DipException.class, () -> eval("(1 + 2", null));
        assertThrows(DipException.class, () -> eval("unknownFunction(1)", null));
        assertThrows(DipException.class, () -> eval("y + 1", null));
    }

    @Test
    void integerDivisionByZeroIsADipException() {
        // Division by zero with an Integer and with a Long x both surface as DipException.
        assertThrows(DipException.class, () -> eval("x / 0", 7));
        assertThrows(DipException.class, () -> eval("x / 0", 7L));
    }
}
