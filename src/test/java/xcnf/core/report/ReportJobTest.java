/*
 * Builds a PDF report from the DEMO_ORDER view and reads it back with OpenPDF. On the event thread
 * the view panel is generated, started, laid out in a frame and painted into an image.
 * MbDocumentGenerator then writes a page header with page numbers, a headline, a table of the view
 * model and the image into a byte stream. The test checks the page count and the first page's
 * text.
 */
package xcnf.core.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.openpdf.text.Image;
import org.openpdf.text.PageSize;
import org.openpdf.text.pdf.PdfReader;
import org.openpdf.text.pdf.parser.PdfTextExtractor;

import xcnf.core.DemoSession;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/** Writes a PDF report of the demo view DEMO_ORDER through MbDocumentGenerator and reads it back. */
class ReportJobTest extends DemoSession {

    /** The report generator of a document; the document opens itself on the first element. */
    private static final class Report extends MbDocumentGenerator {
        Report(ByteArrayOutputStream out) {
            // Sends the document to the given stream with A4 pages.
            super(out, PageSize.A4);
        }

        @Override
        public void open() {
            // opened lazily by MbDocumentGenerator
        }
    }

    @Test
    void viewReportHasHeaderTableScreenshotAndPageBreak() throws Exception {
        final ViewPanel[] panel = new ViewPanel[1];
        // Sized like the frame below, so the painted panel fills the image.
        final BufferedImage shot = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = ViewPanelGenerator.generator(ctx).viewName("DEMO_ORDER").generateViewPanel();
            panel[0].init();
            panel[0].start();
            final Component component = panel[0].getComponent();
            final JFrame frame = new JFrame();
            frame.add(component);
            frame.setSize(400, 200);
            // validate lays the component out at the frame's size, so paint draws it at 400 by 200
            // without the frame ever being shown.
            frame.validate();
            component.paint(shot.getGraphics());
            // Only the image is kept; the frame is disposed right away.
            frame.dispose();
        });
        final ViewModel orders = panel[0].getViewModel();
        // The demo data holds three orders, which the table lists.
        assertEquals(3, orders.getRowCount());

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Report report = new Report(out);
        final MbDocument.Font bold = new MbDocument.Font(MbDocument.FONT_HELVETICA, 10, MbDocument.STYLE_BOLD);
        final MbDocument.Font plain = new MbDocument.Font(MbDocument.FONT_HELVETICA, 9);
        // '&' marks placeholders: &p becomes the page number and &n the page count, so page 1 of 2
        // reads "Seite 1 von 2".
        report.setHeader("Bestellbericht Seite &p von &n", '&', plain, MbDocument.Alignment.RIGHT, 20);
        report.addHeadline("Bestellungen", MbDocument.Alignment.LEFT, bold, Color.LIGHT_GRAY);
        report.addTable(1, "Bericht", null, bold, plain, orders, null, null);
        report.newLine();
        // The image comes after the table and does not fit on the first page, which is why the
        // report has two pages.
        report.addImage(Image.getInstance(shot, null));
        report.end();
        SwingUtilities.invokeAndWait(panel[0]::close);

        final PdfReader reader = new PdfReader(out.toByteArray());
        assertEquals(2, reader.getNumberOfPages());
        final String first = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(first.contains("Bestellungen"), first);
        assertTrue(first.contains("Bestell-Nr."), first);
        assertTrue(first.contains("Erstbestellung"), first);
        assertTrue(first.contains("Seite 1 von 2"), first);
        // Closes the reader only after every check on page 1.
        reader.close();
    }
}
