package xcnf.core.report.pdf;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.openpdf.text.Document;
import org.openpdf.text.Font;
import org.openpdf.text.Paragraph;
import org.openpdf.text.pdf.PdfPCell;

import xcnf.core.report.MbDocument;
import xcnf.core.report.element.AbstractReportTable;
import xcnf.core.report.helper.ViewRowModel;
import xcnf.core.report.helper.ViewTableModel;

/**
 * This class adds a table from a {@link ViewTableModel} into a pdf document.
 * In horizontal layout one table contains all rows, in vertical layout one
 * table is built per row.
 *
 * @see AbstractReportTable
 */
public final class ModelReportTable extends AbstractReportTable {

    /** The source model */
    private final ViewTableModel model;
    /** Column name Mapping */
    private Map<Integer, String> columNames;
    /** Value Definition Mapping */
    private Map<Integer, Integer> valueDefs;
    /** Alignment Definition Mapping */
    private Properties aligns;

    // <editor-fold defaultstate="collapsed" desc=" Construction ">
    /**
     * Constructs a new Table
     *
     * @param pType Type of the table, vertical or horizontal
     * @param pModel Source model
     * @param pShowEmpty Show empty resultlist
     * @param pValueDefs Columns to be shown in each value
     */
    public ModelReportTable(Type pType, ViewTableModel pModel,
         boolean pShowEmpty, int ... pValueDefs) {

        // The second argument is fixed at 0 for every table of this kind.
        super(pType, 0, pShowEmpty , pValueDefs);
        model = pModel;
    }
    // </editor-fold>

    /**
     * {@inheritDoc } Builds a horizontal table for the whole model or a
     * vertical table per row, depending on the type.
     */
    @Override
    public void addToDocument(Document pDoc, ViewRowModel pCurrentRow) {
        // Without a model nothing is added, for either layout.
        if (model == null) {
            return;
        }

        switch (getType()) {
            case HORIZONTAL:
                ExtendedPdfPTable docTable = buildHorizontalTable(model);
                addTable(docTable , pDoc);
                break;
            case VERTICAL:
                // In vertical layout each row becomes its own table, so a model with no rows adds
                // no tables here.
                for (ViewRowModel row : model) {
                    ExtendedPdfPTable rowDocTable = buildVerticalTable(row);
                    addTable(rowDocTable , pDoc);
                }
                break;
        }
    }

    private static void addTable(ExtendedPdfPTable pDocTable , Document pDoc){
        // A null table is skipped, so the build methods may return null to add nothing.
        if (pDocTable!=null)
            pDoc.add(pDocTable);
    }

    // <editor-fold defaultstate="collapsed" desc=" ModelReportTable-Spezific ">
    // <editor-fold defaultstate="collapsed" desc=" Setter ">
    /**
     * Font used for header cell content.
     *
     * @param pFont Header font.
     */
    public final void setHeaderFont(Font pFont) {
        mHeaderFont = pFont;
    }

    /**
     * Font used for value cell content.
     *
     * @param pFont Value font.
     */
    public final void setValueFont(Font pFont) {
        mValueFont = pFont;
    }

    /**
     *
     * @param pMap Mapping between ColumnIndex and Displayed Column Name
     */
    public final void setColumnNames(Map<Integer, String> pMap){
        // The map is wrapped, not copied, so later changes to pMap still show through this view.
        columNames = Collections.unmodifiableMap(pMap);
    }

    /**
     *
     * @param pMap Mapping between ColumnIndex and Displayed Column Value Definition
     *              "1" = underlying value
     *              "2" = rendered value
     *              anything else = no value
     */
    public final void setValueDefs(Map<Integer, Integer> pMap){
        valueDefs = Collections.unmodifiableMap(pMap);
    }

    public final void setAlignments(Properties pProp){
        // The given properties only serve as defaults of a new object; lookups fall through to
        // them, while setting keys on this object leaves pProp unchanged.
        aligns = new Properties(pProp);
    }
    // </editor-fold>

    /**
     * {@inheritDoc }
     */
    @Override
    protected int addValueToTable(ViewRowModel row, int col , ExtendedPdfPTable pDocTable) {
        Integer ccol = col;
        PdfPCell cell = new PdfPCell(pDocTable.getDefaultCell());
        cell.setBackgroundColor(row.getTableColor(col));
        // The value font is shared by all cells, so the row's color is set just for this cell and
        // cleared again below; a missing color becomes null.
        mValueFont.setColor(row.getForegroundColor(col).orElse(null));

        String stringValue;
        if (valueDefs != null) {
            // A column without an entry gets -1, which falls to the blank case.
            int itemType = (valueDefs.get(ccol) != null
                    ? valueDefs.get(ccol) : -1);

            switch (itemType) {
                case 1:
                    // A null value becomes a single space, so the cell never holds an empty
                    // paragraph.
                    stringValue = Objects.toString(row.getValueAt(col), " ");
                    break;
                case 2:
                    stringValue = Objects.toString(row.getRenderedValueAt(col), " ");
                    break;
                default:
                    stringValue = " ";
                    break;
            }
        } else {
            stringValue = " ";
        }

        Paragraph paragraph = new Paragraph(stringValue, mValueFont);

        paragraph.setAlignment(getAlignment(col, true, row.
                getFullModel()).getITextAlignment());
        paragraph.setSpacingAfter(3F);
        cell.addElement(paragraph);
        pDocTable.addCell(cell);

        // Restore color.
        mValueFont.setColor(null);

        // The width is measured in the base font's glyph units for the text actually written,
        // including the single space used for blanks.
        return mValueFont.getBaseFont().getWidth(stringValue);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected int addHeaderToTable(ViewTableModel tableModel, int col, ExtendedPdfPTable pDocTable) {
        Integer ccol = col;

        // Both a missing name and an empty name are shown as one space.
        String header = (columNames != null ? StringUtils.defaultIfEmpty(columNames.get(ccol) , " ")
                : " ");

        PdfPCell cell = new PdfPCell(pDocTable.getDefaultCell());
        cell.setBackgroundColor(PDFGenerator.BACKGROUND_GREY);

        Paragraph paragraph = new Paragraph(header, mHeaderFont);
        paragraph.setAlignment(getAlignment(col, false, tableModel).getITextAlignment());
        paragraph.setSpacingAfter(8.0F);
        cell.addElement(paragraph);
        pDocTable.addCell(cell);

        return mHeaderFont.getBaseFont().getWidth(header);
    }

    private MbDocument.Alignment getAlignment(int pColumn, boolean pForValue , final ViewTableModel tableModel) {
        String property = tableModel.getColumnName(pColumn);
        String light = pForValue ? "value" : "header";

        // The key is the model's column name plus ".value" or ".header", so a column named "price"
        // looks up "price.value" for its values.
        String alig = aligns != null ? aligns.getProperty(property + "." + light) : null;

        // With no usable entry the model's Swing alignment is used; a non-numeric entry makes
        // Integer.parseInt throw NumberFormatException.
        return StringUtils.isBlank(alig) ?
            MbDocument.Alignment.getBySwingAlignment(tableModel.getSwingAlign(pColumn))
                : MbDocument.Alignment.getByTableLayoutAlignment(Integer.parseInt(alig));
    }
    // </editor-fold>
}
