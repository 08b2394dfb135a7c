/*
 * An always-true condition, the SQL "1=1" with no bindings, which leaves any where clause it joins
 * unaffected. get returns the one shared instance.
 */
package xcnf.core.view.query;

import com.google.common.base.MoreObjects;

import java.util.List;

final class VoidCondition implements Condition {

  private static final VoidCondition SINGLETON = new VoidCondition();

  private VoidCondition() {
  }

  public static VoidCondition get() {
    return SINGLETON;
  }

  @Override
  public String getSQL() {
    return "1=1";
  }

  @Override
  public List<Object> getBindings() {
    return List.of();
  }

  @Override
  public boolean isSingleTerm() {
    return true;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("sql", getSQL())
        .toString();
  }
}
