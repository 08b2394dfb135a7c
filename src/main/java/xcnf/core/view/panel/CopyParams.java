/*
 * Copies one table row into a new row of a view model, driven by the descriptor's DUP_COLUMNS
 * string. The constructor parses that string once into per-column copy flags and two name lists.
 * insertCopy then asks the user for the listed columns through an input dialog, inserts a row,
 * writes the answers and copies every flagged column from the source row. The flags are sized to
 * the model's column count at construction, so the model's columns must stay the same afterwards.
 */
package xcnf.core.view.panel;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.swing.dialog.InputDialog;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.model.ViewModel;

/**
 * <p>
 * Hilfsklasse zur Initialisierung der Kopie.<br/>
 * DUP_COLUMNS werden als durch Blanks getrennte Spaltennamen uebergeben.<br/>
 * Die genannten Spalten werden nicht kopiert; nach ":" folgende Spalten
 * werden beim Kopieren abgefragt.<br/>
 * Nach "$p" werden nur noch die danach genannten Spalten kopiert.
 * </p>
 */
public final class CopyParams
{
    private final JComponent parent;

    private final ViewModel viewModel;

    /**
     * Columns named before ":"; they are excluded from copying and only collected here.
     */
    private final List<String> generatedColumns = new ArrayList<String>();

    /**
     * Columns named after ":"; insertCopy asks the user for these.
     */
    private final List<String> askColumns = new ArrayList<String>();

    /**
     * One flag per model column, all true at first, so with no DUP_COLUMNS every column is copied.
     */
    private final boolean[] copyFlags;

    /**
     * Filled by askForValues; stays empty until a dialog has run, so insertCopy writes no extra
     * values when no columns are asked.
     */
    private int[] askIndex = new int[0];

    private Object[] askValues = new Object[0];

    CopyParams(final JComponent thePrentComponent,
        final ViewDesc viewDesc, final ViewModel theModel)
    {
        this.parent = thePrentComponent;
        this.viewModel = theModel;
        this.copyFlags = new boolean[theModel
            .getColumnCount()];
        Arrays.fill(this.copyFlags,
            /* fillVal= */true);
        initGeneratedColumnsAskColumnsAndCopyFlags(viewDesc
            .getDupColumns());
    }

    /**
     * Initialisiert die Werte.
     *
     * @param theDupColumnsFromViewDesc
     *            DUP_COLUMNS aus ViewDesc uebergeben.
     */

    private void initGeneratedColumnsAskColumnsAndCopyFlags(
        final String theDupColumnsFromViewDesc)
    {

        // Null DUP_COLUMNS leaves all flags true and both lists empty, so the whole row is copied
        // without a dialog.
        if (theDupColumnsFromViewDesc == null) // kein Copy
        {
            return; // alles ist initialisiert
        }
        List<String> l = this.generatedColumns;
        boolean positive = false;
        final StringTokenizer tk =
            new StringTokenizer(
                theDupColumnsFromViewDesc);
        // Tokens are split on whitespace; each column name clears its flag (or sets it after "$p")
        // and goes into the current list. Example: "ID : NAME" puts ID in generatedColumns and
        // NAME in askColumns, both uncopied, while "$p A B" copies only A and B.
        while (tk.hasMoreTokens())
        {
            final String token = tk.nextToken();
            if (":".equals(token))
            {
                // A ":" coming after "$p" turns later names back into exclusions.
                l = this.askColumns;
                positive = false;
            }
            else if ("$p".equals(token))
            {
                // From here on only the columns named afterwards are copied; flags cleared by
                // earlier names are wiped along with the rest.
                positive = true;
                Arrays.fill(this.copyFlags,
                    /* fillVal= */false);
            }
            else
            {
                final int idx =
                    this.viewModel
                        .findColumn(token);
                if (idx == -1)
                {
                    // An unknown name is reported but still added to the current list.
                    Global
                        .err(this.viewModel
                            .getViewContext(),
                            "invalid column " + token,
                            new Exception());
                }
                else
                {
                    this.copyFlags[idx] =
                        positive;
                }
                l.add(token);
            }
        }
    }

    /**
     * F&uuml;ge eine Kopie der Zeile an den Bestand an.
     *
     * @param fromRow
     *            the source row.
     * @return -1, if insert is cancelled. Else returns result row.
     */

    public int insertCopy(final int fromRow)
    {

        // A cancelled dialog returns before insertRow, so no row is added.
        if (askForValues(fromRow))
        {
            return -1; // abort
        }
        final int dstRow = this.viewModel.insertRow();

        // Dialog answers are written first; asked columns are normally flagged false by the
        // parser, so the copy loop below leaves these values in place.
        for (int i = 0; i < this.askIndex.length; ++i)
        {
            this.viewModel.setValueAt(
                this.askValues[i],
                dstRow, this.askIndex[i]);
        }
        /*
         * Kopiere die Spaltenwerte ...
         */
        final int columns =
            this.viewModel.getColumnCount();
        for (int k = 0; k < columns; ++k)
        {
            if (this.copyFlags[k])
            {
                final Object val =
                    this.viewModel.getValueAt(
                        fromRow, k);
                this.viewModel.setValueAt(val,
                    dstRow, k);
            }
        }

        return dstRow;

    }

    /**
     * Frage Spaltenwerte ab.
     *
     * @return true, falls abgebrochen wurde.
     */

    private boolean askForValues(final int fromRow)
    {

        if (this.askColumns.isEmpty())
        {
            return false; // ok, nichts abzufragen
        }
        // Each call rebuilds the arrays, so askIndex and askValues line up with askColumns for the
        // writes that follow in insertCopy.
        final int size = this.askColumns.size();
        this.askValues = new Object[size];
        final Object[] askLabel = new Object[size];
        final int[] askTypes = new int[size];
        this.askIndex = new int[size];
        /*
         * Hole Labels, Indizes und Typen der abzufragenden Spalten
         */
        for (int i = 0; i < size; ++i)
        {
            final String columnName =
                this.askColumns.get(i);
            this.askIndex[i] =
                this.viewModel
                    .findColumn(columnName);
            final Object val =
                this.viewModel.getValueAt(fromRow,
                    this.askIndex[i]);
            askLabel[i] =
                this.viewModel
                    .getColumnDesc(
                        this.askIndex[i])
                    .getColumnLabel();
            // The source value only chooses the input type code: 1 for String, 2 for Integer, 3
            // for Long, 0 for anything else, including null.
            if (val instanceof String)
            {
                askTypes[i] = 1;
            }
            else if (val instanceof Integer)
            {
                askTypes[i] = 2;
            }
            else if (val instanceof Long)
            {
                askTypes[i] = 3;
            }
            else
            {
                askTypes[i] = 0;
            }
        }
        final Frame parentFrame =
            Utilities
                .getParentFrame(this.parent);
        // The dialog's result replaces askValues, and an empty array is read as cancel.
        this.askValues =
            InputDialog.open(parentFrame,
                Labels.insertCopyLabel(),
                askLabel, askTypes,
                this.askValues);

        return this.askValues.length == 0;
        // true, if abort!

    }
}
