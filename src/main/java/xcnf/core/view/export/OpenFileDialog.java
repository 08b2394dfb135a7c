/*
 * Configures the chooser as an open dialog, with a German title, mnemonic o and a tooltip for
 * import files.
 */
package xcnf.core.view.export;

import xcnf.core.context.ViewContext;

public final class OpenFileDialog extends FileDialog {
	private static final long serialVersionUID = 1L;

	public OpenFileDialog(final ViewContext context) {
		super(context);
		setDialogType(OPEN_DIALOG);
		setDialogTitle("Öffnen");
		setApproveButtonMnemonic('o');
		setApproveButtonToolTipText("Öffnet die angegebene Import-Datei.");
	}

}
