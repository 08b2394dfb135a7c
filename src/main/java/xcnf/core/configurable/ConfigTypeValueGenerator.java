/*
 * Builds a ValueGenerator from a configuration string, with the column description as runtime
 * context and a ConfigurableFactory made from the column's view context.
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
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.value.generator.ValueGenerator;

public final class ConfigTypeValueGenerator extends AbstractConfigType<AbstractColumnDesc, ConfigurableFactory, ValueGenerator> {

    public ConfigTypeValueGenerator() {
        super(ValueGenerator.class);
    }

    @Override
    public List<Class<? extends Annotation>> getDenyList() {
        // Generator classes marked Internal or Deprecated are kept out of the editor's class
        // choices.
        return Arrays.asList(Internal.class, Deprecated.class);
    }

    public static Optional<ValueGenerator> newValueGeneratorInstanceFrom(ConfigTypeValueGenerator factory, AbstractColumnDesc columnDesc, String valueGeneratorConfiguration) throws ConfigTypeException {
        var opt = ConfigTypes.parsedConfigurationOf(valueGeneratorConfiguration);
        // A blank or unparsable configuration string yields empty rather than a generator.
        if (opt.isEmpty()) {
            return Optional.empty();

        } else {
            try {
                ConfigurableFactory configurableFactory = ViewContexts.newConfigurableFactoryFrom(columnDesc.getViewContext());
                // The caller's factory is reused; once its editor exists, these new contexts are
                // stored but not passed on to it.
                factory.configure(JsonNull.INSTANCE, columnDesc, configurableFactory, null);
                factory.setConfig(opt.get());
                return Optional.of(factory.getValue());
            } catch (ConfigurationException exc) {
                throw new ConfigTypeException("can't instantiate value generator from configuration: " + opt, exc);
            }
        }
    }

}
