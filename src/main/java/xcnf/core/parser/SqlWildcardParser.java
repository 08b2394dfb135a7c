package xcnf.core.parser;

/* parser for SQL wildcards */
interface SqlWildcardParser {
  // true, wenn aktuelles symbol wildcard ist
  boolean isWildcard(final Stream stream) throws LexException;
  
  // das aktuelle (wildcard-)symbol parsen und in sqlTerm schreiben.
  void parse(final Stream stream, final StringBuilder sqlTerm) throws LexException;
}
