package xcnf.core.view.panel;

import javax.swing.JComponent;

/**
 * Kopfbereich über der Tabelle eines {@link ViewPanel}s.
 */
public interface ViewPanelHeader {

	/**
	 * Receives the ViewPanel the header belongs to.
	 */
	void init(ViewPanel viewPanelContext);

	void destroy();

	JComponent getViewPanelHeaderComponent();
}
