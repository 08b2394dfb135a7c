/*
 * Turns a throwable plus its context into a SwingX ErrorInfo. The short message is a German
 * user-facing text chosen by dresserr, and the detail text is an HTML report built by
 * htmlDetailMessageOf. The report holds the message, the level, a length-capped stack trace and a
 * state section with runtime figures and the caller's map, where password-like values are masked.
 * Stack trace text flows through a PrintWriter into LimitedWriter, which caps the raw character
 * count, and then through an anonymous writer that HTML-escapes each chunk into the same
 * StringWriter that builds the report.
 */
package xcnf.core.error;

import com.google.common.base.Strings;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.jdesktop.swingx.error.ErrorInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import xcnf.core.util.Loggers;
import xcnf.core.util.Throwables;

public final class FormattedErrorInfo extends ErrorInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(FormattedErrorInfo.class);

    /**
     * Compared with SQLException.getErrorCode in dresserr to pick the connection-aborted text; any
     * other code keeps the generic message.
     */
    private static final int NO_MORE_DATA_FROM_SOCKET_ERROR_CODE = 17410;

    /**
     * Caps the raw stack trace characters before HTML escaping, so the escaped output can be
     * longer than this.
     */
    private static final int STACKTRACE_CHARACTER_LIMIT = 32768;

    private FormattedErrorInfo(final String title, final String basicErrorMessage, final String detailErrorMessage, final Throwable throwable) {
        // Category, level and state of the ErrorInfo are left null; the level and state are
        // rendered into the detail HTML instead.
        super(title, basicErrorMessage, detailErrorMessage, null, throwable, null, null);
    }

    public static FormattedErrorInfo of(final String title, final String message, final Throwable throwable, final Map<Object, Object> state) {
        // Uses the dialog title also as the heading of the detail report.
        return of(title, title, message, throwable, state);
    }

    public static FormattedErrorInfo of(final String title, final String detailTitle, final String message, final Throwable throwable, final Map<Object, Object> state) {
        // The basic message depends only on the throwable, while the detail report is always
        // labelled with Level.ERROR.
        return new FormattedErrorInfo(title, dresserr(throwable), htmlDetailMessageOf(detailTitle, message, throwable, Level.ERROR, state), throwable);
    }

    /**
     * Masks the value after a key that starts with "pass" and has at most four more characters
     * before '=', up to the next whitespace or the end. Example: "user=a password=secret x"
     * becomes "user=a password=******** x", since group 1 keeps "password=" and group 3 keeps the
     * space.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("(pass.{0,4}=)(.*?)(\\s|$)", Pattern.UNICODE_CHARACTER_CLASS);
    private static final String HTML_START_TAG = "<html>";
    private static final String HTML_END_TAG = "</html>";
    private static final String PRE_START_TAG = "<pre>";
    private static final String PRE_END_TAG = "</pre>";

    private static final String B_START_TAG = "<b>";
    private static final String B_END_TAG = "</b>";

    public static String htmlDetailMessageOf(final String title, final String message, final Throwable throwable, final Level level, final Map<Object, Object> state) {
        // StringWriter.close declares IOException, which is the only reason for the catch below;
        // on it the method logs and returns null instead of a report.
        try (
                StringWriter stringWriter = new StringWriter()) {
            // Formatting "%n" yields the platform line separator used between state entries.
            final String newline = "%n".formatted();
            stringWriter.write(HTML_START_TAG);

            stringWriter.write("<h2>");
            stringWriter.write(title);
            stringWriter.write("</h2>");

            stringWriter.append("<HR size='1' noshade/>");

            stringWriter.write("<br/>");

            stringWriter.write(B_START_TAG);
            stringWriter.write("Message:");
            stringWriter.write(B_END_TAG);
            stringWriter.write(PRE_START_TAG);
            stringWriter.write('\t');

            // The apostrophe is left unescaped; a null message falls back to the throwable's
            // message, and if both are missing an empty block is written.
            stringWriter.write(replaceHtmlReservedCharactersButApos(Strings.nullToEmpty(plainMessageOf(message, throwable))));

            stringWriter.write(PRE_END_TAG);

            stringWriter.write(B_START_TAG);
            stringWriter.write("Level:");
            stringWriter.write(B_END_TAG);
            stringWriter.write(PRE_START_TAG);
            stringWriter.write('\t');
            stringWriter.write(String.valueOf(level));
            stringWriter.write(PRE_END_TAG);

            stringWriter.write(B_START_TAG);
            stringWriter.write("Stacktrace:");
            stringWriter.write(B_END_TAG);
            // Writes nothing, not even an empty pre block, when throwable is null.
            printStackTrace(stringWriter, throwable);

            stringWriter.write(B_START_TAG);
            stringWriter.write("State:");
            stringWriter.write(B_END_TAG);
            stringWriter.write(PRE_START_TAG);
            stringWriter.write("\tLocalDateTime.now: ");
            stringWriter.write(String.valueOf(LocalDateTime.now()));
            stringWriter.write(newline);
            stringWriter.write("\tSwingUtilities.isEventDispatchThread(): ");
            stringWriter.write(String.valueOf(SwingUtilities.isEventDispatchThread()));
            stringWriter.write(newline);
            stringWriter.write("\tRuntime.getRuntime().freeMemory(): ");
            stringWriter.write(String.valueOf(Runtime.getRuntime().freeMemory()));
            stringWriter.write(newline);
            stringWriter.write("\tRuntime.getRuntime().totalMemory(): ");
            stringWriter.write(String.valueOf(Runtime.getRuntime().totalMemory()));
            stringWriter.write(newline);
            stringWriter.write("\tRuntime.getRuntime().maxMemory(): ");
            stringWriter.write(String.valueOf(Runtime.getRuntime().maxMemory()));
            stringWriter.write(newline);
            stringWriter.write("\t...");
            stringWriter.write(newline);
            // Requires a non-null map; each entry is written as a tab-indented key=value line
            // after the fixed runtime figures.
            for (final Map.Entry<Object, Object> entry : state.entrySet()) {
                final String value = PASSWORD_PATTERN.matcher(Objects.toString(entry.getValue())).replaceAll("$1********$3");
                stringWriter.write('\t');
                stringWriter.write(String.valueOf(entry.getKey()));
                stringWriter.write('=');
                // A key containing "pass" (case-sensitive) hides the whole value; otherwise only
                // the regex-masked value is shown. Example: key "db.pass" prints
                // "db.pass=********".
                stringWriter.write(String.valueOf(entry.getKey()).contains("pass") ? "********" : value);
                stringWriter.write(newline);
            }
            stringWriter.write(PRE_END_TAG);
            stringWriter.write(HTML_END_TAG);

            return stringWriter.toString();
        } catch (final IOException failure) {
            Loggers.logMaskedThrowable(LOGGER, failure);
            return null;
        }
    }

    /**
     * The wrapper chain is PrintWriter, then LimitedWriter, then an anonymous writer that escapes
     * each chunk into stringWriter, so the limit counts characters before escaping.
     */
    private static void printStackTrace(StringWriter stringWriter, final Throwable throwable) {
        if (throwable == null) {
            return;
        }
        stringWriter.write(PRE_START_TAG);
        try (PrintWriter throwableWriter = new PrintWriter(new LimitedWriter(new Writer() {
            @Override
            public void write(char[] cbuf, int off, int len) {
                stringWriter.write(replaceHtmlReservedCharactersButApos(String.valueOf(cbuf, off, len)));
            }

            // flush and close do nothing because stringWriter belongs to the caller and must stay
            // open for the rest of the report.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        }, STACKTRACE_CHARACTER_LIMIT) {
            // Runs when try-with-resources closes the PrintWriter, after the whole trace has
            // passed the limit check, so the omitted-count note lands inside the pre block before
            // PRE_END_TAG. Example: a 40000-character trace ends with "... 7232 characters
            // omitted".
            @Override
            public void close() throws IOException {
                if (getSkipped() > 0) {
                    stringWriter.write("%n\t... %d characters omitted".formatted(getSkipped()));
                }
                super.close();
            }
        })) {
            throwable.printStackTrace(throwableWriter);
        }
        stringWriter.write(PRE_END_TAG);
    }

    /**
     * Passes characters through until limit is reached and only counts the rest in skipped; count
     * plus skipped equals all characters offered.
     */
    private static class LimitedWriter extends FilterWriter {
        private final int limit;
        private int count;
        private int skipped;

        public LimitedWriter(final Writer out, final int limit) {
            super(out);
            this.limit = limit;
        }

        public int getSkipped() {
            return skipped;
        }

        @Override
        public void write(final int c) throws IOException {
            if (count < limit) {
                super.write(c);
                count++;
            } else {
                skipped++;
            }
        }

        @Override
        public void write(final char[] buffer, final int offset, final int length) throws IOException {
            if (limit - count > 0) {
                // Writes the part that still fits and counts the remainder as skipped. Example:
                // with limit 32768 and count 32760, a 20-character write passes 8 and adds 12 to
                // skipped.
                final int writeLength = Math.min(length, limit - count);
                super.write(buffer, offset, writeLength);
                count += writeLength;
                skipped += length - writeLength;
            } else {
                skipped += length;
            }
        }

        @Override
        public void write(final String string, final int offset, final int length) throws IOException {
            if (limit - count > 0) {
                final int writeLength = Math.min(length, limit - count);
                super.write(string, offset, writeLength);
                count += writeLength;
                skipped += length - writeLength;
            } else {
                skipped += length;
            }
        }
    }

    /**
     * Escapes '&' first so the entities added by the later replacements are not escaped again.
     */
    private static String replaceHtmlReservedCharactersButApos(final String message) {
        return message.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String plainMessageOf(final String message, final Throwable throwable) {
        if (message == null) {
            return throwable == null ? null : throwable.getMessage();
        }
        // A message wrapped in html tags loses only these outer tags; its inner markup is then
        // escaped by the caller and shows as text inside the pre block.
        return message.startsWith(HTML_START_TAG) ? message.substring(HTML_START_TAG.length(), message.length() - HTML_END_TAG.length()) : message;
    }

    /**
     * Picks the short German text. A null throwable or an unrecognised cause yields the generic
     * message, an OutOfMemoryError cause yields the memory text, and an SQLException cause with
     * the constant error code yields the connection-aborted text. The memory check comes first, so
     * it wins if both apply.
     */
    public static String dresserr(final Throwable throwable) {
        String message = "Es ist ein Problem aufgetreten.";
        if (throwable == null) {
            return message;
        }

        if (Throwables.isCausedBy(throwable, OutOfMemoryError.class)) {
            Runtime runtime = Runtime.getRuntime();
            // Free heap relative to the maximum heap. For example, 40 MB free of 1000 MB gives
            // 0.04, which is below 0.05 and adds the advice to close the application.
            double memoryLeftPercentage = (double) runtime.freeMemory() / runtime.maxMemory();
            final boolean inadequate = memoryLeftPercentage < 0.05;
            return "Zu wenig Speicherplatz!".formatted() + (inadequate ? "%n%nEs wird empfohlen die Anwendung zu beenden.".formatted() : "");
        }

        final Optional<SQLException> cause = Throwables.getCausalCause(throwable, SQLException.class);
        if (cause.isPresent()) {
            SQLException sqle = cause.orElseThrow();
            int code = sqle.getErrorCode();

            switch (code) {
                case NO_MORE_DATA_FROM_SOCKET_ERROR_CODE:
                    message = "Die Verbindung wurde abgebrochen.%nM\u00f6glicherweise war eine Abfrage (Datenselektion) zu komplex.%nWarscheinlich wurden zu viele Master-Datens\u00e4tze markiert?".formatted();
                    break;
            }
        }
        return message;
    }
}
