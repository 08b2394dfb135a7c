/*
 * Wraps text in one PDF element that is built once in the constructor. It is either a plain
 * paragraph or a borderless, full-width, one-cell table that carries a font, an optional
 * background and an alignment. addToDocument adds that same element on every call and ignores the
 * row.
 */
package xcnf.core.report.element;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;
import org.openpdf.text.Document;
import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.Paragraph;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;

import xcnf.core.report.helper.ViewRowModel;

public final class ReportParagraph implements ReportElement {

	private final Element content;

	public ReportParagraph(String text) {
		// Null or empty text becomes a single space, so the paragraph is never empty.
		content = new Paragraph(StringUtils.defaultIfEmpty(text, " "));
	}

	public ReportParagraph(String text, Color background, Font font, int align) {
		// A one-column table at 100% width lets the cell background span the whole page width.
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100F);

		PdfPCell cell = new PdfPCell(new Phrase(StringUtils.defaultIfEmpty(text, " "), font));
		cell.setBorder(Rectangle.NO_BORDER);
		if (background != null) {
			cell.setBackgroundColor(background);
		}
		cell.setHorizontalAlignment(align);
		table.addCell(cell);
		content = table;
	}

	@Override
	public void addToDocument(Document doc, ViewRowModel currentRow) {
		doc.add(content);
	}

}
