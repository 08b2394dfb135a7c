/*
 * Tests the round trip of import profiles through .xip files with XcnfGenericImportProfiles. A
 * profile saved to a file must come back with the same title, comment and properties. A file that
 * is not in that format must be refused with an IOException.
 */
package xcnf.core.view.importer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iowizard.ui.importwizard.Profile;
import iowizard.ui.importwizard.SimpleProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The .xip file the profile view exports is what the profile importer reads back. */
class XcnfGenericImportProfilesTest {

    @TempDir
    Path dir;

    @Test
    void savedProfileFileIsReadBackWithAllSettings() throws IOException {
        final Profile profile = new SimpleProfile();
        // Parentheses, an umlaut, a ${HOME} placeholder and a mapping string with a -1 must all
        // come back unchanged; the placeholder is not expanded.
        profile.setTitle("Monatsimport (2)");
        profile.setComment("Zähler je Monat");
        final Properties settings = new Properties();
        settings.setProperty("file.name", "${HOME}/import.csv");
        settings.setProperty("file.delimiter", ";");
        settings.setProperty("mappings1", "ITEM_NR:0,NAME:2,STATUS:-1");
        profile.setProperties(settings);
        final File file = dir.resolve("profil.xip").toFile();

        XcnfGenericImportProfiles.saveProfileToFile(profile, file);
        final Profile restored = XcnfGenericImportProfiles.restoreProfileFromFile(file);

        assertEquals("Monatsimport (2)", restored.getTitle());
        assertEquals("Zähler je Monat", restored.getComment());
        // Properties equality compares every key and value, so the restore may neither add nor
        // drop an entry.
        assertEquals(settings, restored.getProperties());
    }

    @Test
    void fileOfOtherFormatIsRefused() throws IOException {
        // Semicolon CSV text stands where the profile format is expected.
        final Path file = Files.writeString(dir.resolve("kein.xip"), "ITEM_NR;NAME\n1;A\n");

        assertThrows(IOException.class, () -> XcnfGenericImportProfiles.restoreProfileFromFile(file.toFile()));
    }
}
