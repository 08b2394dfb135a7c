package xcnf.core.view.column.renderer;

import com.google.common.base.Splitter;

import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.util.Loggers;
import xcnf.core.util.Patterns;
import xcnf.core.util.Strings;

/**
 * An implementation of a table cell renderer that behaves like the standard
 * table cell renderer but with using format strings (see {@link java.util.Formatter}
 * for details on formats), for example "%05.2f".
 * 
 * <p>It also supports an optional second parameter as {@link Locale} {@link Locale#toLanguageTag()}.
 * 
 * <p><b>Notice: the default locale is {@link Locale#getDefault()}.</b></p>
 */
public final class FormatterRenderer extends CellRendererAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormatterRenderer.class);
    
    @SuppressWarnings("null")
    private Locale locale = Locale.getDefault();

    @SuppressWarnings("null")
    private String format;

    /**
     * Constructor, see also {@link #setParams(String)}.
     */
    public FormatterRenderer() {
        super();
    }

    /**
     * Constructor.
     * See: {@link #setViewContext(ViewContext)}.
     */
    public FormatterRenderer(ViewContext viewContext) {
        super(viewContext);
    }

    /** Constructor for cloning. */
    private FormatterRenderer(final FormatterRenderer orig) {
        super(orig);
        this.locale = orig.locale;
        this.format = orig.format;
    }
    
    /** Clones a new instance, instead of `this`. */
    @Override
    public final FormatterRenderer makeClone() {
        return new FormatterRenderer(this);
    }

    /**
     * Supported syntax for the params:<pre>(&lt;format&gt; | '"' &lt;format&gt; '"') [ &lt;locale&gt; ]</pre>
     * The locale is given as a language tag, see {@link Locale#forLanguageTag(String)}.
     * 
     * <p><b>Notice: the default locale is {@link Locale#getDefault()}.</b></p>
     * 
     * @param params the format specification
     * @see Splitter#splitToList(CharSequence)
     * @see Patterns#regexToSplitBlankSeparatedStringButIgnoringBlanksInQuotes()
     * @see Strings#unquote(String)
     * @see java.util.Formatter
     * @see Locale#forLanguageTag(String)
     */
    @Override
    public void setParams(final String params) {
        //@formatter:off
        final List<String> splittedParams = Splitter.on(Patterns.regexToSplitBlankSeparatedStringButIgnoringBlanksInQuotes())
                .omitEmptyStrings()
                .splitToList(params)
        ;
        // Only one or two tokens are accepted: the format, then an optional locale. Blanks inside
        // quotes do not split the format.
        if (splittedParams.isEmpty() || splittedParams.size() > 2) {
            throw new IllegalArgumentException("Expected: (<format> | '\"' <format> '\"') [ <locale> ], got: " + params);
        }
        
        this.format = Strings.unquote(splittedParams.get(0));
        
        if (splittedParams.size() > 1) {
            this.locale = Locale.forLanguageTag(splittedParams.get(1));
        }
        //@formatter:on
    }

    /* (non-Javadoc)
     * @see xcnf.core.view.column.renderer.CellRendererAdapter#valueToText(java.lang.Object) */
    @Override
    protected String valueToText(final Object value) {
        if (value == null) {
            return "";
        }

        try {
            // Format and argument are checked only at render time; the format is not checked in
            // setParams.
            return String.format(this.locale, this.format, value);
        } catch (IllegalFormatException failure) {
            // A bad format or an argument of the wrong type falls back to the plain string form
            // after logging.
            return valueToTextHospital(value, failure);
        }
    }

    static final String valueToTextHospital(final Object value, final IllegalFormatException failure) {
        Loggers.logHandledThrowable(LOGGER, failure);
        return String.valueOf(value);
    }
}
