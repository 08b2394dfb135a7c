/*
 * Supplies the relation type code that the relation mappers and updaters bind into their SQL.
 */
package xcnf.core.app.view;

public interface AppItemRelationType {

    Integer getRelationType();

}
