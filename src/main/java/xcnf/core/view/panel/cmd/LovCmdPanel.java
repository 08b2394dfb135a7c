/*
 * Lets the user pick rows in a list-of-values view (the panel's own view model, called the slave)
 * and copies mapped column values into one row of another table model (the master, `dataModel`).
 * `parseParams` only stores the raw spec. `setEditingTable` records the target table, model and
 * row, then `setEditing` builds the source/destination column mapping once and preselects the
 * slave rows matching the master row's current key values. OK calls `doUpdate`, which copies one
 * row's values or, for several selected rows, writes combined list strings. The mapping arrays and
 * key map are built on first use and then reused for every later edit.
 */
package xcnf.core.view.panel.cmd;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Loggers;
import xcnf.core.view.ColumnMapper;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.AbstractColumnDescDecimal;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.value.generator.ValueGenerator;
import xcnf.core.view.column.value.generator.ValueGeneratorFactory;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.ExtendedTableModel;

/**
 * CmdPanel für Detailansicht einer LOV.
 * 
 */
@Internal
public final class LovCmdPanel extends AbstractOkCancelCmdPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(LovCmdPanel.class);

	/**
	 * Row of the destination's base model, used for writes through `getBaseModel()`; stays -1
	 * unless the master is a `ViewModel`.
	 */
	private int                       myDstBaseRow = -1;
	private JTable                    editingTable;
	private int                       rowIndex     = -1;
	private DataModel                 dataModel;
	private boolean                   modAllowed;
	private String                    myParams;
	private String[]                  myDefaults;
	/**
	 * `myDstIndex`, `mySrcIndex` and `myDefaults` are parallel arrays from `ColumnMapper`: entry i
	 * maps slave column `mySrcIndex[i]` to master column `myDstIndex[i]`, and -1 marks an unmapped
	 * side.
	 */
	private int[]                     myDstIndex;
	private int[]                     mySrcIndex;
	/**
	 * Parallel to `myKeyIndex`: `myKeyMap[j]` is the master column compared against slave key
	 * column `myKeyIndex[j]`.
	 */
	private int[]                     myKeyMap;
	private int[]                     myKeyIndex;
	private boolean                   nullable;
	private String                    myUpdaterSpec;
	private ValueGenerator            myUpdater;
	private ValueGenerator            myStarter;
	private boolean                   mySelectFlag;
	private String                    mySelectParams;

	@ConfigurableConstructor
	public LovCmdPanel(@ConfigurableParameter(
		type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel)
	{
		super(viewPanel);
	}

	/**
	 * Setzt den Wert-ok-Button-Action enabled.
	 * 
	 * @param enabled
	 *            role ok enabled
	 */
	public final void setOkButtonActionEnabled(final boolean enabled) {
		okButton.setEnabled(enabled);
	}

	// Parameter analysieren

	/**
	 * Parst <code>params</code>.
	 * 
	 * @param params
	 *            die zu parsenden parameter
	 */
	@Override
	public final void parseParams(final String params) {
		myParams = params;
	}

	/**
	 * Skips flag tokens and bracketed groups and returns the first column token. `$a` is returned
	 * as is, `$x` sets `modAllowed`, `$e`, `$r`, `$m` and `$n` are consumed, and any other `$`
	 * letter throws. A "[" or "[s" token skips everything up to "]". Example: "$x [ a b ] COL1
	 * ..." sets `modAllowed` and returns "COL1". If the tokens run out, `nextToken` throws
	 * `NoSuchElementException`.
	 */
	private String parse(final StringTokenizer t) {
		String token = t.nextToken();
		while (true) {
			while (token.charAt(0) == '$') {
				switch (token.charAt(1)) {
					case 'a': // $a Wert ist parameter
						return token;
					case 'e':
					case 'r': // $e und $r leere parameter
						break;
					case 'm': // $m Wert ist Eingabezeichenkette
					case 'n':
						logger.warn("Unsed parameter token {}", token.charAt(1));
						break;
					case 'x': // $x modifikationen erlaubt
						modAllowed = true;
						break;
					default:
						throw new IllegalArgumentException("can't parse " + myParams);
				}
				token = t.nextToken();
			}
			if (!"[".equals(token) && !"[s".equals(token)) {
				return token;
			}
			while (!"]".equals(token)) {
				token = t.nextToken();
			}
			token = t.nextToken();
		}
	}

	// Anzeige

	/**
	 * Setzt editing table.
	 * 
	 * @param value
	 *            die table
	 * @param dataModel
	 *            table DataModel
	 * @param rowIdx
	 *            table row index
	 */
	public final void setEnvironment(final JTable value, final DataModel dataModel, final int rowIdx) {
		editingTable = value;
		this.dataModel = dataModel;
		rowIndex = rowIdx;
	}

	/**
	 * Setzt editing table.
	 * 
	 * @param table
	 *            die table
	 * @param model
	 *            table DataModel
	 * @param row
	 *            table row index
	 * @param col
	 *            table col index
	 */
	public final void setEditingTable(final JTable table, final DataModel model, final int row, final int col) {
		// The environment must be stored first, because `setEditing` reads `dataModel` and
		// `rowIndex`.
		setEnvironment(table, model, row);
		if (model instanceof ViewModel) {
			myDstBaseRow = ((ViewModel) model).getBaseRow(row);
		}
		setEditing();
		// The starter runs after the preselection, and its failures are logged without stopping
		// the edit.
		if (myStarter != null && model instanceof ViewModel) {
			try {
				myStarter.makeValue((ViewModel) model, row, col, null);
			} catch (Exception ex) {
				Loggers.logIgnoredThrowable(logger, ex);
			}
		}
	}

	/**
	 * Returns the row.
	 * 
	 * @return row
	 */
	public int getRow() {
		return rowIndex;
	}

	/**
	 * Returns the dataModel.
	 * 
	 * @return dataModel
	 */
	public DataModel getDataModel() {
		return dataModel;
	}

	/**
	 * Returns the editingTable.
	 * 
	 * @return editingTable
	 */
	public JTable getEditingTable() {
		return editingTable;
	}

	/**
	 * Setzt updater.
	 * 
	 * @param updaterSpec
	 *            die beschreibung des updaters.
	 *            
	 */
	public final void setUpdater(final String updaterSpec) {
		// Clearing the cached generator makes `updateModel` rebuild it from the new spec on its
		// next run.
		if (!Objects.equals(updaterSpec, myUpdaterSpec)) {
			myUpdaterSpec = updaterSpec;
			myUpdater = null;
		}
	}

	/**
	 * Setzt starter.
	 * 
	 * @param starterSpec
	 *            die beschreibung des starters.
	 */
	public final void setStarter(final String starterSpec) {
		// Only the first successful call takes effect; after a failure `myStarter` stays null, so
		// a later call tries again.
		if (myStarter != null) {
			return;
		}
		try {
			myStarter = ViewContexts.newInstanceOf(getViewContext(), starterSpec, ValueGeneratorFactory.class)
				.newGenerator(getViewContext(), null);
		} catch (
			ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
			Global.err(getViewContext(), "can't make starter: " + starterSpec, exc);
		}
	}

	// ViewPanel

	private void setEditing() {
		if (getViewPanel() == null) {
			doCancel();
			return;
		}
		// The mapping is built only once, on the first edit.
		if (mySrcIndex == null) {
			ExtendedTableModel slaveModel = getViewPanel().getViewModel();
			ExtendedTableModel masterModel = dataModel;

			// Only the text after the last '}' holds the column list; with no '}', `lastIndexOf`
			// gives -1 and the whole string is used. Example: "{x} $x COL" gives " $x COL".
			String p = myParams.substring(myParams.lastIndexOf('}') + 1);
			StringTokenizer srcTokeninzer = new StringTokenizer(p);
			String token = parse(srcTokeninzer);
			// The first column token and the rest of the tokenizer go to `ColumnMapper`, which
			// reads the remaining tokens itself.
			ColumnMapper.ColumnMap colmap = ColumnMapper.map(slaveModel, masterModel, srcTokeninzer, token, mySelectFlag);
			mySrcIndex = colmap.getSrcIndex();
			myDefaults = colmap.getDefaults();
			myDstIndex = colmap.getDstIndex();
			mySelectParams = colmap.getSelectParams();
		}
		setCurrentSelection();
	}

	/**
	 * Setzt current selection.
	 */
	private void setCurrentSelection() {
		ViewModel slave = getViewPanel().getViewModel();
		int[] keyIndex = slave.getKeyIndizes();
		// Without key columns nothing can be matched, so the view is simply started.
		if (keyIndex == null) {
			getViewPanel().start();
			return;
		}
		if (myKeyMap == null) {
			makeKeyMap(keyIndex);
		}
		DataModel master = dataModel;

		// A single numeric slave key mapped to a string master column holds a value list such as
		// "(1,2)", so it is matched by list membership rather than by equality.
		if (myKeyMap.length == 1
			&& slave.getColumnDesc(myKeyIndex[0]) instanceof AbstractColumnDescDecimal
			&& master.getEditDesc(myKeyMap[0]) instanceof ColumnDescString)
		{
			setMultipleSelection(slave, myKeyIndex[0], master, myKeyMap[0]);
		} else {
			setCurrentSelection(master, slave);
		}
	}

	/**
	 * Selects the first slave row whose key values equal the master row's mapped values. Keys
	 * mapped to -1 are not compared. If nothing matches, the view is started instead.
	 */
	private void setCurrentSelection(final DataModel master, final ViewModel slave) {
		int rows = slave.getRowCount();
		for (int i = 0; i < rows; i++) {
			boolean found = true;
			for (int j = 0; j < myKeyIndex.length; j++) {
				if (myKeyMap[j] != -1) {
					if (rowIndex == -1) {
						logger.warn("rowIndex should not be -1");
					} else {
						Object value1 = master.getValueAt(rowIndex, myKeyMap[j]);
						// A master value starting with "(" is a list written by a multiple update,
						// so selection switches to list matching.
						if (value1 instanceof String && ((String) value1).startsWith("(")) {
							setMultipleSelection(slave, myKeyIndex[0], master, myKeyMap[0]);
							return;
						}
						Object value2 = slave.getValueAt(i, myKeyIndex[j]);
						found = Objects.equals(value1, value2);
					}
				}
				if (!found) {
					break;
				}
			}
			if (found) {
				ViewPanel vp = slave.getViewPanel();
				if (vp != null) {
					final int row = i;
					ViewPanels.selectModelRowOf(vp, row, true);
				}
				return;

			}
		}
		getViewPanel().start();
	}

	private void setMultipleSelection(
		final ViewModel slave,
		final int slaveIdx,
		final DataModel master,
		final int masterIdx) {
		// Each slave row whose key text is in the master's list is added to the selection. The
		// view scrolls to the first such row; if none matches, the view is started.
		String[] masters = getMasterValues((String) master.getValueAt(rowIndex, masterIdx));
		ViewPanel vp = slave.getViewPanel();
		JTable table = vp.getOptionalJTable().orElseThrow();
		table.clearSelection();
		int firstSelection = -1;
		int rows = slave.getRowCount();
		for (int i = 0; i < rows; i++) {
			String current = slave.getValueAt(i, slaveIdx).toString();
			if (Stream.of(masters).anyMatch(s -> Objects.equals(s, current))) {
				JTables.addModelRowSelectionOn(table, i);
				if (firstSelection == -1) {
					firstSelection = i;
				}
			}
		}
		if (firstSelection != -1) {
			table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(firstSelection), 0, true));
		} else {
			getViewPanel().start();
		}
	}

	/**
	 * Zerlegt eine Werteliste wie "(1, 2, 3)" in ihre Einzelwerte.
	 * 
	 * @param master
	 *            the master
	 * @return the master values
	 */
	private static String[] getMasterValues(final String master) {
		// A null value yields an empty array, so no row is selected.
		if (master == null) {
			return new String[0];
		}
		// Example: "(1, 2, 3)" becomes "1  2  3" and then splits into ["1", "2", "3"], because
		// empty pieces are dropped.
		String replaced = master.replace('(', ' ').replace(')', ' ').replace(',', ' ').trim();
		return Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(replaced).toArray(
			(String[]::new));
	}

	/**
	 * Maps each slave key column to the master column it is copied to. Example: keys {0}, src
	 * {2,0}, dst {5,7} give `myKeyMap` {7}. If any key is unmapped, the fallback uses every fully
	 * mapped pair as the key: with keys {4}, this gives `myKeyIndex` {2,0} and `myKeyMap` {5,7}.
	 */
	private void makeKeyMap(final int[] keyIndex) {
		myKeyIndex = keyIndex.clone();
		myKeyMap = new int[keyIndex.length];
		Arrays.fill(myKeyMap, -1);
		for (int i = 0; i < myKeyMap.length; i++) {
			for (int j = 0; j < mySrcIndex.length; j++) {
				if (mySrcIndex[j] == keyIndex[i]) {
					myKeyMap[i] = myDstIndex[j];
					break;
				}
			}
		}
		if (IntStream.of(myKeyMap).noneMatch(i -> i == -1)) {
			return;
		}
		List<Integer> sources = new ArrayList<>();
		List<Integer> destinations = new ArrayList<>();
		for (int i = 0; i < myDstIndex.length; i++) {
			if (myDstIndex[i] != -1 && mySrcIndex[i] != -1) {
				sources.add(mySrcIndex[i]);
				destinations.add(myDstIndex[i]);
			}
		}
		myKeyIndex = sources.stream().mapToInt(i -> i).toArray();
		myKeyMap = destinations.stream().mapToInt(i -> i).toArray();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initOkCancelPanel(final JPanel okCancelPanel) {
		// The clear-selection button empties the slave selection before OK, so `doUpdate` sees no
		// selected row and writes nulls or defaults. It is added before the superclass call fills
		// the panel.
		if (nullable) {
			JButton nullButton = new XJButton("Auswahl aufheben");
			nullButton.addActionListener(e -> {
				ViewPanel vp = getViewPanel();
				Optional<JTable> table = vp.getOptionalJTable();
				table.ifPresent(JTable::clearSelection);
				doOK();
			});
			okCancelPanel.add(nullButton);
		}
		super.initOkCancelPanel(okCancelPanel);
	}

	/**
	 * Erzeugt configure ok action.
	 * 
	 * @return action
	 */
	@Override
	protected Action createAndConfigureOkAction() {
		Action okAction = super.createAndConfigureOkAction();
		ViewPanel vp = getViewPanel();
		// The OK action is enabled only with at least one selected row.
		vp.getActionHandler().add(okAction, (slave, list) -> list.length > 0);
		return okAction;
	}

	/**
	 * Setzt not null.
	 * 
	 * @param notNull
	 *            notNull
	 */
	public final void setNotNull(final boolean notNull) {
		nullable = !notNull;
	}

	/**
	 * Führt den Datenabgleich durch.
	 * 
	 * @param autoSave
	 *            modifikationen automatisch speichern ?
	 * @return bei fehler true
	 */
	public final boolean doUpdate(final boolean autoSave) {
		// The return value means "error, keep the panel open"; `onOk` inverts it.
		ViewPanel srcPanel = getViewPanel();
		if (autoSave && srcPanel.checkForSaveOnClose()) {
			return true;
		}
		ViewModel srcModel = srcPanel.getViewModel();
		if (srcModel.isModified() && !modAllowed) {
			return true;
		}
		if (ViewPanels.getSelectedRowCount(srcPanel) > 1) {
			return multipleUpdate(srcModel, ViewPanels.selectedModelRowsOf(srcPanel));
		}
		// With no selected row, `setNull` makes every mapped value null or its default. `srcRow` 0
		// is only a placeholder row index.
		boolean setNull = false;
		int srcRow = ViewPanels.selectedModelRowOf(srcPanel);
		if (srcRow == -1) {
			setNull = true;
			srcRow = 0;
		}
		cancelled = false;
		int dstRow = rowIndex;
		if (dstRow == -1 || srcRow == -1) {
			return false;
		}
		DataModel dstModel = dataModel;
		int size = mySrcIndex.length;
		Object[] dstValue = new Object[size];
		for (int i = 0; i < size; i++) {
			Object value = null;
			if (!setNull && mySrcIndex[i] != -1) {
				value = srcModel.getValueAt(srcRow, mySrcIndex[i]);
			}
			// A null value is replaced by the mapping's default text, converted by the source
			// column's description.
			if (value == null && myDefaults[i] != null) {
				value = srcModel.getColumnDesc(mySrcIndex[i]).loadValue(myDefaults[i]);
			}
			if (dstModel instanceof ViewModel && mySrcIndex[i] != -1 && myDstIndex[i] != -1) {
				// `ViewModel` destinations are checked by `Editors.checkValue`. `ERR_CANCEL` marks
				// the panel cancelled without reporting an error, `ERR_OK` reports an error, and
				// any other result keeps the checked value.
				dstValue[i] = Editors.checkValue(value, dstModel, dstRow, myDstIndex[i], getViewPanel().getComponent());
				switch (Editors.resultType(dstValue[i])) {
					case ERR_CANCEL:
						cancelled = true;
						return false;
					case ERR_OK:
						return true;
					default:
						break;
				}
			} else {
				dstValue[i] = value;
			}
		}
		// Values are written only after every column has passed its check, so a rejected column
		// leaves the row unchanged.
		updateValues(dstValue);
		if (dstModel instanceof ViewModel) {
			updateModel((ViewModel) dstModel);
		}
		return false;
	}

	/**
	 * Aktualisiert values.
	 *
	 * @param dstValue
	 *            die dst value
	 */
	private void updateValues(final Object[] dstValue) {
		for (int i = 0; i < dstValue.length; i++) {
			Object value = dstValue[i];
			// `ViewModel` writes go to the base model at `myDstBaseRow`, not at the row index of
			// the visible model.
			if (dataModel instanceof ViewModel) {
				ViewModel baseModel = ((ViewModel) dataModel).getBaseModel();
				AbstractColumnDesc cd = baseModel.getColumnDesc(myDstIndex[i]);
				// String values for keylist columns are converted with `loadInitialValue` before
				// they are stored.
				if (cd instanceof ColumnDescKeylist && value instanceof String) {
					value = cd.loadInitialValue(value);
				}
				baseModel.setValueAt(value, myDstBaseRow, myDstIndex[i]);
			} else if (value != null && dataModel.getEditDesc(myDstIndex[i]) instanceof ColumnDescString) {
				dataModel.setValueAt(value.toString(), rowIndex, myDstIndex[i]);
			} else {
				dataModel.setValueAt(value, rowIndex, myDstIndex[i]);
			}
		}
	}

	private void updateModel(final ViewModel dstModel) {
		ViewPanel vp = dstModel.getViewPanel();
		if (vp != null) {
			// The destination panel refreshes its lookup columns first. The optional updater then
			// runs once, on the base row and the first destination column, and its failures are
			// only logged.
			vp.refreshLov(myDstIndex, true);
		}
		if (myUpdaterSpec == null) {
			return;
		}
		try {
			if (myUpdater == null) {
				ValueGeneratorFactory vgf = ViewContexts.newInstanceOf(
					getViewContext(),
					myUpdaterSpec,
					ValueGeneratorFactory.class);
				myUpdater = vgf.newGenerator(getViewContext(), null);
			}
			myUpdater.makeValue(dstModel.getBaseModel(), myDstBaseRow, myDstIndex[0], null);
		} catch (Exception ex) {
			Loggers.logIgnoredThrowable(logger, ex);
		}
	}

	/**
	 * Erzeugt value strings.
	 * 
	 * @return die strings
	 */
	private static StringBuilder createValueBuilderFor(final int srcIndex, final ViewModel lovModel, final int[] selected) {
		// Joins the selected rows' values in one column. Numeric columns give "(1,2,3)", which
		// `getMasterValues` can split again. Other columns give "A or 'B C'": values containing a
		// space are quoted, and nulls become "<null>". An unmapped column (-1) gives an empty
		// string.
		if (srcIndex == -1) {
			return new StringBuilder();
		}
		boolean isNumber = lovModel.getColumnDesc(srcIndex) instanceof AbstractColumnDescDecimal;
		StringBuilder valueBuilder = new StringBuilder();
		for (int row: selected) {
			if (isNumber) {
				valueBuilder.append(valueBuilder.length() == 0? '(': ',');
			} else if (valueBuilder.length() > 0) {
				valueBuilder.append(" or ");
			}
			String value = Objects.toString(lovModel.getValueAt(row, srcIndex), "<null>");
			boolean quote = value.indexOf(' ') != -1;
			if (quote) {
				valueBuilder.append('\'').append(value).append('\'');
			} else {
				valueBuilder.append(value);
			}
		}
		if (isNumber) {
			valueBuilder.append(')');
		}
		return valueBuilder;
	}

	/**
	 * Führt den Mehrfachdatenabgleich durch.
	 *
	 * @param selected selected
	 * @return bei fehler true
	 */
	private boolean multipleUpdate(final ViewModel lovModel, final int[] selected) {
		// Destination listeners are off and its selection is saved while the values are written.
		// The finally block turns them back on and restores the selection even if a write throws.
		// This path always reports success.
		cancelled = false;
		try {
			if (dataModel instanceof ViewModel) {
				((ViewModel) dataModel).disableListeners(true);
				if (((ViewModel) dataModel).getViewPanel() != null) {
					((ViewModel) dataModel).getViewPanel().saveSelection();
				}
			}
			if (rowIndex != -1) {
				updateValues(lovModel, selected);
			}
		} finally {
			if (dataModel instanceof ViewModel) {
				((ViewModel) dataModel).disableListeners(false);
				if (((ViewModel) dataModel).getViewPanel() != null) {
					((ViewModel) dataModel).getViewPanel().restoreSelection();
				}
			}
		}
		return false;
	}

	/**
	 * Aktualisiert values.
	 *
	 * @param lovModel lovModel
	 * @param selected selected
	 */
	private void updateValues(final ViewModel lovModel, final int[] selected) {
		// Each mapping gets one combined string, written to the base row for `ViewModel` targets
		// or to `rowIndex` otherwise.
		for (int i = 0; i < mySrcIndex.length; i++) {
			StringBuilder valueBuilder = createValueBuilderFor(mySrcIndex[i], lovModel, selected);
			if (dataModel instanceof ViewModel) {
				((ViewModel) dataModel).getBaseModel().setValueAt(valueBuilder.toString(), myDstBaseRow, myDstIndex[i]);
			} else {
				dataModel.setValueAt(valueBuilder.toString(), rowIndex, myDstIndex[i]);
			}
		}
	}

	/**
	 * Behandelt cancel.
	 * 
	 * @return true, wenn das Ereignis behandelt wurde
	 */
	@Override
	protected boolean onCancel() {
		// For editable views, pending edits may be saved first; choosing CANCEL there keeps the
		// panel open.
		if (getViewPanel().getViewDesc().isEditable()) {
			Viewlet.SaveType res = getViewPanel().checkForSave(true);
			if (res == Viewlet.SaveType.CANCEL) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Behandelt ok.
	 * 
	 * @return true, wenn das Ereignis behandelt wurde
	 */
	@SuppressWarnings("hiding")
	@Override
	protected boolean onOk() {
		return !doUpdate(false);
	}

	/**
	 * Returns the destination index.
	 * 
	 * @param viewModel
	 *            die view model
	 * @return index
	 */
	public final int[] getDstIndex(final DataModel viewModel) {
		// When no mapping has been built yet, it is built against the given model, which also
		// triggers the preselection. The returned clone cannot change the internal mapping.
		if (myDstIndex == null) {
			dataModel = viewModel;
			setEditing();
		}
		return myDstIndex.clone();
	}

	/**
	 * Setzt select flag.
	 */
	public final void setSelectFlag() {
		mySelectFlag = true;
	}

	/**
	 * Returns the select params.
	 * 
	 * @return select params
	 */
	public final String getSelectParams() {
		// Comes from `ColumnMapper` and stays null until the mapping is built.
		return mySelectParams;
	}

}
