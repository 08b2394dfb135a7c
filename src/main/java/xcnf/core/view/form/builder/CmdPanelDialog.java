/*
 * Routes OK and cancel to consumers given by the caller. Each handler passes the dialog fixed at
 * construction to its consumer and then returns true on every call.
 */
package xcnf.core.view.form.builder;

import java.util.function.Consumer;

import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractOkCancelCmdPanel;

/**
 * OK and cancel of a designer dialog; each runs its action and closes the dialog.
 */
final class CmdPanelDialog extends AbstractOkCancelCmdPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient because a Consumer is not Serializable; after deserialization both would be null.
	 */
	private final transient Consumer<ViewDialog> onOk;
	private final transient Consumer<ViewDialog> onCancel;
	private final ViewDialog dialog;

	CmdPanelDialog(ViewPanel viewPanel, ViewDialog dialog, Consumer<ViewDialog> onOk, Consumer<ViewDialog> onCancel) {
		super(viewPanel);
		this.dialog = dialog;
		this.onOk = onOk;
		this.onCancel = onCancel;
	}

	@Override
	protected boolean onOk() {
		// The consumer gets the dialog itself, so it need not keep a reference of its own.
		onOk.accept(dialog);
		return true;
	}

	@Override
	protected boolean onCancel() {
		onCancel.accept(dialog);
		return true;
	}
}
