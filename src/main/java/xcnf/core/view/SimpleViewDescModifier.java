/*
 * Applies configured changes to a ViewDesc in two stages. modifyViewDesc first passes the
 * free-text params string, when there is one, to the inner LegacyViewDescModifier. That parser
 * splits the text into attribute/value pairs, checks optional access-profile conditions against
 * the ViewContext, and writes each value through a switch that maps names to setters. The typed
 * configurable fields are applied afterwards, so any of them that is non-null overrides what the
 * params text set for the same attribute, and a null field leaves its attribute untouched.
 * Subclasses can translate $-prefixed tokens of the text through the protected resolveValue hook.
 */
package xcnf.core.view;

import com.google.common.base.MoreObjects;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorEnum;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescInteger;

/**
 * Implements both ViewDescModifier and AnnotatedConfigurable with ViewContext as the context type,
 * so the optional fields below can be filled from configuration and then applied by
 * modifyViewDesc.
 */
public class SimpleViewDescModifier implements ViewDescModifier, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    /**
     * Used at trace level for the constructor text and at debug level for each attribute the
     * legacy parser writes.
     */
    private static final Logger logger = LoggerFactory.getLogger(SimpleViewDescModifier.class);

    /**
     * Static converter for boolean attributes of the params text, shared by all instances; its
     * loadInitialValue result is handed straight to the boolean setters in setValue.
     */
    private static final ColumnDescBoolean CD_BOOLEAN = new ColumnDescBoolean();
    /**
     * Integer converter for the params text, typed as the nested subclass so that its
     * loadInitialValue is seen with an Integer return.
     */
    private static final IntegerColumnDesc CD_INTEGER = new IntegerColumnDesc();

    /** Loads the integer attributes of the view description. */
    private static final class IntegerColumnDesc extends ColumnDescInteger {
        /**
         * Declares an Integer return and casts the parent's result to it, so the value can go
         * directly to the integer setters in setValue; a result that is not an Integer would fail
         * here with ClassCastException.
         */
        @Override
        public Integer loadInitialValue(Object value) {
            return (Integer) super.loadInitialValue(value);
        }
    }

    /**
     * Whitespace characters that separate tokens in the params text; the tokenizer is built to
     * return delimiters, so each of these characters arrives as its own one-character token, and
     * isDelimitingWhitespace tests tokens against this same string.
     */
    private static final String DELIMITING_WHITESPACE = " \t\n\r\f";

    /**
     * Legacy attribute text such as viewName 'Orders' [ = admin ] deleteAllowed true; null, the
     * default, skips the legacy stage entirely.
     */
    @ConfigurableField(editor = EditorString.class, optional = true)
    @EditorString.EdOptsString(dfltIsNull = true)
    private String params;

    /**
     * Applied as is when non-null, after the params text, so it overrides a noData pair from that
     * text.
     */
    @ConfigurableField(editor = EditorBoolean.class, optional = true)
    @EditorBoolean.EdOptsBool(dfltIsNull = true)
    private Boolean noData;

    /**
     * Each StringModifier field is null unless configured; a null field keeps whatever the params
     * text or the incoming ViewDesc holds.
     */
    @ConfigurableField(editor = EditorClass.class, optional = true)
    @EditorClass.EdOptsClass(clazz = StringModifier.class, dfltIsNull = true)
    private StringModifier viewName;

    @ConfigurableField(editor = EditorClass.class, optional = true)
    @EditorClass.EdOptsClass(clazz = StringModifier.class, dfltIsNull = true)
    private StringModifier viewTitle;

    @ConfigurableField(editor = EditorClass.class, optional = true)
    @EditorClass.EdOptsClass(clazz = StringModifier.class, dfltIsNull = true)
    private StringModifier shortTitle;

    /**
     * Its APPEND mode concatenates with no separator, unlike a + before a value in the params
     * text, which inserts a space.
     */
    @ConfigurableField(editor = EditorClass.class, optional = true)
    @EditorClass.EdOptsClass(clazz = StringModifier.class, dfltIsNull = true)
    private StringModifier query;

    @ConfigurableField(editor = EditorBoolean.class, optional = true)
    @EditorBoolean.EdOptsBool(dfltIsNull = true)
    private Boolean selectFirst;

    @ConfigurableField(editor = EditorClass.class, optional = true)
    @EditorClass.EdOptsClass(clazz = StringModifier.class, dfltIsNull = true)
    private StringModifier sortColumn;

    /**
     * The editor options set no null default, but the field still starts null and is applied only
     * when set; its getCode() value reaches the same setter that a legacy sortButton pair calls
     * with a parsed integer.
     */
    @ConfigurableField(editor = EditorEnum.class, optional = true)
    @EditorEnum.EdOptsEnum(sourceType = ViewDesc.ButtonLocation.class)
    private ViewDesc.ButtonLocation sortButton;

    @ConfigurableField(editor = EditorEnum.class, optional = true)
    @EditorEnum.EdOptsEnum(sourceType = ViewDesc.ButtonLocation.class)
    private ViewDesc.ButtonLocation upDown;

    /**
     * Pairs a string with how it is merged into the current attribute: REPLACE stores it as given,
     * null included, and any other mode concatenates it directly after the current value.
     */
    public static final class StringModifier implements AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
        /**
         * Null by default; with REPLACE a null value is passed to the setter as null.
         */
        @ConfigurableField(editor = EditorString.class, label = "Value")
        @EditorString.EdOptsString(dfltIsNull = true)
        String value;

        /**
         * Optional, with REPLACE as the editor default; modifyViewDesc compares only against
         * REPLACE, so a mode left null takes the concatenating branch.
         */
        @ConfigurableField(editor = EditorEnum.class, optional = true, label = "Mode")
        @EditorEnum.EdOptsEnum(sourceType = Mode.class, dflt = "REPLACE")
        Mode mode;
    
        /**
         * Only REPLACE is tested by name; APPEND is handled by the else branch of each merge.
         */
        public enum Mode {

            /**
             * Replaces the current value.
             */
            REPLACE,

            /**
             * Appends the value to the current value.
             */
            APPEND,

        }

    }

    /**
     * Leaves every field null, so modifyViewDesc changes nothing until fields are configured.
     */
    public SimpleViewDescModifier() {
    }

    /**
     * Sets only params; the typed fields stay null, so an instance built this way applies the
     * legacy text alone.
     */
    protected SimpleViewDescModifier(final String params) {
        // Logs the raw text before trimming.
        logger.trace("Parameters: '{}'", params);
        // trimToNull turns null, empty or all-whitespace text into null, so modifyViewDesc skips
        // the legacy stage for it.
        this.params = StringUtils.trimToNull(params);
    }

    /**
     * Writes into viewDesc in place: the legacy text first, then each non-null typed field, so
     * typed fields win over the same attribute in params. A malformed params text throws
     * IllegalArgumentException, and an unknown attribute throws NoSuchElementException, before any
     * typed field is applied; pairs parsed before the error remain set.
     */
    @Override
    public void modifyViewDesc(final ViewContext viewContext, final ViewDesc viewDesc) {
        if (params != null) {
            // A new parser is built on each call; its only state is the params string, so every
            // call parses the text again from the start.
            new LegacyViewDescModifier(params).modifyViewDesc(viewContext, viewDesc);
        }

        if (noData != null) {
            viewDesc.setNoData(noData);
        }
        if (viewName != null) {
            // REPLACE stores value as given; otherwise value is appended with no separator, e.g.
            // current name Orders with value _old gives Orders_old.
            viewDesc.setViewName(viewName.mode == StringModifier.Mode.REPLACE
                    ? viewName.value
                    : viewDesc.getViewName() + viewName.value);
        }
        if (viewTitle != null) {
            viewDesc.setViewTitle(viewTitle.mode == StringModifier.Mode.REPLACE
                    ? viewTitle.value
                    : viewDesc.getViewTitle() + viewTitle.value);
        }
        if (shortTitle != null) {
            viewDesc.setShortTitle(shortTitle.mode == StringModifier.Mode.REPLACE
                    ? shortTitle.value
                    : viewDesc.getShortTitle() + shortTitle.value);
        }
        // The same merge as the name; no space is inserted, so a value like ' and x = 1' needs its
        // own leading blank to join cleanly onto the current query.
        if (query != null) {
            viewDesc.setQuery(query.mode == StringModifier.Mode.REPLACE
                    ? query.value
                    : viewDesc.getQuery() + query.value);
        }
        if (selectFirst != null) {
            viewDesc.setSelectFirst(selectFirst);
        }
        if (sortColumn != null) {
            viewDesc.setSortColumn(sortColumn.mode == StringModifier.Mode.REPLACE
                    ? sortColumn.value
                    : viewDesc.getSortColumn() + sortColumn.value);
        }
        // The enum supplies the integer code the setter takes.
        if (sortButton != null) {
            viewDesc.setSortButton(sortButton.getCode());
        }
        if (upDown != null) {
            viewDesc.setUpDown(upDown.getCode());
        }
    }

    /**
     * Hook for value tokens of the params text that start with $; it receives the whole single
     * token, $ included. The base version returns it unchanged, so $null still reaches modifyValue
     * and becomes null there.
     */
    protected String resolveValue(final String value) {
        return value;
    }

    /**
     * Parses and applies the params syntax: a whitespace-separated run of pairs 'attribute value',
     * each optionally preceded by a '[ ... ]' access-profile condition, with a lone + before the
     * value to append. It is an inner class rather than a static one so that the $ case can call
     * the outer resolveValue.
     */
    private final class LegacyViewDescModifier implements ViewDescModifier {

        private final String params;

        LegacyViewDescModifier(final String params) {
            // The outer class constructs it only when params is non-null; requireNonNull fails
            // fast with NullPointerException otherwise.
            this.params = Objects.requireNonNull(params);
        }

        /**
         * Loops over pairs until the tokens run out. The first inner loop finds the attribute and
         * its optional condition, the second finds the value, and the pair is then applied unless
         * the condition says to skip it. Example: viewTitle 'Orders' query + "where a = 1" sets
         * viewTitle to Orders. With the + flag it then appends where a = 1 after a space to an
         * existing query, or sets the query if it is null.
         */
        @Override
        public void modifyViewDesc(final ViewContext viewContext, final ViewDesc viewDesc) {
            // Returning delimiters makes every whitespace character a separate token, which the
            // quoted-string joiners rely on to rebuild the original spacing inside quotes.
            final StringTokenizer tokenizerThatReturnsDelimiters = new StringTokenizer(params, DELIMITING_WHITESPACE, true);

            // read tokens until there are no further tokens in this
            // tokenizer
            while (tokenizerThatReturnsDelimiters.hasMoreTokens()) {

                // e.g. viewName
                boolean attributeFound = false;
                String attribute = null;
                // Set from a [ ... ] condition; when true the value is still consumed, and only
                // the write is skipped.
                boolean ignore = false;
                // e.g. 'foo'
                boolean valueFound = false;
                String value = null;
                // Set by a lone + token before the value; setValue honours it only for string
                // attributes.
                boolean add = false;

                // delimiters are returned as tokens too
                while (tokenizerThatReturnsDelimiters.hasMoreTokens() && !attributeFound) {
                    // Whitespace tokens read here are discarded by the check below.
                    attribute = tokenizerThatReturnsDelimiters.nextToken();
                    // The bracket must be a token of its own, so whitespace has to follow it;
                    // [admin would be read as an attribute name.
                    if ("[".equals(attribute)) {
                        // parseIgnoreFrom consumes everything up to and including the whitespace
                        // after the closing bracket.
                        ignore = parseIgnoreFrom(viewContext, tokenizerThatReturnsDelimiters);
                        // If this token is whitespace the loop keeps going; if the text ends right
                        // after the condition, nextToken throws NoSuchElementException.
                        attribute = tokenizerThatReturnsDelimiters.nextToken();  // reads the token after ]
                    }
                    if (!isDelimitingWhitespace(attribute)) {
                        attributeFound = true;
                    }
                    // else ignore all whitespace delimiters
                }

                // Stops at the first non-whitespace token that is not a lone +; each lone + only
                // sets add, so query + x appends x.
                while (tokenizerThatReturnsDelimiters.hasMoreTokens() && !valueFound) {
                    final String token = tokenizerThatReturnsDelimiters.nextToken();
                    if (isDelimitingWhitespace(token)) {
                        continue;
                    }

                    // StringTokenizer never returns empty tokens, so charAt(0) is in range.
                    final char firstValueChar = token.charAt(0);
                    // A + attached to text, as in +x, is not a flag; it reaches the default case
                    // and becomes the value itself.
                    if (firstValueChar == '+' && token.length() == 1) {
                        add = true;
                        continue;
                    }

                    final String s;
                    // The first character decides how far the value extends: a double or single
                    // quote joins further tokens up to the closing quote, $ goes through
                    // resolveValue, and anything else is the single token.
                    switch (firstValueChar) {
                        case '"':
                            s = joinStringValueFrom(tokenizerThatReturnsDelimiters, token);
                            break;
                        case '$':
                            s = resolveValue(token);
                            break;
                        case '\'':
                            s = joinSingleQuotedStringValue(tokenizerThatReturnsDelimiters, token);
                            break;
                        default:
                            s = token;
                    }

                    value = s;

                    valueFound = true;
                }

                // Only whitespace remained after the last pair, so parsing ends normally; an
                // all-whitespace text applies nothing.
                if (!attributeFound) {
                    break;
                }

                // An attribute with nothing after it, e.g. params viewName, fails with both the
                // whole text and the attribute in the message.
                if (!valueFound) {
                    throw new IllegalArgumentException("Can't modify with '%s' attribute: '%s'".formatted(params, attribute));
                }

                // A pair excluded by its condition has still been fully read, which keeps the
                // tokenizer aligned with the next pair.
                if (!ignore) {
                    modifyValue(viewDesc, attribute, value, add);
                }
            }
        }

        /**
         * A token here is either one delimiter character or a word that contains no delimiter, so
         * a substring test against the delimiter set is enough to tell the two apart.
         */
        private static boolean isDelimitingWhitespace(final String charToCheck) {
            return DELIMITING_WHITESPACE.contains(charToCheck);
        }

        /**
         * Reads a condition after [ in one of three shapes and returns true when the following
         * pair should be skipped. [ P ] skips unless the current profile equals P, [ = P Q ] skips
         * unless the profile is listed, and [ != P Q ] skips if it is listed. Example with profile
         * admin: [ != admin guest ] returns true, so the pair is skipped.
         */
        private static boolean parseIgnoreFrom(final ViewContext viewContext, final StringTokenizer tokenizer) {
            // The fixed skips here expect exactly one whitespace character each; a second space
            // would shift every later read by one token.
            tokenizer.nextToken(); // whitespace
            final String token = tokenizer.nextToken(); // =, != or the value

            final boolean result;
            if ("=".equals(token)) {
                tokenizer.nextToken(); // whitespace
                // ignore unless the access profile is listed
                result = isSet(viewContext, tokenizer, true);
            } else if ("!=".equals(token)) {
                tokenizer.nextToken(); // whitespace
                // ignore if the access profile is listed
                result = isSet(viewContext, tokenizer, false);
            } else {
                // ignore if different access mode
                // token == value
                result = !token.equals(ViewContexts.getAccessProfileFor(viewContext));
                // This shape holds a single name, so the bracket is expected right after it; a
                // second name would be consumed in place of the bracket.
                tokenizer.nextToken();  // whitespace
                tokenizer.nextToken();  // ]
            }

            // Consumes the whitespace after the bracket in all three shapes, so the caller's next
            // read yields the attribute.
            tokenizer.nextToken();  // whitespace

            return result;
        }

        /**
         * Scans names up to the closing bracket and returns include when the current access
         * profile is not listed, or its negation when it is. Only plain spaces are skipped between
         * names; other whitespace tokens are compared like names. With profile guest, = admin
         * guest ] returns false, so the pair is applied. If no bracket follows, nextToken throws
         * NoSuchElementException.
         */
        private static boolean isSet(final ViewContext viewContext, final StringTokenizer tokenizer, final boolean include) {
            boolean result = include;

            //  MODE ]
            while (true) {
                final String token = tokenizer.nextToken();
                if ("]".equals(token)) {
                    break;
                }
                if (" ".equals(token)) {
                    continue;
                }
                if (token.equals(ViewContexts.getAccessProfileFor(viewContext))) {
                    result = !include;
                }
            }

            return result;
        }

        /**
         * Rebuilds a double-quoted value that may span several tokens and keeps the whitespace
         * tokens between them. A token that begins with two quotes opens one more nesting level
         * and loses one of those quotes; a token that ends with a quote closes a level, and the
         * value is complete when the count reaches zero. Example: the tokens "a, a space and b"
         * give a b.
         */
        private static String joinStringValueFrom(final StringTokenizer tokenizer,
                final String startOfStringValue) {
            // Shortcut for a value contained in one token, e.g. "Orders" gives Orders; the length
            // check stops a lone quote from counting as its own closing quote.
            if (startOfStringValue.length() > 1 && startOfStringValue.endsWith("\"")) {
                return startOfStringValue.substring(1, startOfStringValue.length() - 1);
            }

            final StringBuilder joinedValues = new StringBuilder();
            // Drops the opening quote; the count of 1 stands for that open quote.
            joinedValues.append(startOfStringValue.substring(1));
            int count = 1;

            while (tokenizer.hasMoreTokens()) {
                final String token = tokenizer.nextToken();
                if (token.startsWith("\"\"")) {
                    ++count;
                    joinedValues.append(token.substring(1));
                } else if (token.endsWith("\"\"")) {
                    // A token that ends with two quotes keeps one of them; its final remaining
                    // quote is then handled by the closing check below.
                    joinedValues.append(token.substring(0, token.length() - 1));
                } else {
                    joinedValues.append(token);
                }

                // In every branch above, the text appended last ends with this quote, so when the
                // count hits zero, cutting one character removes exactly the closing quote.
                if (token.endsWith("\"")) {
                    if (--count == 0) {
                        joinedValues.setLength(joinedValues.length() - 1);
                        return joinedValues.toString();
                    }
                }
            }

            // Reached when the text ends with a double quote still open.
            throw newIllegalArgumentExceptionMissingEndOfString();
        }

        /**
         * Works like the double-quoted joiner but with no nesting: the first later token that ends
         * in a single quote closes the value, and that quote is dropped. Example: the tokens 'a, a
         * space and b' give a b.
         */
        private static String joinSingleQuotedStringValue(final StringTokenizer tokenizer,
                final String startOfStringValue) {
            // shortcut for simple single quoted string (e.g. 'command')
            if (startOfStringValue.length() > 1 && startOfStringValue.endsWith("'")) {
                return startOfStringValue.substring(1, startOfStringValue.length() - 1);
            }

            // The opening quote is dropped; whitespace tokens are appended as they come, so the
            // inner spacing survives.
            final StringBuilder joinedValues = new StringBuilder(startOfStringValue.substring(1));

            while (tokenizer.hasMoreTokens()) {
                final String token = tokenizer.nextToken();
                // Only a quote at the end of a token closes the value; one inside a word, such as
                // x'y, is kept as text.
                if (token.endsWith("'")) {
                    joinedValues.append(token.substring(0, token.length() - 1));
                    return joinedValues.toString();
                }
                
                joinedValues.append(token);
            }

            // The text ended before the closing single quote.
            throw newIllegalArgumentExceptionMissingEndOfString();
        }

        /**
         * Shared by both joiners, so unterminated strings of either kind fail with the same
         * message.
         */
        private static IllegalArgumentException newIllegalArgumentExceptionMissingEndOfString() {
            return new IllegalArgumentException("missing end-of-string");
        }

        /**
         * Filters and normalises one parsed pair before setValue. Attributes starting with : are
         * accepted by the parser but never written, and the literal value $null becomes Java null:
         * string attributes store that null, while selectMax and selectInterval map it to their
         * own defaults.
         */
        private void modifyValue(final ViewDesc viewDesc,
                final String attribute, final String value, final boolean append) {
            if (attribute.startsWith(":")) {
                return; // attributes prefixed with ':' are skipped
            }

            // This check runs after resolveValue, so a subclass that rewrites $null tokens changes
            // this outcome.
            final String newValue = "$null".equals(value) ? null : value;
            setValue(viewDesc, attribute, newValue, append);

            // Logged only after setValue returns, so it appears just for pairs that were written;
            // this refers to the inner parser instance.
            logger.debug("{}: set attribute {} to {}", this, attribute, newValue);
        }

        /**
         * Maps an attribute name to its setter, matching case-sensitively. For string attributes,
         * when append is set and the current value is non-null, the new value is added after a
         * single space, and a null value then leaves the attribute unchanged; otherwise the value
         * replaces it, null included. Boolean and integer attributes ignore append and convert the
         * text through CD_BOOLEAN or CD_INTEGER. Example: viewTitle Orders with + open becomes
         * Orders open.
         */
        private static void setValue(final ViewDesc viewDesc,
                final String attribute, final String value, final boolean append) {
            switch (attribute) {
                // Boolean attribute: the raw text, or null for $null, goes to CD_BOOLEAN, and
                // whatever it returns is stored.
                case "noData":
                    viewDesc.setNoData(CD_BOOLEAN.loadInitialValue(value));
                    break;
                // The first string attribute; the same append-or-replace block repeats for every
                // string attribute below.
                case "viewName":
                    // Appending needs something to append to; a null current value falls through
                    // to plain replacement, so + x on an unset name simply sets x.
                    if (append && viewDesc.getViewName() != null) {
                        // Appending $null keeps the current value rather than clearing it.
                        if (value != null) {
                            viewDesc.setViewName(viewDesc.getViewName() + " " + value);
                        }
                    } else {
                        viewDesc.setViewName(value);
                    }
                    break;
                case "viewTitle":
                    if (append && viewDesc.getViewTitle() != null) {
                        if (value != null) {
                            viewDesc.setViewTitle(viewDesc.getViewTitle() + " " + value);
                        }
                    } else {
                        viewDesc.setViewTitle(value);
                    }
                    break;
                case "shortTitle":
                    if (append && viewDesc.getShortTitle() != null) {
                        if (value != null) {
                            viewDesc.setShortTitle(viewDesc.getShortTitle() + " " + value);
                        }
                    } else {
                        viewDesc.setShortTitle(value);
                    }
                    break;
                case "query":
                    if (append && viewDesc.getQuery() != null) {
                        if (value != null) {
                            viewDesc.setQuery(viewDesc.getQuery() + " " + value);
                        }
                    } else {
                        viewDesc.setQuery(value);
                    }
                    break;
                case "containsWhere":
                    viewDesc.setContainsWhere(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "viewOrder":
                    if (append && viewDesc.getViewOrder() != null) {
                        if (value != null) {
                            viewDesc.setViewOrder(viewDesc.getViewOrder() + " " + value);
                        }
                    } else {
                        viewDesc.setViewOrder(value);
                    }
                    break;
                case "panelType":
                    if (append && viewDesc.getPanelType() != null) {
                        if (value != null) {
                            viewDesc.setPanelType(viewDesc.getPanelType() + " " + value);
                        }
                    } else {
                        viewDesc.setPanelType(value);
                    }
                    break;
                case "panelParams":
                    if (append && viewDesc.getPanelParams() != null) {
                        if (value != null) {
                            viewDesc.setPanelParams(viewDesc.getPanelParams() + " " + value);
                        }
                    } else {
                        viewDesc.setPanelParams(value);
                    }
                    break;
                case "modelType":
                    if (append && viewDesc.getModelType() != null) {
                        if (value != null) {
                            viewDesc.setModelType(viewDesc.getModelType() + " " + value);
                        }
                    } else {
                        viewDesc.setModelType(value);
                    }
                    break;
                case "modelParams":
                    if (append && viewDesc.getModelParams() != null) {
                        if (value != null) {
                            viewDesc.setModelParams(viewDesc.getModelParams() + " " + value);
                        }
                    } else {
                        viewDesc.setModelParams(value);
                    }
                    break;
                case "selPanelType":
                    if (append && viewDesc.getSelPanelType() != null) {
                        if (value != null) {
                            viewDesc.setSelPanelType(viewDesc.getSelPanelType() + " " + value);
                        }
                    } else {
                        viewDesc.setSelPanelType(value);
                    }
                    break;
                case "selPanelParams":
                    if (append && viewDesc.getSelPanelParams() != null) {
                        if (value != null) {
                            viewDesc.setSelPanelParams(viewDesc.getSelPanelParams() + " " + value);
                        }
                    } else {
                        viewDesc.setSelPanelParams(value);
                    }
                    break;
                case "cmdPanelType":
                    if (append && viewDesc.getCmdPanelType() != null) {
                        if (value != null) {
                            viewDesc.setCmdPanelType(viewDesc.getCmdPanelType() + " " + value);
                        }
                    } else {
                        viewDesc.setCmdPanelType(value);
                    }
                    break;
                case "cmdPanelParams":
                    if (append && viewDesc.getCmdPanelParams() != null) {
                        if (value != null) {
                            viewDesc.setCmdPanelParams(viewDesc.getCmdPanelParams() + " " + value);
                        }
                    } else {
                        viewDesc.setCmdPanelParams(value);
                    }
                    break;
                case "sortColumn":
                    if (append && viewDesc.getSortColumn() != null) {
                        if (value != null) {
                            viewDesc.setSortColumn(viewDesc.getSortColumn() + " " + value);
                        }
                    } else {
                        viewDesc.setSortColumn(value);
                    }
                    break;
                case "dupColumns":
                    if (append && viewDesc.getDupColumns() != null) {
                        if (value != null) {
                            viewDesc.setDupColumns(viewDesc.getDupColumns() + " " + value);
                        }
                    } else {
                        viewDesc.setDupColumns(value);
                    }
                    break;
                case "selectFirst":
                    viewDesc.setSelectFirst(CD_BOOLEAN.loadInitialValue(value));
                    break;
                // Integer attribute converted by CD_INTEGER; a + before its value has no effect.
                case "keyType":
                    viewDesc.setKeyType(CD_INTEGER.loadInitialValue(value));
                    break;
                case "acSql":
                    if (append && viewDesc.getAcSql() != null) {
                        if (value != null) {
                            viewDesc.setAcSql(viewDesc.getAcSql() + " " + value);
                        }
                    } else {
                        viewDesc.setAcSql(value);
                    }
                    break;
                case "deleteAllowed":
                    viewDesc.setDeleteAllowed(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "acTableIndex":
                    viewDesc.setAcTableIndex(CD_INTEGER.loadInitialValue(value));
                    break;
                case "agentColumn":
                    if (append && viewDesc.getAgentColumn() != null) {
                        if (value != null) {
                            viewDesc.setAgentColumn(viewDesc.getAgentColumn() + " " + value);
                        }
                    } else {
                        viewDesc.setAgentColumn(value);
                    }
                    break;
                case "viewTable":
                    viewDesc.setViewTable(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "copyDesc":
                    if (append && viewDesc.getCopyDesc() != null) {
                        if (value != null) {
                            viewDesc.setCopyDesc(viewDesc.getCopyDesc() + " " + value);
                        }
                    } else {
                        viewDesc.setCopyDesc(value);
                    }
                    break;
                case "pasteDesc":
                    if (append && viewDesc.getPasteDesc() != null) {
                        if (value != null) {
                            viewDesc.setPasteDesc(viewDesc.getPasteDesc() + " " + value);
                        }
                    } else {
                        viewDesc.setPasteDesc(value);
                    }
                    break;
                case "tabbedPane":
                    viewDesc.setTabbedPane(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "detailType":
                    viewDesc.setDetailType(CD_INTEGER.loadInitialValue(value));
                    break;
                case "configTable":
                    viewDesc.setConfigTable(CD_INTEGER.loadInitialValue(value));
                    break;
                case "configFilter":
                    viewDesc.setConfigFilter(CD_INTEGER.loadInitialValue(value));
                    break;
                case "configMask":
                    viewDesc.setConfigMask(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "configSelect":
                    viewDesc.setConfigSelect(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "selectButton":
                    viewDesc.setSelectButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "exportButton":
                    viewDesc.setExportButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "saveLayout":
                    viewDesc.setSaveLayout(CD_INTEGER.loadInitialValue(value));
                    break;
                // The typed sortButton field feeds this same setter with the enum's code; here the
                // number comes from the text instead.
                case "sortButton":
                    viewDesc.setSortButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "upDown":
                    viewDesc.setUpDown(CD_INTEGER.loadInitialValue(value));
                    break;
                case "expandReduce":
                    viewDesc.setExpandReduce(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "insertButton":
                    viewDesc.setInsertButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "insertCopy":
                    viewDesc.setInsertCopy(CD_INTEGER.loadInitialValue(value));
                    break;
                case "deleteButton":
                    viewDesc.setDeleteButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "refreshButton":
                    viewDesc.setRefreshButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "copyButton":
                    viewDesc.setCopyButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "pasteButton":
                    viewDesc.setPasteButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "saveButton":
                    viewDesc.setSaveButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "saveAction":
                    viewDesc.setSaveAction(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "crossTable":
                    viewDesc.setCrossTable(CD_INTEGER.loadInitialValue(value));
                    break;
                // The text name optimal maps to setColumnsOptimal, so attribute names in the text
                // do not always match the setter names.
                case "optimal":
                    viewDesc.setColumnsOptimal(CD_INTEGER.loadInitialValue(value));
                    break;
                case "validator":
                    if (append && viewDesc.getValidator() != null) {
                        if (value != null) {
                            viewDesc.setValidator(viewDesc.getValidator() + " " + value);
                        }
                    } else {
                        viewDesc.setValidator(value);
                    }
                    break;
                case "viewKeys":
                    if (append && viewDesc.getViewKeys() != null) {
                        if (value != null) {
                            viewDesc.setViewKeys(viewDesc.getViewKeys() + " " + value);
                        }
                    } else {
                        viewDesc.setViewKeys(value);
                    }
                    break;
                case "updater":
                    if (append && viewDesc.getUpdater() != null) {
                        if (value != null) {
                            viewDesc.setUpdater(viewDesc.getUpdater() + " " + value);
                        }
                    } else {
                        viewDesc.setUpdater(value);
                    }
                    break;
                case "stdButtons":
                    viewDesc.setStdButtons(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "importButton":
                    viewDesc.setImportButton(CD_INTEGER.loadInitialValue(value));
                    break;
                case "importAction":
                    if (append && viewDesc.getImportAction() != null) {
                        if (value != null) {
                            viewDesc.setImportAction(viewDesc.getImportAction() + " " + value);
                        }
                    } else {
                        viewDesc.setImportAction(value);
                    }
                    break;
                case "insertStatements":
                    if (append && viewDesc.getInsertStatements() != null) {
                        if (value != null) {
                            viewDesc.setInsertStatements(viewDesc.getInsertStatements() + " " + value);
                        }
                    } else {
                        viewDesc.setInsertStatements(value);
                    }
                    break;
                case "updateStatements":
                    if (append && viewDesc.getUpdateStatements() != null) {
                        if (value != null) {
                            viewDesc.setUpdateStatements(viewDesc.getUpdateStatements() + " " + value);
                        }
                    } else {
                        viewDesc.setUpdateStatements(value);
                    }
                    break;
                case "deleteStatements":
                    if (append && viewDesc.getDeleteStatements() != null) {
                        if (value != null) {
                            viewDesc.setDeleteStatements(viewDesc.getDeleteStatements() + " " + value);
                        }
                    } else {
                        viewDesc.setDeleteStatements(value);
                    }
                    break;
                // $null gives -1 here instead of going through CD_INTEGER.
                case "selectMax":
                    viewDesc.setSelectMax(value == null ? -1 : CD_INTEGER.loadInitialValue(value));
                    break;
                // $null gives 0 here instead of going through CD_INTEGER.
                case "selectInterval":
                    viewDesc.setSelectInterval(value == null ? 0 : CD_INTEGER.loadInitialValue(value));
                    break;
                case "creator":
                    if (append && viewDesc.getCreator() != null) {
                        if (value != null) {
                            viewDesc.setCreator(viewDesc.getCreator() + " " + value);
                        }
                    } else {
                        viewDesc.setCreator(value);
                    }
                    break;
                case "newCascade":
                    viewDesc.setNewCascade(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "mExpertLevel":
                    viewDesc.setMExpertLevel(CD_INTEGER.loadInitialValue(value));
                    break;
                case "properties":
                    viewDesc.setProperties(CD_INTEGER.loadInitialValue(value));
                    break;
                case "headerSpec":
                    if (append && viewDesc.getHeaderSpec() != null) {
                        if (value != null) {
                            viewDesc.setHeaderSpec(viewDesc.getHeaderSpec() + " " + value);
                        }
                    } else {
                        viewDesc.setHeaderSpec(value);
                    }
                    break;
                case "viewable":
                    viewDesc.setViewable(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "editable":
                    viewDesc.setEditable(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "adminRight":
                    viewDesc.setAdminRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                // The right flags from adminRight through layoutRight are all converted by
                // CD_BOOLEAN, so a + before their values changes nothing.
                case "privilegedRight":
                    viewDesc.setPrivilegedRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "insertRight":
                    viewDesc.setInsertRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "selectRight":
                    viewDesc.setSelectRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "updateRight":
                    viewDesc.setUpdateRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "deleteRight":
                    viewDesc.setDeleteRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "importRight":
                    viewDesc.setImportRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "exportRight":
                    viewDesc.setExportRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "cTableRight":
                    viewDesc.setCTableRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "cMaskRight":
                    viewDesc.setCMaskRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "ignoreAcRight":
                    viewDesc.setIgnoreAcRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "cFilterRight":
                    viewDesc.setCFilterRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "layoutRight":
                    viewDesc.setLayoutRight(CD_BOOLEAN.loadInitialValue(value));
                    break;
                // Follows the string pattern, so usrWhere + "and x = 1" extends an existing clause
                // with a space in between.
                case "usrWhere":
                    if (append && viewDesc.getUsrWhere() != null) {
                        if (value != null) {
                            viewDesc.setUsrWhere(viewDesc.getUsrWhere() + " " + value);
                        }
                    } else {
                        viewDesc.setUsrWhere(value);
                    }
                    break;
                case "usrOrder":
                    if (append && viewDesc.getUsrOrder() != null) {
                        if (value != null) {
                            viewDesc.setUsrOrder(viewDesc.getUsrOrder() + " " + value);
                        }
                    } else {
                        viewDesc.setUsrOrder(value);
                    }
                    break;
                case "horizontalSplit":
                    viewDesc.setHorizontalSplit(CD_BOOLEAN.loadInitialValue(value));
                    break;
                // The size and position attributes xWidth through yPos are all integers converted
                // by CD_INTEGER.
                case "xWidth":
                    viewDesc.setXWidth(CD_INTEGER.loadInitialValue(value));
                    break;
                case "yTop":
                    viewDesc.setYTop(CD_INTEGER.loadInitialValue(value));
                    break;
                case "yBottom":
                    viewDesc.setYBottom(CD_INTEGER.loadInitialValue(value));
                    break;
                case "xPos":
                    viewDesc.setXPos(CD_INTEGER.loadInitialValue(value));
                    break;
                case "yPos":
                    viewDesc.setYPos(CD_INTEGER.loadInitialValue(value));
                    break;
                // The layout attributes are strings and can be extended with +, unlike the integer
                // sizes above.
                case "columnLayout":
                    if (append && viewDesc.getColumnLayout() != null) {
                        if (value != null) {
                            viewDesc.setColumnLayout(viewDesc.getColumnLayout() + " " + value);
                        }
                    } else {
                        viewDesc.setColumnLayout(value);
                    }
                    break;
                case "exportLayout":
                    if (append && viewDesc.getExportLayout() != null) {
                        if (value != null) {
                            viewDesc.setExportLayout(viewDesc.getExportLayout() + " " + value);
                        }
                    } else {
                        viewDesc.setExportLayout(value);
                    }
                    break;
                case "sortLayout":
                    if (append && viewDesc.getSortLayout() != null) {
                        if (value != null) {
                            viewDesc.setSortLayout(viewDesc.getSortLayout() + " " + value);
                        }
                    } else {
                        viewDesc.setSortLayout(value);
                    }
                    break;
                case "filterLayout":
                    if (append && viewDesc.getFilterLayout() != null) {
                        if (value != null) {
                            viewDesc.setFilterLayout(viewDesc.getFilterLayout() + " " + value);
                        }
                    } else {
                        viewDesc.setFilterLayout(value);
                    }
                    break;
                case "scrollable":
                    viewDesc.setScrollable(CD_BOOLEAN.loadInitialValue(value));
                    break;
                case "buttons":
                    viewDesc.setButtons(CD_INTEGER.loadInitialValue(value));
                    break;
                // Separate from mExpertLevel above; each name has its own setter.
                case "expertLevel":
                    viewDesc.setExpertLevel(CD_INTEGER.loadInitialValue(value));
                    break;
                // An unknown name, including a difference in case only, throws
                // NoSuchElementException with the name as its message; pairs written earlier from
                // the same text stay written.
                default:
                    throw new NoSuchElementException(attribute);
            }
        }

    }

    /**
     * Shows only params and leaves out the typed fields, so two instances with the same text but
     * different fields print alike.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("params", params).toString();
    }

}
