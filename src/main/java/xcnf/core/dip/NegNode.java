/*
 * Logical negation node that evaluates only its right operand, converts it to Boolean and inverts
 * it in that value object. The TRUE constant given to the superclass as the left operand is not
 * evaluated.
 */
package xcnf.core.dip;

@Deprecated(forRemoval = false)
final class NegNode extends OperationNode {

    @SuppressWarnings("boxing")
    public NegNode(int operand, DipNode rightHandNode) {
        super(new ConstantNode(2, Boolean.TRUE), operand, rightHandNode);
    }

    @Override
    public DipValue evaluate(DipParams dipParams) throws DipException {
        DipValue rightHandValue = getRh().evaluate(dipParams);
        DipValues.convertToBoolean(rightHandValue);
        Boolean value = (Boolean) rightHandValue.getValue();
        rightHandValue.setValue(!value);
        return rightHandValue;
    }

}
