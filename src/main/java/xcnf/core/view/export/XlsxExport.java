/*
 * Writes an ExportModel into one sheet of a streaming Apache POI workbook. When that sheet is
 * marked as the last, it saves the whole workbook to the export path and closes it. Before export,
 * callers set the model, the parameter model and optionally the sheet name and first/last flags.
 * Repeated exports with other models add more sheets to the same workbook field, and only the last
 * one writes the file. Row 0 gets headers and each model row follows from row 1. For every cell,
 * writeValue loads the model's colors, alignment and format into fields, then dispatches by column
 * type to a date, boolean, number or text writer. Styles are cached by those fields, so equal
 * combinations share one workbook style.
 */
package xcnf.core.view.export;

import com.google.common.base.Strings;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.ColumnDescRoundedDouble;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Exports data to XLSX file
 *
 */
public final class XlsxExport {
    private static final Logger logger = LoggerFactory.getLogger(XlsxExport.class);

    private static final int          ROW_LOG_INTERVAL       = 1000;

    /** Maximale exportierte Spaltenbreite. */
    private static final int MAX_EXPORT_COLUMN_WIDTH = 65280;


    /**
     * Matches backslash, slash, asterisk, square brackets, colon and question mark; setSheetName
     * replaces each with an underscore, so "A/B:C" becomes "A_B_C".
     */
    private static final Pattern FORBIDDENCHARS_REGEXP = Pattern.compile("[\\\\/\\*\\[\\]:\\?]");

    private final SXSSFWorkbook          myXlsxWorkbook    = new SXSSFWorkbook();
    /**
     * Both date format indices are registered once per workbook and reused by getDateCellStyle for
     * every date cell.
     */
    private final short                  dateOnlyIndex     = myXlsxWorkbook.createDataFormat().getFormat("dd.MM.yyyy");
    private final short                  dateTimeIndex     = myXlsxWorkbook.createDataFormat().getFormat("dd.MM.yyyy, hh:mm:ss");
    /**
     * -1 means the model supplies no format; initalizeFormat recomputes this for every cell.
     */
    private       short                  myDataFormatIndex = -1;

    /**
     * Cache of created cell styles, keyed by the strings built in getCellStyle and
     * getDateCellStyle.
     */
    private final Map<String, XSSFCellStyle> myStyleTable  = new HashMap<>();
    private String                       mySheetName;
    /**
     * Both flags default to true, so a single export without setSheetName logs the start message
     * and also writes and closes the file.
     */
    private boolean                      myFirstSheet      = true;
    private boolean                      myLastSheet       = true;
    private ViewModel parameterModel;
    private ExportModel                  myModel;

    private Color foreground;
    private Color background;
    private int   myAlignment;

    private final Path              exportPath;
    private final ProgressTracker   tracker;

    /**
     * Create a XlsxExport
     * @param exportPath The Excel file to create.
     */
    XlsxExport(Path exportPath, ProgressTracker tracker) {
        this.exportPath = exportPath;
        this.tracker = tracker;
    }

    private boolean isCancelled() {
        return tracker.isCancelled();
    }

    /**
     * Exports the data to the Excel file.
     *
     * @throws IOException If Excel can not export all rows.
     */
    public void export() throws IOException {
        int columnCount = myModel.getColumnCount();
        int maxColumns = myXlsxWorkbook.getSpreadsheetVersion().getMaxColumns();

        // A notice is logged and only the first maxColumns model columns are written.
        if (columnCount > maxColumns) {
            tracker.info("Auf Grund einer Beschränkung von Excel werden nur die ersten " + maxColumns + " Spalten exportiert!");
            columnCount = maxColumns;
        }

        int maxRows = myXlsxWorkbook.getSpreadsheetVersion().getMaxRows();
        // The row limit is checked before any sheet is created, so an oversized model throws
        // without adding a sheet or writing a file. The check compares data rows only, although
        // row 0 holds the headers.
        if (myModel.getRowCount() > maxRows) {
            tracker.info("Die maximale Zeilenanzahl von Excel (%,d) wurde überschritten (zu exportierende Zeilen %,d).".formatted(maxRows, myModel.getRowCount()));
            throw new IOException("Zeilenlimit überschritten");
        }

        // Without a sheet name, the file name is used as it stands, extension included, for
        // example "report.xlsx".
        SXSSFSheet   xlsxSheet         = (mySheetName != null) ? myXlsxWorkbook.createSheet(mySheetName) : myXlsxWorkbook.createSheet(exportPath.getFileName().toString());
        printColumnNames(xlsxSheet);

        int           allCount         = 0;
        int           count            = 0;
        myModel.rewind(tracker);

        if (myFirstSheet) {
            tracker.info("Export-Start...");
        }
        tracker.issue("Erzeuge Tabellenblatt " + Strings.nullToEmpty(mySheetName) + "...");

        // Starts at 1 because printColumnNames fills row 0.
        int rowCount = 1;

        while (myModel.hasMore()) {
            if (isCancelled()) {
                throw new IOException("Cancelled");
            }
            SXSSFRow row = xlsxSheet.createRow(rowCount++);

            for (int k = 0; k < columnCount; k++) {
                writeValue(row, k);
            }
            allCount++;

            if (++count >= ROW_LOG_INTERVAL) {
                tracker.info("Zeile " + allCount + "...");
                count = 0;
            }

            myModel.next();
        }

        if (myLastSheet) {
            // Only the last sheet writes the file. The finally block closes the workbook even if
            // writing fails, so the instance cannot add sheets afterwards.
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(exportPath))) {
                myXlsxWorkbook.write(out);
            } finally {
                myXlsxWorkbook.close();
            }
        }
        tracker.info("Tabellenblattende");
        if (myLastSheet) {
            tracker.issue("Exportende");
        }
    }


    private void initalizeFormat() {
        String format = myModel.getDataFormat();
        // For a given pattern, POI's getFormat returns the existing index or registers a new one,
        // so repeated calls for the same pattern reuse one entry.
        myDataFormatIndex = (format != null) ? myXlsxWorkbook.createDataFormat().getFormat(format) : -1;
    }

    private void writeLabel(String value, SXSSFRow row, int column) {
        SXSSFCell cell = row.createCell(column, CellType.STRING);
        // A value containing a newline gets the wrapping variant of the style, so that its lines
        // show inside the cell.
        cell.setCellStyle(getCellStyle(value.indexOf('\n') != -1));
        cell.setCellValue(value);
    }


    private void writeNumber(Number value, SXSSFRow row, int column) {
        SXSSFCell cell = row.createCell(column, CellType.NUMERIC);
        cell.setCellStyle(getCellStyle(false));
        cell.setCellValue(value.doubleValue());
    }


    private void writeDate(Date value, SXSSFRow row, int column) {
        SXSSFCell cell = row.createCell(column, CellType.NUMERIC);
        cell.setCellStyle(getDateCellStyle(false));
        cell.setCellValue(value);
    }


    private void writeDateOnly(Date value, SXSSFRow row, int column) {
        SXSSFCell cell = row.createCell(column, CellType.NUMERIC);
        cell.setCellStyle(getDateCellStyle(true));
        cell.setCellValue(value);
    }


    private void writeBoolean(Boolean value, SXSSFRow row, int column) {
        SXSSFCell cell = row.createCell(column, CellType.BOOLEAN);
        cell.setCellStyle(getCellStyle(false));
        // A null Boolean is written as false.
        cell.setCellValue(value != null && value);
    }


    private void writeBlank(SXSSFRow row, int column) {
        SXSSFCell cell = row.createCell(column, CellType.BLANK);
        cell.setCellStyle(getCellStyle(false));
    }


    private CellStyle getCellStyle(boolean wrap) {
        // The key combines the wrap flag, both colors' string forms, the alignment code and the
        // format index. Two cells differing in any of these get separate styles; identical ones
        // share one.
        String key = (wrap ? "0" : "1") + "/" + background + "/" + foreground + "/" + myAlignment + "/" + myDataFormatIndex;

        return myStyleTable.computeIfAbsent(key, s -> {
            XSSFCellStyle style = createDefaultStyle();

            style.setWrapText(wrap);

            // Black text keeps the default font, so no extra font is created per style.
            if (foreground != null && !foreground.equals(Color.BLACK)) {
                XSSFFont font = myXlsxWorkbook.getXSSFWorkbook().createFont();
                font.setColor(new XSSFColor(foreground, myXlsxWorkbook.getXSSFWorkbook().getStylesSource().getIndexedColors()));
                style.setFont(font);
            }

            if (myDataFormatIndex != -1) {
                style.setDataFormat(myDataFormatIndex);
            }

            return style;
        });
    }

    private XSSFCellStyle createDefaultStyle() {
        XSSFCellStyle style = myXlsxWorkbook.getXSSFWorkbook().createCellStyle();
        style.setBorderTop(    BorderStyle.DOTTED);
        style.setBorderLeft(   BorderStyle.DOTTED);
        style.setBorderRight(  BorderStyle.DOTTED);
        style.setBorderBottom( BorderStyle.DOTTED);

        // Data cells always reach this with a color, because writeValue replaces a missing
        // background with white, so they always get a solid fill.
        if (this.background != null) {
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(new XSSFColor(background, myXlsxWorkbook.getXSSFWorkbook().getStylesSource().getIndexedColors()));
        }

        // An alignment of 0 leaves the style's default horizontal alignment.
        if (this.myAlignment != 0) {
            style.setAlignment(alignToXlsx(myAlignment));
        }

        return style;
    }

    @SuppressWarnings("java:S2293")
    private XSSFCellStyle getDateCellStyle(boolean dateOnly) {
        // The "d0"/"d1" prefixes keep date styles apart from plain styles in the same map. The
        // format index is left out because date styles always use one of the two fixed formats.
        String key = (dateOnly ? "d0" : "d1") + "/" + background + "/" + foreground + "/" + myAlignment;
        return myStyleTable.computeIfAbsent(key, s -> {
            XSSFCellStyle style = createDefaultStyle();

            style.setDataFormat(dateOnly ? dateOnlyIndex : dateTimeIndex);

            if (!Color.BLACK.equals(foreground)) {
                XSSFFont font = myXlsxWorkbook.getXSSFWorkbook().createFont();
                font.setColor(new XSSFColor(foreground, myXlsxWorkbook.getXSSFWorkbook().getStylesSource().getIndexedColors()));
                style.setFont(font);
            }
            return style;
        });
    }


    /**
     * Trace: 1 gives CENTER, 2 gives RIGHT, and 4 or any other value gives LEFT.
     */
    static HorizontalAlignment alignToXlsx(int align) {
        HorizontalAlignment result;
        switch (align) {
            case 1:
                result = HorizontalAlignment.CENTER;
                break;
            case 2:
                result = HorizontalAlignment.RIGHT;
                break;
            case 4:
                result = HorizontalAlignment.LEFT;
                break;
            default:
                result = HorizontalAlignment.LEFT;
                break;
        }
        return result;
    }


    private void printColumnNames(SXSSFSheet sheet) {
        // Header cells get these two fresh styles on each sheet, with no borders, colors or data
        // format.
        CellStyle     format     = myXlsxWorkbook.createCellStyle();
        CellStyle     wrapFormat = myXlsxWorkbook.createCellStyle();
        wrapFormat.setWrapText(true);

        SXSSFRow colHeaderRow = sheet.createRow(0);
        // Applies the same column cap as export, so headers and data cover the same columns.
        int columnCount = Math.min(myModel.getColumnCount(), myXlsxWorkbook.getSpreadsheetVersion().getMaxColumns());
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            final AbstractColumnDesc columnDesc = myModel.getColumnDesc(columnIndex);

            SXSSFCell cell = colHeaderRow.createCell(columnIndex, CellType.STRING);

            // If TXT_XCNF is true, headers show the raw column name with no style and no width
            // change. If it is absent or false, the converted label, wrap style and computed width
            // are used.
            if (ViewModels.getOptionalValueAt(parameterModel, 0, "TXT_XCNF", Boolean.class).orElse(Boolean.FALSE)) {
                cell.setCellValue(columnDesc.getColumnName());
            } else {
                String columnLabel = myModel.getColumnHeader(columnIndex);

                columnLabel = Utilities.convertLabel(columnLabel, true);

                cell.setCellStyle(columnLabel.indexOf('\n') != -1 ? wrapFormat : format);
                cell.setCellValue(columnLabel);

                int width = getColWidthForXlsx(columnDesc);
                sheet.setColumnWidth(columnIndex, width);

            }
        }
    }

    /**
     * @param sheetName The name of the worksheet.
     */
    void setSheetName(String sheetName, boolean firstSheet, boolean lastSheet) {
        // entferne unerlaubte Sonderzeichen im Namen des Tabellenblatts
        mySheetName = FORBIDDENCHARS_REGEXP.matcher(sheetName).replaceAll("_");

        this.myFirstSheet = firstSheet;
        this.myLastSheet = lastSheet;
    }


    void setParameter(ViewModel parameter) {
        this.parameterModel = parameter;
    }


    void setModel(ExportModel model) {
        this.myModel = model;
    }


    private void writeDateValue(SXSSFRow row, int column, String value, AbstractColumnDesc columnDesc) {
        try {
            // Only reached for ColumnDescDate columns. If the string cannot be parsed, the
            // original text is written as a plain string cell instead.
            Date dateValue = (Date) columnDesc.silentlyLoadInitialValue(value);
            if (((ColumnDescDate) columnDesc).isDateOnly())
                writeDateOnly(dateValue, row, column);
            else
                writeDate(dateValue, row, column);
        } catch (ParseException exc) {
            logger.debug("", exc);
            writeLabel(value, row, column);
        }
    }


    private void writeBooleanValue(SXSSFRow row, int column) {
        // The boolean is derived from the model's original value for the column, not from the
        // display string passed to writeValue.
        Boolean value = (Boolean) myModel.getColumnDesc(column).loadValue(myModel.getOriginalValue(column));
        if (value == null)
            writeBlank(row, column);
        else
        // 2: export as boolean cell, otherwise as number 1/0
        if (myModel.getValDisplay(column) == 2)
            writeBoolean(value, row, column);
        else if (value)
            writeNumber(Double.valueOf("1"), row, column);
        else
            writeNumber(Double.valueOf("0"), row, column);
    }


    private void writeNumberValue(SXSSFRow row, int column, String value, AbstractColumnDesc columnDesc) {
        Number doubleValue  = null;
        // A column's typeParams is used as a DecimalFormat pattern, except for rounded-double
        // columns. An empty value skips parsing, and a bad pattern or parse failure is only logged
        // before the fallback below.
        if (!(columnDesc instanceof ColumnDescRoundedDouble) && columnDesc.typeParams != null) {
            try {
                NumberFormat nf = new DecimalFormat(columnDesc.typeParams);
                if (!value.isEmpty()) {
                    doubleValue = nf.parse(value);
                }
            } catch (ParseException | IllegalArgumentException exc) {
                logger.debug("Parsing via typeParams failed", exc);
            }
        }

        try {
            if (doubleValue == null) {
                // The fallback swaps commas for dots: "3,5" becomes 3.5, but "1.234,5" becomes
                // "1.234.5", which fails, so the text is written as a label. An empty string also
                // fails and gives an empty label cell.
                doubleValue = Double.valueOf(value.replace(',', '.'));
            }
            writeNumber(doubleValue, row, column);
        } catch (NumberFormatException exc) {
            logger.debug("", exc);
            writeLabel(value, row, column);
        }
    }


    private final void writeValue(SXSSFRow row, int column) {
        final AbstractColumnDesc columnDesc = myModel.getColumnDesc(column);
        Object               value      = myModel.getValueAt(column);
        // These fields must be set before dispatching, since the style getters read them to build
        // cache keys and new styles.
        foreground     = Objects.requireNonNullElse(myModel.getForeGround(), Color.BLACK);
        background     = Objects.requireNonNullElse(myModel.getBackGround(), Color.WHITE);
        myAlignment    = myModel.getAlignment();
        initalizeFormat();

        // A null value becomes "", which the number path writes as an empty text cell.
        String stringValue = Objects.toString(value, "");

        if (columnDesc instanceof ColumnDescDate) {
            writeDateValue(row, column, stringValue, columnDesc);
        } else
        if (columnDesc instanceof ColumnDescBoolean) {
            writeBooleanValue(row, column);
        } else {
            // Columns that are neither date nor boolean are parsed as numbers only when the model
            // reports them as numeric; all others are written as text.
            if (myModel.isNumber(column))
                writeNumberValue(row, column, stringValue, columnDesc);
            else
                writeLabel(stringValue, row, column);
        }
    }


    private static int getColWidthForXlsx(final AbstractColumnDesc columnDesc) {
        // Example: an export width of 0 and a column width of 100 give (int)(100 / 6.8) = 14, then
        // 14 * 260 = 3640, capped at 65280.
        int width = (int) (((columnDesc.columnExportWidth > 0) ? columnDesc.columnExportWidth : Math.max(7, columnDesc.columnWidth)) / 6.8);
        return Math.min(width * 260, MAX_EXPORT_COLUMN_WIDTH);
    }
}
