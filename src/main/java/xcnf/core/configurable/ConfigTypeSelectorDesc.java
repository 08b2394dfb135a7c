package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.SelectorDesc;

/**
 * Config type for selector descriptions within a ViewContext.
 */
public final class ConfigTypeSelectorDesc extends AbstractConfigType<ViewContext, ConfigurableFactory, SelectorDesc> {

	public ConfigTypeSelectorDesc() {
		// T is erased at runtime, so the selector class is passed explicitly.
		super(SelectorDesc.class);
	}

}
