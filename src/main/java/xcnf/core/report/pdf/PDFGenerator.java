package xcnf.core.report.pdf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

import org.openpdf.text.Font;

/**
 * Generates pdf-reports.
 *
 */
public interface PDFGenerator {

    // <editor-fold defaultstate="collapsed" desc=" Font Definitions ">
    /** Headline 1 {@link Font} (Times Roman Bold). */
    public final Font H1_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES_BOLD, 14);
    /** Headline 2 {@link Font} (Times Roman Bold). */
    public final Font H2_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES_BOLD, 12);
    /** Headline 3 {@link Font} (Times Roman Bold). */
    public final Font H3_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES_BOLD, 11);
    /** Headline 4 {@link Font} (Times Roman Bold). */
    public final Font H4_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES_BOLD, 10);
    /** Headline 5 {@link Font} (Times Roman Bold) (lowest level). */
    public final Font H5_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES_BOLD, 8);
    /** Headline 5 {@link Font} (Times Roman Bold Italic).*/
    public final Font H5_ITALIC_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES_BOLDITALIC, 8);
    /** Times Roman {@link Font}. */
    public final Font TEXT_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES, 10);
    /** Small Times Roman {@link Font}. */
    public final Font SMALL_TEXT_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES, 8);
    /**
     * Fields of an interface are implicitly public, static and final, so this one is no different
     * from the others that omit static; all of these fonts are created once when the interface is
     * initialized and shared by every user.
     */
    public static final Font SMALLER_TEXT_TIMES = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.TIMES, 7);
    /** Headline 1 {@link Font} (Helvetica, Bold). */
    public final Font H1_HELVETICA = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.HELVETICA_BOLD, 14);
    /** Headline 3 {@link Font} (Helvetica, Bold). */
    public final Font H3_HELVETICA = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.HELVETICA_BOLD, 11);
    /** Headline 4 {@link Font} (Helvetica, Bold). */
    public final Font H4_HELVETICA = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.HELVETICA_BOLD, 10);
    /** Headline 5 {@link Font} (Helvetica, Bold) (lowest level). */
    public final Font H5_HELVETICA = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.HELVETICA_BOLD, 8);
    /** Standard {@link Font} (Helvetica). */
    public final Font TEXT_HELVETICA = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.HELVETICA, 10);
    /** Small Helvetica {@link Font}. */
    public final Font SMALL_TEXT_HELVETICA = org.openpdf.text.FontFactory.getFont(
        org.openpdf.text.FontFactory.HELVETICA, 8);
    /**
     * This grey fills the header cells of report tables; since it is shared, any change affects
     * every generated table header.
     */
    public final Color BACKGROUND_GREY = new Color(0xDB, 0xDB, 0xDB);
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Abstract Methods ">
    public void generatePdf(OutputStream pOut) throws IOException, ParseException;

    /**
     * Template method for subclasses to define text for headline of pdf.
     *
     * @return The headline text.
     */
    public String getHeaderText();
    // </editor-fold>
}
