package de.fraunhofer.iosb.xcnf.viewexport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The viewMetadata element of a view data export: the exported columns and the links to the
 * files of the linked views.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "viewMetadataType", propOrder = {"columnMetadata", "links"})
public class ViewMetadataType {

    // Starts non-null, so a new instance already writes the required element; after
    // setColumnMetadata(null) the element is left out.
    @XmlElement(required = true)
    protected ColumnMetadataType columnMetadata = new ColumnMetadataType();

    // Stays null until set, and a null links is left out of the output; when present it follows
    // columnMetadata.
    protected LinksType links;

    public ColumnMetadataType getColumnMetadata() {
        return columnMetadata;
    }

    public void setColumnMetadata(ColumnMetadataType columnMetadata) {
        this.columnMetadata = columnMetadata;
    }

    public LinksType getLinks() {
        return links;
    }

    public void setLinks(LinksType links) {
        this.links = links;
    }
}
