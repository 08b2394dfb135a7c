package xcnf.core.diagramm.jfreechart;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jfree.data.category.CategoryDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.diagramm.Kurve;
import xcnf.core.util.Loggers;

/**
 * Implementierung der Quelle vom Typ {@link CategoryDataset}
 */
public class CategoryKurvenSource extends KurvenSource implements CategoryDataset {
	private static final Logger LOG = LoggerFactory.getLogger(CategoryKurvenSource.class);

	/**
	 * Erzeugt die Quelle zur angegebenen Kurve
	 * @param kurve
	 */
	public CategoryKurvenSource(Kurve kurve) {
		super(kurve);
	}

	/**
	 * Liefert den Zeilenschlüssel (Legende und Spaltenlabel) zur Zeile
	 * @param row
	 */
	public String getRowKey(int row) {
		String legend = getLegend(row);
		String columnName = myModel.getColumnDesc(yCol[row]).getColumnLabel();
		// A legend is prepended directly to the column label without a separator; row keys must
		// stay unique for getRowIndex to find the right row.
		return Strings.isNullOrEmpty(legend) ? columnName : legend + columnName;
	}

	/**
	 * Liefert den Index der Zeile mit passenden Schlüssel
	 */
	public int getRowIndex(Comparable key) {
		// Linear search; returns -1 for an unknown key, which getValue then passes on as an index.
		for (int i = 0; i < getRowCount(); i++) {
			if (this.getRowKey(i).equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Liefert eine Liste von Zeilennamen (Spaltenlabel) zu den y-Spalten
	 */
	public List<Comparable<String>> getRowKeys() {
		List<Comparable<String>> rowKeys = new ArrayList<>(getRowCount());
		for (int i = 0; i < getRowCount(); i++) {
			rowKeys.add(this.getRowKey(i));
		}
		return rowKeys;
	}

	/**
	 * Liefert den Spaltenschlüssel aus der x-Spalte der entsprechenden Datenzeile
	 * (kann null sein)
	 */
	public String getColumnKey(int col) {
		try {
			// Category keys come from the x column of the mapped raw rows; a null cell yields a
			// null key.
			Object key = myModel.getRawModel().getValue(map[0][col], xCol);
			return Objects.toString(key, null);
		} catch (ArrayIndexOutOfBoundsException exc) {
			Loggers.logMaskedThrowable(LOG, exc);
		}
		// On an out-of-range index the column number itself becomes the key, e.g. "3".
		return String.valueOf(col);
	}

	/**
	 * Liefert den Index der Spalte anhand des Spaltennamens
	 */
	public int getColumnIndex(Comparable key) {
		// Uses the mapped row count, not getColumnCount, so keys are still found when the model
		// reports no category columns.
		for (int i = 0; i < getDataRowCount(); i++) {
			if (Objects.equals(this.getColumnKey(i), key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Liefert eine Liste der Spaltennamen,
	 * die jeweils als Label nutzbar sind
	 */
	public List<Comparable<String>> getColumnKeys() {
		List<Comparable<String>> colKeys = new ArrayList<>(getColumnCount());
		for (int i = 0; i < getColumnCount(); i++) {
			colKeys.add(this.getColumnKey(i));
		}
		return colKeys;
	}

	public Number getValue(Comparable rowKey, Comparable columnKey) {
		return getValue(this.getRowIndex(rowKey), this.getColumnIndex(columnKey));
	}

	public int getRowCount() {
		return yCol.length; // Anzahl der dargestellten Datenreihen
	}

	/**
	 * Liefert die Anzahl der Spalten.
	 */
	public int getColumnCount() {
		// Wenn weniger Zeilen vorliegen als dazu passende x-Werte, dann
		// haben wir kein Category-Modell
		return myModel.getRowCount() < getDataRowCount() ? 0 : getDataRowCount();
	}

	/**
	 * Liefert den Wert zu der row,col (kann null sein)
	 */
	public Number getValue(int row, int column) {
		Number obj = (Number) myModel.getRawModel().getValue(map[0][column], yCol[row]);
		// Values are scaled as value times factor plus offset, e.g. 2 with factor 10 and offset 1
		// gives 21; null cells stay null.
		return (obj == null) ? null : Double.valueOf(obj.doubleValue() * faktor.doubleValue() + offset.doubleValue());
	}

}
