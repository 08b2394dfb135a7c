/*
 * Writes a view's rows, and recursively the rows of each configured link, as XML export files.
 * export optionally refreshes the model, keeps only non-virtual columns and describes them in the
 * metadata. For each link it can resolve, it first writes the detail view's file, filtered to the
 * exported master rows, and records a reference to it. Only then does it stream its own file: StAX
 * writes the wrapper elements and JAXB marshals the metadata and one data fragment per row. A
 * detail file is therefore complete before the file that references it.
 */
package xcnf.core.view.xde.export;

import de.fraunhofer.iosb.xcnf.viewexport.ColumnType;
import de.fraunhofer.iosb.xcnf.viewexport.ColumnValueType;
import de.fraunhofer.iosb.xcnf.viewexport.DataType;
import de.fraunhofer.iosb.xcnf.viewexport.LinkType;
import de.fraunhofer.iosb.xcnf.viewexport.LinksType;
import de.fraunhofer.iosb.xcnf.viewexport.ViewMetadataType;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.link.LinkColumnDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;

/**
 * Writes rows of a view with the rows of its configured links as view data export files, which
 * {@link xcnf.core.view.xde.imports.ViewDataImport} reads back. Each view goes into its own file
 * NAME.xml; a link of the configuration goes into NAME_LINK.xml with the detail rows of all
 * exported master rows, referenced from the view's metadata as "NAME_LINK.xml#LINK".
 */
public final class ViewDataExport {

    private ViewDataExport() {
    }

    /**
     * @param model the view to export
     * @param rows the model rows to export, or null for all rows
     * @param config the links to follow below this view
     * @param outDirectory the directory of the files
     * @param condition when not null, the model is refreshed with it first
     * @param name the base name of the file
     */
    public static void export(ViewModel model, int[] rows, ExportConfig config, Path outDirectory, Condition condition, String name) throws IOException {
        // The refresh runs before the rows are resolved, so row indexes refer to the refreshed
        // model and null rows means all rows after the refresh.
        if (condition != null) {
            model.refreshByTerm(condition);
        }
        // The caller's array is cloned, so later changes to it don't affect this export.
        final int[] exportRows = rows != null ? rows.clone() : IntStream.range(0, model.getRowCount()).toArray();
        // Virtual columns are dropped here, so they appear in neither the metadata nor any data
        // element.
        final AbstractColumnDesc[] columns = IntStream.range(0, model.getColumnCount()).mapToObj(model::getColumnDesc)
                .filter(columnDesc -> !columnDesc.virtual).toArray(AbstractColumnDesc[]::new);

        final ViewMetadataType metadata = new ViewMetadataType();
        for (AbstractColumnDesc columnDesc : columns) {
            final ColumnType column = new ColumnType();
            column.setName(columnDesc.getColumnName());
            column.setLabel(columnDesc.getColumnLabel());
            metadata.getColumnMetadata().getColumn().add(column);
        }

        final LinksType links = new LinksType();
        for (ExportConfig linkConfig : config.getLinks()) {
            final Optional<LinkDesc> linkDesc = findLinkDesc(model, linkConfig.getName());
            // A name that matches no link of the view, or an export with no rows, writes no detail
            // file and no reference; with zero rows linkCondition would build an empty term.
            if (linkDesc.isEmpty() || exportRows.length == 0) {
                continue;
            }
            // For example, view file ORDERS and link ITEMS give ORDERS_ITEMS.xml with the href
            // ORDERS_ITEMS.xml#ITEMS; that detail's own links then become ORDERS_ITEMS_X.
            final String linkFileName = name + "_" + linkConfig.getName();
            final ViewContext context = model.getViewContext();
            final ViewModel detailModel = ViewModelGenerators.generateViewModel(context, linkDesc.get().detailView, true);
            // The recursion passes null rows, so every detail row matching the link condition is
            // exported, and it follows linkConfig's own links below the detail.
            export(detailModel, null, linkConfig, outDirectory, linkCondition(model, exportRows, linkDesc.get(), detailModel), linkFileName);
            final LinkType link = new LinkType();
            link.setHref(linkFileName + ".xml#" + linkConfig.getName());
            links.getLink().add(link);
        }
        // The links element is set only when at least one link was actually written.
        if (!links.getLink().isEmpty()) {
            metadata.setLinks(links);
        }

        try (OutputStream out = Files.newOutputStream(outDirectory.resolve(name + ".xml"))) {
            final XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            final Marshaller marshaller = JAXBContext.newInstance(ViewMetadataType.class, DataType.class).createMarshaller();
            // Fragment mode stops the marshaller from writing an XML declaration for each element;
            // the writer alone owns the document and the wrapper elements.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("viewDataExport");
            writer.writeStartElement("view");
            writer.writeAttribute("name", model.getViewDesc().getViewName());
            // The metadata precedes all data elements, because the import starts a new view when
            // it reads viewMetadata and only then handles rows.
            marshaller.marshal(new JAXBElement<>(new QName("viewMetadata"), ViewMetadataType.class, metadata), writer);
            for (int row : exportRows) {
                marshaller.marshal(new JAXBElement<>(new QName("data"), DataType.class, dataOf(model, row, columns)), writer);
            }
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing the stream writer does not close the output stream; the try-with-resources
            // block closes that.
            writer.close();
        } catch (XMLStreamException | JAXBException exc) {
            // Stream and JAXB failures are wrapped so callers handle a single IOException that
            // carries the file's base name.
            throw new IOException("can't write view data export " + name, exc);
        }
    }

    private static Optional<LinkDesc> findLinkDesc(ViewModel model, String name) {
        for (LinkDesc linkDesc : model.getViewDesc().getLinkDescs(model.getViewContext())) {
            // A configured name may be either the link name or the detail view name; the first
            // matching link wins.
            if (name.equals(linkDesc.linkName) || name.equals(linkDesc.detailView)) {
                return Optional.of(linkDesc);
            }
        }
        return Optional.empty();
    }

    /**
     * "(D1=? AND D2=?) OR (...)" over the link columns, one group per master row.
     */
    private static Condition linkCondition(ViewModel master, int[] rows, LinkDesc linkDesc, ViewModel detail) {
        final List<Object> bindings = new ArrayList<>();
        // Each group ANDs one placeholder per link column, for example two columns give "(D1=? AND
        // D2=?)".
        final String rowTerm = java.util.Arrays.stream(linkDesc.linkColumn)
                .map(linkColumn -> ColumnDescs.columnSqlOf(detail.getColumnDesc(detail.findColumn(linkColumn.getDetailColumn())), true) + "=?")
                .collect(Collectors.joining(" AND ", "(", ")"));
        // Bindings are collected row by row in the same order as the placeholders; rows {3,5} with
        // two link columns give master3.c1, master3.c2, master5.c1, master5.c2.
        for (int row : rows) {
            for (LinkColumnDesc linkColumn : linkDesc.linkColumn) {
                bindings.add(master.getValueAt(row, master.findColumn(linkColumn.getMasterColumn())));
            }
        }
        // The same group is repeated once per master row and joined with OR, so two rows give "(…)
        // OR (…)".
        final String term = IntStream.range(0, rows.length).mapToObj(row -> rowTerm).collect(Collectors.joining(" OR "));
        return Condition.of(term, bindings.toArray());
    }

    private static DataType dataOf(ViewModel model, int row, AbstractColumnDesc[] columns) {
        final DataType data = new DataType();
        for (AbstractColumnDesc columnDesc : columns) {
            // The model index is looked up by name because the filtered columns array skips
            // virtual columns and so does not match model indexes.
            final Object value = model.getValueAt(row, model.findColumn(columnDesc.getColumnName()));
            // Null values are left out, so a data element contains only the columns that have
            // values.
            if (value != null) {
                final ColumnValueType column = new ColumnValueType();
                column.setName(columnDesc.getColumnName());
                // dates in the form the date columns load again
                column.setValue(value instanceof Date date ? XCNFSettings.getDateTimeFormat().format(date) : String.valueOf(value));
                data.getColumn().add(column);
            }
        }
        return data;
    }
}
