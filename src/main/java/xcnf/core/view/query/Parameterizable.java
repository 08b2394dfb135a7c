package xcnf.core.view.query;

import java.util.Optional;

/**
 * Holds named parameter values that queries of a view may refer to.
 */
public interface Parameterizable {

  Optional<Object> getParameterValue(String name);

  /**
   * @return the previous value
   */
  Optional<Object> putParameterValue(String name, Object value);
}
