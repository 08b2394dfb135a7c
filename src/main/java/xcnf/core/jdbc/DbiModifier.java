/*
 * Hook receiving an insert, update or delete on one model row.
 */
package xcnf.core.jdbc;

import xcnf.core.view.model.internal.DbiRawModel;

public interface DbiModifier {
    void addAfterStore(Dbi.OperationType operation, DbiRawModel model, int row) throws DbiException;
}
