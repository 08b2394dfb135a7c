package xcnf.core.parser;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Allows reading from an XML stream.
 */
public final class XmlInReader {

    /**
     * A special IO exception.
     */
    public static final class XmlInReaderException extends IOException {
        private static final long serialVersionUID = 1L;

        XmlInReaderException(String msg) {
            super(msg);
        }
    }

    private final Reader reader;

    private final StringBuilder buffer = new StringBuilder();

    // Character.MAX_VALUE marks that no character is pushed back
    private char current = Character.MAX_VALUE;

    private boolean newLineAdded;

    public XmlInReader(Reader reader) {
        this.reader = Objects.requireNonNull(reader);
    }

    /**
     * Reads the next tag.
     *
     * @return some string. Is {@code null} in case of EOR
     * @throws IOException in case of an internal IO exception.
     */
    @Nullable
    public String getTag() throws IOException {
        String result = getT();
        // The buffered tag is cleared, so this read consumes the tag; getStartTag leaves it
        // buffered and the next read returns it again.
        buffer.delete(0, buffer.length());
        return result;
    }

    @Nullable
    public String getStartTag() throws IOException {
        String result = getT();
        // An end tag is not a start tag; it stays buffered so a later checkEndTag can match it.
        if ((result != null) && result.startsWith("/")) {
            return null;
        }
        return result;
    }

    @Nullable
    private String getT() throws IOException {
        // A tag read earlier but not consumed is returned again without reading more input.
        if (buffer.length() > 0) {
            return buffer.toString();
        }
        char aktChar = nextChar();
        while (aktChar != '<' && aktChar != Character.MAX_VALUE) {
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) { // no name
            return null;
        }
        aktChar = nextChar();
        while (aktChar != '>' && aktChar != Character.MAX_VALUE) {
            buffer.append(aktChar);
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) {
            // Input ending inside a tag returns null but leaves the partial name in the buffer, so
            // the next call returns that partial name.
            return null;
        }
        return buffer.toString();
    }

    /**
     * Reads the contents of the stream. The '<', etc. symbols must neither be saved nor
     * read.
     *
     * @return some string. The contents is unescaped.
     * @throws IOException in case of an internal input/output error
     */
    public @Nonnull String getContents() throws IOException {
        return StringEscapeUtils.unescapeXml(getRawContents());
    }

    private @Nonnull String getRawContents() throws IOException {
        var buf = new StringBuilder();
        char aktChar = nextChar();
        while (aktChar != '<' && aktChar != Character.MAX_VALUE) {
            buf.append(aktChar);
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) { // no name
            return "";
        }
        // The '<' is pushed back so the following tag read finds it; at end of input nothing is
        // pushed back and the collected text is dropped.
        pushback(aktChar);
        // Carriage returns are removed so line endings come out as "\n" only.
        return buf.toString().replace("\r", "");
    }

    public String getXmlContents(boolean withTags) throws IOException {
        return getXmlRawContents(withTags, 0, 0);
    }

    public String getXmlRawContents(boolean withTags, int level, int indent) throws IOException {
        StringBuilder buf = new StringBuilder();
        copyXmlRawContentsTo(buf, withTags, level, indent);
        return buf.toString();
    }

    // Copies the xml into the buffer without unescaping its contents.
    private void copyXmlRawContentsTo(StringBuilder buf, boolean withTags, int level, int indent)
            throws IOException {
        copyXmlContentsTo(buf, withTags, level, indent, true);
    }

    private void copyXmlContentsTo(StringBuilder buf, boolean withTags, int level, int indent, boolean raw)
            throws IOException {
        if (!withTags) {
            copyXmlTo(buf, level, indent, raw);
        } else {
            String tag = getStartTag();
            if (tag != null) {
                checkStartTag(tag);
                // Indentation is level times indent spaces, e.g. level 2 with indent 4 gives 8
                // spaces.
                int spaces = level * indent;
                addSpaces(buf, spaces);
                buf.append('<').append(tag).append('>');
                // recursion
                copyXmlTo(buf, level, indent, raw);
                if (!checkEndTag(tag)) {
                    throw new XmlInReaderException("</" + tag + "> expected");
                }
                // When the element held only child elements, the closing tag is indented to its
                // opening tag's column.
                if (newLineAdded) {
                    addSpaces(buf, spaces);
                }
                buf.append("</").append(tag).append(">\n");
                newLineAdded = true;
            }
        }
    }

    private static void addSpaces(StringBuilder builder, int numberOfSpaces) {
        for (int i = 0; i < numberOfSpaces; i++) {
            builder.append(' ');
        }
    }

    private void copyXmlTo(StringBuilder buf, int level, int indent, boolean raw)
            throws IOException {
        // newLineAdded is reset for each element and set when its contents are empty, so a parent
        // knows a child started a new line.
        newLineAdded = false;
        String contents = raw ? getRawContents().trim() : getContents().trim();
        if (!contents.isEmpty()) {
            buf.append(contents);
        } else {
            buf.append('\n');
            newLineAdded = true;
        }
        String innerTag = getStartTag();
        while (innerTag != null) {
            copyXmlContentsTo(buf, true, level + 1, indent, raw);
            innerTag = getStartTag();
        }
    }

    /**
     * @param tag a non-null end tag without "/".
     * @return {@code true} iff the stream follows with the {@code tag}.
     * @throws IOException in case of an internal IO error.
     */
    public boolean checkEndTag(String tag) throws IOException {
        return checkTag("/" + tag);
    }

    private boolean checkTag(String tag) throws IOException {
        boolean tagFound = tryTag(tag);
        if (tagFound) {
            buffer.delete(0, buffer.length());
        }
        return tagFound;
    }

    public boolean checkStartTag(String tag) throws IOException {
        return checkTag(tag);
    }

    private boolean tryTag(String tag) throws IOException {
        String nextTag = getT();
        return (nextTag != null) && nextTag.equals(tag);
    }

    public boolean tryStartTag(String tag) throws IOException {
        return tryTag(tag);
    }

    // between two tags always only one symbol is needed!
    private char nextChar() throws IOException {
        // The cast turns the -1 of end of stream into Character.MAX_VALUE, which is why that value
        // serves as the end marker; a real MAX_VALUE character in the input also ends reading.
        char result = current == Character.MAX_VALUE ? (char) reader.read() : current;
        // Only one character can be pushed back; a second pushback overwrites the first.
        current = Character.MAX_VALUE;
        return result;
    }

    private void pushback(char character) {
        current = character;
    }

    /**
     * <pre>
     * {@code <xml tag>}
     * XML data
     * {@code </xml tag>}
     * </pre>
     *
     * @return the XML representation of the data structure currently in hold.
     * @throws IOException in case of an internal IO error.
     */
    public String readXml() throws IOException {
        String tag = getTag();
        String result = getContents();
        // The result of the end tag check is ignored, so a missing end tag does not raise an
        // error.
        checkEndTag(tag);
        return result;
    }

    /**
     * @return the remainder of the reader.
     * @throws IOException in case of an internal IO error.
     */
    public String getRemainder() throws IOException {
        StringBuilder res = new StringBuilder();
        // This local shadows the pushback field, which nextChar still reads and clears.
        char current = nextChar();
        while (current != Character.MAX_VALUE) {
            res.append(current);
            current = nextChar();
        }
        return res.toString();
    }

    public static XmlInReaderException newXmlInReaderExceptionTagExpected(String tag) {
        return new XmlInReaderException("</" + tag + "> expected");
    }

}
