package xcnf.core.view.column.renderer;

import java.awt.Component;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.util.Loggers;
import xcnf.core.view.table.DataModel;

/**
 * A cell renderer that shows the symbolic keylist names instead of the
 * integer values of a search expression.
 */
public final class EnumRenderer extends XcnfDefaultRenderer {

    private static final Logger logger = LoggerFactory.getLogger(EnumRenderer.class);

    private Keylist<Integer, String> keylist;

    /**
     * Constructor for a renderer named in the view config, see {@link #setParams(String)}.
     */
    public EnumRenderer() {
        super();
    }

    /**
     * Constructor.
     * @param ctx the view context
     * @param keylistName the keylist name from view config
     */
    public EnumRenderer(final ViewContext ctx, final String keylistName) {
        super();
        this.keylist = ViewContexts.getKeylist(ctx, keylistName);
    }

    /**
     * @param keylistName the keylist name from view config
     */
    @Override
    public void setParams(final String keylistName) {
        this.keylist = ViewContexts.getKeylist(getViewContext(), keylistName);
    }

    /** Constructor for cloning. */
    private EnumRenderer(final EnumRenderer orig) {
        super(orig);
        this.keylist = orig.keylist;
    }

    /**
     * @return clone
     */
    @Override
    public EnumRenderer makeClone() {
        return new EnumRenderer(this);
    }

    /**
     * Setup the renderer for the selected cell.
     * 
     * @param model the model holding the id
     * @param value the table value
     * @param row the row
     * @param column the column
     * @return the text field
     */
    @Override
    public Component getModelCellRendererComponent(final DataModel model, Object value, final int row,
            final int column) {
        if ((this.keylist == null) || !(value instanceof String)) {
            return super.getModelCellRendererComponent(model, value, row, column);
        }

        try {
            String arg = (String) value;

            // Only values wrapped in newlines are treated as search expressions; any other string
            // renders as-is.
            if (!arg.startsWith("\n") || !arg.endsWith("\n")) {
                return super.getModelCellRendererComponent(model, value, row, column);
            }

            arg = arg.trim();
            if (arg.isEmpty()) {
                return super.getModelCellRendererComponent(model, value, row, column);
            }

            final StringTokenizer token = new StringTokenizer(arg);

            final StringBuilder sval = new StringBuilder();

            while (token.hasMoreTokens()) {
                final String cur = token.nextToken();

                // The token "or" is copied as a separator; every other token must be an integer
                // key.
                if ("or".equals(cur)) {
                    sval.append(" or ");
                    continue;
                }

                final int key = Integer.parseInt(cur);
                // A key that is missing from the keylist gives a null value here; the cell then
                // renders as-is.
                final String val = this.keylist.getValue(key);
                if (val == null) {
                    return super.getModelCellRendererComponent(model, value, row, column);
                }
                final int pos = val.indexOf(' ');

                if (pos == -1) {
                    sval.append(val);
                    continue;
                }

                // Names with blanks are quoted, so that "a b or c" gives "'a b' or c".
                sval.append('\'').append(val).append('\'');
            }

            this.setText(sval.toString());
            return this.getLabel();
        } catch (final NumberFormatException ex) {
            Loggers.logIgnoredThrowable(logger,ex);
            return super.getModelCellRendererComponent(model, value, row, column);
        }
    }
}
