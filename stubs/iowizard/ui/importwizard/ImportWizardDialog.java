/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import iowizard.io.DataFormatException;
import iowizard.io.DataObjectMetaData;
import iowizard.io.OutputDataFormat;
import iowizard.io.OutputDataFormatFactory;
import iowizard.io.SimpleDataObject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Import wizard: a start page (by default the profile chooser), the source file page, the field
 * assignment page and the finish page. Finish reads every source row, builds a data object of the
 * target meta data per assignment set and hands it to the output data format; status 1 means the
 * import was committed.
 *
 * The settings live in the properties given to the constructor: "file.name", "file.encoding",
 * "file.delimiter", "file.header", "file.skip", "mappings1".."mappingsN" (each
 * "targetName:sourceColumnIndex,...", -1 for unassigned) and "dictionary{N}.{targetName}" (the id of
 * a dictionary).
 */
public class ImportWizardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Properties properties;
	private final List<AbstractImportWizardPanel> pages = new ArrayList<>();
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final JLabel pageTitle = new JLabel();
	private final JButton back = new JButton("< Zurück");
	private final JButton next = new JButton("Weiter >");
	private final JButton finish = new JButton("Fertigstellen");
	private UnaryOperator<String> propertyResolver = UnaryOperator.identity();
	private Profile defaultProfile = new SimpleProfile();
	private DataObjectMetaData targetMetaData;
	private OutputDataFormatFactory outputDataFormatFactory;
	private boolean multiFieldAssignmentEnabled;
	private int status;
	private int current = -1;
	private List<String> sourceHeader = List.of();
	private List<String[]> sourceRows = List.of();

	public ImportWizardDialog(Window owner, Dialog.ModalityType modalityType, Properties properties, Class<? extends AbstractImportWizardPanel> startPanelClass) {
		super(owner, "Import", modalityType);
		this.properties = properties;
		try {
			pages.add(startPanelClass.getConstructor(ImportWizardDialog.class).newInstance(this));
		} catch (ReflectiveOperationException exc) {
			throw new IllegalArgumentException("Start page can't be created: " + startPanelClass.getName(), exc);
		}
		pages.add(new SourceWizardPanel(this));
		pages.add(new MappingWizardPanel(this));
		pages.add(new FinishWizardPanel(this));
		for (int i = 0; i < pages.size(); i++) {
			cardPanel.add(pages.get(i), String.valueOf(i));
		}

		JButton saveProfile = new JButton("Profil speichern…");
		saveProfile.addActionListener(e -> saveProfile());
		JButton cancel = new JButton("Abbrechen");
		cancel.addActionListener(e -> dispose());
		back.addActionListener(e -> showPage(current - 1));
		next.addActionListener(e -> {
			if (pages.get(current).leave()) {
				showPage(current + 1);
			}
		});
		finish.addActionListener(e -> runImport());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveProfile);
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(cancel);

		pageTitle.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		pageTitle.setFont(pageTitle.getFont().deriveFont(pageTitle.getFont().getSize2D() + 2f));
		getContentPane().add(pageTitle, BorderLayout.NORTH);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(760, 520);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible && current == -1) {
			// The first page is entered only now, after all setters have run.
			showPage(0);
		}
		super.setVisible(visible);
	}

	private void showPage(int index) {
		current = index;
		AbstractImportWizardPanel page = pages.get(index);
		page.enter();
		pageTitle.setText(page.getTitle());
		cards.show(cardPanel, String.valueOf(index));
		back.setEnabled(index > 0);
		next.setEnabled(index < pages.size() - 1);
		finish.setEnabled(index == pages.size() - 1);
	}

	/**
	 * Resolves placeholders in property values (e.g. in the file name).
	 */
	public void setPropertyResolver(UnaryOperator<String> propertyResolver) {
		this.propertyResolver = propertyResolver;
	}

	String resolve(String value) {
		return value == null ? null : propertyResolver.apply(value);
	}

	/**
	 * The profile whose settings the wizard starts with.
	 */
	public void setDefaultProfile(Profile defaultProfile) {
		this.defaultProfile = defaultProfile;
	}

	Profile getDefaultProfile() {
		return defaultProfile;
	}

	public void setTargetMetaData(DataObjectMetaData targetMetaData) {
		this.targetMetaData = targetMetaData;
	}

	DataObjectMetaData getTargetMetaData() {
		return targetMetaData;
	}

	public void setOutputDataFormatFactory(OutputDataFormatFactory outputDataFormatFactory) {
		this.outputDataFormatFactory = outputDataFormatFactory;
	}

	/**
	 * With multi field assignment the user may give several assignment sets; each source row then
	 * gives one data object per set.
	 */
	public void setMultiFieldAssignmentEnabled(boolean multiFieldAssignmentEnabled) {
		this.multiFieldAssignmentEnabled = multiFieldAssignmentEnabled;
	}

	boolean isMultiFieldAssignmentEnabled() {
		return multiFieldAssignmentEnabled;
	}

	/**
	 * 1 once the import has been committed, else 0.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * The settings of this run; the pages read and write them.
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * Format for numbers in the source file.
	 */
	protected NumberFormat getNumberFormat() {
		return NumberFormat.getInstance();
	}

	/**
	 * Format for dates in the source file.
	 */
	protected DateFormat getDateFormat() {
		return DateFormat.getDateTimeInstance();
	}

	/**
	 * Lets the user pick a stored profile; null if none was picked.
	 */
	protected Profile showSelectProfileDialog(Component parentComponent) {
		JOptionPane.showMessageDialog(parentComponent, "Keine gespeicherten Profile vorhanden.");
		return null;
	}

	/**
	 * Stores the profile; false if it was not stored.
	 */
	protected boolean doSaveProfile(Profile profile) {
		return false;
	}

	/**
	 * Lets the user pick a dictionary; null if none was picked.
	 */
	@SuppressWarnings("rawtypes")
	protected Dictionary showSelectDictionaryDialog(Component parentComponent) {
		return null;
	}

	/**
	 * The dictionary with the id, as named in a profile; null if there is none.
	 */
	public Dictionary<?, ?> doLoadDictionary(String id) {
		return null;
	}

	void setSource(List<String> header, List<String[]> rows) {
		this.sourceHeader = header;
		this.sourceRows = rows;
	}

	List<String> getSourceHeader() {
		return sourceHeader;
	}

	List<String[]> getSourceRows() {
		return sourceRows;
	}

	/**
	 * Puts a profile's settings in place of the current ones; the chosen file stays if the profile
	 * names none.
	 */
	void applyProfile(Profile profile) {
		String fileName = properties.getProperty("file.name");
		properties.clear();
		properties.putAll(profile.getProperties());
		if (fileName != null && !properties.containsKey("file.name")) {
			properties.setProperty("file.name", fileName);
		}
	}

	private void saveProfile() {
		if (current >= 0 && !pages.get(current).leave()) {
			return;
		}
		String title = JOptionPane.showInputDialog(this, "Name des Profils:", defaultProfile.getTitle());
		if (title == null || title.isBlank()) {
			return;
		}
		Profile profile = new SimpleProfile();
		profile.setTitle(title.trim());
		profile.setComment(defaultProfile.getComment());
		Properties settings = new Properties();
		settings.putAll(properties);
		profile.setProperties(settings);
		if (doSaveProfile(profile)) {
			defaultProfile = profile;
			JOptionPane.showMessageDialog(this, "Profil \"" + profile.getTitle() + "\" gespeichert.");
		}
	}

	/**
	 * Writes every source row (once per assignment set) to a new output data format, then commits;
	 * on the first failure everything is rolled back.
	 */
	private void runImport() {
		if (!pages.get(current).leave()) {
			return;
		}
		List<int[]> assignmentSets = MappingWizardPanel.loadAssignmentSets(properties, targetMetaData, sourceHeader.size());
		List<Map<Integer, Dictionary<?, ?>>> dictionarySets = new ArrayList<>();
		for (int set = 1; set <= assignmentSets.size(); set++) {
			dictionarySets.add(MappingWizardPanel.loadDictionaries(this, set));
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		int rowNumber = 0;
		int written = 0;
		OutputDataFormat output = null;
		try {
			output = outputDataFormatFactory.makeOutputDataFormat();
			for (String[] row : sourceRows) {
				rowNumber++;
				for (int set = 0; set < assignmentSets.size(); set++) {
					output.write(dataObjectOf(row, assignmentSets.get(set), dictionarySets.get(set)));
					written++;
				}
			}
			output.commit();
			status = 1;
		} catch (IOException | DataFormatException | RuntimeException exc) {
			rollback(output);
			setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(this, "Import abgebrochen bei Zeile " + rowNumber + ":\n" + exc.getMessage()
					+ (exc.getCause() == null ? "" : "\n" + exc.getCause().getMessage()), "Import", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			close(output);
			setCursor(Cursor.getDefaultCursor());
		}
		JOptionPane.showMessageDialog(this, written + " Datensätze aus " + rowNumber + " Zeilen importiert.", "Import", JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}

	private SimpleDataObject dataObjectOf(String[] row, int[] assignment, Map<Integer, Dictionary<?, ?>> dictionaries) {
		SimpleDataObject dob = new SimpleDataObject(targetMetaData);
		for (int i = 0; i < assignment.length; i++) {
			int column = assignment[i];
			if (column >= 0) {
				Object value = column < row.length ? row[column] : null;
				Dictionary<?, ?> dictionary = dictionaries.get(i);
				if (dictionary != null && value != null && dictionary.getMap().containsKey(value)) {
					value = dictionary.getMap().get(value);
				}
				dob.setRawObject(i, parse(value, targetMetaData.getAttributeClass(i)));
			}
		}
		return dob;
	}

	/**
	 * Reads the text of a number or date attribute with the wizard's formats; text that does not
	 * fit is left for the attribute's transformer.
	 */
	private Object parse(Object value, Class<?> type) {
		if (!(value instanceof String text) || text.isBlank() || type == null) {
			return value;
		}
		ParsePosition position = new ParsePosition(0);
		Object parsed = null;
		if (Number.class.isAssignableFrom(type)) {
			parsed = getNumberFormat().parse(text.trim(), position);
		} else if (Date.class.isAssignableFrom(type)) {
			parsed = getDateFormat().parse(text.trim(), position);
		}
		return parsed != null && position.getIndex() == text.trim().length() ? parsed : value;
	}

	private static void rollback(OutputDataFormat output) {
		if (output != null) {
			try {
				output.rollback();
			} catch (DataFormatException | RuntimeException exc) {
				// The failure that led here is reported to the user; the target's own close follows.
			}
		}
	}

	private void close(OutputDataFormat output) {
		if (output != null) {
			try {
				output.close();
			} catch (DataFormatException | RuntimeException exc) {
				JOptionPane.showMessageDialog(this, "Fehler beim Abschließen des Imports:\n" + exc.getMessage(), "Import", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
