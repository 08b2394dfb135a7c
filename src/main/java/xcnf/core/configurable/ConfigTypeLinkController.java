package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.link.LinkController;

/**
 * Config type for link controllers within a ViewContext.
 */
public final class ConfigTypeLinkController extends AbstractConfigType<ViewContext, ConfigurableFactory, LinkController> {

	public ConfigTypeLinkController() {
		// T is erased at runtime, so the controller class is passed explicitly.
		super(LinkController.class);
	}

}
