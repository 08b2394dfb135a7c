/*
 * Abstract base for column descriptors that also take their configuration through the annotated
 * configurable mechanism with a ViewContext.
 */
package xcnf.core.view.column;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import xcnf.core.context.ViewContext;

abstract class ConfigurableColumnDesc extends AbstractColumnDesc
		implements AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
}
