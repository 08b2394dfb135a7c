/*
 * Static helpers that create and feed Diagramm objects: an internal frame to host a diagram,
 * diagrams built either from a number or from property maps, a bitmap export to a file, a refresh
 * of every curve from a view model, and the JFreeChart drawing supplier with the series colours.
 * DiagrammPrintAction follows the path makeDiagramm, then refreshExternal with a view model, then
 * writeBitmap. The class keeps no state and cannot be instantiated.
 */
package xcnf.core.diagramm;

import java.awt.Color;
import java.awt.Paint;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JInternalFrame;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.util.Loggers;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.model.ViewModel;

import yaxub.app.ApplicationException;

public final class DiagrammUtilities {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiagrammUtilities.class);

    /**
     * Private and throwing, so not even reflection can create an instance.
     */
    private DiagrammUtilities() {
        throw new NoSuchMethodError("XDiagrammUtilities cannot be instantiated.");
    }

    private static final String ICON_PROPERTY = "diagramm.icon";

    /**
     * The frame is returned even when the icon cannot be created; that failure is only logged and
     * no icon is set here.
     */
    public static JInternalFrame makeDiagrammInternalFrame() {
        final String title = "Diagramm";
        final JInternalFrame iframe = new XcnfInternalFrame(title);
        try {
            final Icon icon = Global.app.createImageIcon(ICON_PROPERTY);
            iframe.setFrameIcon(icon);
        } catch (final ApplicationException ignored) { Loggers.logIgnoredThrowable(LOGGER, ignored); }

        return iframe;
    }

    /**
     * Delegates with a null curve-number list.
     */
    public static Diagramm makeDiagramm(final ViewContext ctx, final Long bdoNr) throws IOException {
        return makeDiagramm(ctx, bdoNr, null);
    }

    public static Diagramm makeDiagramm(final ViewContext ctx, final Long bdoNr, final List<Long> kurvenNr)
        throws IOException
    {

        final Diagramm diagramm = new Diagramm(ctx, bdoNr, kurvenNr);

        // loadData is called with true before the diagram is returned, and a failure there
        // propagates as IOException.
        final boolean empty = true;
        diagramm.loadData(empty);

        return diagramm;
    }

    /**
     * Builds a diagram from property maps instead of a number: one KurvenBeschreibung per map, in
     * list order, each given this diagram before the list is set. No loadData call is made here.
     * An empty list yields a diagram without curves, and a null list fails with
     * NullPointerException at size().
     */
    public static Diagramm makeDiagramm(final ViewContext viewContext,
                                        final Map<Integer, Object> diagrammProperty,
                                        final List<Map<Integer, Object>> kurvenProperties)
    {
        final Diagramm diagramm = new Diagramm(new DiagrammBeschreibung(viewContext, diagrammProperty));
        final List<KurvenBeschreibung> kurvenBeschreibungen = new ArrayList<>(kurvenProperties.size());
        for (final Map<Integer, Object> prop : kurvenProperties) {
            final KurvenBeschreibung beschreibung = new KurvenBeschreibung(diagramm);
            beschreibung.setKurvenProperties(viewContext, prop);
            kurvenBeschreibungen.add(beschreibung);
        }
        diagramm.setKurvenBeschreibungen(kurvenBeschreibungen);

        return diagramm;
    }


    /**
     * The file is created or truncated and the bitmap goes through a buffer; try-with-resources
     * flushes and closes it, also when writeBitmap throws.
     */
    public static void exportAsPng(final Diagramm diagramm, final File outfile) throws IOException {
        try (final OutputStream outputStream =
            new BufferedOutputStream(Files.newOutputStream(outfile.toPath())))
        {
            diagramm.writeBitmap(outputStream);
        }
    }

    /**
     * Passes the same model to each curve description in turn; the first IOException stops the
     * loop and leaves later curves unrefreshed.
     */
    public static void refreshExternal(final Diagramm diagramm, final ViewModel model) throws IOException {
        for (final KurvenBeschreibung kurvenBeschreibung : diagramm.getKurvenBeschreibungen())
            kurvenBeschreibung.refreshExternal(model);
    }

    /**
     * Series colours come from createDefaultPaintArray, while the fill, outline, stroke and shape
     * sequences stay at JFreeChart's defaults.
     */
    public static DrawingSupplier createDrawingSupplier() {
        return new DefaultDrawingSupplier(createDefaultPaintArray(),
                                     DefaultDrawingSupplier.DEFAULT_FILL_PAINT_SEQUENCE,
                                     DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                                     DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
                                     DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                                     DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
    }
    /**
     * Returns a new array of nine colours on each call; DefaultDrawingSupplier hands them out in
     * order and starts over after the ninth, so the tenth series gets the first colour again.
     */
    public static Paint[] createDefaultPaintArray() {
        return new Paint[] {
            new Color(0xA5, 0x00, 0x26),
            new Color(0x74, 0xAD, 0xD1),
            new Color(0xD7, 0x30, 0x27),
            new Color(0x45, 0x75, 0xB4),
            new Color(0xF4, 0x6D, 0x43),
            new Color(0x31, 0x36, 0x95),
            new Color(0xFD, 0xAE, 0x61),
            new Color(0xFE, 0xE0, 0x90),
            new Color(0xAB, 0xD9, 0xE9)
        };
    }

}
