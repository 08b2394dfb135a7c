/*
 * Reads exactly one type 4 number and copies it unchanged. isWildcard checks only an optional type
 * 25 prefix, one number and the symbol after it, and resets the stream before returning. A number
 * followed by a '_' symbol therefore counts as a pattern, while a lone number does not.
 */
package xcnf.core.parser;

final class IntegerParser implements SqlWildcardParser {

	private static final IntegerParser PARSER = new IntegerParser();

	private IntegerParser() {}

	static IntegerParser parser() {
		return PARSER;
	}

	@Override
	public void parse(Stream stream, StringBuilder buf)
			throws LexException {
		Symbol sym = stream.nextSymbol();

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

		stream.reset(resetSym);
		return sym.getValue().startsWith("_") || sym.getType() == SqlTermParser.getWildcardSymbol();
	}
}
