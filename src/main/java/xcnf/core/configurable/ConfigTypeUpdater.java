package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.updater.Updater;

/**
 * Config type for view model updaters within a ViewContext.
 */
public final class ConfigTypeUpdater extends AbstractConfigType<ViewContext, ConfigurableFactory, Updater> {

	public ConfigTypeUpdater() {
		// T is erased at runtime, so the updater class is passed explicitly.
		super(Updater.class);
	}

}
