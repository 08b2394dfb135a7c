/*
 * Keeps a custom component of a table-layout form in step with a row of the item model. Reading
 * XML through xmlToTable calls addComponent to place the component and insertIntoItemModel to
 * create its row, which stores the class spec in B_CL and writes 35 into TYPE. rdToXml writes the
 * row back as a cst element, with css taken from the live layout and the class taken from B_CL.
 * When B_CL has been edited, update builds a new component and adds it to the layout again.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.io.IOException;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdCustomNode extends XtCustomNode implements RdTableNode {
    RdCustomNode(final XmlToRdOptions options) {
        myOptions = options;
        myItemModel = options.getItemModel();
    }

    private final XmlToRdOptions myOptions;
    private final ViewModel myItemModel;
    private int myItemRow = -1;
    /**
     * NR value saved when the row is inserted, used by getItemRow to find the row again.
     */
    private Object myItemNr;
    private RdItemPanel myRdItemPanel;
    private Component myComponent;

    /**
     * For example, column 1 and row 0 give a cst element with css "1,0,f,f" and the
     * DefaultComponentFactory class name.
     */
    static String makeDefaultXml(final int column, final int row) {
        return "<cst>" + "<css>" + column + "," + row + ",f,f</css>" + "<class>"
                + DefaultComponentFactory.class.getName() + "</class>"
                + "</cst>";
    }

    @Override
    public void rdToXml(final XmlOutWriter writer, final String css, final RdToXmlOptions inout) throws IOException {
        getItemRow(false);
        // A node whose component was never created writes nothing, and neither does a node that
        // addTableNode refuses.
        if (myComponent == null) return;
        if (!inout.addTableNode(this)) return;
        writer.putSTag("cst"); writer.newline();
        final TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myRdItemPanel);
        writer.writeXml("css", RdTableLayout.constraintsToString(tlc));

        final String spec = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
        writer.writeXml("class", spec);
        writer.putETag("cst");
    }

    @Override
    public void xmlToRd(final XmlInReader reader, final XmlToRdOptions inout) throws IOException {
        xmlToTable(reader, inout);
    }

    @Override
    protected void addComponent(final XmlToTableOptions inout, final Component component, final String css) {
        myComponent = component;
        // Assumes the options carry an RdTableLayout; update also reuses this method to place a
        // rebuilt component.
        myRdItemPanel = ((RdTableLayout)inout.getTableLayout()).add(this, css, false);
    }

    @Override
    public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
        myRdItemPanel = newPanel;
    }

    @Override
    protected void insertIntoItemModel(final String customType, final String css, final XmlToTableOptions inout) {
        myItemRow = myItemModel.insertRow();
        // NR is read straight after the row is inserted so that later lookups can locate this row.
        myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
        ViewModels.setValueAt(myItemModel, 35, myItemRow, "TYPE");
        SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);
        ViewModels.silentSetValue(myItemModel, customType, myItemRow, "B_CL");
        final ViewPanel viewPanel = myItemModel.getViewPanel();
        if (viewPanel != null) ViewPanels.selectModelRowOf(viewPanel, myItemRow);
    }

    @Override
    public Component getLabel() {
        return null;
    }

    @Override
    public Component getComponent() {
        return myComponent;
    }

    @Override
    public ViewModel getItemModel() {
        return myItemModel;
    }

    @Override
    public int getItemRow(final boolean label) {
        myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
        return myItemRow;
    }

    @Override
    public void update() throws IOException {
        getItemRow(false);
        // The component is rebuilt only when B_CL is flagged as modified. Reflection failures from
        // makeComponent are rethrown as IOException, and the flag is cleared only after a
        // successful build.
        if (ViewModels.isModified(myItemModel, myItemRow, "B_CL")) {
            final String customType = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
            try {
                myComponent = makeComponent(customType, myOptions.getViewPanel(), myOptions.getTableMode());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
                throw new IOException(exc);
            }
            ViewModels.setModified(myItemModel, myItemRow, "B_CL", false);
            // The new component is placed with the stored myCss, not with the current layout
            // constraints.
            addComponent(myOptions, myComponent, myCss);
        }
    }

    @Override
    public String getName() {
        // Returns the component's own name, so a component must exist before this is called.
        return myComponent.getName();
    }

    @Override
    public XmlToRdOptions getOptions() {
        return myOptions;
    }

}
