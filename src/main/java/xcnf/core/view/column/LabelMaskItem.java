package xcnf.core.view.column;

import javax.swing.JLabel;

import xcnf.core.swing.XJLabel;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

/**
 * Mask item of a field for editing a column, labelled with the column's mask label (or its column label).
 */
public class LabelMaskItem extends AbstractMaskItem<MaskField, JLabel> {

	private final JLabel label;

	public LabelMaskItem(final MaskField maskField, final DataModel model, final int columnIndex) {
		// Always editable and never in select mode, so the field gets the column's normal editor.
		super(maskField, model, columnIndex, false, true);
		final EditDesc editDesc = model.getEditDesc(columnIndex);
		final String maskLabel = editDesc.getMaskLabel();
		// A missing or blank mask label falls back to the column label. The tooltip always shows
		// the column label.
		label = new XJLabel(maskLabel == null || maskLabel.isBlank() ? editDesc.getColumnLabel() : maskLabel.trim());
		label.setToolTipText(editDesc.getColumnLabel());
	}

	@Override
	public JLabel getLabel() {
		return label;
	}
}
