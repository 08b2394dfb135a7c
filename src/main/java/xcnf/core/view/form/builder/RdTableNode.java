package xcnf.core.view.form.builder;

import java.awt.Component;
import java.io.IOException;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;

/**
 * Node of the mask designer: reads its element into the designer and the item model, and writes
 * it back to XML.
 */
interface RdTableNode {

    void rdToXml(XmlOutWriter writer, String css, RdToXmlOptions inout) throws IOException;

    void xmlToRd(XmlInReader reader, XmlToRdOptions inout) throws IOException;

    /**
     * Called when the node is placed in a cell, as label or as component.
     */
    void setRdItemPanel(RdItemPanel newPanel, boolean isLabel);

    Component getLabel();

    Component getComponent();

    ViewModel getItemModel();

    /**
     * Row of the label or of the component in the item model; -1 when there is none.
     */
    int getItemRow(boolean label);

    /** Takes the values of the item model over into the component. */
    void update() throws IOException;

    String getName();

    XmlToRdOptions getOptions();
}
