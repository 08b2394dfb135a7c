/*
 * A mutable pair of a type code and a value. Conversions and functions overwrite both fields in
 * place, so every holder of a shared instance sees the change.
 */
package xcnf.core.dip;

import com.google.common.base.MoreObjects;

@Deprecated(forRemoval = false)
public final class SimpleDipValue implements DipValue {
    private int type;
    private Object value;

    public SimpleDipValue() {
        // Type 0 with a null value, the null of the expression language.
        this(0, null);
    }

    public SimpleDipValue(final int type) {
        // The value starts as null, as in new SimpleDipValue(0) for a null result.
        this(type, null);
    }

    public SimpleDipValue(final int type, final Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(final int type) {
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(final Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The type is printed through DipValues.printType, not as its bare code.
        return MoreObjects.toStringHelper(this).add("type", DipValues.printType(type)).add("value", value).toString();
    }
}
