package xcnf.core.report.pdf;

import java.io.IOException;

import org.openpdf.text.Font;
import org.openpdf.text.pdf.BaseFont;

import xcnf.core.report.MbDocument;

/** provides {@link org.openpdf.text.Font} instances based on the corresponding
 * {@link MbDocument} instances.
 */
public final class FontFactory {

    private static final float DEFAULT_FONT_SIZE = 8F;

    private FontFactory() {

    }

    /**
     * Converts a document font into a pdf font.
     *
     * @param pFont Document font, may be null for the default font.
     * @return The pdf font.
     * @throws java.io.IOException
     */
    public static Font convertFont(MbDocument.Font pFont)
        throws IOException {

        // A null font is allowed and means the default 8 pt font rather than an error.
        if (pFont == null) {
            return getDefaultFont();
        }

        // The face is always taken in its plain style; the style is applied by the Font itself.
        String name = getFace (pFont.getFamily(), Font.NORMAL);

        // The face is always loaded non-embedded with the Cp1252 encoding, so characters outside
        // that code page cannot be shown in this font.
        BaseFont baseFont = BaseFont.createFont(name, "Cp1252", false);

        // Size, style and color come from the document font; since the face was chosen as plain, a
        // bold style here is drawn from the plain face.
        return new Font(baseFont, pFont.getSize(), pFont.getStyle(),
             pFont.getColor());
    }

    /**
     * Creates the default font.
     *
     * @return The default font.
     * @throws java.io.IOException
     */
    public static final Font getDefaultFont() throws IOException {
        // Uses the library's built-in default base font at 8 pt; this can throw IOException like
        // any base font creation.
        return new Font(BaseFont.createFont(), DEFAULT_FONT_SIZE);
    }

    /**
     *  Maps the family specified in MbDocument to a family in Font
     *  and a style respectively.
     *
     * @param pFamily Family (0 = Courier, 1 = Helvetica, 2 = Times Roman).
     * @param pStyle  Font style.
     * @return The face name.
     */
    private static String getFace (final int pFamily, final int pStyle) {
      // family and style
      String face;
      // Any family other than 0, 1 or 2 falls back to Helvetica.
      switch (pFamily) {
         case 0:
            face = getCourierFace (pStyle);
            break;
         case 1:
            face = getHelveticaFace (pStyle);
            break;
         case 2:
            face = getTimesRomanFace (pStyle);
            break;
         default:
            face = getHelveticaFace (pStyle);
      }

      return face;
    }

    /**
     * Helvetica faces.
     *
     * @param pStyle Style (0 = normal, 1 = bold, 2 = italic, 3 = bold italic).
     * @return The face name.
     */
    private static String getHelveticaFace (final int pStyle) {
           String face;
      // Any style outside 0 to 3 falls back to the plain face; the same rule holds for Times and
      // Courier.
      switch (pStyle) {
         case 1:
            face = "Helvetica-Bold";
            break;
         case 3:
            face = "Helvetica-BoldOblique";
            break;
         case 2:
            face = "Helvetica-Oblique";
            break;
         case 0:
            face = "Helvetica";
            break;
         default:
            face =  "Helvetica";
      }

      return face;
   }

   /**
    * TimesRoman faces.
    *
    * @param pStyle Style (0 = normal, 1 = bold, 2 = italic, 3 = bold italic).
    * @return The face name.
    */
   private static String getTimesRomanFace (final int pStyle) {
       String face;
      switch (pStyle) {
         case 1:
            face = "Times-Bold";
            break;
         case 3:
            face = "Times-BoldItalic";
            break;
         case 2:
            face = "Times-Italic";
            break;
         case 0:
         default:
            face =  "Times-Roman";
      }
      return face;
   }

   /**
    * Courier faces.
    *
    * @param pStyle Style (0 = normal, 1 = bold, 2 = italic, 3 = bold italic).
    * @return The face name.
    */
   private static String getCourierFace (final int pStyle) {
        String face;
      switch (pStyle) {
         case 1:
            face = "Courier-Bold";
            break;
         case 3:
            face = "Courier-BoldOblique";
            break;
         case 2:
            face = "Courier-Oblique";
            break;
         case 0:
            face = "Courier";
            break;
         default:
            face = "Courier";
      }
      return face;
   }

}
