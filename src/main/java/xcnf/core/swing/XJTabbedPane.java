package xcnf.core.swing;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

/**
 * The tabbed pane of the application.
 */
public class XJTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	/** Registers a listener that is told when another tab is selected. */
	public void addTabListener(ChangeListener listener) {
		// The listener is told on each change of the selected index, also when the first tab is
		// added.
		addChangeListener(listener);
	}
}
