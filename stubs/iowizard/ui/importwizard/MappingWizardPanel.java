/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import iowizard.io.DataObjectMetaData;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Assignment page: for each target attribute the source column it takes its value from, and an
 * optional dictionary that translates the values. With multi field assignment there may be
 * several assignment sets.
 */
final class MappingWizardPanel extends AbstractImportWizardPanel {

	private static final long serialVersionUID = 1L;
	private static final String MAPPINGS = "mappings";
	private static final String DICTIONARY = "dictionary";

	private final JTabbedPane tabs = new JTabbedPane();
	private final List<AssignmentModel> models = new ArrayList<>();
	private final JButton addSet = new JButton("Zuordnung hinzufügen");
	private final JButton removeSet = new JButton("Zuordnung entfernen");

	MappingWizardPanel(ImportWizardDialog dialog) {
		super(dialog);
		setLayout(new BorderLayout());
		addSet.addActionListener(e -> {
			addTab(new int[getDialog().getTargetMetaData().getAttributeCount()], new HashMap<>());
			Arrays.fill(models.get(models.size() - 1).assignment, -1);
			tabs.setSelectedIndex(models.size() - 1);
			updateButtons();
		});
		removeSet.addActionListener(e -> {
			int index = tabs.getSelectedIndex();
			if (index >= 0 && models.size() > 1) {
				models.remove(index);
				tabs.remove(index);
				for (int i = 0; i < tabs.getTabCount(); i++) {
					tabs.setTitleAt(i, "Zuordnung " + (i + 1));
				}
				updateButtons();
			}
		});
		JButton chooseDictionary = new JButton("Wörterbuch wählen…");
		chooseDictionary.addActionListener(e -> chooseDictionary());
		JButton removeDictionary = new JButton("Wörterbuch entfernen");
		removeDictionary.addActionListener(e -> selectedRow().ifPresent(row -> {
			currentModel().dictionaries.remove(row);
			currentModel().fireTableRowsUpdated(row, row);
		}));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(chooseDictionary);
		buttons.add(removeDictionary);
		buttons.add(addSet);
		buttons.add(removeSet);
		add(tabs, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	@Override
	public String getTitle() {
		return "Felder zuordnen";
	}

	@Override
	protected void enter() {
		ImportWizardDialog dialog = getDialog();
		models.clear();
		tabs.removeAll();
		List<int[]> sets = loadAssignmentSets(dialog.getProperties(), dialog.getTargetMetaData(), dialog.getSourceHeader().size());
		if (sets.isEmpty()) {
			sets = List.of(matchByName(dialog.getTargetMetaData(), dialog.getSourceHeader()));
		}
		if (!dialog.isMultiFieldAssignmentEnabled()) {
			sets = sets.subList(0, 1);
		}
		for (int set = 0; set < sets.size(); set++) {
			addTab(sets.get(set), loadDictionaries(dialog, set + 1));
		}
		updateButtons();
	}

	private void updateButtons() {
		addSet.setVisible(getDialog().isMultiFieldAssignmentEnabled());
		removeSet.setVisible(getDialog().isMultiFieldAssignmentEnabled());
		removeSet.setEnabled(models.size() > 1);
	}

	private void addTab(int[] assignment, Map<Integer, Dictionary<?, ?>> dictionaries) {
		AssignmentModel model = new AssignmentModel(assignment, dictionaries);
		models.add(model);
		JTable table = new JTable(model);
		List<String> choices = new ArrayList<>();
		choices.add("");
		choices.addAll(getDialog().getSourceHeader());
		table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(choices.toArray(String[]::new))));
		table.setRowHeight(table.getRowHeight() + 4);
		tabs.addTab("Zuordnung " + models.size(), new JScrollPane(table));
	}

	private AssignmentModel currentModel() {
		return models.get(Math.max(0, tabs.getSelectedIndex()));
	}

	private java.util.Optional<Integer> selectedRow() {
		JScrollPane pane = (JScrollPane) tabs.getSelectedComponent();
		int row = pane == null ? -1 : ((JTable) pane.getViewport().getView()).getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, "Bitte zuerst ein Zielfeld wählen.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
		}
		return row < 0 ? java.util.Optional.empty() : java.util.Optional.of(row);
	}

	private void chooseDictionary() {
		selectedRow().ifPresent(row -> {
			Dictionary<?, ?> dictionary = getDialog().showSelectDictionaryDialog(this);
			if (dictionary != null) {
				currentModel().dictionaries.put(row, dictionary);
				currentModel().fireTableRowsUpdated(row, row);
			}
		});
	}

	@Override
	protected boolean leave() {
		// A choice still open in a table cell counts.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			JTable table = (JTable) ((JScrollPane) tabs.getComponentAt(i)).getViewport().getView();
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
		}
		DataObjectMetaData target = getDialog().getTargetMetaData();
		for (int set = 0; set < models.size(); set++) {
			int[] assignment = models.get(set).assignment;
			for (int i = 0; i < assignment.length; i++) {
				if (target.isMandatory(i) && assignment[i] < 0) {
					tabs.setSelectedIndex(set);
					JOptionPane.showMessageDialog(this, "Dem Pflichtfeld \"" + target.getAttributeLabel(i) + "\" ist keine Quellspalte zugeordnet.", getTitle(), JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
		}
		Properties properties = getDialog().getProperties();
		properties.keySet().removeIf(key -> key.toString().matches("(" + MAPPINGS + "|" + DICTIONARY + ")\\d+.*"));
		for (int set = 0; set < models.size(); set++) {
			AssignmentModel model = models.get(set);
			StringJoiner mappings = new StringJoiner(",");
			for (int i = 0; i < model.assignment.length; i++) {
				mappings.add(target.getAttributeName(i) + ":" + model.assignment[i]);
			}
			properties.setProperty(MAPPINGS + (set + 1), mappings.toString());
			for (Map.Entry<Integer, Dictionary<?, ?>> entry : model.dictionaries.entrySet()) {
				properties.setProperty(DICTIONARY + (set + 1) + "." + target.getAttributeName(entry.getKey()), entry.getValue().getID());
			}
		}
		return true;
	}

	/**
	 * The assignment sets "mappings1".. of the properties: per target attribute the source column
	 * index, -1 where none is assigned or the column is not in the source.
	 */
	static List<int[]> loadAssignmentSets(Properties properties, DataObjectMetaData target, int sourceColumns) {
		List<int[]> sets = new ArrayList<>();
		for (int set = 1; properties.getProperty(MAPPINGS + set) != null; set++) {
			int[] assignment = new int[target.getAttributeCount()];
			Arrays.fill(assignment, -1);
			for (String token : properties.getProperty(MAPPINGS + set).split(",")) {
				int colon = token.lastIndexOf(':');
				int attribute = colon < 0 ? -1 : target.indexOf(token.substring(0, colon).trim());
				if (attribute >= 0) {
					int column = Integer.parseInt(token.substring(colon + 1).trim());
					assignment[attribute] = column < sourceColumns ? column : -1;
				}
			}
			sets.add(assignment);
		}
		return sets;
	}

	/**
	 * The dictionaries of an assignment set, by target attribute index, loaded by their ids.
	 */
	static Map<Integer, Dictionary<?, ?>> loadDictionaries(ImportWizardDialog dialog, int set) {
		Map<Integer, Dictionary<?, ?>> dictionaries = new HashMap<>();
		DataObjectMetaData target = dialog.getTargetMetaData();
		for (int i = 0; i < target.getAttributeCount(); i++) {
			String id = dialog.getProperties().getProperty(DICTIONARY + set + "." + target.getAttributeName(i));
			Dictionary<?, ?> dictionary = id == null ? null : dialog.doLoadDictionary(id);
			if (dictionary != null) {
				dictionaries.put(i, dictionary);
			}
		}
		return dictionaries;
	}

	/**
	 * First guess: a source column named like the attribute (name or label, any case).
	 */
	private static int[] matchByName(DataObjectMetaData target, List<String> header) {
		int[] assignment = new int[target.getAttributeCount()];
		for (int i = 0; i < assignment.length; i++) {
			String name = target.getAttributeName(i).toLowerCase(Locale.ROOT);
			String label = String.valueOf(target.getAttributeLabel(i)).trim().toLowerCase(Locale.ROOT);
			assignment[i] = -1;
			for (int column = 0; column < header.size() && assignment[i] == -1; column++) {
				String source = header.get(column).trim().toLowerCase(Locale.ROOT);
				if (source.equals(name) || source.equals(label)) {
					assignment[i] = column;
				}
			}
		}
		return assignment;
	}

	private final class AssignmentModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private static final String[] COLUMNS = {"Zielfeld", "Pflicht", "Quellspalte", "Wörterbuch"};

		private final int[] assignment;
		private final Map<Integer, Dictionary<?, ?>> dictionaries;

		AssignmentModel(int[] assignment, Map<Integer, Dictionary<?, ?>> dictionaries) {
			this.assignment = assignment;
			this.dictionaries = dictionaries;
		}

		@Override
		public int getRowCount() {
			return assignment.length;
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 1 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 2;
		}

		@Override
		public Object getValueAt(int row, int column) {
			DataObjectMetaData target = getDialog().getTargetMetaData();
			return switch (column) {
				case 0 -> target.getAttributeLabel(row) + " (" + target.getAttributeName(row) + ")";
				case 1 -> target.isMandatory(row);
				case 2 -> assignment[row] < 0 ? "" : getDialog().getSourceHeader().get(assignment[row]);
				default -> dictionaries.containsKey(row) ? dictionaries.get(row).getTitle() : "";
			};
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			assignment[row] = getDialog().getSourceHeader().indexOf(String.valueOf(value));
			fireTableCellUpdated(row, column);
		}
	}
}
