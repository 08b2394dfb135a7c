/*
 * Builds a PDF report on an OpenPDF Document. Each content call wraps its item in a report element
 * and adds it, and the first add opens the document. Headers, footers and a repeated content
 * header are drawn by an inner page-event listener at the end of every page. Page-count
 * placeholders are drawn as templates, and those templates receive the final count when end()
 * closes the document. Tables take their layout from an export profile, a string of "name index
 * width" triples that is rewritten against the model and then turned into column indices, widths,
 * value definitions and labels.
 */
package xcnf.core.report;

import com.google.common.base.Strings;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.openpdf.text.Document;
import org.openpdf.text.Image;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfPCell;
import org.openpdf.text.pdf.PdfPageEventHelper;
import org.openpdf.text.pdf.PdfTemplate;
import org.openpdf.text.pdf.PdfWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.UserErrorException;
import xcnf.core.report.element.AbstractReportTable;
import xcnf.core.report.element.PageBreak;
import xcnf.core.report.element.ReportElement;
import xcnf.core.report.element.ReportParagraph;
import xcnf.core.report.element.ReportScreenshot;
import xcnf.core.report.element.ReportSeparator;
import xcnf.core.report.helper.SimpleViewTableModel;
import xcnf.core.report.helper.ViewRowModel;
import xcnf.core.report.helper.ViewTableModel;
import xcnf.core.report.pdf.ExtendedPdfPTable;
import xcnf.core.report.pdf.FontFactory;
import xcnf.core.report.pdf.ModelReportTable;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescVirtual;
import xcnf.core.view.export.ExportFormatReader;
import xcnf.core.view.model.ViewModel;

public abstract class MbDocumentGenerator implements MbDocument {

  private static final Logger logger = LoggerFactory.getLogger(MbDocumentGenerator.class);

  /** matches the whitespace in front of each "name index width" triple */
  private static final Pattern COLUMN_LAYOUT_SPLIT_PATTERN = Pattern.compile("\\s(?=\\w+\\s\\d+\\s\\d+)", Pattern.UNICODE_CHARACTER_CLASS);
  /** captures the leading word characters (the column name) */
  private static final Pattern COLUMN_NAME_FROM_LAYOUT_PATTERN = Pattern.compile("(\\w*).*", Pattern.UNICODE_CHARACTER_CLASS);
  /** captures the start of the width following the column name and index */
  private static final Pattern COLUMN_WIDTH_FROM_LAYOUT_PATTERN = Pattern.compile("\\w*\\s\\d+\\s(\\d)", Pattern.UNICODE_CHARACTER_CLASS);
  /**
   * Turns the alignment XML into properties text: each element with <n>name</n>, optionally
   * followed directly by <h>digits</h> and <v>digits</v>, becomes "name.header=h" and
   * "name.value=v" lines. For example, "<c><n>AMT</n><h>2</h><v>0</v></c>" gives
   * "AMT.header=2\nAMT.value=0\n", and a missing group leaves an empty value.
   */
  private static final Pattern PROPERTIES_PARSE_PATTERN = Pattern.compile(".*?<n>(\\w+)</n>.*?(?:<h>(\\d+)</h>)?.*?(?:<v>(\\d+)</v>)?[^>]*+>", Pattern.UNICODE_CHARACTER_CLASS);

  /** Number of digits reserved for the total page number. */
  private static final int TOTAL_PAGE_DIGITS = 3;

  /** The low level document. */
  private final Document mDocument;
	/** Listener used for a delayed setup of the header and footer. */
	private final MbDocumentPageEvent mPageListener = new MbDocumentPageEvent();

	/**
	 * The listener is attached before any content is added, so that opening the document already
	 * fires onOpenDocument.
	 */
	protected MbDocumentGenerator(OutputStream out, Rectangle pageSize) {
		mDocument = new Document(pageSize);
		PdfWriter.getInstance(mDocument, out).setPageEvent(mPageListener);
	}

	/**
	 * A header set for a position that already has one replaces it, and the position is marked as
	 * changed so that the next page end gives it a fresh page-count template.
	 */
	@Override
	public final void setHeader(String text, char wildCardChar, Font font, Alignment pos, int distance) throws IOException {
		DocumentHeader header = new MbDocumentHeader(wildCardChar, text, FontFactory.convertFont(font), pos, distance,
				TOTAL_PAGE_DIGITS);
		mPageListener.setHeader(header, pos);
	}

	@Override
	public final void setFooter(String text, char wildCardChar, Font font, Alignment pos, int distance) throws IOException {
		DocumentHeader header = new MbDocumentHeader(wildCardChar, text, FontFactory.convertFont(font), pos, distance,
				TOTAL_PAGE_DIGITS);
		mPageListener.setFooter(header, pos);
	}

	@Override
	public final void setMargins(int top, int left, int bottom, int right) {
		// The interface order (top, left, bottom, right) is rearranged into the Document order
		// (left, right, top, bottom).
		mDocument.setMargins(left, right, top, bottom);
	}

	@Override
	public final void addSeparator(int points, Color color) {
        ReportElement separator = new ReportSeparator(points, color);
        add(separator, null);
	}

	@Override
	public final void addHeadline(String text, Alignment align, Font font, Color background) throws IOException {
        ReportElement paragraph = new ReportParagraph(text, background, FontFactory
				.convertFont(font), align.getITextAlignment());
        add(paragraph, null);
	}

	@Override
	public final void addImage(Image img) {
        ReportElement screenshot = new ReportScreenshot(img);
        add(screenshot, null);
	}

	@Override
	public final void newLine() {
		// Adds a PageBreak element, so this starts a new page rather than a new line.
		addPageBreak();
	}

	/**
	 * Null elements are skipped. The document is opened on the first real element, so margins,
	 * headers and footers set before that are in place when onOpenDocument runs.
	 */
	private final void add(ReportElement reportElement, ViewRowModel row) {
		if(reportElement != null){
			if (!mDocument.isOpen()){
				startWritingToDocument();
			}
          reportElement.addToDocument(mDocument, row);
		}
	}

	private final void addTable(ViewModel expParameter, ViewModel exportMap, String xml, Font headerFont, Font valueFont, ViewModel model, int[] rows, int[] cols) throws IOException {
      ViewTableModel exportParameter = new SimpleViewTableModel(expParameter);
      // These defaults of 2, 2 and "" remain when the parameter model has no rows; with several
      // rows the last row wins. A null or non-numeric definition value makes the parse throw.
      int exportModelColumnDef = 2;
		int exportModelValueDef = 2;
		String colLayout = "";
      for (ViewRowModel row : exportParameter) {
          exportModelColumnDef = Integer.parseInt(row.getValueAt(EXPORT_COL_DEF_COLUMN).toString());
          exportModelValueDef = Integer.parseInt(row.getValueAt(EXPORT_VAL_DEF_COLUMN).toString());
          colLayout = Objects.toString(row.getValueAt(EXPORT_COL_LAYOUT_COLUMN), "");
		}
		// Without a layout string no table is added at all.
		if (StringUtils.isBlank(colLayout)) {
			return;
		}
		colLayout = modifyLayout(colLayout, model);
		// modifyLayout puts a space before every triple, and trimming keeps the split from
		// producing an empty first entry.
		colLayout = colLayout.trim();

      // For example, "AMT 3 70 QTY 4 40" splits into "AMT 3 70" and "QTY 4 40".
      String[] columnLayouts = COLUMN_LAYOUT_SPLIT_PATTERN.split(colLayout);

      // This is an upper bound; when columns are filtered out, the arrays are cut to the number
      // actually filled.
      int colLength = cols == null ? columnLayouts.length : cols.length;
		// myColumns enthält die zu verwendenden Spaltenindices, aufsteigend sortiert (damit die
		// Indizes vergleichbar sind, wenn man die Spaltennamen in das Layout "mappt"), oder null,
		// wenn alle Spalten verwendet werden sollen
      int[] myColumns = null;
		if (cols != null) {
          // Cloning leaves the caller's array unchanged, and sorting makes it usable for
          // binarySearch.
          myColumns = cols.clone();
          Arrays.sort(myColumns);
		}
      ViewTableModel exportMapping = new SimpleViewTableModel(exportMap);
      // The data model is restricted to the given rows.
      ViewTableModel dataModel = new SimpleViewTableModel(model, rows);
      int[] colIndices = new int[colLength];
      float[] colWidths = new float[colLength];
      Map<Integer, Integer> valueDefaults = HashMap.newHashMap(colLength);
      Map<Integer, String> columnNames = HashMap.newHashMap(colLength);
		int i = 0;
        for (String columnLayout : columnLayouts) {
          // From "AMT 3 70" the replacement keeps only the captured leading word, giving "AMT".
          String columnName = COLUMN_NAME_FROM_LAYOUT_PATTERN.matcher(columnLayout).replaceAll("$1");
          int colIndex = dataModel.getColumnIndex(columnName);
			if (myColumns == null || Arrays.binarySearch(myColumns, colIndex) >= 0) {
				colIndices[i] = colIndex;
				try {
                  // On "AMT 3 70" the match "AMT 3 7" is replaced by its captured "7", and the
                  // untouched "0" follows, so the whole width "70" is left. If the pattern does
                  // not match, the string stays unparseable and the width falls back to 70.
                  colWidths[i] = Float.parseFloat(COLUMN_WIDTH_FROM_LAYOUT_PATTERN.matcher(columnLayout)
							.replaceAll("$1"));
				} catch (NumberFormatException exc) {
					logger.debug("", exc);
					colWidths[i] = 70F;
				}
				int row = exportMapping.getRowIndex(columnName, MAPPING_COL_NAME_COLUMN);
				Object valDef = exportMapping.getValueAt(row, MAPPING_VAL_DEF_COLUMN);
				// Value definitions are keyed by the model column index, not by the position in
				// the table. A non-numeric mapping value makes Integer.valueOf throw.
				valueDefaults.put(colIndex, valDef != null ? Integer.valueOf(valDef.toString()) : Integer
						.valueOf(exportModelValueDef));
				// map column name definition
				Object colDef = exportMapping.getValueAt(row, MAPPING_EXPORT_NAME_COLUMN);
				// The export name from the mapping wins; otherwise the label is chosen by the
				// profile's column-name mode.
				columnNames.put(colIndex, colDef != null ? colDef.toString() : getColName(exportModelColumnDef, dataModel,
						colIndex));
				++i;
			}
		}
		// The maps need no trimming, since only the kept columns were put into them.
		if (i < colLength) {
			colIndices = Arrays.copyOf(colIndices, i);
			colWidths = Arrays.copyOf(colWidths, i);
		}
		// A null XML yields empty properties, so no column gets an alignment entry.
		String alignProperties = PROPERTIES_PARSE_PATTERN.matcher(Strings.nullToEmpty(xml))
                                                         .replaceAll("$1.header=$2\n$1.value=$3\n");
		Properties props = new Properties();
		try (Reader reader = new StringReader(alignProperties)) {
			props.load(reader);
		}
		ModelReportTable table = new ModelReportTable(AbstractReportTable.Type.HORIZONTAL, dataModel, true,
				colIndices);
				table.setHeaderFont(FontFactory.convertFont(headerFont));
				table.setValueFont(FontFactory.convertFont(valueFont));
				table.setWidths(colWidths);
				table.setValueDefs(valueDefaults);
				table.setColumnNames(columnNames);
				table.setAlignments(props);

        add(table, null);
	}

	/**
	 * Returns a copy of the given layout where each migrated (virtual) column is replaced by its
	 * dependent columns and columns unknown to the model are dropped.
	 *
	 * @param layout the layout to modify
	 * @param model to use to modifiy the given layout
	 * @return a new String with the modified layout
	 */
	private static String modifyLayout(final String layout, final ViewModel model) {
      // Reads the layout as consecutive triples. For example, with a virtual column V followed in
      // the model by dependent columns D1 and D2, "V 5 60 X 9 30" becomes " D1 <D1 index> 60 D2
      // <D2 index> 60 X 9 30". A token count that is not a multiple of three makes nextToken throw
      // NoSuchElementException.
      StringBuilder res = new StringBuilder();
      StringTokenizer tokenizer = new StringTokenizer(layout);
		// jede Spalte nimmt 3 Token in Anspruch:
		// (String) columnName
		// (Integer) columnIndex
		// (Integer) columnWidth
      while (tokenizer.hasMoreTokens()) {
  			handleTokens(tokenizer, model, res);
  		}
  		return res.toString();
  	}

	private static void handleTokens(StringTokenizer tokenizer, ViewModel model,
			StringBuilder res) {
		// im Prinzip muss ich nur die Spaltenbezeichnung checken
		String token = tokenizer.nextToken();
		int cdIndex = model.findColumn(token);
		// A column unknown to the model is dropped together with its index and width tokens.
		if (cdIndex == -1) {
			tokenizer.nextToken(); // skip index
			tokenizer.nextToken(); // skip width
			return;
		}
      AbstractColumnDesc columnDesc = model.getColumnDesc(cdIndex);
		// ist die Spalte migriert?
		if (columnDesc instanceof ColumnDescVirtual) { // es handelt sich um eine migrierte Spalte
			tokenizer.nextToken(); // skip index
          String columnWidth = tokenizer.nextToken();
			boolean dependent = false;
			cdIndex++;
			if (cdIndex < model.getColumnCount()) {
				columnDesc = model.getColumnDesc(cdIndex);
				dependent = columnDesc.dependent;
			}
			while (cdIndex < model.getColumnCount() && dependent) {
				res.append(' ').append(columnDesc.getColumnName()).append(' ').append(
						columnDesc.columnIndex).append(' ').append(columnWidth);
				cdIndex++;
				if (cdIndex < model.getColumnCount()) {
					columnDesc = model.getColumnDesc(cdIndex);
					dependent = columnDesc.dependent;
				}
			}
		} else {
        // Known non-virtual columns are copied through unchanged.
        res.append(' ').append(token);
			token = tokenizer.nextToken(); // index
			res.append(' ').append(token);
			token = tokenizer.nextToken(); // width
			res.append(' ').append(token);
		}
	}

	/**
	 * Modes 1 and 2 use the column label, mode 3 the mask label, and any other mode yields an
	 * empty name.
	 */
	private static final String getColName(final int nameDef, final ViewTableModel model, final int colIndex) {
    String columnLabel;
		switch (nameDef) {
		case 1:
		case 2:
      columnLabel = model.getColumnLabel(colIndex);
			break;
		case 3:
      columnLabel = model.getColumnMaskLabel(colIndex);
			break;
		default:
      columnLabel = "";
			break;
		}
    return columnLabel;
	}

	@Override
	public final void addTable(int layoutProfileNr, String profileName, String xml, Font headerFont, Font valueFont, ViewModel model, int[] rows, int[] columns) throws IOException, UserErrorException {
		ExportFormatReader reader = new ExportFormatReader();
		// The export profile is looked up by model name, profile number and name, and reader
		// exceptions propagate to the caller.
		reader.readXmlFormat(model.getName(), layoutProfileNr, profileName, model.getViewContext());
		ViewModel expParameter = reader.getExpParameter();
		ViewModel exportMap = reader.getExportMap();
		addTable(expParameter, exportMap, xml, headerFont, valueFont, model, rows, columns);
	}

	private final void addPageBreak() {
      ReportElement pageBreak = new PageBreak();
      add(pageBreak, null);
	}

	@Override
	public final void addContentHeader(PdfPCell cell) {
		// The change applies from the next page on, and the top margin is adjusted at once to make
		// room for it.
		mPageListener.setContentHeader(cell);
	}

	private final void startWritingToDocument() {
		// Opening fires onOpenDocument, which creates the page-count templates for headers and
		// footers set so far.
		mDocument.open();
	}

	/**
	 * Closes the document and writes the output to the underlying {@link OutputStream}.
	 */
	public final void end() {
		// Closing fires onCloseDocument, which writes the final page count into every page-count
		// template.
		mDocument.close();
	}

	/**
	 * Holds header and footer state per position and the content header, and draws all of them
	 * when each page ends.
	 */
	private final class MbDocumentPageEvent extends PdfPageEventHelper {

    /**
     * One page-count template is shared by all header positions, and another by all footer
     * positions.
     */
    private PdfTemplate mTotalHeader;
    private PdfTemplate mTotalFooter;
    /**
     * Templates replaced during the run are kept here so that pages already drawn with them still
     * get the page count at close.
     */
    private final List<PdfTemplate> mTemplates = new ArrayList<>();

    private final Map<Alignment, DocumentHeader> mHeaderMap = new EnumMap<>(Alignment.class);

		private final Map<Alignment, DocumentHeader> mFooterMap = new EnumMap<>(Alignment.class);

    /**
     * These entries are true for positions whose header or footer was set or replaced since the
     * last page end.
     */
    private final Map<Alignment, Boolean> mHeaderChangedMap = new EnumMap<>(Alignment.class);

		private final Map<Alignment, Boolean> mFooterChangedMap = new EnumMap<>(Alignment.class);

		/**
		 * True while a content header change is pending and not yet moved into place.
		 */
		private boolean mContentHeaderChanged;

    /** The header on the current page. */
    private ExtendedPdfPTable mContentHeader;
    /** The header starting from the next page. {@code null} if {@link #mContentHeader} should be null. */
    private ExtendedPdfPTable mNewContentHeader;
    /** The total height of the current content header. */
    private float mContentHeaderHeight;
    /** The total height of the next content header. */
    private float mNewContentHeaderHeight;

    public void onEndPage(PdfWriter writer, Document document) {
				// A changed header retires the current template into mTemplates and starts a new
				// one, so earlier pages keep theirs.
				for (Map.Entry<Alignment, Boolean> entry : mHeaderChangedMap.entrySet()){
					if (entry.getValue()) {
					mTemplates.add(mTotalHeader);
            mTotalHeader = createTemplate(mHeaderMap.get(entry.getKey()), writer);
						entry.setValue(Boolean.FALSE);
					}
				}
        for (DocumentHeader header : mHeaderMap.values()) {
            if (header != null) {
				// Each header is drawn its distance plus the content header height above the top
				// margin line, so it stays clear of the content header band.
				addHeader(header, document.top((header.getDistance() + mContentHeaderHeight) * -1F),
                        writer, document, mTotalHeader);
			}
		}

        for (Map.Entry<Alignment, Boolean> entry : mFooterChangedMap.entrySet()) {
			if (entry.getValue()) {
					mTemplates.add(mTotalFooter);
            mTotalFooter = createTemplate(mFooterMap.get(entry.getKey()), writer);
					entry.setValue(Boolean.FALSE);
		}
		}
        for (DocumentHeader footer : mFooterMap.values()) {
            if (footer != null) {
				// Each footer is drawn its distance below the bottom margin line.
				addHeader(footer, document.bottom(footer.getDistance() * -1),
                        writer, document, mTotalFooter);
			}
		}

			if (mContentHeader != null) {
          // The first table row is drawn at the top of the margin band that setContentHeader
          // reserved, on the canvas under the content.
          mContentHeader.writeSelectedRows(0, 1, document.left(), document.top((mContentHeaderHeight)
							* -1F), writer.getDirectContentUnder());
			}

			// Swapping in the pending content header only after drawing makes it start on the next
			// page, the same page on which the adjusted margin takes effect.
			updateContentHeader();
		}

    /**
     * For example, with wildcard '#', "Page #p of #n" on page 3 becomes "Page 3 of #n". The text
     * "Page 3 of " is drawn, and then the count template is placed at the following x position.
     */
    private void addHeader(DocumentHeader header, float yPos, PdfWriter writer, Document document,
        PdfTemplate total) {
      String text = header.getText();
      if (text == null || text.isEmpty()) {
        return;
      }
      text = text.replace(Character.toString(header.getWildcard()) + DocumentHeader.PAGE_NUMBER,
          Integer.toString(document.getPageNumber()));
      PdfContentByte contentByte = writer.getDirectContentUnder();
      contentByte.setFontAndSize(header.getFont().getBaseFont(), header.getFont().getSize());
      // While a page-count placeholder remains, the final width cannot be measured yet, so the
      // width stored in the header is used for positioning instead.
      double textLength =
          text.contains(String.valueOf(header.getWildcard())) ? header.getTextLength() :
              header.getFont().getBaseFont().getWidthPointKerned(text, header.getFont().getSize());
      double textPos;
      // For example, with left 50, right 550 and width 100, RIGHT starts at 450 and CENTER starts
      // at 250.
      textPos = switch (header.getPosition()) {
        case LEFT -> document.left();
        case RIGHT -> document.right() - textLength;
        case CENTER -> ((double) document.right() + document.left()) / 2 - textLength / 2;
      };
      String del = Character.toString(header.getWildcard()) + DocumentHeader.NUMBER_OF_PAGES;
      // The delimiters are returned as tokens, so the wildcard and 'n' each arrive as separate
      // tokens.
      StringTokenizer tokenizer = new StringTokenizer(text, del, true);
      boolean wasWildcard = false;
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        boolean isWildCard = token.equalsIgnoreCase(Character.toString(header.getWildcard()));
        // Matching ignores case, so 'N' after the wildcard also places the template; an 'n' not
        // after the wildcard is drawn as plain text.
        if (token.equalsIgnoreCase(Character.toString(DocumentHeader.NUMBER_OF_PAGES))
            && wasWildcard) {
          contentByte.addTemplate(total, (float) textPos, yPos);
          total.setFontAndSize(header.getFont().getBaseFont(), header.getFont().getSize());
          textPos += total.getWidth();
        } else if (!isWildCard) {
          contentByte.beginText();
          // A wildcard that is not followed by 'n' is put back in front of the next token.
          String contentText =
              (wasWildcard ? Character.toString(header.getWildcard()) : StringUtils.EMPTY) + token;
          contentByte.setTextMatrix((float) textPos, yPos);
          contentByte.showText(contentText);
          textPos +=
              header.getFont().getBaseFont().getWidthPoint(contentText, header.getFont().getSize());
          contentByte.endText();
        }
        wasWildcard = isWildCard;
      }
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // Headers and footers set before opening get their templates here. When several positions
        // are set, the template created for the last one in enum order is the one kept.
        for (DocumentHeader footer : mFooterMap.values()) {
            if (footer != null) {
            mTotalFooter = createTemplate(footer, writer);
          }
        }

        for (DocumentHeader header : mHeaderMap.values()) {
            if (header != null) {
            mTotalHeader = createTemplate(header, writer);
            }
          }

			// A content header set before opening thus already applies to the first page.
			updateContentHeader();
			}

    private PdfTemplate createTemplate(DocumentHeader header, PdfWriter writer) {
      // The template is as wide as the reserved page-count width and as tall as the font size, and
      // stays blank until close.
      PdfTemplate template = writer.getDirectContentUnder().createTemplate((float)
          header.getTotalPagesLength(), header.getFont().getSize());
      template.setBoundingBox(
          new Rectangle((float) header.getTotalPagesLength(), header.getFont().getSize()));
      template.setFontAndSize(header.getFont().getBaseFont(), header.getFont().getSize());
      return template;
    }

    public void setHeader(DocumentHeader header, Alignment align) {
			mHeaderMap.put(align, header);
			mHeaderChangedMap.put(align, Boolean.TRUE);
    }

    public void setFooter(DocumentHeader footer, Alignment align) {
			mFooterMap.put(align, footer);
			mFooterChangedMap.put(align, Boolean.TRUE);
			}

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
			mTemplates.add(mTotalFooter);
			mTemplates.add(mTotalHeader);
        // At close the writer's page number is one past the last page, so 1 is subtracted.
        String text = String.valueOf(writer.getPageNumber() - 1);
        for (PdfTemplate template : mTemplates) {
            // A null template means no header or footer was set at that level.
            if (template != null) {
				replaceTemplate(template, text);
        	}
		}
	}

    private void replaceTemplate(PdfTemplate template, String text) {
      // The count is written at the template origin in the font set by createTemplate, and every
      // page that placed this template shows it.
      template.beginText();
      template.setTextMatrix(0F, 0F);
      template.showText(text);
      template.endText();
	}

		private void updateContentHeader() {
			if (!mContentHeaderChanged) {
				return;
			}
			// A pending null removes the content header; its height of 0 goes with it.
			mContentHeader = mNewContentHeader;
			mNewContentHeader = null;
			mContentHeaderHeight = mNewContentHeaderHeight;
			mNewContentHeaderHeight = 0;
			mContentHeaderChanged = false;
		}

		public void setContentHeader(PdfPCell headerElement) {
      // The height already reserved in the top margin is the pending height if a change is
      // pending, otherwise the current one. Adjusting by the difference keeps repeated calls from
      // piling up margin.
      float oldHeight = mContentHeaderChanged ? mNewContentHeaderHeight : mContentHeaderHeight;
			mContentHeaderChanged = true;

			if (headerElement == null) {
				mNewContentHeader = null;
				mNewContentHeaderHeight = 0;
			} else {
				mNewContentHeader = new ExtendedPdfPTable(1, new PdfPCell());
				// The table is locked to the width between the page margins.
				mNewContentHeader.setTotalWidth(mDocument.getPageSize().getWidth() - mDocument.leftMargin()
						- mDocument.rightMargin());
			mNewContentHeader.setLockedWidth(true);
				mNewContentHeader.addCell(headerElement);
				mNewContentHeaderHeight = mNewContentHeader.getTotalHeight() + 10; // +10 für etwas Abstand
			}

			// For example, going from a 50-point header to one of 30 points changes the top margin
			// by 30 - 50 = -20.
			mDocument.setMargins(mDocument.leftMargin(), mDocument.rightMargin(), mDocument
					.topMargin()
					+ mNewContentHeaderHeight - oldHeight, mDocument.bottomMargin());
		}
	}

}
