package de.fraunhofer.iosb.xcnf.viewexport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The data element of one exported row: one column element per non-null value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dataType")
public class DataType {

    /**
     * Never reassigned, so getColumn returns this list every time; values are written in the order
     * they were added.
     */
    protected List<ColumnValueType> column = new ArrayList<>();

    /**
     * The live list: add to it to write values.
     */
    public List<ColumnValueType> getColumn() {
        return column;
    }
}
