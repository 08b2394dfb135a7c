/*
 * Configures the chooser as a save dialog, so getFilePath shows the save variant, with a German
 * title, mnemonic s and a tooltip.
 */
package xcnf.core.view.export;

import xcnf.core.context.ViewContext;

public final class SaveFileDialog extends FileDialog {
	private static final long serialVersionUID = 1L;

	public SaveFileDialog(final ViewContext context) {
		super(context);
		setDialogType(SAVE_DIALOG);
		setDialogTitle("Speichern unter");
		setApproveButtonMnemonic('s');
		setApproveButtonToolTipText("Speichert die Export Daten in der angegebenen Datei.");
	}

}
