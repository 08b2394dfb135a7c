/*
 * Turns one numeric search term from the symbol stream into a single-term SQL Condition whose text
 * is assembled in a StringBuilder and which has no bind values. A comparison or plain number
 * passes through comparator and the SqlWildcardParser, giving text such as attr>=5. Any other
 * start, or a number the wildcard parser judges to be a pattern, becomes a text match such as
 * to_char(attr)like '1%'. If the optional decimal separator supplier returns something other than
 * '.', the converted value is wrapped in translate so that it uses '.'.
 */
package xcnf.core.parser;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XCNFSettingsConfigurator;
import xcnf.core.view.query.Condition;

abstract class AbstractNumberTermParser extends AbstractSubTermParser {

    /**
     * The decimal separator that patterns are checked against; translate in addConversion maps the
     * configured separator onto this same character.
     */
    private static final char INTERNAL_DECIMAL_SEPARATOR = '.';

    protected final SqlWildcardParser sqlWildcardParser;
    /**
     * Empty when the constructor received null, in which case no translate wrapper is emitted.
     */
    final Optional<Supplier<Character>> decimalSeparatorSupplier;

    protected AbstractNumberTermParser(String attribute, SqlWildcardParser sqlWildcardParser) {
        this(attribute, sqlWildcardParser, null);
    }

    protected AbstractNumberTermParser(String attribute, SqlWildcardParser sqlWildcardParser, Supplier<Character> decimalSeparatorSupplier) {
        super(attribute);
        this.sqlWildcardParser = sqlWildcardParser;
        this.decimalSeparatorSupplier = Optional.ofNullable(decimalSeparatorSupplier);
    }

    /**
     * getResetSym only peeks: the cursor does not move, so comparator or wildcardItem read this
     * same symbol again with nextSymbol.
     */
    @Override
    public Condition parse(Stream stream) throws LexException {
        StringBuilder numberTermBuilder = new StringBuilder();
        Symbol sym = stream.getResetSym();
        switch (sym.getType()) {
            case Symbol.INTEGER:
            case Symbol.MINUS:
                // A leading integer or minus can start either a plain number or a pattern such as
                // 12%; the wildcard parser decides which path is taken.
                if (sqlWildcardParser.isWildcard(stream)) {
                    wildcardItem(stream, numberTermBuilder);
                    break;
                }
                // Example: for input 5, comparator sees INTEGER, appends attr= and pushes 5 back
                // for number; for -5 it consumes the minus and appends attr= -, then number reads
                // 5.
                comparator(stream, numberTermBuilder);
                number(stream, numberTermBuilder);
                break;
            case Symbol.LESS:
            case Symbol.GREATER:
            case Symbol.UNEQUAL:
            case Symbol.EQUAL:
                comparator(stream, numberTermBuilder);
                number(stream, numberTermBuilder);
                break;
            default:
                wildcardItem(stream, numberTermBuilder);
                break;
        }
        // The SQL text is fixed once parse returns; values are written into it directly, so the
        // binding list is empty.
        return new Condition() {

            @Override
            public String getSQL() {
                return numberTermBuilder.toString();
            }

            @Override
            public List<Object> getBindings() {
                return Collections.emptyList();
            }

            @Override
            public boolean isSingleTerm() {
                return true;
            }
        };
    }

    private void number(Stream stream, StringBuilder buf) throws LexException {
        sqlWildcardParser.parse(stream, buf);
    }

    /*
     * Appends the attribute followed by one of: <, <=, >, >=, =, = -, !=
     */
    protected void comparator(Stream stream, StringBuilder buf) throws LexException {
        // Operators follow the attribute with no space, except '>', which is written as ' >'.
        buf.append(getAttribute());
        Symbol sym = stream.nextSymbol();
        switch (sym.getType()) {
            case Symbol.LESS:
                buf.append('<');
                sym = stream.nextSymbol();
                if (sym.getType() == Symbol.EQUAL) {
                    buf.append('=');
                    break;
                }
                // Not '<=': step back so the symbol just read is parsed as the number.
                stream.pushbSym();
                break;
            case Symbol.GREATER:
                buf.append(" >");
                sym = stream.nextSymbol();
                if (sym.getType() == Symbol.EQUAL) {
                    buf.append('=');
                    break;
                }
                stream.pushbSym();
                break;
            case Symbol.EQUAL:
                buf.append('=');
                break;
            case Symbol.MINUS:
                // A minus with no operator means equality with a negative number, giving attr= -3
                // once number appends 3.
                buf.append("= -");
                break;
            case Symbol.UNEQUAL:
                buf.append('!');
                sym = stream.nextSymbol();
                // '!' alone is an error; only '!=' is accepted.
                if (sym.getType() != Symbol.EQUAL) {
                    throw SqlTermParser.newLexException(stream, sym);
                }
                buf.append('=');
                break;
            default:
                // With no operator, equality is implied and the symbol, normally the number
                // itself, is pushed back to be read by number.
                buf.append('=');
                stream.pushbSym();
                break;
        }
    }

    /*
     * Wildcard fallback: matches the number converted to text with a like pattern.
     */
    protected void wildcardItem(Stream stream, StringBuilder buf) throws LexException {
        addConversion(buf);

        // Kept before reading the pattern so that a rejected pattern is reported at its first
        // symbol.
        Symbol symbol = stream.getResetSym();
        StringBuilder wildcardBuffer = new StringBuilder();
        wildcardSequence(stream, wildcardBuffer);
        String wildcard = wildcardBuffer.toString();
        checkWildcard(wildcard, stream, symbol);
        // Commas become '.' in the emitted literal, the separator that checkWildcard and translate
        // work with.
        wildcard = wildcard.replace(',', '.');

        buf.append('\'').append(wildcard).append('\'');
    }

    protected void addConversion(StringBuilder buf) {
        // check for translation in case that decimalSeparatorSupplier is available!
        boolean needsDecimalSeparatorTranslation = needsDecimalSeparatorTranslation();
        if (needsDecimalSeparatorTranslation) {
            buf.append("translate(");
        }
        // add to_char
        buf.append("to_char(").append(getAttribute()).append(')');

        // add translation
        if (needsDecimalSeparatorTranslation) {
            // Example: with ',' supplied, buf receives translate(to_char(attr),',','.')like and
            // with '.' or no supplier it receives to_char(attr)like followed by the pattern.
            buf.append(',').append('\'').append(decimalSeparatorSupplier.get().get()).append('\'')
                .append(',').append('\'').append('.').append('\'').append(')');
        }

        buf.append("like ");
    }

    private boolean needsDecimalSeparatorTranslation() {
        // The supplier is called here and again in addConversion, so it is asked for its value
        // twice per conversion.
        return decimalSeparatorSupplier.isPresent() && decimalSeparatorSupplier.get().get() != '.';
    }

    protected void checkWildcard(String wildcard, Stream stream, Symbol sym) throws LexException {
        // Example: 12.5% passes, .5 fails because the separator comes first, and 1.2.3 fails
        // because its first and last separator positions differ.
        int pos = wildcard.indexOf(INTERNAL_DECIMAL_SEPARATOR);
        if (pos != -1) {
            if (pos == 0) {
                throw SqlTermParser.newLexException(stream, sym);
            }
            int lastPos = wildcard.lastIndexOf(INTERNAL_DECIMAL_SEPARATOR);
            if (pos != lastPos) {
                throw SqlTermParser.newLexException(stream, sym); // ONLY one decimal point allowed
            }
        }
    }

    /*
     * Handles ',' and '.' inside a wildcard sequence; rejected by default.
     */
    protected void parseSpecialChar(Stream stream, Symbol sym, StringBuilder buf) throws LexException {
        // Reached for COMMA and DOT in wildcardSequence; by default any separator in a pattern
        // raises a LexException.
        throw SqlTermParser.newLexException(stream, sym);
    }

    /**
     * Parse a wildcard sequence of a number: an optional leading minus followed by
     * integers, identifiers starting with '_', separators and the configured wildcard char.
     */
    protected void wildcardSequence(Stream stream, StringBuilder buf) throws LexException {
        Symbol sym;
        boolean moreElements = true;

        // An optional minus is taken first; any other symbol is pushed back so that the loop sees
        // it.
        sym = stream.nextSymbol();
        if (sym.getType() == Symbol.MINUS) {
            buf.append('-');
        } else {
            stream.pushbSym();
        }

        // The wildcard character is read from the global settings on each call, so a settings
        // change applies to the next pattern parsed.
        XCNFSettingsConfigurator.Wildcard wildcard = XCNFSettings.getInstance().getWildcard();
        boolean isPercentWildCard = wildcard == XCNFSettingsConfigurator.Wildcard.PERCENT;
        boolean isStarWildcard = wildcard == XCNFSettingsConfigurator.Wildcard.ASTERIKS;

        while (moreElements) {
            sym = stream.nextSymbol();
            switch (sym.getType()) {
                case Symbol.IDENTIFIER:
                    // The lexer turns '_' and what follows it into one identifier, so _ and _5
                    // arrive here; other identifiers are not valid in a number pattern.
                    if (!sym.getValue().startsWith("_")) {
                        throw SqlTermParser.newLexException(stream, sym);
                    }
                    buf.append(sym.getValue());
                    break;
                case Symbol.INTEGER:
                    parseWildcardInt(sym, buf);
                    break;

                case Symbol.COMMA:
                case Symbol.DOT:
                    parseSpecialChar(stream, sym, buf);
                    break;
                case Symbol.STAR:
                    if (isStarWildcard) {
                        // A run of stars collapses to one '%': the inner loop reads past them and
                        // pushbSym steps back onto the first non-star, so 1**2 yields 1%2.
                        buf.append('%');
                        while ((sym.getType() == Symbol.STAR)) {
                            sym = stream.nextSymbol();
                        }
                        stream.pushbSym();
                    } else {
                        // When '*' is not the configured wildcard it ends the pattern and is left
                        // for the caller.
                        stream.pushbSym();
                        moreElements = false;
                    }
                    break;
                case Symbol.PERCENT:
                    if (isPercentWildCard) {
                        buf.append('%');
                        while ((sym.getType() == Symbol.PERCENT)) {
                            sym = stream.nextSymbol();
                        }
                        stream.pushbSym();
                    } else {
                        stream.pushbSym();
                        moreElements = false;
                    }
                    break;
                default:
                    // Any other symbol ends the pattern and is pushed back unread.
                    stream.pushbSym();
                    moreElements = false;
            }
        }
    }

    /**
     * Append an integer symbol of a wildcard sequence.
     */
    protected void parseWildcardInt(Symbol sym, StringBuilder buf) {
        buf.append(sym.getValue());
    }

}
