/*
 * Creates, loads and serialises the column descriptors of a view, and builds a few SQL fragments
 * from them. load runs one JDBC query that joins column definitions with per-profile capability
 * rows, turns each row into a concrete AbstractColumnDesc subclass through makeColumnDesc, stores
 * the resulting array on the ViewDesc and then parses the view's key specification. The get*Layout
 * methods write whitespace-separated layout strings of column name, index, optional
 * brace-delimited options and widths, and loadLayout and loadExportLayout read the same format
 * back. Both sides change position, presence, width and colour fields on the shared descriptor
 * array in place. Alignment helpers translate between a six-bit alignment word and Swing
 * constants.
 */
package xcnf.core.view.column;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.MappingSqlQuery;

import xcnf.core.configurable.ConfigTypeColumnDesc;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.JdbcUtils;
import xcnf.core.parser.LexException;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.util.Loggers;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.LovEditor;
import xcnf.core.view.column.editor.LovOrEditor;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.LovCmdPanel;
import xcnf.core.view.query.Condition;

public final class ColumnDescs {

    /**
     * Used to log layout tokens that were skipped as unparseable and descriptors that could not be
     * created from their configured type.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ColumnDescs.class);

    /**
     * The order of this list fixes the 1-based result-set positions used by the *_RS_INDEX
     * constants below, so inserting or moving a column before SQL_TYPE shifts those positions too;
     * makeColumnDesc reads only four of the values and the descriptor's own load method receives
     * the whole row.
     */
    private static final String COLUMN_QUERY = "select "+ String.join(",",
            "C.VIEW_NAME", "C.COLUMN_NAME", "C.COLUMN_LABEL", "C.MASK_LABEL", "C.DB_COLUMN", "C.COLUMN_EXPRESSION",
            "C.TABLE_SYN", "C.DATA_TYPE", "C.TYPE_PARAMS", "C.EDITOR_TYPE", "C.EDITOR_PARAMS",
            "C.INIT_TYPE", "C.INIT_PARAMS", "C.UPDATE_TYPE", "C.UPDATE_PARAMS",
            "C.DATA_SIZE", "C.DATA_PRECISION", "C.DATA_SCALE", "C.INIT_SELECT", "C.SELECT_ENABLED",
            "C.NOT_NULL", "C.USR_NOT_NULL", "C.SQL_TYPE", "C.COLOUR_NR", "C.ALIGN_NR",
            "C.MASK_PANE", "C.MASK_POSITION", "C.SELECT_PANE", "C.SELECT_POSITION", "C.DEPENDENT",
            "C.IMPORTABLE", "C.RS_INDEX", "C.URI", "C.COMMENTS",
            "A.PROFILE_NR", "A.READABLE", "A.VIEWABLE", "A.EDITABLE", "A.DISABLE_MEDIT", "A.WRITEABLE");

    /**
     * 1-based positions within COLUMN_QUERY: COLUMN_NAME is the 2nd entry, DATA_TYPE the 8th,
     * TYPE_PARAMS the 9th and SQL_TYPE the 23rd.
     */
    private static final int COLUMN_NAME_RS_INDEX = 2;
    private static final int DATA_TYPE_RS_INDEX = 8;
    private static final int TYPE_PARAMS_RS_INDEX = 9;
    private static final int SQL_TYPE_RS_INDEX = 23;

    /**
     * Only static members, so no instances are created.
     */
    private ColumnDescs() {
    }

    public static String columnSqlOf(final AbstractColumnDesc columnDesc) {
        // With the flag false, any non-null expression is returned as it is, even the literal text
        // "null".
        return columnSqlOf(columnDesc, false);
    }

    public static String columnSqlOf(final AbstractColumnDesc columnDesc, final boolean expressionOnlyIfNonNull) {
        // A column expression takes precedence over the column name; with expressionOnlyIfNonNull
        // set, an expression equal to "null" in any letter case is passed over, so "NULL" for a
        // column with table synonym "T" and db column "COL" yields "T.COL".
        if (columnDesc.getColumnExpression() != null) {
            final String columnExpression = columnDesc.getColumnExpression();
            if (!expressionOnlyIfNonNull || !"null".equalsIgnoreCase(columnExpression)) {
                return columnExpression;
            }
        }
        return qualifiedColumnNameOf(columnDesc);
    }

    public static String qualifiedColumnNameOf(final AbstractColumnDesc columnDesc) {
        // An explicit dbColumn wins; otherwise the part of the column name after its last '.' is
        // used, and a name without '.' is used whole because lastIndexOf gives -1 and substring(0)
        // keeps everything. Example: name "A.B.PRICE", no dbColumn, table synonym "P" gives
        // "P.PRICE".
        final String columnName =
                columnDesc.dbColumn != null
                        ? columnDesc.dbColumn
                        : columnDesc.getColumnName().substring(columnDesc.getColumnName().lastIndexOf('.') + 1);

        final String tableSyn = columnDesc.getTableSyn();
        return tableSyn == null ? columnName : tableSyn + '.' + columnName;
    }

    /**
     * Returns a copy of the array in which every element is cloned.
     */
    public static AbstractColumnDesc[] deepCopy(final AbstractColumnDesc[] arrayToCopyDeeply) {
        // The outer clone is only the stream source; toArray builds the returned array, and each
        // element must be non-null because the clone method is called on it.
        return Arrays.stream(arrayToCopyDeeply.clone())
                .map(AbstractColumnDesc::clone)
                .toArray(AbstractColumnDesc[]::new);
    }

    /*
     * align formats
     * xcnfAlign: XCNF_ALIGN_CENTER, XCNF_ALIGN_RIGHT, XCNF_ALIGN_LEFT hold the content alignment,
     *            the XCNF_ALIGN_MASK_* bits hold the alignment chosen by the user
     * swingAlign: right=4, left=2, center=0 (javax.swing.SwingConstants)
     */
    public static final int XCNF_ALIGN_CENTER = 1;
    public static final int XCNF_ALIGN_RIGHT = 2;
    public static final int XCNF_ALIGN_LEFT = 4;
    public static final int XCNF_ALIGN_MASK_CENTER = 8;
    public static final int XCNF_ALIGN_MASK_RIGHT = 16;
    public static final int XCNF_ALIGN_MASK_LEFT = 32;

    /**
     * All six alignment bits together (1|2|4|8|16|32 = 63); the switches below mask with it, so
     * any higher bits in an alignment word do not affect the result.
     */
    private static final int TABLE_ALIGN = XCNF_ALIGN_RIGHT | XCNF_ALIGN_CENTER | XCNF_ALIGN_LEFT
            | XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_MASK_LEFT;

    /**
     * A single user (mask) bit decides the Swing value whatever single content bit comes with it,
     * and a content bit alone maps directly. Words with two content bits or two mask bits, and
     * zero, fall to LEFT. Example: 16|1 = 17 gives SwingConstants.RIGHT; 1|2 = 3 gives LEFT.
     */
    public static int alignToSwing(final int align) {
        final int alignment;
        switch (align & TABLE_ALIGN) {
            case XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_CENTER:
            case XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_LEFT:
                alignment = SwingConstants.CENTER;
                break;
            case XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_RIGHT:
            case XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_LEFT:
                alignment = SwingConstants.RIGHT;
                break;
            case XCNF_ALIGN_LEFT:
            case XCNF_ALIGN_MASK_LEFT:
            case XCNF_ALIGN_MASK_LEFT | XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_LEFT | XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_LEFT | XCNF_ALIGN_LEFT:
                alignment = SwingConstants.LEFT;
                break;
            default:
                alignment = SwingConstants.LEFT;
                break;
        }
        return alignment;
    }

    /**
     * Reports which user choice is encoded, as the matching content constant, or 0 when there is
     * none. Example: 8|4 = 12 gives XCNF_ALIGN_CENTER (1), while plain 4 gives 0.
     * storeColumnOptions writes an "a" option only when this result is non-zero.
     */
    public static int getUsrAlign(final int align) {
        final int alignment;
        switch (align & TABLE_ALIGN) {
            case XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_LEFT:
                alignment = 0;
                break;
            case XCNF_ALIGN_MASK_CENTER:
            case XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_CENTER | XCNF_ALIGN_LEFT:
                alignment = XCNF_ALIGN_CENTER;
                break;
            case XCNF_ALIGN_MASK_RIGHT:
            case XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_RIGHT | XCNF_ALIGN_LEFT:
                alignment = XCNF_ALIGN_RIGHT;
                break;
            case XCNF_ALIGN_MASK_LEFT:
            case XCNF_ALIGN_MASK_LEFT | XCNF_ALIGN_CENTER:
            case XCNF_ALIGN_MASK_LEFT | XCNF_ALIGN_RIGHT:
            case XCNF_ALIGN_MASK_LEFT | XCNF_ALIGN_LEFT:
                alignment = XCNF_ALIGN_LEFT;
                break;
            default:
                alignment = 0;
                break;
        }
        return alignment;
    }

    /**
     * Maps Swing's three horizontal values to content bits; any other value becomes
     * XCNF_ALIGN_LEFT.
     */
    public static int alignToXcnf(final int align) {
        final int alignment;
        switch (align) {
            case SwingConstants.CENTER:
                alignment = XCNF_ALIGN_CENTER;
                break;
            case SwingConstants.LEFT:
                alignment = XCNF_ALIGN_LEFT;
                break;
            case SwingConstants.RIGHT:
                alignment = XCNF_ALIGN_RIGHT;
                break;
            default:
                alignment = XCNF_ALIGN_LEFT;
        }
        return alignment;
    }

    /**
     * Clears the three user bits, keeps the content bits and any other bits, then sets the user
     * bit that matches xcnfAlign; a value outside the three content constants leaves no user
     * choice. Example: align 17 (MASK_RIGHT|CENTER) with xcnfAlign 4 becomes 1, then 1|32 = 33,
     * which getUsrAlign turns back into 4.
     */
    public static int calcUsrAlign(final int align, final int xcnfAlign) {
        int usrAlign = align;
        usrAlign &= ~XCNF_ALIGN_MASK_CENTER;
        usrAlign &= ~XCNF_ALIGN_MASK_RIGHT;
        usrAlign &= ~XCNF_ALIGN_MASK_LEFT;
        switch (xcnfAlign) {
            case XCNF_ALIGN_CENTER:
                usrAlign |= XCNF_ALIGN_MASK_CENTER;
                break;
            case XCNF_ALIGN_RIGHT:
                usrAlign |= XCNF_ALIGN_MASK_RIGHT;
                break;
            case XCNF_ALIGN_LEFT:
                usrAlign |= XCNF_ALIGN_MASK_LEFT;
                break;
        }
        return usrAlign;
    }

    /**
     * formatForImport turns each REPLACEMENT sequence back into TARGET, a newline.
     */
    static final CharSequence TARGET = "\n";
    static final CharSequence REPLACEMENT = "°°°";

    /**
     * Linear search returning the first descriptor whose name equals columnName; getColumnName()
     * is dereferenced on every element visited, so each must have a non-null name.
     */
    public static Optional<AbstractColumnDesc> findColumnDescByName(final AbstractColumnDesc[] columnDescs,
                                                                    final String columnName) {
        for (final AbstractColumnDesc columnDesc : columnDescs) {
            if (columnDesc.getColumnName().equals(columnName)) {
                return Optional.of(columnDesc);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first matching position or -1; descriptors with a null name are skipped, and a
     * null columnName never matches because equals(null) is false. The layout loaders treat -1 as
     * "skip this entry".
     */
    public static int findColumnIndexByName(final AbstractColumnDesc[] columnDescs, final String columnName) {
        for (int i = 0; i < columnDescs.length; i++) {
            if (columnDescs[i].getColumnName() != null && columnDescs[i].getColumnName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public static String formatForImport(final String value) {
        // Every "°°°" sequence becomes a newline; value must be non-null.
        return value.replace(REPLACEMENT, TARGET);
    }

    /**
     * Each element is copied through makeClone, and the copy is then given the same editability
     * cut as rows loaded by ColumnDescsQuery: a non-editable view forces 0, an editable view
     * without update right lowers 2 to 1, and any other value stays.
     */
    public static AbstractColumnDesc[] getClones(final AbstractColumnDesc[] columnDescs, final ViewDesc viewDesc) {
        final AbstractColumnDesc[] columnDesc = new AbstractColumnDesc[columnDescs.length];
        for (int i = 0; i < columnDescs.length; i++) {
            columnDesc[i] = columnDescs[i].makeClone();
            // restrict editability to the rights of the view
            if (!viewDesc.isEditable()) {
                columnDesc[i].editable = 0;
            } else if (!viewDesc.hasUpdateRight() && columnDesc[i].editable == 2) {
                columnDesc[i].editable = 1;
            }
        }
        return columnDesc;
    }

    /**
     * Writes "NAME INDEX WIDTH " for each column whose saveLayout() is true, ordered by
     * columnPosition. Those positions must lie in 0..length-1; a duplicate position lets the later
     * column overwrite the earlier one. Example: A (index 0, position 1, width 80) and B (index 1,
     * position 0, width 120) give "B 1 120 A 0 80 ".
     */
    public static String getColumnLayout(final AbstractColumnDesc[] columnDescs) {
        final StringBuilder layoutString = new StringBuilder(4500);
        final int[] map = new int[columnDescs.length];
        // -1 marks positions no saved column occupies; the second loop skips them, so gaps in the
        // positions leave no trace in the output.
        Arrays.fill(map, -1);
        for (int i = 0; i < columnDescs.length; i++) {
            if (columnDescs[i].saveLayout()) {
                map[columnDescs[i].columnPosition] = i;
            }
        }
        for (final int element : map) {
            if (element != -1) {
                final AbstractColumnDesc colDesc = columnDescs[element];
                layoutString
                        .append(colDesc.getColumnName())
                        .append(' ')
                        .append(colDesc.columnIndex)
                        .append(' ');
                if (colDesc instanceof final ColumnDescVirtual cdv) {
                    // A virtual column with stored sequence widths writes all of them in sequence
                    // order; without any it falls back to its single columnWidth.
                    final int[] widths = cdv.getValues(ColumnDescVirtual.Type.WIDTH);
                    if (widths == null || widths.length == 0) {
                        layoutString.append(colDesc.columnWidth).append(' ');
                    } else {
                        layoutString.append(
                                IntStream.of(widths).mapToObj(Integer::toString).collect(Collectors.joining(" "))
                        ).append(' ');
                    }
                } else {
                    layoutString.append(colDesc.columnWidth).append(' ');
                }
            }
        }
        return layoutString.toString();
    }

    /**
     * Same ordering as the overload above, but before each width it can insert a "{ ... }" option
     * group that loadColumnLayout reads back into the switch column, user alignment and colours.
     * Example: tableColourNr 2 and a user alignment of right give "PRICE 3 { t 2 a 2 } 90 ". With
     * a null viewModel no groups are written for non-virtual columns.
     */
    public static String getColumnLayout(final AbstractColumnDesc[] columnDescs, final ViewModel viewModel) {
        final StringBuilder layoutString = new StringBuilder(4500);
        final int[] map = new int[columnDescs.length];
        Arrays.fill(map, -1);
        for (int i = 0; i < columnDescs.length; i++) {
            if (columnDescs[i].saveLayout()) {
                map[columnDescs[i].columnPosition] = i;
            }
        }
        for (final int element : map) {
            if (element != -1) {
                final AbstractColumnDesc columnDesc = columnDescs[element];
                layoutString
                        .append(columnDesc.getColumnName())
                        .append(' ')
                        .append(columnDesc.columnIndex)
                        .append(' ');
                if (columnDesc instanceof final ColumnDescVirtual cdv) {
                    final int[] width = cdv.getValues(ColumnDescVirtual.Type.WIDTH);
                    final int[] alignType = cdv.getValues(ColumnDescVirtual.Type.ALIGN);
                    final int[] tableColourType = cdv.getValues(ColumnDescVirtual.Type.TABLE_COLOUR);
                    final int[] maskColourType = cdv.getValues(ColumnDescVirtual.Type.MASK_COLOUR);

                    // Without per-sequence widths a virtual column is written like a plain one,
                    // with options taken from the descriptor's own fields.
                    if (width == null
                            || width.length == 0) {
                        storeColumnOptions(columnDesc, viewModel, layoutString);
                        layoutString.append(columnDesc.columnWidth).append(' ');
                    } else {
                        // Each sequence entry gets its own option group followed by its width; the
                        // alignment and colour arrays, when present, are indexed by k and so must
                        // be at least as long as the width array.
                        for (int k = 0; k < width.length; k++) {
                            // A missing array counts as 0 for every entry, which
                            // storeColumnOptions treats as "no option".
                            final int align = alignType != null ? alignType[k] : 0;
                            final int tableColour = tableColourType != null ? tableColourType[k] : 0;
                            final int maskColour = maskColourType != null ? maskColourType[k] : 0;
                            storeColumnOptions(align, tableColour, maskColour, layoutString);
                            layoutString.append(width[k]).append(' ');
                        }
                    }
                } else {
                    storeColumnOptions(columnDesc, viewModel, layoutString);
                    // Side effect: a non-positive width is replaced by DEFAULT_COLUMN_SIZE on the
                    // descriptor itself, not only in the string.
                    columnDesc.columnWidth = columnDesc.columnWidth > 0 ? columnDesc.columnWidth : AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
                    layoutString.append(columnDesc.columnWidth).append(' ');
                }
            }
        }
        return layoutString.toString();
    }

    /**
     * Export counterpart of getColumnLayout: columns are chosen by saveExportLayout(), ordered by
     * exportPosition and written with columnExportWidth. Virtual columns get their widths from
     * getExportWidth, which receives the whole descriptor array. Format per column is "NAME INDEX
     * WIDTH... ".
     */
    public static String getExportLayout(final AbstractColumnDesc[] columnDescs) {
        final StringBuilder exportLayoutString = new StringBuilder(4500);
        final int[] map = new int[columnDescs.length];
        Arrays.fill(map, -1);
        for (int i = 0; i < columnDescs.length; i++) {
            if (columnDescs[i].saveExportLayout()) {
                map[columnDescs[i].exportPosition] = i;
            }
        }
        for (final int element : map) {
            if (element != -1) {
                final AbstractColumnDesc columnDesc = columnDescs[element];
                exportLayoutString
                        .append(columnDesc.getColumnName())
                        .append(' ')
                        .append(columnDesc.columnIndex)
                        .append(' ');
                if (columnDesc instanceof final ColumnDescVirtual cdv) {
                    final int[] widths = cdv.getExportWidth(columnDescs);
                    if (widths == null || widths.length == 0) {
                        exportLayoutString.append(columnDesc.columnExportWidth).append(' ');
                    } else {
                        exportLayoutString
                                .append(IntStream.of(widths).mapToObj(Integer::toString)
                                        .collect(Collectors.joining(" ")))
                                .append(' ');
                    }
                } else {
                    exportLayoutString.append(columnDesc.columnExportWidth).append(' ');
                }
            }
        }
        return exportLayoutString.toString();
    }

    public static String getFilterLayout(final AbstractColumnDesc[] columnDescs) {
        // Emits "NAME INDEX" pairs for non-dependent columns with a filter, ordered by
        // filterPosition and joined by single spaces with no trailing space, e.g. "B 1 A 0". No
        // filtered columns give "". The sort is stable, so equal positions keep array order.
        return Arrays.stream(columnDescs)
                .filter(columnDesc -> columnDesc.filterPresent && !columnDesc.dependent)
                .sorted(Comparator.comparing(columnDesc -> columnDesc.filterPosition))
                .map(columnDesc -> columnDesc.getColumnName() + " " + columnDesc.columnIndex)
                .collect(Collectors.joining(" "));
    }

    /**
     * Writes "NAME a|d +|- INDEX" per sorted, non-dependent column, with entries separated by two
     * spaces, e.g. "PRICE d - 3  NAME a + 1". The slots 0..count-1 of map are read as they are, so
     * this relies on the sort positions of those columns being exactly 0 up to the number of
     * sorted columns minus one.
     */
    public static String getSortLayout(final AbstractColumnDesc[] columnDescs) {
        final StringBuilder sortLayoutString = new StringBuilder(4500);
        final int[] map = new int[columnDescs.length];
        int count = 0;

        for (int i = 0; i < columnDescs.length; i++) {
            if (columnDescs[i].sortPresent && !columnDescs[i].dependent) {
                map[columnDescs[i].sortPosition] = i;
            } else {
                count++;
            }
        }
        // count first holds the number of columns left out and is turned into the number of sorted
        // ones: 5 columns with 2 sorted give 3, then 5 - 3 = 2.
        count = map.length - count;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sortLayoutString.append("  ");
            }
            final AbstractColumnDesc columnDesc = columnDescs[map[i]];
            sortLayoutString
                    .append(columnDesc.getColumnName())
                    .append(' ');
            sortLayoutString.append(columnDesc.sortDesc ? 'd' : 'a').append(' ');
            sortLayoutString.append(columnDesc.sortCtrl ? '+' : '-').append(' ');
            sortLayoutString.append(columnDesc.columnIndex);
        }
        return sortLayoutString.toString();
    }

    /**
     * Called with the token that follows a column index. For "{" with a model present it consumes
     * the options up to "}" and returns the token after it (the width), or null at the end of
     * input; otherwise the token comes back unchanged. "s" makes this column the model's switch
     * column, and "a", "t" and "m" each take the next token as an integer. Any other option is
     * passed over as a single token.
     */
    private static String loadColumnOptions(
            final AbstractColumnDesc columnDesc,
            final ViewModel viewModel,
            final Iterator<String> options,
            final String token) {
        if ((viewModel != null) && "{".equals(token)) {
            if (options.hasNext()) {
                String option = options.next();
                while (!"}".equals(option)) {
                    switch (option) {
                        case "s":
                            viewModel.setSwitchColumn(columnDesc.columnIndex, XcnfRenderer.NONE_COLOR);
                            break;
                        case "a":
                            columnDesc.setUsrAlign(Integer.parseInt(options.next()));
                            break;
                        case "t":
                            columnDesc.tableColourNr = Integer.parseInt(options.next());
                            break;
                        case "m":
                            columnDesc.maskColourNr = Integer.parseInt(options.next());
                            break;
                    }
                    option = options.next();
                }
                return options.hasNext() ? options.next() : null;
            }
        }
        return token;
    }

    /**
     * Per-sequence variant for virtual columns, writing into the arrays at index. "a" goes through
     * calcUsrAlign, so the content bits already in alignType[index] are kept and only the user bit
     * is replaced. There is no "s" case here, so that option is passed over, and no model is
     * needed.
     */
    private static String loadColumnOptions(
            final int[] alignType,
            final int[] tableColourType,
            final int[] maskColourType,
            final int index,
            final Iterator<String> options,
            final String token) {
        if ("{".equals(token) && options.hasNext()) {
            String option = options.next();
            while (!"}".equals(option)) {
                switch (option) {
                    case "a":
                        alignType[index] = calcUsrAlign(alignType[index], Integer.parseInt(options.next()));
                        break;
                    case "t":
                        tableColourType[index] = Integer.parseInt(options.next());
                        break;
                    case "m":
                        maskColourType[index] = Integer.parseInt(options.next());
                        break;
                }
                option = options.next();
            }
            return options.hasNext() ? options.next() : null;
        }
        return token;
    }

    public static IllegalStateException mapError(final AbstractColumnDesc columnDesc) {
        // Shared by makeColumnDesc, which throws it when a descriptor rejects the SQL type it was
        // given.
        return new IllegalStateException(mappingErrorMessage(columnDesc));
    }

    public static String mappingErrorMessage(final AbstractColumnDesc columnDesc) {
        // Builds "NAME: can't map <sql type name> to <data type>", with the data type obtained by
        // stripping the standard class-name prefix. For a descriptor class outside that prefix,
        // dataTypeFrom throws IllegalArgumentException before any message is produced.
        return columnDesc.getColumnName() + ": can't map " + SqlTypes.typeName(columnDesc.sqlType) + " to " + dataTypeFrom(columnDesc.getClass());
    }

    /**
     * Returns the source text of one column item, from the first symbol's position to a computed
     * end position. A leading type 3 symbol may be followed by a group that type 12 opens, which
     * is skipped by counting type 12 up and type 13 down. A type 19 symbol then continues through
     * parsePeriodSymbol, types 16, 101 and 102 stop at once, and any other type makes it skip
     * forward to a type 102 or 38 symbol. Without a leading type 3, it skips directly to a type
     * 102 or 38.
     */
    public static String parseColumn(final Stream stream, final boolean forQuery) throws LexException {
        Symbol symbol = stream.nextSymbol();
        final int fromPos = symbol.getPos();
        if (symbol.getType() == 3) {
            symbol = stream.nextSymbol();
            if (symbol.getType() == 12) {
                // skip the bracketed argument list, including nested brackets
                for (int level = 1; level > 0; ) {
                    symbol = stream.nextSymbol();
                    switch (symbol.getType()) {
                        case 12:
                            level += 1;
                            break;
                        case 13:
                            level -= 1;
                            break;
                    }
                }
                symbol = stream.nextSymbol();
            }
            switch (symbol.getType()) {
                case 19:
                    symbol = parsePeriodSymbol(stream);
                    break;
                case 16:
                case 101:
                case 102:
                    break;
                default:
                    do {
                        symbol = stream.nextSymbol();
                    } while (symbol.getType() != 102
                            && symbol.getType() != 38);
            }
        } else {
            do {
                symbol = stream.nextSymbol();
            } while (symbol.getType() != 102
                    && symbol.getType() != 38);
        }
        int toPos = fromPos;
        // At a type 102 symbol a type 3 symbol must follow, otherwise "name expected" is thrown.
        // With forQuery the text ends before the type 102 symbol; without it the text also covers
        // that name, ending at the symbol after it. When stopped by any other type, the text ends
        // at that stopping symbol.
        if (symbol.getType() == 102) {
            if (forQuery) {
                toPos = symbol.getPos();
            }
            symbol = stream.nextSymbol();
            if (symbol.getType() != 3) {
                throw newNameExpectedLexException();
            }
            symbol = stream.nextSymbol();
            if (!forQuery) {
                toPos = symbol.getPos();
            }
        } else {
            toPos = symbol.getPos();
        }
        return stream.getString(fromPos, toPos);
    }

    /**
     * Called after a type 19 symbol: requires a type 3 symbol, then accepts at most one more type
     * 19 plus type 3 pair, and returns the symbol after the last one consumed, so the caller
     * continues from there.
     */
    private static Symbol parsePeriodSymbol(final Stream stream) throws LexException {
        Symbol symbol;
        symbol = stream.nextSymbol();
        if (symbol.getType() != 3) {
            throw newNameExpectedLexException();
        }
        symbol = stream.nextSymbol();
        if (symbol.getType() == 19) {
            symbol = stream.nextSymbol();
            if (symbol.getType() != 3) {
                throw newNameExpectedLexException();
            }
            symbol = stream.nextSymbol();
        }
        return symbol;
    }

    private static LexException newNameExpectedLexException() {
        // Creates every "name expected" failure of the two parsers above with the same message.
        return new LexException("name expected");
    }

    /**
     * A null or empty layout returns before anything is changed; any other layout first marks
     * every column absent, then shows only the columns it names. Each entry is a name and an index
     * followed by options and width(s). The index is used when it is in range and the names agree;
     * otherwise the name is looked up, so stored layouts still work after columns change place.
     * Positions are handed out in order of appearance to non-dependent columns.
     */
    public static void loadColumnLayout(
            final AbstractColumnDesc[] columnDescs,
            final String layout,
            final ViewModel viewModel) {
        if (layout == null || layout.isEmpty()) {
            return;
        }
        for (final AbstractColumnDesc columnDesc : columnDescs) {
            columnDesc.setColumnPresent(false);
        }

        final Iterator<String> layoutOptions = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings()
                .split(layout).iterator();

        int pos = 0;
        String columnName = null;
        while (layoutOptions.hasNext()) {
            // A name left over from the previous entry, when reading ran into a non-numeric token,
            // is reused here instead of reading a new one.
            if (columnName == null) {
                columnName = layoutOptions.next();
            }
            int columnIndex = Integer.parseInt(layoutOptions.next());
            AbstractColumnDesc columnDesc;
            if ((columnIndex < columnDescs.length) && columnDescs[columnIndex].getColumnName().equals(columnName)) {
                columnDesc = columnDescs[columnIndex];
            } else {
                final int index = findColumnIndexByName(columnDescs, columnName);
                // An unknown column name makes the loop read on, passing over brace groups and
                // numbers, until a token fails Integer.parseInt. That token stays in columnName as
                // the next entry's name, so parsing picks up again at the next column; if no such
                // token comes, the rest of the layout is used up.
                if (index == -1) {
                    try {
                        while (layoutOptions.hasNext()) {
                            columnName = layoutOptions.next();
                            if ("{".equals(columnName)) {
                                while (layoutOptions.hasNext() && !"}".equals(columnName)) {
                                    columnName = layoutOptions.next();
                                }
                            }
                            Integer.parseInt(columnName);
                        }
                    } catch (final NumberFormatException ignored) {
                        Loggers.logIgnoredThrowable(LOGGER, ignored);
                    }
                    continue;
                }
                columnDesc = columnDescs[index];
                columnIndex = index;
            }

            int columnWidth = 0;
            // Virtual columns read one optional option group and one width for each of their
            // seqCount sequences. Widths missing from the string keep DEFAULT_COLUMN_SIZE, the
            // alignment and table colour arrays start from the stored values when there are any,
            // Swing alignments default to LEFT, and mask colours start at 0.
            if (columnDesc instanceof final ColumnDescVirtual cdv) {
                final int seqCount = cdv.getSeqCount();
                final int[] widths = new int[seqCount];
                Arrays.fill(widths, AbstractColumnDesc.DEFAULT_COLUMN_SIZE);
                int[] alignType = cdv.getValues(ColumnDescVirtual.Type.ALIGN);
                if (alignType == null) {
                    alignType = new int[seqCount];
                }
                int[] alignmentType = cdv.getValues(ColumnDescVirtual.Type.ALIGNMENT);
                if (alignmentType == null) {
                    alignmentType = new int[seqCount];
                    Arrays.fill(alignmentType, SwingConstants.LEFT);
                }
                int[] tableColourType = cdv.getValues(ColumnDescVirtual.Type.TABLE_COLOUR);
                if (tableColourType == null) {
                    tableColourType = new int[seqCount];
                }
                final int[] maskColourType = new int[seqCount];

                // Example with seqCount 3 and layout "V 4 100 120 X 5 80": widths become 100, 120
                // and the default, because "X" fails parseInt at k = 2 and stays in columnName as
                // the next entry's name. The while loop likewise swallows surplus numeric widths,
                // as in a string written when there were more sequences.
                try {
                    for (int k = 0; k < seqCount; k++) {
                        columnName = layoutOptions.next();
                        columnName = loadColumnOptions(alignType, tableColourType, maskColourType, k, layoutOptions, columnName);

                        // The Swing alignment is worked out from the (possibly updated) alignment
                        // word of each sequence read before its width is parsed.
                        alignmentType[k] = alignToSwing(alignType[k]);
                        widths[k] = Integer.parseInt(columnName);
                        columnName = null;
                    }
                    while (layoutOptions.hasNext()) {
                        columnName = layoutOptions.next();
                        Integer.parseInt(columnName);
                        columnName = null;
                    }
                } catch (final NumberFormatException ignored) {
                    Loggers.logIgnoredThrowable(LOGGER, ignored);
                }

                // Alignment and colour arrays are stored only when some entry is non-zero, while
                // widths are always stored; the ALIGN and ALIGNMENT arrays are always stored
                // together.
                if (IntStream.of(alignType).anyMatch(element -> element != 0)) {
                    cdv.setValues(ColumnDescVirtual.Type.ALIGNMENT, alignmentType);
                    cdv.setValues(ColumnDescVirtual.Type.ALIGN, alignType);
                }
                if (IntStream.of(tableColourType).anyMatch(element -> element != 0)) {
                    cdv.setValues(ColumnDescVirtual.Type.TABLE_COLOUR, tableColourType);
                }
                if (IntStream.of(maskColourType).anyMatch(element -> element != 0)) {
                    cdv.setValues(ColumnDescVirtual.Type.MASK_COLOUR, maskColourType);
                }
                cdv.setValues(ColumnDescVirtual.Type.WIDTH, widths);
            } else {
                columnName = layoutOptions.next();
                columnName = loadColumnOptions(columnDesc, viewModel, layoutOptions, columnName);
                columnWidth = Integer.parseInt(columnName);
                columnName = null;
            }
            // Dependent columns stay hidden and get no position of their own. For a virtual column
            // columnWidth is set to 0 here, as its widths live in the WIDTH values.
            if (columnDesc.dependent) {
                columnDesc.columnPresent = false;
            } else {
                columnDesc.columnPresent = true;
                columnDesc.setColumnPosition(pos++);
                columnDesc.columnWidth = columnWidth;
            }
            // configure dependent columns when not skipped
            if (columnDesc instanceof final ColumnDescVirtual cdv) {
                // The virtual column's dependents are configured next, and assignPosDependent
                // receives the position just given (pos - 1); its result becomes the next free
                // position.
                cdv.configureDependent(GridColumnModel.COLUMN_TYPE, columnDescs, columnIndex);
                pos = cdv.assignPosDependent(columnDescs, GridColumnModel.COLUMN_TYPE, columnIndex, pos - 1, true);
            }
        }
    }

    public static void loadExportLayout(final AbstractColumnDesc[] columnDescs, final String layout) {
        // Uses StringTokenizer's default delimiters (space, tab, newline, carriage return, form
        // feed); the first token becomes the first column name for the overload below.
        final StringTokenizer tokenizer = new StringTokenizer(layout);
        String token = null;
        if (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
        }
        loadExportLayout(columnDescs, tokenizer, token);
    }

    /**
     * Reads from a tokenizer positioned just after columnName. Every column is marked not exported
     * first, so a null columnName leaves none exported. Entries are "NAME INDEX WIDTH" as written
     * by getExportLayout; positions are handed out in order, and a column without a parseable
     * width gets 75. A lookup by name skips dependent columns.
     */
    public static void loadExportLayout(
            final AbstractColumnDesc[] columnDescs,
            final StringTokenizer tokenizer,
            final String columnName) {
        for (AbstractColumnDesc columnDesc : columnDescs) {
            columnDesc.setExportPresent(false);
        }
        if (columnName == null) {
            return;
        }
        String columnNameOrIndex = columnName;
        int pos = 0;

        while (tokenizer.hasMoreTokens()) {
            if (columnNameOrIndex == null) {
                columnNameOrIndex = tokenizer.nextToken();
            }
            // Each entry starts with its index token, read without a check: a non-numeric token
            // here throws NumberFormatException to the caller.
            int columnIndex = Integer.parseInt(tokenizer.nextToken());

            int columnWidth = 75;
            AbstractColumnDesc columnDesc;
            if ((columnIndex < columnDescs.length) && columnDescs[columnIndex].getColumnName().equals(columnNameOrIndex)) {
                columnDesc = columnDescs[columnIndex];
            } else {
                final int index = ColumnDescs.findColumnIndexByName(columnDescs, columnNameOrIndex);
                if (index != -1 && !columnDescs[index].dependent) {
                    columnDesc = columnDescs[index];
                    columnIndex = index;
                } else {
                    columnNameOrIndex = null;
                    columnDesc = null; // we do not store this column
                }
            }

            // Sequence widths go to the EXPORT_WIDTH values with the same fallback and
            // resynchronising rules as loadColumnLayout; columnExportWidth of a virtual column
            // stays 75.
            if (columnDesc instanceof final ColumnDescVirtual cdv) {
                final int seqCount = cdv.getSeqCount();
                final int[] widths = new int[seqCount];
                Arrays.fill(widths, AbstractColumnDesc.DEFAULT_COLUMN_SIZE);
                try {
                    for (int k = 0; k < seqCount; k++) {
                        columnNameOrIndex = tokenizer.nextToken();
                        widths[k] = Integer.parseInt(columnNameOrIndex);
                        columnNameOrIndex = null;
                    }
                    while (tokenizer.hasMoreTokens()) {
                        columnNameOrIndex = tokenizer.nextToken();
                        Integer.parseInt(columnNameOrIndex);
                        columnNameOrIndex = null;
                    }
                } catch (final NumberFormatException ignored) {
                    Loggers.logIgnoredThrowable(LOGGER, ignored);
                }
                cdv.setValues(ColumnDescVirtual.Type.EXPORT_WIDTH, widths);
            } else if (tokenizer.hasMoreTokens()) {
                columnNameOrIndex = tokenizer.nextToken();
                try {
                    columnWidth = Integer.parseInt(columnNameOrIndex);
                    columnNameOrIndex = null;
                } catch (final NumberFormatException ignored) {
                    Loggers.logIgnoredThrowable(LOGGER, ignored);
                }
            }

            // configure dependent columns when not skipped
            if (columnDesc != null) {
                columnDesc.exportPresent = true;
                columnDesc.setExportPosition(pos++);
                columnDesc.columnExportWidth = columnWidth;
                if (columnDesc instanceof final ColumnDescVirtual cdv) {
                    cdv.configureDependent(GridColumnModel.EXPORT_TYPE, columnDescs, columnIndex);
                    pos = cdv.assignPosDependent(columnDescs, GridColumnModel.EXPORT_TYPE, columnIndex, pos - 1, true);
                }
            }
        }
    }

    /**
     * A null layout leaves the filter state untouched; any other layout clears every filter and
     * then reads "NAME INDEX" pairs, giving consecutive positions only to columns found. Unknown
     * names are skipped without using up a position.
     */
    private static void loadFilterLayout(final AbstractColumnDesc[] columnDescs, final String layout) {
        if (layout == null) {
            return;
        }
        for (final AbstractColumnDesc columnDesc : columnDescs) {
            columnDesc.setFilterPresent(false);
        }

        final StringTokenizer tokenizer = new StringTokenizer(layout);
        int pos = 0;
        while (tokenizer.hasMoreTokens()) {
            final String columnName = tokenizer.nextToken();
            final int columnIndex = Integer.parseInt(tokenizer.nextToken());
            AbstractColumnDesc columnDesc;
            if ((columnIndex < columnDescs.length) && columnDescs[columnIndex].getColumnName().equals(columnName)) {
                columnDesc = columnDescs[columnIndex];
            } else {
                final int index = findColumnIndexByName(columnDescs, columnName);
                if (index == -1) {
                    continue;
                }
                columnDesc = columnDescs[index];
            }
            columnDesc.filterPresent = true;
            columnDesc.setFilterPosition(pos++);
        }

    }

    public static void loadLayout(final AbstractColumnDesc[] columnDescs, final ViewDesc viewDesc, final ViewModel viewModel) {
        // Applies the column, sort and filter layouts in this order, and the sort layout only when
        // the view's sort button value is non-zero. The export layout is not loaded here.
        loadColumnLayout(columnDescs, viewDesc.getColumnLayout(), viewModel);
        loadSortLayout(columnDescs, viewDesc.getSortButton() != 0 ? viewDesc.getSortLayout() : null);
        loadFilterLayout(columnDescs, viewDesc.getFilterLayout());
    }

    /**
     * Unlike the other loaders this does not clear sortPresent first, so columns not named keep
     * their earlier sort state. An entry is a name, an optional 'a' or 'd' followed by a control
     * token ('+' sets the control flag, anything else clears it), and the index. Example: "PRICE d
     * - 3" sorts descending without the control flag; "PRICE 3" reads as ascending without it.
     */
    private static void loadSortLayout(final AbstractColumnDesc[] columnDescs, final String layout) {
        if (layout == null) {
            return;
        }
        final StringTokenizer tokenizer = new StringTokenizer(layout);
        int pos = 0;
        while (tokenizer.hasMoreTokens()) {
            boolean desc = false;
            boolean ctrl = false;
            final String columnName = tokenizer.nextToken();
            String token = tokenizer.nextToken();
            if ("a".equals(token) || "d".equals(token)) {
                if ("d".equals(token)) {
                    desc = true;
                }
                token = tokenizer.nextToken();
                if ("+".equals(token)) {
                    ctrl = true;
                }
                token = tokenizer.nextToken();
            }
            final int columnIndex = Integer.parseInt(token);
            AbstractColumnDesc columnDesc;
            if ((columnIndex < columnDescs.length) && columnDescs[columnIndex].getColumnName().equals(columnName)) {
                columnDesc = columnDescs[columnIndex];
            } else {
                final int index = findColumnIndexByName(columnDescs, columnName);
                if (index == -1) {
                    continue;
                }
                columnDesc = columnDescs[index];
            }
            columnDesc.sortPresent = true;
            columnDesc.setSortPosition(pos++);
            columnDesc.sortDesc = desc;
            columnDesc.sortCtrl = ctrl;
        }
    }

    /**
     * A "{ ... }" group is written only when the column is the model's switch column, has a table
     * colour or carries a user alignment; the group then also includes a non-zero mask colour.
     */
    private static void storeColumnOptions(
            final AbstractColumnDesc columnDesc,
            final ViewModel viewModel,
            final StringBuilder columnOptionsStore) {
        if (viewModel == null) {
            return;
        }
        final int switchColumn = viewModel.getSwitchColumn();
        final int alignment = getUsrAlign(columnDesc.align);
        if ((switchColumn == columnDesc.columnIndex)
                || (columnDesc.tableColourNr != 0)
                || (alignment != 0)) {
            columnOptionsStore.append("{ ");
            if (switchColumn == columnDesc.columnIndex) {
                columnOptionsStore.append("s ");
            }
            storeColumnLayoutOptions(columnDesc.tableColourNr, columnDesc.maskColourNr, alignment, columnOptionsStore);
            columnOptionsStore.append("} ");
        }
    }

    private static void storeColumnLayoutOptions(
            final int tableColourType,
            final int maskColourType,
            final int alignment,
            final StringBuilder columnOptionsStore) {
        // Options are written in the order m, t, a; zero values are left out because the loaders
        // treat 0 as the unset value.
        if (maskColourType != 0) {
            columnOptionsStore.append("m ").append(maskColourType).append(' ');
        }
        if (tableColourType != 0) {
            columnOptionsStore.append("t ").append(tableColourType).append(' ');
        }
        if (alignment != 0) {
            columnOptionsStore.append("a ").append(alignment).append(' ');
        }
    }

    /**
     * Per-sequence variant used for virtual columns: no switch-column flag, and any of mask
     * colour, table colour or user alignment opens the group.
     */
    private static void storeColumnOptions(
            final int alignType,
            final int tableColourType,
            final int maskColourType,
            final StringBuilder columnOptionsStore) {
        final int alignment = getUsrAlign(alignType);
        if ((maskColourType != 0)
                || (tableColourType != 0)
                || (alignment != 0)) {
            columnOptionsStore.append("{ ");
            storeColumnLayoutOptions(tableColourType, maskColourType, alignment, columnOptionsStore);
            columnOptionsStore.append("} ");
        }
    }

    /**
     * Access profile "0" is bound straight into the capability filter. For another profile the
     * correlated subquery picks, for each column, the largest absolute profile number among its
     * rows for 0 and the given profile, so for a positive profile number a column uses its own row
     * when one exists and profile 0 otherwise. Both variants have exactly two placeholders,
     * matching the VARCHAR and INTEGER parameters that ColumnDescsQuery declares. accessProfile
     * must parse as an integer.
     */
    public static AbstractColumnDesc[] load(final ViewContext ctx, final ViewDesc viewDesc) {
        final var accessProfile = ViewContexts.getAccessProfileFor(ctx);
        final boolean defaultAccess = "0".equals(accessProfile);

        var sql = COLUMN_QUERY
                  + " from XCNF_COLUMN C join XCNF_COLUMN_CAP A on C.VIEW_NAME=A.VIEW_NAME and C.COLUMN_NAME=A.COLUMN_NAME" +
                  " where C.VIEW_NAME=? and A.PROFILE_NR=" +
                  // query access profile directly or by correlated subquery
                  (defaultAccess ? "?" :
                          "(select max(abs(PROFILE_NR)) from XCNF_COLUMN_CAP CAP where CAP.VIEW_NAME=C.VIEW_NAME and CAP.COLUMN_NAME=C.COLUMN_NAME and PROFILE_NR in(0,?))"
                  )
                  + " ORDER BY RS_INDEX"
            ;


        final List<AbstractColumnDesc> cds =
                new ColumnDescsQuery(ctx, viewDesc, sql)
                        .execute(new Object[]{viewDesc.getViewName(), Integer.valueOf(accessProfile)});

        // Rows arrive ordered by RS_INDEX, so positions in the stored array follow that column.
        // buildKeys runs after the array is stored on the ViewDesc.
        viewDesc.setColumnDescs(cds.toArray(AbstractColumnDesc[]::new));
        buildKeys(viewDesc);
        return viewDesc.getColumnDescs();
    }

    /**
     * Spring JDBC query object: the constructor declares the two parameters in placeholder order,
     * and execute calls mapRow once for each result row.
     */
    private static final class ColumnDescsQuery extends MappingSqlQuery<AbstractColumnDesc> {

        private final ViewContext ctx;
        private final ViewDesc viewDesc;

        public ColumnDescsQuery(final ViewContext context, final ViewDesc viewDesc, final String sql) {
            super(context.getDataSource(), sql);
            this.ctx = context;
            this.viewDesc = viewDesc;
            declareParameter(new SqlParameter(Types.VARCHAR));
            declareParameter(new SqlParameter(Types.INTEGER));
        }

        @Override
        protected AbstractColumnDesc mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
            final AbstractColumnDesc columnDesc = makeColumnDesc(ctx, resultSet);

            // The descriptor's own load reads the remaining row values; the editability cut below
            // comes after it and so overrides the loaded value: a non-editable view forces 0, and
            // without update right 2 is lowered to 1.
            columnDesc.load(resultSet);

            // restrict editability to the rights of the view
            if (!viewDesc.isEditable()) {
                columnDesc.editable = 0;
            } else if (!viewDesc.hasUpdateRight()
                    && columnDesc.editable == 2) {
                columnDesc.editable = 1;
            }
            return columnDesc;
        }
    }

    private static AbstractColumnDesc makeColumnDesc(final ViewContext ctx, ResultSet resultSet) throws SQLException {
        // Only the four values that choose the descriptor class are read here, by their fixed
        // positions in COLUMN_QUERY.
        final var columnName = resultSet.getString(COLUMN_NAME_RS_INDEX);
        final var dataType = resultSet.getString(DATA_TYPE_RS_INDEX);
        final var typeParams = resultSet.getString(TYPE_PARAMS_RS_INDEX);
        final var type = JdbcUtils.getInt(resultSet, Types.VARCHAR, SQL_TYPE_RS_INDEX);
        return makeColumnDesc(ctx, columnName, dataType, typeParams, type);
    }

    /**
     * Without view keys the id keys and access descriptors stay as they are. The spec is a count
     * followed by that many id-key integers, then a count of access descriptors. A short or
     * non-numeric spec becomes an IllegalStateException quoting the spec, and trailing tokens are
     * ignored.
     */
    private static void buildKeys(final ViewDesc viewDesc) {
        if (viewDesc.getViewKeys() == null) {
            return;
        }
        try {
            final var viewKeySpecIterator = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(viewDesc.getViewKeys()).iterator();
            viewDesc.setIdKeys(parseIndizes(viewKeySpecIterator));
            viewDesc.setAccesDescs(buildAccessDescsFrom(viewKeySpecIterator));
        } catch (final NoSuchElementException | NumberFormatException exc) {
            throw new IllegalStateException("Can't parse view keys" + viewDesc.getViewKeys(), exc);
        }
    }

    /**
     * The first token gives the array length and the following tokens its elements: "2 0 3" gives
     * [0, 3].
     */
    private static int[] parseIndizes(Iterator<String> viewKeySpec) throws NoSuchElementException, NumberFormatException {
        final int[] indizes = new int[Integer.parseInt(viewKeySpec.next())];
        for (int i = 0; i < indizes.length; i++) {
            indizes[i] = Integer.parseInt(viewKeySpec.next());
        }
        return indizes;
    }

    private static AccessDesc[] buildAccessDescsFrom(final Iterator<String> viewKeySpecIterator) {
        final AccessDesc[] accessDescs = new AccessDesc[Integer.parseInt(viewKeySpecIterator.next())];
        for (int i = 0; i < accessDescs.length; i++) {
            accessDescs[i] = buildAccessDescFrom(viewKeySpecIterator);
        }
        return accessDescs;
    }

    /**
     * Each access descriptor reads synonym, schema and table, then two counted integer lists, the
     * first passed as pkIndex and the second as index. Example: "T S TAB 1 0 2 0 1" gives pkIndex
     * [0] and index [0, 1]. A "-" synonym is replaced by the table name and a "-" schema by null.
     */
    private static AccessDesc buildAccessDescFrom(final Iterator<String> viewKeySpecIterator) throws NoSuchElementException, NumberFormatException {
        final String tableSyn = viewKeySpecIterator.next();
        final String dbSchema = viewKeySpecIterator.next();
        final String dbTable = viewKeySpecIterator.next();
        final int[] pkIndex = parseIndizes(viewKeySpecIterator);
        final int[] index = parseIndizes(viewKeySpecIterator);
        return new AccessDesc(
                // replace missing values with default values
                "-".equals(tableSyn) ? dbTable : tableSyn,
                "-".equals(dbSchema) ? null : dbSchema,
                dbTable,
                index,
                pkIndex);
    }

    /**
     * A configured data type or type parameter is tried first; any of the caught failures is
     * logged and the SQL type code decides instead: CHAR becomes Boolean, NUMERIC Double,
     * TIMESTAMP Date, and every other code String. The name and SQL type are set last, and a
     * descriptor whose check() rejects them causes an IllegalStateException from mapError.
     */
    public static AbstractColumnDesc makeColumnDesc(final ViewContext ctx, final String columnName, final String dataType, final String typeParams, final int type) {
        AbstractColumnDesc newColumnDesc = null;
        if (dataType != null || typeParams != null) {
            try {
                newColumnDesc = createColumnDesc(ctx, dataType, typeParams);
            } catch (IllegalArgumentException | InstantiationException | IllegalAccessException |
                     ClassNotFoundException exc) {
                LOGGER.error("Failed to make columnDesc for column '" + columnName +
                        "' of type '" + dataType + "' with type params '" + typeParams + "'.", exc);
            }
        }
        if (newColumnDesc == null) {
            newColumnDesc = switch (type) {
                case Types.CHAR -> new ColumnDescBoolean();
                case Types.NUMERIC -> new ColumnDescDouble();
                case Types.TIMESTAMP -> new ColumnDescDate();
                case Types.VARCHAR -> new ColumnDescString();
                default -> new ColumnDescString();
            };
        }

        newColumnDesc.columnName = columnName;
        newColumnDesc.sqlType = type;
        if (!newColumnDesc.check()) {
            throw mapError(newColumnDesc);
        }
        return newColumnDesc;
    }

    /**
     * Data type value meaning that typeParams starts with the name of the descriptor class to
     * create.
     */
    public static final String COLUMN_DESC_SUBCLASS_DATA_TYPE = "Subclass";

    /**
     * A configurable descriptor built from typeParams takes precedence over dataType. For
     * "Subclass" the first whitespace-separated token of typeParams names the class and the text
     * after the first blank or newline becomes its typeParams: "MyColumnDesc 10 2" creates
     * MyColumnDesc with "10 2". Any other data type is appended to the standard prefix, so
     * "Double" creates xcnf.core.view.column.ColumnDescDouble and the whole of typeParams is kept.
     */
    public static AbstractColumnDesc createColumnDesc(final ViewContext ctx, final String dataType, final String typeParams) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        final var configuredColumnDesc = tryToInstantiateConfigurableColumnDesc(ctx, typeParams);
        if (configuredColumnDesc.isPresent()) {
            return configuredColumnDesc.get();
        }
        if (COLUMN_DESC_SUBCLASS_DATA_TYPE.equals(dataType)) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(typeParams), "ColumnDesc sublass type may not be null or empty.");
            final String className = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(typeParams).iterator().next();
            final AbstractColumnDesc subclassedColumnDesc = ViewContexts.newInstanceOf(ctx, className, AbstractColumnDesc.class);
            subclassedColumnDesc.setViewContext(ctx);
            // pos ends up as the earlier of the first newline and the first blank, or -1 when
            // there is neither; in that case the new descriptor's typeParams is left unset.
            final int posNl = typeParams.indexOf('\n');
            final int posBl = typeParams.indexOf(' ');
            int pos;
            if (posNl != -1 && posBl != -1) {
                pos = posNl < posBl ? posNl : posBl;
            } else if (posNl != -1) {
                pos = posNl;
            } else {
                pos = posBl;
            }
            if (pos != -1) {
                subclassedColumnDesc.typeParams = typeParams.substring(pos + 1);
            }
            return subclassedColumnDesc;
        } else {
            final String className = classNameOf(dataType);
            final AbstractColumnDesc columnDesc = ViewContexts.newInstanceOf(ctx, ColumnDescs.class, className, AbstractColumnDesc.class);
            columnDesc.setViewContext(ctx);
            columnDesc.typeParams = typeParams;
            return columnDesc;
        }
    }

    /**
     * Shared by classNameOf and dataTypeFrom, so that each reverses the other.
     */
    private static final String STANDARD_COLUMN_DESC_CLASSNAME_PREFIX = "xcnf.core.view.column.ColumnDesc";

    private static String classNameOf(final String dataType) {
        return STANDARD_COLUMN_DESC_CLASSNAME_PREFIX + dataType;
    }

    private static Optional<AbstractColumnDesc> tryToInstantiateConfigurableColumnDesc(final ViewContext ctx,
                                                                                       final String typeParams) {
        return ConfigTypes.initFromQuietly(new ConfigTypeColumnDesc(), ctx, typeParams);
    }

    public static String dataTypeFrom(final Class<? extends AbstractColumnDesc> columnDescClass) {
        // Strips the standard prefix: ColumnDescDouble gives "Double". A class whose name does not
        // start with the prefix causes an IllegalArgumentException.
        final String columnDescClassName = columnDescClass.getName();
        Preconditions.checkArgument(columnDescClassName.startsWith(STANDARD_COLUMN_DESC_CLASSNAME_PREFIX),
                "Encountered '" + columnDescClassName + "' outside of expected standard package.");
        return columnDescClassName.substring(STANDARD_COLUMN_DESC_CLASSNAME_PREFIX.length());
    }

    public static Editor<LovField> createLovOrSelectEditor(final ViewModel viewModel,
                                                           final String editorParams,
                                                           final int columnIndex) {
        // Builds the list-of-values select editor from editorParams and marks its command panel as
        // a select panel. When the view has a table, the panel is bound to it at row 0 and the
        // given column before the select parameters are read. The returned editor is created from
        // the LOV view name, a space and those parameters.
        final ViewContext viewContext = viewModel.getViewContext();
        final LovEditor<LovField> editor = (LovEditor<LovField>) new LovEditor<LovField>().getSelectEditor(viewContext, editorParams);
        final LovCmdPanel cmdPanel = editor.getLovCmdPanel();
        cmdPanel.setSelectFlag();
        final ViewPanel viewPanel = viewModel.getViewPanel();
        viewPanel.getOptionalJTable()
                .ifPresent(parentTable -> cmdPanel.setEditingTable(parentTable, viewModel, 0, columnIndex));
        final var selectParams = cmdPanel.getSelectParams();
        return new LovOrEditor().getSelectEditor(viewContext, editor.getLovViewName() + " " + selectParams);
    }

    /*
     * selectValue is a bit set: OR matches rows sharing any bit, AND rows having all bits,
     * EQUALS rows with exactly this value; no value or 0 matches rows without bits.
     */
    static Condition buildMultipleChoiceSelectTerm(final String columnSQL, final Object selectValue, final Modifier modifier) {
        // Values are put into the SQL through their toString text. Example with column "C.FLAGS"
        // and value 6: OR gives "nvl(BITAND(cast(C.FLAGS as INTEGER),6),0)!=0" and AND compares
        // the same expression with "=6". A null or "0" value under OR or EQUALS gives
        // "nvl(C.FLAGS,0)=0". Every other modifier/value pair passes null to Condition.of.
        if (selectValue != null && !"0".equals(selectValue.toString())) {
            return Condition.of(switch (modifier) {
                case OR -> "nvl(BITAND(cast(%s as INTEGER),%s),0)!=0".formatted(columnSQL, selectValue);
                case EQUALS -> "nvl(%s,0)=%s".formatted(columnSQL, selectValue);
                case AND -> "nvl(BITAND(cast(%s as INTEGER),%s),0)=%s".formatted(columnSQL, selectValue, selectValue);
                default -> null;
            });
        }
        return Condition.of(switch (modifier) {
            case OR, EQUALS -> "nvl(%s,0)=0".formatted(columnSQL);
            default -> null;
        });
    }

    /**
     * Fills one ColumnDescInteger instance; build returns that same instance, so builder calls
     * made after build still change the returned descriptor. Instances come from
     * columnDescIntegerBuilder, as the constructor is package-private.
     */
    public static class ColumnDescIntegerBuilder {
        private final ColumnDescInteger columnDesc = new ColumnDescInteger();

        ColumnDescIntegerBuilder() {
        }

        /**
         * The column name. Must not be {@code null}.
         *
         * @param columnName the column name
         */
        public ColumnDescIntegerBuilder columnName(final String columnName) {
            columnDesc.setColumnName(Objects.requireNonNull(columnName, "columnName must not be null"));
            return this;
        }

        /**
         * This column is added to the view.
         */
        public ColumnDescIntegerBuilder added() {
            return added(true);
        }

        /**
         * Whether this column is added to the view.
         */
        public ColumnDescIntegerBuilder added(final boolean added) {
            columnDesc.setAdded(added);
            return this;
        }

        public ColumnDescInteger build() {
            // Missing labels are derived in a chain: the column label defaults to the column name
            // and the mask label to the column label, so a builder given only "QTY" yields both
            // labels "QTY".
            if (columnDesc.getColumnLabel() == null) {
                columnDesc.columnLabel = columnDesc.getColumnName();
            }
            if (columnDesc.getMaskLabel() == null) {
                columnDesc.maskLabel = columnDesc.columnLabel;
            }
            return columnDesc;
        }

    }

    public static ColumnDescIntegerBuilder columnDescIntegerBuilder() {
        // Public entry point to the builder, whose constructor cannot be called from outside the
        // package.
        return new ColumnDescIntegerBuilder();
    }
}
