/*
 * Reads the numeric part of a double term into SQL, writing any type 16 or 19 separator as '.'.
 * parse accepts a number with an optional fraction, or a fraction that starts with a separator.
 * pFraction leaves a following wildcard or '_' on the stream for the caller. isWildcard looks
 * ahead and then resets the stream.
 */
package xcnf.core.parser;

import xcnf.core.app.XCNFSettings;

final class DoubleParser implements SqlWildcardParser {

	private static final DoubleParser PARSER = new DoubleParser();

	private DoubleParser() {}

	static DoubleParser parser() {
		return PARSER;
	}

	@Override
	public void parse(Stream stream, StringBuilder buf) throws LexException {
		Symbol sym = stream.nextSymbol();

		switch (sym.getType()) {
		case 4:
			buf.append(sym.getValue());
			parseIntSymbol(stream, buf);
			break;

		case 16:
		case 19:
			parseDecimalSeparators(stream, buf);
			break;

		default:
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	private static void parseIntSymbol(Stream stream, StringBuilder buf) throws LexException {
		Symbol sym = stream.nextSymbol();

		if (sym.getType() == 16 || sym.getType() == 19) {
			pFraction(stream, buf);
		} else {
			stream.pushbSym();
		}
	}

	/**
	 * When decimal separators are used as initial elements,
	 * the wildcard symbol or '_' must precede them.
	 */
	private static void parseDecimalSeparators(Stream stream, StringBuilder buf)
			throws LexException {
		// Reads the last character already written, so buf must not be empty when a separator
		// comes first.
		char c = buf.charAt(buf.length() - 1);
		if (c != '_' && c != XCNFSettings.getInstance().getWildcardSymbol()) {
			throw SqlTermParser.newLexException(stream, stream.nextSymbol());
		}
		pFraction(stream, buf);
	}

	private static void pFraction(Stream stream, StringBuilder buf) throws LexException {
		buf.append('.');
		Symbol sym = stream.nextSymbol();

		if (sym.getType() == 4) {
			buf.append(sym.getValue());
		} else if (sym.getValue().charAt(0) == XCNFSettings.getInstance().getWildcardSymbol() || sym.getValue().charAt(0) == '_') {
			stream.pushbSym();
		} else {
			throw SqlTermParser.newLexException(stream, sym);
		}
	}

	@Override
	public boolean isWildcard(Stream stream) throws LexException {
		// Works like DateParser's lookahead but checks at most two numbers and the symbol after
		// them, resetting the stream before every return.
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

		stream.reset(resetSym);
		return sym.getValue().startsWith("_") || sym.getType() == SqlTermParser.getWildcardSymbol();
	}
}
