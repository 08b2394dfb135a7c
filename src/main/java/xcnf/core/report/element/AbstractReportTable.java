package xcnf.core.report.element;

import com.google.common.primitives.Floats;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.openpdf.text.Font;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfPCell;

import xcnf.core.report.helper.ViewRowModel;
import xcnf.core.report.helper.ViewTableModel;
import xcnf.core.report.pdf.ExtendedPdfPTable;

public abstract class AbstractReportTable implements ReportElement {

	private static final float FULL_WIDTH = 100F;

	public enum Type {
		VERTICAL, HORIZONTAL
	}

	protected Font mHeaderFont = new Font();
	protected Font mValueFont = new Font();

	/** > 0 erzwingt eine leicht groesere Breite der Spalten. */
	private final int mWidthCorrection;

	/** Abstandsvorgabe ueberstimmt DefaultWidth; muss korrekte Elementzahl haben. */
	private float[] mWidths;

	/** Umrandung lt. Default-Cell. */
	private PdfPCell mDefaultCell = new PdfPCell();

	/** bezieht sich auf Original-TableModel. */
	private final int[] mIndices;

	private final Type mTyp;

	/**
	 * Tabellen-Bereich immer anzeigen?<br>
	 * Hat nur fuer Horizontal-Type eine Bedeutung!
	 */
	private final boolean mShowEmpty;

	protected AbstractReportTable(Type type, int widthCorrection, boolean showEmpty, int... indices) {
		mTyp = type;
		mShowEmpty = showEmpty;
		mIndices = indices.clone();
		mWidthCorrection = widthCorrection;
	}

	/**
	 * Setzt die Default-Zelle.
	 */
	public final void setDefaultCell(PdfPCell cell) {
		mDefaultCell = cell;
	}

	public void setWidths(float[] widths) {
		mWidths = widths.clone();
	}

	public final Type getType() {
		return mTyp;
	}

	/**
	 * Umbasiert die Werte der WorkTable nach Index-Selektion unter Nutzung von vorerzeugten
	 * Header/Value-Zellen.
	 */
	protected ExtendedPdfPTable buildVerticalTable(ViewRowModel row) {
		ExtendedPdfPTable docTable = new ExtendedPdfPTable(2, mDefaultCell);
		docTable.setTotalWidth(FULL_WIDTH);
		docTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);

		// Given widths count only when there are exactly two; otherwise they come from the string
		// lengths of labels and values.
		boolean isWidthSet = (mWidths != null && mWidths.length == 2);
		float[] widths = new float[2];
		Arrays.fill(widths, 0F);
		for (int index : mIndices) {
			String value = row.getRenderedValueAt(index);
			String label = row.getFullModel().getColumnLabel(index);
			if (!isWidthSet) {
				// Widths are relative weights based on character counts, not points.
				widths[0] = Math.max(widths[0], label.length() + mWidthCorrection);
				widths[1] = Math.max(widths[1], value.length() + mWidthCorrection);
			}
			// Labels use the value font too; mHeaderFont is not used here.
			docTable.addCell(new Phrase(label, mValueFont));
			docTable.addCell(new Phrase(value, mValueFont));
		}
		docTable.setWidths(isWidthSet ? mWidths : widths);
		return docTable;
	}

	protected ExtendedPdfPTable buildHorizontalTable(ViewTableModel dataTable) {
		// Returns null when there are no rows and showEmpty is false; null indices also give null.
		if ((dataTable.getRowCount() == 0 && !mShowEmpty) || mIndices == null) {
			return null;
		}

		ExtendedPdfPTable docTable = new ExtendedPdfPTable(mIndices.length, mDefaultCell);
		docTable.setWidthPercentage(FULL_WIDTH);

		// Given widths are used only when their count matches the number of selected columns.
		boolean isWidthSet = (mWidths != null && mWidths.length == mIndices.length);
		// jede Anzeigele nimmt mind. die uebergebene Breite ein = Anzeigebreite von Spaltentitel
		// The header cells are added to the table here as a side effect of this mapping; their
		// widths are the starting widths unless widths were given.
		float[] headerWidths = Floats
				.toArray(IntStream.of(mIndices).map(index -> addHeaderToTable(dataTable, index, docTable)).mapToObj(width -> width + mWidthCorrection).toList());
		float[] widths = isWidthSet ? mWidths : headerWidths;
		// Clears the background after the headers, so the header cells keep it and value cells get
		// none.
		docTable.getDefaultCell().setBackgroundColor(null);
		// The header row repeats on each page only when there is at least one data row.
		if (dataTable.getRowCount() > 0) {
			docTable.setHeaderRows(1);
		}

		for (ViewRowModel row : dataTable) {
			int i = 0;
			for (int index : mIndices) {
				int columnWidth = addValueToTable(row, index, docTable);
				// When widths were given, i stays at zero and the given array is left unchanged.
				if (!isWidthSet) {
					widths[i] = Math.max(widths[i], columnWidth + mWidthCorrection);
					i++;
				}
			}
		}
		docTable.setWidths(widths);

		return docTable;
	}

	/**
	 * Fuegt die Kopfzelle der Spalte hinzu und liefert deren Breite.
	 */
	protected abstract int addHeaderToTable(ViewTableModel dataTable, int index, ExtendedPdfPTable docTable);

	protected abstract int addValueToTable(ViewRowModel row, int index, ExtendedPdfPTable docTable);
}
