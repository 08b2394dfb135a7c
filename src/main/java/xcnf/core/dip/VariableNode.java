/*
 * A leaf that keeps the escape character, source index and name from parsing, and asks the params
 * for the value on each evaluation.
 */
package xcnf.core.dip;

/** Eine Variable, deren Wert die {@link DipParams} bei jeder Auswertung liefern. */
@Deprecated(forRemoval = false)
final class VariableNode implements DipNode {
    private final char escape;
    private final int src;
    private final String name;

    VariableNode(final char escape, final int src, final String name) {
        this.escape = escape;
        this.src = src;
        this.name = name;
    }

    @Override
    public DipNode getNode(final DipParams params, final DipNode node) {
        // Because this node is never a ConstantNode, any function that takes it as an argument is
        // not folded at parse time either.
        return this;
    }

    @Override
    public DipValue evaluate(final DipParams params) throws DipException {
        // Unknown names fail inside the params; XcnfParams, for example, throws for a name with no
        // matching column.
        return params.getValue(escape, src, name);
    }
}
