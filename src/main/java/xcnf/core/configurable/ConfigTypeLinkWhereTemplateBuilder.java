package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.view.link.LinkWhereTemplateBuilder;

/**
 * Config type for link where template builders within a ViewContext.
 */
public final class ConfigTypeLinkWhereTemplateBuilder extends AbstractConfigType<ViewContext, ConfigurableFactory, LinkWhereTemplateBuilder> {

	public ConfigTypeLinkWhereTemplateBuilder() {
		// T is erased at runtime, so the template builder class is passed explicitly to the base.
		super(LinkWhereTemplateBuilder.class);
	}

}
