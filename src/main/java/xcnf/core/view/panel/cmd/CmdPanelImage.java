/*
 * Imports an image file into the selected row's BLOB in table xf_image and records its type. The
 * button's action saves the view selection and asks for a GIF, JPEG or PNG file. It then runs the
 * import in a transaction: the file bytes are streamed into the row with the model's NR, TYPE_NR
 * is set from the file extension, and the model is saved. The selection is restored afterwards
 * whether the import succeeded, failed or was cancelled.
 */
package xcnf.core.view.panel.cmd;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.swing.XJButton;
import xcnf.core.view.export.FileDialog;
import xcnf.core.view.export.OpenFileDialog;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.MimeType;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

public final class CmdPanelImage extends AbstractCmdPanel {

    private static final long serialVersionUID = 1L;


    @ConfigurableConstructor
    public CmdPanelImage(@ConfigurableParameter(type=ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel) {
        super(viewPanel);
    }

    @Override
    public void init() {
        JPanel buttonPanel = new JPanel();

        // Exceptions from the import are shown to the user through Global.err instead of escaping
        // the Swing event handler.
        Action inportAction = new AbstractAction("Importieren") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    doImport();
                } catch (Exception exc) {
                    Global.err(getViewContext(), "can't import", exc);
                }
            }
        };
        XJButton importButton = new XJButton(inportAction);
        buttonPanel.add(importButton);
        getViewPanel().getActionHandler().add(inportAction, 20);

        add(buttonPanel, BorderLayout.CENTER);
    }

    private void doImport() throws Exception {
        // The selection is saved before the model changes so that the finally block can restore
        // it.
        getViewPanel().saveSelection();

        try {
            final String filePath = getImportFilePath();
            // A null path ends the import without touching the database; the finally block still
            // restores the selection.
            if (filePath == null) {
                return;
            }

            // The connection handed to the lambda is not used; saveToDB and the model save obtain
            // their access through the view context.
            ViewContexts.applyInTransaction(getViewContext(), cnx -> doImport(filePath));
        }
        finally {
            getViewPanel().clearSelection();
            getViewPanel().restoreSelection();
        }
    }

    /**
     * Returns Void so that it fits the function expected by applyInTransaction.
     */
    private Void doImport(final String filePath) throws IOException, SQLException {
        ViewModel viewModel = getViewPanel().getViewModel();

        int row = ViewPanels.selectedModelRowOf(getViewPanel());
        Object imageNr = ViewModels.getValueAt(viewModel, row, "NR");
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(Path.of(filePath)))) {
            saveToDB(imageNr, inputStream);
        }

        // TYPE_NR erst zurücksetzen, dann den Typ der Dateiendung eintragen.
        ViewModels.setValueAt(viewModel, null, row, "TYPE_NR");

        // Everything after the last dot is used: "C:/img/photo.png" gives "png". A path without a
        // dot yields the whole path, because lastIndexOf returns -1.
        final String fileExtension = filePath.substring(filePath.lastIndexOf('.') + 1);
        int typeNr = MimeType.mimeTypeToKey(MimeType.forExtension(fileExtension));
        ViewModels.setValueAt(viewModel, typeNr, row, "TYPE_NR");

        viewModel.save(false);
        return null;
    }

    private String getImportFilePath() {
        FileDialog fileDialog = new OpenFileDialog(getViewContext());
        fileDialog.removeChoosableFileFilter(fileDialog.getAcceptAllFileFilter());
        fileDialog.addChoosableFileFilter(FileDialog.GIF_FILE_FILTER);
        fileDialog.addChoosableFileFilter(FileDialog.JPEG_FILE_FILTER);
        fileDialog.addChoosableFileFilter(FileDialog.PNG_FILE_FILTER);
        return fileDialog.getImportFilePath();
    }

    private void saveToDB(final Object imageNr,
                          final InputStream inputStream) throws SQLException, IOException {
        final ViewContext ctx = getViewContext();
        String cmd;

        // Emptying the BLOB first means the bytes written from position 1 leave no trailing bytes
        // from a longer previous image.
        cmd = "update xf_image set image=empty_blob() where nr=?";
        SqlExecutor.executeCmd(ctx, cmd, imageNr);

        // FOR UPDATE locks the row while its BLOB is rewritten within the surrounding transaction.
        cmd = "select image from xf_image where nr=? for update";
        Blob blob = SqlExecutor.selectOptionalValue(ctx, cmd, Blob.class, imageNr).orElse(null);
        // If no row has this NR, nothing is written, but the caller still sets TYPE_NR and saves
        // the model.
        if (blob == null) {
            return;
        }

        // JDBC BLOB positions are 1-based, so 1L starts writing at the first byte.
        try (OutputStream outputStream = new BufferedOutputStream(blob.setBinaryStream(1L))) {
            // Bytes are copied one at a time, and the buffered streams on both sides keep each
            // read and write cheap.
            for (int dataByte; (dataByte = inputStream.read()) != -1; ) {
                outputStream.write(dataByte);
            }
        }
    }
}
