package xcnf.core.dip;

/** Ein Knoten mit einem festen Wert. */
@Deprecated(forRemoval = false)
public final class ConstantNode implements DipNode {
    /**
     * The type is one of the DipValue type codes.
     */
    private final int type;
    private final Object value;

    public ConstantNode(final int type, final Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public DipNode getNode(final DipParams params, final DipNode node) throws DipException {
        // Already constant, so it stands in the tree as it is.
        return this;
    }

    /** Liefert jedes Mal einen neuen Wert, da Operationen und Funktionen ihre Argumente an Ort und Stelle umwandeln. */
    @Override
    public DipValue evaluate(final DipParams params) {
        return new SimpleDipValue(type, value);
    }
}
