package xcnf.core.view.panel.cmd;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.view.panel.ViewPanel;

/**
 * Kommandobereich mit OK und Abbruch für Auswahldialoge; ein Doppelklick auf eine Zeile bestätigt.
 */
public class OkAbbCmdPanel extends OkCancelCmdPanel {

	private static final long serialVersionUID = 1L;

	@ConfigurableConstructor
	public OkAbbCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	@Override
	public void doubleClick() {
		// Behaves like OK, so onOk decides whether the dialog closes.
		doOK();
	}
}
