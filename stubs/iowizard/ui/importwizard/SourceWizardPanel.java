/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

/**
 * Source page: the delimited text file, its encoding, delimiter, header line and lines to skip,
 * with a preview of the first records.
 */
final class SourceWizardPanel extends AbstractImportWizardPanel {

	private static final long serialVersionUID = 1L;
	private static final String[] DELIMITERS = {";", ",", "Tab", "|"};
	private static final int PREVIEW_ROWS = 20;

	private final JTextField fileName = new JTextField(40);
	private final JComboBox<String> encoding = new JComboBox<>(new String[] {"UTF-8", "ISO-8859-1", "windows-1252"});
	private final JComboBox<String> delimiter = new JComboBox<>(DELIMITERS);
	private final JCheckBox header = new JCheckBox("Erste Zeile enthält die Spaltennamen", true);
	private final JSpinner skip = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
	private final DefaultTableModel preview = new DefaultTableModel();

	SourceWizardPanel(ImportWizardDialog dialog) {
		super(dialog);
		setLayout(new BorderLayout());
		encoding.setEditable(true);
		delimiter.setEditable(true);
		JButton browse = new JButton("…");
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(fileName.getText().isBlank() ? null : new File(fileName.getText()).getParentFile());
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				fileName.setText(chooser.getSelectedFile().getPath());
				updatePreview();
			}
		});
		JButton refresh = new JButton("Vorschau");
		refresh.addActionListener(e -> updatePreview());

		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 8, 3, 8);
		gbc.anchor = GridBagConstraints.WEST;
		addRow(form, gbc, 0, "Datei:", fileName, browse);
		addRow(form, gbc, 1, "Zeichensatz:", encoding, null);
		addRow(form, gbc, 2, "Trennzeichen:", delimiter, null);
		addRow(form, gbc, 3, "Zeilen überspringen:", skip, null);
		JPanel flags = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		flags.add(header);
		flags.add(refresh);
		addRow(form, gbc, 4, "", flags, null);
		add(form, BorderLayout.NORTH);
		JTable table = new JTable(preview);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	private static void addRow(JPanel form, GridBagConstraints gbc, int row, String label, java.awt.Component field, java.awt.Component extra) {
		gbc.gridy = row;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		form.add(new JLabel(label), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		form.add(field, gbc);
		if (extra != null) {
			gbc.gridx = 2;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			form.add(extra, gbc);
		}
	}

	@Override
	public String getTitle() {
		return "Quelldatei wählen";
	}

	@Override
	protected void enter() {
		Properties properties = getDialog().getProperties();
		fileName.setText(getDialog().resolve(properties.getProperty("file.name", "")));
		encoding.setSelectedItem(properties.getProperty("file.encoding", "UTF-8"));
		String delimiterText = properties.getProperty("file.delimiter", ";");
		delimiter.setSelectedItem("\t".equals(delimiterText) ? "Tab" : delimiterText);
		header.setSelected(Boolean.parseBoolean(properties.getProperty("file.header", "true")));
		skip.setValue(Integer.valueOf(properties.getProperty("file.skip", "0")));
		updatePreview();
	}

	private char delimiterChar() {
		String text = String.valueOf(delimiter.getSelectedItem());
		return "Tab".equals(text) || text.isEmpty() ? '\t' : text.charAt(0);
	}

	private List<String[]> readRecords() throws IOException {
		return DelimitedText.read(Path.of(fileName.getText().trim()), Charset.forName(String.valueOf(encoding.getSelectedItem())), delimiterChar(), (Integer) skip.getValue());
	}

	private void updatePreview() {
		preview.setRowCount(0);
		preview.setColumnCount(0);
		if (fileName.getText().isBlank() || !Files.isRegularFile(Path.of(fileName.getText().trim()))) {
			return;
		}
		try {
			List<String[]> records = readRecords();
			List<String> names = headerOf(records);
			preview.setColumnIdentifiers(names.toArray());
			records.stream().skip(header.isSelected() ? 1 : 0).limit(PREVIEW_ROWS).forEach(preview::addRow);
		} catch (IOException | RuntimeException exc) {
			preview.setColumnIdentifiers(new Object[] {"Fehler"});
			preview.addRow(new Object[] {exc.getMessage()});
		}
	}

	/**
	 * Column names from the header line, or "Spalte 1".. for a file without one.
	 */
	private List<String> headerOf(List<String[]> records) {
		int columns = records.stream().mapToInt(record -> record.length).max().orElse(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < columns; i++) {
			String name = header.isSelected() && !records.isEmpty() && i < records.get(0).length ? records.get(0)[i].trim() : "";
			names.add(name.isEmpty() ? "Spalte " + (i + 1) : name);
		}
		return names;
	}

	@Override
	protected boolean leave() {
		Properties properties = getDialog().getProperties();
		String file = fileName.getText().trim();
		if (file.isEmpty() || !Files.isRegularFile(Path.of(file))) {
			JOptionPane.showMessageDialog(this, "Bitte eine vorhandene Datei wählen.", getTitle(), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		try {
			List<String[]> records = readRecords();
			List<String> names = headerOf(records);
			List<String[]> rows = new ArrayList<>(records.subList(header.isSelected() && !records.isEmpty() ? 1 : 0, records.size()));
			rows.replaceAll(row -> Arrays.copyOf(row, names.size()));
			getDialog().setSource(names, rows);
		} catch (IOException | RuntimeException exc) {
			JOptionPane.showMessageDialog(this, "Die Datei kann nicht gelesen werden:\n" + exc.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		properties.setProperty("file.name", file);
		properties.setProperty("file.encoding", String.valueOf(encoding.getSelectedItem()));
		properties.setProperty("file.delimiter", String.valueOf(delimiterChar()));
		properties.setProperty("file.header", String.valueOf(header.isSelected()));
		properties.setProperty("file.skip", String.valueOf(skip.getValue()));
		return true;
	}
}
