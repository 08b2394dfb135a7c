package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * Config type for view models within a ViewContext.
 */
public final class ConfigTypeViewModel extends AbstractConfigType<ViewContext, ConfigurableFactory, ViewModel> {

	public ConfigTypeViewModel() {
		// T is erased at runtime, so the view model class is passed explicitly.
		super(ViewModel.class);
	}

}
