package xcnf.core.view.importer.wizard;

import com.google.common.base.Suppliers;

import iowizard.io.DataObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

import xcnf.core.jdbc.Dbi;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescState;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.FalseCondition;
import xcnf.core.view.query.ViewQuery;

/**
 * Konkrete Implementation eines {@link iowizard.io.OutputDataFormat}s, das
 * intern ein {@linkplain ViewModel} verwendet, um aus externen Daten ein
 * Frankenview zu gewinnen.
 *
 * @param <T>
 *            Kontextzuständiger Objekttyp für diese Instanz.
 * @see ViewModel#setVal(Object, int, int)
 * @see AbstractColumnDesc#getResultSetValue(ResultSet, int)
 */
final class MergeViewOutputDataFormat<
		T extends ViewDataFormatContext>
		extends
		AbstractViewOutputDataFormat<T> {

	/**
	 * Slf4J Logger-Objekt.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(
			MergeViewOutputDataFormat.class);

	/**
	 * Alle Spalten, deren aktive Inhalte als Schlüssel für diese
	 * Transformationen dienen soll.
	 */
	private final Supplier<AbstractColumnDesc[]> keyColumnsSupplier;

	/**
	 * {@link ViewQuery}-Objekt für das Laden einzelner Datensätze, die seitens
	 * dieser Instanz geladen werden müssen, um diese zu bearbeiten, bevor
	 * diese ins {@link ViewModel} zurückgeschrieben werden.
	 * 
	 * @see #keyColumnsSupplier
	 */
	private final Supplier<ViewQuery> loadQuerySupplier;

	/**
	 * {@link ColumnDescState}-Spalte.
	 */
	private final ColumnDescState stateColumn;

	/**
	 * Trifft auf alle Spalten außer der Statusspalte zu.
	 */
	private final IntPredicate notStateColumnIndexPredicate;

	/**
	 * Trifft auf alle Spalten zu, die weder Schlüssel- noch Statusspalte sind.
	 */
	private final IntPredicate neitherKeyNorStateColumnIndexPredicate;

	/**
	 * <code>true</code> <=> Bei der ViewModel-Initalisierung war noch gar
	 * keine Datensatz ermittelt worden.
	 */
	private final boolean initiallyEmpty;

	// **************************************************************************
	// **************************************************************************

	/**
	 * Konstruktor.
	 *
	 * @param ctx
	 *            Lieferant für alle relevanten Kontextinformationen für das
	 *            {@link iowizard.io.OutputDataFormat}-Objekt.
	 * @throws IOException
	 *             Wenn irgendetwas schief geht.
	 */
	MergeViewOutputDataFormat(final T ctx) throws IOException {
		super(ctx);
		final ViewModel viewModel = ViewDataFormatContext.class.cast(ctx)
				.getViewModel();
		// The key columns are read lazily and only once, from the context's view model.
		this.keyColumnsSupplier = Suppliers.memoize(() -> {
			final ViewModel viewModel0 = getViewOutputDataFormatContext().getViewModel();
			return Arrays.stream(
					viewModel0.getKeyIndizes())
					.mapToObj(viewModel0::getColumnDesc)
					.toArray(AbstractColumnDesc[]::new);
		});
		// The load query is built once, on first use. The dbi's user condition is swapped
		// temporarily for a key equality clause and restored in finally, so the dbi is unchanged
		// even if buildQuery throws. For example, keys A and B give "A=? AND B=?".
		this.loadQuerySupplier = Suppliers.memoize(() -> {
			final ViewModel viewModel0 = getViewOutputDataFormatContext().getViewModel();
			final Dbi dbi = viewModel0.getDbi();
			final Condition savedWhereUsr = dbi.getWhereUsr();
			try {
				final String preparedKeyColumnsClause = Arrays
						.stream(getKeyColumns())
						.map(AbstractColumnDesc::getColumnSQL)
						.collect(Collectors.joining("=? AND ", "", "=?"));
				dbi.setWhereUsr(Condition.of(preparedKeyColumnsClause));
				return dbi.buildQuery(
						viewModel0,
						false,
						false);
			} finally {
				dbi.setWhereUsr(savedWhereUsr);
			}
		});
		// A model without a ColumnDescState column fails here with a NoSuchElementException.
		this.stateColumn = Arrays.stream(viewModel.getAllColumnDescs())
				.filter(ColumnDescState.class::isInstance)
				.map(ColumnDescState.class::cast)
				.findFirst()
				.orElseThrow();
		this.notStateColumnIndexPredicate = columnIndex -> columnIndex != this.stateColumn.columnIndex;
		this.neitherKeyNorStateColumnIndexPredicate = columnIndex -> !isKeyIndex(columnIndex)
				&& columnIndex != this.stateColumn.columnIndex;
		// Captures whether the model had rows before the refresh above. If it did not,
		// findRowIndexOf never searches and every update or delete loads its row from the
		// database.
		this.initiallyEmpty = viewModel.getRowCount() == 0;
		// Clears the model's rows with a condition that matches nothing. From here on, rows only
		// come from loadToViewModel or from inserts. This must run after initiallyEmpty is read,
		// or the flag would always be true.
		viewModel.refresh(FalseCondition.get());
	}

	/**
	 * @return Spalten, deren aktive Inhalte als Schlüssel für diese
	 *         Transformationen dienen sollen.
	 */
	private AbstractColumnDesc[] getKeyColumns() {
		return this.keyColumnsSupplier.get();
	}

	// **************************************************************************
	// **************************************************************************

	/**
	 * Schreibt das Datenobjekt abhängig vom Wert seiner Statusspalte ins
	 * {@link ViewModel}:
	 * <ul>
	 * <li>Deleted => der Datensatz wird (ggf. nach dem Laden) gelöscht</li>
	 * <li>Updated => der Datensatz wird (ggf. nach dem Laden) mit allen
	 * Nicht-Schlüssel-Werten überschrieben</li>
	 * <li>sonst => eine neue Zeile wird eingefügt und beschrieben</li>
	 * </ul>
	 * 
	 * @param dob
	 *            Zu bearbeitendes Datenobjekt.
	 */
	public void write(final DataObject dob) {
		final ViewModel viewModel = getViewOutputDataFormatContext().getViewModel();
		// The state is matched by the upper-cased prefix of the value, so "d" or "del" both mean
		// DELETED. DELETED is tested first. An empty value is an insert, and so is a null value,
		// because it becomes "NULL", which prefixes neither state name.
		final String state = String.valueOf(dob.getObject(stateColumn.getColumnName()))
				.toUpperCase();
		if (!state.isEmpty() && ColumnDescState.State.DELETED.toString().startsWith(state)) {
			viewModel.deleteRow(loadToViewModelIfNotPresent(dob));
		} else if (!state.isEmpty() && ColumnDescState.State.UPDATED.toString().startsWith(state)) {
			// On update, key columns are skipped because the row was found by those same keys.
			writeToRow(dob, loadToViewModelIfNotPresent(dob),
					neitherKeyNorStateColumnIndexPredicate);
		} else {
			// On insert, every column except the state column is written, including the keys.
			writeToRow(dob, viewModel.getBaseModel().insertRow(),
					notStateColumnIndexPredicate);
		}
	}

	/**
	 * Schreibt den gegebenen Datensatz {@code dob} ins {@link ViewModel},
	 * sofern noch nicht vorhanden, und gibt den Index der Zeile zurück, in
	 * der dieser im {@link ViewModel} abgelegt ist.
	 * 
	 * @param dob
	 *            Zu suchender Datensatz.
	 * @return Zeilenindex des Datensatzes.
	 */
	private int loadToViewModelIfNotPresent(final DataObject dob) {
		final int foundRowIndex = findRowIndexOf(dob);
		final boolean rowExists = foundRowIndex != -1;
		if (rowExists && LOGGER.isTraceEnabled()) {
			LOGGER.trace("Found data object at row index {}: {}",
					foundRowIndex,
					dob.dump());
		}
		return rowExists ? foundRowIndex : loadToViewModel(dob);
	}

	/**
	 * Bestimmt den Zeilenindex der Zeile des {@link ViewModel}s, die den
	 * gegebenen Datensatz {@code dob} thematisiert.
	 * 
	 * @param dob
	 *            Zu suchender Datensatz.
	 * @return <code>-1</code> <=> Kein Wert gefunden. Sonst Zeilenindex.
	 */
	private int findRowIndexOf(final DataObject dob) {
		if (this.initiallyEmpty) {
			return -1;
		}
		final ViewModel viewModel = //
				getViewOutputDataFormatContext().getViewModel().getBaseModel();
		final int rowCount = viewModel.getRowCount();
		// With no rows in the base model, the row is searched in the database instead.
		if (rowCount == 0) {
			return -1;
		}
		final Object[] dobKeyValues = keyValuesFrom(dob).toArray();
		final int[] keyColumnIndices = Arrays.stream(getKeyColumns())
				.mapToInt(columnDesc -> columnDesc.columnIndex)
				.toArray();
		int rowIndex;
		for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			final int currentRowIndex = rowIndex;
			final Object[] currentRowKeyValues = Arrays.stream(keyColumnIndices)
					.mapToObj(keyColumnIndex -> viewModel.getValue(
							currentRowIndex,
							keyColumnIndex))
					.toArray();
			// Values are compared with equals, so a key read as Integer does not match the same
			// number stored as Long.
			if (Arrays.equals(dobKeyValues, currentRowKeyValues)) {
				return rowIndex;
			}
		}
		return -1;
	}

	/**
	 * Lädt den Datensatz zu {@code dob} aus der Datenbank ins
	 * {@linkplain ViewModel}.
	 * 
	 * @param dob
	 *            Datensatz.
	 * @return Zeilenindex in {@code viewModel}, in dem der Datensatz
	 *         {@code dob} abgelegt ist (Verwendung der Schlüsselspalten
	 *         zur Zuordnung).
	 * @throws NoSuchElementException
	 *             Wenn kein passender Datensatz gefunden wurde.
	 */
	private int loadToViewModel(final DataObject dob) {
		final ViewModel viewModel = //
				getViewOutputDataFormatContext().getViewModel().getBaseModel();
		final AbstractColumnDesc[] filteredColumnDescs = Arrays.stream(viewModel.getAllColumnDescs())
				.filter(columnDesc -> !columnDesc.isAdded())
				.toArray(AbstractColumnDesc[]::new);
		final ViewQuery loadQuery = this.loadQuerySupplier.get();
		// Exactly one database row must match. No row makes the extractor return null, which
		// becomes a NoSuchElementException. A second row throws an IllegalStateException. The
		// bindings are the query's own bindings first, then the key values, in key column order.
		return Optional.ofNullable(
				new JdbcTemplate(
						viewModel.getViewContext()
								.getDataSource())
										.query(
												loadQuery.getSQL(),
												(ResultSetExtractor<Integer>) (resultSet) -> {
													if (resultSet.next()) {
														final int rowIndex = insertBlankRow();
														if (LOGGER.isTraceEnabled()) {
															LOGGER.trace(
																	"Load data object to row index {}: {}",
																	rowIndex,
																	dob.dump());
														}
														// Result set column i+1 goes to model column i. This
														// relies on the query selecting exactly the
														// non-added columns, in the order of
														// getAllColumnDescs.
														for (int columnIndex = 0; columnIndex < filteredColumnDescs.length; columnIndex++) {
															viewModel.setVal(
																	filteredColumnDescs[columnIndex]
																			.getResultSetValue(
																					resultSet,
																					columnIndex
																							+ 1),
																	rowIndex,
																	columnIndex);
														}
														if (resultSet.next()) {
															throw new IllegalStateException(
																	"superfluous rows encountered: "
																			+ dob.dump());
														}
														return rowIndex;
													} else {
														return null;
													}
												},
												Stream.concat(
														loadQuery.getBindings()
																.stream(),
														keyValuesFrom(
																dob))
														.toArray()))
				.orElseThrow(() -> new NoSuchElementException(dob.dump()));
	}

	/**
	 * @param dob
	 *            {@link DataObject}, von dem die Schlüsselobjektwerte gelesen
	 *            werden sollen.
	 * @return Werte der Schlüsselspalten in {@code dob}; keiner davon darf
	 *         <code>null</code> sein.
	 * @see #keyColumnsSupplier
	 */
	private Stream<Object> keyValuesFrom(final DataObject dob) {
		// A null key value throws a NullPointerException that includes a dump of the object, since
		// such an object cannot be matched or loaded.
		return Arrays.stream(this.keyColumnsSupplier.get())
				.map(EditDesc::getColumnName)
				.map(dob::getObject)
				.map(keyValue -> Objects.requireNonNull(
						keyValue,
						String.format(
								"Key value must not be null: %s. Check that source target mapping of attributes is accurate.",
								dob.dump())));
	}

	/**
	 * Fügt eine von auflatterenden Updates, Änderungen oder Löschvorgängen
	 * geschützte, jungfräuliche Zeile in die Basisansicht des aktuellen
	 * {@link ViewModel}-Objektes ein.
	 * 
	 * @return Index der neuen Zeile.
	 */
	private int insertBlankRow() {
		final ViewModel viewModel = //
				getViewOutputDataFormatContext().getViewModel().getBaseModel();
		// Row initialization is off only while the blank row is inserted. The finally block
		// restores the previous setting even if the insert throws.
		final boolean savedInitializer = viewModel.isRowInitalizationEnabled();
		try {
			// Innere Modelzeile
			final int newRow = viewModel.getRawModel().getStoredRowCount();

			// INSERT ROW
			viewModel.setRowInitializationEnabled(false);
			// The returned index is the stored row count taken before this insert.
			viewModel.insertRow();
			viewModel.resetInserted();
			return newRow;
		} finally {
			viewModel.setRowInitializationEnabled(savedInitializer);
		}
	}

}
