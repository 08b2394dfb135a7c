/*
 * Builds a date condition: parseCondition wraps a fresh instance in SimpleSqlTermParser, which
 * calls parse for each term. parse either writes a comparison followed by DateParser's SQL, or
 * takes the inherited wildcard path, which calls back into the overrides here to match the
 * attribute's to_char text with like. The period and colon counters are per-instance state, reset
 * at the start of each wildcard sequence.
 */
package xcnf.core.parser;

import xcnf.core.view.query.Condition;

/**
 * Parses terms that involve attributes whose type is date (or date-time).
 */
public final class DateTermParser
		extends AbstractNumberTermParser {

	private final boolean isDateOnly;

	private int periodCount;
	private int colonCount;

	private DateTermParser(String attribute, SqlWildcardParser sqlWildcardParser, boolean dateOnly) {
		super(attribute, sqlWildcardParser);
		isDateOnly = dateOnly;
	}

	public static Condition parseCondition(String attributeName, String selectValue, boolean dateOnly) throws LexException {
		Stream stream = new Stream(StringTermParser.class.getSimpleName(), true);
		SqlTermParser parser = new SimpleSqlTermParser(new DateTermParser(attributeName, DateParser.parser(dateOnly), dateOnly));
		stream.parse(selectValue);
		return parser.parse(stream);
	}

	@Override
	public Condition parse(Stream stream) throws LexException {
		StringBuilder dateTermBuilder = new StringBuilder();
		Symbol sym = stream.getResetSym();

		// A leading type 4 number can start either form, so isWildcard's lookahead decides. Types
		// 17, 18, 26 and 42 always take the comparison path, and any other type takes the pattern
		// path.
		switch (sym.getType()) {
		case 4:

			if (sqlWildcardParser.isWildcard(stream)) {
				wildcardItem(stream, dateTermBuilder);
			} else {
				comparator(stream, dateTermBuilder);
				sqlWildcardParser.parse(stream, dateTermBuilder);
			}
			break;
		case 17:
		case 18:
		case 26:
		case 42:
			comparator(stream, dateTermBuilder);
			sqlWildcardParser.parse(stream, dateTermBuilder);
			break;
		default:
			wildcardItem(stream, dateTermBuilder);
			break;
		}
		return Condition.of(dateTermBuilder.toString());
	}

	@Override
	protected
	void addConversion(StringBuilder buf) {
		// Formats the column with the same mask that DateParser uses for literals, leaving out the
		// time for date-only attributes.
		buf.append("to_char(").append(getAttribute()).append(",'dd.mm.yyyy");

		if (!isDateOnly) {
			buf.append(" hh24:mi:ss");
		}
		buf.append("') like ");
	}

	@Override
	protected
	void checkWildcard(String wildcard, Stream stream, Symbol sym) throws LexException {
		int pos = wildcard.indexOf('.');

		if (pos == 0) {
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	@Override
	protected
	void wildcardSequence(Stream stream, StringBuilder buf) throws LexException {
		periodCount = 0;
		colonCount = 0;
		super.wildcardSequence(stream, buf);
	}

	@Override
	protected
	void parseSpecialChar(Stream stream, Symbol sym, StringBuilder buf) throws LexException {
		switch (sym.getType()) {
		case 19:
			buf.append('.');

			// A third period or third colon cannot fit the dd.mm.yyyy hh24:mi:ss shape, so it is
			// rejected.
			if (++periodCount > 2) {
				throw SqlTermParser.newLexException(stream, sym);
			}
			break;
		case 20:
			buf.append(':');

			if (++colonCount > 2) {
				throw SqlTermParser.newLexException(stream, sym);
			}
			break;
		default:
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	@Override
	protected
	void parseWildcardInt(Symbol sym, StringBuilder buf) {
		Symbol pred = (Symbol)sym.back();
		Symbol succ = (Symbol)sym.next();

		// Numbers next to a wildcard or '_' are written as typed, and the others are padded. A
		// number beside a period, before two periods have been counted, becomes two digits, so 5
		// gives "05". After that the year rule applies, so 21 gives "2021". Numbers with no period
		// beside them, such as time parts, also get two digits.
		boolean noWildcard =
			   !"_".equals(pred.getValue())
			&& pred.getType() != SqlTermParser.getWildcardSymbol()
			&& !"_".equals(succ.getValue())
			&& succ.getType() != SqlTermParser.getWildcardSymbol();

		if (noWildcard) {
			if (pred.getType() == 19 || succ.getType() == 19) {
				int i = Integer.parseInt(sym.getValue());

				if (periodCount < 2) {
					buf.append(DateParser.paddElement(i));
					return;
				}
				i = DateParser.adjustYear(i);
				buf.append(DateParser.paddYear(i));
			} else {
				int i = Integer.parseInt(sym.getValue());
				buf.append(DateParser.paddElement(i));
			}
		} else {
			buf.append(sym.getValue());
		}
	}
}
