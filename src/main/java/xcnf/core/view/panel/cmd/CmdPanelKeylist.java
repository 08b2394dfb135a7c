/*
 * Lets a selection dialog over a key list return the keys of the chosen rows. The OK/cancel panel
 * is extended with a copy button. Copy and OK both run doOK, whose onOk collects the key column of
 * every selected model row into myKeys, and the copied flag records which of the two buttons was
 * pressed. setKeylist must be called before OK, because onOk reads the key index from the key
 * list. After cancel or closing the window, getKeys returns null.
 */
package xcnf.core.view.panel.cmd;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import xcnf.core.Labels;
import xcnf.core.keylist.Keylist;
import xcnf.core.swing.XJButton;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Kommandobereich zur Auswahl von Schlüsseln einer Schlüsselliste: OK liefert die Schlüssel der ausgewählten Zeilen.
 */
public final class CmdPanelKeylist extends OkAbbCmdPanel {

	private static final long serialVersionUID = 1L;

	private transient Keylist<?, ?> myKeylist;
	private Object[] myKeys;
	private boolean copied;

	@ConfigurableConstructor
	public CmdPanelKeylist(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	public void setKeylist(final Keylist<?, ?> keylist) {
		myKeylist = keylist;
	}

	/**
	 * @return die Schlüssel der bei OK ausgewählten Zeilen, null nach Abbruch
	 */
	public Object[] getKeys() {
		// Keys from an earlier OK stay in myKeys but are hidden while the panel counts as
		// cancelled.
		return isCancelled() ? null : myKeys;
	}

	/**
	 * @return true wenn die Schlüssel mit "Kopieren" statt OK übernommen wurden
	 */
	public boolean isCopied() {
		return copied;
	}

	@Override
	protected void initOkCancelPanel(final JPanel okCancelPanel) {
		final JButton copyButton = new XJButton(Labels.copyLabel());
		// copied is set before doOK, so it is already true when onOk runs and the window closes.
		copyButton.addActionListener(event -> {
			copied = true;
			doOK();
		});
		okCancelPanel.add(copyButton);
		// The copy button is added first, so in the right-aligned row it sits left of OK and
		// Cancel.
		super.initOkCancelPanel(okCancelPanel);
	}

	@Override
	protected Action createAndConfigureOkAction() {
		final Action okAction = super.createAndConfigureOkAction();
		// Wraps the inherited OK action so that copied is reset before the OK logic runs;
		// otherwise an earlier copy press would still be reported.
		return new AbstractAction(Labels.okLabel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				copied = false;
				okAction.actionPerformed(event);
			}
		};
	}

	@Override
	protected boolean onOk() {
		final ViewModel model = getViewPanel().getViewModel();
		final int[] rows = ViewPanels.selectedModelRowsOf(getViewPanel());
		// The array is sized to the selection; with no row selected, OK still closes and leaves an
		// empty array, not null.
		myKeys = new Object[rows.length];
		for (int i = 0; i < rows.length; i++) {
			myKeys[i] = model.getValueAt(rows[i], myKeylist.getKeyIndex());
		}
		return true;
	}
}
