/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import iowizard.io.DataObjectMetaData;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Last page: sums up what "Fertigstellen" will import.
 */
final class FinishWizardPanel extends AbstractImportWizardPanel {

	private static final long serialVersionUID = 1L;

	private final JTextArea summary = new JTextArea();

	FinishWizardPanel(ImportWizardDialog dialog) {
		super(dialog);
		setLayout(new BorderLayout());
		summary.setEditable(false);
		add(new JScrollPane(summary), BorderLayout.CENTER);
	}

	@Override
	public String getTitle() {
		return "Import starten";
	}

	@Override
	protected void enter() {
		ImportWizardDialog dialog = getDialog();
		DataObjectMetaData target = dialog.getTargetMetaData();
		List<int[]> sets = MappingWizardPanel.loadAssignmentSets(dialog.getProperties(), target, dialog.getSourceHeader().size());
		StringBuilder text = new StringBuilder();
		text.append("Datei: ").append(dialog.getProperties().getProperty("file.name")).append('\n');
		text.append("Datensätze: ").append(dialog.getSourceRows().size()).append('\n');
		text.append("Ziel: ").append(target.getType()).append('\n');
		for (int set = 0; set < sets.size(); set++) {
			text.append("\nZuordnung ").append(set + 1).append(":\n");
			for (int i = 0; i < sets.get(set).length; i++) {
				int column = sets.get(set)[i];
				if (column >= 0) {
					text.append("  ").append(dialog.getSourceHeader().get(column)).append(" -> ").append(target.getAttributeLabel(i)).append('\n');
				}
			}
		}
		text.append("\n\"Fertigstellen\" startet den Import.");
		summary.setText(text.toString());
	}
}
