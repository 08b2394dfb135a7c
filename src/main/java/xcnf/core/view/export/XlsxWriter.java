/*
 * Builds a single .xlsx file with Apache POI's streaming workbook. Callers open a sheet, push cell
 * values one at a time with addValue, then call writeAndClose to save to the path given at
 * construction. addValue decides for each value whether it becomes a numeric, date, boolean or
 * text cell. It uses the value type, the requested Excel type and, when present, a column
 * description from the model or from a ValueAdapter to render the value. Rows are created lazily
 * and cached per sheet, and cell styles are cached by kind and alignment so repeated cells share
 * one workbook style. openSheet must run before the first addValue, because addValue writes into
 * the current sheet.
 */
package xcnf.core.view.export;

import com.google.common.base.Strings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.value.ValueAdapter;
import xcnf.core.view.model.ViewModel;

public final class XlsxWriter {

	private static final Logger logger = LoggerFactory.getLogger(XlsxWriter.class);

	/**
	 * These are the valType codes: INTERNAL writes raw values as typed cells (dates as dates,
	 * numbers as numbers when asked), while any other code sends dates and non-boolean values
	 * through column rendering.
	 */
	public static final int INTERNAL = 0x01;
	public static final int EXTERNAL = 0x02;
	/**
	 * Alignment codes for addValue: any other nonzero code falls back to left, and 0 leaves the
	 * style's alignment unset.
	 */
	public static final int LEFT = 0x01;
	public static final int RIGHT = 0x02;
	public static final int CENTER = 0x03;
	/**
	 * These are the Excel type codes; only NUMBER, STRING and BOOLEAN change the outcome, and a
	 * Boolean value with any other code, DATE included, writes no cell at all.
	 */
	public static final int NUMBER = 1;
	public static final int DATE = 2;
	public static final int STRING = 4;
	public static final int BOOLEAN = 8;

	private final Path writePath;
	private final SXSSFWorkbook myXlsxWorkbook;
	/**
	 * This is null until openSheet is first called.
	 */
	private SXSSFSheet myXlsxSheet;

	/**
	 * Set by addValue for the cell being written and read by the style getters, which fold it into
	 * the style cache key.
	 */
	private int myAlignment = LEFT;

	/**
	 * Keys combine kind and alignment, e.g. "0/2" for wrapped right-aligned text or "d1/3" for a
	 * centered date-time cell.
	 */
	private final Map<String, CellStyle> styleMap = new HashMap<>();
	/**
	 * Maps row numbers of the current sheet to their rows, so later values for the same row reuse
	 * it instead of creating it again.
	 */
	private final Map<Integer, SXSSFRow> rowMap = new HashMap<>();

	public XlsxWriter(Path writePath) {
		this(writePath, true);
	}

	/**
	 * Passing false gives a window of -1, which keeps every row in memory instead of flushing old
	 * rows as POI's default window does.
	 */
	XlsxWriter(Path writePath, boolean enableStreaming) {
		this.writePath = writePath;
		// limit memory when streaming, only a window of rows is kept in memory
		myXlsxWorkbook = enableStreaming ? new SXSSFWorkbook() : new SXSSFWorkbook(-1);
	}

	/**
	 * This is the column limit of the workbook's spreadsheet format, for callers that must cap the
	 * number of exported columns.
	 */
	public int getMaxExcelColumns() {
		return myXlsxWorkbook.getSpreadsheetVersion().getMaxColumns();
	}

	/**
	 * The workbook is closed in finally, so it is released even when opening or writing the file
	 * fails; the writer cannot be used afterwards.
	 */
	public void writeAndClose() throws IOException {
		try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(writePath))) {
			myXlsxWorkbook.write(stream);
		} finally {
			myXlsxWorkbook.close();
		}
	}

	/**
	 * A null name falls back to the output file's name. The row cache is cleared because its row
	 * numbers belong to the previous sheet.
	 */
	public void openSheet(String sheetName) {
		myXlsxSheet = myXlsxWorkbook.createSheet(sheetName != null ? sheetName : writePath.getFileName().toString());
		rowMap.clear();
	}

	void addValue(Object value, int valType, int alignment, int excelType, int dstRow, int dstColumn) {
		addValue(null, -1, -1, value, valType, alignment, excelType, dstRow, dstColumn);
	}

	/**
	 * Writes one cell at dstRow/dstColumn; row and column only select the model's column
	 * description and feed its rendering. A ValueAdapter replaces that description with its own
	 * and is unwrapped to its inner value. Booleans become 1.0/0.0, "1"/"0" or a boolean cell,
	 * depending on excelType. INTERNAL dates become date cells, using the date-only format when
	 * the description says so; other dates become rendered text.
	 */
	public void addValue(ViewModel model, int row, int column, Object value, int valType, int alignment, int excelType,
			int dstRow, int dstColumn) {
		SXSSFRow excelRow = rowMap.computeIfAbsent(dstRow, (key) -> {
			return myXlsxSheet.createRow(dstRow);
		});

		myAlignment = alignment;
		AbstractColumnDesc columnDesc = null;
		if (model != null) {
			columnDesc = model.getColumnDesc(column);
		}
		if (value instanceof ValueAdapter) {
			ValueAdapter valueAdapter = (ValueAdapter) value;
			columnDesc = valueAdapter.getColumnDesc();
			value = valueAdapter.getValue();
		}
		if (value instanceof Date) {
			Date dateValue = (Date) value;
			boolean dateOnly = (columnDesc != null) && ((ColumnDescDate) columnDesc).isDateOnly();
			if (valType == INTERNAL) {
				if (dateOnly) {
					addDateOnly(dateValue, excelRow, dstColumn);
				} else {
					addDate(dateValue, excelRow, dstColumn);
				}
			} else {
				if (columnDesc != null) {
					String renderedValue = columnDesc.getRenderedValue(model, row, value);
					addText(renderedValue, excelRow, dstColumn);
				} else {
					addText(value.toString(), excelRow, dstColumn);
				}
			}
		} else if (value instanceof Boolean) {
			Boolean boolValue = (Boolean) value;
			switch (excelType) {
			case NUMBER:
				Double doubleValue = boolValue ? Double.valueOf(1) : Double.valueOf(0);
				addNumber(doubleValue, excelRow, dstColumn);
				break;
			case STRING:
				String text = boolValue ? "1" : "0";
				addText(text, excelRow, dstColumn);
				break;
			case BOOLEAN:
				addBoolean(boolValue, excelRow, dstColumn);
				break;
			default:
				break;
			}
		} else if (value != null) {
			if (valType == INTERNAL) {
				if (excelType == NUMBER) {
					if (!(value instanceof Double)) {
						// Non-Double values are parsed from their text with a comma read as the
						// decimal point, e.g. Integer 7 becomes 7.0 and "2,25" becomes 2.25.
						// addNumber needs a Double.
						value = Double.valueOf(value.toString().replace(',', '.'));
					}
					addNumber((Number) value, excelRow, dstColumn);
				} else {
					addText(value.toString(), excelRow, dstColumn);
				}
			} else {
				if (columnDesc != null) {
					boolean render = true;
					// Plain strings under a non-string column description count as already
					// rendered and are written unchanged.
					if ((!(columnDesc instanceof ColumnDescString)) && (value instanceof String)) {
						render = false;
					}
					String renderedValue = render ? columnDesc.getRenderedValue(model, row, value) : value.toString();
					if (excelType == NUMBER) {
						// A rendering that is not numeric, e.g. "n/a", falls back to a text cell
						// instead of stopping the export.
						try {
							Double numberValue = Double.valueOf(renderedValue.replace(',', '.'));
							addNumber(numberValue, excelRow, dstColumn);
						} catch (NumberFormatException exc) {
							logger.debug("", exc);
							addText(renderedValue, excelRow, dstColumn);
						}
					} else {
						addText(renderedValue, excelRow, dstColumn);
					}
				} else {
					addText(value.toString(), excelRow, dstColumn);
				}
			}
		} else {
			// For a null value the column description may still supply text. A null rendering
			// becomes an empty string, so a cell is always written.
			if (columnDesc != null) {
				String renderedValue = Strings.nullToEmpty(columnDesc.getRenderedValue(model, row, value));
				if (excelType == NUMBER) {
					try {
						Double numberValue = Double.valueOf(renderedValue.replace(',', '.'));
						addNumber(numberValue, excelRow, dstColumn);
					} catch (NumberFormatException exc) {
						logger.debug("", exc);
						addText(renderedValue, excelRow, dstColumn);
					}
				} else {
					addText(renderedValue, excelRow, dstColumn);
				}
			} else {
				addText("", excelRow, dstColumn);
			}
		}
	}

	/**
	 * Text that contains a line break gets the wrapping style, so its lines show separately in
	 * Excel.
	 */
	private void addLabel(String labelText, SXSSFRow row, int column) {
		SXSSFCell cell = row.createCell(column, CellType.STRING);
		cell.setCellStyle(getCellStyle(labelText.indexOf('\n') != -1));
		cell.setCellValue(labelText);
	}

	private void addNumber(Number numberValue, SXSSFRow row, int column) {
		SXSSFCell cell = row.createCell(column, CellType.NUMERIC);
		cell.setCellStyle(getCellStyle(false));
		cell.setCellValue(((Double) numberValue).doubleValue());
	}

	private void addDate(Date dateValue, SXSSFRow row, int column) {
		SXSSFCell cell = row.createCell(column, CellType.NUMERIC);
		cell.setCellStyle(getDateCellStyle(false));
		cell.setCellValue(dateValue);
	}

	private void addDateOnly(Date dateValue, SXSSFRow row, int column) {
		SXSSFCell cell = row.createCell(column, CellType.NUMERIC);
		cell.setCellStyle(getDateCellStyle(true));
		cell.setCellValue(dateValue);
	}

	private static HorizontalAlignment getAlign(int align) {
		HorizontalAlignment alignment;
		switch (align) {
		case LEFT:
			alignment = HorizontalAlignment.LEFT;
			break;
		case RIGHT:
			alignment = HorizontalAlignment.RIGHT;
			break;
		case CENTER:
			alignment = HorizontalAlignment.CENTER;
			break;
		default:
			alignment = HorizontalAlignment.LEFT;
			break;
		}
		return alignment;
	}

	/**
	 * The first request for each wrap/alignment pair creates the style, and later requests reuse
	 * it, so a sheet holds a handful of styles instead of one per cell. Alignment 0 keeps the
	 * default alignment.
	 */
	private CellStyle getCellStyle(boolean wrap) {
		String key = (wrap ? "0" : "1") + "/" + myAlignment;
		CellStyle cellStyle = styleMap.get(key);
		if (cellStyle == null) {
			cellStyle = createStyle(wrap);
			if (myAlignment != 0) {
				cellStyle.setAlignment(getAlign(myAlignment));
			}
			styleMap.put(key, cellStyle);
		}
		return cellStyle;
	}
	
	private CellStyle createStyle(boolean wrap) {
		CellStyle style = myXlsxWorkbook.createCellStyle();
		style.setBorderTop(BorderStyle.DOTTED);
		style.setBorderLeft(BorderStyle.DOTTED);
		style.setBorderRight(BorderStyle.DOTTED);
		style.setBorderBottom(BorderStyle.DOTTED);
		if (wrap) {
			style.setWrapText(true);
		}
		return style;
	}

	/**
	 * Caches like getCellStyle but under separate "d" keys. It adds a date-only or date-time
	 * number format to the dotted-border base style.
	 */
	private CellStyle getDateCellStyle(boolean dateOnly) {
		String key = (dateOnly ? "d0" : "d1") + "/" + myAlignment;
		CellStyle cellStyle = styleMap.get(key);
		if (cellStyle == null) {
			cellStyle = createStyle(false);
			DataFormat dataFormat = myXlsxWorkbook.createDataFormat();
			short index;
			// Set Data Format
			if (dateOnly) {
				index = dataFormat.getFormat("dd.MM.yyyy");
			} else {
				index = dataFormat.getFormat("dd.MM.yyyy hh:mm:ss");
			}
			cellStyle.setDataFormat(index);
			if (myAlignment != 0) {
				cellStyle.setAlignment(XlsxExport.alignToXlsx(myAlignment));
			}
			styleMap.put(key, cellStyle);
		}
		return cellStyle;
	}

	private void addText(String labelText, SXSSFRow row, int column) {
		this.addLabel(labelText, row, column);
	}

	/**
	 * A null Boolean is written as false.
	 */
	private void addBoolean(Boolean value, SXSSFRow row, int column) {
		SXSSFCell cell = row.createCell(column, CellType.BOOLEAN);
		cell.setCellStyle(getCellStyle(false));
		cell.setCellValue(value != null && value);
	}
}
