package xcnf.core.view.xde.imports;

import de.fraunhofer.iosb.xcnf.viewexport.DataType;
import de.fraunhofer.iosb.xcnf.viewexport.LinksType;
import de.fraunhofer.iosb.xcnf.viewexport.ViewMetadataType;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.core.io.Resource;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.query.Condition;
import xcnf.core.xml.XMLElementHandler;

/**
 * Imports rows by key: each element updates the model row with the same key values or inserts one.
 * Linked files are imported by fresh fillers of the same kind, either at once or deferred.
 */
public class ViewModelFiller extends AbstractRowImporter {

    private static final String AND = " AND ";

    protected static final int LINK_FILE = 0;

    private boolean linksDeferred;

    private LinksType savedLinks;

    private Resource savedImportData;


    public ViewModelFiller(ViewContext context) {
        this(context, false);
    }

    public ViewModelFiller(ViewContext context, boolean linksDeferred) {
        this(context, linksDeferred, null);
    }

    public ViewModelFiller(ViewContext context, boolean linksDeferred, String usernameColumnName) {
        super(context, usernameColumnName);
        setLinksDeferred(linksDeferred);
    }

    public final boolean isLinksDeferred() {
        return linksDeferred;
    }

    public final void setLinksDeferred(boolean linksDeferred) {
        this.linksDeferred = linksDeferred;
    }

    @Override
    public void startNewView(String viewname, JAXBElement<ViewMetadataType> viewMetadata, Resource importData) throws IOException {
        // The links of the previous view are handled before the model is replaced, so each saved
        // link set runs once with the import data it came with.
        if (linksDeferred && savedLinks != null) {
            handleLinks(savedLinks, savedImportData);
            savedLinks = null;
            savedImportData = null;
        }

        super.startNewView(viewname, viewMetadata, importData);

        if (linksDeferred) {
            // remember the links; they are handled when the next view starts or the import finishes
            savedLinks = viewMetadata.getValue().getLinks();
            savedImportData = importData;
        }
        else {
            handleLinks(viewMetadata.getValue().getLinks(), importData);
        }
    }

    @Override
    public void finish() throws IOException {
        // Handles the links of the last view when they were deferred. Nothing is left to do when
        // they were handled at once or the import had no links.
        if (savedLinks == null) {
            return;
        }

        handleLinks(savedLinks, savedImportData);
        savedLinks = null;
        savedImportData = null;
    }

    /**
     * Retrieves the row index of the model row that should be filled.
     * If the model knows no rows yet (i.e. is empty) exactly one is completely freshly created and its index is returned;
     * if, on the other hand, exactly one row is known, its index is returned, too;
     * if the model already knows more than one row, an exception is thrown, because then the index
     * seems to be undecidable, which is an inconsistency from following expectations: 1. (at most one row) and 2. (exactly one possible row to fill).
     *
     * @return Row index of the row where the values that belongs to the current iteration of the parsing {@code handleElement()} method could be found (or should be inserted into, depending how one views it).
     * @throws XMLElementHandler.XMLHandlingException If the {@code rowCount} is undecidable (i.e. > 1)
     */
    protected final int retrieveRowIndex() throws XMLElementHandler.XMLHandlingException {
        // The model has just been refreshed to the rows that match the key values, so more than
        // one row means the keys are not unique in the data.
        return switch(modelToFill.getRowCount()) {
            case 0     -> modelToFill.insertRow();
            case 1     -> 0;
            default -> throw new XMLElementHandler.XMLHandlingException("KeyIndex values not distinct for view " + modelToFill.getViewDesc().getViewName());
        };
    }

    /**
     * After the {@code dataMap} has been parsed from the XML DataType,
     * we now fill the values into the model.
     *
     * @param dataMap (=what we want to have)
     * @throws XMLElementHandler.XMLHandlingException
     * @throws IOException
     */
    protected void fillDataIntoModel(Map<String,Object> dataMap) throws XMLElementHandler.XMLHandlingException, IOException {
        // Throws when a key column has no value in the row, so a row lacking a key is never
        // inserted without a match check.
        modelToFill.refreshByTerm(Condition.of(buildWhereTerm(dataMap)));

        // model must know at most one row after refresh, since keys should be unique
        // otherwise if we have multiple rows, it becomes ambiguous, which to fill.
        // if 0 rows are left after refresh, we create a new row, but we need to know its index
        int rowIndex = retrieveRowIndex();

        // actual attribute-wise filling of the known model row from the DataType set
        for (var data : dataMap.entrySet()) {
            // Keys such as the username column that the model lacks give -1 and are skipped
            // instead of failing.
            int columnIndex = getColumnIndex(data.getKey());
            if (columnIndex >= 0) {
                modelToFill.setValueAt(data.getValue(), rowIndex, columnIndex);
            }
        }
    }

    @Override
    public void handleElement(JAXBElement<DataType> element) throws XMLElementHandler.XMLHandlingException {
        try {
            Map<String,Object> dataMap = buildDataMap(element);

            // do not import empty rows
            if (dataMap.isEmpty())
                return;

            fillDataIntoModel(dataMap);

            // Each element is saved on its own, so a failure on a later element leaves the earlier
            // rows stored.
            modelToFill.save(false);
        }
        catch (XMLElementHandler.XMLHandlingException exc) {
            throw exc;
        }
        catch (IOException exc) {
            // IOException is wrapped so callers see one checked exception type per element.
            throw new XMLElementHandler.XMLHandlingException(exc);
        }
    }

    protected RowImporter createLinkImporter() {
        // The username column is not passed on, so linked views get no user id column.
        return new ViewModelFiller(modelToFill.getViewContext(), linksDeferred);
    }

    protected void handleLinks(LinksType links, Resource importData) throws IOException {
        if (links == null)
            return;

        for (var link : links.getLink()) {
            // href has the form "file#fragment"; the file part is resolved relative to the import data
            var linkRef = link.getHref().split("#");
            // Links without exactly one '#' or whose file part could leave the import data
            // directory are skipped silently. For example "a/../../b#x" is refused and "a/b.xml#x"
            // is accepted.
            if (linkRef.length != 2 || !isPathBelowImportData(linkRef[LINK_FILE]))
                continue;

            var importer = createLinkImporter();
            var viewDataImport = new ViewDataImport(importer);

            // The fragment part is not used. The whole linked file is read.
            viewDataImport.read(importData.createRelative(linkRef[LINK_FILE]));
        }
    }

    private static boolean isPathBelowImportData(String path) {
        String decoded;
        try {
            // Both the raw and the URL-decoded form must pass, so "%2e%2e/x" is refused the same
            // as "../x". A badly encoded path is checked as written.
            decoded = URLDecoder.decode(path, StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException exc) {
            decoded = path;
        }
        return isRelativeDescendingPath(path) && isRelativeDescendingPath(decoded);
    }

    private static boolean isRelativeDescendingPath(String path) {
        String normalized = path.replace('\\', '/');
        // Rejects absolute paths and anything with a colon, such as drive letters or URL schemes.
        // Backslashes count as separators.
        if (normalized.startsWith("/") || normalized.indexOf(':') >= 0)
            return false;
        int depth = 0;
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) {
                // Depth may never drop below the start, so "a/../b" passes and "a/../../b" fails.
                // Empty and "." segments do not add depth.
                if (--depth < 0)
                    return false;
            }
            else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }


// ---------------------------------------------------------------------------------------------------------------------------------------------------------
// --------------------------------------------------------- helpers for modified INSERTion/UPDATE ---------------------------------------------------------
// ---------------------------------------------------------------------------------------------------------------------------------------------------------


    protected final String buildWhereTerm(Map<String,Object> dataMap) throws XMLElementHandler.XMLHandlingException {
        StringBuilder whereTerm = new StringBuilder();

        // Gives one "tableSyn.column=value" per key column, joined by " AND ", for example "t.id=5
        // AND t.ver=2". With no key columns the result is empty.
        for (Integer keyColumnIndex : modelToFill.getKeyIndizes()) {
            AbstractColumnDesc colDesc = modelToFill.getColumnDesc(keyColumnIndex);
            Object value = dataMap.get(colDesc.getColumnName());
            if (value == null) {
                throw new XMLElementHandler.XMLHandlingException("No value for key column (" + colDesc.getColumnName() + ")");
            }
            // Uses the database column name when one is set, otherwise the view column name. The
            // value is written in its stored form.
            whereTerm.append(colDesc.getTableSyn()).append('.').append(colDesc.dbColumn != null ? colDesc.dbColumn : colDesc.getColumnName()).append('=')
                        .append(colDesc.getStoreValueFor(value));
            whereTerm.append(AND);
        }

        // Removes the trailing " AND " left after the last key.
        if (whereTerm.indexOf(AND) >= 0)
            whereTerm.setLength(whereTerm.length()-AND.length());

        return whereTerm.toString();
    }

}
