/*
 * Folds the values of many view-model cells into one cross-table cell, using a single aggregate
 * function chosen by func. The constructor records the first cell. For N_DIFF and CONCAT it adds
 * that cell at once; for the other functions the cell is read lazily on the first later addValue
 * call. Each addValue(model,row,col) call then merges one more cell into agg, otherAgg and count.
 * getValue turns that state into the shown result: a count, a sorted joined string, an average or
 * the raw aggregate. compareTo, equals and hashCode all work on getValue(false), so sorting and
 * hashing see the current, possibly unfinished, value.
 */
package xcnf.core.view.export;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.AbstractColumnDescDecimal;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.IntegerRenderer;
import xcnf.core.view.column.value.ValueAdapter;
import xcnf.core.view.model.ViewModel;

/**
 * Aggregated Value in einem CrossTable Feld
 *
 */
public final class CrossValue implements Comparable<CrossValue> {

	/** alle Funktionen */
	public static final int N_FUNCTION = 1;
	/**
	 * Each code is a distinct power of two, but func holds exactly one of them and is only ever
	 * compared with == or switch, never masked.
	 */
	public static final int SUM_FUNCTION = 2;
	public static final int MITTELWERT_FUNCTION = 4;
	public static final int MIN_FUNCTION = 8;
	public static final int MAX_FUNCTION = 16;
	public static final int N_DIFF_FUNCTION = 32;
	public static final int MIN_DATUM_FUNCTION = 64;
	public static final int MAX_DATUM_FUNCTION = 128;
	public static final int CONCAT_FUNCTION = 256;
	/**
	 * Model that later reads use; it is replaced by the model passed to the last addValue call
	 * that does not use CONCAT.
	 */
	private ViewModel model;
	
	/** Row und Spalte des letzten 'addValue' Aufrufs */
	private int lastAddedRow;
	/**
	 * For CONCAT both stay at the constructor's cell, because that branch of addValue returns
	 * before updating them.
	 */
	private int lastAddedColumn;

	/**
	 * Stays -1 unless the function is MIN_DATUM or MAX_DATUM; then it holds the index of the
	 * column whose extreme picks which main value is kept.
	 */
	private int otherColumn = -1;

	/** die Funktionsnummer: z.B. N_FUNCTION */
	private final int func;

	/** aktuelle Anzahl bzw. Summe etc. */
	private Object agg;
	
	/** Aggregation andere Spalte */
	private Object otherAgg;
	
	/** aktuelle Anzahl der hinzugefügten(!) Werte */
	private int count = 1;

	/**
	 * Starts as the constructor's pick and may be filled lazily by getRenderer.
	 */
	private CellRenderer renderer;
	
	/** Ergebniscache */
	private String result;

	/**
	 * True only for functions whose result keeps the column's own value type, so the column's
	 * renderer still fits that result.
	 */
	private static boolean checkFunc(int f) {
		return f == SUM_FUNCTION || f == MITTELWERT_FUNCTION || f == MIN_FUNCTION || f == MAX_FUNCTION;
	}

	/**
	 * Keylist columns are decimal but hold keys, not amounts, so they do not count as numbers
	 * here.
	 */
	private static boolean isNumberColumnDesc(AbstractColumnDesc cd) {
		return (cd instanceof AbstractColumnDescDecimal && ! (cd instanceof ColumnDescKeylist) 
				|| cd instanceof ColumnDescDouble);
	}
	
	/**
	 * Erzeugt ein neues CrossValue. <code>lastAddedRow</code> und <code>lastAddedColumn</code> müssen
	 * in <code>model</code> enthalten sein.
	 * 
	 * @param lastAddedRow
	 * @param lastAddedColumn
	 */
	CrossValue(ViewModel model, int lastAddedRow, int lastAddedColumn, int function, String otherColumnName, CellRenderer renderer) {
		super();

		this.model = model;
		this.lastAddedRow = lastAddedRow;
		this.lastAddedColumn = lastAddedColumn;
		this.func = function;

		// neuen Renderer bestimmen
		AbstractColumnDesc cd = model.getColumnDesc(lastAddedColumn);
		// Without an explicit renderer, SUM/AVG/MIN/MAX on a numeric column reuse the column's
		// renderer; in every other case the given renderer (possibly null) is kept.
		this.renderer = renderer == null && checkFunc(function) && isNumberColumnDesc(cd) ?
				cd.getRenderer() // renderer == null && number -> raw renderer
				: renderer;

		// neues Objekt erzeugen
		if (function == MIN_DATUM_FUNCTION || function == MAX_DATUM_FUNCTION) {
			otherColumn = model.findColumn(otherColumnName);
		}
		// These two functions count only real additions, so count restarts at 0 and the first cell
		// is added through the normal path.
		if (function == N_DIFF_FUNCTION || function == CONCAT_FUNCTION) {
			count = 0;
			addValue(model, lastAddedRow, lastAddedColumn);
		}
	}

	/**
	 * agg holds the single value seen so far until a second distinct one arrives, then becomes a
	 * HashMap used as a set; nulls are ignored. Example: A, A, B gives count 1, then still 1, then
	 * agg becomes {A, B} and count 2.
	 */
	private void addValueForNDiffFunction(int row, int col) {
		Object o = model.getValueAt(row, col);
		if (o != null) {
			if (agg == null) {
				agg = o;
				count++;
			}
			else if (agg instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<Object, Boolean> m = (Map<Object, Boolean>) agg;
				if (m.put(o, Boolean.TRUE) == null) {
					count++;
				}
			}
			else if (! agg.equals(o)) {
				Map<Object, Boolean> m = new HashMap<>();
				m.put(agg, Boolean.TRUE);
				m.put(o, Boolean.TRUE);
				agg = m;
				count++;
			}
		}
	}

	/**
	 * Collects distinct, non-empty rendered strings in first-seen order; getConcat sorts them
	 * later. Example: "b", "a", "b" keeps [b, a] and yields "a / b".
	 */
	private void addValueForConcatFunction(int row, int col) {
		AbstractColumnDesc cd = model.getColumnDesc(col);
		String o = cd.getRenderedValue(model, row, model.getValueAt(row, col));
		if (!Strings.isNullOrEmpty(o)) {
			if (agg instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> m = (List<String>) agg;
				// Nicht zweimal das gleiche anhängen
				if (!valuePresent(m, o)) {
					m.add(o);
				}
			}
			else {
				List<String> m = new ArrayList<>();
				m.add(o);
				agg = m;
			}
		}
	}

	/**
	 * The first call seeds agg (and otherAgg) from the cell recorded so far, then merges the new
	 * cell, so after the constructor and one call two values are combined and count is 2.
	 */
	private void defaultAddValue(int row, int col) {
		// Summe entsprechend initialisieren (erster Wert)
		if (agg == null) {
			// Reads from lastAddedRow/lastAddedColumn, which at this point are still the
			// constructor's or the previous call's cell.
			agg = getModel().getValueAt(getRow(), getColumn());
		}

		if (otherColumn != -1 && otherAgg == null) {
			otherAgg = getModel().getValueAt(getRow(), otherColumn);
		}

		// Wert und Anzahl hinzufügen
		if (agg != null) {

			Object o = model.getValueAt(row, col);
			// Special case for SUM: if and aggregate is a ValueAdapter, update last added value
			// in given ValueAdapter
			if (agg instanceof ValueAdapter && o instanceof ValueAdapter) {
				// The adapter is unwrapped so the plain-value arithmetic in
				// addValue(Object,Object) can run, then the new total is written back into the
				// same adapter, which becomes agg again.
				ValueAdapter saveSum = (ValueAdapter) agg;
				o = ((ValueAdapter) o).getValue(); //value of last added element
				agg = saveSum.getValue(); //aggregate
				addValue(o, null);
				saveSum.setValue(agg);
				agg = saveSum;
			} else {
				// Only the DATUM functions read the other column; for them it decides which main
				// value is kept.
				Object other = otherColumn != -1 ? model.getValueAt(row, otherColumn) : null;
				addValue(o, other);
			}
		}
		// count counts every added cell, even when its value was null or of another type and so
		// was not merged; the average divides by this number.
		count++;
	}
	
	/**
	 * Fügt Wert zu <code>agg</code> hinzu entsprechend der Funktion.
	 * @param row
	 * @param col
	 */
	void addValue(ViewModel model, int row, int col) {
		// Dispatch is on func alone; the model argument is only stored afterwards, so this cell is
		// read through the model held so far.
		switch (func) {
			case N_DIFF_FUNCTION:
				addValueForNDiffFunction(row, col);
				break;
			case CONCAT_FUNCTION:
				addValueForConcatFunction(row, col);
				// CONCAT returns here, so the model and position below are not updated for it.
				return;
			default:
				defaultAddValue(row, col);
				break;
			}
		// lock row and col
		this.model = model;
		// Saving the position makes the next call's seeding read and column lookup refer to this
		// cell.
		lastAddedRow = row;
		lastAddedColumn = col;
	}

	private static boolean valuePresent(Collection<String> c, String val) {
		return c.stream().anyMatch(o -> o.equals(val));
	}

	/**
	 * Multiple-choice columns store bit sets, which are merged with OR instead of adding them.
	 * Example: 5 and 3 give 7 as a bit set but 8 as a sum.
	 */
	private static long calculateAgg(boolean bitset, Number a, Number v) {
		if (bitset) {
			return a.longValue() | v.longValue();
		} else {
			return a.longValue() + v.longValue();
		}
	}

	/**
	 * @param o
	 * @param other
	 *            wird nicht benoetigt bei MIN_FUNCTION, MAX_FUNCTION,
	 *            SUM_FUNCTION, MITTELWERT_FUNCTION
	 */
	private void addValue(Object o, Object other) {

		// The descriptor of the last recorded column decides whether SUM treats integers as bit
		// sets.
		AbstractColumnDesc cd = model.getColumnDesc(lastAddedColumn);

		switch (func) {
		case SUM_FUNCTION:
		case MITTELWERT_FUNCTION:
			addSumValue(cd, o);
			break;
		case MIN_FUNCTION:
			agg = getMin(agg, o, null);
			break;
		case MAX_FUNCTION:
			agg = getMax(agg, o, null);
			break;
		case MIN_DATUM_FUNCTION:
			// Compares values of the other column. When a new extreme is found, getMin/getMax set
			// agg to this row's main value, so agg follows the row holding the extreme.
			otherAgg = getMin(otherAgg, other, o);
			break;
		case MAX_DATUM_FUNCTION:
			otherAgg = getMax(otherAgg, other, o);
			break;
		case CONCAT_FUNCTION:
			// special case: convert string via renderer!
			o = cd.getRenderedValue(getModel(), getRow(), o);
			if (agg instanceof String) {
				agg = ((String) agg) + " / " + o.toString();
			} else {
				agg = o;
			}
			break;
		} // switch
	} // addValue

	/**
	 * A value is merged only when agg already has the same type; otherwise agg is left as is. The
	 * int branch casts the long result back to int, so a sum past Integer.MAX_VALUE wraps around.
	 */
	private void addSumValue(AbstractColumnDesc cd, Object o) {
		if (o instanceof Integer) {
			if (agg instanceof Integer) {
				// check if bitset and handle
				agg = (int) calculateAgg(cd instanceof ColumnDescMultipleChoice, (int) agg, (int) o);
			}
		} else if (o instanceof Long) {
			if (agg instanceof Long) {
				// check if bitset and handle
				agg = calculateAgg(
						cd instanceof ColumnDescMultipleChoiceLong, (long) agg, (long) o);
			}
		} else if (o instanceof Double) {
			if (agg instanceof Double) {
				agg = (Double) agg + ((Double) o);
			}
		} else if (o instanceof String) {
			if (agg instanceof String) {
				agg = ((String) agg) + " / " + o;
			}
		} else if (o instanceof Boolean) {
			// For booleans the sum acts as AND: once any false is added, the result stays false.
			if (agg instanceof Boolean && (!(boolean) agg || !(boolean) o)) {
				agg = Boolean.FALSE;
			}
		}
	}

	/**
	 * Returns o only when it has the same type and is strictly smaller (false counts as less than
	 * true), so ties keep the earlier value. On a change it also sets agg to other; for plain MIN
	 * the caller then overwrites agg with the returned value.
	 */
	private Object getMin(Object min, Object o, Object other) {
		if (o instanceof Integer) {
			if (min instanceof Integer && ((Integer) o).intValue() < ((Integer) min).intValue()) {
				agg = other;
				return o;
			}
		} else if (o instanceof Long) {
			if (min instanceof Long && ((Long) o).longValue() < ((Long) min).longValue()) {
				agg = other;
				return o;
			}
		} else if (o instanceof Double) {
			if (min instanceof Double && ((Double) o).doubleValue() < ((Double) min).doubleValue()) {
				agg = other;
				return o;
			}
		} else if (o instanceof String) {
			if (min instanceof String && ((String) o).compareTo(((String) min)) < 0) {
				agg = other;
				return o;
			}
		} else if (o instanceof Boolean) {
			if (min instanceof Boolean && (!(boolean) o && (boolean) min)) {
				agg = other;
				return o;
			}
		}
		return min;
	}

	/**
	 * Mirror of getMin with a strictly greater test; true counts as greater than false.
	 */
	private Object getMax(Object max, Object o, Object other) {
		if (o instanceof Integer) {
			if (max instanceof Integer && ((Integer) o).intValue() > ((Integer) max).intValue()) {
				agg = other;
				return o;
			}
		} else if (o instanceof Long) {
			if (max instanceof Long && ((Long) o).longValue() > ((Long) max).longValue()) {
				agg = other;
				return o;
			}
		} else if (o instanceof Double) {
			if (max instanceof Double && ((Double) o).doubleValue() > ((Double) max).doubleValue()) {
				agg = other;
				return o;
			}
		} else if (o instanceof String) {
			if (max instanceof String && ((String) o).compareTo(((String) max)) > 0) {
				agg = other;
				return o;
			}
		} else if (o instanceof Boolean) {
			if (max instanceof Boolean && ((boolean) o && !(boolean) max)) {
				agg = other;
				return o;
			}
		}
		return max;
	}

	CellRenderer getRenderer() {

		// Counts are integers whatever the column type, so they get a fresh IntegerRenderer on
		// each call.
		if (func == N_FUNCTION || func == N_DIFF_FUNCTION) {
			return new IntegerRenderer();
		}

		// With no aggregate yet, getValue shows the raw cell, so the column's own renderer is used
		// for it.
		if (agg == null && renderer == null) {
			renderer = model.getColumnDesc(lastAddedColumn).getRenderer();
		}
		return renderer;
	}

	/**
	 * @param complete eintrag ist final
	 */
	public Object getValue(boolean complete) {

		// When the entry is final, the distinct-value set is dropped; count already holds the
		// number that is returned.
		if (agg instanceof Map && complete) {
			agg = null;
		}

		if (func == N_FUNCTION || func == N_DIFF_FUNCTION) {
			// For N_FUNCTION this is the number of added cells including the constructor's cell.
			return count;
		} else if (func == CONCAT_FUNCTION) {
			// The joined string is cached only once complete is true; non-final calls always
			// rebuild it.
			if (result == null || !complete) {
				result = getConcat();
			}
			return result;
		}

		// No cell has been merged yet, so the cell recorded last is shown as is.
		if (agg == null) {
			return getModel().getValueAt(getRow(), getColumn());
		} else if (func != MITTELWERT_FUNCTION) {
			return agg;
		} else {
			// Average = sum / count as a double. Example: sum 10 over count 4 gives 2.5. A
			// non-numeric sum such as a String is returned unchanged.
			Object sum = agg instanceof ValueAdapter ? ((ValueAdapter) agg).getValue() : agg;
			return switch (sum) {
				case Integer i -> ((double) i) / count;
				case Long l -> ((double) l) / count;
				case Double d -> d / count;
				default -> agg;
			};
		}
	}

	/**
	 * Returns null when nothing non-empty was collected.
	 */
	private String getConcat() {
		@SuppressWarnings("unchecked")
		List<String> m = (List<String>) agg;
		if (m != null && !m.isEmpty()) {
			return m.stream().sorted()
					.collect(Collectors.joining(" / "));
		}
		return null;
	}

	@Override
	public int compareTo(CrossValue other) {
		// Uses non-final values, so CONCAT strings are rebuilt on every comparison.
		Object a = getValue(false);
		Object b = other.getValue(false);

		// Null values sort after all others.
		if (a == null) {
			return b == null ? 0 : 1;
		} else if (b == null) {
			return -1;
		}

		// Mixed numeric types, such as Integer 2 and Long 3, are compared as doubles.
		if (a instanceof Number na && b instanceof Number nb && a.getClass() != b.getClass()) {
			return Double.compare(na.doubleValue(), nb.doubleValue());
		}

		// Natural order is used only when one class is assignable from the other; unrelated types
		// fall back to comparing their toString text.
		if (a instanceof Comparable && b instanceof Comparable
				&& (a.getClass().isAssignableFrom(b.getClass())
				|| b.getClass().isAssignableFrom(a.getClass()))) {
			return ((Comparable<Object>) a).compareTo(b);
		}

		return a.toString().compareTo(b.toString());
	}

	@Override
	public boolean equals(Object obj) {
		// Two values are equal exactly when compareTo gives 0.
		return obj instanceof CrossValue && compareTo((CrossValue) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the current non-final value, so the hash changes as cells are added.
		Object v = getValue(false);
		return v == null ? 0 : v.hashCode();
	}
	
	public int getColumn() {
		return lastAddedColumn;
	}
	
	public int getRow() {
		return lastAddedRow;
	}

	public ViewModel getModel() {
		return model;
	}
}
