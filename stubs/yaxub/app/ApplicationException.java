/*
 * Stand-in for outside code that can't be had (the application frame library), written from
 * this project's callers only.
 */
package yaxub.app;

/**
 * An application resource (property, icon, ...) could not be had.
 */
public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
