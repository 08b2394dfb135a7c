package xcnf.core.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * How the fields of a PDF form relate to the columns of a view: the form fields are named like
 * the columns; the key columns must match before a filled form is read back; an optional boolean
 * column tells whether the exported form is read-only.
 */
public class PdfFormConfiguration {

	private final String pdfReadOnlyColumn;
	private final String checkboxExportValue;
	private final List<String> keyColumns;

	/**
	 * @param pdfReadOnlyColumn   the boolean column that makes the exported form read-only, or null
	 * @param checkboxExportValue the value of a ticked check box, e.g. "Yes" or "On"
	 * @param keyColumns          the columns that identify the row a form belongs to
	 */
	public PdfFormConfiguration(String pdfReadOnlyColumn, String checkboxExportValue, String... keyColumns) {
		this.pdfReadOnlyColumn = pdfReadOnlyColumn;
		this.checkboxExportValue = checkboxExportValue;
		// List.of copies the array, rejects a null array or a null column name with
		// NullPointerException and cannot be changed.
		this.keyColumns = List.of(keyColumns);
	}

	public Optional<String> getPdfReadOnlyColumn() {
		// Null becomes an empty Optional: then no column makes the exported form read-only.
		return Optional.ofNullable(pdfReadOnlyColumn);
	}

	public String getCheckboxExportValue() {
		return checkboxExportValue;
	}

	/** The column of a form field; a subclass maps names that differ. */
	public String getXcnfFieldName(String pdfFieldName) {
		return pdfFieldName;
	}

	/** Whether the column is written into the form: it must exist in the view. */
	public boolean isColumnExportable(ViewModel model, int row, String columnName) {
		// findColumn gives -1 for an unknown name. The row is not used here, but an override may
		// use it.
		return model.findColumn(columnName) >= 0;
	}

	/** Whether a form field is read into the column: it must exist in the view. */
	public static boolean isColumnImportable(ViewModel model, String columnName) {
		// Static, so unlike the export check no subclass can change it.
		return model.findColumn(columnName) >= 0;
	}

	/** The value for the column from the text of the form field; a subclass converts codes. */
	public Object mapColumnForImport(String columnName, AbstractColumnDesc columnDesc, String fieldValue) {
		return fieldValue;
	}

	/**
	 * Whether the form belongs to the row: each key column has the value of its form field. Every
	 * mismatch is reported to the tracker.
	 */
	public boolean allKeysMatched(ViewModel model, int row, Map<String, String> formFields, ProgressTracker tracker) {
		// All key columns are checked without stopping at the first mismatch, so each mismatch is
		// reported. With no key columns the result is true.
		boolean matched = true;
		for (String keyColumn : keyColumns) {
			Object value = ViewModels.getValueAt(model, row, keyColumn);
			// Values are compared as text: key 7 matches the field "7" but not "07".
			String expected = value == null ? null : value.toString();
			// An empty field counts as missing and so matches a null key value.
			String found = com.google.common.base.Strings.emptyToNull(formFields.get(keyColumn));
			if (!Objects.equals(expected, found)) {
				tracker.info("Schlüssel " + keyColumn + ": Formular " + found + ", Datensatz " + expected);
				matched = false;
			}
		}
		return matched;
	}
}
