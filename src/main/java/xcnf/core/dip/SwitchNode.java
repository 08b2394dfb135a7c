/*
 * Conditional node that evaluates a condition and then exactly one of two branches: the left one
 * for true, the right one for false. getNode folds it to a constant only when the condition and
 * both branches are constants.
 */
package xcnf.core.dip;

@Deprecated(forRemoval = false)
final class SwitchNode implements DipNode {
    private final DipNode eval, leftHand, rightHand;

    public SwitchNode(DipNode eval, DipNode leftHand, DipNode rightHand) {
        this.eval      = eval;
        this.leftHand  = leftHand;
        this.rightHand = rightHand;
    }

    @Override
    public DipNode getNode(DipParams params, DipNode node) throws DipException {
        if (this.eval instanceof ConstantNode && this.leftHand instanceof ConstantNode && this.rightHand instanceof ConstantNode) {
            return DipParser.copyValue(this, node, params);
        }
        return this;
    }

    @Override
    public DipValue evaluate(final DipParams params) throws DipException {
        final DipValue ifValue = eval.evaluate(params);
        // convertTo leaves a value of type 0 unchanged and turns the other convertible types into
        // Boolean, e.g. a string "0" becomes false.
        DipValues.convertTo(ifValue, 2);

        return switch (ifValue.getType()) {
        // A null condition is returned as the result itself, so neither branch is evaluated.
        case 0 -> ifValue;
        case 2 -> ((Boolean) ifValue.getValue()).booleanValue() ? this.leftHand.evaluate(params) : this.rightHand.evaluate(params);
        default -> throw new DipException("invalid switch value: " + DipValues.printType(ifValue));
        };
    }
}
