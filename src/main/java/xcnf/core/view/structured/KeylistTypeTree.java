package xcnf.core.view.structured;

import java.util.Arrays;
import java.util.StringTokenizer;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Implements a typeTree which you can initialize with a keylist from the database.
 */

public final class KeylistTypeTree implements TypeTree {

    private String keylist;
    private String typeColumn;
    private String viewColumn;
    private String isLeafColumn;
    private String parentColumn;
    private String validColumn;
    private String tableSynColumn;
    private String skipFromColumn;

    private TypeDesc[] typeDescs;    // all types
    private TypeDesc[] newTypeDesc;        // all to used types
    private int leafCount;    // number of leafs to used types

    // master detail implementation

    private ViewModel masterModel;
    private int masterRow;
    private LinkDesc linkDesc;

    private String whereTerm;

    private ViewContext context;

    /**
     * Constructor.
     */

    public KeylistTypeTree() {
    }

    /**
     * Read parameters from the viewDesc.
     * <p>
     * They are sorted in the following order.
     * <br>
     * <li>keylist - name of the keylist</li>
     * <li>type column - name of the table type column</li>
     * <li>viewname column - name of the view name column</li>
     * <li>isLeaf column - name of the isLeaf column</li>
     * <li>parent column - name of the parent column</li>
     * <li>valid column - name of the valid column</li>
     * <li>table synonym column - name of the table column</li>
     * <li>skipfrom column - name of the skipfrom column</li>
     *
     * @param params parameters of the viewModel
     */

    @Override
    public void parseParams(String params) {

        // Expects eight whitespace-separated tokens in the documented order. Fewer tokens make
        // nextToken throw NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(params);

        keylist = tokenizer.nextToken();
        typeColumn = tokenizer.nextToken();
        viewColumn = tokenizer.nextToken();
        isLeafColumn = tokenizer.nextToken();
        parentColumn = tokenizer.nextToken();
        validColumn = tokenizer.nextToken();
        tableSynColumn = tokenizer.nextToken();
        skipFromColumn = tokenizer.nextToken();
    }

    @Override
    public void build(ViewContext context) {

        this.context = context;

        //--- parent-Relations aufbauen

        ViewModel typeModel = ViewContexts.getKeylist(context, keylist).getBaseModel();
        int rows = typeModel.getRowCount();

        // newTypeDesc is a scratch buffer of full size, shared by getTypeDescs, getDelete and
        // getInsert; their results are copied out of it.
        typeDescs = new TypeDesc[rows];
        newTypeDesc = new TypeDesc[rows];

        TypeDesc typeDesc;
        Integer parent;

        for (int row = 0; row < rows; row++) {
            typeDesc = new TypeDesc();
            typeDesc.type = ViewModels.getValueAt(typeModel, row, typeColumn, Integer.class);
            typeDesc.viewName = ViewModels.getValueAt(typeModel, row, viewColumn, String.class);
            typeDesc.isLeaf = ViewModels.getValueAt(typeModel, row, isLeafColumn, Boolean.class);
            typeDesc.valid = ViewModels.getValueAt(typeModel, row, validColumn, Boolean.class);
            typeDesc.tableSyn = ViewModels.getValueAt(typeModel, row, tableSynColumn, String.class);
            typeDesc.skipFrom = ViewModels.getValueAt(typeModel, row, skipFromColumn, Boolean.class);

            parent = ViewModels.getValueAt(typeModel, row, parentColumn, Integer.class);
            // A null parent column becomes -1, which matches no type, so setParent leaves parent
            // null.
            typeDesc.parentType = (parent != null) ? parent : -1;

            typeDescs[row] = typeDesc;
        }

        //--- build tree

        for (TypeDesc element : typeDescs) {

            typeDesc = element;
            // Links must be set for all types before leaves are collected, because setLeafs walks
            // up the parent chain.
            setParent(typeDesc, typeDesc.parentType);
        }

        //--- leafTypes ermitteln

        for (TypeDesc element : typeDescs) {

            typeDesc = element;

            if (typeDesc.valid && typeDesc.isLeaf) {

                setLeafs(typeDesc, typeDesc.type);
            }
        }

    }

    private void setParent(TypeDesc typeDesc, int type) {

        // find a valid parent

        for (TypeDesc t : typeDescs) {

            if (type == t.type) {

                // Only a valid type with a view counts as a parent. Otherwise the search moves on
                // to that type's own parent, so hidden levels are skipped. A parent cycle of
                // non-view types would recurse without end.
                if (t.viewName != null && t.valid) { //--- is really a parent

                    typeDesc.parent = t;

                } else { //--- search further up the tree

                    setParent(typeDesc, t.parentType);
                }

                break;
            }
        }

    }

    private static void setLeafs(TypeDesc typeDesc, int leafType) {

        TypeDesc td = typeDesc;

        // Every valid ancestor gets the leaf bit ORed in. The walk stops at the first invalid one.
        while ((td != null) && td.valid) {
            td.leafTypes |= leafType;

            td = td.parent;
        }

    }

    /**
     * @param code type code
     * @return all to type assigned types
     */

    @Override
    public int expand(int code) {

        // Each type is a bit. For example, leaf 4 with parent 2 and grandparent 1 expands to 7.
        // Bits added during the loop are expanded too when later types are checked.
        for (TypeDesc typeDesc : typeDescs) {
            if ((code & typeDesc.type) != 0) {
                code = exp(typeDesc, code);
            }
        }

        return code;
    }

    private static int exp(TypeDesc typeDesc, int code) {

        if (typeDesc.parent != null) { // old parent

            typeDesc = typeDesc.parent;

            if ((code & typeDesc.type) == 0) { // not in set

                // Adding is the same as OR here, because the bit is known to be clear.
                code += typeDesc.type;

                code = exp(typeDesc, code);
            }

        }

        return code;
    }

    /**
     * @param code the actual type code
     * @return all reduced types
     */

    @Override
    public int reduce(int code) {

        int result = 0;

        for (TypeDesc typeDesc : typeDescs) {
            // Only leaf bits survive. For example, code 7 with leaf 4 reduces to 4.
            if (((code & typeDesc.type) != 0) && typeDesc.isLeaf) {
                result += typeDesc.type;
            }
        }

        return result;
    }

    /**
     * Set Masterdata.
     *
     * @param masterModel the masterModel to set
     * @param masterRow the new masterRow
     * @param linkDesc the new linkdescription
     */

    @Override
    public void setMasterModel(ViewModel masterModel, int masterRow, LinkDesc linkDesc) {

        this.masterModel = masterModel;
        this.masterRow = masterRow;
        this.linkDesc = linkDesc;
    }

    /**
     * @param whereTerm add WHERE Term
     */

    @Override
    public void setWhere(String whereTerm) {
        this.whereTerm = whereTerm;
    }

    /**
     * @param code type bitmap
     * @return the types belonged to the master code
     */

    @Override
    public TypeDesc[] getTypeDescs(int code) {

        int count = 0;

        leafCount = 0;

        for (int i = 0; i < typeDescs.length; i++) {

            TypeDesc typeDesc = typeDescs[i];

            // Index 0 is always included as the base type, whatever the code.
            if (((code & typeDesc.type) != 0 && typeDesc.viewName != null && typeDesc.valid) || (i == 0)) {

                if (typeDesc.viewDesc == null) {

                    ViewModelGenerator<?> generator = ViewModelGenerator.generator(context);
                    generator.viewName(typeDesc.viewName);

                    // Only the base type's model is bound to the master row.
                    if (i == 0 && masterModel != null) {
                        generator.masterModel(masterModel, linkDesc, masterRow);
                    }

                    generator.noData();

                    if (whereTerm != null) {
                        // The WHERE term is prefixed with the type's table synonym, so it must be
                        // a column expression without a qualifier.
                        generator.andWhere(typeDesc.tableSyn + "." + whereTerm);
                    }

                    typeDesc.model = generator.generateViewModel();
                    typeDesc.viewDesc = generator.getViewDesc();

                }

                if (typeDesc.isLeaf) {
                    leafCount++;
                }

                newTypeDesc[count++] = typeDesc;

            } else if (typeDesc.viewDesc != null && typeDesc.viewName != null) {

                // Types left out of the code drop their cached model, so a later call builds it
                // again.
                typeDesc.viewDesc = null;
                typeDesc.model = null;

            } else if (((code & typeDesc.type) != 0) && typeDesc.viewName == null) { // for OBJECTTYPE

                // A type without a view (OBJECTTYPE) gets a placeholder ViewDesc that allows both
                // insert and delete.
                typeDesc.viewDesc = new ViewDesc();

                typeDesc.viewDesc.setInsertRight(true);
                typeDesc.viewDesc.setDeleteRight(true);

                if (typeDesc.isLeaf) {
                    leafCount++;
                }

                newTypeDesc[count++] = typeDesc;
            }

        }

        TypeDesc[] result = new TypeDesc[count];

        for (int i = 0; i < count; i++) {

            result[i] = newTypeDesc[i];
            // index records the position within the last result; a later call overwrites it.
            result[i].index = i;
        }

        return result;
    }

    /**
     * @param typeDescs list of typeDescs
     * @return a new TypeDescs array with only leafs
     */

    @Override
    public TypeDesc[] getLeafDescs(TypeDesc[] typeDescs) {

        // leafCount comes from the last getTypeDescs call. The typeDescs passed in must come from
        // that call, or the array is too small or too large.
        TypeDesc[] result = new TypeDesc[leafCount];

        int count = 0;

        for (TypeDesc element : typeDescs) {
            if (element.isLeaf) {
                result[count++] = element;
            }
        }

        return result;
    }

    /**
     * @return only leafs
     */

    public TypeDesc[] getLeafDescs() {

        int count = 0;

        for (TypeDesc element : typeDescs) {
            if (element.isLeaf) {
                count++;
            }
        }

        int code = 0;
        TypeDesc[] result = new TypeDesc[count];

        count = 0;
        for (TypeDesc element : typeDescs) {
            if (element.isLeaf) {
                result[count++] = element;

                code += element.type;
            }
        }

        // Loads a view description for every type with a view and resets leafCount. The returned
        // array is the full list of leaves.
        getTypeDescs(code); // distribute view names

        return result;
    }

    /**
     * @param oldCode old code
     * @param newCode new code
     * @return all, which should be deleted beyond the old and new code
     */

    @Override
    public TypeDesc[] getDelete(int oldCode, int newCode) {

        oldCode = expand(oldCode);
        newCode = expand(newCode);

        int count = 0;

        for (TypeDesc typeDesc : typeDescs) {
            // getDelete and getInsert compare the expanded codes, so shared parent types are
            // neither deleted nor inserted.
            if (((typeDesc.type & oldCode) != 0) && ((typeDesc.type & newCode) == 0)) {
                newTypeDesc[count++] = typeDesc;
            }
        }

        return Arrays.copyOf(newTypeDesc, count);
    }

    /**
     * @param oldCode old code
     * @param newCode new code
     * @return all, which should be inserted beyond the old and new code
     */

    @Override
    public TypeDesc[] getInsert(int oldCode, int newCode) {

        oldCode = expand(oldCode);
        newCode = expand(newCode);

        int count = 0;

        for (TypeDesc typeDesc : typeDescs) {
            if (((typeDesc.type & oldCode) == 0) && ((typeDesc.type & newCode) != 0)) {
                newTypeDesc[count++] = typeDesc;
            }
        }

        return Arrays.copyOf(newTypeDesc, count);
    }

}
