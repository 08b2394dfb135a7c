/*
 * Builds a document-modal Swing dialog that explains a database error, raised as a DbiException,
 * in terms of the columns of the view model the user was editing. The constructor picks the view
 * model and row, then build runs analyzeSql. analyzeSql parses the error message, recognises a few
 * Oracle error numbers and composes an HTML label. While doing so it fills shared fields with the
 * constraint owner and name, its columns and any views that reference it. The buttons later read
 * that shared state: the toggle shows or hides the SQL and message, and the show button opens the
 * first referencing view that has matching rows.
 */
package xcnf.core.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.Messages;
import xcnf.core.jdbc.DbiException;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.XJToggleButton;
import xcnf.core.util.Loggers;
import xcnf.core.util.Strings;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.modifier.ViewDescModifiers;

/**
 * Instances are created only through showSqlError, since the constructor is private.
 */
public final class SqlErrorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlErrorDialog.class);

    /**
     * These are compared with the integer taken from the error message after the "ORA" symbol and
     * one skipped symbol. Any other number gives the generic XCNFCORE515 text with the number
     * filled in.
     */
    private static final int UNIQUE_CONSTRAINT_VIOLATED = 1;
    private static final int CANNOT_INSERT_NULL = 1400;
    private static final int CANNOT_UPDATE_TO_NULL = 1407;
    private static final int INTEGRITY_CONSTRAINT_VIOLATED = 2292;

    /**
     * Number of non-breaking spaces put before each listed column in the HTML label.
     */
    private static final int INDENT = 4;

    private JLabel myLabel;
    /**
     * Set only by integrityConstraint when referencing views were found. build reads it
     * afterwards, so analyzeSql must run before the buttons are made.
     */
    private boolean hasShowButton;
    private JToggleButton sqlButton;
    private JButton showButton;
    private JTextArea textArea;

    private final ViewModel myViewModel;
    private final int myRow;
    /**
     * Filled by addNullColumns or addColumns with the names of the columns shown in the label.
     * integrityConstraint resets it to null.
     */
    private String columnNames[];
    private final String mySql;
    private final String mySqlErr;

    /**
     * Set by readConstraint from the message; both this and constraint stay null when the message
     * names no constraint.
     */
    private String constraintSchema;
    private String constraint;
    private String foreignConstraintSchema;
    private String foreignConstraint;
    /**
     * Parallel arrays: entry i of constraintColumns is a column of table constraintTables[i].
     * Every seekConstraintColumns call replaces both.
     */
    private String constraintColumns[];
    private String constraintTables[];

    /**
     * Index i of columnDescs (columns of myViewModel) pairs with index i of foreignColumnDescs
     * (columns of a referencing view) in makeForeignColumnEqualsTerm. An empty array on either
     * side makes makeForeignKeyWhere return "1=0".
     */
    private AbstractColumnDesc columnDescs[] = {};
    private AbstractColumnDesc foreignColumnDescs[] = {};
    /**
     * View names found through XConstraintView; null when none were found, which also keeps the
     * show button out of the dialog.
     */
    private String foreignConstraintViews[];

    private SqlErrorDialog(Window frame, ViewModel viewModel, int row, DbiException exc) {
        super(frame, ModalityType.DOCUMENT_MODAL);
        // When the exception carries its own view model, that model and the exception's row index
        // both win over the arguments. The model and row therefore always come from the same
        // source.
        myViewModel = exc.getViewModel().orElse(viewModel);
        myRow = exc.getViewModel().isPresent() ? exc.getRowIndex() : row;
        mySqlErr = exc.getMessage();
        mySql = exc.getSql();
        // Must run after the fields are assigned, because analyzeSql and its helpers read
        // myViewModel and myRow.
        build(exc);
    }

    /**
     * Uses the window that contains parent as owner and centres the dialog on parent. Because the
     * dialog is modal, setVisible blocks until the dialog is closed.
     */
    public static void showSqlError(Component parent, ViewModel viewModel, int row, DbiException exc) {
        LOGGER.debug("About to show SQL error dialog...", exc);
        Window frame = SwingUtilities.getWindowAncestor(parent);
        SqlErrorDialog errorDialog = new SqlErrorDialog(frame, viewModel, row, exc);
        Utilities.centerDialogToReference(errorDialog, parent);
        errorDialog.setVisible(true);
    }

    /**
     * analyzeSql comes first because it creates myLabel and sets hasShowButton, which are both
     * used below.
     */
    private void build(DbiException exc) {
        analyzeSql(exc);

        setTitle(Messages.i18n("XCNFCORE500"));
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        JPanel buttonPanel = new JPanel(new BorderLayout());

        // Inside buttonPanel, OK sits east, the SQL toggle in the centre and the optional show
        // button west.
        JButton okButton = new XJButton(Labels.okLabel());
        okButton.addActionListener(__ -> doOk());
        JPanel okPanel = new JPanel();
        okPanel.add(okButton);
        buttonPanel.add(okPanel, BorderLayout.EAST);

        sqlButton = new XJToggleButton(Messages.i18n("XCNFCORE505"));
        sqlButton.addActionListener(__ -> doSql());
        JPanel sqlPanel = new JPanel();
        sqlPanel.add(sqlButton);
        buttonPanel.add(sqlPanel, BorderLayout.CENTER);

        if (hasShowButton) {
            showButton = new XJButton(Messages.i18n("XCNFCORE510"));
            showButton.addActionListener(__ -> doShow());
            JPanel showPanel = new JPanel();
            showPanel.add(showButton);
            buttonPanel.add(showPanel, BorderLayout.WEST);
        }

        JPanel labelPanel = new JPanel();
        labelPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
        labelPanel.add(myLabel);
        contentPane.add(labelPanel, BorderLayout.NORTH);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        // Sizes the dialog to the label and buttons; doSql packs again whenever the text area is
        // added or removed.
        pack();
    }

    /**
     * Tries each referencing view in turn. It resolves the view's columns for the constraint and
     * looks up the referenced parent constraint. It then opens a frame of that view, filtered by
     * the key values of the failed row. The first frame with at least one row is shown and this
     * dialog closes. If no view qualifies, XCNFCORE565 is shown and the dialog stays open.
     */
    private void doShow() {
        seekConstraintColumns();
        for (String element : foreignConstraintViews) {
            ViewModel foreign = ViewModelGenerator.generator(myViewModel.getViewContext()).viewName(element).noData()
                    .generateViewModel();
            // Needed on each pass because seekForeignConstraintColumns on an earlier pass
            // overwrote constraintColumns and constraintTables with the parent constraint's
            // columns.
            seekConstraintColumns();
            foreignColumnDescs = resolveConstraintColumns(foreign);
            // A zero-length result means the view lacks a column for some constraint column, so
            // the view cannot be filtered and is skipped.
            if (foreignColumnDescs.length == 0) {
                continue;
            }

            seekForeignConstraint();
            // The parent columns are resolved only when exactly one referenced constraint was
            // found. Otherwise columnDescs keeps its earlier value, which starts empty from
            // integrityConstraint and then yields "1=0".
            if (foreignConstraint != null) {
                seekForeignConstraintColumns();
                columnDescs = resolveConstraintColumns(myViewModel);
            }

            try {
                // The frame is generated with first-row selection and column selection disabled,
                // and it is restricted by the foreign-key condition built from the current descs.
                ViewFrame viewFrame = ViewFrameGenerator.generator(myViewModel.getViewContext()).viewName(element)
                        .viewModifier(ViewDescModifiers.disableSelectFirst())
                        .columnModifier(ColumnDescModifiers.disableAllSelectEnabled())
                        .andWhere(makeForeignKeyWhere()).generateViewFrame();
                // A frame without matching rows is not made visible, and the loop moves on to the
                // next view.
                if (viewFrame.getViewPanel().getViewModel().getRowCount() == 0) {
                    continue;
                }
                viewFrame.setVisible(true);
                doOk();
                return;
            } catch (ViewGeneratorException masked) {
                Loggers.logMaskedThrowable(LOGGER, masked);
                continue;
            }
        }
        JOptionPane.showMessageDialog(this, Messages.i18n("XCNFCORE565"));
    }

    /**
     * Each time the toggle is selected, a new read-only text area holds the formatted SQL, a blank
     * line and the error message, or only the message when there is no SQL. Deselecting removes
     * the area added last.
     */
    private void doSql() {
        Container contentPane = getContentPane();
        if (sqlButton.isSelected()) {
            textArea = new JTextArea(4, 50);
            String sql = getFormattedSql(mySql, 72);
            textArea.setText((mySql == null ? "" : sql + "\n\n") + mySqlErr);
            textArea.setEditable(false);
            contentPane.add(textArea, BorderLayout.CENTER);
        } else {
            contentPane.remove(textArea);
        }
        pack();
    }

    /**
     * Returns null for null input. Once more than width characters have been written since the
     * last break, a line break is inserted after the next space or comma, so words are never
     * split. Example with width 3 and "SELECT a, b": count reaches 4 after "SELE", so "C" and "T"
     * are appended unchanged. The space then gets a break and count restarts, giving "SELECT \na,
     * b".
     */
    private static String getFormattedSql(String sql, int width) {
        if (sql == null) {
            return null;
        }
        StringBuilder formattedSql = new StringBuilder();
        final int length = sql.length();
        int count = 0;
        for (int i = 0; i < length; i++) {
            char currentChar = sql.charAt(i);
            // The break character stays at the end of the line. A line with no space or comma
            // keeps growing past width.
            if (count > width) {
                switch (currentChar) {
                case ' ':
                case ',':
                    formattedSql.append(currentChar);
                    formattedSql.append('\n');
                    count = 0;
                    break;
                default:
                    formattedSql.append(currentChar);
                    count++;
                    break;
                }
            } else {
                formattedSql.append(currentChar);
                count++;
            }
        }
        return formattedSql.toString();
    }

    /**
     * Hides and releases the dialog. It is used by the OK button and after a referencing frame has
     * been opened.
     */
    private void doOk() {
        setVisible(false);
        dispose();
    }

    /**
     * The first symbol must be "ORA"; the next one is skipped unchecked, and the third must have
     * type 4 and hold the error number. Any exception thrown here, including from the constraint
     * helpers and the view models they generate, becomes the XCNFCORE525 text with the exception's
     * message. A message not starting with "ORA" gets XCNFCORE520.
     */
    private void analyzeSql(DbiException exc) {
        String labelText;
        try {
            Stream stream = new Stream("");
            stream.parse(exc.getMessage(), 1, 1, 38);
            Symbol sym = stream.nextSymbol();
            if ("ORA".equals(sym.getValue())) {
                stream.nextSymbol();
                sym = stream.nextSymbol();
                if (sym.getType() != 4) {
                    throw unexpectedSymbol(sym);
                }
                // Integer.parseInt accepts leading zeros, so a value such as 00001 matches
                // UNIQUE_CONSTRAINT_VIOLATED.
                int err = Integer.parseInt(sym.getValue());
                String s;
                switch (err) {
                case CANNOT_INSERT_NULL:
                    s = insertNull();
                    break;
                case CANNOT_UPDATE_TO_NULL:
                    s = updateNull();
                    break;
                case UNIQUE_CONSTRAINT_VIOLATED:
                    s = uniqueConstraint(stream);
                    break;
                case INTEGRITY_CONSTRAINT_VIOLATED:
                    s = integrityConstraint(stream);
                    break;
                default:
                    s = MessageFormat.format(Messages.i18n("XCNFCORE515"), String.valueOf(err));
                }
                labelText = s;
            } else {
                labelText = Messages.i18n("XCNFCORE520");
            }
        } catch (Exception exception) {
            LOGGER.debug("", exception);
            labelText = MessageFormat.format(Messages.i18n("XCNFCORE525"), exception.getMessage());
        }
        myLabel = new JLabel();
        myLabel.setText(labelText);
    }

    /**
     * Reads the constraint from the rest of the message, fetches its columns and resolves them
     * against myViewModel. The wording depends on how many resolved: none gives XCNFCORE530
     * without a list, one gives XCNFCORE535 and several give XCNFCORE540, each with the listed
     * columns.
     */
    private String uniqueConstraint(Stream stream) {
        StringBuilder buf = new StringBuilder();
        addHead(buf);
        readConstraint(stream);
        seekConstraintColumns();
        AbstractColumnDesc[] resolvedConstraintColumns = resolveConstraintColumns(myViewModel);
        switch (resolvedConstraintColumns.length) {
        case 0:
            buf.append(Messages.i18n("XCNFCORE530"));
            break;
        case 1:
            buf.append(MessageFormat.format(Messages.i18n("XCNFCORE535"), addColumns(resolvedConstraintColumns)));
            break;
        default:
            buf.append(MessageFormat.format(Messages.i18n("XCNFCORE540"), addColumns(resolvedConstraintColumns)));
            break;
        }
        addTail(buf);
        return buf.toString();
    }

    /**
     * Skips symbols until one of type 12. If a type 38 symbol comes first, both fields stay null.
     * After type 12 it expects a name, a type 19 symbol and another name, giving the schema and
     * the constraint. Any other shape throws IllegalArgumentException, which analyzeSql turns into
     * its error text.
     */
    private void readConstraint(Stream stream) {
        constraintSchema = null;
        constraint = null;
        Symbol symbol = stream.nextSymbol();
        while (symbol.getType() != 12) {
            if (symbol.getType() == 38) {
                return;
            }
            symbol = stream.nextSymbol();
        }
        symbol = stream.nextSymbol();
        if (!Symbol.isNameOrKeyw(symbol.getType())) {
            throw unexpectedSymbol(symbol);
        }
        constraintSchema = symbol.getValue();
        symbol = stream.nextSymbol();
        if (symbol.getType() != 19) {
            throw unexpectedSymbol(symbol);
        }
        symbol = stream.nextSymbol();
        if (!Symbol.isNameOrKeyw(symbol.getType())) {
            throw unexpectedSymbol(symbol);
        }
        constraint = symbol.getValue();
    }

    private static IllegalArgumentException unexpectedSymbol(Symbol symbol) {
        return new IllegalArgumentException("unexpected item: " + symbol.getValue());
    }

    /**
     * Queries XDBA_CONSTRAINTS by owner and constraint name. Exactly one row supplies R_OWNER and
     * R_CONSTRAINT_NAME; zero or several rows leave both foreign fields null.
     */
    private void seekForeignConstraint() {
        SqlTools.toEqualsCondition("OWNER", SqlTools.toSQLString(constraintSchema));
        ViewModel model = ViewModelGenerator.generator(myViewModel.getViewContext()).viewName("XDBA_CONSTRAINTS")
                .andWhere(ownerColumnEquals(constraintSchema)).andWhere(constraintNameColumnEquals(constraint))
                .generateViewModel();
        if (model.getRowCount() == 1) {
            foreignConstraintSchema = ViewModels.getValueAt(model, 0, "R_OWNER", String.class);
            foreignConstraint = ViewModels.getValueAt(model, 0, "R_CONSTRAINT_NAME", String.class);
        } else {
            foreignConstraintSchema = null;
            foreignConstraint = null;
        }
    }

    private void seekConstraintColumns() {
        seekConstraintColumns(constraintSchema, constraint);
    }

    /**
     * Shares the arrays with seekConstraintColumns(), so afterwards they describe the referenced
     * constraint instead of the original one.
     */
    private void seekForeignConstraintColumns() {
        seekConstraintColumns(foreignConstraintSchema, foreignConstraint);
    }

    /**
     * Replaces both arrays with one entry per XDBA_CONS_COLUMNS row for the given owner and name,
     * in the model's row order. When no rows are found, both arrays have length zero.
     */
    private void seekConstraintColumns(String constraintOwner, String constraintName) {
        ViewModel model = ViewModelGenerator.generator(myViewModel.getViewContext()).viewName("XDBA_CONS_COLUMNS")
                .where(ownerColumnEquals(constraintOwner)).andWhere(constraintNameColumnEquals(constraintName))
                .generateViewModel();
        final int rows = model.getRowCount();
        constraintColumns = new String[rows];
        constraintTables = new String[rows];
        final int columnNameIndex = ViewModels.findColumn(model, "COLUMN_NAME");
        final int tableNameIndex = ViewModels.findColumn(model, "TABLE_NAME");
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            constraintColumns[rowIndex] = ViewModels.getValueAt(model, rowIndex, columnNameIndex, String.class);
            constraintTables[rowIndex] = ViewModels.getValueAt(model, rowIndex, tableNameIndex, String.class);
        }
    }

    /**
     * For each constraint column i, it takes the first access desc whose table equals
     * constraintTables[i]. It then takes the first column desc with that desc's table synonym and
     * the column's name. The result is all or nothing: a missing access desc or column gives an
     * empty array. Zero constraint columns also give a zero-length array.
     */
    private AbstractColumnDesc[] resolveConstraintColumns(ViewModel model) {
        AbstractColumnDesc[] constraintColumnDescs = new AbstractColumnDesc[constraintColumns.length];
        final ViewDesc viewDesc = model.getViewDesc();
        for (int i = 0; i < constraintColumnDescs.length; i++) {
            AccessDesc[] accessDescs = viewDesc.getAccesDescs();
            String constraintTable = constraintTables[i];
            Optional<AccessDesc> accessDesc = Arrays.stream(accessDescs)
                    .filter(element -> element.getDbTable().equals(constraintTable)).findFirst();
            if (accessDesc.isEmpty()) {
                return new AbstractColumnDesc[] {};
            }
            String tableSyn = accessDesc.get().getTableSyn();
            final int columns = model.getColumnCount();
            for (int k = 0; k < columns; k++) {
                AbstractColumnDesc columnDesc = model.getColumnDesc(k);
                // Column descs without a table synonym or database column cannot match a
                // constraint column, so they are skipped.
                if (columnDesc.getTableSyn() == null || columnDesc.dbColumn == null) {
                    continue;
                }
                if (columnDesc.getTableSyn().equals(tableSyn)
                        && columnDesc.dbColumn.equals(constraintColumns[i])) {
                    constraintColumnDescs[i] = columnDesc;
                    break;
                }
            }
        }
        return (Arrays.stream(constraintColumnDescs).anyMatch(Objects::isNull)) ? new AbstractColumnDesc[] {}
                : constraintColumnDescs;
    }

    /**
     * insertNull and updateNull build the same column list and differ only in the heading key.
     */
    private String insertNull() {
        StringBuilder buf = new StringBuilder();
        addHead(buf);
        buf.append(MessageFormat.format(Messages.i18n("XCNFCORE545"), addNullColumns()));
        addTail(buf);
        return buf.toString();
    }

    private String updateNull() {
        StringBuilder buf = new StringBuilder();
        addHead(buf);
        buf.append(MessageFormat.format(Messages.i18n("XCNFCORE550"), addNullColumns()));
        addTail(buf);
        return buf.toString();
    }

    /**
     * Lists each not-null column whose value in myRow is null, as "<br>", four spaces, "- " and
     * the name. A second pass fills columnNames with the same columns in the same order, sized by
     * the first pass's count. Example: A is not null with a null value, B is nullable with a null
     * value, and C is not null with a value. Only A is listed, and columnNames becomes {A}.
     */
    private StringBuilder addNullColumns() {
        StringBuilder buf = new StringBuilder();
        int count = 0;
        final int columns = myViewModel.getColumnCount();
        for (int k = 0; k < columns; k++) {
            AbstractColumnDesc columnDesc = myViewModel.getColumnDesc(k);
            if (!columnDesc.isNotNull()) {
                continue;
            }
            Object cellValue = myViewModel.getValueAt(myRow, k);
            if (cellValue == null) {
                addNewline(buf);
                addIndent(buf, INDENT);
                buf.append("- ");
                addColumnName(buf, columnDesc);
                count++;
            }
        }
        columnNames = new String[count];
        count = 0;
        for (int k = 0; k < columns; k++) {
            AbstractColumnDesc columnDesc = myViewModel.getColumnDesc(k);
            if (!columnDesc.isNotNull()) {
                continue;
            }
            Object cellValue = myViewModel.getValueAt(myRow, k);
            if (cellValue == null) {
                columnNames[count++] = columnDesc.getColumnName();
            }
        }
        return buf;
    }

    /**
     * Writes one line per desc in the same format as addNullColumns and records each name in
     * columnNames, in the same order.
     */
    private StringBuilder addColumns(AbstractColumnDesc[] columnDescs) {
        StringBuilder buf = new StringBuilder();
        columnNames = new String[columnDescs.length];
        for (int k = 0; k < columnDescs.length; k++) {
            addNewline(buf);
            addIndent(buf, INDENT);
            buf.append("- ");
            addColumnName(buf, columnDescs[k]);
            columnNames[k] = columnDescs[k].getColumnName();
        }
        return buf;
    }

    /**
     * A label equal to the name is shown once. Otherwise the label, passed through
     * Strings.trimHtmlTagsFrom, is followed by the name in parentheses.
     */
    private static void addColumnName(StringBuilder buf, AbstractColumnDesc columnDesc) {
        if (columnDesc.getColumnName().equals(columnDesc.getColumnLabel())) {
            buf.append(columnDesc.getColumnName());
        } else {
            buf.append(Strings.trimHtmlTagsFrom(columnDesc.getColumnLabel()));
            buf.append('(');
            buf.append(columnDesc.getColumnName());
            buf.append(')');
        }
    }

    /**
     * JLabel renders text beginning with "<html>" as HTML, which is why the helpers emit "<br>"
     * and "&nbsp;" instead of plain newlines and spaces.
     */
    private static void addHead(StringBuilder buf) {
        buf.append("<html>");
    }

    private static void addNewline(StringBuilder buf) {
        buf.append("<br>");
    }

    private static void addIndent(StringBuilder buf, int indent) {
        for (int i = 0; i < indent; i++) {
            buf.append("&nbsp;");
        }
    }

    private static void addTail(StringBuilder buf) {
        buf.append("</html>");
    }

    /**
     * Resets the column state used by doShow, reads the constraint and searches for referencing
     * views. When views are found, the text is XCNFCORE555 and the show button is requested;
     * otherwise the text is XCNFCORE560.
     */
    private String integrityConstraint(Stream stream) {
        columnNames = null;
        columnDescs = new AbstractColumnDesc[0];
        StringBuilder buf = new StringBuilder();
        addHead(buf);
        readConstraint(stream);
        initForeignConstraintViews();
        if (foreignConstraintViews != null) {
            buf.append(Messages.i18n("XCNFCORE555"));
            hasShowButton = true;
        } else {
            buf.append(Messages.i18n("XCNFCORE560"));
        }
        addTail(buf);
        return buf.toString();
    }

    /**
     * Only the first row of the constraint's columns is used. Its column and table are matched in
     * XConstraintView, and the VIEW_NAME of every matching row is collected. When no rows match,
     * foreignConstraintViews stays null.
     */
    private void initForeignConstraintViews() {
        foreignConstraintViews = null;

        ViewModel model = ViewModelGenerator.generator(myViewModel.getViewContext()).viewName("XDBA_CONS_COLUMNS")
                .where(ownerColumnEquals(constraintSchema)).andWhere(constraintNameColumnEquals(constraint))
                .generateViewModel();
        int columnNameIndex = ViewModels.findColumn(model, "COLUMN_NAME");
        String columnName = (String) model.getValueAt(0, columnNameIndex);
        int tableNameIndex = ViewModels.findColumn(model, "TABLE_NAME");
        String tableName = (String) model.getValueAt(0, tableNameIndex);

        model = ViewModelGenerator.generator(myViewModel.getViewContext()).viewName("XConstraintView")
                .andWhere("C.DB_COLUMN='" + columnName + "'").andWhere("T.DB_TABLE='" + tableName + "'")
                .generateViewModel();
        final int rows = model.getRowCount();
        if (rows > 0) {
            foreignConstraintViews = new String[rows];
            final int viewNameIndex = ViewModels.findColumn(model, "VIEW_NAME");
            for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
                foreignConstraintViews[rowIndex] = ViewModels.getValueAt(model, rowIndex, viewNameIndex, String.class);
            }
        }
    }

    /**
     * Both condition helpers turn the value into an SQL literal with SqlTools before building the
     * equality.
     */
    private static String ownerColumnEquals(String owner) {
        return SqlTools.toEqualsCondition("OWNER", SqlTools.toSQLString(owner));
    }

    private static String constraintNameColumnEquals(String constraint) {
        return SqlTools.toEqualsCondition("CONSTRAINT_NAME", SqlTools.toSQLString(constraint));
    }

    /**
     * "1=0" is returned when either side is unresolved, so the generated frame has no rows and
     * doShow moves on. Otherwise there is one equality term per foreign column, joined by a line
     * break and "AND".
     */
    private String makeForeignKeyWhere() {
        if (columnDescs.length == 0 || foreignColumnDescs.length == 0) {
            return "1=0";
        }
        return IntStream.range(0, foreignColumnDescs.length)
                .mapToObj(this::makeForeignColumnEqualsTerm)
                .collect(Collectors.joining("\nAND "));
    }

    /**
     * Compares foreignColumnDescs[index] with the store value of columnDescs[index], read from
     * myViewModel at myRow. This requires columnDescs to have an entry for every index of
     * foreignColumnDescs.
     */
    private String makeForeignColumnEqualsTerm(int index) {
        return ColumnDescs.columnSqlOf(foreignColumnDescs[index]) + "=" + columnDescs[index]
                .getStoreValueFor(myViewModel.getValueAt(myRow, columnDescs[index].columnIndex));
    }

}
