package xcnf.core.view.export;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * Schnittstelle für Klassen, die zusätzliche Spalten im Crosstable erzeugen
 *
 */
public interface AdditionalColumn {

	/**
	 * Parst Parameter, die in dieser Klasse verwendet werden
	 *
	 * @param params
	 *            {@link String}
	 */
	public void parseParams(String params);

	/**
	 * @return Name der Spalte als {@link String}
	 */
	public String getColumnName();

	/**
	 * Erzeugt die Spaltenbeschreibung im {@link ViewModel}
	 *
	 * @param model
	 *            das {@link ViewModel}
	 * @return Spaltenbeschreibung als {@link AbstractColumnDesc}
	 */
	public AbstractColumnDesc makeCd(ViewModel model);

	/**
	 * Erzeugt den Wert einer Zelle aus dem übergebenen {@link ViewModel}
	 *
	 * @param model
	 *            das {@link ViewModel}
	 * @param row
	 *            die Zeile, für die der Wert erzeugt werden soll
	 * @return den Wert als {@link Object}
	 */
	public Object makeValue(ViewModel model, int row);

}
