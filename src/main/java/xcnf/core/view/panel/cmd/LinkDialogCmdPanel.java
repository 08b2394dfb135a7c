/*
 * Command panel for a dialog that edits data on behalf of another view panel. OK and cancel first
 * ask the dialog's own panel through checkForSave whether pending changes may be left; a CANCEL
 * answer keeps the dialog open. After an accepted OK, the destination given through setDestination
 * is reloaded so that it shows what the dialog saved.
 */
package xcnf.core.view.panel.cmd;

import java.io.IOException;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.Global;
import xcnf.core.view.Viewlet;
import xcnf.core.view.panel.ViewPanel;

/**
 * Kommandobereich des Dialogs eines Links vom Typ 8: der Dialog arbeitet für ein Ziel-ViewPanel, das nach OK neu
 * geladen wird.
 */
public class LinkDialogCmdPanel extends AbstractOkCancelCmdPanel {

	private static final long serialVersionUID = 1L;

	private transient ViewPanel myDestination;

	@ConfigurableConstructor
	public LinkDialogCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	public final void setDestination(final ViewPanel destination) {
		myDestination = destination;
	}

	public final ViewPanel getDestination() {
		return myDestination;
	}

	/**
	 * Lädt die Daten des Dialogs neu, sofern keine ungespeicherten Änderungen verloren gehen.
	 */
	public void checkRefresh() {
		// A CANCEL answer skips the reload, so pending edits are not overwritten.
		if (getViewPanel().checkForSave(true) == Viewlet.SaveType.CANCEL) {
			return;
		}
		try {
			getViewPanel().getViewModel().refresh();
		} catch (final IOException exc) {
			// A failed reload is reported, not rethrown.
			Global.err(getViewContext(), exc);
		}
	}

	@Override
	protected boolean onOk() {
		if (getViewPanel().checkForSave(false) == Viewlet.SaveType.CANCEL) {
			return false;
		}
		// The destination is optional; without one, OK only closes the dialog.
		if (myDestination != null) {
			try {
				myDestination.getViewModel().refresh();
			} catch (final IOException exc) {
				// A failed reload of the destination still lets the dialog close.
				Global.err(getViewContext(), exc);
			}
		}
		return true;
	}

	@Override
	protected boolean onCancel() {
		// Returning false keeps the window open and leaves the cancelled flag unchanged.
		return getViewPanel().checkForSave(true) != Viewlet.SaveType.CANCEL;
	}
}
