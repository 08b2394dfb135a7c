package xcnf.core.parser;

/** Fehler beim Zerlegen oder Parsen eines Textes. */
public class LexException extends java.io.IOException {
  private static final long serialVersionUID = 1L;

  /**
   * As an IOException it passes through the same throws clauses as read errors.
   */
  public LexException(String message) {
    super (message);
  }

  public LexException(String message, Throwable cause) {
    super (message, cause);
  }
}
