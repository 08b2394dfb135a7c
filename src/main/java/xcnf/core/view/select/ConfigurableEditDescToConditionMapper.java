package xcnf.core.view.select;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;

/**
 * Condition mapper whose settings are configured through its annotated fields.
 */
public interface ConfigurableEditDescToConditionMapper
        extends EditDescToConditionMapper, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
}
