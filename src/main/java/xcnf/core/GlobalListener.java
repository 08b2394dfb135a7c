package xcnf.core;

import java.util.EventListener;

/**
 * Listener on the application-wide task events of {@link Global}.
 */
public interface GlobalListener extends EventListener {

	/**
	 * The event's source is the task that started or finished.
	 */
	void taskStarted(GlobalEvent event);

	void taskFinished(GlobalEvent event);
}
