package xcnf.core.view.xde.imports;

import de.fraunhofer.iosb.xcnf.viewexport.DataType;
import de.fraunhofer.iosb.xcnf.viewexport.ViewMetadataType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.core.io.Resource;

import xcnf.core.xml.XMLElementHandler;

/**
 * Reads a view data export file (as written by
 * {@link xcnf.core.view.xde.export.ViewDataExport}) element by element and hands each view's
 * metadata and rows to a {@link RowImporter}:
 *
 * <pre>
 * &lt;viewDataExport&gt;
 *   &lt;view name="VIEW"&gt;
 *     &lt;viewMetadata&gt;...&lt;/viewMetadata&gt;
 *     &lt;data&gt;&lt;column name="COL"&gt;value&lt;/column&gt;...&lt;/data&gt;
 *     ...
 *   &lt;/view&gt;
 * &lt;/viewDataExport&gt;
 * </pre>
 */
public final class ViewDataImport {

    /**
     * Failure of an import; element handling failures are wrapped in it.
     */
    public static class ImportException extends IOException {
        private static final long serialVersionUID = 1L;

        public ImportException(String message) {
            super(message);
        }

        public ImportException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    static final String VIEW = "view";
    static final String VIEW_METADATA = "viewMetadata";
    static final String DATA = "data";

    private final RowImporter importer;

    public ViewDataImport(RowImporter importer) {
        this.importer = importer;
    }

    /**
     * Reads the whole resource and calls the importer's finish at its end.
     */
    public void read(Resource importData) throws IOException {
        try (InputStream in = importData.getInputStream()) {
            final XMLInputFactory factory = XMLInputFactory.newFactory();
            // With DTD support off, the reader processes no document type declarations or the
            // entities they define.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            final XMLStreamReader reader = factory.createXMLStreamReader(in);
            final Unmarshaller unmarshaller = JAXBContext.newInstance(ViewMetadataType.class, DataType.class).createUnmarshaller();
            // Stays null until a view element has been read; metadata before any view starts a
            // view named null.
            String viewName = null;
            while (reader.hasNext()) {
                // Only start tags are dispatched; every other event is skipped here.
                if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    reader.next();
                    continue;
                }
                switch (reader.getLocalName()) {
                    case VIEW -> {
                        viewName = reader.getAttributeValue(null, "name");
                        // Moves into the view's children. Without this step the same start tag
                        // would be dispatched again and again.
                        reader.next();
                    }
                    // unmarshal leaves the reader after the element's end tag
                    case VIEW_METADATA -> importer.startNewView(viewName, unmarshaller.unmarshal(reader, ViewMetadataType.class), importData);
                    // Each row goes to the importer for the view last started.
                    case DATA -> importer.handleElement(unmarshaller.unmarshal(reader, DataType.class));
                    // The root and unknown elements are stepped into, so elements nested in them
                    // are still dispatched.
                    default -> reader.next();
                }
            }
            reader.close();
        } catch (XMLStreamException | JAXBException exc) {
            throw new ImportException("can't read view data export " + importData.getDescription(), exc);
        } catch (XMLElementHandler.XMLHandlingException exc) {
            // A handler failure stops the read and is reported with the resource description.
            throw new ImportException("can't import element of " + importData.getDescription(), exc);
        }
        // Runs only when the whole resource was read; any failure above skips it.
        importer.finish();
    }
}
