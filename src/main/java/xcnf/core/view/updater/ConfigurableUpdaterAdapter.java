package xcnf.core.view.updater;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;

/**
 * Base class for updaters that are configured through annotated fields instead of a parameter string.
 */
public abstract class ConfigurableUpdaterAdapter extends UpdaterAdapter implements AnnotatedConfigurable<ViewContext, ConfigurableFactory>
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigurableUpdaterAdapter.class);

    /**
     * Configuration comes from the annotated fields, so a parameter string is only logged as an
     * error and then ignored.
     */
    @Override
    public void parseParams(String paramString) throws IllegalArgumentException {
        logger.error("Updater#parseParams(String) should usually not called for derived configurable updaters.");
    }
}
