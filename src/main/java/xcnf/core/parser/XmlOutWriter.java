/*
 * Streams indented XML to a wrapped Writer. level counts the open elements and sets the leading
 * spaces of each start tag. insertNewLine records whether the last output ended a line, so putETag
 * indents an end tag only after nested elements and not after inline contents. A start tag is
 * written whole by putSTag, or built from openSTag, then setAttribute calls, then closeSTag.
 */
package xcnf.core.parser;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

import org.apache.commons.text.StringEscapeUtils;

public final class XmlOutWriter implements Closeable, Flushable {

    private static final String NEWLINE = "\n";

    /**
     * A wrapper around a {@link Writer}, that correctly indents and escapes nodes.
     *
     * @param writer the writer to wrap.
     */
    public XmlOutWriter(Writer writer) {
        this.writer = Objects.requireNonNull(writer);
    }

    private final Writer writer;
    // the number of spaces in front of each line
    private int level;
    /**
     * Set by putETag and newline, and cleared by closeSTag, putSTag and every contents method.
     */
    private boolean insertNewLine;

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    /**
     * Leaves the tag unclosed so that attributes can follow, and closeSTag must come before any
     * contents.
     */
    public void openSTag(String tag) throws IOException {
        indent();
        writer.write('<');
        writer.write(tag);
        push();
    }

    public void setAttribute(String name, String value) throws IOException {
        writer.write(' ');
        writer.write(name);
        writer.write('=');
        writer.write('"');
        // Attribute values are escaped, so a value holding '"' is written as an entity.
        writer.write(StringEscapeUtils.escapeXml10(value));
        writer.write('"');
    }

    public void closeSTag() throws IOException {
        writer.write('>');
        insertNewLine = false;
    }

    public void putSTag(String tag) throws IOException {
        indent();
        writer.write('<');
        writer.write(tag);
        writer.write('>');
        push();
        insertNewLine = false;
    }

    private static String cleanupNewlines(String content) {
        return content.replace("\r", "");
    }

    public void putContents(Object contents) throws IOException {
        if (contents != null) {
            // Escaping runs before "\r" is removed, so CRLF line ends come out as plain "\n".
            var cleandUpContents = cleanupNewlines(StringEscapeUtils.escapeXml10(contents.toString()));
            writer.write(cleandUpContents);
        }
        insertNewLine = false;
    }

    public void putRawContents(Object contents) throws IOException {
        if (contents != null) {
            writer.write(cleanupNewlines(contents.toString()));
        }
        insertNewLine = false;
    }

    /**
     * With indent "  " and contents "a\nb", the written text is "  a\n  b", because the indent is
     * put before the first line and after every newline.
     */
    public void putRawContents(Object contents, String indent) throws IOException {
        if (contents != null) {
            var indentedContents = indent + contents.toString();
            indentedContents = indentedContents.replace(NEWLINE, NEWLINE + indent);
            writer.write(cleanupNewlines(indentedContents));
        }
        insertNewLine = false;
    }

    public void putETag(String tag) throws IOException {
        // pop runs before indent, so the end tag gets the same number of spaces as its start tag
        // had before push.
        pop();
        if (insertNewLine) {
            indent();
        }
        writer.write("</");
        writer.write(tag);
        writer.write('>');
        writer.write(NEWLINE);
        insertNewLine = true;
    }

    public void push() {
        level++;
    }

    private void indent() throws IOException {
        // A level below zero, caused by more pops than pushes, writes no spaces because the loop
        // does not run.
        for (int i = 0; i < level; i++) {
            writer.write(' ');
        }
    }

    public void pop() {
        level--;
    }

    public void newline() throws IOException {
        writer.write(NEWLINE);
        insertNewLine = true;
    }

    /**
     * A value "a<b" is written as "<tag>a&lt;b</tag>" followed by a newline, after the current
     * indentation.
     */
    public void writeXml(String tag, String value) throws IOException {
        putSTag(tag);
        putContents(value);
        putETag(tag);
    }

    @Override
    public String toString() {
        // Delegates to the wrapped writer, so the result is the written text only for writers such
        // as StringWriter.
        return writer.toString();
    }

}
