package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;

/**
 * A configurable editor that builds instances of T from a Configurables-JSON specification.
 *
 * @param <R> the runtime context
 * @param <E> the edit context
 * @param <T> the type of the built instances
 */
public interface ConfigType<R, E, T> extends Configurable<R, E>, ConfigEditor<T> {
}
