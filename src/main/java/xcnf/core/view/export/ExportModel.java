package xcnf.core.view.export;

import java.awt.Color;
import java.io.IOException;

import xcnf.core.swing.Cancellable;
import xcnf.core.view.column.AbstractColumnDesc;

/**
 * View Model a la JTable, das beliebigen Inhalt liefert.
 * 
 *
 */
public interface ExportModel {
	
	public int getColumnCount();
	
	public int getRowCount();	
	
	public int findColumn(String colName);
	
	public String getColumnHeader(int col);

	public AbstractColumnDesc getColumnDesc(int col);
	
	/**
	 * Heißt reset. Darf IOException werfen.
	 */
	public void rewind(Cancellable cancellable) throws IOException;
	
	/**
	 * Liefert true, wenn mehr Daten zu haben sind.
	 */
	public boolean hasMore();
	
	/**
	 * Geht zum nächsten Datensatz.
	 *
	 * @return false bei EOF
	 */
	public boolean next();
	
	/**
	 * @return den Wert der Spalte im aktuellen Datensatz.
	 */
	public Object getValueAt(int col);
	
	/**
	 * @return die Vordergrundfarbe nach dem aktuell selektierten Datensatz.
	 */
	public Color getForeGround();	
	
	/**
	 * @return die Hintergrundfarbe nach dem aktuell selektierten Datensatz.
	 */
	public Color getBackGround();
	
	/**
	 * @return die Ausrichtung.
	 */
	public int getAlignment();
	
	/**
	 * @return das Anzeigeformat oder null
	 */
	public String getDataFormat();
	
	/**
	 * Liefert den Originalwert der Spalte.
	 */
	public Object getOriginalValue(int col);
	
	public boolean isNumber(int col);
	
	public int getValDisplay(int col);
}
