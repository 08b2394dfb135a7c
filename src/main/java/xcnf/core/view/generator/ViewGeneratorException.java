package xcnf.core.view.generator;

/**
 * Thrown when a view, its model, panel, frame or dialog can't be generated.
 */
public class ViewGeneratorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so throws clauses naming it are not enforced by the compiler.
   */
  public ViewGeneratorException(String message) {
    super(message);
  }

  public ViewGeneratorException(String message, Throwable cause) {
    super(message, cause);
  }

  public ViewGeneratorException(Throwable cause) {
    super(cause);
  }
}
