/*
 * Exports the diagram for the rows selected in a view panel to a PDF file the user chooses, then
 * opens that file. actionPerformed checks the selection and asks for a path, then hands a
 * DiagrammPrintTask to SwingWorkers together with a cancellable progress dialog. The task builds
 * one Diagramm and refreshes its curves from a copy of the view model. It renders the diagram as a
 * bitmap and adds it to the PDF as an image scaled to the page, either once per selected row or
 * once for all rows together. WriteFooter stamps the creation date and page number at the end of
 * each page.
 */
package xcnf.core.diagramm;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;

import org.openpdf.text.Document;
import org.openpdf.text.Element;
import org.openpdf.text.Image;
import org.openpdf.text.Paragraph;
import org.openpdf.text.Phrase;
import org.openpdf.text.Rectangle;
import org.openpdf.text.pdf.ColumnText;
import org.openpdf.text.pdf.PdfContentByte;
import org.openpdf.text.pdf.PdfPageEvent;
import org.openpdf.text.pdf.PdfWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.FunctionThatThrows;
import xcnf.core.util.Loggers;
import xcnf.core.view.export.FileDialog;
import xcnf.core.view.export.SaveFileDialog;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

public final class DiagrammPrintAction extends AbstractAction {
    private static final long                 serialVersionUID = 1L;
    private static final Logger               logger           = LoggerFactory.getLogger(DiagrammPrintAction.class);

    private final ViewPanel viewPanel;
    /**
     * Number passed to DiagrammUtilities.makeDiagramm to build the diagram that gets printed.
     */
    private final Long      diagrammBdoNr;
    /**
     * When true, each selected row gets its own image in the PDF; when false, all selected rows go
     * into one diagram image.
     */
    private final boolean   oneDiagrammPerSelection;

    public DiagrammPrintAction(final String name,
                               final ViewPanel viewPanel,
                               final Long diagrammBdoNr,
                               final boolean oneDiagrammPerSelection)
    {
        super(name);
        this.viewPanel = viewPanel;
        this.diagrammBdoNr = diagrammBdoNr;
        this.oneDiagrammPerSelection = oneDiagrammPerSelection;
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
        // Without a selection there is nothing to print, so no dialog is shown.
        if (ViewPanels.isSelectionEmpty(viewPanel))
            return;

        final FileDialog saveFileDialog = new SaveFileDialog(viewPanel.getViewContext());
        // Removing the accept-all filter before setting the PDF filter leaves PDF as the only
        // filter offered.
        saveFileDialog.removeChoosableFileFilter(saveFileDialog.getAcceptAllFileFilter());
        saveFileDialog.setFileFilter(FileDialog.PDF_FILE_FILTER);
        final String exportFileName = saveFileDialog.getFilePath();
        // A null path means the dialog was left without choosing a file.
        if (exportFileName == null)
            return;
        try {
            final FunctionThatThrows<ProgressTracker, Void, IOException>
                cancellableTask =
                new DiagrammPrintTask(viewPanel, exportFileName);
            // Failures from the task are caught below as ExecutionException and logged as handled,
            // while a cancellation is logged as ignored.
            SwingWorkers.doInBackgroundVerboseCancellable(cancellableTask,
                    JDialogs.newVerboseCancellableProgressDialogFactory(viewPanel.getViewContext(),
                    "Schreiben von Pdf"));
        } catch (final CancellationException cancellationException) {
            Loggers.logIgnoredThrowable(logger, cancellationException);
        } catch (final ExecutionException executionException) {
            Loggers.logHandledThrowable(logger, executionException);
        }
    }

    /**
     * Factor passed to writeBitmap for every image; addImage fits the image to the page
     * afterwards, so this factor does not change the printed size.
     */
    private final static int SCALE = 2;

    /**
     * Background body of the export; it reads the selection and view model of the panel it was
     * given and uses the enclosing action's diagrammBdoNr and oneDiagrammPerSelection.
     */
    private final class DiagrammPrintTask implements FunctionThatThrows<ProgressTracker, Void, IOException> {
        private final ViewPanel viewPanel;
        private final String    exportFileName;

        public DiagrammPrintTask(final ViewPanel viewPanel, final String exportFileName) {
            this.viewPanel = viewPanel;
            this.exportFileName = exportFileName;
        }

        @Override
        public Void applyThrows(final ProgressTracker progressTracker) throws IOException {
            final int selectedRowCount = ViewPanels.getSelectedRowCount(viewPanel);
            // Progress runs up to the number of selected rows; only the per-row mode advances it.
            progressTracker.setMaximum(selectedRowCount);
            // Files.newOutputStream creates the file or truncates an existing one, and
            // try-with-resources closes the stream after the document.
            try (final OutputStream
                fileOutputStream =
                Files.newOutputStream(Path.of(exportFileName)))
            {
                final Document pdfDocument = new Document();
                try {
                    // The wait cursor set here is reset in the outer finally, also when writing
                    // fails or is cancelled.
                    Cursors.setWaitCursor(Global.getMainFrame());
                    final PdfWriter pdfWriter = PdfWriter.getInstance(pdfDocument, fileOutputStream);
                    pdfWriter.setPageEvent(new WriteFooter());
                    pdfDocument.open();

                    final int[] selectedRows = ViewPanels.selectedModelRowsOf(viewPanel);
                    final Diagramm diagramm =
                        DiagrammUtilities.makeDiagramm(viewPanel.getViewContext(), diagrammBdoNr, null);
                    final ViewModel viewModel = viewPanel.getViewModel();
                    {
                        if (oneDiagrammPerSelection) {
                            int diagrammCount = 0;
                            for (final int row : selectedRows) {
                                // Cancellation is checked once per row before that row is drawn;
                                // returning here still runs both finally blocks, so the document
                                // is closed and the cursor restored, but the file is not opened.
                                if (progressTracker.isCancelled())
                                    return null;
                                final String diagrammName = diagramm.getName();
                                // The count is incremented inside the message, so with 3 selected
                                // rows the first one reads "1 von 3", and the same value then
                                // moves the progress bar.
                                progressTracker.info("\nDiagramm ("
                                                     + diagrammName
                                                     + "):"
                                                     + (++diagrammCount)
                                                     + " von "
                                                     + selectedRowCount);
                                progressTracker.setValue(diagrammCount);
                                // The previous row's rendering is discarded before the curves are
                                // refreshed from a model copy that holds only this row.
                                diagramm.disposeDiagrammVisualization();
                                final ViewModel clone = viewModel.copy(new int[] {row}, true);
                                DiagrammUtilities.refreshExternal(diagramm, clone);
                                addImage(pdfDocument, diagramm, SCALE);
                            }
                        } else {
                            // All selected rows go into one model copy, so a single image is added
                            // and the progress value is not advanced.
                            final ViewModel clone = viewModel.copy(selectedRows, true);
                            DiagrammUtilities.refreshExternal(diagramm, clone);
                            addImage(pdfDocument, diagramm, SCALE);
                        }
                    }
                    // The diagram is destroyed only after every image has been written into the
                    // document.
                    diagramm.destroy();

                    pdfDocument.close();
                    try {
                        // The document is closed above, so the PDF is complete before the
                        // viewer is started.
                        Desktop.getDesktop().open(new File(exportFileName));
                    } catch (final IOException ignoreOpenFailure) {
                        // A file the desktop cannot open does not fail the export, because the PDF
                        // has already been written.
                        Loggers.logIgnoredThrowable(logger, ignoreOpenFailure);
                    }
                } finally {
                    // Closes the document when an exception or a cancellation leaves the block
                    // early; on the normal path it follows the close above.
                    pdfDocument.close();
                }
            } finally {
                Cursors.setDefaultCursor(Global.getMainFrame());
            }
            return null;
        }
    }

    /**
     * Renders the diagram into a byte array through writeBitmap at the given scale and lets
     * OpenPDF build an image from those bytes, so no temporary file is needed.
     */
    private static Image getItexImage(final Diagramm chart, final int scale) throws IOException {
        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            chart.writeBitmap(out, scale);
            return Image.getInstance(out.toByteArray());
        }
    }

    /**
     * For new Document(), an A4 page of 595 by 842 points with 36-point margins, the image is fit
     * into 523 by 755 points (842 - 36 - 36 - 15) while keeping its aspect ratio; if the bitmap
     * cannot be produced, that image is left out and the export goes on.
     */
    private static void addImage(final Document doc, final Diagramm chart, final int scale) {
        try {
            final Image img = getItexImage(chart, scale);
            final Rectangle pageSize = doc.getPageSize();
            final float
                width =
                pageSize.getWidth() - doc.leftMargin() - doc.rightMargin();
            final float
                height =
                pageSize.getHeight() - doc.topMargin() - doc.bottomMargin() - 15f;
            img.scaleToFit(width, height);
            doc.add(img);
        } catch (final IOException ignored) { Loggers.logIgnoredThrowable(logger, ignored); }
    }

    /**
     * Only onEndPage draws anything; the other callbacks are empty because the interface requires
     * them all.
     */
    private static class WriteFooter implements PdfPageEvent {
        @Override
        public void onOpenDocument(final PdfWriter writer, final Document document) {
        }

        @Override
        public void onParagraph(final PdfWriter writer, final Document document, final float paragraphPosition) {
        }

        @Override
        public void onParagraphEnd(final PdfWriter writer, final Document document, final float paragraphPosition) {
        }

        @Override
        public void onChapter(final PdfWriter writer,
                              final Document document,
                              final float paragraphPosition,
                              final Paragraph title)
        { }

        @Override
        public void onChapterEnd(final PdfWriter writer, final Document document, final float paragraphPosition) {
        }

        @Override
        public void onSection(final PdfWriter writer,
                              final Document document,
                              final float paragraphPosition,
                              final int depth,
                              final Paragraph title)
        { }

        @Override
        public void onSectionEnd(final PdfWriter writer, final Document document, final float paragraphPosition) {
        }

        @Override
        public void onStartPage(final PdfWriter writer, final Document document) {
        }

        @Override
        public void onCloseDocument(final PdfWriter writer, final Document document) {
        }

        @Override
        public void onGenericTag(final PdfWriter writer,
                                 final Document document,
                                 final Rectangle rect,
                                 final String text)
        { }

        @Override
        public void onEndPage(final PdfWriter writer, final Document document) {
            final int pageN = document.getPageNumber();
            // Page number 0 means no page has been started, so no footer is drawn.
            if (pageN == 0)
                return;
            // The date is read at each page end and formatted with the application's configured
            // date format.
            final LocalDate today = LocalDate.now();
            final DateTimeFormatter dateFormat = XCNFSettings.getDateFormatter();

            final PdfContentByte cb = writer.getDirectContent();

            final Phrase footer = new Phrase("erzeugt am " + dateFormat.format(today) + "       Seite " + pageN);

            // x is the middle of the content area and y lies 10 points under the bottom margin
            // line; for A4 with 36-point margins that gives x = 523 / 2 + 36 = 297.5 and y = 26,
            // with rotation 0.
            ColumnText.showTextAligned(cb,
                    Element.ALIGN_CENTER,
                    footer,
                    (document.right() - document.left()) / 2f + document.leftMargin(),
                    document.bottom() - 10,
                    0);
        }
    }
}
