/*
 * Turns generic import profiles (title, comment and option properties) into rows of the
 * XCNF_GENERIC_IMPORT_PROFILE view and into zip files, and rebuilds them from either.
 * restoreProfileFrom reads the properties text from VALUE, or, when VALUE4 is filled, joins
 * VALUE4, VALUE3 and VALUE and hands the result to Utilities.unpack. saveProfile writes the same
 * columns the other way round, asks the user on a name clash and lets NameUtil find a free
 * numbered title. The zip form holds a header entry and then an options entry, each as Properties
 * XML. The reader needs them in that order and uses UncloseableInputStream so that reading the
 * first entry does not close the zip stream.
 */
package xcnf.core.view.importer.wizard;

import com.google.common.base.Strings;

import iowizard.ui.importwizard.Profile;
import iowizard.ui.importwizard.SimpleProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Diese Klasse enthält Methoden zum Speichern und Wiederherstellen von
 * Profilen.
 */
final class XcnfGenericImportProfiles {

    /**
     * Used only to trace the loaded option properties when trace logging is on.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XcnfGenericImportProfiles.class);

    static final String XIP_FILE_NAME_SUFFIX          = ".xip";
    /**
     * The reader requires the header entry to come first and the options entry second.
     */
    static final String PROFILE_HEADER_ZIP_ENTRY_NAME  = "ProfileHeader";
    static final String PROFILE_OPTIONS_ZIP_ENTRY_NAME = "ProfileData";
    /**
     * The view that every profile query in this class is built on.
     */
    static final String PROFILE_VIEW_NAME             = "XCNF_GENERIC_IMPORT_PROFILE";
    /**
     * Keys of the header properties in the zip file.
     */
    static final String TITLE                         = "Title";
    static final String COMMENT                       = "Comment";

    /**
     * Dieser Konstruktor ist nicht verwendbar.
     */
    private XcnfGenericImportProfiles() {}

    /**
     * Returns null when ViewPanels reports -1, meaning no row is selected. Otherwise it rebuilds
     * the profile from that row of the panel's model.
     */
    static Profile restoreProfileFromSelectedRowOf(final ViewPanel viewPanel) {
        
        final int selectedRow = ViewPanels.selectedModelRowOf(viewPanel);
        if (selectedRow == -1) return null;

        return restoreProfileFrom(viewPanel.getViewModel(), selectedRow);
    }

    static Profile restoreProfileFrom(final ViewModel viewModel, final int rowIndex) {

        // NAME holds the title and VALUE2 the comment. VALUE, VALUE3 and VALUE4 hold the option
        // text.
        final String title  = ViewModels.getValueAt(viewModel, rowIndex, "NAME",   String.class);
        final String comment  = ViewModels.getValueAt(viewModel, rowIndex, "VALUE2", String.class);
        final String value  = ViewModels.getValueAt(viewModel, rowIndex, "VALUE" , String.class);
        final String value3 = ViewModels.getValueAt(viewModel, rowIndex, "VALUE3", String.class);
        final String value4 = ViewModels.getValueAt(viewModel, rowIndex, "VALUE4", String.class);

        final byte[] options;
        // A null VALUE4 marks the one-field form, in which VALUE holds the plain properties text
        // and getBytes uses the platform charset. When VALUE4 is set, the chunks are joined in the
        // order saveProfile wrote them. With two chunks, VALUE4=c0 and VALUE3=c1 while VALUE is
        // null, so c0+c1 is unpacked.
        if (value4 == null) options = value == null ? null : value.getBytes();
        else {
            final String packed = value4 + (value3 == null ? "" : value3) + (value == null ? "" : value);
            options = Utilities.unpack(packed);
        }
        final Profile profile = new SimpleProfile();
        profile.setTitle(title);
        profile.setComment(comment);
        // With no stored options the profile keeps only its title and comment, and setProperties
        // is never called.
        if (options == null) return profile;

        final Properties properties = new Properties();
        
        try (final ByteArrayInputStream bis = new ByteArrayInputStream(options)) {
            
            // Parses the bytes in the .properties text format.
            properties.load(bis);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Import profile properties are configured as follows.");
                properties.entrySet().forEach(entry -> {
                    LOG.trace(
                        "Import profile property key {} = {}",
                        entry.getKey(),
                        entry.getValue()
                    );
                });
            }
        }
        catch (IOException failure) {
            // The error is reported to the view context, yet the profile is still returned with
            // whatever properties were loaded.
            Global.err(viewModel.getViewContext(), failure);
        }
        profile.setProperties(properties);
        
        return profile;
    }

    /**
     * Liest zu einem Importziel die Profile einer genereischen XML-Datei. Es wird
     * das Layout-Profil herangezogen, welches für den aktuellen Benutzer zur
     * Verfügung steht.
     * 
     * @param ctx      Der View-Context.
     * @return das anzuzeigende View-Modell.
     */
    static ViewModel makeXcnfGenericImportProfileViewModelFor(
        final ViewContext ctx, final String importTargetViewName, final String importProfileName)
    {
        // Uses the layout profile that ViewContexts gives for this context.
        return makeXcnfGenericImportProfileViewModelFor(
            ctx, importTargetViewName, importProfileName, ViewContexts.getLayoutProfileFor(ctx)
        );
    }

    /**
     * Liest zu einem Importziel die Profile einer genereischen XML-Datei. Es wird
     * das gegebene Layout-Profil benutzt. Dazu wird vorausgesetzt, dass das Layout-Profil
     * dem gegebehen View-Kontext gehört.
     * 
     * @param ctx Der View-Context.
     * @return das anzuzeigende View-Modell.
     */
    static ViewModel makeXcnfGenericImportProfileViewModelFor(
        final ViewContext ctx, final String importTargetViewName, final String importProfileName, final String importLayoutProfileId)
    {
        // Hochkommas verdoppeln, damit die Namen die Bedingung nicht verändern
        return ViewModelGenerator
            .generator(ctx)
            .viewName(PROFILE_VIEW_NAME)
            .andWhere("PARAM.PROFILE_NR=" + importLayoutProfileId)
            .andWhere("PARAM.VIEW_NAME='" + StringUtils.replace(importTargetViewName, "'", "''") + "'")
            .andWhere("PARAM.NAME='" + StringUtils.replace(importProfileName, "'", "''") + "'")
            .generateViewModel();
    }
    
    /**
     * Looks for the first free numbered variant of the profile title, running one view model query
     * per candidate. It returns null when every candidate below the serial limit is taken. "Import
     * (3)" tries "Import (4)", "Import (5)" and so on. "Import" starts with "Import (2)". "Import
     * (12)" does not match the one-digit pattern, so it tries "Import (12) (2)".
     */
    private static String profileTitleFor(
        final ViewContext ctx, final String importTargetViewName, final Profile profile) {

        final NameUtil.NameEntry decomposedName 
            = NameUtil.decomposeIntoBasenameAndSerialNo(profile.getTitle());
        
        for (String nextTitle : decomposedName) {
            if (makeXcnfGenericImportProfileViewModelFor(ctx, importTargetViewName, nextTitle).getRowCount() == 0) {
                return nextTitle;
            }
        }
        return null;
    }
    
    /**
     * Speichert ein Profil. Gibt's bereits ein Profil mit gleichem Namen,
     * so wird der Benutzer nach dem Überschreiben gefragt.
     * 
     * @param ctx      Der View-Context.
     * @param profile  Das zu speichernde Profil.
     * @return <tt>true</tt>, wenn der Wert gespeichert wurde. Grund dafür,
     *   dass das nicht gespeichert wurde, kann sein, dass der Benutzer
     *   eine entsprechende Option gewählt hat.
     */
    static boolean saveProfile(final ViewContext ctx, final String importTargetViewName, final Profile profile) {
        
        // Precondition: a profile with a non-blank title.
        if (profile == null || StringUtils.isBlank(profile.getTitle())) {
           throw new IllegalArgumentException("Titel darf nicht leer sein!");
        }
        String profileTitle = profile.getTitle();
        
        try {
            // check, if row already exists
            final ViewModel viewModel = makeXcnfGenericImportProfileViewModelFor
                (ctx, importTargetViewName, profileTitle);
            
            // Stays true when no row with this title exists, so a new row is inserted.
            boolean insertNew = true;
            
            // Kein Eintrag gefunden => insertNew ist korrekt.
            final int rowCount = viewModel.getRowCount();
            // The user is asked only when exactly one row matches.
            if (rowCount == 1) {
                // Ein Eintrag... fragen...
                String title = "Profil ersetzen";
                String message 
                    = "Soll das bereits vorhandene Profil mit dem Namen \""
                    + profileTitle + "\" ersetzt werden?\n"
                    + "Bei Antwort mit Nein, wird dem Namen eine Nummer zugeordnet.";
                
                // With a null parent the dialog is not tied to any window.
                int opt = JOptionPane.showConfirmDialog(
                    null, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                
                switch (opt) {
                    // Yes overwrites the existing row.
                    case JOptionPane.YES_OPTION:
                        insertNew = false;
                        break;
                    // No keeps insertNew true and stores the new row under the next free numbered
                    // title.
                    case JOptionPane.NO_OPTION:
                        profileTitle = profileTitleFor(ctx, importTargetViewName, profile);
                        if (profileTitle == null) {
                            message = 
                                "Dem Namen kann eine weitere Nummer zugeordnet werden.\n"
                                + "Speichern wird abgebrochen!";
                            JOptionPane.showMessageDialog(
                                null, message, title, JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                        break;
                    // Cancel or a closed dialog stores nothing.
                    default:
                        return false;
                }
            }
            // When overwriting, rowCount is 1, so the row index is 0.
            final int row = insertNew ? viewModel.insertRow() : rowCount - 1;
            
            // Alte Werte leeren, bevor die Optionen neu verteilt werden.
            ViewModels.setValueAt(viewModel, null, row, "VALUE");
            ViewModels.setValueAt(viewModel, null, row, "VALUE3");
            ViewModels.setValueAt(viewModel, null, row, "VALUE4");
            
            // save value...
            try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                
                // The title is written as the comment line of the properties text.
                profile.getProperties().store(bos, profile.getTitle());
                // Text up to 4000 bytes goes unchanged into VALUE with VALUE4 left null. Larger
                // text is split by Utilities.pack with a 4000 limit, and more than three chunks
                // cannot be stored.
                if (bos.size() <= 4000) {
                    // needs one field
                    ViewModels.setValueAt(viewModel, bos.toString(), row, "VALUE");
                }
                else {
                    // needs up to 3 fields
                    final String[] chunks = Utilities.pack(bos.toByteArray(), 4000);
                    if (chunks.length > 3) {
                        // too large...
                        final String title = "Hinweis";
                        final String msg   = "Umfang des Profils ist zu gross. Speichern nicht möglich.";
                        JOptionPane.showMessageDialog(null, 
                            msg, title, JOptionPane.WARNING_MESSAGE);
                        return false;
                    }
                    // chunks[0] goes to VALUE4, which marks the row as packed on restore.
                    // chunks[1] goes to VALUE3 and chunks[2] to VALUE, matching the concatenation
                    // order in restoreProfileFrom.
                    if (chunks.length > 0) ViewModels.setValueAt(viewModel, chunks[0], row, "VALUE4");
                    if (chunks.length > 1) ViewModels.setValueAt(viewModel, chunks[1], row, "VALUE3");
                    if (chunks.length > 2) ViewModels.setValueAt(viewModel, chunks[2], row, "VALUE");
                }
            }
            
            // The key columns are written even for an overwritten row. NAME gets the possibly
            // numbered title.
            ViewModels.setValueAt(viewModel, ViewContexts.getLayoutProfileNrFor(ctx), row, "PROFILE_NR");
            ViewModels.setValueAt(viewModel, importTargetViewName, row, "VIEW_NAME");
            ViewModels.setValueAt(viewModel, profileTitle, row, "NAME"  );
            ViewModels.setValueAt(viewModel, profile.getComment(), row, "VALUE2"  );
            viewModel.save(true);
            return true;
        }
        catch (IOException failure) {
            // A failure while storing the properties is reported, and false is returned.
            Global.err(ctx, failure);
        }
        return false;
    }
    
    /**
     * Speichert ein gegebenes Profil in eine Datei.
     *
     * @param profileToSave das zu speichernde Profil.
     * @param outputFile    die Ausgabe-Datei.
     * @throws IOException  bei IO-Problemen.
     */
    static void saveProfileToFile(final Profile profileToSave, final File outputFile) throws IOException {
        
        // Files.newOutputStream creates the file or truncates an existing one.
        try (final ZipOutputStream zos 
            = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(outputFile.toPath())))) {
            
            // Highest deflate compression.
            zos.setLevel(9);
            ZipEntry headerEntry = new ZipEntry(PROFILE_HEADER_ZIP_ENTRY_NAME);
            zos.putNextEntry(headerEntry);
            Properties importHeader = new Properties();
            // Properties rejects null values, so a missing title or comment is stored as an empty
            // string.
            importHeader.put(TITLE,   Strings.nullToEmpty(profileToSave.getTitle()));
            importHeader.put(COMMENT, Strings.nullToEmpty(profileToSave.getComment()));
            // storeToXML leaves the stream open, so the next entry can still be written.
            importHeader.storeToXML(zos, "XCNF GENERIC IMPORT PROFILE HEADER");
            zos.closeEntry();
        
            ZipEntry optionsEntry = new ZipEntry(PROFILE_OPTIONS_ZIP_ENTRY_NAME);
            zos.putNextEntry(optionsEntry);
            Properties importOptions = profileToSave.getProperties();
            importOptions.storeToXML(zos, "XCNF GENERIC IMPORT PROFILE OPTIONS");
            zos.closeEntry();
        }
    }

    /**
     * Stellt ein Profil wieder her, welches in eine Datei geschrieben wurde.
     *
     * @param inputFile das zu lesende Profil.
     * @return das Profil.
     * @throws IOException  bei IO-Problemen.
     */
    static Profile restoreProfileFromFile(final File inputFile) throws IOException {
        
        try (final ZipInputStream zis 
            = new ZipInputStream(new BufferedInputStream(Files.newInputStream(inputFile.toPath())))) {
            
            // The header must be the first entry, under the expected name.
            ZipEntry headerEntry = zis.getNextEntry();
            
            if (headerEntry == null || !PROFILE_HEADER_ZIP_ENTRY_NAME.equals(headerEntry.getName())) {
                throw new IOException("Das Format konnte nicht erkannt werden.");
            }
            SimpleProfile profile = new SimpleProfile();
            
            // Für den nachfolgenden XML-Parser müssen wir das Schliessen
            // verhindern... was ein wenig Handstand ist.
            try (final InputStream uis = new UncloseableInputStream(zis)) {
                
                Properties header = new Properties();
                // ZipInputStream signals end of data at the end of the current entry, so only the
                // header is parsed.
                header.loadFromXML(uis);
                // Files written by saveProfileToFile always contain both keys, so a missing title
                // or comment comes back as "" rather than null.
                profile.setTitle(header.getProperty(TITLE));
                profile.setComment(header.getProperty(COMMENT));
            }
            
            // The options must follow as the second entry.
            ZipEntry optionsEntry = zis.getNextEntry();
            
            if (optionsEntry == null || !PROFILE_OPTIONS_ZIP_ENTRY_NAME.equals(optionsEntry.getName())) {
                throw new IOException("Das Format konnte nicht erkannt werden.");
            }
            final Properties options = new Properties();
            // Read without the wrapper, since nothing follows this last entry.
            options.loadFromXML(zis);
            profile.setProperties(options);
            return profile;
        }
    }

    /**
     * Dieser Stream wrappt einen gegebenen Stream und blockiert dessen
     * Schliessen. Genauer: der gewrappte Stream wird nie geschlossen,
     * nicht einmal durch ein Nachfolge Schliessen, explizit oder implizit!
     */
    static class UncloseableInputStream extends InputStream {

        /**
         * Receives every read. The inherited close of InputStream does nothing, so closing this
         * wrapper leaves the wrapped stream open.
         */
        final InputStream wrappedInputStream;

        UncloseableInputStream(final InputStream inputStream) {
            this.wrappedInputStream = Objects.requireNonNull(inputStream);
        }
    
        /**
         * Methods not overridden here, such as skip and available, use the InputStream defaults
         * built on read.
         */
        @Override
        public int read() throws IOException {
            return wrappedInputStream.read();
        }
            
        @Override
        public int read(final byte[] bytes, final int off, final int len) throws IOException {
            return wrappedInputStream.read(bytes, off, len);
        }
    }

    static final class NameUtil {

        /**
         * Matches a name that ends in a space and one parenthesised digit. "Report (7)" gives
         * "Report" and 7, while "Report (10)" does not match.
         */
        static final Pattern NAME_PATTERN = Pattern.compile("^(.*) \\((\\d)\\)$");

        private NameUtil() {}

        /**
         * A name that does not match becomes its own base name with no serial number.
         */
        static NameEntry decomposeIntoBasenameAndSerialNo(final String name) {

            Matcher nameMatcher = NAME_PATTERN.matcher(name);
            if (nameMatcher.matches()) {
                return new NameEntry(nameMatcher.group(1), Integer.valueOf(nameMatcher.group(2)));
            }
            return new NameEntry(name);
        }

        /**
         * Iterating gives the numbered names that follow this one, not the name itself.
         */
        static class NameEntry implements Iterable<String> {

            /**
             * Exclusive limit, so the highest serial number handed out by hasNext is 999.
             */
            static final int DEFAULT_MAX_SERIAL_NO = 1000;

            private String  basename;
            private Integer serialNo;
            private int     maxSerialNo = DEFAULT_MAX_SERIAL_NO;

            NameEntry(final String name) {
                this(name, null);
            }

            NameEntry(final String basename, final Integer serialNo) {
                this.basename = basename;
                this.serialNo = serialNo;
            }

            String getBasename() {
                return basename;
            }

            void setBasename(String basename) {
                this.basename = basename;
            }

            Integer getSerialNo() {
                return serialNo;
            }

            void setSerialNo(final Integer serialNo) {
                this.serialNo = serialNo;
            }

            int getMaxSerialNo() {
                return maxSerialNo;
            }

            void setMaxSerialNo(int maxSerialNo) {
                this.maxSerialNo = maxSerialNo;
            }

            /**
             * Rebuilds "base (n)", or just the base when there is no serial number.
             */
            String name() {
                if (serialNo == null) return basename;
                return nameOf(basename, serialNo);
            }
            
            /**
             * An unnumbered name starts at 2, so "Import" is followed by "Import (2)". A numbered
             * one continues after its own number.
             */
            Iterator<String> successors() {

                return new Iterator<String>() {

                    int nextSerialNo = serialNo == null ? 2 : serialNo + 1;

                    @Override
                    public boolean hasNext() {
                        // Compares against maxSerialNo at the time of each call, so changing the
                        // limit affects iterators already handed out.
                        return nextSerialNo < maxSerialNo;
                    }
                    @Override
                    public String next() {
                        // next does not check maxSerialNo itself. It only stops at
                        // Integer.MAX_VALUE, where the increment would overflow.
                        if (nextSerialNo == Integer.MAX_VALUE) throw new NoSuchElementException();
                        return nameOf(basename, nextSerialNo++);
                    }
                    @Override
                    @Deprecated(forRemoval = false)
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            public Iterator<String> iterator() {
                // Each for-each loop gets a fresh iterator that starts from the current serial
                // number.
                return successors();
            }

            private static String nameOf(final String basename, final Integer serialNo) {
                // nameOf("Import", 4) gives "Import (4)", the form that NAME_PATTERN decomposes
                // again.
                return String.format("%s (%d)", basename, serialNo);
            }
        }
    }
}
