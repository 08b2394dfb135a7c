/*
 * Checked exception raised by updaters, carrying a handleAsError flag: message-only construction
 * sets it as given or to false, and construction with a cause always sets it to true.
 */
package xcnf.core.view.updater;

public final class UpdaterException extends Exception {

  private static final long serialVersionUID = 1L;

  private final boolean handleAsError;

  public UpdaterException(final String message) {
    this(message, false);
  }

  public UpdaterException(final String message, final boolean handleAsError) {
    super(message);
    this.handleAsError = handleAsError;
  }

  public UpdaterException(final Throwable cause) {
    this(null, cause);
  }

  public UpdaterException(final String message, final Throwable cause) {
    super(message, cause);
    handleAsError = true;
  }

  public final boolean isHandleAsError() {
    return handleAsError;
  }
}
