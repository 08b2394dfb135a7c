package xcnf.core.view.query;

import java.util.Optional;

/**
 * Holds named parameter values that queries of a view may refer to.
 */
public interface Parameterizable {

  /**
   * Without parameters every value is reported unset, so queries use their defaults.
   */
  default Optional<Object> getParameterValue(String name) {
    return Optional.empty();
  }

  /**
   * @return the previous value
   * @throws UnsupportedOperationException if no parameters are kept
   */
  default Optional<Object> putParameterValue(String name, Object value) {
    throw new UnsupportedOperationException("no parameters in " + getClass().getName());
  }
}
