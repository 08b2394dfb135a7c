package xcnf.core.view.select;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.field.KeylistField;

/**
 * Keylist-Auswahlfeld auf Basis eines {@code KeylistField}.
 */
public final class SelectKlCombo extends AbstractKeylistSelectField {

    /**
     * Defaults to no distinct option.
     */
    protected SelectKlCombo(ViewContext ctx) {
        this(ctx, false);
    }

    /**
     * Konstruktor mit bzw. ohne Distinct-Option.
     * @param ctx          view context
     * @param hasDistinct  mit Distinct {@code true} oder ohne {@code false}
     */
    public SelectKlCombo(ViewContext ctx, boolean hasDistinct) {
        super(ctx, new KeylistField(), hasDistinct);
    }
}
