package xcnf.core.dip;

import java.util.Objects;

/** Ein allgemeiner Operationsknoten verarbeitet zwei Operanden und einen Operator. */
@Deprecated(forRemoval = false)
public class OperationNode implements DipNode {

    private static final String NO_APPLICABLE_OPERATION = "operation not applicable";

    /**
     * One result object is reused by every evaluation, so a returned value is only valid until
     * this node is evaluated again.
     */
    private final SimpleDipValue myValue = new SimpleDipValue();

    private DipNode myLh;

    private DipNode myRh;

    private final int myOp;

    /**
     * Erzeugt einen Operationsknoten mit dem linken und rechten Operanden und dem Operator.
     *
     * <p>
     * {@code lhNode ist der linke Operand}
     *
     * <p>
     * {@code op ist der Operator}
     *
     * <p>
     * {@code rhNode ist der rechte Operand}
     */
    public OperationNode(final DipNode lhNode, final int op, final DipNode rhNode) {
        myLh = lhNode;
        myOp = op;
        myRh = rhNode;
    }

    /**
     * Setzt die Operanden eines OperationNodes.
     */
    public void setNodes(final DipNode lhNode, final DipNode rhNode) {
        myLh = lhNode;
        myRh = rhNode;
    }

    /** Liefert den rechten Operanden. */
    protected DipNode getRh() {
        return myRh;
    }

    /** Liefert bei zwei konstanten Operanden einen Knoten mit dem berechneten Wert, sonst diesen Knoten. */
    @Override
    public DipNode getNode(final DipParams params, final DipNode dstNode) throws DipException {
        if ((myLh instanceof ConstantNode) && (myRh instanceof ConstantNode)) {
            // Both operands are constants, so the result is fixed and can be computed once when
            // parsed.
            return DipParser.copyValue(this, dstNode, params);
        }
        return this;
    }

    /**
     * Führt die Operation aus.
     *
     * <p>
     * {@code Liefert den Wert der Operation} {@code DipException bei einem Fehler,}
     * {@code z.B. einem falschen Argument-Typ}
     */
    @Override
    public DipValue evaluate(final DipParams params) throws DipException {
        final DipValue lhv = myLh.evaluate(params);
        // OR (2) and AND (3) short-circuit on the left hand value
        if (myOp == 2) {
            DipValues.convertToBoolean(lhv);
            // Compares by identity with Boolean.TRUE; this works because convertToBoolean stores
            // autoboxed values, which are the shared Boolean constants.
            if (lhv.getValue() == Boolean.TRUE) {
                return lhv;
            }
        } else if (myOp == 3) {
            DipValues.convertToBoolean(lhv);
            if (lhv.getValue() == Boolean.FALSE) {
                return lhv;
            }
        }
        // The right operand is only evaluated when the left does not settle OR or AND, or for any
        // other operator.
        final DipValue rhv = myRh.evaluate(params);
        convertTypes(lhv, rhv);
        return switch (this.myOp) {
            // Equality codes 4 and 5 compare even when one side is null-typed; the ordering codes
            // 6 to 9 give a null result then.
            case 4, 5 -> comp(lhv, rhv);
            case 6, 7, 8, 9 -> compare(lhv, rhv);
            // For the remaining operators, a null-typed operand makes the whole result null.
            default ->
                (lhv.getType() == 0) || (rhv.getType() == 0) ?
                        nullValue() :
                        evaluate(lhv.getValue(), rhv.getValue(), lhv.getType());
        };
    }

    private DipValue nullValue() {
        myValue.setType(0);
        myValue.setValue(null);
        return myValue;
    }

    /**
     * Gleicht die Typen der beiden Operanden je nach Operator an. Die Booleschen AND- und OR-Operatoren setzen
     * die Operanden immer in den Boolean-Typ um. Bei Vergleichen wird der Operand mit dem kleineren Typ in den
     * Typ des anderen umgewandelt, bei den übrigen Operatoren werden die Operanden in den zulässigen Typbereich
     * gebracht.
     *
     * @param leftHandValue
     *            der linke Operand, ein DipValue-Objekt
     * @param rightHandValue
     *            der rechte Operand, ein DipValue-Objekt
     */
    @SuppressWarnings("boxing")
    private void convertTypes(final DipValue leftHandValue, final DipValue rightHandValue) throws DipException {
        switch (myOp) {
            // AND and OR work only on Booleans, whatever the operand types are.
            case 2, 3:
                DipValues.convertToBoolean(leftHandValue);
                DipValues.convertToBoolean(rightHandValue);
                break;
            case 4, 5, 6, 7, 8, 9:
                convertSimple(leftHandValue, rightHandValue);
                break;
            case 10:
                // Addition (10) allows Integer up to String, so 1 + "a" turns 1 into "1" and gives
                // "1a".
                convertBounds(leftHandValue, rightHandValue, 3, 6);
                break;
            case 11, 12, 13:
                // Subtraction, multiplication and division allow Integer up to Double, so a String
                // operand becomes a Double.
                convertBounds(leftHandValue, rightHandValue, 3, 5);
                break;
            case 14, 15:
                // The bit operators allow only Integer and Long, so a Double operand becomes a
                // Long.
                convertBounds(leftHandValue, rightHandValue, 3, 4);
                break;
            default:
                break;
        }
    }

    private static void convertSimple(final DipValue leftHandValue, final DipValue rightHandValue)
            throws DipException {
        final int leftHandType = leftHandValue.getType();
        final int rightHandType = rightHandValue.getType();
        // The lower type code is converted to the higher one, e.g. Integer (3) with Double (5)
        // gives two Doubles.
        if (leftHandType < rightHandType) {
            DipValues.convertTo(leftHandValue, rightHandValue.getType());
        } else if (rightHandType < leftHandType) {
            DipValues.convertTo(rightHandValue, leftHandValue.getType());
        }
    }

    private static void convertBounds(final DipValue leftHandValue, final DipValue rightHandValue, final int lowerType,
            final int upperType) throws DipException {
        final int leftHandType = leftHandValue.getType();
        final int rightHandType = rightHandValue.getType();
        if ((lowerType <= leftHandType) && (leftHandType <= upperType)) {
            if ((lowerType <= rightHandType) && (rightHandType <= upperType)) {
                convertSimple(leftHandValue, rightHandValue);
            } else {
                // The other value is converted to the in-range type, as in the mirrored case below;
                // a value that cannot be converted fails here.
                DipValues.convertTo(rightHandValue, leftHandValue.getType());
            }
        } else if ((lowerType <= rightHandType) && (rightHandType <= upperType)) {
            DipValues.convertTo(leftHandValue, rightHandValue.getType());
        } else {
            // both values not in the bounds
            if ((upperType >= leftHandType) && (upperType >= rightHandType)) {
                DipValues.convertTo(leftHandValue, lowerType);
                DipValues.convertTo(rightHandValue, lowerType);
            } else {
                // at least one value above the upper bound
                DipValues.convertTo(leftHandValue, upperType);
                DipValues.convertTo(rightHandValue, upperType);
            }
        }
    }

    private DipValue comp(final DipValue lhv, final DipValue rhv) {
        final Object leftHandValueObject = lhv.getValue();
        final Object rightHandValueObject = rhv.getValue();
        myValue.setType(2);
        if (myOp == 4) {
            // Objects.equals needs matching classes after conversion; an Integer 1 and a Long 1
            // would not be equal.
            myValue.setValue(Objects.equals(leftHandValueObject, rightHandValueObject));
        } else {
            myValue.setValue(!Objects.equals(leftHandValueObject, rightHandValueObject));
        }
        return myValue;
    }

    @SuppressWarnings("unchecked")
    private DipValue compare(final DipValue lhv, final DipValue rhv) {
        if ((lhv.getType() == 0) || (rhv.getType() == 0)) {
            return nullValue();
        }
        // Both values have the same type after convertSimple, so compareTo sees two objects of one
        // class.
        final Comparable<Object> comp1 = (Comparable<Object>) lhv.getValue();
        final Comparable<Object> comp2 = (Comparable<Object>) rhv.getValue();
        myValue.setType(2);
        final int res = comp1.compareTo(comp2);
        Object value = Boolean.TRUE;
        switch (myOp) {
            // Code 6 is less than, 7 less or equal, 8 greater than and 9 greater or equal.
            case 6:
                if (res >= 0) {
                    value = Boolean.FALSE;
                }
                break;
            case 7:
                if (res > 0) {
                    value = Boolean.FALSE;
                }
                break;
            case 8:
                if (res <= 0) {
                    value = Boolean.FALSE;
                }
                break;
            case 9:
                if (res < 0) {
                    value = Boolean.FALSE;
                }
                break;
            default:
                break;
        }
        myValue.setType(2);
        myValue.setValue(value);
        return myValue;
    }

    /**
     * Führt den Operator zwischen zwei Objekten vom Typ type aus.
     *
     * <p>
     * {@code lhv der linke Operand}
     *
     * <p>
     * {@code rhv der rechte Operand}
     *
     * <p>
     * {@code type der gemeinsame Typ der Operanden}
     *
     * <p>
     * {@code Das Ergebnis der Operation, null bei Date-Operanden}
     *
     * <p>
     * {@code DipException wenn der Operator nicht zum Typ passt}
     */
    private DipValue evaluate(final Object lhv, final Object rhv, final int type) throws DipException {
        final DipValue value;
        switch (type) {
            case 1:
                // Date operands have no arithmetic; null is returned as the result instead of a
                // value.
                value = null;
                break;
            case 2:
                value = evaluateBoolean((Boolean) lhv, (Boolean) rhv);
                break;
            case 3:
                value = evaluateInteger((Integer) lhv, (Integer) rhv);
                break;
            case 4:
                value = evaluateLong((Long) lhv, (Long) rhv);
                break;
            case 5:
                value = evaluateDouble((Double) lhv, (Double) rhv);
                break;
            case 6:
                value = evaluateString((String) lhv, (String) rhv);
                break;
            default:
                throw new DipException("can't operate on unknown type " + DipValues.printType(type));
        }
        return value;
    }

    private DipValue evaluateBoolean(final Boolean b1, final Boolean b2) throws DipException {
        final boolean leftHandBoolean = b1.booleanValue();
        final boolean rightHandBoolean = b2.booleanValue();
        Boolean res = Boolean.FALSE;
        switch (myOp) {
            case 2:
                if (leftHandBoolean || rightHandBoolean) {
                    res = Boolean.TRUE;
                }
                break;
            case 3:
                if (leftHandBoolean && rightHandBoolean) {
                    res = Boolean.TRUE;
                }
                break;
            default:
                throw new DipException(NO_APPLICABLE_OPERATION);
        }
        myValue.setType(2);
        myValue.setValue(res);
        return myValue;
    }

    private DipValue evaluateInteger(final Integer i1, final Integer i2) throws DipException {
        final int leftHandIntValue = i1.intValue();
        final int rightHandIntValue = i2.intValue();
        final Integer res = switch (this.myOp) {
            case 10:
                yield leftHandIntValue + rightHandIntValue;
            case 11:
                yield leftHandIntValue - rightHandIntValue;
            case 12:
                yield leftHandIntValue * rightHandIntValue;
            case 13:
                // Division by zero is reported as a DipException. Integer overflow wraps around
                // without an error.
                if (rightHandIntValue == 0) {
                    throw new DipException("division by zero");
                }
                yield leftHandIntValue / rightHandIntValue;
            case 14:
                yield leftHandIntValue | rightHandIntValue;
            case 15:
                yield leftHandIntValue & rightHandIntValue;
            default:
                throw new DipException(NO_APPLICABLE_OPERATION);
        };
        myValue.setType(3);
        myValue.setValue(res);
        return myValue;
    }

    private DipValue evaluateLong(final Long i1, final Long i2) throws DipException {
        final long leftHandLongValue = i1.longValue();
        final long rightHandLongValue = i2.longValue();
        final Long res;
        switch (myOp) {
            case 10:
                res = (leftHandLongValue + rightHandLongValue);
                break;
            case 11:
                res = (leftHandLongValue - rightHandLongValue);
                break;
            case 12:
                res = (leftHandLongValue * rightHandLongValue);
                break;
            case 13:
                if (rightHandLongValue == 0) {
                    throw new DipException("division by zero");
                }
                res = (leftHandLongValue / rightHandLongValue);
                break;
            case 14:
                res = (leftHandLongValue | rightHandLongValue);
                break;
            case 15:
                res = (leftHandLongValue & rightHandLongValue);
                break;
            default:
                throw new DipException(NO_APPLICABLE_OPERATION);
        }
        myValue.setType(4);
        myValue.setValue(res);
        return myValue;
    }

    private DipValue evaluateDouble(final Double i1, final Double i2) throws DipException {
        final double leftHandDoubleValue = i1.doubleValue();
        final double rightHandDoubleValue = i2.doubleValue();
        final Double res;
        switch (myOp) {
            case 10:
                res = (leftHandDoubleValue + rightHandDoubleValue);
                break;
            case 11:
                res = (leftHandDoubleValue - rightHandDoubleValue);
                break;
            case 12:
                res = (leftHandDoubleValue * rightHandDoubleValue);
                break;
            case 13:
                // Double division by zero gives Infinity or NaN and does not throw.
                res = (leftHandDoubleValue / rightHandDoubleValue);
                break;
            default:
                throw new DipException(NO_APPLICABLE_OPERATION);
        }
        myValue.setType(5);
        myValue.setValue(res);
        return myValue;
    }

    private DipValue evaluateString(final String leftHandValue, final String rightHandValue) throws DipException {
        // Strings allow only concatenation (10); every other operator throws.
        if (myOp != 10) {
            throw new DipException(NO_APPLICABLE_OPERATION);
        }
        myValue.setType(6);
        myValue.setValue(leftHandValue + rightHandValue);
        return myValue;
    }

}
