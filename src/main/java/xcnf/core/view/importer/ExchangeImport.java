/*
 * Runs an exchange import. It loads the spec and views, then stops if there are no views or no
 * directory was chosen. For each view marked for display it builds a merger and shows it in a
 * dialog, and cancelling any dialog ends the import before the database is touched. After that it
 * merges every view in one transaction: deletes run from the last view to the first, and inserts
 * and updates run from the first view to the last.
 */
package xcnf.core.view.importer;

import java.awt.Component;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.export.XcnfXmlImport;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Import all views associated to an exchange entry, displays the import dialog if needed and
 * performs a comparison of data prior to merging it into the database.
 */
public final class ExchangeImport extends Exchange {

    private static final Logger logger = LoggerFactory.getLogger(ExchangeImport.class);

    /**
     * Indexed like viewNames and allocated on the first makeMerger call; each makeMerger call
     * replaces the entry at its index.
     */
    private ViewMerger[] viewMerger;

    public ExchangeImport(ViewContext context, String exchangeName, Component locator) {
        super(context, exchangeName, locator);
    }

    public void doImport() throws Exception {

        loadExchangeSpec();
        loadExchangeViews();
        if (viewNames.length == 0) {
            return;
        }

        initDirectoryPath();
        if (directoryPath == null) {
            return;
        }

        for (int i = 0; i < viewNames.length; i++) {
            if (displayImport(i)) {
                return;
            }
        }

        // importViews ignores the sub-context it receives and works through this.context.
        ViewContexts.applyInTransaction(context, this::importViews);
    }

    private Void importViews(@SuppressWarnings("unused") ViewContext sub) throws IOException, UserErrorException {
        // Deletes get a pass of their own with inserts and updates off, so when all flags are set
        // each view is merged twice.
        if (myDeletes) { // loesche hinten anfangen...
            for (int i = viewNames.length - 1; i >= 0; i--) {
                importView(i, false, false, myDeletes);
            }
        }
        if (myInserts || myUpdates) { // einfuegen und aktualisieren von vorne...
            for (int i = 0; i < viewNames.length; i++) {
                importView(i, myInserts, myUpdates, false);
            }
        }
        return null;
    }

    /**
     * Shows the dialog for a particular view if it should be displayed.
     *
     * @return {@code true} if the import should be cancelled, {@literal false} otherwise.
     */
    private boolean displayImport(int index) throws IOException, UserErrorException {

        // Views that are not displayed let the loop in doImport move on to the next view.
        if (!myDisplay[index]) {
            return false;
        }

        makeMerger(index);
        ViewPanel vpMerge = viewMerger[index].getMergePanel();
        ExchangeImportDialog dialog = new ExchangeImportDialog(vpMerge, myLocator);
        dialog.setVisible(true);
        dialog.dispose();
        // Read after dispose; a true result makes doImport return before any merge.
        return dialog.isCancelled();
    }

    private void makeMerger(int index) throws IOException, UserErrorException {
        if (viewMerger == null) {
            viewMerger = new ViewMerger[viewNames.length];
        }

        // Select-enabled flags are turned off, and refresh without a condition loads the
        // destination base model's rows for the merge.
        ViewModel dmDest = ViewModelGenerator.generator(context).viewName(viewNames[index])
                .columnModifier(ColumnDescModifiers.disableAllSelectEnabled()).noData().generateViewModel();
        dmDest = dmDest.getBaseModel();
        dmDest.refresh();

        // For example, directory "/in/", file name "Kunde" and extension "x" give "/in/Kunde.x".
        String filename = directoryPath + myFileName[index] + '.' + exportFileExtension;
        // The reader is closed once the merger is built, because the merger works from the
        // imported model and not from the file.
        try (Reader reader = Files.newBufferedReader(Path.of(filename))) {
            XcnfXmlImport xmlImport = new XcnfXmlImport(reader);
            ViewModel dmSrc = xmlImport.importXml(null, context);
            dmSrc = dmSrc.getBaseModel();
            int[] keyIndizes1 = dmSrc.getKeyIndizes();
            int[] xmlColIndizes = xmlImport.getColumns();
            int[] keyIndizes2 = dmDest.getKeyIndizes();
            // Maps each XML column position to a destination column index; -1 marks a position
            // with no source column or with no destination column of the same name, and a missing
            // destination column is only logged.
            int[] colIndizes = new int[xmlColIndizes.length];

            for (int i = 0; i < xmlColIndizes.length; i++) {

                if (xmlColIndizes[i] != -1) {
                    AbstractColumnDesc desc = dmSrc.getColumnDesc(xmlColIndizes[i]);
                    colIndizes[i] = dmDest.findColumn(desc.getColumnName());
                    if (colIndizes[i] == -1) {
                        logger.warn("Expected destination column {} not found.", desc.getColumnName());
                    }
                } else {
                    colIndizes[i] = -1;
                }
            }
            viewMerger[index] = new ViewMerger(context, dmSrc, keyIndizes1, xmlColIndizes, dmDest, keyIndizes2,
                    colIndizes);
        }
    }

    /**
     * Always rebuilds the merger first, so a merge uses freshly read destination and file data,
     * not the merger shown in the dialog.
     */
    final void importView(int index, boolean ins, boolean upd, boolean del) throws IOException, UserErrorException {
        makeMerger(index);
        viewMerger[index].merge(ins, upd, del);
    }

} // ExchangeImport
