package de.fraunhofer.iosb.xcnf.viewexport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The column elements of a view's metadata.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "columnMetadataType")
public class ColumnMetadataType {

    /**
     * Starts empty and is never replaced, so getColumn returns this one list each time; columns
     * are written in list order.
     */
    protected List<ColumnType> column = new ArrayList<>();

    /**
     * The live list: add to it to write columns.
     */
    public List<ColumnType> getColumn() {
        return column;
    }
}
