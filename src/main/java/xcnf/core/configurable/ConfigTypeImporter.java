/*
 * Builds an Importer from a configuration string by configuring the caller's ConfigTypeImporter
 * with the view panel and a ConfigurableFactory made from its view context, then reading the
 * value.
 */
package xcnf.core.configurable;

import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.panel.ViewPanel;

public final class ConfigTypeImporter extends AbstractConfigType<ViewPanel, ConfigurableFactory, Importer> {

    public ConfigTypeImporter() {
        super(Importer.class);
    }

    @Override
    public List<Class<? extends Annotation>> getDenyList() {
        // Classes carrying either annotation are excluded from the subclasses the editor offers;
        // this list is read only once, when the editor is first created.
        return Arrays.asList(Internal.class, Deprecated.class);
    }

    public static Optional<Importer> newImporterInstanceFrom(ConfigTypeImporter factory, ViewPanel viewPanel, String importerConfiguration) throws ConfigTypeException {
        var opt = ConfigTypes.parsedConfigurationOf(importerConfiguration);
        if (opt.isEmpty()) {
            return Optional.empty();

        } else {
            try {
                ConfigurableFactory configurableFactory = ViewContexts.newConfigurableFactoryFrom(viewPanel.getViewContext());
                // The passed factory is reused, so only the contexts of its first editor-creating
                // call take effect; later calls update the fields but not the existing editor.
                factory.configure(JsonNull.INSTANCE, viewPanel, configurableFactory, null);
                factory.setConfig(opt.get());
                return Optional.of(factory.getValue());
            } catch (ConfigurationException exc) {
                throw new ConfigTypeException("can't instantiate importer from configuration: " + opt, exc);
            }
        }
    }

}
