/*
 * Lexer for a whole text source. parse reads everything the subclass's InputStream yields and
 * decodes it with the given charset into myBuffer, followed by an EOF marker. parseUntil then cuts
 * the buffer into Symbols carrying type, text, line, column and offset, appending them to the list
 * headed by mySymList until the stop type or the end of input. Parsers walk that list with a
 * cursor: nextSymbol consumes, pushbSym steps back, getResetSym peeks and reset rewinds. Malformed
 * input is recorded as an error on the symbol rather than thrown; only a read failure raises
 * LexException.
 */
package xcnf.core.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

abstract class AbstractStream extends DoubleLinkedList {

    /**
     * Standard buffer size for file stream.
     */
    private static final int READ_BUFFER_SIZE = 16384;

    /**
     * End of file/buffer marker.
     */
    protected static final char EOF = (char) -1;

    /**
     * Stream name.
     */
    protected String myName;


    private final Charset charset;

    private final boolean termParserMode;

    /**
     * List with parsed symbols.
     */
    private final Symbol mySymList = new Symbol("");

    /**
     * Current symbol.
     */
    private Symbol myCurrent;

    /**
     * Input buffer.
     */
    protected char[] myBuffer;

    /**
     * Current buffer position.
     */
    private int myPos;

    /**
     * Current buffer position at symbol start.
     */
    private int mySymPos;

    /**
     * Flag for white space appearing before symbol.
     */
    private boolean myWhiteSpace;

    /**
     * Flag for comments appearing in symbol list.
     */
    private boolean myComments;

    /**
     * Flag for removing leading/trailing string delimiters '.
     */
    private boolean myStripString;

    /**
     * Current line.
     */
    protected int myLine;

    /**
     * Current column.
     */
    protected int myColumn;

    protected AbstractStream(String name, Charset charset) {
        this(name, charset, false);
    }

    protected AbstractStream(String name, Charset charset, boolean termParserMode) {
        myName = name;
        this.charset = charset;
        this.termParserMode = termParserMode;
    }

    /**
     * Initialize the stream object if the stream is parsed.
     */
    protected final void init() {
        // Resets the head to an EOST symbol at position zero and points the cursor at it; line and
        // column start at 1.
        mySymList.setType(Symbol.EOST);
        mySymList.setSource(myName);
        mySymList.setLine(0);
        mySymList.setColumn(0);
        mySymList.setError(null);
        myCurrent = mySymList;

        myLine = 1;
        myColumn = 1;
    }

    public final int getSymPos() {
        return mySymPos;
    }

    /**
     * Parse the input stream.
     *
     * @param symType
     *     stop symbol
     * @throws LexException
     *     if any parse problem occurs
     */
    public final void parse(int symType) throws LexException {
        try {
            readAllChars();
        } catch (IOException exc) {
            throw new LexException("Problem to read resource: " + myName, exc);
        }
        myLine = 1;
        myColumn = 0;
        parseUntil(symType);
    }

    private void readAllChars() throws IOException {
        // Closing the reader also closes the stream returned by getInputStream.
        try (Reader reader = new BufferedReader(new InputStreamReader(getInputStream(), charset))) {

            char[] buffer = new char[READ_BUFFER_SIZE];
            StringBuilder contents = new StringBuilder();
            int read;
            while ((read = reader.read(buffer)) != -1) {
                contents.append(buffer, 0, read);
            }

            // myBuffer thus holds the decoded input plus one EOF char; an input of ab gives a
            // length of 3.
            contents.append(EOF);

            myBuffer = contents.toString().toCharArray();
        }
    }

    protected abstract InputStream getInputStream() throws IOException;

    public final Symbol nextSymbol() {
        // Returns the symbol that was current and leaves the cursor on its successor: with the
        // cursor on A followed by B, nextSymbol returns A, and a following pushbSym puts the
        // cursor back on A.
        myCurrent = (Symbol) myCurrent.next();
        return (Symbol) myCurrent.back();
    }

    public final Symbol pushbSym() {
        myCurrent = (Symbol) myCurrent.back();
        return myCurrent;
    }

    public final Symbol getResetSym() {
        // Peeks without consuming; a later nextSymbol returns this same symbol.
        return myCurrent;
    }

    void reset() {
        // Rewinds to the first parsed symbol; reset(Symbol) instead restores a position saved
        // earlier from getResetSym.
        myCurrent = (Symbol) mySymList.firstOf();
    }

    void reset(Symbol sym) {
        myCurrent = sym;
    }

    protected final void parseUntil(int type) {

        char curentChar;
        Symbol current;

        do {
            // By default whitespace is skipped; in whitespace mode it becomes a WHITESPACE symbol
            // of its own, appended ahead of the symbol that follows it.
            if (!myWhiteSpace) {
                skipWhiteSpace();
            }
            // Each symbol records source, line, column and buffer offset before its characters are
            // consumed.
            current = new Symbol();
            mySymPos = myPos;
            current.setSource(myName);
            current.setLine(myLine);
            current.setColumn(myColumn);
            current.setPos(mySymPos);

            if (myWhiteSpace) {
                boolean result = parseWhiteSpace(current);

                if (result) {
                    current.setSize(myPos - mySymPos);
                    if (current.getValue() == null) {
                        current.setValue(new String(myBuffer, mySymPos, current.getSize()));
                    }
                    mySymList.append(current);
                    myColumn += (myPos - mySymPos);

                    // new symbol after the white space symbol
                    current = new Symbol();
                    mySymPos = myPos;
                    current.setSource(myName);
                    current.setLine(myLine);
                    current.setColumn(myColumn);
                    current.setPos(mySymPos);
                }
            }

            // No bounds check is needed here: the loop ends at EOST, and the EOF marker is the
            // buffer's last char.
            curentChar = myBuffer[myPos++];

            switch (curentChar) {
                case '!':
                    current.setType(Symbol.UNEQUAL);
                    break;
                case '$':
                    current.setType(Symbol.DOLLAR);
                    break;
                case '%':
                    current.setType(Symbol.PERCENT);
                    break;
                case '\'':
                    parseString(current);
                    break;
                case '(':
                    current.setType(Symbol.L_PAR);
                    break;
                case ')':
                    current.setType(Symbol.R_PAR);
                    break;
                case '*':
                    current.setType(Symbol.STAR);
                    break;
                case '+':
                    current.setType(Symbol.PLUS);
                    break;
                case ',':
                    current.setType(Symbol.COMMA);
                    break;
                case '-':
                    parseCommentOrMinus(current);
                    break;
                case '.':
                    current.setType(Symbol.DOT);
                    break;
                case '/':
                    parseCommentOrSlash(current);
                    break;
                case ':':
                    current.setType(Symbol.COLON);
                    break;
                case ';':
                    current.setType(Symbol.SEMICOLON);
                    break;
                case '<':
                    current.setType(Symbol.LESS);
                    break;
                case '=':
                    current.setType(Symbol.EQUAL);
                    break;
                case '>':
                    current.setType(Symbol.GREATER);
                    break;
                case '@':
                    current.setType(Symbol.AT);
                    break;
                case '[':
                    current.setType(Symbol.L_BRACKET);
                    break;
                case '\\':
                    current.setType(Symbol.BACKSLASH);
                    break;
                case ']':
                    current.setType(Symbol.R_BRACKET);
                    break;
                // '_' starts a name just like a letter, so _x or _12 becomes a single identifier
                // or keyword symbol.
                case '_':
                    parseName(current);
                    break;
                case '{':
                    current.setType(Symbol.L_BRACE);
                    break;
                case '}':
                    current.setType(Symbol.R_BRACE);
                    break;
                case '~':
                    current.setType(Symbol.TILDE);
                    break;
                case EOF: // end-of-file
                    current.setType(Symbol.EOST);
                    break;
            
                default:
                    if (Character.isLetter(curentChar)) {
                        parseName(current);
                    } else if (Character.isDigit(curentChar)) {
                        parseInteger(current);
                    } else {
                        current.setType(Symbol.OTHER);
                    }
            }

            // Size is the count of characters consumed; value comes from the buffer unless
            // parseName has already set it.
            current.setSize(myPos - mySymPos);
            if (current.getValue() == null) {
                // Only error-free strings are stripped: 'ab' has size 4 and value ab, while
                // doubled quotes inside stay doubled.
                if (myStripString && (current.getType() == Symbol.STRING) && (current.getError() == null)) {
                    current.setValue(new String(myBuffer, mySymPos + 1,
                        current.getSize() - 2)); // strip leading and trailing delimiter
                } else {
                    current.setValue(new String(myBuffer, mySymPos, current.getSize()));
                }
            }

            // Comments are dropped unless myComments is set, but their characters still advance
            // the column.
            if ((current.getType() != Symbol.COMMENT) || myComments) {
                mySymList.append(current);
            }
            myColumn += (myPos - mySymPos);
        } while ((current.getType() != type) && (current.getType() != Symbol.EOST));
        // The cursor is left on the first symbol so that reading starts from the beginning.
        myCurrent = (Symbol) mySymList.firstOf();
    }

    /**
     * Skip white space before symbol.
     */
    private void skipWhiteSpace() {
        char curentChar;
        while (true) {
            // Stops at the buffer end as well as at the first non-whitespace char, which is unread
            // by stepping back.
            if (myPos >= myBuffer.length) {
                return;
            }
            curentChar = myBuffer[myPos++];
            switch (curentChar) {
                case ' ':
                case '\t':
                case '\r':
                    myColumn++;
                    break;
                case '\n':
                    myLine++;
                    myColumn = 1;
                    break;
                default:
                    myPos--;
                    return;
            }
        }
    }

    /**
     * Parse white space before symbol.
     */
    private boolean parseWhiteSpace(Symbol sym) {
        char curentChar;
        boolean result = false;
        while (true) {
            curentChar = myBuffer[myPos++];

            switch (curentChar) {
                case ' ':
                case '\t':
                case '\r':
                    myColumn++;
                    result = true;
                    break;
                case '\n':
                    myLine++;
                    myColumn = 1;
                    result = true;
                    break;
                default:
                    myPos--;
                    // Returns true only if at least one whitespace char was consumed, and only
                    // then is sym typed WHITESPACE.
                    if (result) {
                        sym.setType(Symbol.WHITESPACE);
                    }
                    return result;
            }
        }
    }

    /**
     * Parse either a single-line comment or a minus sign.
     */
    private void parseCommentOrMinus(Symbol sym) {
        // Peeks one char: a second '-' starts a line comment; otherwise the char is unread and the
        // symbol is a MINUS.
        switch (myBuffer[myPos++]) {
            case '-':
                skipSingleLineComment(sym);
                break;
            default:
                myPos--;
                sym.setType(Symbol.MINUS);
        }
    }

    /**
     * Parse either C-style comment or slash.
     */
    private void parseCommentOrSlash(Symbol sym) {
        switch (myBuffer[myPos++]) {
            case '*':
                parseCComment(sym);
                break;
            case '/':
                skipSingleLineComment(sym);
                break;
            default:
                myPos--;
                sym.setType(Symbol.SLASH);
        }
    }

    /**
     * Parse C-style comment.
     */
    private void parseCComment(Symbol sym) {
        int commentStartPos = myPos;
        sym.setType(Symbol.COMMENT);
        for (; ; ) {
            switch (myBuffer[myPos++]) {
                case '*':
                    // Reading one past '*' stays in bounds because the EOF marker appended by
                    // readAllChars is the final char.
                    if (myBuffer[myPos] == '/') {
                        myPos++;
                        return;
                    }
                    break;
                case '\n':
                    myLine++;
                    myColumn = 1;
                    break;
                case EOF: // end-of-file
                    if (termParserMode) {
                        myPos = commentStartPos - 1;
                        sym.setType(Symbol.SLASH);
                    } else {
                        // Steps back onto EOF so that the next loop pass yields EOST.
                        myPos--;
                        sym.setError("comment exceeds end-of-file");
                    }
                    return;
            }
        }
    }

    /**
     * Parse single line comment til end-of-line.
     */
    private void skipSingleLineComment(Symbol sym) {
        sym.setType(Symbol.COMMENT);
        for (; ; ) {
            switch (myBuffer[myPos++]) {
                // The newline is consumed as part of the comment, which moves the position to the
                // next line.
                case '\n':
                    myLine++;
                    myColumn = 1;
                    return;
                case EOF: // end-of-file
                    // EOF is unread so that parseUntil still sees it and ends.
                    myPos--;
                    return;
            }
        }
    }

    /**
     * Parse a name starting with alphabetic character or underscore.
     */
    private void parseName(Symbol sym) {
        // The first char was already consumed by parseUntil; this reads the second one.
        char curentChar = myBuffer[myPos++];

        while (Character.isLetter(curentChar) || Character.isDigit(curentChar)
            || (curentChar == '_')) {
            curentChar = myBuffer[myPos++];
        }
        myPos--;
        sym.setValue(new String(myBuffer, mySymPos, myPos - mySymPos));
        // The keyword lookup returns 0 for ordinary names, which become IDENTIFIER.
        int keywType = Keyword.toKeywordSymbolType(sym.getValue());
        sym.setType((keywType != 0) ? keywType : Symbol.IDENTIFIER);
    }

    /**
     * Parse an integer.
     */
    private void parseInteger(Symbol sym) {
        sym.setType(Symbol.INTEGER);
        // Errors are recorded on the symbol, which stays an INTEGER: 07 is flagged for its leading
        // zero while 0 alone is not, and 12ab is flagged for its missing delimiter.
        if ((myBuffer[myPos - 1] == '0') && Character.isDigit(myBuffer[myPos])) {
            sym.setError("leading zeros not allowed in number");
        }
        while (Character.isDigit(myBuffer[myPos])) {
            myPos++;
        }
        if (Character.isLetter(myBuffer[myPos]) || (myBuffer[myPos] == '_')) {
            sym.setError("missing delimiter after number");
        }
    }

    /**
     * Parse a string.
     */
    private void parseString(Symbol sym) {
        sym.setType(Symbol.STRING);
        for (; ; ) {
            switch (myBuffer[myPos++]) {
                case EOF: // end-of-file
                    myPos--;
                    sym.setError("string exceeds end-of-file");
                    return;
                // Strings cannot span lines: the newline is consumed and counted, and the symbol
                // ends with an error.
                case '\n':
                    myLine++;
                    myColumn = 1;
                    sym.setError("string exceeds end-of-line");
                    return;
                case '\'':
                    // A doubled quote is an escaped quote and the string continues; a single one
                    // ends it, so 'it''s' is one STRING.
                    if (myBuffer[myPos] != '\'') {
                        return;
                    }
                    myPos++;
            }
        }
    }

    /**
     * Get the remaining buffer content.
     */
    public final String getRemainder(Symbol sym) {
        // Returns text from the symbol's start up to, but not including, the EOF marker; for the
        // EOST symbol this is empty.
        int pos = sym.getPos();

        if (myBuffer.length - pos <= 0) {
            return "";
        }

        return String.copyValueOf(myBuffer, pos, myBuffer.length - pos - 1);
    }

    /**
     * Get the content of parsed buffer in range [from, to).
     * <code>from</code> must be inclusive, <code>to</code>
     * must be exclusive.
     *
     * @param fromPos
     *     start position
     * @param toPos
     *     end position
     */
    public final String getString(int fromPos, int toPos) {
        // copyValueOf throws IndexOutOfBoundsException if the range falls outside myBuffer.
        return String.copyValueOf(myBuffer, fromPos, toPos - fromPos);
    }

    /**
     * Set string stripping mode.
     * If set string delimiters (') at start and end of each string will
     * be stripped. By default stripping mode is off.
     */
    public final void setStripString(boolean enabled) {
        // Takes effect only for symbols lexed after the call, since stripping happens in
        // parseUntil.
        myStripString = enabled;
    }
}
