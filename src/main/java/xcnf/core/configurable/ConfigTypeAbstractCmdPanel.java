/*
 * Builds an AbstractCmdPanel from a command panel parameter string, using the given ViewPanel as
 * runtime context and a ConfigurableFactory made from its view context as editor context.
 */
package xcnf.core.configurable;

import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.Optional;

import xcnf.core.context.ViewContexts;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;

public final class ConfigTypeAbstractCmdPanel extends AbstractConfigType<ViewPanel, ConfigurableFactory, AbstractCmdPanel> {

    public ConfigTypeAbstractCmdPanel() {
        super(AbstractCmdPanel.class);
    }

    /**
     * A new config type is built for each call, so its editor gets the contexts of this
     * configure() call.
     */
    public static Optional<AbstractCmdPanel> newCmdPanelInstanceFrom(ConfigTypeAbstractCmdPanel factory, ViewPanel viewPanel, String cmdPanelParams) throws ConfigTypeException {
        var opt = ConfigTypes.parsedConfigurationOf(cmdPanelParams);
        // A blank or unparsable parameter string gives an empty result instead of an exception.
        if (opt.isEmpty()) {
            return Optional.empty();

        } else {
            try {
                ConfigurableFactory configurableFactory = ViewContexts.newConfigurableFactoryFrom(viewPanel.getViewContext());
                ConfigTypeAbstractCmdPanel cmdPanelType = new ConfigTypeAbstractCmdPanel();
                // configure must come before setConfig: the first setConfig creates the editor,
                // and it reads the contexts stored here; the null last argument is not read by
                // configure.
                cmdPanelType.configure(JsonNull.INSTANCE, viewPanel, configurableFactory, null);
                cmdPanelType.setConfig(opt.get());
                return Optional.of(cmdPanelType.getValue());
            } catch (ConfigurationException exc) {
                // The message shows the Optional holding the parsed configuration, not the raw
                // parameter string.
                throw new ConfigTypeException("can't instantiate command panel from configuration: " + opt, exc);
            }
        }
    }

}
