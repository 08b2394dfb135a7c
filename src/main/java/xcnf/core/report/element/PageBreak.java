/*
 * Starts a new page in the PDF document; the current row is ignored.
 */
package xcnf.core.report.element;

import org.openpdf.text.Document;

import xcnf.core.report.helper.ViewRowModel;

public final class PageBreak implements ReportElement {

	@Override
	public void addToDocument(Document doc, ViewRowModel currentRow) {
		doc.newPage();
	}

}
