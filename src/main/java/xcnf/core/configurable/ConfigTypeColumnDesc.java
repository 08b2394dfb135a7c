/*
 * Fixes the generic config type to column descriptions, handing AbstractColumnDesc.class to the
 * superclass as the type of the built instances.
 */
package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;

/**
 * Config type for column descriptions within a ViewContext.
 */
public final class ConfigTypeColumnDesc extends AbstractConfigType<ViewContext, ConfigurableFactory, AbstractColumnDesc> {

	public ConfigTypeColumnDesc() {
		super(AbstractColumnDesc.class);
	}

}
