/*
 * Acts as a select pane for a link whose name comes from the params string, and hands its work to
 * a SelectDialogPanel set from outside. Until that panel is set, reload, restore, saveLastValues,
 * load and save do nothing and isAnyOn is false. On top of the panel's own criteria, load and save
 * keep the link's negation flag in the criteria model. They store it as a "true" or "false" string
 * in a row named "$negated." plus the link name.
 */
package xcnf.core.view.select;

import javax.swing.JPanel;

import xcnf.core.view.column.Modifier;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModels;

public class TmpLinkSelectPane extends EmptySelectPane {

	private static final long serialVersionUID = 1L;
	private String linkName;
	private LinkDesc linkDesc;
	private SelectDialogPanel selectDialogPanel;
	private long context;
	private int columns;

	@Override
	public void parseParams(final String params) {
		linkName = params;
	}

	String getLinkName() {
		return linkName;
	}

	void setPanel(final SelectDialogPanel selectDialogPanel) {
		this.selectDialogPanel = selectDialogPanel;
	}

	@Override
	public SelectDialogPanel getDialogPanel() {
		return selectDialogPanel;
	}

	void setLinkDesc(final LinkDesc linkDesc) {
		this.linkDesc = linkDesc;
	}

	void setColumns(final int columns) {
		this.columns = columns;
	}

	int getColumns() {
		return columns;
	}

	public void rebuild(final JPanel panel) {
	}

	@Override
	public void reload() {
		if (selectDialogPanel != null) {
			selectDialogPanel.reload();
		}
	}

	@Override
	public void restore() {
		if (selectDialogPanel != null) {
			selectDialogPanel.restore();
		}
	}

	@Override
	public void saveLastValues() {
		if (selectDialogPanel != null) {
			selectDialogPanel.saveLastValues();
		}
	}

	@Override
	public boolean isAnyOn() {
		return selectDialogPanel != null && selectDialogPanel.isOn();
	}

	@Override
	public boolean load(final CriteriaSaveModel csm) {
		if (selectDialogPanel == null) {
			return false;
		}
		// The context set through setContext is handed to the panel before it loads.
		selectDialogPanel.setContext(context, true);
		final boolean result = selectDialogPanel.load();
		if (linkDesc == null) {
			return result;
		}
		final String columnName = "$negated." + linkDesc.linkName;
		// When no such row exists, value stays null, so selectNegated ends up false.
		final int row = ViewModels.findRowByStringValue(csm, "CRITERIA_NAME", columnName);
		String value = null;
		if (row != -1) {
			value = ViewModels.getValueAt(csm, row, "CRITERIA_VALUE", String.class);
		}
		linkDesc.selectNegated = "true".equals(value);
		return result;
	}

	@Override
	public void save(final CriteriaSaveModel csm, final String viewName, final long context) {
		if (selectDialogPanel == null) {
			return;
		}
		selectDialogPanel.save();
		if (linkDesc == null) {
			return;
		}
		final String columnName = "$negated." + linkDesc.linkName;
		final String value = Boolean.toString(linkDesc.selectNegated);
		final int index = ViewModels.findRowByStringValue(csm, "CRITERIA_NAME", columnName);
		// An existing row is updated in place rather than a second row being added for the same
		// link.
		if (index == -1) {
			csm.insertRow(viewName, columnName, context, value, true, false, Modifier.NONE);
		} else {
			csm.updateRow(index, value, true, false, Modifier.NONE);
		}
	}

	void setContext(final long context) {
		this.context = context;
	}

	boolean isUnbuild() {
		return selectDialogPanel == null;
	}

	/**
	 * Returns 0 when no link is named, 2 when the link is negated, and 1 otherwise, including
	 * while linkDesc is unset.
	 */
	@Override
	public int getType() {
		if (linkName == null) {
			return 0;
		}
		if (linkDesc == null) {
			return 1;
		}
		return linkDesc.selectNegated ? 2 : 1;
	}

	@Override
	public void switchType() {
		// Flips between types 1 and 2, and the flip is persisted by the next save.
		if (linkDesc != null) {
			linkDesc.selectNegated = !linkDesc.selectNegated;
		}
	}
}
