/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Start page: shows the profile in use and lets the user load a stored one or go back to the
 * default profile.
 */
public class ProfileChooserWizardPanel extends AbstractImportWizardPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel title = new JLabel();
	private final JTextArea comment = new JTextArea(4, 40);
	private Profile profile;

	public ProfileChooserWizardPanel(ImportWizardDialog dialog) {
		super(dialog);
		setLayout(new GridBagLayout());
		comment.setEditable(false);
		comment.setLineWrap(true);
		JButton load = new JButton("Profil laden…");
		load.addActionListener(e -> {
			Profile chosen = getDialog().showSelectProfileDialog(this);
			if (chosen != null) {
				use(chosen);
			}
		});
		JButton standard = new JButton("Standardprofil");
		standard.addActionListener(e -> use(getDialog().getDefaultProfile()));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 8, 4, 8);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(new JLabel("Profil:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(title, gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 0;
		add(new JLabel("Bemerkung:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(new JScrollPane(comment), gbc);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(load);
		buttons.add(standard);
		gbc.gridy = 2;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.NONE;
		add(buttons, gbc);
	}

	@Override
	public String getTitle() {
		return "Importprofil wählen";
	}

	@Override
	protected void enter() {
		if (profile == null) {
			use(getDialog().getDefaultProfile());
		}
	}

	private void use(Profile chosen) {
		profile = chosen;
		getDialog().applyProfile(chosen);
		title.setText(chosen.getTitle() == null ? "(ohne Namen)" : chosen.getTitle());
		comment.setText(chosen.getComment() == null ? "" : chosen.getComment());
	}
}
