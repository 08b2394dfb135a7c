/*
 * Builds a FilterPanel from a parameter string, with the ViewPanel as runtime context and a
 * ConfigurableFactory made from its view context; an unparsable string gives an empty result.
 */
package xcnf.core.configurable;

import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.Optional;

import xcnf.core.context.ViewContexts;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.filter.FilterPanel;

public final class ConfigTypeFilterPanel extends AbstractConfigType<ViewPanel, ConfigurableFactory, FilterPanel> {

    public ConfigTypeFilterPanel() {
        super(FilterPanel.class);
    }

    public static Optional<FilterPanel> initFrom(ViewPanel runtimeContext, final String params) throws ConfigTypeException {
        var opt = ConfigTypes.parsedConfigurationOf(params);
        if (opt.isEmpty()) {
            return Optional.empty();

        } else {
            try {
                ConfigurableFactory configurableFactory = ViewContexts.newConfigurableFactoryFrom(runtimeContext.getViewContext());
                var factory = new ConfigTypeFilterPanel();
                // A new instance per call means its editor is created from this call's contexts,
                // since setConfig below triggers that creation.
                factory.configure(JsonNull.INSTANCE, runtimeContext, configurableFactory, null);
                factory.setConfig(opt.get());
                return Optional.of(factory.getValue());

            } catch (ConfigurationException exc) {
                throw new ConfigTypeException("can't instantiate filter panel from configuration: " + params, exc);
            }
        }
    }

}
