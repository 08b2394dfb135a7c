package xcnf.core.swing;

import xcnf.core.view.column.EditDesc;

/**
 * A toggle button of a mask item whose tool tip names the column it stands for.
 */
public class XJToggleTipButton extends XJToggleButton {

	private static final long serialVersionUID = 1L;

	public void setEditDesc(EditDesc editDesc) {
		// E.g. label Name and column NAME give "Name (NAME)"; null clears the tip.
		setToolTipText(editDesc == null ? null : editDesc.columnLabel + " (" + editDesc.columnName + ")");
	}
}
