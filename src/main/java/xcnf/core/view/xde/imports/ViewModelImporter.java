/*
 * Appends each imported data element as a new row of an existing view model, without generating a
 * model or matching key columns. The factory injects the model, and startNewView only rebuilds the
 * column index map, so rows from all views go into that one model.
 */
package xcnf.core.view.xde.imports;

import de.fraunhofer.iosb.xcnf.viewexport.DataType;
import de.fraunhofer.iosb.xcnf.viewexport.ViewMetadataType;

import jakarta.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.springframework.core.io.Resource;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;

/**
 * Special import of data into a given view model.
 * Each imported element is appended to the model as a new row.
 * @see ViewModelFiller
 */
public final class ViewModelImporter extends AbstractRowImporter {

    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(ViewModelImporter.class);


    protected ViewModelImporter(ViewContext ctx) {
        super(ctx);
    }

    /**
     * The constructor leaves modelToFill unset, so index lookups and row inserts need the model
     * injected here first.
     */
    public static ViewModelImporter newViewModelImporter(ViewModel modelToFill) {
        ViewModelImporter importer = new ViewModelImporter(modelToFill.getViewContext());
        importer.setModelToFill(modelToFill);
        return importer;
    }

    @Override
    public void startNewView(String viewname, JAXBElement<ViewMetadataType> viewMetadata, Resource importData) throws ViewDataImport.ImportException {
        initalizeColumnIndexMap(viewMetadata);
    }

    @Override
    public void handleElement(JAXBElement<DataType> element) {
        // The row is inserted before any column is checked, so an element with no matching column
        // still adds an empty row.
        int rowIndex = modelToFill.insertRow();
        for (var column : element.getValue().getColumn()) {
            int columnIndex = getColumnIndex(column.getName());
            if (columnIndex >= 0) {
                modelToFill.setValueAt(modelToFill.getColumnDesc(columnIndex).loadInitialValue(column.getValue()), rowIndex, columnIndex);
            }
            else {
                // Unlike buildDataMap, this warning is built on every miss, and the missing column
                // is cached as -1.
                logger.warn("Missing column in Import-View ({}): {}", modelToFill.getViewDesc().getViewName(), column.getName());
            }
        }
    }

    private void setModelToFill(ViewModel modelToFill) {
        this.modelToFill = modelToFill;
    }
}
