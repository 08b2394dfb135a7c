package xcnf.core.view.export;

import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Label and combo box to choose the export type among the enabled ones.
 */
final class ExportTypeChooser {

	private final JLabel label = new JLabel(" Typ: ");
	private final JComboBox<ExportDialog.GenericExportType> field = new JComboBox<>(ExportDialog.GenericExportType.enabledValues());

	ExportTypeChooser() {
		label.setLabelFor(field);
	}

	JLabel getLabel() {
		return label;
	}

	JComboBox<ExportDialog.GenericExportType> getField() {
		return field;
	}

	ExportDialog.GenericExportType getValue() {
		return (ExportDialog.GenericExportType) field.getSelectedItem();
	}

	/**
	 * A type that is not enabled is added, so a stored profile keeps its type.
	 */
	void setValue(final ExportDialog.GenericExportType type) {
		// A combo box built from an array has a DefaultComboBoxModel, which offers getIndexOf. A
		// null type is selected without being added.
		if (type != null && ((javax.swing.DefaultComboBoxModel<ExportDialog.GenericExportType>) field.getModel()).getIndexOf(type) < 0) {
			field.addItem(type);
		}
		field.setSelectedItem(type);
	}

	void addActionListener(final ActionListener listener) {
		field.addActionListener(listener);
	}
}
