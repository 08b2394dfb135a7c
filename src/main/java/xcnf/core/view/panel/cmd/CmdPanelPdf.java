package xcnf.core.view.panel.cmd;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.util.Lambdas;
import xcnf.core.util.OpenPdfUtils;
import xcnf.core.util.PdfFormConfiguration;
import xcnf.core.view.export.FileDialog;
import xcnf.core.view.export.OpenFileDialog;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ActionHandler;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * A command panel displaying a {@link JPanel} with actions to write the selected row into a PDF form
 * and to read a PDF form back into the selected row.
 * 
 * <p>Both actions run in the background; reading shows a cancellable progress dialog.</p>
 */
public abstract class CmdPanelPdf extends AbstractCmdPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CmdPanelPdf.class);

    private static final String CREATE_PDF_ACTION_LABEL = "Als PDF ausgeben";

    private static final String READ_PDF_ACTION_LABEL = "PDF-Formular einlesen";

    /**
     * The button panel.
     */
    protected final JPanel buttonPanel;

    protected final boolean displayCreatePdfButton;

    protected final boolean displayReadPdfButton;

    private final String templateResourcePath;

    protected final PdfFormConfiguration openPdfConfig;

    protected CmdPanelPdf(final ViewPanel viewPanel,
                          final String templateResourcePath,
                          final boolean displayCreatePdfButton,
                          final boolean displayReadPdfButton,
                          final PdfFormConfiguration openPdfConfig) {
        super(viewPanel);

        this.displayCreatePdfButton = displayCreatePdfButton;
        this.displayReadPdfButton   = displayReadPdfButton;
        this.templateResourcePath  = templateResourcePath;
        this.openPdfConfig = openPdfConfig;

        this.buttonPanel = new JPanel();
    }

    @Override
    public void init() {
        if (displayCreatePdfButton) {
            final Action createPdfAction = createWritePdfAction();
            // The create action is registered as exportable and the read action as importable; 20
            // and 4 are passed to the handler as given.
            getViewPanel().getActionHandler().add(createPdfAction, 20, ActionHandler.Access.EXPORTABLE);
            buttonPanel.add(new XJButton(createPdfAction));
        }

        if (displayReadPdfButton) {
            final Action readPdfAction = createReadPdfAction();
            getViewPanel().getActionHandler().add(readPdfAction, 4, ActionHandler.Access.IMPORTABLE);
            buttonPanel.add(new XJButton(readPdfAction));
        }

        // Der Button wird in dieser Leiste mittig (CENTER) platziert.
        add(buttonPanel, BorderLayout.CENTER);
    }

    /**
     * Creates the action that reads a PDF form into the selected row.
     */
    protected final Action createReadPdfAction() {
        return new AbstractAction(pdfReadActionLabel()) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                try {
                    // Only ExecutionException is caught here, and it is logged rather than shown,
                    // unlike create failures, which go to Global.err.
                    readPdf();
                } catch (final ExecutionException exc) {
                    logger.error("PDF-Import fehlgeschlagen", exc);
                }
            }
        };
    }

    /**
     * Creates the action that writes the selected row into a PDF form.
     */
    protected final Action createWritePdfAction() {
        // createPdf runs in the background; its IOException is rethrown unchecked and handed to
        // the error callback.
        return SwingWorkers.newCancellableBackgroundAction(pdfCreateActionLabel(), null, Lambdas.rethrowFunction(unused -> {
                    createPdf();
                    return null;
                }),
                err -> Global.err(getViewContext(), "PDF-Erstellung fehlgeschlagen", err));
    }

    protected void createPdf() throws IOException {
        final ViewPanel viewPanel = getViewPanel();
        final ViewModel viewModel = viewPanel.getViewModel();

        final int viewRow = ViewPanels.selectedModelRowOf(viewPanel);

        // The view name becomes the temp-file prefix; File.createTempFile rejects prefixes shorter
        // than three characters.
        final File destinationFile = File.createTempFile(createPdfName(), ".pdf");

        OpenPdfUtils.maskToPdf(viewModel, viewRow, openPdfConfig, loadTemplateResource(), destinationFile);

        // Opens the file with the desktop's default PDF application; this fails where no such
        // application or desktop is available.
        Desktop.getDesktop().open(destinationFile);
    }

    protected URL loadTemplateResource() {
        // Resolved relative to the concrete subclass's package unless the path starts with '/';
        // the result is null if the resource is absent.
        return getClass().getResource(templateResourcePath);
    }

    private void readPdf() throws ExecutionException {
        final String pdfFilePath = getFilePath();
        if (pdfFilePath == null) {
            return;
        }

        final ViewPanel viewPanel = this.getViewPanel();
        final ViewModel viewModel = viewPanel.getViewModel();
        // The row is fixed before the background work starts, so later selection changes do not
        // redirect the import.
        final int viewRow = ViewPanels.selectedModelRowOf(viewPanel);

        try {
            SwingWorkers.doInBackgroundVerboseCancellable(Lambdas.rethrowFunction(cancellable -> {
                // This lambda runs in the background, so checkValuesToImport overrides also run
                // off the event thread.
                final Map<String, String> allXcnfFieldsMap = OpenPdfUtils.createAllXcnfFieldsMap(openPdfConfig, pdfFilePath);

                if (checkValuesToImport(viewModel, viewRow, allXcnfFieldsMap)) {
                    // The cancellable is passed on so the progress dialog's cancel can stop
                    // writing midway.
                    OpenPdfUtils.writeInModel(viewModel, viewRow, openPdfConfig, allXcnfFieldsMap, cancellable);
                }

                return null;
            }), JDialogs.newVerboseCancellableProgressDialogFactory(getViewContext(), "PDF-Import"));
        } catch (final CancellationException exc) {
            logger.error("Import abgebrochen", exc);
        }
    }

    private String getFilePath() {
        FileDialog fileDialog = new OpenFileDialog(getViewContext());
        fileDialog.removeChoosableFileFilter(fileDialog.getAcceptAllFileFilter());
        fileDialog.addChoosableFileFilter(FileDialog.PDF_FILE_FILTER);
        return fileDialog.getImportFilePath();
    }

    /**
     * By default, we do not check anything.
     *
     * @return whether the values should be imported.
     */
    protected boolean checkValuesToImport(final ViewModel viewModel, final int viewRow, final Map<String, String> valuesToImport) {
        return true;
    }

    /**
     * By default, we use "Als PDF ausgeben" as label.
     *
     * @return the write pdf action label.
     */
    protected String pdfCreateActionLabel() {
        return CREATE_PDF_ACTION_LABEL;
    }

    /**
     * By default, we use "PDF-Formular einlesen" as label.
     *
     * @return the read pdf action label.
     */
    protected String pdfReadActionLabel() {
        return READ_PDF_ACTION_LABEL;
    }

    /**
     * Here you can figure out interesting values to be used in the PDF file name.
     *
     * @return the file name.
     */
    protected String createPdfName() {
        final ViewPanel viewPanel = this.getViewPanel();
        return viewPanel.getViewName();
    }
}
