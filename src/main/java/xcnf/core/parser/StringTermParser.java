/*
 * Builds a single SQL like condition on one attribute from a search string. parseCondition fills a
 * Stream with the text and hands it to a SimpleSqlTermParser that holds this instance as its sub
 * term parser. parse takes either one symbol of type 5 as the value or joins a run of touching
 * symbols. It then builds "attribute like ?", wrapping both sides in lower(...) when ignoreCase is
 * set. The matched text is the only binding, with one layer of surrounding quotes removed whenever
 * it is read.
 */
package xcnf.core.parser;

import java.util.List;

import xcnf.core.view.query.Condition;

/**
 * A sub term parser that turns string search terms into SQL {@code like} conditions.
 */
public final class StringTermParser extends AbstractSubTermParser {

    private static final String DOUBLED_SINGLE_QUOTE = "''";

    /**
     * When true, both the column and the bound value are wrapped in lower(), so the match ignores
     * case on both sides.
     */
    private final boolean ignoreCase;

    private StringTermParser(String attribute, boolean ignoreCase) {
        super(attribute);
        this.ignoreCase = ignoreCase;
    }

    public static Condition parseCondition(String attributeName, String selectValue, boolean ignoreCase)
            throws LexException {
        var stream = new Stream(StringTermParser.class.getSimpleName(), true);
        SqlTermParser parser = new SimpleSqlTermParser(new StringTermParser(attributeName, ignoreCase));
        // The stream must be filled before parser.parse reads from it.
        stream.parse(selectValue);
        return parser.parse(stream);
    }

    @Override
    public Condition parse(Stream stream) throws LexException {
        var symbol = stream.nextSymbol();
        var binding = switch (symbol.getType()) {
        case 5:
            yield symbol.getValue();
        default:
            // Pushed back so that basicString starts from this same symbol.
            stream.pushbSym();
            yield basicString(stream);
        };
        return newStringMatchCondition(getAttribute(), binding, ignoreCase);
    }

    /**
     * For attribute "name", ignoreCase true gives "lower(name) like lower(?)" and false gives
     * "name like ?".
     */
    private static Condition newStringMatchCondition(String attribute, String binding, boolean ignoreCase) {
        var sql = new StringBuilder();
        addAttribute(sql, attribute, ignoreCase);
        sql.append(" like ");
        addAttribute(sql, "?", ignoreCase);
        return new Condition() {
            @Override
            public String getSQL() {
                return sql.toString();
            }

            @Override
            public List<Object> getBindings() {
                // The quotes are stripped on each call and not when the condition is built, so
                // binding itself keeps its quotes.
                return List.of(stripSuperfluosQuotes(binding));
            }

            @Override
            public boolean isSingleTerm() {
                return true;
            }
        };
    }

    private static void addAttribute(StringBuilder buf, String attribute, boolean ignoreCase) {
        if (ignoreCase) {
            buf.append("lower(");
        }
        buf.append(attribute);
        if (ignoreCase) {
            buf.append(')');
        }
    }

    private static String stripSuperfluosQuotes(String selectValue) {
        // A doubled pair needs at least four characters, so "''abc''" gives "abc". A bare "''"
        // fails this test but passes the single-quote test below and gives "".
        if (selectValue.length() >= DOUBLED_SINGLE_QUOTE.length() + DOUBLED_SINGLE_QUOTE.length()
                && selectValue.startsWith(DOUBLED_SINGLE_QUOTE) && selectValue.endsWith(DOUBLED_SINGLE_QUOTE)) {
            return selectValue.substring(DOUBLED_SINGLE_QUOTE.length(),
                    selectValue.length() - DOUBLED_SINGLE_QUOTE.length());
        }
        // For example "'x'" gives "x", while a lone "'" is left as it is.
        if (selectValue.length() > 1 && selectValue.startsWith("'") && selectValue.endsWith("'")) {
            return selectValue.substring(1, selectValue.length() - 1);
        }
        return selectValue;
    }

    /**
     * Joins symbols only while each one starts exactly where the previous one ended. A gap ends
     * the value, and the symbol after the gap is pushed back for the caller.
     */
    private static String basicString(Stream stream) {
        var value = new StringBuilder();
        var symbol = stream.nextSymbol();
        value.append(valueOf(symbol));
        boolean moreElements = true;
        do {
            var lastSym = symbol;
            symbol = stream.nextSymbol();
            switch (symbol.getType()) {
            // Type 13 is pushed back for the caller to read, while type 38 is consumed and
            // dropped.
            case 13:
                stream.pushbSym();
                moreElements = false;
                break;
            case 38:
                moreElements = false;
                break;
            default:
                // For example, a previous symbol at position 3 with size 2 only continues the
                // value if the next one starts at 5.
                if (lastSym.getPos() + lastSym.getSize() == symbol.getPos()) {
                    value.append(valueOf(symbol));
                } else {
                    stream.pushbSym();
                    moreElements = false;
                }
                break;
            }
        } while (moreElements);
        return value.toString();
    }

    private static String valueOf(Symbol symbol) {
        // A wildcard symbol becomes the SQL like wildcard "%".
        return symbol.getType() == SqlTermParser.getWildcardSymbol() ? "%" : symbol.getValue();
    }

}
