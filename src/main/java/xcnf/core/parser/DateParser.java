/*
 * Turns a date term from the symbol stream into SQL text, either an offset from sysdate or a
 * literal wrapped in to_date. parse looks at the current symbol: type 25 or 46 starts the relative
 * form, and anything else goes through calendar and then pTime, unless the instance is date-only.
 * isWildcard looks ahead and then resets the stream, so callers can choose between parse and a
 * like pattern. DateTermParser reuses adjustYear, paddYear and paddElement.
 */
package xcnf.core.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;

/**
 * Parses date, date-time and pseudo-date expressions into SQL.
 */
public final class DateParser implements SqlWildcardParser {
	private static final Logger logger = LoggerFactory.getLogger(DateParser.class);

	/**
	 * There is one shared instance per flag value, and an instance holds only that flag, so
	 * parser(boolean) hands these out instead of constructing new ones.
	 */
	private static final DateParser PARSER = new DateParser();
	private static final DateParser DATE_ONLY_PARSER = new DateParser(true);

	private final boolean isDateOnly;

	private DateParser() {
		this(false);
	}

	private DateParser(boolean dateOnly) {
		isDateOnly = dateOnly;
	}

	public static DateParser parser(boolean dateOnly) {
		return dateOnly ? DATE_ONLY_PARSER : PARSER;
	}

	@Override
	public void parse(Stream stream, StringBuilder buf) throws LexException {
		Symbol sym = stream.getResetSym();

		if (sym.getType() == 25 || sym.getType() == 46) {
			String plusOrMinus = sym.getValue();
			stream.nextSymbol();
			sym = stream.nextSymbol();

			if (sym.getType() != 4) {
				throw SqlTermParser.newLexException(stream, sym);
			}
			String units = sym.getValue();
			sym = stream.nextSymbol();

			if (sym.getType() != 3 && sym.getValue().length() > 1) {
				throw SqlTermParser.newLexException(stream, sym);
			}
			// Only the first character of the unit symbol picks the form. h scales the count by
			// 1/24 day and w by 7 days, while q and y add 3 and 12 months per unit. Uppercase
			// letters wrap the same offset in trunc with a matching mask. If the leading symbol's
			// text is '+' and the count is 3, w gives (sysdate+7*3) and M gives
			// trunc(add_months(sysdate,+3),'MM').
			switch (sym.getValue().charAt(0)) {
			case 'h':
				buf.append("(sysdate").append(plusOrMinus).append("(1/24)*").append(units).append(')');
				break;

			case 'H':
				buf.append("trunc(sysdate").append(plusOrMinus).append("(1/24)*").append(units).append(",'HH')");
				break;

			case 'd':
				buf.append("(sysdate").append(plusOrMinus).append(units).append(')');
				break;

			case 'D':
				buf.append("trunc(sysdate").append(plusOrMinus).append(units).append(')');
				break;

			case 'w':
				buf.append("(sysdate").append(plusOrMinus).append("7*").append(units).append(')');
				break;

			case 'W':
				buf.append("trunc(sysdate").append(plusOrMinus).append("7*").append(units).append(",'D')");
				break;

			case 'm':
				buf.append("add_months(sysdate,").append(plusOrMinus).append(units).append(')');
				break;

			case 'M':
				buf.append("trunc(add_months(sysdate,").append(plusOrMinus).append(units).append("),'MM')");
				break;

			case 'q':
				buf.append("add_months(sysdate,").append(plusOrMinus).append("3*").append(units).append(')');
				break;

			case 'Q':
				buf.append("trunc(add_months(sysdate,").append(plusOrMinus).append("3*").append(units).append("),'Q')");
				break;

			case 'y':
				buf.append("add_months(sysdate,").append(plusOrMinus).append("12*").append(units).append(')');
				break;

			case 'Y':
				buf.append("trunc(add_months(sysdate,").append(plusOrMinus).append("12*").append(units).append("),'YYYY')");
				break;
			default:
				throw SqlTermParser.newLexException(stream, sym);
			}
			return;
		} else {
			buf.append("to_date('");
		}

		calendar(stream, buf);

		if (isDateOnly) {
			buf.append("','dd.mm.yyyy')");
		} else {
			pTime(stream, buf);
			buf.append("','dd.mm.yyyy hh24:mi:ss')");
		}
	}

	/**
	 * Checks the relative form like parse does but writes nothing, and it also requires a type 38
	 * symbol after the unit letter. If the current symbol is not type 25, it returns at once
	 * without reading further.
	 */
	public static
	void parseCheck(Stream stream) throws LexException {
		Symbol sym = stream.getResetSym();

		if (sym.getType() != 25) {
			return;
		}
		stream.nextSymbol();
		sym = stream.nextSymbol();

		if (sym.getType() != 4) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		sym = stream.nextSymbol();

		if (sym.getType() != 3 && sym.getValue().length() > 1) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		switch (sym.getValue().charAt(0)) {
		case 'h':
		case 'H':
		case 'd':
		case 'D':
		case 'w':
		case 'W':
		case 'm':
		case 'M':
		case 'q':
		case 'Q':
		case 'y':
		case 'Y':
			sym = stream.nextSymbol();

			if (sym.getType() != 38) {
				throw SqlTermParser.newLexException(stream, sym);
			}
			break;
		default:
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	/**
	 * Reads day, separator, month, separator and year, throwing a LexException on any unexpected
	 * symbol type. Day and month get a leading '0' when below 10 and not already starting with
	 * '0', so "5" becomes "05" and "05" is left as it is. Separators are copied as read.
	 */
	private static
	StringBuilder calendar(Stream stream, StringBuilder buf) throws LexException {
		Symbol sym = stream.nextSymbol();

		if (sym.getType() != 4) {
			throw SqlTermParser.newLexException(stream, sym);
		}

		if (Integer.parseInt(sym.getValue()) < 10 && sym.getValue().charAt(0) != '0') {
			buf.append('0');
		}
		buf.append(sym.getValue());
		sym = stream.nextSymbol();

		if (sym.getType() != 19) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		buf.append(sym.getValue());
		sym = stream.nextSymbol();

		if (sym.getType() != 4) {
			throw SqlTermParser.newLexException(stream, sym);
		}

		if (Integer.parseInt(sym.getValue()) < 10 && sym.getValue().charAt(0) != '0') {
			buf.append('0');
		}
		buf.append(sym.getValue());
		sym = stream.nextSymbol();

		if (sym.getType() != 19) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		buf.append(sym.getValue());
		sym = stream.nextSymbol();

		if (sym.getType() != 4) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		// A year that Integer.parseInt rejects is logged and left at 0, which adjustYear turns
		// into 2000.
		int i = 0;

		try {
			i = Integer.parseInt(sym.getValue());
		} catch (NumberFormatException ignored) {
			Loggers.logIgnoredThrowable(logger, ignored);
		}

		i = adjustYear(i);
		buf.append(paddYear(i));
		return buf;
	}

	/**
	 * Puts two-digit years into a century: below 45 adds 2000 (44 gives 2044), and 45 to 99 adds
	 * 1900 (45 gives 1945). Larger values pass through unchanged.
	 */
	static
	int adjustYear(int i) {
		if (i < 45) {
			i = 2000 + i;
		}

		if (i < 100 && i >= 45) {
			i = 1900 + i;
		}
		return i;
	}

	/**
	 * Prefixes one '0' to three-digit years, so 999 becomes "0999" for the yyyy mask.
	 */
	static
	String paddYear(int i) {
		return ((i >= 100 && i < 1000) ? "0" : "") + i;
	}

	/**
	 * 7 gives "07", while 12 stays "12".
	 */
	static
	String paddElement(int i) {
		return ((i < 10) ? "0" : "") + i;
	}

	/**
	 * Reads an optional time, skipping one leading type 16 symbol. Missing parts become zeros, and
	 * the unread symbol is pushed back for the caller: no hour gives " 00:00:00", an hour with no
	 * type 20 symbol after it gives ":00:00", and hour and minutes alone give ":00". A number must
	 * follow each type 20 symbol.
	 */
	private static
	void pTime(Stream stream, StringBuilder buf) throws LexException {
		Symbol sym = stream.nextSymbol();
		
		if (sym.getType() == 16) {
			sym = stream.nextSymbol();
		}

		if (sym.getType() != 4) {
			stream.pushbSym();
			buf.append(" 00:00:00");
			return;
		}
		buf.append(sym.getValue());
		sym = stream.nextSymbol();

		if (sym.getType() != 20) {
			stream.pushbSym();
			buf.append(":00:00");
			return;
		}
		buf.append(':');
		sym = stream.nextSymbol();

		if (sym.getType() != 4) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		buf.append(sym.getValue());
		sym = stream.nextSymbol();

		if (sym.getType() != 20) {
			stream.pushbSym();
			buf.append(":00");
			return;
		}
		buf.append(':');
		sym = stream.nextSymbol();

		if (sym.getType() != 4) {
			throw SqlTermParser.newLexException(stream, sym);
		}
		buf.append(sym.getValue());
	}
	
	@Override
	public boolean isWildcard(Stream stream) throws LexException {
		Symbol resetSym = stream.getResetSym();
		Symbol sym = stream.nextSymbol();

		if (sym.getType() == 25) {
			sym = stream.nextSymbol();
		}

		if (sym.getValue().startsWith("_") || sym.getType() == SqlTermParser.getWildcardSymbol()) {
			stream.reset(resetSym);
			return true;
		}
		
		if (sym.getType() != 4) {
			stream.reset(resetSym);
			return false;
		}
		sym = stream.nextSymbol();

		if (sym.getType() == 16 || sym.getType() == 19) {
			sym = stream.nextSymbol();
		}

		if (sym.getValue().startsWith("_") || sym.getType() == SqlTermParser.getWildcardSymbol()) {
			stream.reset(resetSym);
			return true;
		}
		
		if (sym.getType() != 4) {
			stream.reset(resetSym);
			return false;
		}
		sym = stream.nextSymbol();

		if (sym.getType() == 16 || sym.getType() == 19) {
			sym = stream.nextSymbol();
		}

		if (sym.getValue().startsWith("_") || sym.getType() == SqlTermParser.getWildcardSymbol()) {
			stream.reset(resetSym);
			return true;
		}
		
		if (sym.getType() != 4) {
			stream.reset(resetSym);
			return false;
		}
		sym = stream.nextSymbol();

		stream.reset(resetSym);
		return sym.getValue().startsWith("_") || sym.getType() == SqlTermParser.getWildcardSymbol();
	}
}
