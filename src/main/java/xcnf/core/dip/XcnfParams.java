package xcnf.core.dip;

import xcnf.core.context.ViewContexts;
import xcnf.core.context.XCNFProperties;
import xcnf.core.view.model.ViewModel;

/**
 * Parameter über einer Zeile eines {@link ViewModel}s: ein einfacher Name ist der Wert der gleichnamigen Spalte in
 * der eingestellten Zeile, {@code $name} eine Eigenschaft und {@code @name} eine Variable des View-Kontexts.
 */
@Deprecated(forRemoval = false)
public class XcnfParams extends DipParams {
    private final ViewModel model;
    /**
     * Row 0 is used until setRow is called.
     */
    private int row;

    public XcnfParams(final ViewModel model) {
        this.model = model;
    }

    public final ViewModel getModel() {
        return model;
    }

    public final void setRow(final int row) {
        this.row = row;
    }

    @Override
    public DipValue getValue(final char escape, final int src, final String name) throws DipException {
        final Object value;
        switch (escape) {
            case '$':
                // $name is a property from the view context's XCNFProperties.
                value = model.getViewContext().getInstance(XCNFProperties.class).getProperty(name);
                break;
            case '@':
                // @name is a variable of the view context.
                value = ViewContexts.getVariableValueFor(model.getViewContext(), name);
                break;
            // Any other escape, including ' ', is a column name. src is ignored.
            default:
                final int column = model.findColumn(name);
                if (column == -1) {
                    throw unknownVariable(name);
                }
                // The column is read in the row set with setRow.
                value = model.getValueAt(row, column);
        }
        return new SimpleDipValue(DipParser.getDipType(value), value);
    }
}
