package xcnf.core.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import xcnf.core.view.table.ExtendedTableModel;

/**
 * Maps columns of a source model to columns of a destination model from a specification of
 * blank separated tokens:
 * <ul>
 * <li>{@code src dst} maps column src to column dst, {@code .} as dst means the same name; a
 * following token {@code =value} gives a default for null values;</li>
 * <li>{@code $null dst} maps no source column to dst (used with a default);</li>
 * <li>{@code $all} maps all columns of the same name, {@code $except a b ...} leaves some out;</li>
 * <li>{@code [ ... ]} or {@code [s ... ]} holds select parameters.</li>
 * </ul>
 */
public final class ColumnMapper {

  /**
   * The result of a mapping: parallel arrays of source and destination indexes and defaults.
   */
  public static final class ColumnMap {

    private final int[] srcIndex;
    private final int[] dstIndex;
    private final String[] defaults;
    private final String selectParams;

    ColumnMap(int[] srcIndex, int[] dstIndex, String[] defaults, String selectParams) {
      this.srcIndex = srcIndex;
      this.dstIndex = dstIndex;
      this.defaults = defaults;
      this.selectParams = selectParams;
    }

    /**
     * @return the source column indexes, -1 for {@code $null}
     */
    public int[] getSrcIndex() {
      return srcIndex;
    }

    public int[] getDstIndex() {
      return dstIndex;
    }

    /**
     * @return the default of each mapping, null if none
     */
    public String[] getDefaults() {
      return defaults;
    }

    /**
     * @return the select parameters, null if none
     */
    public String getSelectParams() {
      return selectParams;
    }
  }

  private ColumnMapper() {
  }

  public static ColumnMap map(ExtendedTableModel srcModel, ExtendedTableModel dstModel, String params) {
    // A null specification parses as an empty one and gives an empty map.
    StringTokenizer tokenizer = new StringTokenizer(params == null ? "" : params);
    // The first token is taken here because the other map method expects it already taken from the
    // tokenizer.
    return map(srcModel, dstModel, tokenizer, tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null, true);
  }

  /**
   * @param token the first token, already taken from the tokenizer, null if none
   * @param selectFlag whether select parameters are kept
   */
  public static ColumnMap map(ExtendedTableModel srcModel, ExtendedTableModel dstModel, StringTokenizer tokenizer,
      String token, boolean selectFlag) {
    List<Integer> src = new ArrayList<>();
    List<Integer> dst = new ArrayList<>();
    List<String> defaults = new ArrayList<>();
    Set<String> except = new HashSet<>();
    boolean all = false;
    StringJoiner selectParams = null;
    while (token != null) {
      if ("[".equals(token) || "[s".equals(token)) {
        StringJoiner inner = new StringJoiner(" ");
        // Collects tokens up to the closing "]", which is dropped. Without a "]", the rest of the
        // specification becomes select parameters.
        while (tokenizer.hasMoreTokens() && !"]".equals(token = tokenizer.nextToken())) {
          inner.add(token);
        }
        // The parameters are consumed even when selectFlag is false; only keeping them depends on
        // it. A later bracket replaces an earlier one.
        if (selectFlag) {
          selectParams = inner;
        }
      } else if ("$all".equals(token)) {
        all = true;
      } else if ("$except".equals(token)) {
        // $except takes every remaining token, so anything after it is read as an excluded name.
        while (tokenizer.hasMoreTokens()) {
          except.add(tokenizer.nextToken());
        }
      } else if (token.startsWith("=") && !defaults.isEmpty()) {
        defaults.set(defaults.size() - 1, token.substring(1));
      } else if (tokenizer.hasMoreTokens()) {
        String dstColumn = tokenizer.nextToken();
        if (".".equals(dstColumn)) {
          dstColumn = token;
        }
        // findColumn gives -1 for an unknown name, and that -1 goes into the map unchanged, like
        // $null.
        src.add("$null".equals(token) ? -1 : srcModel.findColumn(token));
        dst.add(dstModel.findColumn(dstColumn));
        defaults.add(null);
      }
      token = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
    }
    // $all is applied after all explicit mappings, wherever it stands, so an explicit mapping to a
    // destination column wins: with "A B $all", source column B is not mapped to B.
    if (all) {
      for (int column = 0; column < srcModel.getColumnCount(); column++) {
        String name = srcModel.getColumnName(column);
        int dstColumn = dstModel.findColumn(name);
        // Columns without a namesake in the destination are skipped; $except names are compared
        // exactly, case included.
        if (dstColumn != -1 && !except.contains(name) && !dst.contains(dstColumn)) {
          src.add(column);
          dst.add(dstColumn);
          defaults.add(null);
        }
      }
    }
    return new ColumnMap(src.stream().mapToInt(Integer::intValue).toArray(),
        dst.stream().mapToInt(Integer::intValue).toArray(), defaults.toArray(String[]::new),
        selectParams == null ? null : selectParams.toString());
  }
}
