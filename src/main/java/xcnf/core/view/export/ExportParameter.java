/*
 * Keeps an export parameter profile for one view as XML in the xcnf_parameter table, keyed by
 * profile number, view name, the context "exp" and profile name, and spread over four text
 * columns. loadParameter fills myViewModel from a given XML string or from the database,
 * openDialog lets the user edit that model, and storeToDB writes it back or, with switchProfile
 * and no ownership, copies changed settings into a newly named profile. Every write and comparison
 * goes through storeViewModel, which turns the model's single row into XML with the three layout
 * fields zeroed and collects those layout fields into a separate short string. The XML, layout
 * string, model, existence flag and profile number and name are instance state shared by these
 * methods, so the comparing methods save and restore them around each database reload.
 */
package xcnf.core.view.export;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.view.dialog.XViewDialog;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.XTabbedPane;

/**
 * Export-Parameter. Werden in der Tabelle xcnf_parameter abgelegt.
 *
 ************************************************************************************************/
public final class ExportParameter {

        /**
         * Value of the context column for every row this class reads, writes or counts.
         */
        public static final String EXPORT_CONTEXT = "exp";
        // zulässige Anzahl der Felder in der DB
        static final int NB_CHUNKS = 4;
        /**
         * Largest number of characters stored in one column, so one profile holds at most 4 * 4000
         * = 16000 characters of XML.
         */
        private static final int MAX_CHARS = 4000;
        private final String myViewName;
        private final ViewContext context;
        private String myProfileName;
        /**
         * XML form of the profile; null means no stored or supplied data, which loadViewModel
         * turns into a fresh model with one empty row.
         */
        private String myXmlString;
        /**
         * Table width, height and divider location as <w>..</w><h>..</h><d>..</d>, built by
         * storeViewModel and returned by storeToDB.
         */
        private String myLayoutString;
        private ViewModel myViewModel;
        private ViewPanel myViewPanel;
        /**
         * True when the current model was built without XML.
         */
        private boolean empty;
        /**
         * True once a matching row was read from or written to the table; storeToDB chooses update
         * over insert on it.
         */
        private boolean exist;
        /**
         * Set to the context's layout profile number on construction and again when storeToDB
         * copies the profile; setProfileNr overrides it.
         */
        private Integer myProfileNr;

        public ExportParameter(final String viewName, final ViewContext context) {
                this.context = context;
                myViewName = viewName;
                myProfileNr = ViewContexts.getLayoutProfileNrFor(context);
        }

        public void setProfileNr(final int profileNr) {
                myProfileNr = profileNr;
        }

        public int getProfileNr() {
                return myProfileNr;
        }

        public String getProfileName() {
                return myProfileName;
        }

        /**
         * Returns null only when no XML was found or given and last is false, so the caller can go
         * on to further profiles; with last true a missing profile still yields a default model
         * with one empty row. A non-null xmlString skips the database and leaves exist unchanged.
         */
        public ViewModel loadParameter(final String name, final ViewModel viewModel, final String xmlString,
                        final boolean last)
                        throws IOException, UserErrorException {
                myProfileName = name;
                myViewModel = viewModel;
                if (xmlString == null)
                        loadFromDB();
                else
                        myXmlString = xmlString;
                /*
                 * wenn 1.) für das Profil keine xml-Daten da sind und
				 * 2.) es sich noch nicht um das letzte der zu ladenden Profile handelt so wird
				 * null zurückgegeben (wir warten auf weitere Profile)
                 */
                if (myXmlString == null && !last)
                        return null;
                loadViewModel();
                return myViewModel;
        }

        /**
         * Reads the first matching row and joins its four columns into myXmlString; exist records
         * whether a non-empty result came back, so a row whose columns are all empty counts as
         * absent.
         */
        private void loadFromDB() {
                final var query = "select value,value2,value3,value4"
                                + " from xcnf_parameter where profile_nr=? and view_name=? and context=? and name=?";
                final Object[] queryArgs = {
                                myProfileNr,
                                myViewName,
                                EXPORT_CONTEXT,
                                myProfileName
                };
                final var jdbcTemplate = new JdbcTemplate(context.getDataSource());
                myXmlString = jdbcTemplate.query(query, new ExportParameterResultSetExtractor(), queryArgs);
                exist = myXmlString != null;
        }

        /**
         * Replaces myViewModel. Without XML it builds a new model from the XCNF_EXP_PARAMETER
         * description with one inserted, confirmed row; with XML it imports into the current model
         * after deleting that model's row 0 if it has rows. The rest of the class reads and writes
         * row 0 only.
         */
        private void loadViewModel() throws IOException, UserErrorException {
                ViewModel model;
                if (myXmlString == null) {
                        final var imp = new XcnfXmlImport(null);
                        empty = true;
                        model = imp.makeModel("XCNF_EXP_PARAMETER", context);
                        model.insertRow();
                        model.confirm();
                } else {
                        empty = false;
                        try (final var reader = new StringReader(myXmlString)) {
                                final var imp = new XcnfXmlImport(reader);
                                if (myViewModel != null && myViewModel.getRowCount() > 0)
                                        myViewModel.deleteRow(0);
                                model = imp.importXml(myViewModel, context);
                                model.confirm();
                        }
                }
                myViewModel = model;
        }

        private void storeViewModel() throws IOException {
                if (myViewModel == null)
                        return;
                // The three layout fields are saved and zeroed so the exported XML does not depend
                // on sizes; two profiles that differ only in layout then give equal XML, which the
                // comparisons in switchProfile and storeToDB rely on.
                final Integer dividerLocation = ViewModels.getValueAt(myViewModel, 0, "DIVIDER_LOCATION", Integer.class);
                final Integer tableWidth = ViewModels.getValueAt(myViewModel, 0, "TABLE_WIDTH", Integer.class);
                final Integer tableHeight = ViewModels.getValueAt(myViewModel, 0, "TABLE_HEIGHT", Integer.class);
                ViewModels.setValueAt(myViewModel, 0, 0, "DIVIDER_LOCATION");
                ViewModels.setValueAt(myViewModel, 0, 0, "TABLE_WIDTH");
                ViewModels.setValueAt(myViewModel, 0, 0, "TABLE_HEIGHT");
                final var emw = new ExportModelWrapper(myViewModel);
                try (final var exportWriter = new StringWriter()) {
                        final var exp = new XcnfXmlExport(exportWriter,
                                        ProgressTracker.idle(),
                                        myViewModel.getViewDesc().getViewName());
                        exp.setParameter(true, false, false, false, false);
                        exp.setModel(emw);
                        // eigentlichen Export aufrufen
                        exp.export();
                        myXmlString = exportWriter.toString();
                }
                // The real values go back before the layout string is built, so that string
                // carries them rather than zeros.
                ViewModels.setValueAt(myViewModel, dividerLocation, 0, "DIVIDER_LOCATION");
                ViewModels.setValueAt(myViewModel, tableWidth, 0, "TABLE_WIDTH");
                ViewModels.setValueAt(myViewModel, tableHeight, 0, "TABLE_HEIGHT");

                try (final var writer = new StringWriter();
                                final var xmlWriter = new XmlOutWriter(writer)) {
                        // Puts the wrapper's cursor on row 0 so getValueAt reads the restored
                        // layout values.
                        emw.rewind(ProgressTracker.idle());
                        xmlWriter.putSTag("w");
                        xmlWriter.putContents(emw.getValueAt(emw.findColumn("TABLE_WIDTH")));
                        xmlWriter.putETag("w");
                        xmlWriter.putSTag("h");
                        xmlWriter.putContents(emw.getValueAt(emw.findColumn("TABLE_HEIGHT")));
                        xmlWriter.putETag("h");
                        xmlWriter.putSTag("d");
                        xmlWriter.putContents(emw.getValueAt(emw.findColumn("DIVIDER_LOCATION")));
                        xmlWriter.putETag("d");
                        myLayoutString = writer.toString();
                }
                // Line breaks become spaces and each pair of spaces is then removed, so writer
                // indentation vanishes and the string stays on one line; for example a newline
                // followed by three indent spaces becomes four spaces and then nothing.
                myLayoutString = myLayoutString.replace('\n', ' ');
                myLayoutString = myLayoutString.replace('\r', ' ');
                myLayoutString = myLayoutString.replace("  ", "");
        }

        /**
         * Does nothing before a model is loaded. A cached panel is reused only while it still
         * shows the current model, and a non-null panel returned by the dialog is kept for the
         * next call.
         */
        void openDialog(final Window owner,
                        @SuppressWarnings("hiding") final ExportDialog.GenericExportType exportType) {
                if (myViewModel == null)
                        return;
                if (myViewPanel != null && myViewPanel.getViewModel() != myViewModel)
                        myViewPanel = null;
                final XViewDialog.PanelModifier panelModifier = panel -> {
                        final XTabbedPane xtp = panel.getHorizontalTabbedPane();
                        if (xtp.getTabbedPane().isPresent()) {
                                final var tabbedPane = xtp.getTabbedPane().get();
                                // Selects the second tab for CSV, XLSX and GIS_TERM and the first
                                // for TXT; the switch expression has no default, so a new export
                                // type will not compile until it is listed here.
                                final int selectedIndex = switch (exportType) {
                                case CSV, XLSX, GIS_TERM -> 1;
                                case TXT -> 0;
                                };
                                tabbedPane.setSelectedIndex(selectedIndex);
                        }
                        xtp.fill(MaskPane.FillReason.LOAD_PANE);
                };
                final var viewPanel = XViewDialogs.openDialog(
                                new XViewDialogs.XViewDialogBaseConfig(context, owner, owner, "XCNF_EXP_PARAMETER"),
                                myViewPanel,
                                myViewModel,
                                panelModifier);
                if (viewPanel != null)
                        myViewPanel = viewPanel;
        }

        /**
         * Returns true when the user agrees to save under a new own profile because the edited
         * settings differ from the row now stored. It records the edited XML and layout string,
         * reloads and re-exports the stored profile for comparison, and in the finally block
         * restores the edited XML, layout string and model with its layout values whatever
         * happens. Returns false without a model, when the XML is unchanged, or when the user
         * cancels.
         */
        public boolean switchProfile(final Component comp)
                        throws IOException, UserErrorException, NumberFormatException, SQLException {
                // zum Vergleich mit der geänderten-DB Version die aktuellen Änderungen in myViewModel speichern
                if (myViewModel == null)
                        return false;
                // Layout values are kept here and written back at the end; after zeroing, the
                // captured XML and layout string both hold zeros for them.
                final Integer dividerLocation = ViewModels.getValueAt(myViewModel, 0, "DIVIDER_LOCATION", Integer.class);
                final Integer tableWidth = ViewModels.getValueAt(myViewModel, 0, "TABLE_WIDTH", Integer.class);
                final Integer tableHeight = ViewModels.getValueAt(myViewModel, 0, "TABLE_HEIGHT", Integer.class);
                ViewModels.setValueAt(myViewModel, 0, 0, "DIVIDER_LOCATION");
                ViewModels.setValueAt(myViewModel, 0, 0, "TABLE_WIDTH");
                ViewModels.setValueAt(myViewModel, 0, 0, "TABLE_HEIGHT");
                storeViewModel();
                // Parameter-DB-Satz erneut lesen um Änderungen an anderer Stelle zu berücksichtigen
                boolean result = false;
                final var updatedXmlString = myXmlString;
                final var updatedLayoutString = myLayoutString;
                try {
                        loadFromDB();
                        loadViewModel();
                        storeViewModel();
                        if (!updatedXmlString.equals(myXmlString)) {
                                // The proposed name is the first free variant of the current name
                                // under the context's layout profile number, for example 'Std1' if
                                // 'Std' is taken.
                                final Integer layoutNr = ViewContexts.getLayoutProfileNrFor(context);
                                final String profileName =
                                                getNewProfileName(context,
                                                                layoutNr,
                                                                myViewName,
                                                                EXPORT_CONTEXT,
                                                                myProfileName);
                                final String msg =
                                                "<html>Aktuell ist ein Fremdprofil eingestellt,"
                                                                + " so dass Sie die Änderungen nicht abspeichern"
                                                                + " können!<br>"
                                                                + "Änderungen unter Ihrem eigenen Profil '" + profileName
                                                                + "' speichern?</html>";
                                final int answer = JOptionPane.showConfirmDialog(comp,
                                                msg, "Profil speichern",
                                                JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.QUESTION_MESSAGE);
                                result = answer == JOptionPane.OK_OPTION;
                        }
                } finally {
                        // ursprünglichen Layout-String wiederherstellen
                        myLayoutString = updatedLayoutString;
                        myXmlString = updatedXmlString;
                        // ursprüngliches ViewModel mit allen Änderungen wieder neu laden
                        loadViewModel();
                        ViewModels.setValueAt(myViewModel, dividerLocation, 0, "DIVIDER_LOCATION");
                        ViewModels.setValueAt(myViewModel, tableWidth, 0, "TABLE_WIDTH");
                        ViewModels.setValueAt(myViewModel, tableHeight, 0, "TABLE_HEIGHT");
                }
                return result;
        }

        /**
         * Writes the profile and returns the layout string. As owner it updates the existing row
         * or inserts a new one, four chunks at a time. Otherwise, with switchProfile set, it
         * reloads the stored row and, only when the edited settings differ, inserts them as a copy
         * under a free name in the context's layout profile and makes that copy the current
         * profile. With neither flag it only refreshes the XML and layout strings.
         */
        public String storeToDB(final boolean owner, final boolean switchProfile)
                        throws SQLException, IOException, UserErrorException {
                if (myViewModel != null)
                        storeViewModel();
                if (owner) {
                        // splitString rejects XML longer than 16000 characters with
                        // IllegalArgumentException before any SQL runs.
                        String[] splittedValue = splitString(myXmlString);
                        final String cmd = exist
                                        ? "update xcnf_parameter set value=?,value2=?,value3=?,value4=?"
                                                        + " where profile_nr=? and view_name=? and context=?"
                                                        + " and name=?"
                                        : "insert into xcnf_parameter(value,value2,value3,value4"
                                                        + ",profile_nr,view_name,context,name)values(?,?,?,?,?,?,?,?)";
                        SqlExecutor.executeCmd(context, cmd, splittedValue[0], splittedValue[1], splittedValue[2],
                                        splittedValue[3], myProfileNr, myViewName, EXPORT_CONTEXT, myProfileName);
                        // Later owner writes update this row instead of inserting again.
                        exist = true;
                } else if (switchProfile) {
                        // zum Vergleich mit der geänderten-DB Version die aktuellen Änderungen in myViewModel speichern
                        final var updatedXmlString = myXmlString;
                        final var updatedLayoutString = myLayoutString;
                        final boolean hadModel = myViewModel != null;
                        final Integer dividerLocation = hadModel
                                        ? ViewModels.getValueAt(myViewModel, 0, "DIVIDER_LOCATION", Integer.class) : null;
                        final Integer tableWidth = hadModel
                                        ? ViewModels.getValueAt(myViewModel, 0, "TABLE_WIDTH", Integer.class) : null;
                        final Integer tableHeight = hadModel
                                        ? ViewModels.getValueAt(myViewModel, 0, "TABLE_HEIGHT", Integer.class) : null;
                        // Parameter-DB-Satz erneut lesen um Änderungen an anderer Stelle zu berücksichtigen
                        loadFromDB();
                        loadViewModel();
                        storeViewModel();
                        // ursprünglichen Layout-String wiederherstellen
                        myLayoutString = updatedLayoutString;
                        if (!updatedXmlString.equals(myXmlString)) {
                                // The edited XML is re-imported so the model and the inserted row
                                // hold the user's settings rather than the reloaded ones.
                                myXmlString = updatedXmlString;
                                loadViewModel();
                                final Integer layoutNr = ViewContexts.getLayoutProfileNrFor(context);
                                final String[] splittedValue = splitString(myXmlString);
                                final String cmd = "insert into xcnf_parameter(value,value2,value3,value4"
                                                + ",profile_nr,view_name,context,name)values(?,?,?,?,?,?,?,?)";
                                final String profileName =
                                                getNewProfileName(context,
                                                                layoutNr,
                                                                myViewName,
                                                                EXPORT_CONTEXT,
                                                                myProfileName);
                                SqlExecutor.executeCmd(context,
                                                cmd,
                                                splittedValue[0],
                                                splittedValue[1],
                                                splittedValue[2],
                                                splittedValue[3],
                                                layoutNr,
                                                myViewName,
                                                EXPORT_CONTEXT,
                                                profileName);
                                exist = true;
                                // The object now points at the copy, so a later owner write
                                // updates that copy.
                                myProfileNr = layoutNr;
                                myProfileName = profileName;
                        }
                        // Puts back the layout values read before the reload, since the model now
                        // holds the values from the reloaded or re-imported XML.
                        if (hadModel) {
                                ViewModels.setValueAt(myViewModel, dividerLocation, 0, "DIVIDER_LOCATION");
                                ViewModels.setValueAt(myViewModel, tableWidth, 0, "TABLE_WIDTH");
                                ViewModels.setValueAt(myViewModel, tableHeight, 0, "TABLE_HEIGHT");
                        }
                }
                return myLayoutString;
        }

        /**
         * Counts rows for each candidate name until one is free: first the name itself, then the
         * name with 1, 2, 3 appended. For 'Std' with 'Std' and 'Std1' taken, the loop checks
         * 'Std', 'Std1', then 'Std2' and returns 'Std2'.
         */
        private static String getNewProfileName(final ViewContext ctx,
                        final Integer layoutNr,
                        final String viewName,
                        final String context,
                        final String profileName) throws SQLException {
                final String sql = "select count(*) from"
                                + " xcnf_parameter where profile_nr=?"
                                + " and view_name=? and context=? and name=?";
                int count = 1;
                String name = null;
                for (;;) {
                        // count is read before its increment, so the first suffix is 1.
                        name = name == null ? profileName : profileName + (count++);
                        if (SqlExecutor.selectSingleValue(ctx, sql, Integer.class, layoutNr, viewName, context, name) == 0)
                                break;
                }
                return name;
        }

        /**
         * Cuts the value into 4000-character pieces and returns exactly four entries, padding
         * missing ones with null so each maps to one column. A 9000-character string gives pieces
         * of 4000, 4000 and 1000 characters plus null; a null value or one over 16000 characters
         * fails the precondition.
         */
        static String[] splitString(final String value) {
                Preconditions.checkArgument(value != null && value.length() <= MAX_CHARS * NB_CHUNKS);
                String[] splittedValue =
                                Iterables.toArray(Splitter.fixedLength(MAX_CHARS).omitEmptyStrings().split(value), String.class);
                if (splittedValue.length != NB_CHUNKS)
                        splittedValue = Arrays.copyOfRange(splittedValue, 0, NB_CHUNKS);
                return splittedValue;
        }

        public final boolean isEmpty() {
                return empty;
        }

        public final boolean isPresent() {
                return exist;
        }

        /**
         * Joins value to value4 of the first row in column order, stopping at the first column
         * that is null or holds the text null, so columns after a gap are ignored; with value and
         * value2 filled and value3 null the result is those two joined. No row, or nothing joined,
         * gives null.
         */
        private static class ExportParameterResultSetExtractor implements ResultSetExtractor<String> {
                ExportParameterResultSetExtractor() {
                }

                @Override
                public String extractData(final ResultSet resultSet) throws SQLException, DataAccessException {
                        if (!resultSet.next())
                                return null;
                        final StringBuilder joinedValue = new StringBuilder();
                        for (int i = 1; i <= NB_CHUNKS; i++) {
                                final String value = resultSet.getString(i);
                                if (value == null || "null".equals(value))
                                        break;
                                joinedValue.append(value);
                        }
                        return Strings.emptyToNull(joinedValue.toString());
                }
        }

}
