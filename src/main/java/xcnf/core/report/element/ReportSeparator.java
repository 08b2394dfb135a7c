/*
 * Draws a horizontal bar as a borderless, full-width, one-cell table whose fixed height and
 * background colour form the bar. The table is built once in the constructor and the same instance
 * is added on each call.
 */
package xcnf.core.report.element;

import java.awt.Color;

import org.openpdf.text.Document;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;

import xcnf.core.report.helper.ViewRowModel;

public final class ReportSeparator implements ReportElement {

	private final PdfPTable table = new PdfPTable(1);

	public ReportSeparator(int height, Color color) {
		table.setWidthPercentage(100F);
		PdfPCell cell = new PdfPCell();
		cell.setFixedHeight(height);
		cell.setBackgroundColor(color);
		cell.setBorder(Rectangle.NO_BORDER);
		table.addCell(cell);
	}

	@Override
	public void addToDocument(Document doc, ViewRowModel currentRow) {
		doc.add(table);
	}

}
