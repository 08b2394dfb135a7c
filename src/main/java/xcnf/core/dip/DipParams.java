package xcnf.core.dip;

/**
 * Die Umgebung, gegen die ein DIP-Ausdruck ausgewertet wird: sie liefert die Werte der Variablen und
 * eigene Funktionen.
 */
@Deprecated(forRemoval = false)
public abstract class DipParams {

    /**
     * Liefert den Wert einer Variablen.
     *
     * @param escape
     *            das Zeichen vor dem Namen ('$' oder '@') oder ' ' für einen einfachen Namen
     * @param src
     *            der Quell-Index vor dem Namen, sonst 0
     * @param name
     *            der Name der Variablen
     * @throws DipException
     *             wenn die Variable unbekannt ist
     */
    public abstract DipValue getValue(char escape, int src, String name) throws DipException;

    /**
     * Liefert eine neue Instanz einer Funktion, die kein eingebauter Name ist, oder null.
     */
    public FunctionNode getFunction(final String name) throws DipException {
        // By default there are no own functions, so only built-in names resolve.
        return null;
    }

    protected static DipException unknownVariable(final String name) {
        // Subclasses throw this from getValue for names they cannot resolve.
        return new DipException("unknown variable '" + name + "'");
    }
}
