package xcnf.core.view.column.renderer;

import java.awt.Component;
import java.util.Objects;

import xcnf.core.keylist.Keylist;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.view.select.GeneralSelectModel;
import xcnf.core.view.select.SelectModel;
import xcnf.core.view.table.DataModel;

/**
 * KeylistStringRenderer will use a string keylist for the column renderer.
 */
public final class KeylistStringRenderer extends XcnfDefaultRenderer {
    /**
     * The keylist to use for the renderer.
     */
    private Keylist<String, ?> myKeylist;

    /**
     * Constructor without a keylist.
     */
    public KeylistStringRenderer() {
        super();
    }

    /** Constructor for cloning. */
    protected KeylistStringRenderer(final KeylistStringRenderer orig) {
        super(orig);
        this.myKeylist = orig.myKeylist;
    }

   /**
     * Constructor.
     * @param aKeylist the keylist to use for the renderer.
     */
    public KeylistStringRenderer(final Keylist<String, ?> aKeylist) {
        super();

        this.myKeylist = aKeylist;
    }
    
    @Override
    public CellRenderer makeClone() {
        return new KeylistStringRenderer(this);
    }

    /**
     * Error output; sets an invalid value message to the labels text.
     * @param invalidvalue text of the invalid value
     * @return the renderer component
     */
    private Component err(final String invalidvalue) {
        this.setText("ung\u00fcltig: " + invalidvalue);
        return this.getLabel();
    }
    
    /**
     * Renders a search value string of quoted keys connected by "or".
     * Each key is looked up in the keylist and replaced by its name;
     * an unknown key or a missing "or" renders an invalid value message.
     * 
     * @param trimmed the trimmed search to parse and translate values to names by keylist
     * @return label according to renderer (unbounded text)
     */
    private Component renderSearchValues(final String trimmed) {
        final Stream str = new Stream("");
        str.parse(trimmed);
        
        final StringBuilder buf = new StringBuilder();
        boolean second = false;
        
        
        Symbol sym = str.nextSymbol();
        while (sym.getType() == 5) {
            // The first and last characters are dropped because they are the quotes around each
            // key.
            final String key = sym.getValue().substring(1, sym.getValue().length() - 1);
            final Object text = this.myKeylist.getValue(key);
            
            if (text == null) {
                // One unknown key marks the whole expression as invalid.
                return err(trimmed);
            }
            
            if (second) {
                buf.append(" or ");
            }
            second = true;
            
            buf.append('\'').append(text).append('\'');
            
            sym = str.nextSymbol();
            
            // This symbol code ends the loop through the while condition; any other symbol between
            // keys must be "or".
            if (sym.getType() == 38) {
                continue;
            }
            if (!"or".equals(sym.getValue())) {
                return err(trimmed);
            }
            sym = str.nextSymbol();
        }
        
        this.setText(buf.toString());
        return this.getLabel();
    }
    
    /**
     * Returns the component representing the rendered cell value.
     * <p>
     *  For string values the trimmed value is
     *  - a search expression: on one of the models {@link SelectModel}, {@link GeneralSelectModel} a value
     *    starting with a quote is parsed into the {@link #myKeylist} names connected via 'or'.
     *  - otherwise looked up in the keylist; unknown values render an invalid value message.
     *  Other values render their string form, {@code null} renders no text.
     * 
     * {@inheritDoc}
     */
    @Override
    public Component getModelCellRendererComponent(final DataModel model, final Object value, final int row,
            final int column) {
        if (value instanceof String) {
            final String trimmed = ((String) value).trim();
            
            /* Quoted values in select models are search expressions */
            if (trimmed.startsWith("'") && (model instanceof SelectModel || model instanceof GeneralSelectModel)) {
                return renderSearchValues(trimmed);
            }
            
            // Lookup the allowed values; it must not be null, to be a valid/existing value!
            final Object text = this.myKeylist.getValue(trimmed);
            // An unknown key shows "ungültig" followed by the trimmed value.
            this.setText(Objects.toString(text, "ung\u00fcltig: " + trimmed));
        } else {
            this.setText(Objects.toString(value, ""));
        }

        return this.getLabel();
    }

}
