package xcnf.core.parser;

import java.util.Optional;

/**
 * Splits a query into its WITH, SELECT, FROM and WHERE parts; only keywords outside parentheses count, and an
 * ORDER BY at the end is cut off.
 */
public final class SqlSplitter {
  /**
   * These must equal the types the lexer gives these keywords; they lie in Symbol's keyword range,
   * which starts at 100.
   */
  private static final int SELECT = 100;
  private static final int FROM = 101;
  private static final int WHERE = 103;
  private static final int ORDER = 104;
  private static final int DISTINCT = 107;
  private static final int WITH = 111;

  private String with;
  private String selectKeyword;
  private String select;
  private String from;
  private String where;

  public void parseSql(String sql) {
    Stream stream = new Stream (SqlSplitter.class.getSimpleName ());
    stream.parse (sql);
    int withPos = -1;
    int selectPos = -1;
    int selectListPos = -1;
    int fromPos = -1;
    int fromListPos = -1;
    int wherePos = -1;
    int whereListPos = -1;
    int endPos = -1;
    int depth = 0;
    // Runs until EOST or a top-level ORDER sets endPos. For example, "select a, b from t where x =
    // 1 order by a" gives select "a, b", from "t", where "x = 1".
    for (Symbol sym = stream.nextSymbol (); endPos == -1; sym = stream.nextSymbol ()) {
      switch (sym.getType ()) {
        case Symbol.L_PAR -> depth++;
        case Symbol.R_PAR -> depth--;
        case Symbol.EOST -> endPos = sym.getPos ();
        default -> {
          // Keywords inside parentheses, as in subqueries or function calls, are skipped; depth
          // counts the open ones.
          if (depth != 0) {
            break;
          }
          int next = sym.getPos () + sym.getSize ();
          // Only the first top-level SELECT and FROM count. In "select a from t union select b
          // from u", from is "t union select b from u".
          if (sym.getType () == WITH && selectPos == -1) {
            withPos = sym.getPos ();
          } else if (sym.getType () == SELECT && selectPos == -1) {
            selectPos = sym.getPos ();
            selectListPos = next;
            // If getResetSym() is DISTINCT, the select list starts after it, and DISTINCT goes
            // into selectKeyword.
            if (stream.getResetSym ().getType () == DISTINCT) {
              selectListPos = stream.getResetSym ().getPos () + stream.getResetSym ().getSize ();
            }
          } else if (sym.getType () == FROM && selectPos != -1 && fromPos == -1) {
            fromPos = sym.getPos ();
            fromListPos = next;
          } else if (sym.getType () == WHERE && fromPos != -1 && wherePos == -1) {
            wherePos = sym.getPos ();
            whereListPos = next;
          } else if (sym.getType () == ORDER && fromPos != -1) {
            endPos = sym.getPos ();
          }
        }
      }
    }
    // The WITH text keeps its keyword and runs up to SELECT.
    with = withPos == -1 ? null : stream.getString (withPos, selectPos).trim ();
    int selectEnd = fromPos == -1 ? endPos : fromPos;
    // Lower-cased: "SELECT DISTINCT" becomes "select distinct".
    selectKeyword = selectPos == -1 ? "" : stream.getString (selectPos, selectListPos).trim ().toLowerCase ();
    select = selectPos == -1 ? "" : stream.getString (selectListPos, selectEnd).trim ();
    // Without a WHERE, the FROM text runs to ORDER or to the end of the input.
    from = fromPos == -1 ? "" : stream.getString (fromListPos, wherePos == -1 ? endPos : wherePos).trim ();
    where = wherePos == -1 ? null : stream.getString (whereListPos, endPos).trim ();
  }

  /** @return the WITH clause with its keyword, if there is one */
  public Optional <String> getWith() {
    return Optional.ofNullable (with);
  }

  /**
   * @param withKeyword whether the SELECT keyword, with a DISTINCT, leads the result
   * @return the select list
   */
  public String getSelect(boolean withKeyword) {
    return withKeyword ? selectKeyword + ' ' + select : select;
  }

  /**
   * @param skip whether the FROM clause is left out
   * @return the tables of the FROM clause without keyword, or "" if skipped
   */
  public String getFrom(boolean skip) {
    return skip ? "" : from;
  }

  /**
   * @param emptyIfNone whether a query without WHERE gives "" instead of null
   * @return the condition of the WHERE clause without keyword
   */
  public String getWhere(boolean emptyIfNone) {
    return where == null && emptyIfNone ? "" : where;
  }
}
