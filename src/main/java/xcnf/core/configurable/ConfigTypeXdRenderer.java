/*
 * Turns a parameter string into a JFreeChart renderer: it configures a ConfigurableRendererFactory
 * with a ConfigurableFactory from the view context, then asks that factory for a renderer for one
 * series.
 */
package xcnf.core.configurable;

import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.Optional;

import org.jfree.chart.renderer.AbstractRenderer;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.diagramm.jfreechart.KurvenSource;
import xcnf.core.diagramm.jfreechart.renderer.ConfigurableRendererFactory;

public final class ConfigTypeXdRenderer extends AbstractConfigType<KurvenSource, ConfigurableFactory, ConfigurableRendererFactory>  {

    public ConfigTypeXdRenderer() {
        super(ConfigurableRendererFactory.class);
    }

    public static Optional<AbstractRenderer> initFrom(ViewContext viewContext, String params, int series) throws ConfigTypeException {
        var opt = Configurables.parseConfigurableSpecification(params);
        if (opt.isEmpty()) {
            return Optional.empty();
        }
        try {
            ConfigurableFactory configurableFactory = ViewContexts.newConfigurableFactoryFrom(viewContext);
            var editor = new ConfigTypeXdRenderer();
            // No KurvenSource is available here, so the runtime context is null and configured
            // classes must not depend on it.
            editor.configure(JsonNull.INSTANCE, null, configurableFactory, null);
            editor.setConfig(opt.get());
            var instance = editor.getValue();
            // The renderer is made for the given series index, so each series can get its own
            // renderer from the same configuration.
            return Optional.of(instance.createRenderer(series));
        } catch (ConfigurationException exc) {
            throw new ConfigTypeException("can't instantiate renderer from configuration: " + opt, exc);
        }
    }

}
