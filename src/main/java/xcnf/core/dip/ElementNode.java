/*
 * Evaluates the array operand, then the index, and reads one element of the array value by
 * reflection. The element is wrapped in the type that DipParser.getDipType gives it.
 */
package xcnf.core.dip;

import java.lang.reflect.Array;

/** Zugriff auf ein Element eines Array-Werts: {@code name[index]}. */
@Deprecated(forRemoval = false)
final class ElementNode implements DipNode {
    private final DipNode array;
    private final DipNode index;

    ElementNode(final DipNode array, final DipNode index) {
        this.array = array;
        this.index = index;
    }

    @Override
    public DipNode getNode(final DipParams params, final DipNode node) {
        // Never folded into a constant at parse time, even when both operands are constant.
        return this;
    }

    @Override
    public DipValue evaluate(final DipParams params) throws DipException {
        final DipValue arrayValue = array.evaluate(params);
        // A null array yields null before the index is evaluated at all.
        if (arrayValue.getType() == 0) {
            return arrayValue;
        }
        if (arrayValue.getType() != 11) {
            throw new DipException("array expected: " + DipValues.printType(arrayValue));
        }
        final DipValue indexValue = index.evaluate(params);
        // The conversion works in place, so afterwards indexValue is either type 0 or holds an
        // Integer for the cast below.
        DipValues.convertToInteger(indexValue);
        if (indexValue.getType() == 0) {
            return indexValue;
        }
        // Array.get works on any array kind and boxes primitive elements; an index out of range
        // throws ArrayIndexOutOfBoundsException, not DipException.
        final Object element = Array.get(arrayValue.getValue(), ((Integer) indexValue.getValue()).intValue());
        return new SimpleDipValue(DipParser.getDipType(element), element);
    }
}
