package xcnf.core.view.column.renderer;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Component;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescLong;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.select.SelectModel;
import xcnf.core.view.select.StructSelectModel;
import xcnf.core.view.table.DataModel;

/** Renders the column by lookup to a keylist. */
public class KeylistRenderer<K, V> extends XcnfDefaultRenderer {
    private static final Logger logger = LoggerFactory.getLogger(KeylistRenderer.class);

    private Keylist<K, V> keylist;

    /**
     * Constructor for later initialization by call to
     * {@link #init(Keylist)} or {@link #setParams(String)}.
     */
    public KeylistRenderer() {
        super();
    }

    /**
     * Constructor.
     * See: {@link #setViewContext(ViewContext)}, {@link #init(Keylist)}.
     */
    public KeylistRenderer(ViewContext viewContext, Keylist<K, V> keylist) {
        super(viewContext);
        init(keylist);
    }

    /**
     * Constructor for cloning. */
    protected KeylistRenderer(final KeylistRenderer<K, V> orig) {
        super(orig);
        this.keylist = orig.keylist;
    }

    /**
     * @return clone
     */
    @Override
    public CellRenderer makeClone() {
        return new KeylistRenderer<>(this);
    }

    public final boolean isInit() {
        return this.keylist != null;
    }

    @Override
    public void setParams(final String params) {
        final String keylistName = params;
        if (Strings.isNullOrEmpty(keylistName)) {
            throw new IllegalArgumentException("argument keylistName must not be null or empty");
        }
        this.keylist = ViewContexts.getKeylist(getViewContext(), keylistName);
    }

    /**
     * Sets the keylist to use.
     * @param keylist the keylist
     */
    @SuppressWarnings("hiding")
    public final void init(Keylist<K, V> keylist) {
        this.keylist = keylist;
    }

    /**
     * Tests if the model we work on is of type {@link SelectModel}
     * or {@link StructSelectModel}.
     * 
     * @param model the model
     * @return {@code true} if the model is a {@link SelectModel} or
     *         {@link StructSelectModel}, {@code false} otherwise
     */
    private static boolean isSelectModel(final DataModel model) {
        return model instanceof SelectModel || model instanceof StructSelectModel;
    }

    /**
     * Accessor for the keylist; for use by derived classes in
     * overrides for the renderer methods.
     * 
     * @return the keylist to use
     */
    protected Keylist<K, V> getKeylist() {
        return this.keylist;
    }

    @Override
    public Component getModelCellRendererComponent(final DataModel model, Object value, final int row, final int column) {
        // A stale keylist is reloaded synchronously while rendering. A failed reload is thrown as
        // IllegalStateException.
        if (keylist.mustReload()) {
            try {
                keylist.reload();
            }
            catch (ExecutionException | InterruptedException exc) {
                throw new IllegalStateException(exc);
            }
        }
        // In select models, a string starting with "(" is a search expression. It is drawn in red
        // so it stands out from stored values.
        if ((value instanceof String valueString)
         && (valueString.startsWith("(") && isSelectModel(model))
        ) {
            this.getLabel().setForeground(Color.RED);
            this.setText(parseMultiple(valueString));
            return this.getLabel();
        }

        try {
            // A keylist with a broken configuration shows its error text in the cell instead of
            // failing the whole table paint.
            this.keylist.getModel(); // only checks that the keylist model is available
        } catch (NoSuchElementException keylistConfigurationError) {
            logger.atError().setCause(keylistConfigurationError).log();
            setText(keylistConfigurationError.getMessage());
            return this.getLabel();
        }

        //@formatter:off
        @SuppressWarnings("null")
		final String s =
          (switch (value) {
            case null -> "";
            case String valueString -> parseStringValue(valueString);
            // Set elements are shown joined with "|". A missing key shows as "null".
            case Set<?> valueSet ->
                valueSet.stream()
                    .map(this.keylist::getValue)
                    .map(Objects::toString)
                    .collect(Collectors.joining("|"));
            default -> {
                Object keylistValue = this.keylist.getValue(value);
                yield keylistValue == null
                        ? invalidKeyMessageFor(value)
                        : keylistValue.toString();
			}
            });
          //@formatter:on

      final String valStr = s;

      this.setText(valStr);
      return this.getLabel();
    }

    private String invalidKeyMessageFor(Object value) {
        // "Schlüssel" is shown when the key exists as a row but has no value, and "ungültig" when
        // the key does not exist at all.
        return (this.keylist.getRow(value) != -1 ? "Schl\u00fcssel: " : "ung\u00fcltig: ") + value;
    }

    private String parseStringValue(String stringValue) {
        String valStr = "";

        final StringBuilder buf = new StringBuilder();
        final StringTokenizer tokenizer = new StringTokenizer(stringValue);

        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();

            // Tokens alternate between keys and connectors; after each key the next token is
            // copied between blanks as the connector.
            final K key = this.getKey(token);
            final V keylistValue = this.keylist.getValue(key);

            // Unknown keys are left out, but their connector is still copied.
            if (keylistValue != null) {
                final String symbol = keylistValue.toString();
                final int pos = symbol.indexOf(' ');

                if (pos == -1) {
                    buf.append(symbol);
                } else {
                    buf.append('\'').append(symbol).append('\'');
                }
            }

            if (tokenizer.hasMoreTokens()) {
                buf.append(' ').append(tokenizer.nextToken()).append(' ');
            }

            valStr = buf.toString();
        }
        return valStr;
    }

    /**
     * Parses the search string ({@code [ID] or}*opt {@code [ID] }{@code ...} and return the string generated
     * from the Keylist values.
     * 
     * @param spec the search string (configured list of values)
     * @return parsed
     */
    protected String parseMultiple(final String spec) {
        final Stream str = new Stream("");
        str.parse(spec);

        Symbol sym = str.nextSymbol();
        // Symbol types are compared by their numeric code. A spec that does not start with the
        // opening symbol gives null, which is then shown as the text.
        if (sym.getType() != 12) {
            return null;
        }

        final ViewModel baseModel = this.keylist.getBaseModel();
        final AbstractColumnDesc columnDesc = baseModel.getColumnDesc(this.keylist.getKeyIndex());

        boolean first = true;
        final StringBuilder res = new StringBuilder();
        for (;;) {
            sym = str.nextSymbol();

            if (sym.getType() != 4) {
                break;
            }

            Object key;
            // Key tokens are converted to the key column's type, so the lookup matches the
            // keylist's key class.
            if (columnDesc instanceof ColumnDescLong) {
                key = Long.valueOf(sym.getValue());
            }
            else if (columnDesc instanceof ColumnDescInteger) {
                key = Integer.valueOf(sym.getValue());
            }
            else {
                key = sym.getValue();
            }
            final Object value = this.keylist.getValue(key);

            if (first) {
                first = false;
            } else {
                res.append(" or ");
            }

            // A key that is missing from the keylist gives a null value, which is shown as "null".
            if (Objects.toString(value).indexOf(' ') != -1) {
                res.append('\'').append(value).append('\'');
            } else {
                res.append(value);
            }

            sym = str.nextSymbol();

            if (sym.getType() != 16) {
                break;
            }
        }

        // A missing closing symbol makes the whole spec invalid, even if some keys were already
        // translated.
        if (sym.getType() != 13) {
            return null;
        }

        return res.toString();
    }

    protected K getKey(String token) {
        // This is an unchecked cast; subclasses with non-integer keys have to override it. A
        // non-numeric token throws NumberFormatException.
        return (K) Integer.valueOf(token);
    }

};
