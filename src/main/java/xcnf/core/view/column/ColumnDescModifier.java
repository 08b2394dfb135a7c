/*
 * Contract for changing a view's column descriptions in place, plus two factories: one from a spec
 * string and one that copies from a source array.
 */
package xcnf.core.view.column;

import java.util.Optional;

import xcnf.core.configurable.ConfigTypeColumnDescModifier;
import xcnf.core.configurable.ConfigTypeException;
import xcnf.core.configurable.ConfigTypes;

/**
 * A ColumnDescModifier is used the edit the AbstractColumnDesc instances for a View.
 *
 */
public interface ColumnDescModifier {
  void modifyColumnDescs(String viewName, AbstractColumnDesc[] columnDescs);

  static ColumnDescModifier of(String columnModifierSpec) {
    // The spec is first tried as a configurable modifier through ConfigTypes; if that yields
    // nothing, a SimpleColumnDescModifier is built from the same spec.
    Optional<ColumnDescModifier> columnDescModifier = tryToInstantiateConfigurableColumnDescModifier(columnModifierSpec);
    return columnDescModifier.orElseGet(() -> new SimpleColumnDescModifier(columnModifierSpec));
  }

  private static Optional<ColumnDescModifier> tryToInstantiateConfigurableColumnDescModifier(String columnModifierSpec)
      throws ConfigTypeException {
    return ConfigTypes.initFrom(new ConfigTypeColumnDescModifier(), null, columnModifierSpec);
  }

  static ColumnDescModifier of(AbstractColumnDesc[] sourceColumnDescs) {
    // The returned modifier checks position by position that column names match and fails on a
    // target longer than the source; each target entry not equal to its source is replaced by a
    // clone of the source, and extra source columns are ignored.
    return (viewName, targetColumnDescs) -> {
      if (targetColumnDescs.length > sourceColumnDescs.length) {
        throw new IllegalArgumentException("Target model has more ColumnDescs then the source model");
      }
      for (int i = 0; i < targetColumnDescs.length; i++) {
        if (!targetColumnDescs[i].getColumnName().equals(sourceColumnDescs[i].getColumnName())) {
          throw new IllegalArgumentException("Column names do not match");
        }
        if (!targetColumnDescs[i].equals(sourceColumnDescs[i])) {
          targetColumnDescs[i] = sourceColumnDescs[i].makeClone();
        }
      }
    };
  }

}
