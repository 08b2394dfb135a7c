/*
 * Runs a view's SQL query against the view's content data source, buffers the rows, and writes a
 * view's inserted, changed and deleted rows back as SQL statements. Callers first configure the
 * query through setQuery, the user WHERE condition, the where modifier and the ORDER BY values;
 * buildQuery then combines them with a row limit, and executeQuery fills a row buffer that
 * loadViewModel hands to a ViewModel. On the Swing event thread the query runs in a SwingWorker
 * that can show a progress dialog and ask the user at intervals whether to keep loading. Saving
 * goes through store and then confirm: store issues DELETE, INSERT and UPDATE statements per row,
 * default or from configured templates, and records the handled row indices. confirm then uses
 * those indices to reset the row flags.
 */
package xcnf.core.jdbc;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.awt.Dialog;
import java.awt.Window;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.context.XCNFContentDataSource;
import xcnf.core.context.XCNFDataSource;
import xcnf.core.context.XCNFDataSources;
import xcnf.core.keylist.AgentType;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.swing.dialog.JDialogUtilities;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.dialog.JOptionPanes;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.WhereModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescClob;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.internal.DbiRawModel;
import xcnf.core.view.model.internal.RawModel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.query.ActionExecutor;
import xcnf.core.view.query.Annotation;
import xcnf.core.view.query.Annotations;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ForwardingViewQuery;
import xcnf.core.view.query.QueryPart;
import xcnf.core.view.query.ViewQueries;
import xcnf.core.view.query.ViewQuery;

/**
 * This is the abstract superclass of the database interface "Dbi". It is used
 * to communicate with the database server, executes the query and updates the
 * table.
 */
abstract class AbstractDbi implements Dbi {

	/**
	 * The logger for this specific class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(AbstractDbi.class);

	/*
	 * Constants for SQL.
	 */
	private static final String INSERT_INTO = "INSERT INTO ";

	/**
	 * Closes the column list and opens the value list; defaultInsertRow builds values in a second
	 * builder that starts with this text and appends it after the column names.
	 */
	private static final String VALUES = ") VALUES (";

	private static final String UPDATE = "UPDATE ";

	private static final String DELETE_FROM = "DELETE FROM ";

	/**
	 * Overhead of the object shell for simplistic RAM requirements estimation.
	 */
	private static final int OBJECT_SHELL_SIZE = 8;

	/**
	 * The size of an object reference for simplistic RAM requirements estimation.
	 */
	private static final int OBJREF_SIZE = 4;

	/**
	 * The size of a long field for simplistic RAM requirements estimation.
	 */
	private static final int LONG_FIELD_SIZE = 8;

	/**
	 * The size of an integer value for simplistic RAM requirements estimation.
	 */
	private static final int INT_FIELD_SIZE = 4;

	private static final int OPTIMISTIC_CHAR_FIELD_SIZE = 1;
	/**
	 * Bytes added per String column in estimateBytesPerRowOf, on top of the reference and long
	 * sizes every counted column gets.
	 */
	private static final int ESTIMATED_AVERAGE_NUMBER_OF_CHARACTERS_PER_STRING_COLUMN = 64;

	/**
	 * The size of a double field for simplistic RAM requirements estimation.
	 */
	private static final int DOUBLE_FIELD_SIZE = 8;

	/**
	 * Expected size of an average {@link SqlTemplate} cache
	 */
	private static final int STATEMENT_SCOPE_COUNT = 3;

	/**
	 * Maps a configured statement text (null is turned into an empty string first) to its parsed
	 * SqlTemplate list, so each distinct text is split and parsed only once per instance; an empty
	 * list means the default SQL is generated.
	 */
	private final LoadingCache<String, List<SqlTemplate>> statementToTemplateCache =
			CacheBuilder.newBuilder()
					.initialCapacity(STATEMENT_SCOPE_COUNT)
					.concurrencyLevel(1)
					.build(new SqlTemplateCacheLoader());

	/**
	 * When true, extractRow ignores thread interruption, no progress dialog is shown and the user
	 * is never prompted during loading.
	 */
	private final boolean uninterruptible;

	/**
	 * Flags for providing result set status information.
	 */
	private Optional<Dbi.State> state = Optional.empty();

	/**
	 * Stores the estimated maximum number of results that a query delivers.
	 */
	private int maxRowNum = -1;

	/*
	 * The actual query execution related stuff.
	 */
	private Optional<ViewQuery> myQuery = Optional.empty();
	/**
	 * Tells whether the base query already has a WHERE clause, so appended conditions start with
	 * AND instead of WHERE.
	 */
	private boolean myContainsWhere;
	/**
	 * Never null; the empty Condition.of() means that no user condition is appended.
	 */
	private Condition myWhereUsr = Condition.of();
	/**
	 * Optional; when set, buildQuery lets it change the SQL text before the user condition and may
	 * switch later conditions to AND.
	 */
	private WhereModifier myWhereModifier;
	/**
	 * Used by addOrderBy only when myOrderByUsr is null.
	 */
	private String myOrderBy;
	/**
	 * Takes precedence over myOrderBy in addOrderBy.
	 */
	private String myOrderByUsr;

	/**
	 * Cached rows.
	 */
	private List<Object[]> myRowList = new ArrayList<>();

	/*
	 * The following variables are used for the functionality of tracking and
	 * verifying column modification rights. The entries shall have the following
	 * meaning: -1 = undefined, an error occured or general access denies
	 * nothing(0), grant rights (1), writeable(9) owner(8)
	 */
	private int myOwner;

	/* This is the agent's value read from the database table before updating. */
	private int myAgent;

	/* This is the user's key determined from the keytype specified in the view. */
	private int myKey;

	/**
	 * This is the int array holding all updated indices just after store method
	 * call.
	 */
	private int[] myUpdated;

	/*
	 * This is the current number of updated modification entries.
	 */
	private int myCurrent;

	/**
	 * The last query that was executed.
	 */
	protected ViewQuery lastQuery;

	/**
	 * Appended directly after the table name in every DELETE, INSERT and UPDATE built here,
	 * including the CLOB update.
	 */
	private String myLink = "";

	/**
	 * Indices of the columns which have an updater configuration and shall be
	 * automatically updated.
	 */
	private int[] myUpdater;

	/**
	 * Modifies database operations.
	 */
	private DbiModifier myModifier;

	/**
	 * Tells at which index to call the modifier.
	 */
	private int myModIndex;

	/**
	 * The flag is fixed for the lifetime of the instance and is read both when building the worker
	 * and when reading rows.
	 */
	AbstractDbi(boolean uninterruptible) {
		this.uninterruptible = uninterruptible;
	}

	@Override
	public final void setQuery(ViewQuery query, boolean containsWhere) {
		// A null query leaves myQuery empty, and then refreshRow, both public executeQuery
		// variants and the row buffering do nothing.
		myQuery = Optional.ofNullable(query);
		myContainsWhere = containsWhere;
	}

	final boolean isQueryEmpty() {
		return myQuery.isEmpty();
	}

	@Override
	public final void setWhereUsr(Condition where) {
		// A null condition is replaced by the empty condition, so the equality checks against
		// Condition.of() in the query builders stay valid.
		myWhereUsr = Objects.requireNonNullElseGet(where, Condition::of);
	}

	@Override
	public Condition getWhereUsr() {
		return myWhereUsr;
	}

	@Override
	public final void setWhereModifier(WhereModifier modifier) {
		myWhereModifier = modifier;
	}

	@Override
	public final void setOrderBy(String orderBy) {
		myOrderBy = orderBy;
	}

	@Override
	public final void setOrderByUsr(String orderBy) {
		myOrderByUsr = orderBy;
	}

	/**
	 * Called once per read row with the current row count, letting subclasses adjust the JDBC
	 * fetch size while a result set is consumed.
	 */
	protected abstract void setFetchSize(ResultSet result, int reset) throws SQLException;

	@Override
	public final Object[] refreshRow(ViewModel viewModel, String whereTerm) throws SQLException {
		// Without a query an empty array is returned; Spring data access failures are turned back
		// into SQLException for the caller.
		if (isQueryEmpty()) {
			return new Object[0];
		}
		try {
			return doRefreshRow(viewModel, whereTerm);
		}
		catch (final DataAccessException failure) {
			throw SqlExecutor.translateToSQLException(failure);
		}
	}

	private Object[] doRefreshRow(final ViewModel viewModel, String whereTerm) throws DataAccessException {

		// A null whereTerm reloads with the base SQL alone; otherwise the term is appended with
		// AND or WHERE depending on myContainsWhere.
		final String sql = whereTerm == null ? myQuery.get().getSQL() : buildQueryStringWithWhereTerm(whereTerm);
		final ViewQuery query = ViewQueries.resolveQueryParameters(viewModel, sql);

		return new JdbcTemplate(viewModel.getViewContext().getInstance(XCNFContentDataSource.class))
				.query(
						query.getSQL(),
						resultSet -> {
							if (resultSet.next()) {
								final AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
								final Object[] result = new Object[cds.length];
								// Values are read by 1-based JDBC position k + 1; the loop ends at
								// the first column marked as added, so that entry and all later
								// ones stay null.
								for (int k = 0; k < cds.length && !cds[k].isAdded(); k++) {
									result[k] = cds[k].getResultSetValue(resultSet, k + 1);
								}
								// More than one matching row makes the refresh ambiguous, so it
								// fails with an expected size of 1 instead of picking a row.
								if (resultSet.next()) {
									throw new IncorrectResultSizeDataAccessException(query.getSQL(), 1);
								}
								return result;
							}
							// No matching row yields an empty array, the same result as having no
							// query.
							return new Object[0];
						},
						myQuery.get().getBindings().toArray());
	}

	private String buildQueryStringWithWhereTerm(String whereTerm) {
		// For example, base SQL "SELECT * FROM t" with myContainsWhere false and term "ID=5" gives
		// "SELECT * FROM t\nWHERE ID=5".
		return new StringBuilder(myQuery.get().getSQL())
				.append(myContainsWhere ? "\nAND " : "\nWHERE ")
				.append(whereTerm)
				.toString();
	}

	@Override
	public void executeQuery(final ViewModel viewModel) throws SQLException {
		if (isQueryEmpty()) {
			return;
		}
		// Builds the full query with ORDER BY and row limit and reads all columns of the view.
		executeQuery(viewModel, buildQuery(viewModel, true, true), viewModel.getAllColumnDescs());
	}

	@Override
	public final void executeQuery(final ViewModel viewModel, final String queryPart1, final String queryPart2) throws SQLException {
		if (isQueryEmpty()) {
			return;
		}
		// Unlike the other variant, the caller supplies the SQL in two parts and the user
		// condition is placed between them.
		executeQuery(viewModel, buildQuery(viewModel, queryPart1, queryPart2), viewModel.getAllColumnDescs());
	}

	private void executeQuery(final ViewModel viewModel, final ViewQuery query, final AbstractColumnDesc[] cds) throws SQLException {
		// The buffer and lastQuery are only replaced when the query returned without an exception.
		myRowList = dispatchExecuteQuery(viewModel, query, cds);
		lastQuery = query;
	}

	private List<Object[]> dispatchExecuteQuery(final ViewModel viewModel, final ViewQuery query, final AbstractColumnDesc[] cds) throws SQLException {
		final ViewQuery decoratedQuery = decorateQuery(viewModel.getViewDesc(), query);
		// Off the event dispatch thread the query blocks the caller directly; on it, the query
		// runs in a background worker so the UI can show progress and prompts.
		return !SwingUtilities.isEventDispatchThread() ? doExecuteQuery(viewModel, decoratedQuery, cds) : doExecuteQueryCancellable(viewModel, decoratedQuery, cds);
	}

	private List<Object[]> doExecuteQuery(final ViewModel viewModel, final ViewQuery query, final AbstractColumnDesc[] cds) throws SQLException {
		// The view's before action runs before the query and the after action in finally, so it
		// also runs when the query fails.
		final ActionExecutor actionExecutor = ActionExecutor.of(viewModel);
		actionExecutor.executeBeforeAction();
		try {
			return new JdbcTemplate(viewModel.getViewContext().getInstance(XCNFContentDataSource.class))
					.query(query.getSQL(),
							resultSet -> {
								final List<Object[]> extractedRows = bufferData(resultSet, cds);
								// Set only once all rows were read without error; this path never
								// limits or prompts, so it always reports COMPLETE.
								state = Optional.of(Dbi.State.COMPLETE);
								return extractedRows;
							},
							query.getBindings().toArray());
		}
		catch (final DataAccessException failure) {
			throw SqlExecutor.translateToSQLException(failure);
		}
		finally {
			actionExecutor.executeAfterAction();
		}
	}

	private List<Object[]> doExecuteQueryCancellable(final ViewModel viewModel, final ViewQuery query, final AbstractColumnDesc[] cds) throws SQLException {
		logger.trace("execute query cancellable...");
		// Monitor on which the event thread waits up to 500 ms for the worker to finish or to need
		// the event thread before a progress dialog is created.
		final Object lockEDT = new Object();
		// Holds the progress dialog once it exists, so the worker can wait for its focus and
		// done() can hide and dispose it.
		final AtomicReference<JDialog> optionalProgressDialog = new AtomicReference<>();
		final var worker = new SwingWorker<List<Object[]>, Void>() {
			final List<Object[]> extractedRows = new ArrayList<>();

			final ViewDesc viewDesc = viewModel.getViewDesc();

			// Prompting only makes sense with a positive interval that differs from selectMax,
			// since reaching selectMax ends the query anyway. Uninterruptible instances block the
			// EDT in worker.get() without a modal dialog, so they never prompt.
			boolean shallAsk = !uninterruptible && viewDesc.getSelectInterval() > 0 && viewDesc.getSelectInterval() != viewDesc.getSelectMax() && viewDesc.isMustWarn();

			// Set when the user answers NO; the read loop then stops after the current row.
			boolean skipSubsequent;

			// Guards the published counter shared by the worker thread, which waits, and process()
			// on the event thread, which signals.
			final ReentrantLock lockWorker = new ReentrantLock();
			final java.util.concurrent.locks.Condition promptUser = lockWorker.newCondition();

			// Final row count, written by the worker and read in done() for the warning text.
			int extractedRowsCount;

			/**
			 * Number of buffers published - i.e. for which process(...) yet needs to be
			 * executed.
			 */
			int published;

			@Override
			protected List<Object[]> doInBackground() throws SQLException, InterruptedException {
				// The view's before and after actions wrap the background query the same way as in
				// the direct path.
				final ActionExecutor actionExecutor = ActionExecutor.of(viewModel);
				actionExecutor.executeBeforeAction();
				try {
					return doExecuteQuery();
				}
				finally {
					actionExecutor.executeAfterAction();
				}
			}

			private Dbi.State stateForExtractedRowsCount(int extractedRowsCount) {
				// For example, with selectMax 500 and maxRowNum 100000, exactly 500 rows gives
				// LIMITED, exactly 100000 gives CONSTRAINED, and 320 gives COMPLETE.
				if (extractedRowsCount == viewDesc.getSelectMax()) {
					return Dbi.State.LIMITED;
				}
				return extractedRowsCount == maxRowNum ? Dbi.State.CONSTRAINED : Dbi.State.COMPLETE;
			}

			private List<Object[]> doExecuteQuery() throws SQLException, InterruptedException {
				try {
					logger.trace("do execute query...");
					Global.fireTaskStarted(this);
					return new JdbcTemplate(viewModel.getViewContext().getInstance(XCNFContentDataSource.class))
							.query(query.getSQL(),
									resultSet -> {
										while (resultSet.next()) {
											extractedRows.add(extractRow(resultSet, cds));
											final int rowCount = extractedRows.size();

											// Called after the row is added, so it receives the
											// count including the current row.
											setFetchSize(resultSet, rowCount);

											// With a select interval of 1000 the user is asked
											// after rows 1000, 2000, 3000 and so on, until YES_ALL
											// clears shallAsk.
											if (shallAsk && rowCount >= viewDesc.getSelectInterval() && rowCount % viewDesc.getSelectInterval() == 0) {
												promptUserOnEDT();
											}
											// Checked after the prompt, so a NO answer ends
											// reading right after the row that triggered the
											// question.
											if (skipSubsequent) {
												break;
											}
										}
										extractedRowsCount = extractedRows.size();
										// The state field is shared with the outer instance and is
										// read later by done() and by getState().
										state = Optional.of(stateForExtractedRowsCount(extractedRowsCount));
										return extractedRows;
									},
									query.getBindings().toArray());
				}
				catch (final DataAccessException failure) {
					throw SqlExecutor.translateToSQLException(failure);
				}
				finally {
					// Wakes the event thread in any case, so a fast or failing query is not left
					// waiting for the full 500 ms.
					unlockEDT();
					SwingWorkers.waitForDialogFocus(optionalProgressDialog);
					logger.trace("done with execute query.");
				}
			}

			private void promptUserOnEDT() throws SQLException {
				try {
					// An interrupt while waiting for the user's answer restores the interrupt flag
					// and surfaces as SQLException, which ends the query.
					publishSynchronized();
				}
				catch (final InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					throw new SQLException(interrupted);
				}
			}

			private void publishSynchronized() throws InterruptedException {
				/*
				 * Implements publish, see SwingWorker API documentation.
				 */
				lockWorker.lock();
				try {
					// The event thread may still be blocked in its 500 ms wait, and process() can
					// only run on the event thread; waking it first lets the dialog path continue.
					unlockEDT();
					published++;
					publish((Void) null);
					// Blocks the worker until process() has handled every published prompt, so
					// reading resumes only after the user answered.
					while (published != 0) {
						promptUser.await();
					}
				}
				finally {
					lockWorker.unlock();
				}
			}

			private void unlockEDT() {
				synchronized (lockEDT) {
					lockEDT.notifyAll();
				}
			}

			@Override
			protected void process(final List<Void> chunks) {
				/*
				 * Implements process, see SwingWorker API documentation.
				 */
				lockWorker.lock();
				try {
					// A cancelled worker skips the question, but the counter is still decremented
					// and the worker signalled so that it does not wait forever.
					if (!isCancelled()) {
						processSynchronized();
					}
					published--;
					promptUser.signalAll();
				}
				finally {
					lockWorker.unlock();
				}
			}

			private void processSynchronized() {
				// The message reports the number of rows read so far and asks whether to continue
				// loading.
				final JOptionPanes.Option choice = JOptionPanes.ask(
						Global.getMainFrame(),
						"Ihre Abfrage lieferte bereits " + extractedRows.size() + " Ergebnis-Datens\u00e4tze.\n" + "Soll mit dem Laden fortgefahren werden?",
						"Hinweis");
				switch (choice) {
					// YES_ALL keeps loading and stops further questions for this query.
					case YES_ALL -> shallAsk = false;
					case NO -> {
						state = Optional.of(Dbi.State.INCOMPLETE);
						skipSubsequent = true;
					}
					// CANCEL cancels and interrupts the worker; extractRow then stops reading, and
					// worker.get() reports the query as cancelled.
					case CANCEL -> cancel(true);
				}
			}

			@Override
			protected void done() {
				logger.trace("on done...");
				try {
					// Warns only for views that require warnings and only when the row count hit
					// selectMax or the memory estimate.
					if (viewDesc.isMustWarn() && !state.isEmpty() && (state.get() == Dbi.State.LIMITED || state.get() == Dbi.State.CONSTRAINED)) {
						JOptionPanes.showWarnMessageDialogForMainFrame("<html>Die maximale Anzahl von " + extractedRowsCount + " wurde erreicht.<br>"
								+ "Wahrscheinlich wurden nicht alle vorgehaltenen Daten geladen!");
					}
				}
				finally {
					// Runs even if the warning dialog fails, so the task finished event is always
					// fired and any progress dialog is closed.
					Global.fireTaskFinished(this);
					final JDialog progressDialog = optionalProgressDialog.get();
					if (progressDialog != null) {
						progressDialog.setVisible(false);
						progressDialog.dispose();
					}
					logger.trace("done with done.");
				}
			}
		};
		worker.execute();
		synchronized (lockEDT) {
			try {
				// Waits at most 500 ms; the worker ends the wait early through unlockEDT when it
				// finishes or needs to prompt.
				lockEDT.wait(500L);
			}
			catch (final InterruptedException ignored) {
				Loggers.logIgnoredThrowable(logger, ignored);
			}
		}

		// Only queries still running after the wait get a document-modal progress dialog, so short
		// queries show none.
		if (!worker.isDone() && !uninterruptible) {
			final Window owner = ViewPanels.getOwnerOf(viewModel.getViewPanel());
			final String title = String.format("Lade Daten f\u00fcr %s ...", ViewModels.getViewTitle(viewModel));
			optionalProgressDialog
					.set(
							JDialogs
									.newProgressDialog(
											worker,
											owner,
											title,
											Dialog.ModalityType.DOCUMENT_MODAL,
											true,
											XCNFDataSources.isInterruptingTransactionsSupported(viewModel.getViewContext().getDataSource())));
			/*
			 * Avoids unnecessary flickering by skipping centering and fade-in
			 */
			if (!worker.isDone()) {
				// The worker can finish while the dialog is created; checking again avoids
				// centering and fading in a dialog that done() is about to close.
				final JDialog progressDialog = optionalProgressDialog.get();
				Utilities.centerDialogToReference(progressDialog, Global.getMainFrame());
				JDialogUtilities.fadeIn(progressDialog, 0);
			}
		}
		try {
			// Blocks the event thread until the worker delivers its rows or fails.
			return worker.get();
		}
		catch (InterruptedException | CancellationException failure) {
			logger.debug("Encountered interrupted or cancellation Exception.", failure);
			Thread.currentThread().interrupt();
			// Cancellation or interruption yields an empty row list with state CANCELLED instead
			// of an exception, and re-sets the interrupt flag.
			state = Optional.of(Dbi.State.CANCELLED);
			return new ArrayList<>();
		}
		catch (final ExecutionException failure) {
			// Errors thrown inside the worker, such as a translated SQLException, reach the caller
			// wrapped as the cause.
			throw new SQLException("Background data retrieval failed.", failure);
		}
		finally {
			logger.trace("got result.");
		}
	}

	@Override
	public final ViewQuery buildQuery(ViewModel viewModel, boolean orderBy, boolean limitRowNum) {
		// Tracks whether the SQL built so far already has a WHERE clause, so each appended
		// condition uses the right keyword.
		boolean addAnd = myContainsWhere;
		// StringBuilder der Query erzeugen
		final StringBuilder sql =
				new StringBuilder(
						myQuery
								.map(QueryPart::getSQL)
								.orElse(""));
		// Parameterbindungen der Query übernehmen
		List<Object> bindings =
				myQuery
						.map(QueryPart::getBindings)
						.orElseGet(Collections::emptyList);

		/*
		 * Modify where
		 */
		if (myWhereModifier != null) {
			// The modifier edits the SQL in place and returns the new state of addAnd.
			addAnd = myWhereModifier.modifyWhere(sql, addAnd);
		}
		/*
		 * Append WHERE from user
		 */
		if (!Condition.of().equals(myWhereUsr) && !Annotations.isAnnotated(Annotation.Type.NO_ADDITIONAL_WHERE_CONDITIONS, viewModel.getViewDesc().getAnnotations())) {
			// Skipped for views annotated NO_ADDITIONAL_WHERE_CONDITIONS, in which case the user
			// condition and its bindings are ignored.
			sql.append(addAnd ? "\nAND " : "\nWHERE ").append(myWhereUsr.getSQL());
			// Bindings are concatenated in the order the conditions appear in the SQL: query
			// bindings first, then user condition bindings.
			bindings = bindings.isEmpty()
					? myWhereUsr.getBindings()
					: Stream.concat(bindings.stream(), myWhereUsr.getBindings().stream()).toList();
			addAnd = true;
		}
		/*
		 * For PostgreSQL no ROWNUM condition is added to the WHERE clause; the
		 * result is limited by a FETCH FIRST clause after the ORDER BY instead.
		 */
		boolean postgresql = viewModel.getViewContext().getDataSource().getDatabaseProduct() == XCNFDataSource.DatabaseProduct.POSTGRESQL;
		/*
		 * Query auf max. Anzahl der Ergebnisse begrenzen. Die maximale Anzahl der
		 * anzeigbaren Ergebnisse wird dabei aus der aktuell verfuegbaren
		 * Systemspeicherkapazitaet geschaetzt.
		 */
		if (limitRowNum && !postgresql) {
			// The ROWNUM condition joins the WHERE clause before ORDER BY; for example "...\nAND
			// ROWNUM<=500\nORDER BY NAME".
			maxRowNum = estimateMaxRowNum(viewModel);
			addRowNumLimit(sql, viewModel, addAnd);
		}
		// ORDER BY anhaengen
		if (orderBy) {
			// Skipped when orderBy is false; then neither ORDER BY value is used.
			addOrderBy(sql);
		}
		/*
		 * Erst nach dem ORDER BY hängen wir die FETCH FIRST Zeile an.
		 */
		if (limitRowNum && postgresql) {
			// FETCH FIRST must follow ORDER BY, so on PostgreSQL the limit is added only here; for
			// example "...\nORDER BY NAME FETCH FIRST 500 ROWS ONLY".
			maxRowNum = estimateMaxRowNum(viewModel);
			addSqlStandardRowNumLimit(sql, viewModel);
		}
		// maxRowNum is only updated when limitRowNum is true; otherwise it keeps the value of an
		// earlier build.
		return ViewQueries.resolveQueryParameters(viewModel, sql.toString(), bindings.toArray());
	}

	private void addSqlStandardRowNumLimit(StringBuilder sql, final ViewModel viewModel) {
		// Views annotated NO_ROWNUM_LIMIT get no limit; otherwise the clause is appended to the
		// builder returned by SqlTools.escapeFromPossibleSqlLineComment.
		if (!Annotations.isAnnotated(Annotation.Type.NO_ROWNUM_LIMIT, viewModel.getViewDesc().getAnnotations())) {
			SqlTools
					.escapeFromPossibleSqlLineComment(sql)
					.append(getFetchFirstConstraint(getLimit(viewModel.getViewDesc(), maxRowNum)));
		}
	}

	private void addRowNumLimit(StringBuilder sql, final ViewModel viewModel, boolean addAnd) {
		if (!Annotations.isAnnotated(Annotation.Type.NO_ROWNUM_LIMIT, viewModel.getViewDesc().getAnnotations())) {
			// Uses the same AND or WHERE choice as the other appended conditions.
			sql.append(addAnd ? "\nAND " : "\nWHERE ").append(getRowNumConstraint(getLimit(viewModel.getViewDesc(), maxRowNum)));
		}
	}

	/**
	 * fügt dem SQL ein ORDER BY hinzu
	 *
	 * @param sql
	 */
	private void addOrderBy(final StringBuilder sql) {
		// ORDER BY anhaengen
		if (myOrderByUsr != null) {
			// A user ORDER BY replaces the view's own ORDER BY; they are never combined.
			sql.append("\nORDER BY ").append(myOrderByUsr);
		}
		else if (myOrderBy != null) {
			sql.append("\nORDER BY ").append(myOrderBy);
		}
	}

	static int estimateMaxRowNum(final ViewModel viewModel) {
		// Divides the JVM's maximum heap by the estimated bytes per row; for example 1,000,000,000
		// bytes at 100 bytes per row gives 10,000,000 rows, and the result is capped at
		// Integer.MAX_VALUE.
		return (int) Math.min(Runtime.getRuntime().maxMemory() / estimateBytesPerRowOf(viewModel), Integer.MAX_VALUE);
	}

	/**
	 * selectMax -1 means no configured limit: with maxRowNum 10000, selectMax -1 gives 10000 and
	 * selectMax 500 gives 500.
	 */
	static final int getLimit(final ViewDesc viewDesc, final int maxRowNum) {
		// Limitierung auf selectMax oder maximale Anzahl der Zeilen
		return viewDesc.getSelectMax() == -1 ? maxRowNum : Math.min(viewDesc.getSelectMax(), maxRowNum);
	}

	static String getRowNumConstraint(final int rowNumLimit) {
		// For example 500 gives "ROWNUM<=500".
		return "ROWNUM<=%d".formatted(rowNumLimit);
	}

	static String getFetchFirstConstraint(final int rowNumLimit) {
		// For example 500 gives "FETCH FIRST 500 ROWS ONLY".
		return "FETCH FIRST %d ROWS ONLY".formatted(rowNumLimit);
	}

	private ViewQuery buildQuery(ViewModel viewModel, String queryPart1, String queryPart2) {
		final StringBuilder query = new StringBuilder();
		final List<Object> bindings = new ArrayList<>();
		query.append(queryPart1);
		// Unlike the other buildQuery, the where modifier and the NO_ADDITIONAL_WHERE_CONDITIONS
		// annotation are not considered here.
		if (!Condition.of().equals(myWhereUsr)) {
			query.append(myContainsWhere ? "\nAND " : "\nWHERE ").append(myWhereUsr.getSQL());
			bindings.addAll(myWhereUsr.getBindings());
		}
		query.append(queryPart2);
		final ViewDesc viewDesc = viewModel.getViewDesc();
		// Only a configured selectMax limits this query, and it is always written as FETCH FIRST,
		// whatever the database product; the memory estimate is not used.
		if (viewDesc.getSelectMax() != -1 && !Annotations.isAnnotated(Annotation.Type.NO_ROWNUM_LIMIT, viewModel.getViewDesc().getAnnotations())) {
			SqlTools
					.escapeFromPossibleSqlLineComment(query)
					.append(getFetchFirstConstraint(viewDesc.getSelectMax()));
		}
		// View context properties in the SQL text are expanded before the query is created; the
		// bindings come only from the user condition.
		return ViewQuery.of(ViewContexts.expandProperty(viewModel.getViewContext(), query.toString()), bindings.toArray(Object[]::new));
	}

	/**
	 * Returns the last query that was executed.
	 */
	@Override
	public final ViewQuery getLastQuery() {
		return lastQuery;
	}

	/**
	 * Reads all remaining rows; setFetchSize is called before each row is added, so it receives
	 * the 0-based index of the row being read.
	 */
	List<Object[]> bufferData(ResultSet resultSet, AbstractColumnDesc[] columnDescs) throws SQLException {
		final List<Object[]> extractedRows = new ArrayList<>(100);
		while (resultSet.next()) {
			final int rowCount = extractedRows.size();

			setFetchSize(resultSet, rowCount);

			extractedRows.add(extractRow(resultSet, columnDescs));
		}

		return extractedRows;
	}

	private Object[] extractRow(ResultSet resultSet, AbstractColumnDesc[] columnDescs) throws SQLException {
		// Thread.interrupted() clears the flag, so it is set again before throwing, leaving the
		// interruption visible to callers such as the worker.
		if (!uninterruptible && Thread.interrupted()) {
			final String msg = "cancelled";
			Thread.currentThread().interrupt();
			throw new SQLException(msg, new InterruptedException());
		}
		final Object[] rowData = new Object[columnDescs.length];
		// Same column rule as in doRefreshRow: reading stops at the first added column.
		for (int k = 0; k < rowData.length && !columnDescs[k].isAdded(); k++) {
			rowData[k] = columnDescs[k].getResultSetValue(resultSet, k + 1);
		}
		return rowData;
	}

	@Override
	public final Optional<Dbi.State> getState() {
		return state;
	}

	@Override
	public ViewModel loadViewModel(ViewModel viewModel) {
		// Buffered rows from the last executeQuery are handed over once: the buffer is cleared in
		// finally, so a second call without a new query only runs init(0).
		if (!myRowList.isEmpty()) {
			try {
				viewModel.setDbi(this);
				viewModel.init(0);
				viewModel.setRowList(myRowList);
			}
			finally {
				myRowList.clear();
			}
		}
		else {
			viewModel.init(0);
		}
		return viewModel;
	}

	/**
	 * Complete method. It calls {@link #store(DbiRawModel, boolean, boolean,
	 * boolean)} and {@link #confirm(DbiRawModel)}.
	 */
	@Override
	public final void save(final DbiRawModel dbiModel, final boolean insert, final boolean update, final boolean delete, final boolean commit) throws DbiException {
		// Order matters: store records the handled rows, confirm resets their flags and moves the
		// insert base, and only then is the data source committed if requested.
		store(dbiModel, insert, update, delete);
		confirm(dbiModel);
		if (commit) {
			// A view without a data source skips the commit without an error.
			final XCNFDataSource dataSource = dbiModel.getViewModel().getViewContext().getDataSource();
			if (dataSource != null) {
				dataSource.commit();
			}
		}
	}

	/**
	 * This method stores a stable representation of the table
	 * {RawModel#row_modified}. A stable representation in terms of
	 * modifications at dbiModel changes of values. During storing old rows are
	 * deleted, new rows inserted and modifications to rows saved.
	 *
	 * @param dbiModel Data model of the table whose changes should be saved.
	 * @param insert   Insert rows.
	 * @param update   Update rows.
	 * @param delete   Delete rows.
	 *
	 * @throws DbiException
	 */
	@Override
	public final void store(final DbiRawModel dbiModel, final boolean insert, final boolean update, final boolean delete) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		logger.debug("About to store...");

		try {
			final RawModel internalModel = viewModel.getRawModel();
			// Rows below insertBase were loaded from or already stored in the database; rows from
			// insertBase up to rows were added since the last confirm.
			final int rows = internalModel.getRowCount();

			final int insertBase = internalModel.getStoredRowCount();
			myUpdated = new int[rows];
			Arrays.fill(myUpdated, -1);
			// The bookkeeping is rebuilt on every store, so confirm only sees the rows of the most
			// recent store.
			myCurrent = 0;

			/*
			 * Loop for all fields of the internal data block.
			 */
			for (int valueIndex = 0; valueIndex < rows; valueIndex++) {
				// Invalid rows, such as deleted rows already confirmed, are skipped entirely.
				if (internalModel.isInvalid(valueIndex)) {
					continue;
				}
				if (internalModel.isDeleted(valueIndex)) {
					if (delete) {
						// A deleted row that was never stored has no database row, so no DELETE is
						// run, but it is still recorded so that confirm marks it invalid.
						if (valueIndex < insertBase) {
							deleteRow(dbiModel, valueIndex);
						}
						myUpdated[myCurrent++] = valueIndex;
					}
					continue;
				}
				// With rows 5 and insertBase 3, indices 3 and 4 are inserted and indices 0 to 2
				// are candidates for update.
				if (valueIndex >= insertBase) {
					if (insert) {
						insertRow(dbiModel, valueIndex);
						myUpdated[myCurrent++] = valueIndex;
					}
				}
				else if (update) {
					// Only rows for which an UPDATE actually ran are recorded, so confirm leaves
					// the flags of unchanged rows as they were.
					if (checkAndSaveRow(dbiModel, valueIndex)) {
						myUpdated[myCurrent++] = valueIndex;
					}
				}
			}
		}
		catch (DbiException | RuntimeException exc) {
			/*
			 * Discard transaction on failure.
			 */
			viewModel.getViewContext().getDataSource().rollback();
			// After the rollback no row counts as stored, so a later confirm resets no flags.
			myUpdated = new int[0];
			myCurrent = 0;
			throw exc;
		}
	}

	@Override
	public final void setUpdated(int size, int[] updated) {
		// Replaces the bookkeeping with a copy, so later changes to the caller's array do not
		// affect confirm.
		myCurrent = size;
		myUpdated = updated.clone();
	}

	/**
	 * This method modifies the insert base and data modified status for all rows
	 * that are stored in the in <code>dbiModel</code>.
	 * <p>
	 * Passing the <code>dbiModel</code> to the DBI allows the DBI to reset the
	 * modification and removal flags of rows that have been stored. This provides a
	 * stable representation of the table {@link RawModel#row_modified}.
	 */
	@Override
	@Deprecated(since = "11.1")
	public final void confirm(final DbiRawModel dbiModel) {
		final int rows = dbiModel.getRowCount();
		final int insertBase = dbiModel.getStoredRowCount();

		// Deleted rows become invalid so later stores skip them; other recorded rows lose their
		// modified flag.
		for (int updatedIndex = 0; updatedIndex < myCurrent; updatedIndex++) {
			final int index = myUpdated[updatedIndex];
			if (dbiModel.isDeleted(index)) {
				dbiModel.setDeleted(false, index);
				dbiModel.setInvalid(true, index);
			}
			else {
				dbiModel.setRowModified(false, index);
			}
		}

		// Every row added since the last confirm loses its modified flag, whether or not it was in
		// the recorded list.
		for (int valueIndex = insertBase; valueIndex < rows; valueIndex++) {
			dbiModel.setRowModified(false, valueIndex);
		}

		// All current rows now count as stored, so the next store updates them instead of
		// inserting them again.
		dbiModel.setInsertBase(rows);
		myCurrent = 0;
		myUpdated = new int[0];
	}

	/**
	 * Clears the cached rows and the pending update bookkeeping.
	 */
	@Override
	public void reset() {
		// Clears the row buffer and the recorded row indices, so a later confirm resets no row
		// flags.
		myRowList.clear();
		myCurrent = 0;
		myUpdated = new int[0];
	}

	private void deleteRow(DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final ViewDesc viewDesc = viewModel.getViewDesc();
		final XCNFDataSource dataSource = viewModel.getViewContext().getDataSource();

		// The first write of a store opens the transaction that save commits or store's failure
		// handling rolls back.
		if (!dataSource.hasTransaction()) {
			dataSource.beginTransaction();
		}

		// Permission is checked only when the view defines access control SQL and the user is not
		// a super user.
		if (viewDesc.getAcSql() != null && !ViewContexts.isSuperUser(viewModel.getViewContext())) {
			checkDelete(dbiModel, valueIndex);
		}

		// Configured delete statements replace the generated DELETE completely.
		final List<SqlTemplate> templates = statementToTemplateCache.getUnchecked(Strings.nullToEmpty(viewDesc.getDeleteStatements()));
		if (!templates.isEmpty()) {
			customDeleteRow(dbiModel, valueIndex, templates);
			return;
		}
		defaultDeleteRow(dbiModel, valueIndex);
	}

	private void defaultDeleteRow(final DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final AccessDesc[] ads = viewModel.getAccessDescs();
		final int size = ads.length;
		// Tables are deleted from last to first, the reverse of the order defaultInsertRow inserts
		// them.
		for (int i = size - 1; i >= 0; i--) {
			final StringBuilder query = new StringBuilder(256);
			query.append(DELETE_FROM);
			final String schema = ads[i].getDbSchema();
			if (schema != null) {
				query.append(schema).append('.');
			}
			final String table = ads[i].getDbTable();
			query.append(table);
			query.append(myLink);
			query.append("\nWHERE ");
			// The WHERE clause is filled from the key values of this row for access descriptor i.
			Dbi.getKeysForValueIndex(query, i, dbiModel, valueIndex, false);
			final String deleteString = query.toString();
			try {
				SqlExecutor.executeCmd(viewModel.getViewContext(), deleteString);
				// The modifier is notified after the statement at position myModIndex, once per
				// row.
				if (myModifier != null && i == myModIndex) {
					myModifier.addAfterStore(Dbi.OperationType.DELETE, dbiModel, valueIndex);
				}
			}
			catch (final SQLException failure) {
				throw new DbiException(DbiException.Type.DELETE, deleteString, failure, valueIndex, dbiModel, false);
			}
		}
	}

	private void customDeleteRow(final DbiRawModel dbiModel, final int valueIndex, final List<SqlTemplate> templates) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		// Templates run in configured order; the first failing one stops the row with a
		// DbiException that holds the SQL.
		for (int i = 0; i < templates.size(); i++) {
			final String sql = templates.get(i).getSQL(dbiModel, valueIndex);
			try {
				SqlExecutor.executeCmd(viewModel.getViewContext(), sql);
				if (myModifier != null && i == myModIndex) {
					myModifier.addAfterStore(Dbi.OperationType.DELETE, dbiModel, valueIndex);
				}
			}
			catch (final SQLException failure) {
				throw new DbiException(DbiException.Type.DELETE, sql, failure, valueIndex, dbiModel, false);
			}
		}
	}

	private void insertRow(final DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final XCNFDataSource dataSource = viewModel.getViewContext().getDataSource();

		if (!dataSource.hasTransaction()) {
			dataSource.beginTransaction();
		}

		// The insert runs before the access check, because the check reads owner and agent from
		// the new row; a failed check ends in store's rollback.
		doInsertRow(dbiModel, valueIndex);
		checkInsert(dbiModel, valueIndex);
	}

	private void doInsertRow(final DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final ViewDesc viewDesc = viewModel.getViewDesc();
		// Configured insert statements replace the generated INSERT completely.
		final List<SqlTemplate> templates = statementToTemplateCache.getUnchecked(Strings.nullToEmpty(viewDesc.getInsertStatements()));
		if (!templates.isEmpty()) {
			customInsertRow(dbiModel, valueIndex, templates);
			return;
		}
		defaultInsertRow(dbiModel, valueIndex);
	}

	private void defaultInsertRow(final DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final AccessDesc[] ads = viewModel.getAccessDescs();
		// With no writable table the row is left unstored without an error, only a logged warning.
		if (ads.length == 0) {
			logger.warn("Can't insert rows of view {} since no writable tables exists.", viewModel.getViewDesc().getViewName());
			return;
		}
		final AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
		boolean hasClobs = false;
		final int size = ads.length;
		for (int i = 0; i < size; i++) {
			final StringBuilder query = new StringBuilder(512);
			query.append(INSERT_INTO);
			final StringBuilder values = new StringBuilder(256);
			values.append(VALUES);

			if (ads[i].getDbSchema() != null) {
				query.append(ads[i].getDbSchema()).append('.');
			}
			final String table = ads[i].getDbTable();
			query.append(table);

			query.append(myLink);
			query.append(" (");

			// Key columns are written first, except hidden keys; a visible key column that is not
			// writable aborts the insert.
			final int[] pkIndex = ads[i].getPkIndex();
			boolean first = true;
			int columns = pkIndex.length;
			for (int k = 0; k < columns; k++) {
				final AbstractColumnDesc columnDesc = cds[pkIndex[k]];
				if (!columnDesc.isHiddenKey()) {
					if (columnDesc.writeable == 0) {
						// Key columns must be writable on insert
						throw new IllegalStateException("Discarded attempt to use non-writable key column '%s.%s' on insert!"
								.formatted(columnDesc.getViewModel().getViewDesc().getViewName(), columnDesc.getColumnName()));
					}
					if (first) {
						first = false;
					}
					else {
						query.append(',');
						values.append(',');
					}
					query.append(columnDesc.dbColumn);
					values.append(dbiModel.getStoreValueFor(valueIndex, pkIndex[k]));
				}
			}

			// Then all writable non-key columns follow, so both lists keep matching order, for
			// example "INSERT INTO S.T (ID,NAME) VALUES (1,'x')".
			final int[] index = ads[i].getIndex();
			columns = index.length;
			for (int k = 0; k < columns; k++) {
				final AbstractColumnDesc columnDesc = cds[index[k]];
				// The flag is set even for non-writable CLOB columns and is not reset per table,
				// so updateClobs runs for every later table too.
				if (columnDesc instanceof ColumnDescClob) {
					hasClobs = true;
				}
				if (columnDesc.writeable == 0) {
					continue;
				}
				if (first) {
					first = false;
				}
				else {
					query.append(',');
					values.append(',');
				}
				query.append(columnDesc.dbColumn);
				// The real CLOB text is not inlined; the column gets a placeholder value and the
				// text is written afterwards by updateClobs with a bound parameter.
				if (columnDesc instanceof ColumnDescClob) {
					values.append("'<CLOB>'");
				}
				else {
					values.append(dbiModel.getStoreValueFor(valueIndex, index[k]));
				}
			}
			query.append(values);
			query.append(')');

			final String insertString = query.toString();
			try {
				SqlExecutor.executeCmd(viewModel.getViewContext(), insertString);
				// Runs only after the statement succeeded, and before the CLOBs are written.
				dbiModel.copyKeyValues(valueIndex);
				if (hasClobs) {
					updateClobs(dbiModel, valueIndex, i, true);
				}
				if (myModifier != null && i == myModIndex) {
					myModifier.addAfterStore(Dbi.OperationType.INSERT, dbiModel, valueIndex);
				}
			}
			catch (final SQLException exc) {
				throw new DbiException(DbiException.Type.INSERT, insertString, exc, valueIndex, dbiModel, true);
			}
		}
	}

	/**
	 * Writes CLOB columns through a parameterised UPDATE with values bound as Types.CLOB, so long
	 * texts avoid the inlined SQL the other statements use.
	 */
	private void updateClobs(final DbiRawModel dbiModel, final int valueIndex, final int accessIndex, boolean insertMode) {
		final StringBuilder cmd = new StringBuilder(512);
		cmd.append("update ");
		final ViewModel viewModel = dbiModel.getViewModel();
		final AccessDesc accessDesc = viewModel.getAccessDescs()[accessIndex];
		int[] index = accessDesc.getIndex();
		int columns = index.length;

		if (accessDesc.getDbSchema() != null) {
			cmd.append(accessDesc.getDbSchema()).append('.');
		}
		final String table = accessDesc.getDbTable();
		cmd.append(table).append(myLink).append(" SET ");
		boolean first = true;
		final AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
		for (int k = 0; k < columns; k++) {
			final AbstractColumnDesc columnDesc = cds[index[k]];
			// In insert mode every CLOB column is written; in update mode only modified ones.
			if (!dbiModel.isModified(valueIndex, index[k]) && !insertMode) {
				continue;
			}
			if (!(columnDesc instanceof ColumnDescClob)) {
				continue;
			}
			// Columns with writeable 0 or 1 are never written here, matching the rule in
			// defaultUpdateRow.
			if (columnDesc.writeable == 0 || columnDesc.writeable == 1) {
				continue;
			}

			if (first) {
				first = false;
			}
			else {
				cmd.append(',');
			}
			cmd.append(columnDesc.dbColumn).append("=?");
		}

		// Without any qualifying CLOB column no statement is run.
		if (!first) {
			cmd.append("\nWHERE ");
			Dbi.getKeysForValueIndex(cmd, accessIndex, dbiModel, valueIndex, false);

			// The filter repeats the loop's conditions, so the bound values line up one to one
			// with the "=?" placeholders.
			final String[] updatedClobs = IntStream.range(0, columns)
					.filter(column -> {
						AbstractColumnDesc columnDesc = cds[index[column]];
						return (dbiModel.isModified(valueIndex, index[column]) || insertMode)
								&& columnDesc instanceof ColumnDescClob
								&& columnDesc.writeable != 0
								&& columnDesc.writeable != 1;
					})
					.mapToObj(column -> (String) dbiModel.getValue(valueIndex, index[column]))
					.toArray(String[]::new);

			// Every parameter is typed Types.CLOB; the arrays are equal in length.
			int[] argTypes = Arrays.stream(updatedClobs).mapToInt(clob -> Types.CLOB).toArray();

			// Unlike the other statements, this one runs through a JdbcTemplate on the view's data
			// source rather than SqlExecutor.
			new JdbcTemplate(viewModel.getViewContext().getDataSource()).update(cmd.toString(), updatedClobs, argTypes);
		}
	}

	private void customInsertRow(final DbiRawModel dbiModel, final int valueIndex, final List<SqlTemplate> templates) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		for (int i = 0; i < templates.size(); i++) {
			final String sql = templates.get(i).getSQL(dbiModel, valueIndex);
			try {
				SqlExecutor.executeCmd(viewModel.getViewContext(), sql);
				dbiModel.copyKeyValues(valueIndex);
				if (myModifier != null && i == myModIndex) {
					myModifier.addAfterStore(Dbi.OperationType.INSERT, dbiModel, valueIndex);
				}
			}
			catch (final SQLException failure) {
				throw new DbiException(DbiException.Type.INSERT, sql, failure, valueIndex, dbiModel, true);
			}
		}
	}

	/**
	 * Returns whether an update was carried out, which store uses to decide if the row is recorded
	 * for confirm.
	 */
	private boolean checkAndSaveRow(final DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final XCNFDataSource dataSource = viewModel.getViewContext().getDataSource();

		if (!dataSource.hasTransaction()) {
			dataSource.beginTransaction();
		}

		final ViewDesc viewDesc = viewModel.getViewDesc();
		final List<SqlTemplate> templates = statementToTemplateCache.getUnchecked(Strings.nullToEmpty(viewDesc.getUpdateStatements()));
		// With templates, any modified column of the view triggers the update; without templates,
		// only a modified column that belongs to some access descriptor does.
		if (
		// If column dependent SQL templates exist
		(!templates.isEmpty() &&
		// and no column was modified
				IntStream.range(0, dbiModel.getViewModel().getColumnCount())
						.noneMatch(columnIndex -> dbiModel.isModified(valueIndex, columnIndex)))
				// or no SQL templates exists
				|| (templates.isEmpty() &&
				// and no access desc has at least one column changed
				Arrays.stream(viewModel.getAccessDescs())
						.noneMatch(ad -> Arrays.stream(ad.getIndex())
								.anyMatch(writableColumnIndex -> dbiModel.isModified(valueIndex, writableColumnIndex))))) {
			return false;
		}

		// Columns with updater configuration are refreshed before the SQL is built, so their new
		// values are part of the statement.
		processUpdater(dbiModel, valueIndex);

		if (!templates.isEmpty()) {
			customUpdateRow(dbiModel, valueIndex, templates);
			return true;
		}

		// The same rule as for deletes: access control applies only with access control SQL and a
		// non-super user.
		boolean accessControl = viewDesc.getAcSql() != null && !ViewContexts.isSuperUser(viewModel.getViewContext());

		return defaultUpdateRow(dbiModel, valueIndex, accessControl);

	}

	private void customUpdateRow(final DbiRawModel dbiModel, final int valueIndex, final List<SqlTemplate> templates) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		for (int i = 0; i < templates.size(); i++) {
			final String sql = templates.get(i).getSQL(dbiModel, valueIndex);
			try {
				SqlExecutor.executeCmd(viewModel.getViewContext(), sql);
				dbiModel.copyKeyValues(valueIndex);
				if (myModifier != null && i == myModIndex) {
					myModifier.addAfterStore(Dbi.OperationType.UPDATE, dbiModel, valueIndex);
				}
			}
			catch (final SQLException failure) {
				throw new DbiException(DbiException.Type.UPDATE, sql, failure, valueIndex, dbiModel, false);
			}
		}
	}

	/**
	 * Builds one UPDATE per access descriptor from the row's modified writable columns, checks
	 * permissions while doing so, and returns true if any table needed a statement or CLOB write.
	 */
	private boolean defaultUpdateRow(final DbiRawModel dbiModel, final int valueIndex, final boolean accessControl) throws DbiException {
		// whether this function did any modification at all
		boolean ret = false;

		final ViewModel model = dbiModel.getViewModel();
		boolean hasClobs = false;

		// only used if access control is needed
		// Annahme: anders als beim INSERT ist beim UPDATE keine Zugriffspruefung
		// erforderlich, falls keine Spalten modifiziert sind
		boolean updateChecked;

		ViewDesc viewDesc = model.getViewDesc();

		final AbstractColumnDesc[] cds = model.getAllColumnDescs();
		final AccessDesc[] ads = model.getAccessDescs();
		for (int i = 0; i < ads.length; i++) {
			final StringBuilder query = new StringBuilder(512);
			query.append(UPDATE);
			final int[] index = ads[i].getIndex();
			int columns = index.length;
			updateChecked = false;

			if (ads[i].getDbSchema() != null) {
				query.append(ads[i].getDbSchema()).append('.');
			}
			final String table = ads[i].getDbTable();
			query.append(table).append(myLink).append(" SET ");
			
			boolean first = true;
			for (int k = 0; k < columns; k++) {
				final int mappedColumnIndex = index[k];
				final AbstractColumnDesc columnDesc = cds[mappedColumnIndex];
				// Unmodified columns are left out, so the SET list contains only changes.
				if (!dbiModel.isModified(valueIndex, mappedColumnIndex)) {
					continue;
				}
				// Such columns only set hasClobs; they never add to the SET list or clear first.
				if (columnDesc instanceof ColumnDescClob) {
					// CLOB columns are written separately by updateClobs
					hasClobs = true;
					continue;
				}
				else if (columnDesc.writeable == 0) {
					// Columns with writeable 0 are never updated.
					continue;
				}
				else if (columnDesc.writeable == 1) {
					// Columns with writeable 1 are never updated.
					continue;
				}
				else if (first) {
					// nur beim ersten Mal
					first = false;
					// Owner, agent and the user key are read only once per table, when the first
					// column is actually written.
					if (accessControl) {
						myKey = AgentType.getKey(model.getViewContext(), viewDesc.getKeyType());
						tryToExtractAuthorizedOwnerAndAgent(dbiModel, valueIndex);
					}
				}
				else {
					query.append(',');
				}

				if (accessControl) {
					// Owner and agent columns, writeable 8 or 9, need the grant check; other
					// columns need the agent check once per table unless an updater computed them.
					if (isAgentOrOwner(columnDesc.writeable)) {
						checkGrant(dbiModel, valueIndex, mappedColumnIndex);
					}
					/*
					 * Falls wir schon beim Zugriffsrecht einmal sind, koennen wir hier auch gleich
					 * pruefen, ob das Feld myUpdater es schon berechnet hatte.
					 */
					else if (!updateChecked && IntStream.of(myUpdater).noneMatch(updater -> updater == mappedColumnIndex)) {
						checkUpdate(valueIndex, dbiModel);
						updateChecked = true;
					}
				}

				// The stored value is inlined as SQL text, for example "NAME='x'" in "UPDATE S.T
				// SET NAME='x',AGE=3".
				query.append(columnDesc.dbColumn)
						.append('=')
						.append(dbiModel.getStoreValueFor(valueIndex, mappedColumnIndex));
			}

			// spezifiziere die Werte mit der Tabellen-WHERE-Klausel
			// bei Clobs für das Select-For-Update.
			if (!first || hasClobs) {
				// The key condition is also added when only CLOBs changed, though then only
				// updateClobs runs.
				query.append("\nWHERE ");
				Dbi.getKeysForValueIndex(query, i, dbiModel, valueIndex, false);

				// The UPDATE itself runs only if at least one non-CLOB column was added.
				if (!first) {
					String updateString = query.toString();
					try {
						SqlExecutor.executeCmd(model.getViewContext(), updateString);
						dbiModel.copyKeyValues(valueIndex);
					}
					catch (final SQLException failure) {
						throw new DbiException(DbiException.Type.UPDATE, updateString, failure, valueIndex, dbiModel, false);
					}
				}

				// CLOBs are written after the plain columns with their own statement.
				if (hasClobs) {
					updateClobs(dbiModel, valueIndex, i, false);
				}

				// The modifier is told about the update once per row, after the table at
				// myModIndex.
				if (myModifier != null && i == myModIndex) {
					myModifier.addAfterStore(Dbi.OperationType.UPDATE, dbiModel, valueIndex);
				}
				ret = true;
			}

			/*
			 * note: query contains at least one value assignment iff first == false.
			 */
			if (!first && accessControl) {
				// Owner and agent are read again after the update, so a changed owner or agent
				// column is checked against the values now stored.
				updateChecked = false;

				/*
				 * Nach dem Update werden owner und agent neu gelesen, um sie erneut mit dem
				 * Nutzerschluessel zu vergleichen; geprueft wird nur, wenn die Spalte
				 * geaendert wurde.
				 */
				tryToExtractAuthorizedOwnerAndAgent(dbiModel, valueIndex);

				// At most one agent check per table: it runs for the first modified owner or agent
				// column that no updater computed.
				for (int k = 0; k < columns; k++) {
					int mappedColumnIndex = index[k];
					if (!dbiModel.isModified(valueIndex, mappedColumnIndex)) {
						continue;
					}
					/*
					 * Spalten, die myUpdater schon berechnet hatte, werden nicht geprueft.
					 */
					else if (isAgentOrOwner(cds[mappedColumnIndex].writeable) && !updateChecked
							&& IntStream.of(myUpdater).noneMatch(updater -> updater == mappedColumnIndex)) {
						checkUpdate(valueIndex, dbiModel);
						updateChecked = true;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Per the rights scheme in the field comments, 9 marks a writeable and 8 an owner column.
	 */
	private static boolean isAgentOrOwner(final int writable) {
		return writable == 9 || writable == 8;
	}

	/**
	 * only check update when it's a simple table
	 *
	 * @throws DbiException
	 */
	private void checkUpdate(final int valueIndex, final DbiRawModel dbiModel) throws DbiException {
		// Succeeds only when the agent read by tryToExtractAuthorizedOwnerAndAgent equals the
		// user's key; that read must have happened before.
		final ViewModel viewModel = dbiModel.getViewModel();
		myKey = AgentType.getKey(viewModel.getViewContext(), viewModel.getViewDesc().getKeyType());
		if (myAgent != myKey) {
			throw new DbiException(DbiException.Type.ACCESS_UPDATE, valueIndex, dbiModel, false);
		}
	}

	private void processUpdater(DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		// The updater index list is built once per instance, from the column set of the first row
		// that gets updated.
		if (myUpdater == null) {
			makeUpdater(viewModel.getAllColumnDescs());
		}

		try {
			final AbstractColumnDesc[] cds = viewModel.getAllColumnDescs();
			for (final int element : myUpdater) {
				AbstractColumnDesc columnDesc = cds[element];
				// The row index is recomputed for each column from the value index; any failure of
				// an updater becomes a NON_SQL DbiException for this row.
				final int rowIndexToUpdate = viewModel.getRowIndex(valueIndex);
				columnDesc.autoUpdate(viewModel, rowIndexToUpdate);
			}
		}
		catch (Exception exc) {
			throw new DbiException(DbiException.Type.NON_SQL, exc.getMessage(), exc, valueIndex);
		}
	}

	private void makeUpdater(final AbstractColumnDesc[] cds) {
		// For example, if only columns 2 and 5 have an updater configuration, myUpdater is {2, 5}.
		myUpdater = IntStream.range(0, cds.length)
				.filter(columnIndex -> cds[columnIndex].hasUpdaterKonfiguration())
				.toArray();
	}

	/**
	 * @param valueIndex
	 * @param columnIndex
	 * @throws DbiException
	 */
	private void checkGrant(final DbiRawModel dbiModel, final int valueIndex, final int columnIndex) throws DbiException {
		// The owner may change any owner or agent column; for others a writeable 9 column still
		// passes if the user is the agent, and everything else is refused.
		if (myKey == myOwner) {
			return;
		}
		else if (dbiModel.getViewModel().getAllColumnDescs()[columnIndex].writeable == 9) {
			checkUpdate(valueIndex, dbiModel);
			return;
		}
		throw new DbiException(DbiException.Type.ACCESS_GRANT, valueIndex, dbiModel, false);
	}

	@Override
	public final void checkDelete(final DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		// Super users may always delete; the caller also skips this for them, but this method is
		// public and checks on its own.
		if (ViewContexts.isSuperUser(viewModel.getViewContext())) {
			return;
		}
		tryToExtractAuthorizedOwnerAndAgent(dbiModel, valueIndex);
		ViewDesc viewDesc = viewModel.getViewDesc();

		myKey = AgentType.getKey(viewModel.getViewContext(), viewDesc.getKeyType());
		// Deleting needs the user to be the agent and, in addition, either the view to allow
		// deletes or the user to be the owner.
		if (myAgent != myKey || !(viewDesc.isDeleteAllowed() || myOwner == myKey)) {
			throw new DbiException(DbiException.Type.ACCESS_DELETE, valueIndex, dbiModel, false);
		}
	}

	/**
	 * @param valueIndex
	 * @throws DbiException
	 */
	private void checkInsert(DbiRawModel dbiModel, final int valueIndex) throws DbiException {
		final ViewModel viewModel = dbiModel.getViewModel();
		final ViewDesc viewDesc = viewModel.getViewDesc();
		// Without access control SQL or for a super user, inserts are not checked.
		if (viewDesc.getAcSql() == null || ViewContexts.isSuperUser(viewModel.getViewContext())) {
			return;
		}
		tryToExtractAuthorizedOwnerAndAgent(dbiModel, valueIndex);
		myKey = AgentType.getKey(viewModel.getViewContext(), viewDesc.getKeyType());
		// Fails only when no row was found, so myOwner is -1, and the agent also differs from the
		// user key.
		if (myOwner == -1 && myAgent != myKey) {
			throw new DbiException(DbiException.Type.ACCESS_INSERT, valueIndex, dbiModel, true);
		}
	}

	@Override
	public final void setLink(final String link) {
		// Stored as given and used for every following statement.
		myLink = link;
	}

	@Override
	public final String getLink() {
		return myLink;
	}

	private void tryToExtractAuthorizedOwnerAndAgent(final RawModel rawModel, final int valueIndex) throws DbiException {
		final ViewDesc viewDesc = rawModel.getViewModel().getViewDesc();

		// The access SQL is followed by the row's key condition for the access table; the flag
		// passed as true is not shown here.
		final StringBuilder query = new StringBuilder().append(viewDesc.getAcSql()).append(' ');
		Dbi.getKeysForValueIndex(query, viewDesc.getAcTableIndex(), rawModel, valueIndex, true);

		final String sql = query.toString();

		try {
			final ViewContext ctx = rawModel.getViewModel().getViewContext();
			ResultSetExtractor<Void> resultSetExtractor = resultSet -> {
				// The first column is read as owner and the second as agent; only the first row is
				// used.
				if (resultSet.next()) {
					myOwner = resultSet.getInt(1);
					myAgent = resultSet.getInt(2);
					// A NULL agent counts as the current user's key, so such rows pass the agent
					// checks.
					if (resultSet.wasNull()) {
						myAgent = AgentType.getKey(ctx, viewDesc.getKeyType());
					}
				}
				else {
					// With no row, both are -1, which checkInsert takes as no row found.
					myOwner = -1;
					myAgent = -1;
				}
				return null;
			};
			new JdbcTemplate(ctx.getDataSource()).query(sql, resultSetExtractor);
		}
		catch (DataAccessException dae) {
			// The SQL is added to the message so the failing access query can be identified.
			throw new DbiException(DbiException.Type.ACCESS_SELECT, dae.getMessage() + ": " + sql, dae, valueIndex);
		}
	}

	@Override
	public final void setModifier(DbiModifier modifier) {
		myModifier = modifier;
		// The index is reset to 0, so the modifier is always notified after the first table or
		// template statement of each row.
		myModIndex = 0;
	}

	static ViewQuery decorateQuery(final ViewDesc viewDesc, final ViewQuery queryToDecorate) {
		return logger.isTraceEnabled() && viewDesc != null ? new ForwardingViewQuery(queryToDecorate) {
			@Override
			public String getSQL() {
				return "/*" + viewDesc.getViewName() + "*/" + delegate().getSQL();
			}
		} : queryToDecorate;
	}

	/**
	 * Starts with 4 bytes for the column count and adds per counted column a reference and a long,
	 * plus a size from the column class.
	 */
	private static int estimateBytesPerRowOf(final ViewModel viewModel) {
		// set column count in row as first field
		int estimatedBytesPerRow = INT_FIELD_SIZE;
		int i = viewModel.getColumnCount();
		// For example, a String column adds 4 + 8 + 64 = 76 bytes, a Long or Double column 4 + 8 +
		// 8 = 20, and any other class 4 + 8 + 4 = 16.
		while (--i > 0) {
			Class<?> clazz = viewModel.getColumnClass(i);
			estimatedBytesPerRow += OBJREF_SIZE + LONG_FIELD_SIZE;
			if (String.class.isAssignableFrom(clazz)) {
				estimatedBytesPerRow += ESTIMATED_AVERAGE_NUMBER_OF_CHARACTERS_PER_STRING_COLUMN;
			}
			else if (Long.class.isAssignableFrom(clazz)) {
				estimatedBytesPerRow += LONG_FIELD_SIZE;
			}
			else if (Double.class.isAssignableFrom(clazz)) {
				estimatedBytesPerRow += DOUBLE_FIELD_SIZE;
			}
			else {
				// assume some numeric element
				estimatedBytesPerRow += INT_FIELD_SIZE;
			}
		}
		return estimatedBytesPerRow;
	}

	/**
	 * Parses the statements text on a cache miss; the cache then returns the same list for the
	 * same text.
	 */
	static final class SqlTemplateCacheLoader extends CacheLoader<String, List<SqlTemplate>> {
		@Override
		public List<SqlTemplate> load(String statements) {
			return buildTemplates(statements);
		}

		static List<SqlTemplate> buildTemplates(final String statements) {
			List<SqlTemplate> templates = new ArrayList<>();
			// An empty text, which is what a missing configuration becomes, gives an empty list
			// and so the default SQL path.
			if (!statements.isEmpty()) {
				// Statements are separated by semicolons and empty pieces are dropped; for example
				// "A;B;" gives two templates.
				for (final String statement : Splitter.on(';').omitEmptyStrings().split(statements)) {
					templates.add(new SqlTemplate(statement));
				}
			}
			return templates;
		}
	}

}
