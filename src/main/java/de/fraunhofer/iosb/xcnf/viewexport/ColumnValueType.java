/*
 * Holds one value of an exported row, which JAXB maps from the fields: the column name goes into
 * the name attribute and the value becomes the element's text.
 */
package de.fraunhofer.iosb.xcnf.viewexport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * A value of a row: the column name as attribute, the stored value as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "columnValueType")
public class ColumnValueType {

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlValue
    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
