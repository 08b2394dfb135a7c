package xcnf.core.view.select;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.field.ComboBoxKeylistField;

/**
 * Select field showing the keylist in a combo box.
 *
 * @param <K> key type
 * @param <V> value type
 */
public final class ComboBoxKeylistSelectField<K, V> extends AbstractKeylistSelectField {

    public ComboBoxKeylistSelectField(ViewContext viewContext, ComboBoxKeylistField<K, V> keylistField, boolean hasDistinct) {
        super(viewContext, keylistField, hasDistinct);
    }
}
