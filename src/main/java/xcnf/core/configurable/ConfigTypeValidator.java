package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.validator.Validator;

/**
 * Config type for view model validators within a ViewContext.
 */
public final class ConfigTypeValidator extends AbstractConfigType<ViewContext, ConfigurableFactory, Validator> {

	public ConfigTypeValidator() {
		// T is erased at runtime, so the validator class is passed explicitly.
		super(Validator.class);
	}

}
