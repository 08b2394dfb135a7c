/*
 * Maps the columns of imported XML data elements onto a view model's column indexes and turns each
 * element into a column-name-to-value map. startNewView generates the model for the named view and
 * then builds the index map from the view metadata; buildDataMap and getColumnIndex rely on both,
 * so they must not run before a model is set. The model and the map are shared state for
 * subclasses, which decide what to do with each row. When a username column name is given, every
 * row also gets the context's user id.
 */
package xcnf.core.view.xde.imports;

import de.fraunhofer.iosb.xcnf.viewexport.DataType;
import de.fraunhofer.iosb.xcnf.viewexport.ViewMetadataType;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.core.io.Resource;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.xml.XMLElementHandler;

public abstract class AbstractRowImporter implements RowImporter {

    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(AbstractRowImporter.class);

    protected ViewModel modelToFill;

    private final ViewContext context;
    private final Map<String,Integer> columnIndexMap = new HashMap<>();
    private final String usernameColumnName;


    protected AbstractRowImporter(ViewContext context) {
        this(context, null);
    }

    protected AbstractRowImporter(ViewContext context, String usernameColumnName) {
        this.context = context;
        this.usernameColumnName = usernameColumnName;
    }

    @Override
    public void startNewView(String viewname, JAXBElement<ViewMetadataType> viewMetadata, Resource importData) throws IOException {
        // The generator callback clears the sort column on the view description before the model
        // is built.
        modelToFill = ViewModelGenerators.generateViewModel(context, viewname, true, (viewContext, viewDesc) -> viewDesc.setSortColumn(null));
        initalizeColumnIndexMap(viewMetadata);
    }

    protected final ViewContext getViewContext() {
        return context;
    }

    protected final void initalizeColumnIndexMap(JAXBElement<ViewMetadataType> viewMetadata) {
        columnIndexMap.clear();
        for (var column : viewMetadata.getValue().getColumnMetadata().getColumn()) {
            // findColumn may give -1 for a column the model lacks; it is stored as is, so later
            // lookups skip that column.
            columnIndexMap.put(column.getName(), modelToFill.findColumn(column.getName()));
        }
    }

    protected final int getColumnIndex(String columnName) {
        // Names that are not in the metadata are looked up once and cached, a result of -1
        // included.
        return columnIndexMap.computeIfAbsent(columnName, key -> modelToFill.findColumn(key));
    }

    protected final Set<String> getColumnNames() {
        // Live key view of the map, so names later cached by getColumnIndex show up here too.
        return columnIndexMap.keySet();
    }

    protected Map<String,Object> buildDataMap(JAXBElement<DataType> element) throws XMLElementHandler.XMLHandlingException {
        var dataMap = new HashMap<String,Object>();
        // Put in first, so a data column of the same name overwrites it; it also means the map is
        // never empty when a username column is set.
        Optional.ofNullable(usernameColumnName)
                .ifPresent(columnName -> dataMap.put(columnName, ViewContexts.getUserIdFor(getViewContext())));
        for (var column : element.getValue().getColumn()) {
            int columnIndex = getColumnIndex(column.getName());
            // The log arguments are suppliers, so the view name is only fetched when warnings are
            // enabled.
            if (columnIndex == -1) {
                logger.atWarn()
                        .setMessage("Missing column in Import-View ({}): {}")
                        .addArgument(() -> modelToFill.getViewDesc().getViewName())
                        .addArgument(column::getName)
                        .log();
                continue;
            }

            // The raw XML value is passed through the column descriptor's loadInitialValue before
            // it is stored.
            dataMap.put(column.getName(), modelToFill.getColumnDesc(columnIndex).loadInitialValue(column.getValue()));
        }

        return dataMap;
    }
}
