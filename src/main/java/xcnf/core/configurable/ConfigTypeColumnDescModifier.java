/*
 * Config type whose values are ColumnDescModifier instances, with a ViewContext as runtime context
 * and a ConfigurableFactory as editor context.
 */
package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.ColumnDescModifier;

public final class ConfigTypeColumnDescModifier extends AbstractConfigType<ViewContext, ConfigurableFactory, ColumnDescModifier> {

	public ConfigTypeColumnDescModifier() {
		super(ColumnDescModifier.class);
	}

}
