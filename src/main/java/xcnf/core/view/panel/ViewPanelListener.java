package xcnf.core.view.panel;

import java.util.EventListener;

/**
 * Beobachter eines {@link ViewPanel}s.
 */
public interface ViewPanelListener extends EventListener {

	/**
	 * Das ViewPanel wurde vollständig aufgebaut.
	 */
	void viewPanelBuild(ViewPanelEvent event);
}
