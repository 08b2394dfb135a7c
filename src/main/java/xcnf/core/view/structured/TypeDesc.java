package xcnf.core.view.structured;

import com.google.common.base.MoreObjects;

import xcnf.core.parser.SqlSplitter;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.model.ViewModel;

/**
 * The struct to store all informations of a type.
 */

public final class TypeDesc {

    /**
     * Type.
     */

    public int type;

    /**
     * Parent type.
     */

    int parentType;

    /**
     * Type description object to parent.
     */

    TypeDesc parent;

    /**
     * View name.
     */

    String viewName;

    /**
     * True, if type is a leaf.
     */

    boolean isLeaf;

    /**
     * Valid type.
     */

    boolean valid;

    /**
     * Index of type in the array of used types.
     */

    int index;

    /**
     * ViewModel description.
     */

    public ViewDesc viewDesc;

    /**
     * ViewModel to the type.
     */

    ViewModel model;

    /**
     * Column base in the model.
     */

    public int columnBase;

    int currentRow;

    /**
     * Link description in the type.
     */

    Object slot;

    String tableSyn;
    boolean skipFrom;

    int leafTypes;

    private String mySelect;
    private String myFrom;
    private String myWhere;

    /**
     * @return Returns the SELECT String
     */

    String getSelect(boolean isMaster) {

        // The three clauses are parsed together and cached on first use. isMaster only matters on
        // the first call, and the cached clauses are returned after that.
        if (mySelect == null) {
            makeClauses(isMaster);
        }

        return mySelect;
    }

    /**
     * @return Returns the FROM String
     */

    String getFrom(boolean isMaster) {

        if (myFrom == null) {
            makeClauses(isMaster);
        }

        return myFrom;
    }

    /**
     * @return Returns the where
     */

    String getWhere(boolean isMaster) {

        if (myWhere == null) {
            makeClauses(isMaster);
        }

        return myWhere;
    }

    /**
     * Return the model stored in this type description struct.
     *
     * @return The model.
     */
    ViewModel getModel() {
        return model;
    }

    private void makeClauses(boolean isMaster) {

        if (mySelect == null) {
            SqlSplitter sqlSplitter = new SqlSplitter();

            // viewDesc must already be set, as it is by getTypeDescs, before any clause is
            // requested.
            sqlSplitter.parseSql(viewDesc.getQuery());

            mySelect = sqlSplitter.getSelect(isMaster);
            // skipFrom comes from the keylist row and is passed to getFrom, not isMaster.
            myFrom = sqlSplitter.getFrom(skipFrom);
            myWhere = sqlSplitter.getWhere(true);
        }

    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("viewName", viewName)
                .add("type", type)
                .add("parentType", parentType)
                .toString();
    }

}
