package xcnf.core.view.model.utils;

import java.util.HashMap;
import java.util.Map;

import xcnf.core.view.model.ViewModel;

/*
 * This class converts objects to indizes. The index represents the position of an
 * object within the specified list, or its row within a column of a view model.
 * The objects are compared by these indizes.
 *
 */
public final class ListComparator extends DefaultComparator {
    private static final long serialVersionUID = 1L;
    private Object[] myList;
    private Map<Object, Integer> myHashtable;
    private ViewModel myModel;
    private int myColumnIndex;

    /**
     * Copies the array, so later changes to the caller's array have no effect until init is called
     * again.
     */
    public void init(Object[] list) {
        myList = list.clone();
    }

    public void init(ViewModel model, int columnIndex) {
        myModel = model;
        myColumnIndex = columnIndex;
    }

    /**
     * Must be called after init and before compare. A model set by init takes precedence over a
     * list; for a duplicated value the last index wins, e.g. list {a, b, a} maps a to 2.
     */
    public void upgrade() {
        if (myModel != null) {
            int rows = myModel.getRowCount();
            myHashtable = HashMap.newHashMap(rows);
            for(int i = 0; i < rows;++i) {
                Object value = myModel.getValueAt(i, myColumnIndex);
                myHashtable.put(value, i);
            }
        } else {
            myHashtable = HashMap.newHashMap(myList.length);
            for(int i = 0; i < myList.length;++i) {
                myHashtable.put(myList [i], i);
            }
        }
    }

    @Override
    public int compare(Object object1, Object object2) {
        // Values not in the list map to null, so they sort like nulls, before or after the listed
        // ones depending on nullFirst.
        return compareNullObjects(object1, object2, (obj1, obj2) -> comp(myHashtable.get(obj1), myHashtable.get(obj2)));
    }

    private int comp(Integer object1, Integer object2) {
        return compareNullObjects(object1, object2, Integer::compareTo);
    }
}
