package xcnf.core.view.panel;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.XCNFDataSource;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.XmlIn;
import xcnf.core.swing.dialog.AreaDialog;
import xcnf.core.util.IndentationLogger;
import xcnf.core.view.column.value.generator.SequenceNumber;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;

/**
 * Snapshot history procedure executed upon hist.
 */
public class SimpleSnapshotHistory implements SnapshotHistory {

	/**
	 * Logging agent for hist operation.
	 */
	final IndentationLogger log = new IndentationLogger(LoggerFactory.getLogger(getClass()));

	/**
	 * optional value of {@code HIST_BEMERKUNG}.
	 */
	private String myHistBemerkung;

	/**
	 * True if value of {@code HIST_BEMERKUNG} has been set.
	 */
	private boolean myBemSet;

	/**
	 * Current value of {@code HIST_NR} or {@code null} if not ready.
	 */
	private Long myHistNr;

	/**
	 * Utility class for processing all links.
	 */
	private static class Link {

		/**
		 * Link name.
		 */
		String linkName;

		/**
		 * Parameters (for link iteration).
		 */
		String params;
	}

	/**
	 * Gets the value of {@code HIST_NR} to be used.
	 * 
	 * @return Value of {@code HIST_NR} to be used, or {@code null} if not yet initialized.
	 */
	@Override
	public final Long getHistNr() {

		return myHistNr;
	}

	/**
	 * Generates the value of {@code HIST_NR} once in an hist operation.
	 * 
	 * @param viewPanel Panel.
	 */
	private void initializeHistNr(ViewPanel viewPanel) {

		// The number is drawn at most once per instance, so every row and every linked detail
		// written through this object shares the same HIST_NR.
		if (myHistNr == null) {
			try {
				SequenceNumber sequenceNumber = new SequenceNumber().newGenerator(viewPanel.getViewContext(),
						"GEW_HIST_S Long");
				myHistNr = (Long) sequenceNumber.generateValue();
			} catch (SQLException exc) {
				throw new IllegalStateException("can't get hist_nr", exc);
			}
		}
	}

	@Override
	public void setHistBemerkung(String histBemerkung) {

		myHistBemerkung = histBemerkung;
		myBemSet = true;
	}

	/**
	 * Asks for value of {@code HIST_BEMERKUNG}.
	 * 
	 * @param viewPanel Panel.
	 * @return {@code true} if history operation shall proceed.
	 */
	private boolean askForHistBemerkung(ViewPanel viewPanel) {

		// Once a remark has been set, by this dialog or by a caller, the dialog is not shown
		// again, so nested calls for linked details reuse the first answer.
		if (!myBemSet) {
			String result = AreaDialog.open(viewPanel.getComponent(), "Historie Bemerkung");

			if (result == null) {
				// dialog canceled
				return false;
			}

			// Confirming with an empty text stores null rather than an empty remark; cancelling
			// returns false and the history is skipped.
			if (result.isEmpty()) {
				// dialog confirmed without entry
				result = null;
			}

			setHistBemerkung(result);
		}

		return true;
	}

	@Override
	public final void hist(ViewPanel viewPanel, final int[] selected, final String params, final Date currentDate,
			final Integer benutzerNr, Set<String> recordedKeys, final boolean commit) {
		hist(viewPanel, selected, params, currentDate, benutzerNr, recordedKeys, commit, 0);
	}

	private void hist(ViewPanel viewPanel, final int[] selected, final String params, final Date currentDate,
			final Integer benutzerNr, Set<String> recordedKeys, final boolean commit, int callDepths) {

		if (!askForHistBemerkung(viewPanel)) {
			return;
		}

		// A null selection means every row of the model; an empty selection or an empty model ends
		// the call before a history number is drawn or a transaction is opened.
		int rowsToProcess = selected == null ? viewPanel.getViewModel().getRowCount() : selected.length;

		if (rowsToProcess == 0) {
			// don't waste time with nothing
			log.trace("Nothing to capture due to empty model or selection.");
			return;
		}

		initializeHistNr(viewPanel);

		// With no parameters the spec is an empty <h></h> element, so every default below applies.
		String paramsToUse = Objects.toString(params, "<h></h>");

		XmlIn xmlIn = new XmlIn(paramsToUse);

		if (!xmlIn.checkStartTag("h")) {
			throw new IllegalArgumentException("missing tag <h>: " + paramsToUse);
		}

		final String viewName = viewPanel.getViewName();

		String tag = xmlIn.nextStartTag();

		// A <hist-spec/> element is replaced by the spec stored for this view; the stored text is
		// expected to open with <h>, and the closing </h> is appended because it was already
		// consumed from the outer spec.
		if ("hist-spec".equals(tag)) {
			String sql = "select hist_spec from xcnf_view where view_name=?";

			try {
				paramsToUse = SqlExecutor
						.selectOptionalValue(viewPanel.getViewContext(),
								"select hist_spec from xcnf_view where view_name=?", String.class, viewName)
						.orElse(null);
			} catch (SQLException exc) {
				throw new IllegalStateException("can't select", exc);
			}

			if (!xmlIn.checkEndTag("hist-spec")) {
				throw new IllegalArgumentException("missing tag </hist-spec>: " + paramsToUse);
			}

			if (!xmlIn.checkEndTag("h")) {
				throw new IllegalArgumentException("missing tag </h>: " + paramsToUse);
			}

			// If no spec is stored, paramsToUse is null and the parsed text becomes "null</h>".
			xmlIn = new XmlIn(paramsToUse + "</h>");
			xmlIn.checkStartTag("h");
			tag = xmlIn.nextStartTag();
		}

		boolean ignore = false;
		String histNrColumn = "HIST_NR";
		String histDateColumn = "HIST_DATUM";
		String histUsrColumn = "HIST_BENUTZER_NR";
		String histBemColumn = "HIST_BEMERKUNG";
		// Defaults: the history view is the source view name with "_HIST" appended, for example
		// ORDERS gives ORDERS_HIST.
		String histViewName = viewName + "_HIST";
		List<Link> links = new ArrayList<Link>();

		for (; tag != null; tag = xmlIn.nextStartTag()) {

			switch (tag) {
			case "i":
				// <i> suppresses the snapshot of this view itself while its links are still
				// processed.
				ignore = true;
				xmlIn.nextEndTag();
				break;
			case "v":
				histViewName = xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "n":
				histNrColumn = xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "d":
				histDateColumn = xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "u":
				histUsrColumn = xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "b":
				histBemColumn = xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "l":
				links.add(histLink(xmlIn, paramsToUse));
				xmlIn.nextEndTag();
				break;
			default:
				throw new IllegalArgumentException("invalid tag <" + tag + ">: " + paramsToUse);
			}
		}

		if (!xmlIn.checkEndTag("h")) {
			// A missing closing tag at this point is only reported; the earlier missing tags
			// throw.
			Global.err(viewPanel.getViewContext(), "missing tag </h>: " + paramsToUse);
		}

		XCNFDataSource xcnfDataSource = viewPanel.getViewContext().getDataSource();

		try {
			// A transaction that is already open is joined, which lets the nested calls share the
			// outer transaction.
			if (!xcnfDataSource.hasTransaction()) {
				xcnfDataSource.beginTransaction();
			}

			if (!ignore) {
				update(viewPanel, selected, histViewName, histNrColumn, histDateColumn, histUsrColumn, histBemColumn,
						currentDate, benutzerNr, recordedKeys);
			}

			for (Link link : links) {
				log.trace("About to capture snapshot for link '{}->{}'.", viewName, link.linkName);

				ViewPanel detail = getDetail(viewPanel, link.linkName);

				try {
					int nbProcessed = 0;

					for (RowIterator rowIterator = new RowIterator(viewPanel.getViewModel(), selected); rowIterator
							.hasNext();) {

						int row = rowIterator.next();

						// Each master row is loaded into the detail on its own, and the detail
						// history is taken over all of that row's detail rows.
						detail.getViewModel().setMasterRows(new int[] { row });
						detail.getViewModel().refresh();

						log.setIndentationLevel(callDepths + 1);
						// Nested calls pass commit=false, so only the outermost call can commit;
						// any failure rolls back the whole transaction, including the nested work.
						hist(detail, null, link.params, currentDate, benutzerNr, recordedKeys, false, callDepths + 1);
						log.setIndentationLevel(callDepths);

						if (log.isTraceEnabled()) {
							++nbProcessed;
							log.trace("Captured snapshot for link '{}->{} row {}/{}'.", viewName, link.linkName,
									nbProcessed, rowsToProcess);
						}
					}
				} finally {
					// The detail panel is closed even if a nested call throws.
					detail.close();
				}

				log.trace("Captured snapshot for link '{}->{}'.", viewName, link.linkName);
			}

			if (commit) {
				xcnfDataSource.commit();
			}
		} catch (Exception exc) {
			xcnfDataSource.rollback();
			throw new IllegalStateException("can't make history", exc);
		}
	}

	private static Link histLink(XmlIn xmlIn, String paramsToUse) {
		Link link = new Link();

		for (String tag = xmlIn.nextStartTag(); tag != null; tag = xmlIn.nextStartTag()) {

			switch (tag) {
			case "t":
				xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "n":
				link.linkName = xmlIn.readContents();
				xmlIn.nextEndTag();
				break;
			case "h":
				// A nested <h> is kept as raw text and parsed later by the recursive call for this
				// link; <t> is read and discarded.
				link.params = "<h>" + xmlIn.readXmlContents(tag) + "</h>";
				break;
			default:
				throw new IllegalArgumentException("invalid tag <" + tag + ">: " + paramsToUse);
			}
		}

		if (link.linkName == null) {
			throw new IllegalArgumentException("missing link name: " + paramsToUse);
		}

		return link;
	}

	/**
	 * Gets view detail from \<link\> element.
	 * 
	 * @param viewPanel Panel.
	 * @param linkName  Link name.
	 * @return Detail view.
	 */
	private static ViewPanel getDetail(ViewPanel viewPanel, String linkName) {

		return ViewPanelGenerators.generateLinkedViewPanel(viewPanel, linkName);
	}

	/**
	 * Gets index of key column in history model.
	 * 
	 * @param historieModel History model.
	 * @return Index of key column. default implementation returns -1.
	 */
	protected int getHistKeyIndex(ViewModel historieModel) {
		return -1;
	}

	/**
	 * Gets index of key column in source model.
	 * 
	 * @param srcModel Source model.
	 * @return Index of key column. default implementation returns -1.
	 */
	protected int getKeyIndex(ViewModel srcModel) {
		return -1;
	}

	/**
	 * Gets history model for the given history view.
	 * 
	 * @param ctx Context.
	 * @param histViewName History view name.
	 * @param histNrColumn History number column name.
	 * @return History model.
	 */
	protected ViewModel getHistorieModel(ViewContext ctx, final String histViewName, String histNrColumn) {
		final ViewModel histModel = ViewModelGenerators.generateViewModel(ctx, histViewName, true);

		return histModel;
	}

	/**
	 * Fügt der Tabelle neue Sätze hinzu, wobei vorhandene Einträge aktualisiert
	 * werden.
	 * 
	 * @param viewPanel Panel, von dem der Aufruf stammt.
	 * @param selected Selected rows, or {@code null} for all rows.
	 * @param histViewName Name of History view.
	 * @param histNrColumn History number column name.
	 * @param histDateColumn History date column name.
	 * @param histUsrColumn History user column name.
	 * @param histBemColumn History remark column name (column is optional).
	 * @param currentDate Now.
	 * @param benutzerNr Benutzernummer zum Eintrag in den Hisotrie-Tabellen.
	 * @param recordedKeys Recorded keys. Will be filled during update.
	 */
	private void update(final ViewPanel viewPanel, final int[] selected, final String histViewName,
			String histNrColumn, String histDateColumn, String histUsrColumn, String histBemColumn, final Date currentDate,
			final Integer benutzerNr, Set<String> recordedKeys) throws IOException {

		int rowsToProcess = 0;
		int nbProcessed = 0;

		if (log.isTraceEnabled()) {
			rowsToProcess = selected == null ? viewPanel.getViewModel().getRowCount() : selected.length;

			log.trace("About to capture snapshot for view '{}' comprising {} row(s).", viewPanel.getViewName(),
					rowsToProcess);
		}

		final ViewModel model = viewPanel.getViewModel();
		final ViewModel histModel = getHistorieModel(viewPanel.getViewContext(), histViewName, histNrColumn);

		final int histNrColumnIndex = histModel.findColumn(histNrColumn);
		final int histDateColumnIndex = histModel.findColumn(histDateColumn);
		final int histUsrColumnIndex = histModel.findColumn(histUsrColumn);
		final int histBemColumnIndex = histModel.findColumn(histBemColumn);
		final int histKeyIndex = getHistKeyIndex(histModel);
		final int keyIndex = getKeyIndex(model);

		final int[] map = makeColumnMap(model, histModel);
		int srcRow, histRow;

		for (RowIterator rowIterator = new RowIterator(model, selected); rowIterator.hasNext();) {

			srcRow = rowIterator.next();
			histRow = -1;

			boolean updateRow = false;

			// check if key is present
			if (keyIndex != -1 && histKeyIndex != -1) {
				// The source key must not be null here, because equals is called on it.
				final Object key = model.getValueAt(srcRow, keyIndex);

				// find row
				histRow = IntStream.range(0, histModel.getRowCount())
						// filter where is the key
						.filter(row -> key.equals(histModel.getValueAt(row, histKeyIndex))).findFirst().orElse(-1);

				// update if key is present
				updateRow = histRow != -1;
			}

			if (!updateRow) {
				histRow = histModel.insertRow();
			}

			// These columns are written without checking the index, so the history view must
			// contain the HIST_NR, date and user columns; only the remark column may be missing.
			histModel.setValueAt(myHistNr, histRow, histNrColumnIndex);
			histModel.setValueAt(currentDate, histRow, histDateColumnIndex);
			histModel.setValueAt(benutzerNr, histRow, histUsrColumnIndex);

			if (histBemColumnIndex != -1) {
				histModel.setValueAt(myHistBemerkung, histRow, histBemColumnIndex);
			}

			// set mapped columns
			for (int k = 0; k < map.length; ++k) {

				if (map[k] != -1) {
					Object value = model.getValueAt(srcRow, k);

					// When an existing row is updated, null source values leave the old history
					// value unchanged; when a row is inserted, nulls are copied.
					if (value != null || !updateRow) {
						// set value if present or insert mode
						histModel.setValueAt(value, histRow, map[k]);
					}
				}
			}

			// recordedKeys is shared across the whole recursion, so a history row whose key was
			// already written during this operation is removed again.
			if (!recordedKeys.add(getKey(histModel, histRow))) {
				// key has already been set in a previous processed row
				histModel.deleteRow(histRow);
			}

			if (log.isTraceEnabled()) {
				++nbProcessed;
				log.trace("Captured snapshot for view '{}' row {}/{}.", viewPanel.getViewName(), nbProcessed,
						rowsToProcess);
			}
		}

		// Rows are saved only here, after the loop, inside the caller's transaction.
		histModel.save(false);
		histModel.removeAllListeners();

		if (log.isTraceEnabled()) {
			log.trace("Captured snapshot for view '{}'.", viewPanel.getViewName());
		}
	}

	/**
	 * Gets full primary key for given view model at row.
	 * 
	 * @param viewModel View model.
	 * @param row       Row.
	 * @return Value consisting of view name and primary key strings separated by
	 *         '/'.
	 */
	private static String getKey(ViewModel viewModel, int row) {
		StringBuilder key = new StringBuilder(64);
		// Example: view ORDERS with keys 7 and A gives "ORDERS/7/A".
		key.append(viewModel.getViewDesc().getViewName());

		for (Object key2 : viewModel.getKeys(row)) {
			key.append('/').append(key2);
		}

		return key.toString();
	}

	/**
	 * Generiert ein Array, das jedem Spaltenindex des ersten ViewModel den Index
	 * der gleichnamigen Spalte im Historien-ViewModel zuordnet. Die Zuordnung
	 * erfolgt ueber den Spaltennamen.
	 */
	private static int[] makeColumnMap(ViewModel model, ViewModel histModel) {
		int columns = model.getColumnCount();
		int[] map = new int[columns];
		String name;

		for (int k = 0; k < columns; ++k) {

			name = model.getColumnName(k);
			// Source columns that have no column of the same name in the history view map to -1
			// and are skipped.
			map[k] = histModel.findColumn(name);
		}

		return map;
	}

	/**
	 * Row iterator: simultaneously, transforms an array of selected indexes to
	 * iteration over the number of rows.
	 */
	static final class RowIterator implements Iterator<Integer> {

		/**
		 * Selection. Clone of {@code selected} parameter.
		 */
		private final int[] selected;

		/**
		 * Position to read in {@link #selected} array.
		 */
		private int pos;

		/**
		 * Number of rows to iterate.
		 */
		private final int max;

		/**
		 * Initializes iterator.
		 * 
		 * @param viewModel Model.
		 * @param selected  Selection.
		 */
		public RowIterator(ViewModel viewModel, final int[] selected) {
			// The selection is cloned, so changes the caller makes to the array later do not
			// affect the iteration.
			this.selected = selected == null ? null : selected.clone();
			// With no selection, the row count is read once here; rows added to the model
			// afterwards are not visited.
			max = this.selected == null ? viewModel.getRowCount() : this.selected.length;
		}

		@Override
		public boolean hasNext() {

			return pos < max;
		}

		@Override
		public Integer next() {
			int pos;

			if (hasNext()) {
				if (selected == null) {
					pos = this.pos++;
				} else {
					pos = selected[this.pos++];
				}
			} else {
				throw new NoSuchElementException();
			}

			return pos;
		}
	}
}
