/*
 * Swing panel whose export action saves an import profile as a ".xip" file. It proposes
 * "<masterViewName>.xip" in the folder of the last saved file, lets the user choose a file, adds
 * the extension, asks before replacing, and takes the profile from the selected row through
 * XcnfGenericImportProfiles. An existing file is read into memory and deleted before writing, so a
 * failed write can put the old bytes back. recentProfileFile carries the chosen file from one
 * export to the next.
 */
package xcnf.core.view.importer.wizard;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.util.Loggers;
import xcnf.core.view.panel.SimpleViewPanel;

public final class XcnfGenericImportProfileViewPanel extends SimpleViewPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(XcnfGenericImportProfileViewPanel.class);

    /**
     * Filled from the "masterViewName" JSON field of the panel configuration and used only as the
     * base of the proposed file name.
     */
    @ConfigurableField(editor = EditorString.class, jsonField = "masterViewName")
    @EditorString.EdOptsString
    String masterViewName;

    /**
     * Stays null until the first export confirmed in the dialog; later exports propose their file
     * in this file's directory.
     */
    File recentProfileFile;

    @Override
    protected void doExport() {
        // For masterViewName ORDERS this is "ORDERS.xip"; an unset name gives "null.xip".
        final var proposedOutputFileName = masterViewName + ".xip";
        final File proposedOutputFile;
        if (recentProfileFile == null) {
            proposedOutputFile = new File(proposedOutputFileName);
        } else {
            proposedOutputFile = new File(recentProfileFile.getParent(), proposedOutputFileName);
        }
        final JFileChooser saveDialog = provideSaveImportProfileDialog(proposedOutputFile);
        if (saveDialog.showSaveDialog(getComponent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        recentProfileFile = saveDialog.getSelectedFile();
        // The check is case-sensitive, so "profile" becomes "profile.xip" and "a.XIP" becomes
        // "a.XIP.xip".
        if (!recentProfileFile.getName().endsWith(".xip")) {
            recentProfileFile = new File(recentProfileFile.getParent(), recentProfileFile.getName() + ".xip");
        }
        if (recentProfileFile.exists()) {
            if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(getComponent(),
                    "Soll die bereits existierende Datei '" + recentProfileFile.getName() + "'ersetzt werden?",
                    "Warnung",
                    JOptionPane.OK_CANCEL_OPTION)) {
                return;
            }
        }
        // Null means there is no usable selected row; in that case the old file is kept and
        // nothing is written.
        final var restoredProfile = XcnfGenericImportProfiles.restoreProfileFromSelectedRowOf(this);
        if (restoredProfile == null) {
            return;
        }

        // The old bytes are kept in memory because the file is deleted before the new profile is
        // written; if reading or deleting fails, for example because the file is held open, the
        // export stops and the file stays as it was.
        byte[] oldContent = null;
        if (recentProfileFile.exists()) {
            try {
                oldContent = Files.readAllBytes(recentProfileFile.toPath());
                Files.delete(recentProfileFile.toPath());
            } catch (final IOException exc) {
                Loggers.logMaskedThrowable(logger, exc);
                JOptionPane.showMessageDialog(getComponent(),
                        "Die Datei ist geöffnet und kann nicht überschrieben werden!",
                        "Importprofil speichern",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        try {
            XcnfGenericImportProfiles.saveProfileToFile(restoredProfile, recentProfileFile);
        } catch (final IOException exc) {
            // oldContent is null when no file existed, and then nothing is restored; a failed
            // restore is only logged, and the user still sees the save error.
            if (oldContent != null) {
                try {
                    Files.write(recentProfileFile.toPath(), oldContent);
                } catch (final IOException restoreExc) {
                    Loggers.logMaskedThrowable(logger, restoreExc);
                }
            }
            Global.err(getViewContext(), "Importprofil konnte nicht gespeichert werden!", exc);
        }
    }

    private static JFileChooser provideSaveImportProfileDialog(File selectedFile) {
        final var saveDialog = new JFileChooser();
        saveDialog.setDialogTitle("Importprofil speichern");
        saveDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        saveDialog.setSelectedFile(selectedFile);
        // Directories pass the filter so the user can still browse into folders; the extension
        // check is case-sensitive like the one in doExport.
        saveDialog.setFileFilter(new FileFilter() {

            @Override
            public String getDescription() {
                return String.format("XCNF Import Profile (*%s)", ".xip");
            }

            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".xip");
            }
        });
        return saveDialog;
    }
}
