/*
 * Collects XML text in memory. Tags are appended as given, contents are escaped for XML 1.0 and
 * null contents are skipped. Nothing checks that start and end tags match.
 */
package xcnf.core.parser;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes a sequence of XML contents to a buffer.
 */
public final class XmlOut {

    private final StringBuilder xmlBuffer = new StringBuilder();

    public XmlOut() {
        // Do nothing.
    }

    public void putStartTag(String tag) {
        xmlBuffer.append('<').append(tag).append('>');
    }

    public void putContents(String contents) {
        if (contents == null) {
            return;
        }
        xmlBuffer.append(StringEscapeUtils.escapeXml10(contents));
    }

    public void putEndTag(String tag) {
        xmlBuffer.append("</").append(tag).append('>');
    }

    public String getResult() {
        return xmlBuffer.toString();
    }
}
