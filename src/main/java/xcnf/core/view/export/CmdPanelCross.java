/*
 * Adds a Details action to a cross-table panel that opens a new view of the source rows behind the
 * selected cells. The package-private setters supply the source model, the label and header
 * layout, the keys and the additional columns before doDetails runs. doDetails maps each selected
 * row to a row section and the selected column to a column section. It then gathers the key values
 * shown in the row's label cells and the column's header and keeps every source row whose key
 * columns match any selected row. Finally it opens a frame on a copy of those rows.
 */
package xcnf.core.view.export;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTable;

import xcnf.core.swing.XJButton;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelHelper;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;

public final class CmdPanelCross extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The model the cross table was built from; detail rows are copied from it, and key indices at
	 * or above its column count address addColumns.
	 */
	private ViewModel srcModel;
	private int[][] headerKeys;		// [section][key] Schlüsselspaltenindex
	private LabelDesc[] labelDescs;     // Kopfspaltenbeschreibung
	private int[] labelFuncs;		// [label] Funktion
	private int[][] labelMapIndices;	// [section][group] labelDescs index
	private int[][] labelKeys;			// [section][key] Schlüsselspaltenindex
	private int[][] vIndices;			// [section][index] Hauptspaltenbeschreibung Index
	private int[][] dstLabelKeys;	// [section][key] Schlüsselspaltenindex
	private AdditionalColumn[] addColumns;
	/**
	 * The row count of each label section, with sections stacked top to bottom; getRowSection adds
	 * them up.
	 */
	private int[] labelSizes;
	private ViewModel[] headers;

	@ConfigurableConstructor
	public CmdPanelCross(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	@Override
	public void init() {
		JPanel buttonPanel = new JPanel();
		AbstractAction act = new AbstractAction("Details") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent evt) {
				doDetails();
			}
		};
		this.getViewPanel().getActionHandler().add(act, 64);
		buttonPanel.add(new XJButton(act));
		this.add(buttonPanel, BorderLayout.CENTER);
	}

	void setSrcModel(ViewModel srcModel) {
		this.srcModel = srcModel;
	}

	/**
	 * Each setter clones only the outer array, so inner arrays stay shared with the caller;
	 * doDetails assumes all setters have run.
	 */
	void setColumns(LabelDesc[] lDesc, int[] lFunc,
			int[][] lMapIndex, int[][] vIndex) {
		this.labelDescs = lDesc.clone();
		this.labelFuncs = lFunc.clone();
		this.labelMapIndices = lMapIndex.clone();
		this.vIndices = vIndex.clone();
	}

	void setKeys(int[][] headerKey, int[][] labelKey) {
		this.headerKeys = headerKey.clone();
		this.labelKeys = labelKey.clone();
	}

	void setLabelSizes(int[] labelSize) {
		this.labelSizes = labelSize.clone();
	}

	void setColModel(ViewModel[] headers) {
		this.headers = headers.clone();
	}

	void setAddColumns(AdditionalColumn[] addColumn) {
		this.addColumns = addColumn.clone();
	}

	/**
	 * For each label key of each row section, finds the label column that shows that source
	 * column: the labelDescs index from the section's labelMapIndices whose column index equals
	 * the key, or -1 if none does.
	 */
	private void createDstLabelKeys() {

		this.dstLabelKeys = new int[labelKeys.length][];

		for (int n = 0; n < labelKeys.length; n++) {
			dstLabelKeys[n] = new int[labelKeys[n].length];
			for (int k = 0; k < labelKeys[n].length; k++) {
				dstLabelKeys[n][k] = -1;
				for (int i = 0; i < labelMapIndices[n].length; i++) {
					int columnIndex = labelDescs[labelMapIndices[n][i]]
							.getColumnIndex();
					if (labelKeys[n][k] == columnIndex) {
						dstLabelKeys[n][k] = labelMapIndices[n][i];
						break;
					}
				}
			}
		}
	}

	final void doDetails() {

		// Built once on first use, so setColumns and setKeys must run before the first click;
		// later setter calls do not rebuild it.
		if (dstLabelKeys == null) {
			createDstLabelKeys();
		}

		int[] rows = ViewPanels.selectedModelRowsOf(this.getViewPanel());
		// Rows outside every label section (-1) and rows of a section without label keys are
		// dropped because they cannot be matched.
		rows = IntStream.of(rows)
				.filter(row -> {
					int rowSection = getRowSection(row);
					return rowSection >= 0 && labelKeys[rowSection].length != 0;
				})
				.toArray();
		// After filtering, rowSections[i] is the section of rows[i].
		int[] rowSections = IntStream.of(rows)
				.map(this::getRowSection)
				.toArray();

		if (rowSections.length == 0) {
			return;
		}

		Optional<JTable> jTable = getViewPanel().getOptionalJTable();
		if (!jTable.isPresent()) {
			return;
		}
		// With no selected column, the first column is used and is also selected in the table.
		int column = jTable.map(JTable::getSelectedColumn).orElse(-1);
		if (column < 0) {
			column = 0;
			jTable.get().setColumnSelectionInterval(0, 0);
		}

		// The section and header lookups work on model column indices, so the view index is
		// converted in case columns were moved.
		column = getViewPanel().getOptionalJTable().get().convertColumnIndexToModel(column);
		int colSection = getColSection(column);
		// A value column whose section has no header keys has nothing to match on, so no details
		// open.
		if (colSection >= 0 && headerKeys[colSection].length == 0) {
			return;
		}
		int headerColumn = getHeaderColumn(colSection, column);
		if (colSection == -1 && labelFuncs[column] == 0) {
			int columnCount = srcModel.getColumnCount();
			if (headerColumn >= columnCount) {
				return;
			}
		}

		int[] selected = getSourceRowsForDetailview(rows, rowSections, colSection, column, headerColumn);

		ViewModel dstModel = srcModel.copy(selected, false);
		dstModel.removeColumns(addColumns.length);

		ViewFrame viewFrame = makeFrame(dstModel);
		viewFrame.setVisible(true);
	}

	private int[] getSourceRowsForDetailview(
			int[] rows,
			int[] rowSections, final int colSection, final int column, final int headerColumn) {
		// line is true for a label column; then only label keys are compared, otherwise label keys
		// followed by the column's header keys.
		boolean line = (column < labelDescs.length);
		// Keeps a source row when it matches any selected cross-table row; keys and values are
		// rebuilt for each pair, so the cost grows with source rows times selected rows.
		return IntStream.range(0, this.srcModel.getRowCount())
				.filter(rowIndex -> IntStream.range(0, rows.length).anyMatch(i -> {
					int[] keyColumns = getKeyColumns(rowSections[i], colSection, column);
					Object[] values = getValues(rows[i], line, rowSections[i], colSection, headerColumn);
					return matches(srcModel, rowIndex, keyColumns, values);
				}))
				.toArray();
	}

	private boolean matches(ViewModel srcModel, int srcRow, int[] srcColumn, Object[] value) {
		int columnCount = srcModel.getColumnCount();
		for (int k = 0; k < srcColumn.length; k++) {
			// Key indices past the source columns are computed by an additional column (with 10
			// columns, key 11 uses addColumns[1]) and have no description, so they are compared
			// with equals.
			Object srcValue = (srcColumn[k] < columnCount) ? srcModel.getValueAt(srcRow, srcColumn[k])
					: addColumns[srcColumn[k] - columnCount].makeValue(srcModel, srcRow);
			AbstractColumnDesc columnDesc = (srcColumn[k] < columnCount) ? srcModel.getColumnDesc(srcColumn[k])
					: null;
			if (!contentMatches(columnDesc, srcValue, value[k])) {
				return false;
			}
		}
		return true;
	}

	private static boolean contentMatches(AbstractColumnDesc columnDesc, Object content, Object otherContent) {
		// Multiple-choice values are bit sets that match when they share a bit: 5 and 4 match (5 &
		// 4 = 4), while 5 and 2 do not; null matches only null.
		if (!(columnDesc instanceof ColumnDescMultipleChoice) && !(columnDesc instanceof ColumnDescMultipleChoiceLong)) {
			return Objects.equals(content, otherContent);
		}
		if (content == null) {
			return otherContent == null;
		} else if (otherContent == null) {
			return false;
		}
		long value1 = ((Number) content).longValue();
		long value2 = ((Number) otherContent).longValue();
		return (value1 & value2) != 0L;
	}

	// Erzeuge das Ergebnisfenster

	private ViewFrame makeFrame(ViewModel dstModel) {

		ViewFrameGenerator vfg = ViewFrameGenerator.generator(getViewContext());
		// The frame's view is restricted by a where clause built from dstModel itself.
		String viewWhere = ViewModelHelper.makeSelfWhereClause(dstModel);
		dstModel.getViewDesc().setUsrWhere(viewWhere);
		vfg.setViewModel(dstModel);

		return vfg.generateViewFrame();
	}

	/**
	 * Returns the header row of a column: each value column of a section is a block of its hidden
	 * "$" column followed by one column per header row, so each section spans (header rows + 1)
	 * times its value columns.
	 */
	private int getHeaderColumn(int section, int column) {
		if (column < labelDescs.length) {
			return -1;
		}
		// Example: 3 label columns, column 7, section 0 with 2 header rows gives 3, reduced modulo
		// 3 to header row 0.
		int headerColumn = column - labelDescs.length - 1;
		// Skips the earlier sections; for example, section 0 with 2 header rows and 2 value
		// columns spans (2 + 1) * 2 = 6 columns.
		for (int i = 0; i < section; i++) {
			headerColumn -= (headers[i].getRowCount() + 1) * vIndices[i].length;
		}
		int size = headers[section].getRowCount() + 1;
		// Reduces to the position within one value column's block, which is then used as the
		// header model row for "$row" and "$key".
		while (headerColumn >= size) {
			headerColumn -= size;
		}
		return headerColumn;
	}

	private int getRowSection(int row) {
		// Sections are stacked vertically: with labelSizes {4, 3}, value index 5 falls in section
		// 1 and value index 7 gives -1.
		int valueIndex = this.getViewPanel().getViewModel().getValueIndex(row);
		int rowBase = 0;
		for (int i = 0; i < labelSizes.length; i++) {
			if (valueIndex < rowBase + labelSizes[i]) {
				return i;
			}
			rowBase += labelSizes[i];
		}
		return -1;
	}

	private int getColSection(int column) {
		if (column < labelDescs.length) {
			return -1;
		}
		int currentColumn = column - labelDescs.length;
		int colBase = 0;
		for (int i = 0; i < headers.length; i++) {
			// With 3 label columns and section 0 spanning 6 columns, columns 3 to 8 belong to
			// section 0 and column 9 starts section 1; past the last section the result is -1.
			if (currentColumn < colBase + (headers[i].getRowCount() + 1) * vIndices[i].length) {
				return i;
			}
			colBase += (headers[i].getRowCount() + 1) * vIndices[i].length;
		}
		return -1;
	}

	private int[] getKeyColumns(final int rowSection, final int colSection, final int column) {
		if (column < labelDescs.length) {
			return labelKeys[rowSection];
		}
		// Label keys come first and header keys follow, the same order in which getValues fills
		// its values.
		return Stream.of(this.labelKeys[rowSection], this.headerKeys[colSection])
				.flatMapToInt(Arrays::stream).toArray();
	}

	private Object[] getValues(int row, boolean line, final int rowSection, final int colSection, int headerColumn) {
		Object[] result = line ? new Object[this.dstLabelKeys[rowSection].length]
				: new Object[this.dstLabelKeys[rowSection].length + this.headerKeys[colSection].length];
		return getValues(result, row, line, rowSection, colSection, headerColumn);
	}

	private Object[] getValues(Object[] result, int row, boolean line, final int rowSection, final int colSection, int headerColumn) {
		ViewModel model = this.getViewPanel().getViewModel();
		for (int k = 0; k < this.dstLabelKeys[rowSection].length; k++) {
			// Label key values are read from the selected cross-table row's label cells through
			// dstLabelKeys, not from the source model.
			result[k] = model.getValueAt(row, this.dstLabelKeys[rowSection][k]);
		}
		if (!line) {
			for (int k = 0; k < this.headerKeys[colSection].length; k++) {
				result[this.dstLabelKeys[rowSection].length + k] = getHeaderValue(this.srcModel, k, this.headerKeys[colSection][k], colSection, headerColumn);
			}
		}
		return result;
	}

	private Object getHeaderValue(ViewModel src, int pos, int hKey, final int colSection, int headerColumn) {
		// The header model records, for each header row, the source row it came from; that row
		// supplies the header key value.
		int row = getHeaderSrcRow(colSection, headerColumn);

		int columnCount = src.getColumnCount();

		if (hKey >= columnCount) {
			return addColumns[hKey - columnCount].makeValue(src, row);
		}

		String key = getHeaderKey(colSection, headerColumn);
		AbstractColumnDesc keyColumnDesc = src.getColumnDesc(hKey);
		// For multiple-choice keys, the value is loaded from the pos-th element of the header's
		// "$key" string instead of the source row, and contentMatches then tests it bitwise.
		if (keyColumnDesc instanceof ColumnDescMultipleChoice || keyColumnDesc instanceof ColumnDescMultipleChoiceLong) {
			String keyElement = CrossTable.getKeyElement(key, pos);
			return keyColumnDesc.loadInitialValue(keyElement);
		}

		return src.getValue(row, hKey);
	}

	private int getHeaderSrcRow(final int colSection, int headerColumn) {
		ViewModel header = this.headers[colSection];
		// headerColumn serves as the row index in the header model.
		return ViewModels.getValueAt(header, headerColumn, "$row", Integer.class);
	}

	private String getHeaderKey(final int colSection, int headerColumn) {
		ViewModel header = this.headers[colSection];
		return ViewModels.getValueAt(header, headerColumn, "$key", String.class);
	}
}
