package xcnf.core.view.panel;

import java.util.EventObject;

/**
 * Ereignis eines {@link ViewPanel}s, z.B. dass es aufgebaut wurde.
 */
public class ViewPanelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ViewPanelEvent(final ViewPanel source) {
		super(source);
	}

	public ViewPanel getViewPanel() {
		// The constructor only accepts a ViewPanel as source, so the cast holds.
		return (ViewPanel) getSource();
	}
}
