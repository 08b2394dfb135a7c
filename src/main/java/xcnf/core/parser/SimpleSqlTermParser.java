/*
 * Joins the single terms produced by the wrapped parser into AND/OR condition trees, with
 * parenthesised groups handled by recursion.
 */
package xcnf.core.parser;

import xcnf.core.view.query.CompositeCondition;
import xcnf.core.view.query.Condition;

/**
 * This class works as wrapper of any other term parser,
 * which handles only the case of a single term (without boolean operands).
 */
class SimpleSqlTermParser implements SqlTermParser {

	private final AbstractSubTermParser innerParser;

	SimpleSqlTermParser(AbstractSubTermParser innerParser) {
		this.innerParser = innerParser;
	}

	protected final
	AbstractSubTermParser getInnerParser() {
		return innerParser;
	}

	public static Condition getSql(String selectValue, SqlTermParser parser) throws LexException {
		Stream stream = new Stream(SimpleSqlTermParser.class.getSimpleName(), true);
		// parse treats a type 38 symbol as the end of the whole expression.
		stream.parse(selectValue, 1, 1, 38);
		return parser.parse(stream);
	}

	@Override
	public Condition parse(Stream stream) throws LexException {
		Condition condition = singleTerm(stream);

		while (true) {
			Symbol sym = stream.nextSymbol();

			// Types 109 and 110 are the symbol types of Keyword.AND and Keyword.OR. AND takes only
			// the next single term and loops, while OR takes the whole rest through a recursive
			// parse, so AND binds tighter: a AND b OR c AND d becomes OR(AND(a,b), AND(c,d)).
			switch (sym.getType()) {
				case 109:
					condition = CompositeCondition.of(Condition.Operand.AND, condition, singleTerm(stream));
					continue;
				case 110:
					condition = CompositeCondition.of(Condition.Operand.OR, condition, parse(stream));
					break;
				case 38:
					break;
				case 13:
					// A type 13 symbol closes a group, so it is pushed back for enclosedTerm to
					// read and check.
					stream.pushbSym();
					break;
				default:
					throw SqlTermParser.newLexException(stream, sym);
			}
			return condition;
		}
	}

	private
	Condition singleTerm(Stream stream) throws LexException {
		Symbol sym = stream.getResetSym();

		if (sym.getType() == 12) {
			return enclosedTerm(stream);
		}
		return innerParser.parse(stream);
	}

	private
	Condition enclosedTerm(Stream stream) throws LexException {
		Symbol sym = stream.nextSymbol();

		if (sym.getType() != 12) {
			throw SqlTermParser.newLexException(stream, sym);
		}

		Condition condition;
		condition = parse(stream);
		sym = stream.nextSymbol();

		if (sym.getType() != 13) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		return condition;
	}
}
