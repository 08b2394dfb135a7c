package xcnf.core.parser;

import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reads a sequence of XML contents from a buffer.
 */
public final class XmlIn {

    private final char[] myBuffer;
    private int myPos;

    public XmlIn(String xmlString) {
        final int length = xmlString.length();
        myBuffer = new char[length + 1];
        xmlString.getChars(0, length, myBuffer, 0);
        // Character.MAX_VALUE is appended as an end sentinel, so scanning loops stop without a
        // bounds check; input that itself holds this character is cut short there.
        myBuffer[length] = Character.MAX_VALUE;
    }

    /**
     * Starts the next data thing.
     *
     * @return the name of the new tag or {@code null} in case of EOR
     */
    public String nextStartTag() {
        if (!hasMore()) {
            return null;
        }
        char aktChar = nextChar();
        while (aktChar != '<' && aktChar != Character.MAX_VALUE) {
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) { // no name
            pushb();
            return null;
        }
        // startPos is just after '<', and the returned name excludes the '>', e.g. "<ab>" yields
        // "ab" with attributes kept.
        int startPos = myPos;
        aktChar = nextChar();
        // On an end tag both '<' and '/' are pushed back so nextEndTag can read it afterwards.
        if (aktChar == '/') { // End Tag, push back '</'
            pushb();
            pushb();
            return null;
        }
        while (aktChar != '>' && aktChar != Character.MAX_VALUE) {
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) {
            // Only the sentinel is pushed back; the cursor is left past the unfinished tag.
            pushb(); // no valid start tag
            return null;
        }
        return String.valueOf(myBuffer, startPos, myPos - startPos - 1);
    }

    private String nextStart() {
        var tag = nextStartTag();
        if (tag == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(tag);
        // Only the first token of the tag is kept, so attributes are dropped; a tag of only
        // whitespace makes nextToken throw.
        return tokenizer.nextToken();
    }

    /**
     * Reads all the data thing contents, that	comes next while
     * stopping at the start/end of a tag.
     *
     * @return the contents or an emmpty string if the tag is empty. Is never {@code null}
     */
    public String readContents() {
        final int startPos = myPos;
        char aktChar = nextChar();
        while (aktChar != '<' && aktChar != Character.MAX_VALUE) {
            aktChar = nextChar();
        }
        // The '<' or sentinel that stopped the loop is pushed back so it is not part of the
        // contents and the next tag can still be read.
        pushb();
        var result = String.valueOf(myBuffer, startPos, (myPos - startPos));
        return StringEscapeUtils.unescapeXml(result);
    }

    /**
     * Reads the XML representation of a data structure.
     *
     * @param tag the expected data structure tag
     * @return the representation as a String
     */
    public String readXmlContents(final String tag) {
        // level counts nested start tags with the same name, so only the matching end tag at level
        // 0 ends the structure.
        int level = 0;
        final int startPos = myPos;
        while (hasMore()) {
            String innerTag = nextStart();
            if (innerTag != null) {
                // recursive tag
                readXmlContents(innerTag);
            } else {
                readContents();
                final int endPos = myPos;
                var eTag = nextEndTag();
                if (eTag != null) {
                    if (Objects.equals(tag, eTag)) {
                        if (level == 0) {
                            // The result runs from the current position up to the start of the
                            // closing tag, excluding that tag, and is not unescaped.
                            return String.copyValueOf(myBuffer, startPos, endPos - startPos);
                        }
                        level--;
                    }
                } else {
                    if (checkStartTag(tag)) {
                        level++;
                    } else {
                        nextStartTag();
                    }
                }
            }
        }
        // Returns null when input ends before the matching end tag.
        return null;
    }

    public String nextEndTag() {
        if (!hasMore()) {
            return null;
        }
        char aktChar = nextChar();
        while (aktChar != '<' && aktChar != Character.MAX_VALUE) {
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) { // no name
            return null;
        }
        if (nextChar() != '/') { // no End Tag
            pushb();
            pushb();
            return null;
        }
        int startPos = myPos;
        aktChar = nextChar();
        while (aktChar != '>' && aktChar != Character.MAX_VALUE) {
            aktChar = nextChar();
        }
        if (aktChar == Character.MAX_VALUE) {
            pushb(); // no valid end tag
            return null;
        }
        // The returned name excludes "</" and ">", e.g. "</ab>" yields "ab".
        return new String(myBuffer, startPos, (myPos - startPos - 1));
    }

    public boolean checkEndTag(String tag) {
        return checkTag(tag, false);
    }

    private boolean checkTag(String tag, boolean startTag) {
        assert tag != null;
        int keptCursorPos = myPos;
        String nextTag = startTag ? nextStartTag() : nextEndTag();
        if (!tag.equals(nextTag)) {
            // The cursor is restored on a mismatch so the tag can be read again, but whitespace
            // skipped by hasMore stays skipped.
            myPos = keptCursorPos;
            return false;
        }
        return true;
    }

    public boolean checkStartTag(String tag) {
        return checkTag(tag, true);
    }

    private char getChar() {
        return myBuffer[myPos];
    }

    private char nextChar() {
        return myBuffer[myPos++];
    }

    private void pushb() {
        // Pushing back at position 0 does nothing, so the cursor never goes negative.
        if (myPos > 0) {
            myPos--;
        }
    }

    private void skipWhiteSpace() {
        char charToCheck = getChar();
        while (charToCheck != Character.MAX_VALUE
                && (charToCheck == ' ' || charToCheck == '\n' || charToCheck == '\r' || charToCheck == '\t')) {
            myPos++;
            charToCheck = getChar();
        }
    }

    public boolean hasMore() {
        // Once nextChar has passed the sentinel the position can reach the buffer length, so this
        // check keeps getChar in bounds.
        if (myPos >= myBuffer.length) {
            return false;
        }
        skipWhiteSpace();
        return getChar() != Character.MAX_VALUE;
    }

    public int getPosition() {
        return myPos;
    }
}
