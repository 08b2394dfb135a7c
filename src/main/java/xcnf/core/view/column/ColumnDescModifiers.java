/*
 * Holds a shared stateless modifier that turns off select for every column description of a view,
 * handed out by disableAllSelectEnabled.
 */
package xcnf.core.view.column;

import java.util.stream.Stream;

public final class ColumnDescModifiers {
  public static final class DisableSelectModifier implements ColumnDescModifier {
    @Override
    public void modifyColumnDescs(String viewName, AbstractColumnDesc[] columnDescs) {
      Stream.of(columnDescs)
          .forEach(columnDesc -> columnDesc.setSelectEnabled(false));
    }
  }

  /**
   * One instance serves every caller since it keeps no state.
   */
  private static final ColumnDescModifier DISABLE_SELECT_MODIFIER = new DisableSelectModifier();

  private ColumnDescModifiers() {
  }

  public static ColumnDescModifier disableAllSelectEnabled() {
    return DISABLE_SELECT_MODIFIER;
  }
}
