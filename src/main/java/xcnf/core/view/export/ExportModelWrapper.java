/*
 * Presents a ViewModel to the export code as a forward-moving row cursor: rewind puts the cursor
 * on row 0, next advances it, and each cell and style query reads the row the cursor is on.
 * getValueAt records the column it was asked for, and the color and alignment getters use that
 * recorded column, so a caller must fetch a cell's value before asking for that cell's colors or
 * alignment.
 */
package xcnf.core.view.export;

import java.awt.Color;

import xcnf.core.swing.Cancellable;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.model.ViewModel;

/**
 * Wrapper für den Export eines ViewModel
 *
 ************************************************************************************************/
public final class ExportModelWrapper extends AbstractExportModel {
        private final ViewModel myModel;
        private final int valDisplay;
        /**
         * Index of the row the cursor is on; valid rows run from 0 to getRowCount() - 1, and a
         * value equal to the row count marks the end.
         */
        private int current;
        /**
         * Column of the most recent getValueAt call, shared with getForeGround, getBackGround and
         * getAlignment.
         */
        private int myColumn;

        public ExportModelWrapper(final ViewModel model, final int valDisplay) {
                myModel = model;
                this.valDisplay = valDisplay;
        }

        public ExportModelWrapper(final ViewModel model) {
                // Uses 1 as the value getValDisplay returns for every column.
                this(model, 1);
        }

        @Override
        public int getColumnCount() {
                return myModel.getColumnCount();
        }

        @Override
        public int getRowCount() {
                return myModel.getRowCount();
        }

        @Override
        public int findColumn(final String columnName) {
                return myModel.findColumn(columnName);
        }

        @Override
        public String getColumnHeader(final int column) {
                return myModel.getColumnDesc(column).getColumnName();
        }

        @Override
        public AbstractColumnDesc getColumnDesc(final int column) {
                return myModel.getColumnDesc(column);
        }

        @Override
        public void rewind(@SuppressWarnings("unused") final Cancellable cancellable) {
                current = 0;
        }

        @Override
        public boolean hasMore() {
                return current < myModel.getRowCount();
        }

        @Override
        public boolean next() {
                // The guard stops current at getRowCount(), so further calls at the end leave it
                // there and keep returning false.
                if (hasMore())
                        current++;
                // Returns true while the cursor is on a row, including the last one,
                // and hasMore turns false once the cursor passes the last row.
                return current < myModel.getRowCount();
        }

        @Override
        public Object getValueAt(final int column) {
                myColumn = column;
                return myModel.getValueAt(current, column);
        }

        @Override
        public Color getForeGround() {
                // Falls back to black when the model supplies no foreground color for this cell.
                return myModel.getForegroundColor(current, myColumn).orElse(Color.BLACK);
        }

        @Override
        public Color getBackGround() {
                return myModel.getTableColor(current, myColumn);
        }

        @Override
        public int getAlignment() {
                return ColumnDescs.getUsrAlign(myModel.getAlignment(myColumn));
        }

        @Override
        public String getDataFormat() {
                return null;
        }

        @Override
        public Object getOriginalValue(final int column) {
                return myModel.getValueAt(current, column);
        }

        @Override
        public int getValDisplay(@SuppressWarnings("unused") final int column) {
                // The same value for all columns, as set in the constructor.
                return valDisplay;
        }
}
