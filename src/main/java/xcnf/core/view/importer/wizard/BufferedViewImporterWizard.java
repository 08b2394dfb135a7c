/*
 * Imports external records into a buffer view of the current ViewModel without requiring them to
 * be complete, and afterwards opens that buffer filtered to the current import run. The superclass
 * gets an output-format factory from makeViewOutputDataFormatFactory. That factory wraps either a
 * strict or a best-effort SQL output format in a HospitalOutputDataFormat, whose processPatient
 * hook executes one SQL statement for each data object handed to it together with an exception.
 * The session number is the shared state: the output format's initInTransaction stores it in the
 * outer field, and doAfterFinished reads it later to build the view's WHERE term. The write phase
 * must therefore run before the finish hook.
 */
package xcnf.core.view.importer.wizard;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;

import iowizard.io.DataFormatException;
import iowizard.io.DataObject;
import iowizard.io.DataObjectDecorator;
import iowizard.io.HospitalOutputDataFormat;
import iowizard.io.OutputDataFormat;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.util.Loggers;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.ViewPanel;

/**
 *
 * Robuster Import aus externen Daten in ein FrankenView ohne Erfordernisse der
 * Vollständigkeit.
 *
 * @see iowizard.WizardDialog
 */
public final class BufferedViewImporterWizard extends AbstractViewImporterWizard {

	/**
	 * Slf4J-Logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(
			BufferedViewImporterWizard.class);

	// ┌------------------------------------------------------------------------┐
	// | Örtliche Optionen                                                      |
	// `------------------------------------------------------------------------'
	@ConfigurableField(
			editor = EditorBoolean.class,
			optional = true,
			jsonField = "bestEffort",
			label = "Best-Effort: ",
			description = "<html>Soweit möglich werden Fehler beim Import übersprungen,"
					+ "<br>im Gegenzug aber auch nicht mehr explizit berichtet.</html>")
	@EditorBoolean.EdOptsBool
	private boolean bestEffort;

	/**
	 * {@linkplain Utilities#getBufferViewImportSessionFor(ViewModel, boolean)
	 * Import Session}.
	 */
	int session;

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Konstruktor.
	 *
	 * @param viewPanel
	 *            Container for ViewModel.
	 */
	@ConfigurableConstructor
	public BufferedViewImporterWizard(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
			final ViewPanel viewPanel) {
		super(viewPanel);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Für die Superklasse...
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ViewOutputDataFormatFactory makeViewOutputDataFormatFactory(
			final ViewModel viewModel) {
		// The factory is an inner class, so it can read bestEffort and write session on this
		// wizard instance.
		return new BufferedViewOutputDataFormatFactory(viewModel);
	}

	// //////////////////////////////////////////////////////////////////////////
	// HOOK...
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Anstelle der Superklasse wird der Import-Bestand explizit geöffnet.
	 *
	 * @param viewModel
	 *            Aktuelles ViewModel.
	 */
	@Override
	protected void doAfterFinished(final ViewModel viewModel) {
		// Declared outside the try block so the finally block can dispose of a frame that was
		// generated but never made visible.
		ViewFrame viewFrame = null;

		try {
			final ViewFrameGenerator generator = ViewFrameGenerator.generator(
					viewModel.getViewContext());
			// The frame shows the import buffer view of this model rather than the model's own
			// view.
			generator.viewName(Utilities.importBufferViewNameFor(viewModel));
			generator.viewModifier(ViewDescModifiers.disableSelectFirst());
			// Restricts the buffer rows to the session stored in initInTransaction, so records
			// from other import runs stay hidden.
			generator.andWhere(Utilities.sessionSQLEqualTermFor(session));
			viewFrame = generator.generateViewFrame();
			// Once the frame is visible, the finally block leaves it open; if setVisible throws,
			// isVisible is false and the frame is disposed.
			viewFrame.setVisible(true);
		} catch (final Exception exc) {
			// Any failure while generating or showing the frame is reported with the session
			// number instead of being propagated.
			Global.err(viewModel.getViewContext(),
					"Beim Öffnen des Importstapels (Vorgang Nr. " + session
							+ ") ist ein Fehler aufgetreten.",
					exc);
			// The finally block still runs after this return, so a half-built frame is released.
			return;
		} finally {
			if ((null != viewFrame) && !viewFrame.isVisible()) {
				viewFrame.dispose();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * (Child-)Klasse für den Aufbau eines {@link OutputDataFormat}-Objektes für
	 * (unvollständige) {@link ViewModel}-Daten.
	 */
	private final class BufferedViewOutputDataFormatFactory
			extends
			AbstractViewOutputDataFormatFactory {

		/**
		 * Konstruktor.
		 *
		 * @param viewModel
		 *            Kontext.
		 */
		public BufferedViewOutputDataFormatFactory(
				final ViewModel viewModel) {
			super(viewModel);
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see xcnf.core.view.importer.wizard.ViewOutputDataFormatFactory#makeOutputDataFormat()
		 *     makeOutputDataFormat
		 */
		public OutputDataFormat makeOutputDataFormat() throws IOException {
			// A new context is created for each output format; it supplies the buffer SQL
			// statement under the key SQLStatement1.
			final BufferedViewOutputDataFormatContext outputFormatContext = new BufferedViewOutputDataFormatContext(
					getViewModel());
			// bestEffort is read when the format is made, so changing the option afterwards does
			// not affect a format already created. Both branches fit the type parameter because
			// the best-effort class extends StrictBufferedViewOutputDataFormat.
			return new HospitalOutputDataFormat<StrictBufferedViewOutputDataFormat>(//
					BufferedViewImporterWizard.this.bestEffort ? new BestEffortBufferedViewOutputDataFormat(
							outputFormatContext)
							: new StrictBufferedViewOutputDataFormat(
									outputFormatContext)) {

				protected void processPatient(final DataObject dob,
						final Exception cause) {
					// The statement is built on each call from the view model, the data object and
					// the exception, so every record passed here gets its own statement.
					final String sql = Utilities.patientImportBufferSQLStatementFor(
							BufferedViewOutputDataFormatFactory.this.getViewModel(),
							dob,
							cause);
					// Uses the connection of the wrapped output format; try-with-resources closes
					// the Statement after each record, even when execute fails.
					try (Statement stmt = this.getOutputDataFormat().getConnection()
							.createStatement(
									ResultSet.TYPE_SCROLL_INSENSITIVE,
									ResultSet.CONCUR_UPDATABLE);) {
						stmt.execute(sql);
					} catch (final SQLException ignoredExceptionOnPatientProcessing) {
						// An SQLException is only logged at warn level, so one failing record does
						// not end processPatient with an exception.
						logger.warn(
								"Ignored exception on patient processing.",
								ignoredExceptionOnPatientProcessing);
					}
				}

			};
		}

		// ////////////////////////////////////////////////////////////////////
		// **********************************************************************
		// ////////////////////////////////////////////////////////////////////
		/**
		 * Konkrete DataFormatContext für den BufferedView-Fall.
		 */
		private static final class BufferedViewOutputDataFormatContext
				extends
				AbstractViewDataFormatContext {

			/**
			 * Konstruktor.
			 *
			 * @param viewModel
			 *            Aktuelles ViewModel.
			 */
			public BufferedViewOutputDataFormatContext(
					final ViewModel viewModel) {
				super(viewModel);
			}

			/**
			 * Liefert für den Schlüssel {@code "SQLStatement1"} das
			 * SQL-Statement des Importpuffers, sonst <code>null</code>.
			 *
			 * @param key
			 *            Schlüssel der Eigenschaft.
			 * @return Wert der Eigenschaft oder <code>null</code>.
			 */
			public Object getDataFormatProperty(final String key) {
				// A null key is rejected with IllegalArgumentException; any other key except
				// SQLStatement1 yields null.
				if (key == null) {
					throw new IllegalArgumentException(
							"Illegal null key encountered.");
				}
				// The statement is recomputed from the view model on each lookup rather than
				// cached.
				return "SQLStatement1".equals(key) //
						? Utilities.importBufferSQLStatementFor(
								this.getViewModel())
						: null;
			}

		}

		// ////////////////////////////////////////////////////////////////////
		// **********************************************************************
		// ////////////////////////////////////////////////////////////////////
		/**
		 * Konkrete {@link OutputDataFormat}.
		 */
		private class StrictBufferedViewOutputDataFormat
				extends
				DataSourceBackedSQLPreparedOutputDataFormat {

			/**
			 * Konstruktor.
			 *
			 * @param ctx
			 *            Lieferant für Kontextdaten.
			 * @throws IOException
			 *             Wenn irgendetwas schief geht.
			 */
			StrictBufferedViewOutputDataFormat(
					final BufferedViewOutputDataFormatContext ctx)
					throws IOException {
				// The data source comes from the view context of the model held by ctx, so ctx
				// must carry a ViewModel that has a view context.
				super(
						ctx,
						ctx
								.getViewModel()
								.getViewContext()
								.getDataSource());
			}

			// ////////////////////////////////////////////////////////////
			// Aktuellen Import-Vorgang (Session) anlegen.
			// ////////////////////////////////////////////////////////////
			/**
			 * {@inheritDoc}
			 *
			 * @see iowizard.io.AbstractPreparedUpdateOutputDataFormat#initInTransaction()
			 *      initInTransaction
			 */
			@Override
			protected void initInTransaction() throws SQLException {
				// Writes the outer wizard's session field, which doAfterFinished later uses in its
				// WHERE term; if this hook never runs, session keeps its default value 0.
				BufferedViewImporterWizard.this.session = Utilities.getBufferViewImportSessionFor(
						BufferedViewOutputDataFormatFactory.this.getViewModel(),
						true);
			}

		}

		// ////////////////////////////////////////////////////////////////////
		// **********************************************************************
		// ////////////////////////////////////////////////////////////////////
		/**
		 * Konkrete {@link OutputDataFormat}, die ignoriert, dass Attribute
		 * eventuell nicht mit Werten belegt werden konnten.
		 *
		 */
		@SuppressWarnings("serial")
		private final class BestEffortBufferedViewOutputDataFormat
				extends
				StrictBufferedViewOutputDataFormat {

			/**
			 * Konstruktor.
			 *
			 * @param ctx
			 *            Lieferant für Kontextdaten.
			 * @throws IOException
			 *             Wenn irgendetwas schief geht.
			 */
			private BestEffortBufferedViewOutputDataFormat(
					final BufferedViewOutputDataFormatContext ctx)
					throws IOException {
				super(ctx);
			}

			/**
			 * Schreibt das Datenobjekt; Fehler beim Auslesen einzelner
			 * Attributwerte werden protokolliert und als <code>null</code>
			 * gewertet.
			 *
			 * @param dob
			 *            Zu schreibendes Datenobjekt.
			 * @throws DataFormatException
			 *             Wenn das Schreiben fehlschlägt.
			 */
			@Override
			public void write(final DataObject dob)
					throws DataFormatException {
				// Each written object is wrapped before the strict write is called, so only
				// attribute reads change and the rest of the write path is inherited unchanged.
				super.write(new DataObjectDecorator(dob) {
					/**
					 * SUID.
					 */
					private static final long serialVersionUID = 1L;

					/**
					 * @see iowizard.io.DataObjectDecorator#getObject(java.lang.String)
					 *      getObject.
					 */
					@Override
					public Object getObject(final String attributeName) {
						try {
							// Exceptions thrown by super.write itself are not caught here, only
							// those from reading a single attribute value.
							return super.getObject(attributeName);
						} catch (final Exception errorOnValueRetrieval) {
							// A failed read is logged and then treated as null; the other
							// attributes of the same object keep their values.
							Loggers.logHandledThrowable(
									logger,
									errorOnValueRetrieval);
							return null;
						}
					}

				});
			}

		}

	}

}
