package xcnf.core.dip;

/** Ein Knoten im Baum eines DIP-Ausdrucks. */
@Deprecated(forRemoval = false)
public interface DipNode {

    /**
     * Liefert den Knoten, der nach dem Parsen im Baum steht: konstante Teilbäume werden dabei zu einem
     * konstanten Knoten zusammengefasst.
     */
    DipNode getNode(DipParams params, DipNode node) throws DipException;

    /** Wertet den Knoten mit den Parametern aus. */
    DipValue evaluate(DipParams params) throws DipException;
}
