package xcnf.core.view.form.builder;

import javax.swing.JLabel;

import xcnf.core.view.form.MaskItem;

/**
 * Label of a mask item in the designer; its tool tip names the column of the item.
 */
final class RdMiLabel extends RdLabel {

	private static final long serialVersionUID = 1L;

	RdMiLabel(JLabel label, MaskItem maskItem) {
		super(label);
		setToolTipText(getTipText(maskItem));
	}

	/** The column name of the item, e.g. "Spalte: NAME". */
	static String getTipText(MaskItem maskItem) {
		// An empty item has no column in the model, so its kept name is used.
		if (maskItem instanceof RdEmptyMaskItem emptyMaskItem) {
			return "Spalte: " + emptyMaskItem.getColumnName();
		}
		// The name comes from the edit description of the item's column.
		return "Spalte: " + maskItem.getDataModel().getEditDesc(maskItem.getColumn()).getColumnName();
	}
}
