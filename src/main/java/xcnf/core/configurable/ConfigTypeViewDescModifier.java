/*
 * Config type whose values are ViewDescModifier instances, using a ViewContext as runtime context
 * and a ConfigurableFactory as editor context.
 */
package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDescModifier;

public final class ConfigTypeViewDescModifier extends AbstractConfigType<ViewContext, ConfigurableFactory, ViewDescModifier> {

	public ConfigTypeViewDescModifier() {
		super(ViewDescModifier.class);
	}

}
