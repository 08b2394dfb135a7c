/*
 * Declares a PDF report document API that covers page setup, headers and footers, separators,
 * headlines, images, profile-driven tables and a repeated content header. It also holds the
 * constants, the library-independent font description and the alignment type that callers pass in.
 * The export column-name constants name the columns that the generator reads from an export
 * profile when it lays out a table.
 */
package xcnf.core.report;

import java.awt.Color;
import java.io.IOException;

import javax.swing.SwingConstants;

import org.openpdf.text.Element;
import org.openpdf.text.Image;
import org.openpdf.text.pdf.PdfPCell;

import xcnf.core.UserErrorException;
import xcnf.core.view.model.ViewModel;

public interface MbDocument {
  /**
   * Family codes are stored in Font.family and STYLE codes in Font.style; STYLE_BOLDITALIC (3)
   * equals STYLE_BOLD | STYLE_ITALIC numerically.
   */
  int FONT_COURIER = 0;
  int FONT_HELVETICA = 1;
  int FONT_TIMES_ROMAN = 2;

  int STYLE_NORMAL = 0;
  int STYLE_BOLD = 1;
  int STYLE_ITALIC = 2;
  int STYLE_BOLDITALIC = 3;
  int STYLE_UNDERLINE = 4;

  /**
   * The first three name columns of the export parameter model (column-name mode, value mode,
   * column layout string); the last three name columns of the export mapping model, whose rows are
   * found by column name.
   */
  String EXPORT_COL_DEF_COLUMN = "CSV_COL_DEF";
  String EXPORT_VAL_DEF_COLUMN = "CSV_VAL_DEF";
  String EXPORT_COL_LAYOUT_COLUMN = "COLUMN_LAYOUT";
  String MAPPING_COL_NAME_COLUMN = "COLUMN_NAME";
  String MAPPING_VAL_DEF_COLUMN = "VAL_DEF";
  String MAPPING_EXPORT_NAME_COLUMN = "EXPORT_NAME";

  /**
   * In the generator, the wildcard followed by 'p' becomes the page number and followed by 'n' the
   * final page count; one header and one footer are held per position, and a later call for the
   * same position replaces it.
   */
  void setHeader(String text, char wildcardChar, Font font, Alignment position, int distance) throws IOException;
  void setFooter(String text, char wildcardChar, Font font, Alignment position, int distance) throws IOException;

  /**
   * Sets the margins of the page.
   * @param top {@code margin.top}
   * @param left {@code margin.left}
   * @param bottom {@code margin.bottom}
   * @param right {@code margin.right}
   */
  void setMargins(int top, int left, int bottom, int right);
  void addSeparator(int points, Color color);
  void addHeadline(String text, Alignment align, Font font, Color background) throws IOException;
  void addImage(Image screenshot);
  void addTable(int layoutProfileNr, String profileName, String xml, Font headerFont, Font valueFont, ViewModel model, int[] rows, int[] columns) throws IOException, UserErrorException;
  void newLine();
  /**
   * In the generator, the cell appears from the page after the call on, and null removes it from
   * the next page.
   */
  void addContentHeader(PdfPCell header);
  void open();

  /**
   * Immutable font description; the shorter constructors default the style to STYLE_NORMAL and the
   * color to null.
   */
  final class Font {

    private final Color color;
	private final int size;
	private final int style;
	private final int family;

	public Font(int family, int size) {
      this(family, size, STYLE_NORMAL);
    }

    public Font(int family, int size, int style) {
      this(family, size, style, null);
    }

    public Font(int family, int size, int style, Color color) {
      this.family = family;
      this.size = size;
      this.style = style;
      this.color = color;
    }

    public int getFamily() {
      return family;
    }

    public int getSize() {
      return size;
    }

    public int getStyle() {
      return style;
    }

    public Color getColor() {
      return color;
    }
  }

  enum Alignment {
    LEFT(Element.ALIGN_LEFT),
    CENTER(Element.ALIGN_CENTER),
    RIGHT(Element.ALIGN_RIGHT);

    private final int mITextAlign;

    Alignment(final int align) {
      mITextAlign = align;
    }

    /**
     * @return an iText alignment (the return value of {@link PdfPCell#getHorizontalAlignment()})
     */
    public final int getITextAlignment() {
      return mITextAlign;
    }

    /**
     * @param tLayoutAlign a table layout alignment (0 = left, 1 = center, 3 = right).
     * @return the translated alignment (right = {@link MbDocument.Alignment#RIGHT
     *         MbDocument.Alignment.RIGHT}).
     */
    public static Alignment getByTableLayoutAlignment(final int tLayoutAlign) {
      // Any value other than 1 or 3, for example 2 or -1, yields LEFT.
      Alignment alignment;
      switch (tLayoutAlign) {
      case 1:
        alignment = CENTER;
        break;
      case 3:
        alignment = RIGHT;
        break;
      case 0:
      default:
        alignment = LEFT;
      }
      return alignment;
    }

    /**
     * @param swingAlign a horizontal alignment from {@link SwingConstants}
     * @return the alignment
     */
    public static Alignment getBySwingAlignment(final int swingAlign) {
      // Swing values other than LEFT, CENTER and RIGHT, such as LEADING or TRAILING, yield LEFT.
      Alignment alignment;
      switch (swingAlign) {
      case SwingConstants.LEFT:
        alignment = LEFT;
        break;
      case SwingConstants.CENTER:
        alignment = CENTER;
        break;
      case SwingConstants.RIGHT:
        alignment = RIGHT;
        break;
      default:
        alignment = LEFT;
        break;
      }
      return alignment;
    }
  }
}
