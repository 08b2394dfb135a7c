package xcnf.core.view.importer.wizard;

import iowizard.functors.BooleanTransformer;
import iowizard.functors.ByteTransformer;
import iowizard.functors.DateTransformer;
import iowizard.functors.DoubleTransformer;
import iowizard.functors.FloatTransformer;
import iowizard.functors.IntegerTransformer;
import iowizard.functors.LongTransformer;
import iowizard.functors.NumberTransformer;
import iowizard.functors.SQLDateTransformer;
import iowizard.functors.SQLTimestampTransformer;
import iowizard.io.DataObjectMetaData;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.collections4.functors.MapTransformer;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescKeylistDouble;
import xcnf.core.view.column.ColumnDescKeylistLong;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.model.ViewModel;

/**
 * Klasse für die Gewinnung von Metadaten für eine Attributmenge eines
 * {@link ViewModel}-Objektes.
 */
class SimpleViewModelDataObjectMetaData
		implements
		DataObjectMetaData {

	/**
	 * SUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Globales Format zum Lesen und Schreiben von Datumsangaben.
	 */
	protected static final ThreadLocal<DateFormat> THREAD_LOCAL_DATE_FORMAT = //
			ThreadLocal.withInitial(() -> new SimpleDateFormat(
					"yyyy.MM.dd HH:mm:ss",
					XCNFSettings.getInstance()
							.getFormatLocale()));

	/**
	 * Instanz für {@link Date}-Transformationen.
	 */
	protected static final DateTransformer DATE_TRANSFORMER_INSTANCE = new DateTransformer(
			SimpleViewModelDataObjectMetaData.THREAD_LOCAL_DATE_FORMAT);

	/**
	 * Instanz für {@link java.sql.Date}-Transformationen.
	 */
	protected static final SQLDateTransformer SQLDATE_TRANSFORMER_INSTANCE = new SQLDateTransformer(
			SimpleViewModelDataObjectMetaData.THREAD_LOCAL_DATE_FORMAT);

	/**
	 * Instanz für {@link Timestamp}-Transformationen.
	 */
	protected static final SQLTimestampTransformer SQLTIMESTAMP_TRANSFORMER_INSTANCE = new SQLTimestampTransformer(
			SimpleViewModelDataObjectMetaData.THREAD_LOCAL_DATE_FORMAT);

	/**
	 * Indizes verwendeter Importspalten.
	 */
	protected final int[] importables;

	/**
	 * Für jedes Attribut eines spezielle Transformationslogik für seinen Wert.
	 */
	protected final Function[] attributeTransformers;

	/**
	 * Quelle für alle relevanten Spalteninformationen dieses Meta-Objektes.
	 */
	protected final ViewModel viewModel;

	/**
	 * Konstruktor.
	 *
	 * @param viewModel
	 *            Quelle für alle relevanten Spalteninformationen dieses
	 *            Meta-Objektes.
	 */
	SimpleViewModelDataObjectMetaData(final ViewModel viewModel) {
		// By default, only columns flagged importable become attributes.
		this(viewModel, columnDesc -> columnDesc.importable);
	}

	/**
	 * Konstruktor.
	 *
	 * @param viewModel
	 *            Quelle für alle relevanten Spalteninformationen dieses
	 *            Meta-Objektes.
	 * @param importableColumnPredicate
	 *            Auswahl der zu importierenden Spalten.
	 */
	SimpleViewModelDataObjectMetaData(
			final ViewModel viewModel,
			final Predicate<? super AbstractColumnDesc> importableColumnPredicate) {
		// Attribute index n maps to column index importables[n]. Attribute order follows
		// getAllColumnDescs.
		this.importables = Arrays.stream(viewModel.getAllColumnDescs())
				.filter(importableColumnPredicate)
				.mapToInt(columnDesc -> columnDesc.columnIndex)
				.toArray();
		// One transformer slot per importable attribute, filled lazily by getTransformer.
		this.attributeTransformers = new Function[this.importables.length];
		this.viewModel = viewModel;
	}

	/**
	 * @return {@linkplain #viewModel}
	 * @see #viewModel
	 */
	public final ViewModel getViewModel() {
		return this.viewModel;
	}

	/**
	 * Dieses DOB-Meta-Objekt repräsentiert Datensätze der zugeordneten
	 * Ansicht.
	 *
	 * @return Name der Ansicht, zu der dieses Meta-Objekt gehört.
	 */
	public final Object getType() {
		return this.viewModel.getViewDesc()
				.getViewName();
	}

	// //////////////////////////////////////////////////////////////////////////
	// Allgemein Attribute
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * @return Anzahl der verfügbaren Importspalten.
	 * @see #importables
	 */
	@Override
	public final int getAttributeCount() {
		return this.importables.length;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param attributeIndex
	 *            Index des Attributes.
	 * @return {@linkplain AbstractColumnDesc#getColumnName()}
	 * @see AbstractColumnDesc#getColumnName()
	 */
	@Override
	public String getAttributeName(final int attributeIndex) {
		return this.viewModel.getColumnDesc(this.importables[attributeIndex])
				.getColumnName();
	}

	/**
	 * Spaltenbeschriftung laut ViewDesc.
	 *
	 * @param attributeIndex
	 *            Index des Attributes.
	 * @return {@linkplain AbstractColumnDesc#getColumnLabel()}
	 * @see AbstractColumnDesc#getColumnLabel()
	 */
	public String getAttributeLabel(final int attributeIndex) {
		return this.viewModel.getColumnDesc(this.importables[attributeIndex])
				.getColumnLabel();
	}

	/**
	 * Datums- und Zeitstempelspalten werden als {@link Timestamp},
	 * Zeitspalten als {@link Time} behandelt.
	 *
	 * @return {@linkplain AbstractColumnDesc#getColumnClass()} bzw.
	 *         {@link Timestamp} oder {@link Time}.
	 * @see AbstractColumnDesc#getColumnClass()
	 */
	public Class<?> getAttributeClass(final int attributeIndex) {
		final int index = this.importables[attributeIndex];
		final AbstractColumnDesc columnDesc//
			= this.viewModel.getColumnDesc(index);
		final Class c;
		// DATE columns are treated as Timestamp as well, so imported dates can carry a time of
		// day. TIME columns are treated as Time.
		switch (columnDesc.getSqlType()) {
			case Types.DATE:
			case Types.TIMESTAMP:
				c = Timestamp.class;
				break;
			case Types.TIME:
				c = Time.class;
				break;
			default:
				c = columnDesc.getColumnClass();
		}
		return c;
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 * @return <code>true</code> <=> {@linkplain AbstractColumnDesc#isNotNull()} ||
	 *         {@linkplain AbstractColumnDesc#isUsrNotNull()}.
	 */
	public boolean isMandatory(final int attributeIndex) {
		final AbstractColumnDesc columnDesc//
			= this.viewModel.getColumnDesc(this.importables[attributeIndex]);
		// An attribute is mandatory if either the column or the user setting forbids null.
		return columnDesc.isNotNull() || columnDesc.isUsrNotNull();
	}

	// //////////////////////////////////////////////////////////////////////////
	// **************************************************************************
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * @return TransformerFunktor für das Attribut mit dem aktuellen Index.
	 *         <ul>
	 *         Dieser vermittelt zwischen
	 *         <li>externe Datenquelle <=> {@link DataObjectMetaData}</li>
	 *         <li>{@link DataObjectMetaData} <=> Datenziel</li>
	 *         </ul>
	 * @see AbstractColumnDesc#getColumnClass()
	 */
	public Function<Object, Object> getTransformer(final int attributeIndex) {
		// Each transformer is built on first request and cached. A null slot means it has not been
		// built yet.
		if (this.attributeTransformers[attributeIndex] == null) {
			this.attributeTransformers[attributeIndex] = //
					exceptionalTransformerForColumnDesc(this.viewModel
							.getColumnDesc(this.importables[attributeIndex]))
									.orElseGet(() -> transformerForClass(
											getAttributeClass(
													attributeIndex)));
		}
		return this.attributeTransformers[attributeIndex];
	}

	/**
	 * Spezieller Transformer für Schlüssellisten- und Mehrfachauswahlspalten.
	 *
	 * @param columnToTransform
	 *            Zu transformierende Spalte.
	 * @return Entsprechender Transformer oder {@linkplain Optional#empty()}, wenn für die Spalte kein spezieller Transformer existiert.
	 */
	private static Optional<Function<? extends Object, ?>> exceptionalTransformerForColumnDesc(
			final AbstractColumnDesc columnToTransform) {
		final Optional result;
		// Cases are tried from top to bottom, so the Double and Long key lists are matched before
		// the general ColumnDescKeylist case.
		switch (columnToTransform) {
			case ColumnDescKeylistDouble keylistColumnDesc:
				// The input is mapped through the key list, then converted to Double. A lookup
				// that fails throws through KeyListHospitalTransformer and is not collected.
				final DoubleKeylistMapDecorator valueMapC1 = new DoubleKeylistMapDecorator(
						keylistColumnDesc.getKeylist());
				result = Optional
						.of(new KeyListHospitalTransformer<>(MapTransformer
								.mapTransformer(
										valueMapC1)
								.andThen(DoubleTransformer.instance())));
				break;
			case ColumnDescKeylistLong keylistColumnDesc:
				final LongKeyListMapDecorator valueMapC2 = new LongKeyListMapDecorator(
						keylistColumnDesc.getKeylist());
				result = Optional
						.of(new KeyListHospitalTransformer<>(MapTransformer
								.mapTransformer(
										valueMapC2)
								.andThen(LongTransformer.instance())));
				break;
			case ColumnDescKeylist keylistColumnDesc:
				final IntegerKeyListMapDecorator valueMapC3 = new IntegerKeyListMapDecorator(
						keylistColumnDesc.getKeylist());
				result = Optional
						.of(new KeyListHospitalTransformer<>(MapTransformer
								.mapTransformer(
										valueMapC3)
								.andThen(
										IntegerTransformer.instance())));
				break;
			case ColumnDescMultipleChoice mulipleChoiceColumnDesc:
				// The multiple-choice column descriptor is itself returned as the transforming
				// function.
				result = Optional.of(columnToTransform);
				break;
			// The explicit null case makes a null column return empty. A pattern switch without it
			// would throw a NullPointerException.
			case null, default:
				result = Optional.empty();
		}
		return result;
	}

	/**
	 * Gibt einen Transformer für Werte der angegebenen Klasse zurück.
	 * 
	 * @param clazz
	 *            Ziel-Klasse.
	 * @return Transformer; für unbekannte Klassen ein String-Transformer.
	 */
	protected Function<Object, ?> transformerForClass(
			final Class<?> clazz) {
		// Classes are matched exactly with equals, so a subclass not listed here falls through to
		// the string transformer.
		if (Boolean.class.equals(clazz)) {
			return BooleanTransformer.instance();
		} else if (Byte.class.equals(clazz)) {
			return ByteTransformer.instance();
		} else if (Short.class.equals(clazz)) {
			// Short has no dedicated transformer and uses the general number transformer.
			return NumberTransformer.instance();
		} else if (Integer.class.equals(clazz)) {
			return IntegerTransformer.instance();
		} else if (Long.class.equals(clazz)) {
			return LongTransformer.instance();
		} else if (Float.class.equals(clazz)) {
			return FloatTransformer.instance();
		} else if (Double.class.equals(clazz)) {
			return DoubleTransformer.instance();
		} else if (Date.class.equals(clazz)) {
			return SimpleViewModelDataObjectMetaData.DATE_TRANSFORMER_INSTANCE;
		} else if (java.sql.Date.class.equals(clazz)) {
			// Only reached when the column class itself is java.sql.Date under an SQL type other
			// than DATE or TIMESTAMP, since those two are reported as Timestamp.
			return SimpleViewModelDataObjectMetaData.SQLDATE_TRANSFORMER_INSTANCE;
		} else if (Timestamp.class.equals(clazz)) {
			return SimpleViewModelDataObjectMetaData.SQLTIMESTAMP_TRANSFORMER_INSTANCE;
		} else {
			return XCNFStringTransformer.instance();
		}
	}

}
