/*
 * Turns import-action specifications into importers through
 * ConfigTypeImporter.newImporterInstanceFrom, on a proxy ViewPanel. JSON naming a class with its
 * classConfig gives that class, bound to the panel. The default specification Configurables makes
 * for a class gives that class again. Plain text gives no importer.
 */
package xcnf.core.configurable;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.importer.wizard.AbstractViewImporterWizard;
import xcnf.core.view.importer.wizard.BufferedViewImporterWizard;
import xcnf.core.view.importer.wizard.XcnfGenericImportProfileImporter;
import xcnf.core.view.panel.ViewPanel;

/** A view's import action, given as Configurables JSON, becomes the importer the view runs. */
class ConfigTypeImporterTest extends DemoSession {

    /**
     * One proxy shared by all tests, built once.
     */
    private static ViewPanel viewPanel;

    @BeforeAll
    static void makeViewPanel() {
        // Only the view context is asked for while the importer is built.
        viewPanel = (ViewPanel) Proxy.newProxyInstance(ViewPanel.class.getClassLoader(), new Class<?>[] {ViewPanel.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getViewContext" -> ctx;
                    // hashCode and equals give the proxy identity behaviour; left to the default
                    // null, these primitive-result methods would throw.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    @Test
    void importActionJsonGivesConfiguredWizardOnThePanel() {
        // className picks the class to instantiate, and classConfig holds the settings it is
        // configured with.
        final Importer importer = ConfigTypeImporter.newImporterInstanceFrom(new ConfigTypeImporter(), viewPanel, """
                {"className": "xcnf.core.view.importer.wizard.BufferedViewImporterWizard",
                 "classConfig": {"bestEffort": true, "multi": true, "importProfileName": "Monat"}}""").orElseThrow();

        assertInstanceOf(BufferedViewImporterWizard.class, importer);
        // The wizard keeps the very panel it was built for.
        assertSame(viewPanel, ((AbstractViewImporterWizard) importer).getViewPanel());
    }

    @Test
    void defaultSpecificationOfProfileImporterGivesThatImporter() {
        final String spec = Configurables.defaultSpecificationOf(XcnfGenericImportProfileImporter.class);

        // The generated default must itself pass as a configurable specification.
        assertTrue(Configurables.isConfigurableSpecification(spec));
        assertInstanceOf(XcnfGenericImportProfileImporter.class,
                ConfigTypeImporter.newImporterInstanceFrom(new ConfigTypeImporter(), viewPanel, spec).orElseThrow());
    }

    @Test
    void plainTextIsNoImportAction() {
        // Text that is not a specification yields an empty Optional rather than an exception.
        assertTrue(ConfigTypeImporter.newImporterInstanceFrom(new ConfigTypeImporter(), viewPanel, "Import").isEmpty());
    }
}
