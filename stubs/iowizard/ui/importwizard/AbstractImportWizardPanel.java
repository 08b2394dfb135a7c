/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import javax.swing.JPanel;

/**
 * One page of the {@link ImportWizardDialog}. A page class given as start page needs a public
 * constructor taking the dialog.
 */
public abstract class AbstractImportWizardPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ImportWizardDialog dialog;

	protected AbstractImportWizardPanel(ImportWizardDialog dialog) {
		this.dialog = dialog;
	}

	protected final ImportWizardDialog getDialog() {
		return dialog;
	}

	public abstract String getTitle();

	/**
	 * Called each time the page is shown; it fills itself from the dialog's properties.
	 */
	protected void enter() {
	}

	/**
	 * Called when the user goes on; the page writes its settings into the dialog's properties.
	 *
	 * @return false to stay on the page (e.g. for a missing input)
	 */
	protected boolean leave() {
		return true;
	}
}
