package xcnf.core.parser;

/** A symbol read by the lexer of {@link AbstractStream}: its type, text and where it stands in the input. */
public final class Symbol extends DoubleLinkedList {
  /**
   * Types are compared by number only, so every value must stay distinct; numbers missing from the
   * sequence are not defined here.
   */
  public static final int COMMENT = 1;
  public static final int WHITESPACE = 2;
  public static final int IDENTIFIER = 3;
  public static final int INTEGER = 4;
  public static final int STRING = 5;
  public static final int L_PAR = 12;
  public static final int R_PAR = 13;
  public static final int L_BRACKET = 14;
  public static final int R_BRACKET = 15;
  public static final int COMMA = 16;
  public static final int LESS = 17;
  public static final int GREATER = 18;
  public static final int DOT = 19;
  public static final int COLON = 20;
  public static final int SEMICOLON = 21;
  public static final int DOLLAR = 22;
  public static final int L_BRACE = 23;
  public static final int R_BRACE = 24;
  public static final int MINUS = 25;
  public static final int UNEQUAL = 26;
  public static final int TILDE = 27;
  public static final int BACKSLASH = 28;
  public static final int SLASH = 33;
  public static final int AT = 36;
  /** end of stream */
  public static final int EOST = 38;
  public static final int OTHER = 41;
  public static final int EQUAL = 42;
  public static final int STAR = 43;
  public static final int PERCENT = 45;
  public static final int PLUS = 46;
  /** The keyword types of {@link Keyword} start here. */
  private static final int FIRST_KEYWORD = 100;
  /**
   * Must equal the type the lexer gives the NULL keyword, or isNameOrKeyw counts NULL as a name.
   */
  private static final int NULL_KEYWORD = 108;

  private int type;
  private String value;
  private String source;
  private int line;
  private int column;
  /**
   * pos and size count characters of the input; pos + size is the first character after the
   * symbol, which SqlSplitter uses as the start of a clause.
   */
  private int pos;
  private int size;
  private String error;

  /**
   * A new symbol has type 0, which matches none of the constants, and is the head of a list
   * holding only itself.
   */
  public Symbol() {
  }

  public Symbol(String value) {
    this.value = value;
  }

  /** @return whether the type is a name: an identifier or a keyword other than NULL, which is a literal */
  public static boolean isNameOrKeyw(int type) {
    return type == IDENTIFIER || (type >= FIRST_KEYWORD && type != NULL_KEYWORD);
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }


  public void setSource(String source) {
    this.source = source;
  }

  public int getLine() {
    return line;
  }

  public void setLine(int line) {
    this.line = line;
  }

  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

  /** @return the position of the first character in the input */
  public int getPos() {
    return pos;
  }

  public void setPos(int pos) {
    this.pos = pos;
  }

  /** @return the number of characters in the input */
  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  /** @return the lexer's error message for this symbol, or null */
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Override
  public String toString() {
    // Null for a symbol made without a value.
    return value;
  }
}
