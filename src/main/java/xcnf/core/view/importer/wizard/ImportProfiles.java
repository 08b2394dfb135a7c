package xcnf.core.view.importer.wizard;

import iowizard.ui.importwizard.Profile;
import iowizard.ui.importwizard.SimpleProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * Liefert das Profil, mit dem der Import-Assistent startet.
 */
final class ImportProfiles {

    private static final Logger LOG = LoggerFactory.getLogger(ImportProfiles.class);

    private ImportProfiles() {}

    /**
     * @return ein neues Profil ohne Einstellungen; der Assistent nimmt dann seine Vorgaben.
     */
    static Profile newDefaultImportProfile() {
        // No settings are made, so the wizard uses its own defaults.
        final Profile profile = new SimpleProfile();
        profile.setTitle("Standard");
        return profile;
    }

    /**
     * Liest das gespeicherte Import-Profil eines Importziels für das gegebene Layout-Profil.
     * Gibt es kein solches Profil, so wird das Standard-Profil geliefert.
     *
     * @param ctx                  Der View-Context.
     * @param importTargetViewName Die View, in die importiert wird.
     * @param importProfileName    Der Name des Profils.
     * @param layoutProfileId      Das Layout-Profil, unter dem das Profil gespeichert ist.
     * @return das Profil.
     */
    static Profile readImportProfile(final ViewContext ctx, final String importTargetViewName,
            final String importProfileName, final String layoutProfileId) {
        final ViewModel viewModel = XcnfGenericImportProfiles.makeXcnfGenericImportProfileViewModelFor(
                ctx, importTargetViewName, importProfileName, layoutProfileId);

        // A missing profile is not an error. A warning is logged and the wizard starts with the
        // default profile.
        if (viewModel.getRowCount() == 0) {
            LOG.warn("Import-Profil '{}' für View {} (Layout-Profil {}) nicht gefunden.",
                    importProfileName, importTargetViewName, layoutProfileId);
            return newDefaultImportProfile();
        }
        // If several rows match, only the first one is used.
        return XcnfGenericImportProfiles.restoreProfileFrom(viewModel, 0);
    }
}
