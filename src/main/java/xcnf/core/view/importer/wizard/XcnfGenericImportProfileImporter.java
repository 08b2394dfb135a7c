/*
 * Reads an import profile from a .xip file the user picks and saves it under the view for which
 * the profile view was opened; on success it calls select() on the panel. The panel given at
 * construction has to be an XcnfGenericImportProfileViewPanel, because doImport casts it to read
 * the target view name.
 */
package xcnf.core.view.importer.wizard;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import iowizard.ui.importwizard.Profile;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import xcnf.core.Global;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Importiert ein mit {@link XcnfGenericImportProfileViewPanel} in eine Datei (*.xip) gespeichertes
 * Import-Profil wieder in die Profil-View des Importziels.
 */
public final class XcnfGenericImportProfileImporter implements Importer {

    private final ViewPanel viewPanel;

    /**
     * Last approved file; the next chooser starts from it, and while it is null the chooser opens
     * in its default directory.
     */
    private File recentProfileFile;

    @ConfigurableConstructor
    public XcnfGenericImportProfileImporter(
            @ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
            final ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    @Override
    public void doImport() {
        final JFileChooser openDialog = new JFileChooser(recentProfileFile);
        openDialog.setDialogTitle("Importprofil laden");
        openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        openDialog.setFileFilter(new FileNameExtensionFilter(
                String.format("XCNF Import Profile (*%s)", XcnfGenericImportProfiles.XIP_FILE_NAME_SUFFIX), "xip"));
        // Cancelling or closing the dialog leaves recentProfileFile and the stored profiles
        // unchanged.
        if (openDialog.showOpenDialog(viewPanel.getComponent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        recentProfileFile = openDialog.getSelectedFile();

        try {
            final Profile profile = XcnfGenericImportProfiles.restoreProfileFromFile(recentProfileFile);
            // Das Profil gehört zur View, für die die Profil-View geöffnet wurde.
            final String importTargetViewName = ((XcnfGenericImportProfileViewPanel) viewPanel).masterViewName;
            // select() runs only when saveProfile returns true; a false result is not reported
            // here.
            if (XcnfGenericImportProfiles.saveProfile(viewPanel.getViewContext(), importTargetViewName, profile)) {
                viewPanel.select();
            }
        } catch (final IOException exc) {
            // Only an IOException from reading the file is shown to the user; other exceptions
            // reach the caller.
            Global.err(viewPanel.getViewContext(), "Importprofil konnte nicht gelesen werden!", exc);
        }
    }

    /**
     * Das Profil wird direkt gespeichert, in das Modell der View wird nichts übernommen.
     */
    @Override
    public int[][] getImportIndex() {
        return new int[0][];
    }

    @Override
    public int[] getMatchKey(final ViewModel viewModel) {
        return viewModel.getKeyIndizes();
    }
}
