package xcnf.core.view.panel.cmd;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

import xcnf.core.context.ViewContext;
import xcnf.core.view.panel.ViewPanel;

/**
 * Kommandobereich eines {@link ViewPanel}s (Buttons für die view-spezifischen Kommandos).
 */
public abstract class AbstractCmdPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * transient, so the panel is not serialised with the component and is null after
	 * deserialisation.
	 */
	private final transient ViewPanel myViewPanel;

	protected AbstractCmdPanel(final ViewPanel viewPanel) {
		// BorderLayout unless a subclass passes its own layout.
		this(viewPanel, new BorderLayout());
	}

	protected AbstractCmdPanel(final ViewPanel viewPanel, final LayoutManager layout) {
		super(layout);
		myViewPanel = viewPanel;
	}

	public final ViewPanel getViewPanel() {
		return myViewPanel;
	}

	public final ViewContext getViewContext() {
		return myViewPanel.getViewContext();
	}

	/**
	 * Liest die Parameter des Kommandobereichs; ohne Parameter passiert nichts.
	 */
	public void parseParams(final String params) {
	}

	/**
	 * Baut den Kommandobereich auf.
	 */
	public void init() {
	}

	/**
	 * Doppelklick auf eine Zeile der Tabelle.
	 */
	public void doubleClick() {
	}

	/**
	 * Das ViewPanel wird geschlossen.
	 */
	public void close() {
	}

	/**
	 * Der Frame des ViewPanels wurde geschlossen.
	 */
	public void frameClosed() {
	}
}
