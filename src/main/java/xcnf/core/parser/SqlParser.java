/*
 * Reads a SELECT statement together with the JDBC metadata of its result and builds descriptors
 * for the result columns and for the tables named in FROM and JOIN clauses. parse tokenizes the
 * query with a Stream and walks it by recursive descent: a WITH clause is skipped, then a star
 * select list is taken wholly from the metadata, or each select item becomes a column descriptor,
 * and the FROM and JOIN parts fill an alias-to-table map. resolve must run after parse; it uses
 * that map and the first table alias to swap column qualifiers for real schema and table names,
 * which getColumns and getTables then expose.
 */
package xcnf.core.parser;

import jakarta.annotation.Nonnull;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SqlParser {
  private final static Logger logger = LoggerFactory.getLogger (SqlParser.class);
  
  /**
   * Select-list descriptors in order; the list size gives the next item's zero-based index, which
   * must line up with the metadata column numbering.
   */
  private final List <SqlColumnDesc> sqlColumnDescs = new ArrayList<> ();
  /**
   * Keyed by upper-case column alias; a repeated alias replaces the earlier entry while the list
   * keeps both.
   */
  private final Map <String, SqlColumnDesc> columnNameToColumnDescMap = new HashMap<> ();
  /**
   * Keyed by upper-case table alias, or by the table name when no alias is given; a later entry
   * with the same key replaces the earlier one.
   */
  private final Map <String, SqlTableDesc> tableAliasToTableDescMap = new HashMap<> ();
  private final String query;
  private final ResultSetMetaData resultSetMetaData;
  private Stream stream;
  /**
   * firstTable and firstTableAlias record the first named table in FROM, never a parenthesised
   * one; resolve falls back to firstTableAlias for unqualified columns.
   */
  private String firstTable;
  private String firstTableAlias;
  
  public SqlParser(String query, ResultSetMetaData resultSetMetaData) {
    super ();
    
    this.query = Objects.requireNonNull (query);
    this.resultSetMetaData = Objects.requireNonNull (resultSetMetaData);
  }
  
  /**
   * Runs two passes. The first skips any WITH clause, requires the SELECT symbol (type 100) and
   * peeks at the next symbol: a star (type 43) hands the rest to parseStar, which keeps reading
   * from there. Otherwise the stream is reset and parseSQLuntilWHERE reads the WITH clause and
   * SELECT a second time, so it relies on reset rewinding to the start.
   */
  public void parse() throws LexException, SQLException {
    stream = new Stream ("");
    stream.parse (query);
    
    Symbol symbol = skipOptionalWithClause (stream);
    
    if (symbol.getType () != 100) {
      throw selectExpectedLexExceptionOf (symbol);
    }
    
    symbol = stream.nextSymbol ();
    
    if (symbol.getType () == 43) {
      parseStar ();
    }
    else {
      stream.reset ();
      parseSQLuntilWHERE ();
    }
  }
  
  /**
   * Consumes the first symbol and, when it is the WITH symbol (type 111), skips items of the form
   * name AS ( ... ) while they are separated by commas (type 16). Returns the first symbol after
   * the clause, or the very first symbol when there is no WITH, so callers can test it for SELECT.
   * E.g. WITH A AS (SELECT 1), B AS (SELECT 2) SELECT ... loops twice and returns the SELECT
   * symbol.
   */
  private static Symbol skipOptionalWithClause(Stream stream) throws LexException {
    Symbol symbol = stream.nextSymbol ();
    
    if (symbol.getType () == 111) {
      do {
        symbol = stream.nextSymbol ();
        
        if (symbol.getType () != 3) {
          throw new LexException (errMsg ("WITH clause: <subquery_alias_name> expected", symbol));
        }
        
        symbol = stream.nextSymbol ();
        
        if (symbol.getType () != 102) {
          throw new LexException (errMsg ("WITH clause: AS keyword expected", symbol));
        }
        
        symbol = skipParenthesisedExpression (stream);
        
        if (symbol.getType () != 13) {
          throw new LexException (errMsg ("WITH clause: ( <subquery_sql_statement> ) expected", symbol));
        }
        
        symbol = stream.nextSymbol ();
      }
      while (symbol.getType () == 16);
    }
    
    return symbol;
  }
  
  /**
   * Counts from zero, so the first symbol read is expected to be the opening parenthesis; stops
   * when the count is back to zero or at end of input (type 38) and returns that last symbol. E.g.
   * ( SELECT ( 1 ) ) gives counts 1, 2, 1, 0 and returns the final closing parenthesis. If the
   * first symbol is not an opening parenthesis the count stays 0 and only that symbol is consumed.
   */
  private static Symbol skipParenthesisedExpression(Stream stream) {
    int unmatchedLeftParenthesisCount = 0;
    
    Symbol symbol;
    
    do {
      symbol = stream.nextSymbol ();
      
      switch (symbol.getType ()) {
        case 12:
          ++unmatchedLeftParenthesisCount;
          break;
        case 13:
          --unmatchedLeftParenthesisCount;
          break;
      }
    }
    while (symbol.getType () != 38 && unmatchedLeftParenthesisCount > 0);
    
    return symbol;
  }
  
  /**
   * parseSelect leaves the symbol that ended the select list pushed back, so it is read here and
   * must be FROM; parseFrom then records the tables and has to stop on WHERE, ORDER or end of
   * input.
   */
  private void parseSQLuntilWHERE() throws LexException, SQLException {
    Symbol symbol = skipOptionalWithClause (stream);
    
    if (symbol.getType () != 100) {
      throw selectExpectedLexExceptionOf (symbol);
    }
    
    parseSelect ();
    
    symbol = stream.nextSymbol ();
    
    // An item that is skipped as an expression runs up to AS or end of input, so a missing AS
    // usually shows up here as a missing FROM.
    if (symbol.getType () != 101) {
      throw new LexException (
          errMsg ("FROM expected (Note that XCNF requires keyword AS on use of column aliases!)", symbol));
    }
    
    symbol = parseFrom ();
    
    if (symbol.getType () != 103
        && symbol.getType () != 104
        && symbol.getType () != 38) {
      throw new LexException (errMsg ("WHERE or ORDER expected", symbol));
    }
  }
  
  /**
   * For SELECT * no column list is parsed; the FROM tables are still recorded for resolve, and
   * then every result column is taken from the metadata.
   */
  private void parseStar() throws LexException, SQLException {
    Symbol symbol;
    symbol = stream.nextSymbol ();
    
    if (symbol.getType () != 101) {
      throw new LexException (errMsg ("FROM expected", symbol));
    }
    
    symbol = parseFrom ();
    
    if (symbol.getType () != 103
        && symbol.getType () != 104
        && symbol.getType () != 38) {
      throw new LexException (errMsg ("WHERE or ORDER expected", symbol));
    }
    
    addAllSelectClauseColumns ();
  }
  
  /**
   * JDBC numbers columns from 1, so loop index i reads column i + 1 and is stored as the
   * zero-based index. The upper-cased label serves as alias, map key and column name, and since
   * the schema name is set on every descriptor built here, resolve leaves them untouched.
   */
  private void addAllSelectClauseColumns() throws SQLException {
    int size = resultSetMetaData.getColumnCount ();
    
    for (int columnIndex=0; columnIndex<size; ++columnIndex) {
      int column = 1 + columnIndex;
      SqlColumnDesc.SqlColumnDescBuilder columnDescBuilder = SqlColumnDesc.builder (resultSetMetaData.getColumnLabel (column).toUpperCase (), columnIndex);
      columnDescBuilder.schemaName(resultSetMetaData.getSchemaName (column).toUpperCase ());
      columnDescBuilder.tableName(resultSetMetaData.getTableName (column).toUpperCase ());
      columnDescBuilder.columnName(resultSetMetaData.getColumnLabel (column).toUpperCase ());
      columnDescBuilder.columnType (resultSetMetaData.getColumnType (column));
      // Only ResultSetMetaData.columnNullable (1) counts as nullable; columnNoNulls and
      // columnNullableUnknown both give false.
      columnDescBuilder.nullable (1==resultSetMetaData.isNullable (column));
      // The int results are boxed, so precision and scale are always present here, while size
      // stays empty.
      columnDescBuilder.precision (resultSetMetaData.getPrecision (column));
      columnDescBuilder.scale (resultSetMetaData.getScale (column));
      SqlColumnDesc columnDesc = columnDescBuilder.build();
      sqlColumnDescs.add (columnDesc);
      columnNameToColumnDescMap.put (columnDesc.getColumnAlias(), columnDesc);
    }
  }
  
  /**
   * Visits only descriptors in the alias map and skips those whose schema is already known. The
   * qualifier held in tableName, or the first table alias for an unqualified column, is looked up
   * in the table map; e.g. SELECT E.NAME FROM HR.EMP E maps qualifier E to schema HR, table EMP,
   * alias E. Columns with neither qualifier nor column name, such as function results, and
   * qualifiers missing from the map keep their values.
   */
  public void resolve() {
    for (SqlColumnDesc columnDesc : columnNameToColumnDescMap.values ()) {
      if (columnDesc.getSchemaName () != null) {
        continue;
      }
      
      String dbTable = null;
      
      if (columnDesc.getTableName () != null
          ) {
        dbTable = columnDesc.getTableName ();
      }
      else if (columnDesc.getColumnName () != null) {
        dbTable = firstTableAlias;
        
        logger.warn ("Unprefixed column '{}' encountered. This may lead to failures!", columnDesc.getColumnName ());
      }
      
      if (dbTable == null) {
        continue;
      }
      
      SqlTableDesc tableDesc = tableAliasToTableDescMap.get (dbTable);
      
      if (tableDesc == null) {
        continue;
      }
      
      columnDesc.setSchemaName (tableDesc.schemaName ());
      columnDesc.setTableName (tableDesc.tableName ());
      
      // A parenthesised FROM entry has no table name, so a column taken from it loses its column
      // name as well.
      if (columnDesc.getTableName () == null) {
        columnDesc.setColumnName (null);
      }
      
      if (tableDesc.tableAlias () != null) {
        columnDesc.setTableAlias(tableDesc.tableAlias ());
      }
    }
  }
  
  @Nonnull
  public Map <String, SqlColumnDesc> getColumns() {
    // Map.copyOf yields an unmodifiable snapshot, but the descriptors inside are the same mutable
    // objects, so call this after resolve to see resolved names.
    return Map.copyOf (columnNameToColumnDescMap);
  }
  
  @Nonnull
  public Map <String, SqlTableDesc> getTables() {
    return Map.copyOf (tableAliasToTableDescMap);
  }
  
  /**
   * A symbol of type 107 right after SELECT is consumed and ignored; anything else is pushed back
   * for parseColumn. Items are parsed while each ends on a comma, and the symbol ending the last
   * item, normally FROM, is pushed back for the caller.
   */
  private void parseSelect() throws LexException, SQLException {
    Symbol symbol = stream.nextSymbol ();
    
    if (symbol.getType () != 107) {
      stream.pushbSym ();
    }
    
    do {
      symbol = parseColumn ();
    } while (symbol.getType () == 16);
    
    stream.pushbSym (); // das FROM zurück
  }
  
  /**
   * Parses one select item into a descriptor indexed by the current list size: column,
   * table.column, schema.table.column, function(...), parenthesised expression, table.* or another
   * expression, each optionally followed by AS alias. Returns the symbol after the item so
   * parseSelect can test for a comma.
   */
  private Symbol parseColumn() throws LexException, SQLException {
    String schema = null;
    String table = null;
    String dbColumn = null;
    
    Symbol symbol = stream.nextSymbol (); // ident, funcname, ( oder expression anfangssymbol
    
    // falls symbol == ( wird bis zur schliessenden Klammer überlesen
    if (symbol.getType () == 12) {
      // The opening parenthesis is already read, so counting starts at 1; afterwards the closing
      // parenthesis is current, which is not a name, so the item is handled as an expression
      // below.
      int unmatchedLeftParenthesisCount = 1;
      do {
        symbol = stream.nextSymbol ();
        
        switch (symbol.getType ()) {
          case 12:
            ++unmatchedLeftParenthesisCount;
            break;
          case 13:
            --unmatchedLeftParenthesisCount;
            break;
        }
      }
      while (symbol.getType () != 38 && unmatchedLeftParenthesisCount > 0);
    }
    
    if (symbol.getType () == 3) {
      // ident.*, ident.ident.ident, ident.ident, ident, expression
      // ggf. weitere Symbole innerhalb eines expressions, die keine alias definitionen sind
      
      dbColumn = symbol.getValue ().toUpperCase ();
      
      symbol = stream.nextSymbol (); // ., expression anfangssymbol, funktion mit welcher spezifikation auch immer
      
      if (symbol.getType () == 19) {
        // A star after the dot means table.*: all descriptors gathered so far are dropped and the
        // list is rebuilt from the metadata. The rest of the select list is skipped up to a FROM
        // at parenthesis depth zero or end of input, and that symbol is returned; it is not a
        // comma, so parseSelect stops. Any other lookahead is pushed back and the dot stays
        // current for the switch below.
        Symbol lookaheadSym = stream.nextSymbol ();
        if (lookaheadSym.getType () == 43) {
          // ident.*: alle Spalten aus den Metadaten übernehmen
          sqlColumnDescs.clear ();
          columnNameToColumnDescMap.clear ();
          addAllSelectClauseColumns ();
          
          int unmatchedLeftParenthesisCount = 0;
          do {
            symbol = stream.nextSymbol ();
            
            switch (symbol.getType ()) {
              case 12:
                ++unmatchedLeftParenthesisCount;
                break;
              case 13:
                --unmatchedLeftParenthesisCount;
                break;
            }
          }
          while (symbol.getType () != 38 && (symbol.getType () != 101 || unmatchedLeftParenthesisCount > 0));
          
          return symbol;
        }
        else {
          stream.pushbSym ();
        }
      }
      
      // E.g. COUNT(X) AS N: the name is a function, so no column name is kept; nesting is tracked
      // to the matching closing parenthesis and the symbol after it, AS here, decides the alias.
      if (symbol.getType () == 12) { // dbColumn ist ein funktionsname (oder procedurename)
        dbColumn = null;
        int level = 1;
        while (level > 0 && symbol.getType () != 38) {
          symbol = stream.nextSymbol (); // folgesymbol
          switch (symbol.getType ()) {
            case 12:
              ++level;
              break;
            case 13:
              --level;
              break;
          }
        }
        symbol = stream.nextSymbol (); // : ,, ., as, kein alias-ident
      }
      
      switch (symbol.getType ()) {
        // E.g. S.T.C: first S becomes table and T column, then on the second dot S moves to
        // schema, T to table and C to column.
        case 19:
          symbol = stream.nextSymbol (); // expected: ident
          if (symbol.getType () != 3) {
            throw nameExpectedLexExceptionOf (symbol);
          }
          // das war jetzt also table
          
          table = dbColumn;
          dbColumn = symbol.getValue().toUpperCase ();
          
          symbol = stream.nextSymbol (); // : ., ,, as, kein alias-ident
          
          if (symbol.getType () == 19) {
            symbol = stream.nextSymbol (); // expected: ident
            if (symbol.getType () != 3) {
              throw nameExpectedLexExceptionOf (symbol);
            }
            
            // das war jetzt also schema
            
            schema = table;
            table = dbColumn;
            dbColumn = symbol.getValue ().toUpperCase ();
            
            symbol = stream.nextSymbol (); // : ,, as, kein alias-ident
          }
          break;
        // A bare name followed by comma, FROM or AS is a plain column.
        case 16:
        case 101:
        case 102:
          break;
        default: // da ist also ein expression multiident+terminal+multiident oder ident(expr. oder eintrag)
          // Any other symbol starts an expression; everything up to AS or end of input is skipped,
          // and dbColumn keeps the leading name.
          for (;;) {
            // bis AS oder Ende der Eingabe
            symbol = stream.nextSymbol (); // folgesymbol == AS ?)
            if (symbol.getType () == 102 || symbol.getType () == 38) {
              break;
            }
          }
      } // switch (symbol.type())
    }
    else { // da ist also ein expression ... bis AS oder Ende der Eingabe
      // An item not starting with a name, such as a literal or parenthesised expression, is
      // skipped up to AS or end of input, so it has no column name and gets an alias only through
      // AS.
      for (;;) {
        symbol = stream.nextSymbol (); // folgesymbol == AS ?)
        if (symbol.getType () == 102 || symbol.getType () == 38) {
          break;
        }
      }
    }
    
    String columnAlias;
    
    // Spaltensynonym prüfen
    
    if (symbol.getType () == 102) {
      symbol = stream.nextSymbol (); // hier sollte das Spaltensyn. stehen
      if (symbol.getType () != 3) {
        throw nameExpectedLexExceptionOf (symbol);
      }
      
      columnAlias = symbol.getValue().toUpperCase ();
      symbol = stream.nextSymbol (); // folgesymbol
    }
    else {
      columnAlias = dbColumn;
    }
    
    // Metadata columns are 1-based, so the item at list index 2 reads the type of column 3. A
    // failure there is logged, columnType stays 0 and parsing goes on.
    int columnIndex = sqlColumnDescs.size ();
    SqlColumnDesc.SqlColumnDescBuilder columnDescBuilder = SqlColumnDesc.builder (columnAlias, columnIndex)
                                                                    .columnName (dbColumn)
                                                                    .tableName (table)
                                                                    .schemaName (schema);
    try {
      columnDescBuilder.columnType (resultSetMetaData.getColumnType (columnIndex + 1));
    }
    catch (SQLException failure) {
      logger.error ("Failed to retrieve the designated column's SQL type.", failure);
    }
    SqlColumnDesc columnDesc = columnDescBuilder.build ();
    sqlColumnDescs.add (columnDesc);
    // Items without an alias stay in the list, keeping later indexes aligned with the metadata,
    // but cannot be found by name.
    if (columnDesc.getColumnAlias() != null) {
      columnNameToColumnDescMap.put (columnDesc.getColumnAlias(), columnDesc);
    }
    
    return symbol;
  }
  
  /**
   * Reads comma-separated table entries. If the symbol after them is not WHERE, ORDER or end of
   * input, it is pushed back so parseJoins reads it first, e.g. a JOIN keyword.
   */
  private Symbol parseFrom() throws LexException {
    Symbol symbol;
    
    do {
      symbol = parseTable (); // holt das komma ab...
      
      // nur mit , weitermachen ...
    } while (symbol.getType () == 16);
    
    if (symbol.getType () == 103
        || symbol.getType () == 104
        || symbol.getType () == 38) {
      return symbol;
    }
    
    // pushback des Symbols, weil es parseJoins dann erneut bekommt.
    stream.pushbSym ();
    
    return parseJoins ();
  }
  
  /** parsen, bis das WHERE-, ORDER-Symbol oder EOI erreicht wurde */
  private Symbol parseJoins() throws LexException {
    Symbol symbol;
    
	  do {
		  symbol = stream.nextSymbol (); // JOIN or WHERE or EOI
		
		  // Only the entry right after a JOIN symbol (type 118) is recorded; ON conditions and
		  // other symbols are skipped.
		  if (symbol.getType () == 118) {
			  parseTable ();
			  // The symbol that ended the joined entry is pushed back so the next iteration reads
			  // it again, e.g. a further JOIN.
			  symbol = stream.pushbSym ();
		  }
		
		  // alle übrigen Symbole überlesen, bis das where-symbol erreicht ist
	  } while (symbol.getType () != 103
			  && symbol.getType () != 104
			  && symbol.getType () != 38);
	
	  return symbol;
  }
  
  // symbol anfang = table tabellen.ident oder expression(ident) oder funktion mit WIE AUCH IMMER
  private Symbol parseTable() throws LexException {
    String schema = null;
    String tableName = null;
    String tableAlias = null;
    
    Symbol symbol = stream.nextSymbol (); // expression: ( ident ident funktion -
    
    // A parenthesised entry such as a subquery gets neither schema nor table name, is recorded
    // only when an alias follows and never sets firstTable or firstTableAlias.
    if (symbol.getType () == 12) { // expression: bis zur schliessenden Klammer überlesen
      int level = 1;
      while (level > 0) {
        symbol = stream.nextSymbol (); // naechste symbol
        switch (symbol.getType ()) {
          case 12:
            ++level;
            break;
          case 13:
            --level;
            break;
        }
      }
      
      symbol = stream.nextSymbol (); // naechstes erwartet alias-ident
      if (symbol.getType () == 3) {
        tableAlias = symbol.getValue ().toUpperCase ();
        symbol = stream.nextSymbol (); // naechstes nach der expr. mit alias
      }
    }
    else { // ident table . schemaname . tabellenname
      // The entry must start with a name or a symbol of type 106.
      if (symbol.getType () != 3 && symbol.getType () != 106) {
        throw nameExpectedLexExceptionOf (symbol);
      }
      
      tableName = symbol.getValue().toUpperCase ();
      symbol = stream.nextSymbol (); // naechstes
      
      if (symbol.getType () == 19) {
        // da war mindestens ein Punkt gefolgt von einem ident
        symbol = stream.nextSymbol (); // naechstes
        if (symbol.getType () != 3) {
          throw nameExpectedLexExceptionOf (symbol);
        }
        
        // das war jetzt also schema
        schema = tableName;
        tableName = symbol.getValue().toUpperCase ();
        symbol = stream.nextSymbol ();
      }
      else if (symbol.getType () == 12) { // table-list mit funktion beginnt oder was auch immer
        // A name followed by a parenthesis is treated as a function call with no table name;
        // without an alias it gets no key and is not recorded.
        tableName = null;
        int level = 1;
        while (level > 0) {
          symbol = stream.nextSymbol (); // naechstes
          switch (symbol.getType ()) {
            case 12:
              ++level;
              break;
            case 13:
              --level;
              break;
          }
        }
        symbol = stream.nextSymbol (); // naechstes
      }
      
      if (symbol.getType () == 3) {
        tableAlias = symbol.getValue ().toUpperCase ();
        symbol = stream.nextSymbol (); // naechstes
      }
      else {
        tableAlias = tableName;
      }
      
      // Only the first named entry is kept, e.g. FROM A X, B Y leaves firstTableAlias X and
      // firstTable A.
      if (firstTableAlias == null) {
        firstTableAlias = tableAlias;
      }
      
      if (firstTable == null) {
        firstTable = tableName;
      }
    } // else
    
    if (null != tableAlias) {
      tableAliasToTableDescMap.put (tableAlias, new SqlTableDesc (schema, tableName, tableAlias));
    }
    
    return symbol;
  }
  
  private static LexException selectExpectedLexExceptionOf(Symbol symbol) {
    return lexExceptionOf ("SELECT expected", symbol);
  }
  
  private static LexException nameExpectedLexExceptionOf(Symbol symbol) {
    return lexExceptionOf ("<name> expected", symbol);
  }
  
  private static LexException lexExceptionOf(String message, Symbol symbol) {
    return new LexException (errMsg (message, symbol));
  }
  
  /**
   * Builds the message shared by all parse errors, giving the line and column of the offending
   * symbol.
   */
  private static String errMsg(String message, Symbol parsedSymbol) {
    return "***error parsing SQL: " + message + "\n   line:   " + parsedSymbol.getLine () + "\n   column: " + parsedSymbol.getColumn ();
  }
  
  /**
   * Logs each column map entry, only when debug logging is enabled.
   */
  void printColumns() {
    if (logger.isDebugEnabled ()) {
      Set <Map.Entry <String, SqlColumnDesc>> set = columnNameToColumnDescMap.entrySet ();
      for (Map.Entry <String, SqlColumnDesc> entry : set) {
        String key = entry.getKey ();
        SqlColumnDesc columnDesc = entry.getValue ();
        
        logger.debug ("key: {}", key);
        logger.debug ("columnAlias: {}", columnDesc.getColumnAlias ());
        logger.debug ("columnName: {}", columnDesc.getColumnName ());
        logger.debug ("schemaName: {}", columnDesc.getSchemaName ());
        logger.debug ("tableAlias: {}", columnDesc.getTableAlias ());
        logger.debug ("tableName: {}", columnDesc.getTableName ());
      }
    }
  }
  
  /**
   * Logs each table map entry, only when debug logging is enabled.
   */
  void printTables() {
    if (logger.isDebugEnabled ()) {
      Set <Map.Entry <String, SqlTableDesc>> set = tableAliasToTableDescMap.entrySet ();
      for (Map.Entry <String, SqlTableDesc> entry : set) {
        String key = entry.getKey ();
        SqlTableDesc tableDesc = entry.getValue ();
        
        logger.debug ("key: {}", key);
        logger.debug ("tableSyn: {}", tableDesc.tableAlias ());
        logger.debug ("schema: {}", tableDesc.schemaName ());
        logger.debug ("dbTable: {}", tableDesc.tableName ());
      }
    }
  }
}
