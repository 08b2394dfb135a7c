package xcnf.core.dip;

import xcnf.core.view.model.SequentialViewModel;

/**
 * Parameter beim Export: {@code x} ist der gerade exportierte Wert, jeder andere Name der Wert der gleichnamigen
 * Spalte in der aktuellen Zeile des Modells.
 */
@Deprecated(forRemoval = false)
public final class ExpParams extends DipParams {
    private SequentialViewModel model;
    private Object x;

    public void setModel(final SequentialViewModel model) {
        this.model = model;
    }

    public void setX(final Object x) {
        this.x = x;
    }

    @Override
    public DipValue getValue(final char escape, final int src, final String name) throws DipException {
        final Object value;
        // "x" is checked first, so it hides a column named x. The escape and src arguments are
        // ignored.
        if ("x".equals(name)) {
            value = x;
        } else {
            // Without a model, every name other than x is unknown.
            final int column = model == null ? -1 : model.findColumn(name);
            if (column == -1) {
                throw unknownVariable(name);
            }
            // The column is read in the model's current row.
            value = model.getValueAt(column);
        }
        return new SimpleDipValue(DipParser.getDipType(value), value);
    }
}
