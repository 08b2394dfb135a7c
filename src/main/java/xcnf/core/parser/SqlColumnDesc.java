/*
 * Holds the description of one select-list column: its alias, position, source expression, column,
 * table and schema names, JDBC type code, nullability and optional size, precision and scale.
 * Instances come only from the nested builder, whose setters write straight into one descriptor
 * that build hands back, so using the builder after build still changes the returned object. Most
 * fields stay mutable after building, and the SQL parser fills in schema, table and column names
 * later while resolving aliases.
 */
package xcnf.core.parser;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.sql.JDBCType;
import java.util.Optional;

import javax.annotation.Nullable;

public final class SqlColumnDesc {
  /**
   * Wraps one descriptor created up front; each setter returns the builder for chaining, and build
   * returns that same instance rather than a copy, so calling build twice yields the same object.
   */
  public final static class SqlColumnDescBuilder {
    private final SqlColumnDesc sqlColumnDesc;
    
    private SqlColumnDescBuilder(@Nullable String columnAlias, int columnIndex) {
      sqlColumnDesc = new SqlColumnDesc(columnAlias, columnIndex);
    }
    
    public final SqlColumnDescBuilder schemaName(String schemaName) {
      sqlColumnDesc.setSchemaName (schemaName);
      return this;
    }
    
    public final SqlColumnDescBuilder tableAlias(String tableAlias) {
      sqlColumnDesc.setTableAlias (tableAlias);
      return this;
    }
    
    public final SqlColumnDescBuilder tableName(String tableName) {
      // Unlike setTableName, this maps an empty table name to null, so "" and null both mean no
      // table qualifier.
      sqlColumnDesc.tableName = Strings.emptyToNull (tableName);
      return this;
    }
    
    public final SqlColumnDescBuilder columnExpression(String columnExpression) {
      sqlColumnDesc.setColumnExpression (columnExpression);
      return this;
    }
    
    public final SqlColumnDescBuilder columnName(String columnName) {
      sqlColumnDesc.columnName = columnName;
      return this;
    }
    
    public final SqlColumnDescBuilder columnType(int columnType) {
      sqlColumnDesc.setColumnType (columnType);
      return this;
    }
    
    public final SqlColumnDescBuilder nullable(boolean nullable) {
      sqlColumnDesc.nullable = nullable;
      return this;
    }
    
    /**
     * A null size gives Optional.empty(); precision and scale below behave the same and also start
     * empty when never set.
     */
    public final SqlColumnDescBuilder size(Integer size) {
      sqlColumnDesc.size = Optional.ofNullable (size);
      return this;
    }
    
    public final SqlColumnDescBuilder precision(Integer precision) {
      sqlColumnDesc.precision = Optional.ofNullable (precision);
      return this;
    }
    
    public final SqlColumnDescBuilder scale(Integer scale) {
      sqlColumnDesc.scale = Optional.ofNullable (scale);
      return this;
    }
    
    public final SqlColumnDesc build() {
      return sqlColumnDesc;
    }
  }
  
  /**
   * Zero-based position in the select list; builder(alias) without an index stores -1.
   */
  private final int columnIndex;
  private final String columnAlias;
  private String columnExpression;
  private String columnName;
  private String tableAlias;
  private String tableName;
  private String schemaName;
  /**
   * JDBC type code as in java.sql.Types; stays 0 unless set.
   */
  private int columnType;
  private boolean nullable;
  
  private Optional<Integer> size = Optional.empty();
  private Optional<Integer> precision = Optional.empty();
  private Optional<Integer> scale = Optional.empty();
  
  private SqlColumnDesc(@Nullable String columnAlias, int columnIndex) {
    super ();
    
    this.columnIndex = columnIndex;
    this.columnAlias = columnAlias;
  }
  
  /**
   * Shortcut for a descriptor whose position is unknown, recorded as column index -1.
   */
  public static SqlColumnDescBuilder builder(@Nullable String columnAlias) {
    return builder (columnAlias, -1);
  }
  public static SqlColumnDescBuilder builder(@Nullable String columnAlias, int columnIndex) {
    return new SqlColumnDescBuilder (columnAlias, columnIndex);
  }
  
  public final int getColumnIndex() {
    return columnIndex;
  }
  
  @Nullable
  public final String getColumnAlias() {
    return columnAlias;
  }
  
  @Nullable
  public final String getColumnExpression() {
    return columnExpression;
  }
  
  public final void setColumnExpression(@Nullable String columnExpression) {
    this.columnExpression = columnExpression;
  }

  @Nullable
  public final String getColumnName() {
    return columnName;
  }

  public final void setColumnName(@Nullable String columnName) {
    this.columnName = columnName;
  }

  public final String getTableAlias() {
    return tableAlias;
  }

  public final void setTableAlias(String tableAlias) {
    this.tableAlias = tableAlias;
  }

  public final String getTableName() {
    return tableName;
  }

  public final void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public final String getSchemaName() {
    return schemaName;
  }

  public final void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }
  
  public final int getColumnType() {
    return columnType;
  }

  public final void setColumnType(int columnType) {
    this.columnType = columnType;
  }
  
  public final boolean isNullable() {
    return nullable;
  }

  public final Optional<Integer> getSize() {
    return size;
  }
  
  public final Optional<Integer> getPrecision() {
    return precision;
  }
  
  public final Optional<Integer> getScale() {
    return scale;
  }
  
  /**
   * JDBCType.valueOf throws IllegalArgumentException for a type code it does not know, and
   * columnType is 0 unless it was set, so toString shows the raw code for such a descriptor.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper (getClass ())
                      .add ("columnIndex", columnIndex)
                      .add ("columnName", columnName)
                      .add ("columnAlias", columnAlias)
                      .add ("tableAlias", getTableAlias ())
                      .add ("columnType", columnTypeName (columnType))
                      .add ("columnExpression", getColumnExpression ())
                      .toString ();
  }

  /**
   * Returned as Object so toStringHelper prints either the enum constant name or the plain number.
   */
  private static Object columnTypeName(int columnType) {
    try {
      return JDBCType.valueOf (columnType);
    } catch (IllegalArgumentException e) {
      return columnType;
    }
  }
}
