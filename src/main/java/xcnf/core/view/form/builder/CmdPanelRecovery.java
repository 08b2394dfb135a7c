package xcnf.core.view.form.builder;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.OkCancelCmdPanel;

/**
 * Command panel of the dialog listing the saved versions of a mask: OK picks the selected version.
 */
public final class CmdPanelRecovery extends OkCancelCmdPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 until OK is pressed with a row selected.
	 */
	private int row = -1;

	@ConfigurableConstructor
	public CmdPanelRecovery(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel) {
		super(viewPanel);
	}

	@Override
	protected boolean onOk() {
		// Read when OK is pressed, so later selection changes don't alter getRow.
		row = ViewPanels.selectedModelRowOf(getViewPanel());
		return true;
	}

	@Override
	protected boolean onCancel() {
		// Cancel clears an earlier choice.
		row = -1;
		return true;
	}

	/** The model row chosen with OK; -1 when cancelled or nothing is selected. */
	int getRow() {
		return row;
	}
}
