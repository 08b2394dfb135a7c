package xcnf.core.view.form.builder;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;

import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Action of a button element of a stored mask layout, named there as "class params".
 */
public abstract class AbstractButtonAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	/**
	 * transient: the panel is not serialized with the action and stays null after deserialization
	 * until init runs again.
	 */
	private transient ViewPanel viewPanel;
	private JButton button;
	private DataPanel.Mode tableMode;
	private String params;

	/** Takes over the text and icon of the button element. */
	public void init(ViewPanel viewPanel, JButton button, String text, Icon icon, DataPanel.Mode tableMode) {
		this.viewPanel = viewPanel;
		this.button = button;
		this.tableMode = tableMode;
		// NAME and SMALL_ICON are the keys a button takes its text and icon from.
		putValue(NAME, text);
		putValue(SMALL_ICON, icon);
	}

	/**
	 * Keeps the text as given; subclasses override this to parse it.
	 */
	public void parseParams(String params) {
		this.params = params;
	}

	public final String getParams() {
		return params;
	}

	protected final ViewPanel getViewPanel() {
		return viewPanel;
	}

	protected final JButton getButton() {
		return button;
	}

	protected final DataPanel.Mode getTableMode() {
		return tableMode;
	}
}
