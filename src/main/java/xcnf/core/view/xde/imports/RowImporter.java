package xcnf.core.view.xde.imports;

import de.fraunhofer.iosb.xcnf.viewexport.DataType;
import de.fraunhofer.iosb.xcnf.viewexport.ViewMetadataType;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;

import org.springframework.core.io.Resource;

import xcnf.core.xml.XMLElementHandler;

/**
 * Receives what {@link ViewDataImport} reads from a view data export: for each view its metadata,
 * then its rows, and finally the end of the import.
 */
public interface RowImporter extends XMLElementHandler<DataType> {

    /**
     * A new view starts; importData is the resource it is read from, so links can be resolved
     * relative to it.
     */
    void startNewView(String viewname, JAXBElement<ViewMetadataType> viewMetadata, Resource importData) throws IOException;

    /**
     * Called for each data element of the view last started, in file order. An exception stops the
     * whole import.
     */
    void handleElement(JAXBElement<DataType> element) throws XMLElementHandler.XMLHandlingException;

    /**
     * The import has read its last element.
     */
    default void finish() throws IOException {
    }
}
