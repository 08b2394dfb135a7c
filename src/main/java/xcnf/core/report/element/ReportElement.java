package xcnf.core.report.element;

import org.openpdf.text.Document;

import xcnf.core.report.helper.ViewRowModel;

/**
 * Each element adds itself to the document in list order; currentRow is the row the element
 * belongs to.
 */
public interface ReportElement {

	/**
	 * Fuegt der uebergebenen PDF-Kopie dieses Element hinzu.
	 * 
	 * @param doc
	 *            Dokument
	 * @param currentRow
	 *            aktuelle Zeile
	 */
	void addToDocument(Document doc, ViewRowModel currentRow);

}
