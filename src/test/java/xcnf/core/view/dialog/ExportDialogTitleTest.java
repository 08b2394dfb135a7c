package xcnf.core.view.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.panel.ViewPanel;

/** The title of the export dialog names the owner of the shown export profile, not another user. */
class ExportDialogTitleTest {

    private static ViewContext ctx;

    @BeforeAll
    static void login() {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ctx = XLogin.doLogin(2, "demo", "demo");
        assertNotNull(ctx);
        Global.setViewContext(ctx);
    }

    @AfterAll
    static void logout() {
        ctx.destroy();
    }

    @Test
    void defaultExportProfileOfDemoUserBelongsToNoOtherUser() throws Exception {
        final AtomicReference<String> title = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            final ViewPanel panel = ViewPanelGenerators.generateViewPanel(ctx, "DEMO_CUSTOMER", false);
            // as SimpleViewPanel.doExport opens it
            final ExportDialog dialog = new ExportDialog(panel, panel.getViewModel(), panel.getViewContext());
            title.set(dialog.getTitle());
            dialog.dispose();
        });
        assertEquals("Kunden - Export:  default-Profil", title.get());
    }
}
