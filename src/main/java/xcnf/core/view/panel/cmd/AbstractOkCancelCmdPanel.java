package xcnf.core.view.panel.cmd;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import xcnf.core.Labels;
import xcnf.core.swing.XJButton;
import xcnf.core.view.panel.ViewPanel;

/**
 * Kommandobereich mit OK und Abbrechen, der den Dialog des ViewPanels schließt. Wird der Dialog ohne OK geschlossen,
 * gilt er als abgebrochen.
 */
public abstract class AbstractOkCancelCmdPanel extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	/** true wenn abgebrochen wurde */
	protected boolean cancelled;
	/** der OK-Button */
	protected JButton okButton;
	/**
	 * The window that already got the closing listener. addNotify can run again when the panel is
	 * re-added, and this check keeps the same window from getting a second listener.
	 */
	private Window listenedWindow;

	protected AbstractOkCancelCmdPanel(final ViewPanel viewPanel) {
		super(viewPanel);
	}

	/**
	 * @return true wenn der Dialog geschlossen werden darf
	 */
	protected abstract boolean onOk();

	/**
	 * @return true wenn der Dialog geschlossen werden darf
	 */
	protected abstract boolean onCancel();

	@Override
	public void init() {
		// Right-aligned flow, so buttons added first end up furthest left.
		final JPanel okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		initOkCancelPanel(okCancelPanel);
		add(okCancelPanel, BorderLayout.CENTER);
	}

	/**
	 * Füllt den Bereich mit dem OK- und dem Abbrechen-Button.
	 */
	protected void initOkCancelPanel(final JPanel okCancelPanel) {
		okButton = new XJButton(createAndConfigureOkAction());
		okCancelPanel.add(okButton);
		okCancelPanel.add(new XJButton(new AbstractAction(Labels.cancelLabel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				doCancel();
			}
		}));
	}

	protected Action createAndConfigureOkAction() {
		return new AbstractAction(Labels.okLabel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				doOK();
			}
		};
	}

	public final JButton getOkButton() {
		return okButton;
	}

	/**
	 * onOk decides whether to close. If it returns false, the dialog stays open and cancelled
	 * keeps its previous value.
	 */
	protected final void doOK() {
		if (onOk()) {
			cancelled = false;
			closeWindow();
		}
	}

	protected final void doCancel() {
		if (onCancel()) {
			cancelled = true;
			closeWindow();
		}
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return ob abgebrochen wurde; danach gilt der Bereich wieder als nicht abgebrochen
	 */
	public final boolean getAndResetCancelledState() {
		final boolean result = cancelled;
		cancelled = false;
		return result;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Closing through the window's own close control marks the panel cancelled without calling
		// onCancel, so onCancel cannot veto that close.
		final Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null && window != listenedWindow) {
			listenedWindow = window;
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent event) {
					cancelled = true;
				}
			});
		}
	}

	/**
	 * Only hides the window and does not dispose it. Hiding sends no windowClosing event, so the
	 * state set by doOK or doCancel stays as it is.
	 */
	private void closeWindow() {
		final Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			window.setVisible(false);
		}
	}
}
