package xcnf.core.parser;

/** A table of a FROM clause: schema (or null), table name and alias. */
public record SqlTableDesc(String schemaName, String tableName, String tableAlias) {
}
