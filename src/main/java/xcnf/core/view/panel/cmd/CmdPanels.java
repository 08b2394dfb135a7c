package xcnf.core.view.panel.cmd;

import xcnf.core.configurable.ConfigTypeAbstractCmdPanel;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.panel.ViewPanel;

/**
 * Erzeugung von Kommandobereichen.
 */
public final class CmdPanels {

	private CmdPanels() {
	}

	/**
	 * Erzeugt den Kommandobereich: aus dem Klassennamen mit den Parametern, ohne Klassennamen aus der
	 * konfigurierbaren (JSON-)Beschreibung in den Parametern, ohne beides einen leeren Kommandobereich.
	 */
	public static AbstractCmdPanel createCmdPanel(final ViewPanel viewPanel, final String cmdPanelType, final String cmdPanelParams)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Without a class name, the params are read as a configurable description. If that yields
		// no panel, an empty one is used.
		if (cmdPanelType == null) {
			return ConfigTypeAbstractCmdPanel
					.newCmdPanelInstanceFrom(new ConfigTypeAbstractCmdPanel(), viewPanel, cmdPanelParams)
					.orElseGet(() -> new EmptyCmdPanel(viewPanel));
		}
		final AbstractCmdPanel cmdPanel = ViewContexts.newInstanceOf(viewPanel.getViewContext(), cmdPanelType, AbstractCmdPanel.class, viewPanel);
		// Params are parsed right after creation, before init. Exceptions from parsing reach the
		// caller.
		cmdPanel.parseParams(cmdPanelParams);
		return cmdPanel;
	}
}
