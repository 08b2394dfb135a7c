package xcnf.core.view.form.builder;

import java.io.IOException;

import xcnf.core.parser.XmlInReader;

/**
 * Node of a stored mask layout: reads its element and adds its components to the table.
 */
interface TableNode {

    /**
     * The components go into the panel and layout held by inout.
     */
    void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException;
}
