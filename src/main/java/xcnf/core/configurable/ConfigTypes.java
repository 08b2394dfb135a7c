/*
 * Turns a Configurables-JSON specification string into a value produced by an AbstractConfigType
 * bound to a view context. The string is parsed into a JsonElement, and only when a result is
 * present is the type configured against a ConfigurableFactory for that context, given the parsed
 * config and asked for its value. initFrom first checks that the string is a specification at all,
 * returning empty if not, and throws when it is one but cannot be parsed. initFromQuietly skips
 * that check and maps the parse result directly.
 */
package xcnf.core.configurable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.Optional;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;

public final class ConfigTypes {

    private ConfigTypes() {
    }

    @Deprecated(since = "21.1", forRemoval = true)
    public static <R extends ViewContext, T> Optional<T> initFromQuietly(AbstractConfigType<R, ConfigurableFactory, T> factory,
            final R viewContext, String params)
            throws ConfigTypeException {
        // Delegates straight to the parser, so it has no separate step that rejects an unparseable
        // specification.
        return Configurables.parseConfigurableSpecification(params)
                .map(parsedConfig -> instaniateForConfig(factory, viewContext, parsedConfig));
    }

    private static <R extends ViewContext, T> T instaniateForConfig(AbstractConfigType<R, ConfigurableFactory, T> factory,
            final R viewContext, final JsonElement parsedConfig) {
        try {
            final ConfigurableFactory configurableFactory = ViewContexts.newConfigurableFactoryFrom(viewContext);
            // The order matters: configure binds the type to the context and a fresh factory with
            // an empty JsonNull config and a null last argument, setConfig then applies the parsed
            // JSON, and only after that is getValue read.
            factory.configure(JsonNull.INSTANCE, viewContext, configurableFactory, null);
            factory.setConfig(parsedConfig);
            return factory.getValue();
        } catch (ConfigurationException exc) {
            // ConfigTypeException is unchecked, which lets the failure escape the lambda in
            // Optional.map while keeping the offending JSON in the message.
            throw new ConfigTypeException("can't instantiate class from configuration: " + parsedConfig, exc);
        }
    }

    public static <R extends ViewContext, T> Optional<T> initFrom(AbstractConfigType<R, ConfigurableFactory, T> factory,
            final R viewContext, String params)
            throws ConfigTypeException {
        // A non-specification string gives an empty Optional, and the instance is only created
        // when parsing succeeded.
        return parsedConfigurationOf(params)
                .map(parsedConfig -> instaniateForConfig(factory, viewContext, parsedConfig));
    }

    /**
     * Note: This will throw an exception if the configuration can't be parsed.
     *
     * @param configuration
     * the configuration
     * @return an optional containing the parsed configuration
     */

    static Optional<JsonElement> parsedConfigurationOf(final String configuration) {
        // Two steps: recognising the format, then parsing it. A string that passes the first step
        // but yields nothing from the second throws instead of returning empty.
        if (!Configurables.isConfigurableSpecification(configuration)) {
            return Optional.empty();
        } else {
            final Optional<JsonElement> parsedConfiguration = Configurables.parseConfigurableSpecification(configuration);
            if (parsedConfiguration.isEmpty()) {
                throw new ConfigTypeException("Invalid Configurables-JSON configuration: " + configuration);
            }
            return parsedConfiguration;
        }
    }

}
