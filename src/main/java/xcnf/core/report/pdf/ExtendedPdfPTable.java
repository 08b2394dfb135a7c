package xcnf.core.report.pdf;

import org.openpdf.text.Chunk;
import org.openpdf.text.Element;
import org.openpdf.text.Phrase;
import org.openpdf.text.SplitCharacter;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPTable;

import xcnf.core.report.Utils;

// The functionality is inserted to simplify the creation of
// table cells. This table is a part of the visual output of PDF elements.
public final class ExtendedPdfPTable extends PdfPTable {

    /**
     * Default spacing for tables.
     */
    private static final float DEF_SPACING_FOR_TABLES = 1F;

    /**
     * Opens new table.
     *
     * @param pWidth Relative width of each column.
     * @param pCell Default cell.
     */
    public ExtendedPdfPTable(float[] pWidth, PdfPCell pCell) {
        // One column is created per entry in pWidth; the entries are relative, so {1, 3} gives the
        // second column three times the width of the first.
        super(pWidth);
        // The default cell is copied, so later changes to pCell do not alter this table's
        // defaults, and every added cell starts from this copy.
        defaultCell = new PdfPCell(pCell);
        // Every table built here gets the same small gap after it, so consecutive tables in the
        // document do not touch.
        setSpacingAfter(DEF_SPACING_FOR_TABLES);
    }

    /**
     * Opens new table.
     *
     * @param pCols The number of columns of the table.
     * @param pCell Default cell.
     */
    public ExtendedPdfPTable (int pCols, PdfPCell pCell) {
       super(pCols);
       // Same copy as in the other constructor; the caller's cell stays independent of this table.
       defaultCell = new PdfPCell(pCell);
       setSpacingAfter(DEF_SPACING_FOR_TABLES);
    }

    /**
     * Adds a cell based on content.
     *
     * @param pContent Content of the cell.
     * @param pSplitCharacter Character used to split overflowing text.
     * @param pPadding Padding of the cell.
     */
    public void addSplitingCell(Chunk pContent, SplitCharacter pSplitCharacter,
        int pPadding) {
        // Every helper builds its cell from getDefaultCell(), so padding, borders and colors set
        // on the default cell carry into each added cell unless the helper overrides them.
        addCell (Utils.generateCell (getDefaultCell(), pContent,
            pSplitCharacter, pPadding));
    }

    /**
     * Adds a cell that can span multiple columns.
     *
     * @param pContent Content of the cell.
     * @param pColSpan Span.
     */
    public void addCellSpan (Element pContent, int pColSpan) {
        addCell (Utils.generateColspanCell (getDefaultCell(), pContent, pColSpan));
    }

    /**
     * Adds a cell spanning all columns of the table.
     *
     * @param pContent Content of a cell.
     */
    public void addCellFullspan (Element pContent) {
        // The span follows the current column count, so a full-span cell fills exactly one row
        // whatever width the table was built with.
        addCell (Utils.generateColspanCell (getDefaultCell(), pContent, getNumberOfColumns()));
    }

    /**
     * Adds a cell that can span multiple columns, using Phrase.
     *
     * @param pContent Content of the cell.
     * @param pColSpan Span.
     */
    public void addCellSpan (Phrase pContent, int pColSpan) {
        addCell (Utils.generateColspanCell (getDefaultCell(), pContent, pColSpan));
    }

    /**
     * Adds a cell spanning all columns of the table, using Phrase.
     *
     * @param pContent Content of the cell.
     */
    public void addCellFullspan (Phrase pContent) {
        // Same full-row span as the Element overload, taking a Phrase instead.
        addCell (Utils.generateColspanCell (getDefaultCell(), pContent, getNumberOfColumns()));
    }

    /**
     * Adds a cell with a border. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     */
    public void addBorderCell (Phrase pContent, int pBorder) {
        addCell (Utils.generateBorderCell (getDefaultCell(), pContent, pBorder));
    }

    /**
     * Adds a cell with a border. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     * @param pAlignment Alignment for the cell.
     */
    public void addBorderCell (Phrase pContent, int pBorder, int pAlignment) {
        // Alignment is applied after the border cell is built, so it overrides any alignment the
        // default cell carried.
        addCell (Utils.changeCellAlignment (
            Utils.generateBorderCell (getDefaultCell(), pContent, pBorder), pAlignment));
    }

    /**
     * Adds a cell with a border. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     * @param pBorderWidth Width of the border.
     */
    public void addBorderCell (Phrase pContent, int pBorder, float pBorderWidth) {
        addCell (Utils.generateBorderCell (getDefaultCell() , pContent, pBorder, pBorderWidth));
    }

    /**
     *  Adds a cell with a border. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     * @param pBorderWidth Width of the border.
     * @param pColSpan Column span.
     */
    public void addBorderCellSpan (Phrase pContent, int pBorder, float pBorderWidth, int pColSpan) {
        addCell (Utils.generateBorderCell (getDefaultCell(), pContent, pBorder, pBorderWidth, pColSpan));
    }

    /**
     *  Adds a cell with a border. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     * @param pColSpan Column span.
     */
    public void addBorderCellSpan (Phrase pContent, int pBorder, int pColSpan) {
        addCell (Utils.generateBorderCell (getDefaultCell(), pContent, pBorder, pColSpan));
    }

    /**
     *  Adds a cell with a border. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     * @param pColSpan Column span.
     * @param pAlignment Alignment for the cell.
     */
    public void addBorderCellSpan (Phrase pContent, int pBorder, int pColSpan, int pAlignment) {
        // As in addBorderCell with alignment: border and span first, then the alignment is set on
        // top.
        addCell (Utils.changeCellAlignment (
            Utils.generateBorderCell (getDefaultCell(), pContent, pBorder, pColSpan), pAlignment));
    }

    /**
     * Adds a cell with a border. Using Phrase as a carrier of information. Full table span.
     *
     * @param pContent Content of the cell.
     * @param pBorder Border type.
     */
    public void addBorderCellFullspan (Phrase pContent, int pBorder) {
        // The span is the table's column count, so the bordered cell takes a whole row.
        addCell (Utils.generateBorderCell (getDefaultCell(), pContent, pBorder, getNumberOfColumns()));
    }

    /**
     * Adds a cell with alignment. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pAlignment Alignment for the cell.
     */
    public void addAlignCell (Phrase pContent, int pAlignment) {
        addCell (Utils.generateAlignmentCell (getDefaultCell(), pContent,
            pAlignment));
    }

    /**
     * Adds a cell with an indent. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pIdent Indent.
     */
    public void addIndentCell (Phrase pContent, float pIdent) {
        addCell (Utils.generateCell (getDefaultCell(), pContent, pIdent));
    }

    /**
     * Adds a cell with an indent. Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pIdent Indent.
     * @param pSpan Span.
     */
    public void addIndentCellSpan (Phrase pContent, float pIdent, int pSpan) {
        addCell (Utils.generateCell (getDefaultCell(), pContent, pIdent, pSpan));
    }

    /**
     * Adds a cell with an indent and a  border . Using Phrase as a carrier of information.
     *
     * @param pContent Content of the cell.
     * @param pIdentVal Indent.
     * @param pBorder Border type.
     * @param pAlignment Alignment for the cell.
     * @param pLeftIndent Whether the indent is applied on the left.
     */
    public void addIndentBorderCell (Phrase pContent, float pIdentVal,
        int pBorder, int pAlignment, boolean pLeftIndent) {

        // The indent is applied on the left when pLeftIndent is true; the alignment and border are
        // applied together in the same generated cell.
        addCell (Utils.generateBorderCell (getDefaultCell(), pContent, pBorder,
            pAlignment, pIdentVal , pLeftIndent ));
    }

}
