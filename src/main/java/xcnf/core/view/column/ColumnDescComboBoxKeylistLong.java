/*
 * A combo-box column over a keylist with Long keys. Saved or XML text is turned into Long keys,
 * and cells are drawn by a keylist renderer that is built on first use and then reused.
 */
package xcnf.core.view.column;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.column.renderer.KeylistLongRenderer;

public final class ColumnDescComboBoxKeylistLong extends ColumnDescComboBoxKeylist<Long, String> {
    private static final Logger logger = LoggerFactory.getLogger(ColumnDescComboBoxKeylistLong.class);

    @Override
    protected Object mapValueToKey(Object value) {
        return loadLongValueOf(value);
    }

    @Override
    public Object xmlObject(String value) {
        // Null or empty text gives null instead of a NumberFormatException, but other non-numeric
        // text still throws one.
        return Strings.isNullOrEmpty(value) ? null : Long.valueOf(value);
    }

    @Override
    public boolean loadSelectValue(String value) {
        if (value != null) {
            try {
                setSelectValue(Long.valueOf(value));
            }
            catch (NumberFormatException exc) {
                logger.debug("", exc);
                // Text that is not a number is looked up through the keylist's getKey. If that
                // finds nothing, the raw text itself is kept as the select value.
                setSelectValue(getKeylist().getKey(value));
                if (getSelectValue() == null) {
                    setSelectValue(value);
                }
            }
        }
        else {
            setSelectValue(null);
        }
        // False comes back on every path, so this method never reports a failure.
        return false;
    }

    @Override
    public KeylistLongRenderer getRenderer() {
        if (getCellRenderer() == null) {
            setCellRenderer(new KeylistLongRenderer(getViewContext(), getKeylist()));
        }
        return (KeylistLongRenderer) getCellRenderer();
    }
}
