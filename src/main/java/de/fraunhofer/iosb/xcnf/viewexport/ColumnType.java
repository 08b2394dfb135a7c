/*
 * Holds one column of a view export's metadata, which JAXB writes straight from the fields as the
 * name and label attributes of a column element.
 */
package de.fraunhofer.iosb.xcnf.viewexport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One exported column: its name and label.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "columnType")
public class ColumnType {

    /**
     * Marked required in the schema, so every exported column is expected to carry a name.
     */
    @XmlAttribute(name = "name", required = true)
    protected String name;

    /**
     * A null label leaves the attribute out of the element.
     */
    @XmlAttribute(name = "label")
    protected String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
