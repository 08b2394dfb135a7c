/*
 * Reads an exchange specification that subclasses use to move several views through files.
 * loadExchangeSpec takes the first XCNF_EXCHANGE row for the exchange name and reads its profile,
 * export format, file extension and insert/update/delete flags from it. loadExchangeViews reads
 * every XCNF_EXCHANGE_VIEW row into parallel arrays, with one index per view. initDirectoryPath
 * asks the user for the directory that file names are resolved against. The fields stay unset
 * until the matching method has run.
 */
package xcnf.core.view.importer;

import java.awt.Component;
import java.io.IOException;

import xcnf.core.UserErrorException;
import xcnf.core.context.ViewContext;
import xcnf.core.keylist.ExportFormat;
import xcnf.core.swing.filechooser.ExtensionFileFilter;
import xcnf.core.swing.filechooser.XJFileChooser;
import xcnf.core.util.Utilities;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.Condition;
import xcnf.core.view.table.TableModels;

public class Exchange {

    private final String myExchangeName;
    protected final Component myLocator;
    protected final ViewContext context;

    protected int myProfileNr;
    protected String myProfileName;
    protected int myExportFormat;
    protected String exportFileExtension;
    protected boolean myInserts;
    protected boolean myUpdates;
    protected boolean myDeletes;
    /**
     * viewNames, myFileName, myDisplay and myWhereTerm are parallel arrays of equal length, where
     * index i describes one exchange view row.
     */
    protected String[] viewNames;
    protected String[] myFileName;
    protected boolean[] myDisplay;
    protected String[] myWhereTerm;

    /**
     * Null after a cancelled choice; otherwise it ends with "/" so a file name can be appended
     * directly.
     */
    protected String directoryPath;

    public Exchange(ViewContext context, String exchangeName, Component locator) {
        myExchangeName = exchangeName;
        myLocator = locator;
        this.context = context;
    }

    protected void initDirectoryPath() throws UserErrorException {
        ExtensionFileFilter fileFilter = new ExtensionFileFilter(ExtensionFileFilter.FileType.XML_EXCHANGE);
        XJFileChooser fileChooser = new XJFileChooser(context, 0, 2);
        fileChooser.setDialogTitle("Import Verzeichnis");
        fileChooser.addFilter(fileFilter);
        directoryPath = fileChooser.getSelectedPath(myLocator);
        // On cancel the method returns with directoryPath null, so callers must check it before
        // building paths.
        if (directoryPath == null) {
            return;
        } else if (directoryPath.endsWith(".xml")) {
            throw new UserErrorException("Geben Sie ein Verzeichnis an!");
        }
        directoryPath += "/";
    }

    protected void loadExchangeSpec() throws IOException, UserErrorException {
        ViewModel dm = ViewModelGenerator.generator(context).viewName("XCNF_EXCHANGE").noData().generateViewModel();
        dm.refresh(Condition.of("exchange_name=?", myExchangeName));
        // An unknown exchange name fails here; when several rows match, only row 0 is used.
        if (dm.getRowCount() == 0) {
            throw new UserErrorException("Unkown Exchange Spec. " + myExchangeName);
        }
        myProfileNr = ViewModels.getValueAt(dm, 0, "PROFILE_NR", Integer.class);
        myProfileName = ViewModels.getValueAt(dm, 0, "PROFILE_NAME", String.class);
        Integer format = ViewModels.getValueAt(dm, 0, "EXPORT_FORMAT", Integer.class);
        // A missing export format falls back to 3, which is also used to derive the file
        // extension.
        myExportFormat = format != null ? format : 3;
        initExportFileExtension(myExportFormat);
        // The flags are unboxed into primitives, so a null value in any of these columns throws a
        // NullPointerException.
        myInserts = ViewModels.getValueAt(dm, 0, "INSERTS", Boolean.class);
        myUpdates = ViewModels.getValueAt(dm, 0, "UPDATES", Boolean.class);
        myDeletes = ViewModels.getValueAt(dm, 0, "DELETES", Boolean.class);
    }

    private void initExportFileExtension(int exportFormat) {
        exportFileExtension = new ExportFormat(context, null).getValue(exportFormat);
    }

    protected void loadExchangeViews() throws IOException {
        ViewModel model = ViewModelGenerator.generator(context).viewName("XCNF_EXCHANGE_VIEW").noData()
                .generateViewModel();
        model.refresh(Condition.of("exchange_name=?", myExchangeName));
        int size = model.getRowCount();
        viewNames = new String[size];
        myFileName = new String[size];
        myDisplay = new boolean[size];
        myWhereTerm = new String[size];
        // The column indexes are looked up once and reused for every row.
        int viewNameCol = model.findColumn("VIEW_NAME");
        int fileNameCol = model.findColumn("FILE_NAME");
        int displayCol = model.findColumn("DISPLAY");
        int whereCol = model.findColumn("WHERE_TERM");
        for (int i = 0; i < size; i++) {
            viewNames[i] = (String) model.getValueAt(i, viewNameCol);
            myFileName[i] = (String) model.getValueAt(i, fileNameCol);
            if (myFileName[i] == null) {
                // Without an explicit file name, one is derived from the view name via
                // Utilities.stringToJava.
                myFileName[i] = Utilities.stringToJava(viewNames[i], true);
            }
            myDisplay[i] = (Boolean) model.getValueAt(i, displayCol);
            // Read quietly, unlike the other columns, which are read with direct casts.
            myWhereTerm[i] = (String) TableModels.getValueAtQuietly(model, i, whereCol);
        }
    }

}
