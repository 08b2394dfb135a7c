/*
 * Evaluates the struct operand, looks the attribute up as a key of the resulting Map, and wraps
 * the found object in the type that DipParser.getDipType gives it.
 */
package xcnf.core.dip;

import java.util.Map;

/** Zugriff auf ein Attribut eines Struct-Werts: {@code name.attribute}. */
@Deprecated(forRemoval = false)
final class AttributeNode implements DipNode {
    private final DipNode struct;
    private final String attribute;

    AttributeNode(final DipNode struct, final String attribute) {
        this.struct = struct;
        this.attribute = attribute;
    }

    @Override
    public DipNode getNode(final DipParams params, final DipNode node) {
        // Never folded into a constant at parse time, even when the struct operand is constant.
        return this;
    }

    @Override
    public DipValue evaluate(final DipParams params) throws DipException {
        final DipValue structValue = struct.evaluate(params);
        // A null struct (type 0) is passed on as the result instead of failing.
        if (structValue.getType() == 0) {
            return structValue;
        }
        if (!(structValue.getValue() instanceof Map<?, ?> map)) {
            throw new DipException("struct expected: " + DipValues.printType(structValue));
        }
        // A missing key and a key stored with null both give null here and are typed alike.
        final Object value = map.get(attribute);
        return new SimpleDipValue(DipParser.getDipType(value), value);
    }
}
