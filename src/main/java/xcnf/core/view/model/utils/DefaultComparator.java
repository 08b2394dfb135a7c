/*
 * Orders arbitrary cell values. compare first settles null cases in compareNullObjects, then
 * passes non-null pairs to compareNotNullObjects, which picks a rule by the runtime types of both
 * values. nullFirst is the only state; it starts false, so nulls sort last until
 * setNullFirst(true) is called.
 */
package xcnf.core.view.model.utils;

import jakarta.annotation.Nonnull;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.function.ToIntBiFunction;

/*
 * This class compares dates by time, strings by the default Collator, mutually
 * assignable Comparable objects by compareTo and everything else by the string
 * representation. Null values are placed first or last depending on nullFirst.
 *
 */
public class DefaultComparator implements Comparator<Object>, Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean nullFirst;

    @Override
    public int compare(Object object1, Object object2) {
        return compareNullObjects(object1, object2, this::compareNotNullObjects);
    }

    /**
     * Two nulls are equal. With nullFirst true a null sorts before any value, so compare(null,
     * "a") is -1; with it false that call gives 1. Subclasses pass their own comparison for the
     * non-null case.
     */
    protected final <T> int compareNullObjects(T object1, T object2, ToIntBiFunction<T, T> notNullCompareFunction) {
        if (nullFirst) {
            if (object2 == null) {
                return (object1 == null) ? 0 : 1;
            }
            if (object1 == null) {
                return -1;
            }
        } else {
            if (object1 == null) {
                return (object2 == null) ? 0 : 1;
            }
            if (object2 == null) {
                return -1;
            }
        }
        return notNullCompareFunction.applyAsInt(object1, object2);
    }

    private int compareNotNullObjects(@Nonnull Object object1, @Nonnull Object object2) {
        if (object1 instanceof Date date1 && object2 instanceof Date date2) {
            return Long.compare(date1.getTime(), date2.getTime());
        }
        if (object1 instanceof String stringObject1 && object2 instanceof String stringObject2) {
            return Collator.getInstance().compare(stringObject1, stringObject2);
        }
        // compareTo is used only when one class is assignable from the other, so an Integer
        // against a Long skips it and is compared as text.
        if (object1 instanceof Comparable comperableObject1 && object2 instanceof Comparable
                && (object1.getClass().isAssignableFrom(object2.getClass()) || object2.getClass().isAssignableFrom(object1.getClass()))) {
            return comperableObject1.compareTo(object2);
        }
        // The strings go back through compare, where in this class they hit the Collator branch.
        return compare(object1.toString(), object2.toString());
    }

    public void setNullFirst(boolean nullFirst) {
        this.nullFirst = nullFirst;
    }

    public boolean isNullFirst() {
        return nullFirst;
    }
}
