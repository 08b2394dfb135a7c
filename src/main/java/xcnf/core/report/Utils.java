/*
 * Static helpers that build OpenPDF table cells from a template cell. Each generate method copies
 * the template with the PdfPCell copy constructor, so the template itself is never changed. It
 * then sets the content, either as a phrase in text mode or through addElement in composite mode.
 * The overloads chain onto one another to add border, colspan, border width, alignment or indent
 * on top of that copy. addStyleToFont copies a font in the same way and only adds style bits to
 * the copy.
 */
package xcnf.core.report;

import org.openpdf.text.Chunk;
import org.openpdf.text.Element;
import org.openpdf.text.Font;
import org.openpdf.text.Phrase;
import org.openpdf.text.SplitCharacter;
import org.openpdf.text.pdf.PdfPCell;

public final class Utils {

	private Utils() {
		// hidden constructor
	}

	/**
	 * Builds a new template rather than a copy; align sets only the vertical alignment.
	 */
	public static PdfPCell createPdfPCell(int border, int align, boolean useAscender, boolean useDescender, float padding) {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(border);
		cell.setVerticalAlignment(align);
		cell.setUseAscender(useAscender);
		cell.setUseDescender(useDescender);
		cell.setPadding(padding);
		return cell;
	}

	public static PdfPCell generateBorderCell(PdfPCell cell, Phrase content, int border) {
		PdfPCell newCell = generateCell(cell, content);
		newCell.setBorder(border);
		return newCell;
	}

	/**
	 * Generiert eine Zelle auf Phrasen-Basis.
	 */
	public static PdfPCell generateBorderCell(PdfPCell cell, Phrase content, int border, int colspan) {
		PdfPCell newCell = generateBorderCell(cell, content, border);
		newCell.setColspan(colspan);
		return newCell;
	}

	/**
	 * Generiert eine Zelle auf Element-Basis, also insbesondere Table oder Paragraph.
	 */
	public static PdfPCell generateBorderCell(PdfPCell cell, Element content, int border, int align, float indent, boolean leftIndent) {
		// Because content is an Element, this calls the Element overload, so the content goes in
		// through addElement. The same alignment value is also passed to setArabicOptions.
		// leftIndent decides whether the indent goes on the left or on the right.
		PdfPCell newCell = generateBorderCell(cell, content, border);
		newCell.setHorizontalAlignment(align);
		newCell.setArabicOptions(align);
		if (leftIndent) {
			newCell.setIndent(indent);
		} else {
			newCell.setRightIndent(indent);
		}
		return newCell;
	}

	/**
	 * The steps run in order: copy plus phrase, then border, then colspan, and border width last.
	 */
	public static PdfPCell generateBorderCell(PdfPCell cell, Phrase content, int border, float borderWidth, int colspan) {
		PdfPCell newCell = generateBorderCell(cell, content, border, colspan);
		newCell.setBorderWidth(borderWidth);
		return newCell;
	}

	public static PdfPCell generateBorderCell(PdfPCell cell, Phrase content, int border, float borderWidth) {
		PdfPCell newCell = generateBorderCell(cell, content, border);
		newCell.setBorderWidth(borderWidth);
		return newCell;
	}

	/**
	 * setPhrase puts the copied cell in text mode; every Phrase-based overload ends here.
	 */
	private static PdfPCell generateCell(PdfPCell cell, Phrase content) {
		PdfPCell newCell = new PdfPCell(cell);
		newCell.setPhrase(content);
		return newCell;
	}

	public static PdfPCell generateAlignmentCell(PdfPCell cell, Phrase content, int alignment) {
		PdfPCell newCell = generateCell(cell, content);
		newCell.setHorizontalAlignment(alignment);
		return newCell;
	}

	/**
	 * Generiert eine Zelle auf Phrasen-Basis und setzt colspan.
	 */
	public static PdfPCell generateColspanCell(PdfPCell cell, Phrase content, int colspan) {
		PdfPCell newCell = generateCell(cell, content);
		newCell.setColspan(colspan);
		return newCell;
	}

	/**
	 * Generiert eine Zelle auf Element-Basis (Table oder Paragraph) und setzt colspan.
	 */
	public static PdfPCell generateColspanCell(PdfPCell cell, Element content, int colspan) {
		PdfPCell newCell = generateCell(cell, content);
		newCell.setColspan(colspan);
		return newCell;
	}

	/**
	 * The split character is set on the caller's own chunk, not on a copy. A Chunk is not a
	 * Phrase, so the Element overload adds it by addElement. The int padding is widened to float.
	 */
	public static PdfPCell generateCell(PdfPCell cell, Chunk content, SplitCharacter splitCharacter, int padding) {
		content.setSplitCharacter(splitCharacter);
		PdfPCell newCell = generateCell(cell, content);
		newCell.setPadding(padding);
		return newCell;
	}

	public static PdfPCell generateBorderCell(PdfPCell cell, Element content, int border) {
		PdfPCell newCell = generateCell(cell, content);
		newCell.setBorder(border);
		return newCell;
	}

	/**
	 * Generiert eine Zelle auf Element-Basis (Table oder Paragraph) und setzt den colspan.
	 */
	public static PdfPCell generateBorderCell(PdfPCell cell, Element content, int border, int colspan) {
		PdfPCell newCell = generateBorderCell(cell, content, border);
		newCell.setColspan(colspan);
		return newCell;
	}

	/**
	 * addElement puts the copied cell in composite mode; every Element-based overload ends here.
	 */
	private static PdfPCell generateCell(PdfPCell cell, Element content) {
		PdfPCell newCell = new PdfPCell(cell);
		newCell.addElement(content);
		return newCell;
	}

	public static PdfPCell generateCell(PdfPCell cell, Phrase content, float indent) {
		PdfPCell newCell = generateCell(cell, content);
		newCell.setIndent(indent);
		return newCell;
	}

	public static PdfPCell generateCell(PdfPCell cell, Phrase content, float indent, int colspan) {
		PdfPCell newCell = generateCell(cell, content, indent);
		newCell.setColspan(colspan);
		return newCell;
	}

	/**
	 * Style flags are ORed onto the computed style, e.g. BOLD (1) on an ITALIC (2) font gives
	 * BOLDITALIC (3).
	 */
	public static Font addStyleToFont(Font font, int newStyle) {
		Font newFont = new Font(font);
		newFont.setStyle(font.getCalculatedStyle() | newStyle);
		return newFont;
	}

	/**
	 * Copies the cell and changes only its horizontal alignment, leaving the content as it is.
	 */
	public static PdfPCell changeCellAlignment(PdfPCell cell, int alignment) {
		PdfPCell newCell = new PdfPCell(cell);
		newCell.setHorizontalAlignment(alignment);
		return newCell;
	}
}
