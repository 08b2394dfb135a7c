package xcnf.core;

import java.util.EventObject;

/**
 * Event of a task that starts or finishes somewhere in the application.
 *
 * @see Global#fireTaskStarted(Object)
 * @see Global#fireTaskFinished(Object)
 */
public class GlobalEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The source is the task; EventObject rejects a null source.
	 */
	public GlobalEvent(Object source) {
		super(source);
	}
}
