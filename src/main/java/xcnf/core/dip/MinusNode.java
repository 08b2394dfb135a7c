package xcnf.core.dip;

/** Das einstellige Minus: rechnet 0 minus den Operanden. */
@Deprecated(forRemoval = false)
final class MinusNode extends OperationNode {

    @SuppressWarnings("boxing")
    MinusNode(final DipNode rightHandNode, final int operand) {
        // -a is computed as 0 - a, with the 0 an Integer (type 3).
        super(new ConstantNode(3, 0), operand, rightHandNode);
    }
}
