/*
 * Boolean column type that adds nothing to ColumnDescBoolean.
 */
package xcnf.core.view.column;

public final class ColumnDescNullBoolean extends ColumnDescBoolean {

}
