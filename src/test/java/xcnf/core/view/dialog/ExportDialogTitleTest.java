/*
 * Builds the demo customer panel on the event thread, opens its export dialog the way the panel
 * does, and checks the dialog's title. The expected title names the view and the default profile,
 * with no other user.
 */
package xcnf.core.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.panel.ViewPanel;

/** The title of the export dialog names the owner of the shown export profile, not another user. */
class ExportDialogTitleTest extends DemoSession {

    @Test
    void defaultExportProfileOfDemoUserBelongsToNoOtherUser() throws Exception {
        final AtomicReference<String> title = new AtomicReference<>();
        // The panel and the dialog are created on the event thread, and the dialog is disposed
        // right after its title is read.
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
            // as SimpleViewPanel.doExport opens it
            final ExportDialog dialog = new ExportDialog(panel, panel.getViewModel(), panel.getViewContext());
            title.set(dialog.getTitle());
            dialog.dispose();
        });
        // The title holds the view title "Kunden" and the profile name, with nothing between
        // "Export:" and "default-Profil" except spaces.
        assertEquals("Kunden - Export:  default-Profil", title.get());
    }
}
