/*
 * Presents the XCNF properties as a map for placeholder lookup and adds special keys that start
 * with a colon. Ordinary keys go to the wrapped properties. A special key becomes an SQL
 * where-term built from a view column, or "1=1" when no view model was given. To build the term it
 * briefly rewrites the column descriptor's table synonym and database column, asks the descriptor
 * for its condition, and then restores both fields, so the descriptor is unchanged once the call
 * returns.
 */
package xcnf.core.view.query;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ForwardingMap;

import jakarta.annotation.Nonnull;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import xcnf.core.context.XCNFProperties;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

final class PropertyResolver extends ForwardingMap<Object, Object> {

  private static final String SPECIAL_PREFIX = ":";

  private final ViewModel viewModel;
  private final XCNFProperties properties;

  private PropertyResolver(
      final ViewModel viewModel,
      final XCNFProperties properties) {
    this.viewModel = viewModel;
    this.properties = Objects.requireNonNull(properties);
  }

  static Map<Object, Object> of(@Nonnull final ViewModel viewModel) {
    return mapOf(viewModel, viewModel.getViewContext().getInstance(XCNFProperties.class));
  }

  static Map<Object, Object> of(@Nonnull final XCNFProperties properties) {
    return mapOf(null, properties);
  }

  private static Map<Object, Object> mapOf(
      final ViewModel viewModel,
      @Nonnull final XCNFProperties properties) {
    return new PropertyResolver(viewModel, properties);
  }

  @Override
  protected Map<Object, Object> delegate() {
    return properties;
  }

  @Override
  public boolean containsKey(final Object key) {
    // Special keys are always reported as present, whether or not they name an existing column, so
    // an unknown column only fails in get.
    if (isSpecialKey(key)) {
      return true;
    } else {
      return super.containsKey(key);
    }
  }

  @Override
  public Object get(final Object key) {
    // Non-String keys return null here even if the wrapped properties hold them.
    if (!(key instanceof String)) {
      return null;
    }
    return isSpecialKey(key) ? getSpecial(specialKeyOf((String) key)) : super.get(key);
  }

  private static boolean isSpecialKey(final Object key) {
    return key instanceof final String keyString
        && keyString.startsWith(SPECIAL_PREFIX);
  }

  private String getSpecial(final String specialKey) {
    // Without a view model, as with the properties-only factory, every special key resolves to the
    // always-true "1=1".
    return viewModel == null ? "1=1" : getWhereTerm(specialKey);
  }

  /**
   * The text after the colon is "column [tableSyn [dbColumn]]". For ":NAME t1 NAME_COL" the column
   * NAME is looked up, and t1 and NAME_COL replace its table synonym and database column. Parts
   * that are left out keep the descriptor's own values, and words after the third are ignored.
   */
  private String getWhereTerm(final String whitespaceSeparatedParameters) {
    final Iterator<String> parameterIterator =
        Splitter.on(CharMatcher.whitespace()).omitEmptyStrings()
            .split(whitespaceSeparatedParameters).iterator();

    // A key of ":" or ":   " leaves nothing after splitting and is rejected.
    if (!parameterIterator.hasNext()) {
      throw new IllegalArgumentException("Invalid special XCNF query property specification encountered.");
    }

    final String columnName = parameterIterator.next();
    final int columnIndex = viewModel.findColumn(columnName);

    if (columnIndex == -1) {
      throw new IllegalArgumentException("Special XCNF query property column not found: " + columnName);
    }

    final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(columnIndex);
    final String tableSyn = parameterIterator.hasNext() ? parameterIterator.next() : columnDesc.getTableSyn();
    final String dbColumn = parameterIterator.hasNext() ? parameterIterator.next() : columnDesc.dbColumn;

    final String savedTableSyn = columnDesc.getTableSyn();
    final String savedDbColumn = columnDesc.dbColumn;

    // The finally block restores the saved values even when getCondition or the binding check
    // throws.
    try {
      columnDesc.setTableSyn(tableSyn);
      columnDesc.dbColumn = dbColumn;

      final Condition condition = columnDesc.getCondition();

      // The term is returned as plain text for splicing into SQL, so a condition that carries
      // bound values cannot be expressed here.
      if (!condition.getBindings().isEmpty()) {
        throw new IllegalStateException();
      }

      // A column with select disabled contributes "1=1", which leaves the surrounding where clause
      // unaffected.
      return columnDesc.isSelectEnabled() ? condition.getSQL() : "1=1";
    } finally {
      columnDesc.setTableSyn(savedTableSyn);
      columnDesc.dbColumn = savedDbColumn;
    }
  }

  private static String specialKeyOf(final String key) {
    return key.substring(SPECIAL_PREFIX.length());
  }

  @Override
  public int hashCode() {
    return delegate().hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    } else if (other == null || other.getClass() != this.getClass()) {
      return false;
    } else {
      final PropertyResolver that = (PropertyResolver) other;
      return this.delegate().equals(that.delegate());
    }
  }
}
