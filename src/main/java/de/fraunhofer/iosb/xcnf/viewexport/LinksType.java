package de.fraunhofer.iosb.xcnf.viewexport;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of a view to the exported rows of linked views.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "linksType")
public class LinksType {

    /**
     * Starts empty and is never replaced; an empty list writes a links element with no link
     * children.
     */
    protected List<LinkType> link = new ArrayList<>();

    /**
     * The live list: add to it to write links.
     */
    public List<LinkType> getLink() {
        return link;
    }
}
