/*
 * Fills the AcroForm fields of a PDF template from one row of a ViewModel, and reads a filled form
 * back into that row, with PdfFormConfiguration mapping PDF field names to column names and
 * deciding which columns are exported, imported or locked. Field names carry two encodings: a '#'
 * splits a checkbox group name from its bit value, and "-REP-" marks a repeated field whose part
 * before the marker names the column. Export runs maskToPdf over every form field. Import runs
 * createAllXcnfFieldsMap, which turns checked checkbox bits into one summed number per column,
 * then writeInModel, which writes nothing unless the configuration confirms the key columns match.
 */
package xcnf.core.util;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openpdf.text.pdf.AcroFields;
import org.openpdf.text.pdf.PdfFormField;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.PdfStamper;

import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Hilfsmethoden zum Befüllen von PDF-Formularen.
 *
 */
public final class OpenPdfUtils {

    /** Checkbox im PDF ist nicht Angekreuzt */
    private static final String UNCHECKED_CHECKBOX = "Off";

    /** Checkbox im PDF, die Angekreuzt ist */
    private static final String CHECKED_CHECKBOX = "Yes";

    /**
     * Trennt im Namen eines Checkbox-Feldes den Feldnamen vom Wert der Checkbox (Bsp: "CB#4" = Feld "CB" mit Wert 4).
     */
    private static final char CHECKBOX_NAME_VALUE_SEPERATOR = '#';

    /** Bezeichner für Formularfelder, die öfter auftauchen (Name wird durch lfd. Nummer erweitert) */
    private static final String REPEATED_NAME_SEPERATOR = "-REP-";

    private OpenPdfUtils() {
    }

    /**
     * Öffnet die angegebene Vorlage und speichert das leere Formular in einer temporären Datei mit dem angegebenen Namen als Präfix.
     * Anschließend wird das Dokument geöffnet.
     */
    public static void printEmtpyPdf(final String name, final URL pdfVorlage) throws IOException {
        // The temporary file is left on disk after the method returns, because the desktop
        // application opens it afterwards.
        final File file = File.createTempFile(name, ".pdf");
        try (final PdfReader reader = new PdfReader(pdfVorlage);
                final OutputStream outStream = new BufferedOutputStream(Files.newOutputStream(file.toPath()));) {
            final PdfStamper stamper = new PdfStamper(reader, outStream);
            // Closing the stamper writes the unchanged form into outStream; it must happen inside
            // the try block, before the stream itself is closed.
            stamper.close();
        }
        Desktop.getDesktop().open(file);
    }

    /**
     * Öffnet die angegebene Vorlage und speichert das ausgefüllte Formular unter dem angegebenen Ziel.<br>
     *
     * @param model
     *            Quelle der Daten.
     * @param row
     *            Welche Zeile des ViewModels wird exportiert?
     * @param openPdfConfig
     *            Konfiguration, ob editierbare Felder ReadOnly ausgeben sollen, und wenn ja, ob bestimmte Felder immer
     *            editierbar/nicht-editierbar sind.
     * @param pdfVorlage
     *            leeres Formular, das als Vorlage dient
     * @param pdfDest
     *            Wo soll das Ergebnis des Exports abgelegt werden? (z.B. Platz auf der Festplatte)
     */
    public static void maskToPdf(final ViewModel model, final int row, final PdfFormConfiguration openPdfConfig, final URL pdfVorlage,
            final File pdfDest) throws IOException {
        try (final PdfReader reader = new PdfReader(pdfVorlage);
                final OutputStream outStream = new BufferedOutputStream(Files.newOutputStream(pdfDest.toPath()));) {
            final PdfStamper stamper = new PdfStamper(reader, outStream);
            final AcroFields form = stamper.getAcroFields();
            final Map<String, AcroFields.Item> allFields = form.getAllFields();
            for (String fieldKey : allFields.keySet()) {
                String fieldValue = "";
                String pdfFieldName = fieldKey;
                // For "CB#4", pdfFieldName becomes "CB" and fieldValue "4"; non-checkbox fields
                // keep the full key and an empty fieldValue.
                if (fieldKey.indexOf(CHECKBOX_NAME_VALUE_SEPERATOR) >= 0) {
                    String[] checkFieldArray = StringUtils.split(fieldKey, CHECKBOX_NAME_VALUE_SEPERATOR);
                    pdfFieldName = checkFieldArray[0];
                    fieldValue = checkFieldArray[1];
                }

                final String fieldName ;
                // The repeat marker is searched in the full key, so "NAME-REP-2" and "CB-REP-1#4"
                // yield the column names "NAME" and "CB".
                if (fieldKey.indexOf(REPEATED_NAME_SEPERATOR) >= 0) {
                    String[] repeatedFieldArray = StringUtils.splitByWholeSeparator(fieldKey, REPEATED_NAME_SEPERATOR);
                    fieldName = repeatedFieldArray[0];
                } else {
                    fieldName = pdfFieldName;
                }

                // NOTE: In PDF können bestimmte xcnf-spaltenwerte immer editierbar bzw. nicht-editierbar sein (alle anderen sind readonly)
                openPdfConfig.getPdfReadOnlyColumn()
                    .ifPresent(columnName -> ViewModels.getOptionalValueAt(model, row, columnName, Boolean.class)
                    .filter(Boolean::booleanValue)
                    .ifPresent(unused -> form.setFieldProperty(fieldKey, "setfflags", PdfFormField.FF_READ_ONLY, null)));

                // Feld soll mit der aktuellen Conf nicht exportiert werden
                String xcnfFieldName = openPdfConfig.getXcnfFieldName(fieldName.toUpperCase());
                if(!openPdfConfig.isColumnExportable(model, row, xcnfFieldName)) {
                    continue;
                }

                // Wert aus der Wertemaske (immer der selbe!)
                final Object maskValue = ViewModels.getValueAtQuietly(model, row, xcnfFieldName);

                // Belegung abhängig vom Feldtyp
                switch (form.getFieldType(fieldKey)) {
                    // The checkbox gets the name without the "#value" suffix; setPdfCheckBox
                    // appends the suffix again itself for integer masks.
                    case AcroFields.FIELD_TYPE_CHECKBOX -> {
                        setPdfCheckBox(form, pdfFieldName, fieldValue, maskValue, openPdfConfig.getCheckboxExportValue());
                    }
                    case AcroFields.FIELD_TYPE_RADIOBUTTON -> {
                        if (maskValue != null) {
                            form.setField(pdfFieldName, maskValue.toString());
                        }
                    }
                    // Text fields go through the column's renderer, so the PDF shows the same
                    // formatting as the column, and a null value is rendered as well.
                    case AcroFields.FIELD_TYPE_TEXT -> {
                        String stringValue = ViewModels.findColumnDesc(model, xcnfFieldName).getRenderedValue(model, row, maskValue);
                        form.setField(pdfFieldName, stringValue);
                    }
                    case AcroFields.FIELD_TYPE_COMBO -> {
                        if (maskValue != null) {
                            form.setField(pdfFieldName, maskValue.toString());
                        }
                    }
                    default -> {
                    }
                }
            }
            stamper.close();
        }
    }

    private static void setPdfCheckBox(final AcroFields form, final String fieldName, final String fieldValue, final Object maskValue,
        final String checkboxExportValue) throws IOException {

        // An Integer is a bitmask tested against the field's bit: mask 5 (binary 101) checks
        // "CB#4" because 5 & 4 = 4, and mask 2 leaves it alone. Unmatched bits are never written
        // as "Off", so the template state stays.
        if (maskValue instanceof final Integer intMaskValue) {
            int valueMask = intMaskValue;
            int valuePdf = Integer.parseInt(fieldValue);
            if ((valueMask & valuePdf) != 0) {
                form.setField(fieldName + CHECKBOX_NAME_VALUE_SEPERATOR + valuePdf, checkboxExportValue);
            }
        } else if (maskValue instanceof final Boolean boolMaskValue) {
            // Boolean and String values set the group name directly, using the configured export
            // value for checked and "Off" otherwise.
            String checkboxValue = boolMaskValue.booleanValue() ? checkboxExportValue : UNCHECKED_CHECKBOX;
            form.setField(fieldName, checkboxValue);
        } else if (maskValue instanceof String) {
            String checkValue = maskValue.equals(checkboxExportValue) ? checkboxExportValue : UNCHECKED_CHECKBOX;
            form.setField(fieldName, checkValue);
        }
    }

    public static Map<String, String> createAllXcnfFieldsMap(final PdfFormConfiguration openPdfConfig, final String pdfFilePath) throws IOException {
        // The reader is closed once the map has been built, so the map holds only copied strings.
        try (PdfReader reader = new PdfReader(pdfFilePath)) {
            return createAllXcnfFieldsMap(openPdfConfig, reader);
        }
    }

    /** Ließt ein ausgefülltes PDF ein und gibt eine Maske zurück, in der die Eingaben des PDFs erhalten sind. */
    private static Map<String, String> createAllXcnfFieldsMap(final PdfFormConfiguration openPdfConfig, final PdfReader reader) {
        final Map<String, String> allXcnfFields = new HashMap<>();
        final AcroFields form = reader.getAcroFields();
        final Map<String, AcroFields.Item> allFields = form.getAllFields();

        for (String fieldKey : allFields.keySet()) {
            // Checkbox fields count only when their value is exactly "Yes"; unchecked bits add
            // nothing to the sum.
            String fieldValue = form.getField(fieldKey);
            String pdfFieldName = fieldKey;
            boolean isCheckbox = fieldKey.indexOf(CHECKBOX_NAME_VALUE_SEPERATOR) >= 0;

            if (isCheckbox) {
                if (!CHECKED_CHECKBOX.equals(fieldValue)) {
                    continue;
                }

                String[] checkFieldArray = StringUtils.split(fieldKey, CHECKBOX_NAME_VALUE_SEPERATOR);
                pdfFieldName = checkFieldArray[0];
                fieldValue = checkFieldArray[1];
            }

            // When the map already holds a key equal to the stripped name, the repeated field is
            // skipped, so the first copy met wins.
            if (pdfFieldName.indexOf(REPEATED_NAME_SEPERATOR) >= 0) {
                String[] repeatedFieldArray = StringUtils.splitByWholeSeparator(pdfFieldName, REPEATED_NAME_SEPERATOR);
                pdfFieldName = repeatedFieldArray[0];
                if(allXcnfFields.containsKey(pdfFieldName)) {
                    continue;
                }
            }

            // Import upper-cases after the configured mapping, while export upper-cases before it.
            String xcnfFieldName = openPdfConfig.getXcnfFieldName(pdfFieldName).toUpperCase();

            // xcnf-Spaltennamen sind IMMER GROSSGESCHRIEBEN
            if (isCheckbox) {
                // Checked bits of one group are summed: "CB#1" then "CB#4" store "1" and then
                // merge into "5", which export turns back into the same two checked boxes.
                allXcnfFields.merge(xcnfFieldName, fieldValue,
                    (oldValue, value) -> Integer.toString(sumOfStringValues(oldValue, value)));
            } else {
                allXcnfFields.put(xcnfFieldName, fieldValue);
            }
        }
        return allXcnfFields;
    }

    /**
     * Each string must be a decimal integer, or parseInt throws NumberFormatException.
     */
    private static int sumOfStringValues(final String... values) {
        return Arrays.stream(values)
            .mapToInt(Integer::parseInt)
            .sum();
    }

    @SuppressWarnings("deprecation")
    public static void writeInModel(final ViewModel model, final int row, final PdfFormConfiguration openPdfConfig,
        final Map<String, String> allXcnfFields,
        final ProgressTracker tracker) throws IOException {
        // The key check runs before any write, so on a mismatch the row is left untouched, the
        // tracker records the abort and an IOException ends the import.
        if (!openPdfConfig.allKeysMatched(model, row, allXcnfFields, tracker)) {
            tracker.issue("Einlesen abgebrochen");
            throw new IOException("Schlüssel stimmen nicht überein. Einlesen wurde abgebrochen.");
        }
        tracker.info("Schlüssel stimmen überein");

        for (var entry : allXcnfFields.entrySet()) {
            String xcnfFieldName = entry.getKey().toUpperCase();
            String fieldValue = entry.getValue();

            // Nicht importierbare Spalten überspringen
            if (!PdfFormConfiguration.isColumnImportable(model, xcnfFieldName)) {
                continue;
            }

            // An empty PDF field is turned into null, so a blank field clears the column instead
            // of storing "".
            if (fieldValue.isEmpty()) {
                fieldValue = null;
            }

            AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(model, xcnfFieldName);
            Object mappedValue = openPdfConfig.mapColumnForImport(xcnfFieldName, columnDesc, fieldValue);
            // The raw string passes first through the configuration's import mapping and then
            // through the column's loadInitialValue before it is stored in the row.
            ViewModels.setValueAt(model, ViewModels.findColumnDesc(model, xcnfFieldName).loadInitialValue(mappedValue), row, xcnfFieldName);
        }
    }
}
