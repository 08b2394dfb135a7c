package xcnf.core.view.panel.cmd;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.view.panel.ViewPanel;

/**
 * OK/Abbrechen-Kommandobereich, der die gewählte Option liefert: 1 für OK, 0 für Abbrechen.
 */
public class OkCancelCmdPanel extends AbstractOkCancelCmdPanel {

	private static final long serialVersionUID = 1L;

	@ConfigurableConstructor
	public OkCancelCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	/**
	 * @return 1 wenn mit OK geschlossen wurde, sonst 0
	 */
	public final int getOption() {
		// A close through the window's close control also counts as cancelled and gives 0.
		return isCancelled() ? 0 : 1;
	}

	@Override
	protected boolean onOk() {
		// No checks here: both buttons always close the dialog.
		return true;
	}

	@Override
	protected boolean onCancel() {
		return true;
	}
}
