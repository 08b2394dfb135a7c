/*
 * Builds an integer condition by wrapping a fresh instance, backed by IntegerParser, in
 * SimpleSqlTermParser.
 */
package xcnf.core.parser;

import xcnf.core.view.query.Condition;

/**
 * Parses terms that involve attributes whose type is integer.
 */
public final class IntegerTermParser
		extends AbstractNumberTermParser {

	private IntegerTermParser(String attribute, SqlWildcardParser sqlWildcardParser) {
		super(attribute, sqlWildcardParser);
	}

	@Override
	protected
	void checkWildcard(String wildcard, Stream stream, Symbol sym)
			throws LexException {
		// A period anywhere in a pattern is rejected, so "1_" passes and "1._" fails.
		if (wildcard.indexOf('.') != -1) {
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	public static Condition parseCondition(String attributeName, String selectValue) throws LexException {
		Stream stream = new Stream(StringTermParser.class.getSimpleName(), true);
		SqlTermParser parser = new SimpleSqlTermParser(new IntegerTermParser(attributeName, IntegerParser.parser()));
		stream.parse(selectValue);
		return parser.parse(stream);
	}
}
