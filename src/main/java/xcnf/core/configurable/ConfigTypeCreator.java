package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.creator.Creator;

/**
 * Config type for row creators within a ViewContext.
 */
public final class ConfigTypeCreator extends AbstractConfigType<ViewContext, ConfigurableFactory, Creator> {

	public ConfigTypeCreator() {
		// T is erased at runtime, so the creator class is passed explicitly.
		super(Creator.class);
	}

}
