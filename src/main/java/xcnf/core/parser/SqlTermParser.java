/*
 * Contract for turning a token stream into a search Condition, plus shared helpers: the wildcard
 * symbol type chosen from the settings and a uniform error quoting the input up to the failing
 * symbol.
 */
package xcnf.core.parser;

import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XCNFSettingsConfigurator;
import xcnf.core.view.query.Condition;

/* parser for SQL expression */
interface SqlTermParser {
  /** Parsen eines Suchausdrucks. */
  Condition parse(final Stream stream) throws LexException;
  
  /** Symboltyp des eingestellten Wildcard-Zeichens. */
  static int getWildcardSymbol() {
    return XCNFSettings.getInstance ().getWildcard () == XCNFSettingsConfigurator.Wildcard.ASTERIKS ? 43 : 45;
  }
  
  static LexException newLexException(final Stream stream, final Symbol sym) {
    return new LexException (stream.getString (0, sym.getPos ()) + "  *** " + sym.getValue () + " ***: unerwartetes oder fehlendes Element");
  }
}
