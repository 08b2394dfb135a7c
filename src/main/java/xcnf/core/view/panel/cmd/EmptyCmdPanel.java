/*
 * Command panel without commands, used as the fallback when no type or description is configured.
 */
package xcnf.core.view.panel.cmd;

import xcnf.core.view.panel.ViewPanel;

/**
 * Kommandobereich ohne Kommandos.
 */
public final class EmptyCmdPanel extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	public EmptyCmdPanel(final ViewPanel viewPanel) {
		super(viewPanel);
	}
}
