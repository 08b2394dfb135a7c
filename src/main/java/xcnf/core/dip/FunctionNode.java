package xcnf.core.dip;

/** Ein Funktionsaufruf mit seinen Argumenten. */
@Deprecated(forRemoval = false)
public abstract class FunctionNode implements DipNode {
    private final String name;
    /** -1 für eine beliebige Anzahl von Argumenten. */
    private final int argCount;
    /**
     * This stays empty until setArguments is called.
     */
    protected DipNode[] args = {};

    /** Eine Funktion mit beliebig vielen Argumenten. */
    protected FunctionNode(final String name) {
        this(name, -1);
    }

    /** Eine Funktion mit höchstens argCount Argumenten. */
    protected FunctionNode(final String name, final int argCount) {
        this.name = name;
        this.argCount = argCount;
    }

    public final String getName() {
        return name;
    }

    public final int getArgCount() {
        return argCount;
    }

    public final void setArguments(final DipNode[] args) {
        // The array is stored as given.
        this.args = args;
    }

    /** Bei lauter konstanten Argumenten wird das Ergebnis schon beim Parsen berechnet. */
    @Override
    public DipNode getNode(final DipParams params, final DipNode node) throws DipException {
        // One non-constant argument keeps the call. With no arguments the loop passes, so the call
        // is folded at parse time.
        for (final DipNode arg : args) {
            if (!(arg instanceof ConstantNode)) {
                return this;
            }
        }
        // Every argument is constant here, so the call is replaced by its result.
        return DipParser.copyValue(this, node, params);
    }
}
