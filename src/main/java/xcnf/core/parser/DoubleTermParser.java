/*
 * Builds a double condition: parseCondition wraps a fresh instance, backed by DoubleParser, in
 * SimpleSqlTermParser. The overrides here restrict how periods may appear in the inherited
 * wildcard handling.
 */
package xcnf.core.parser;

import java.util.function.Supplier;

import xcnf.core.view.query.Condition;

/**
 * Parses terms that involve attributes whose type is double.
 */
public final class DoubleTermParser
		extends AbstractNumberTermParser {

	private DoubleTermParser(String attribute, SqlWildcardParser sqlWildcardParser,
			Supplier<Character> decimalSeparatorSupplier) {
		super(attribute, sqlWildcardParser, decimalSeparatorSupplier);
	}

	public static Condition parseCondition(String attributeName, String selectValue,
			Supplier<Character> decimalSeparatorSupplier) throws LexException {
		Stream stream = new Stream(StringTermParser.class.getSimpleName(), true);
		SqlTermParser parser = new SimpleSqlTermParser(new DoubleTermParser(attributeName, DoubleParser.parser(), decimalSeparatorSupplier));
		stream.parse(selectValue);
		return parser.parse(stream);
	}

	@Override
	protected
	void checkWildcard(String wildcard, Stream stream, Symbol sym)
			throws LexException {
		// A pattern may hold at most one period and may not begin with one: "1.5" passes, while
		// ".5" and "1.2.3" are rejected.
		int pos = wildcard.indexOf('.');

		if (pos == 0 || (pos != -1 && pos != wildcard.lastIndexOf('.'))) {
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	@Override
	protected
	void parseSpecialChar(Stream stream, Symbol sym, StringBuilder buf)
			throws LexException {
		// A type 16 symbol is written as '.'; any other special symbol is rejected.
		if (sym.getType() == 16) {
			buf.append('.');
		} else {
			throw SqlTermParser.newLexException(stream, sym);
		}
	}
}
