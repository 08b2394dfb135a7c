/*
 * Builds and edits one image item in a form builder. xmlToRd keeps the options and hands parsing
 * to the superclass. The superclass then calls insertIntoItemModel, which adds a row for the item
 * (type, layout css, image number, name and type number) to the shared item model, and addImage,
 * which places the panel in the RdTableLayout. The node remembers that row and its NR value, and
 * getItemRow looks the row up again from the NR before rdToXml and update use it. update reloads
 * the picture from the database when the row's I_NR column is modified, and rdToXml writes the
 * item back as an i element holding css and nr.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.SQLException;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

final class RdImageNode extends XtImageNode implements RdTableNode {
    private XmlToRdOptions myOptions;

    private final ViewModel myItemModel;

    /**
     * Row of this item in myItemModel, -1 until a row is inserted; getItemRow re-resolves it
     * through myItemNr before each use.
     */
    private int myItemRow = -1;

    private Object myItemNr;

    private RdItemPanel myRdItemPanel;

    private ImagePanel myImagePanel;

    RdImageNode(XmlToRdOptions inout) {
        super();
        myItemModel = inout.getItemModel();
    }

    /**
     * Loads the image with the given number through XfImageReader, using the context for database
     * access.
     */
    static Image getImage(Object nr_i, ViewContext vc) throws SQLException {
        XfImageReader xir = new XfImageReader();
        return xir.readFromDB(vc, nr_i);
    }

    /**
     * Writes the image number into I_NR and fills I_NAME and I_TYPE_NR from the xf_image row with
     * that number; a null number clears both. The type goes through Number.intValue, so any
     * numeric column type is accepted.
     */
    static void setImageIntoModel(Object nr_i, ViewModel vm, int row, ViewContext osc) throws SQLException {
        ViewModels.silentSetValue(vm, nr_i, row, "I_NR");
        if (nr_i != null) {
            String getNameTypeSql = "select name,type_nr from xf_image where nr=?";
            Object[] res = SqlExecutor.selectMultipleValues(osc, getNameTypeSql, 2, nr_i);
            ViewModels.silentSetValue(vm, res[0], row, "I_NAME");
            Number type_nr = (Number) res[1];
            ViewModels.silentSetValue(vm, type_nr.intValue(), row, "I_TYPE_NR");
        } else {
            ViewModels.silentSetValue(vm, null, row, "I_NAME");
            ViewModels.silentSetValue(vm, null, row, "I_TYPE_NR");
        }
    }

    /**
     * Builds the XML for a new image item placed at column x, row y with a fixed image number, in
     * the same i/css/nr layout that rdToXml writes.
     */
    static String makeDefaultXml(int x, int y) {
	String xstr = Integer.toString(x);
	String ystr = Integer.toString(y);
	return "<i><css>"+xstr+","+ystr+",f,f</css><nr>10403</nr></i>";
    }

    @Override
    public void rdToXml(XmlOutWriter xml, String parentType, RdToXmlOptions inout) throws IOException {
        getItemRow(false);

        if (myImagePanel == null) {
            return;
        }

        // Writes nothing when inout.addTableNode does not accept this node.
        if (!inout.addTableNode(this)) {
            return;
        }

        xml.putSTag("i");
        xml.newline();
	// The css is taken from the item panel's current layout constraints, so moves made in the
	// builder are written out.
	TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myRdItemPanel);
	String tlcStr = RdTableLayout.constraintsToString(tlc);
	xml.writeXml("css", tlcStr);
        xml.writeXml("nr", myImagePanel.getNr().toString());
        xml.putETag("i");
    }

    @Override
    public void xmlToRd(XmlInReader xml, XmlToRdOptions inout) throws IOException {
        // Kept for update, which needs the options' context to read images from the database.
        myOptions = inout;
        super.xmlToTable(xml, inout);
    }

    @Override
    protected void addImage(XmlToTableOptions inout, ImagePanel image_panel_, String css) {
        myImagePanel = image_panel_;

        myRdItemPanel = ((RdTableLayout) inout.getTableLayout()).add(this, css, false);
        // Mouse presses on the image panel are handed to the table layout through
        // forwardMouseClick.
        myImagePanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                ((RdTableLayout) inout.getTableLayout()).forwardMouseClick(evt);
            }
        });
    }

    @Override
    public void setRdItemPanel(RdItemPanel newPanel, boolean isLabel) {
        myRdItemPanel = newPanel;
    }

    @Override
    protected void insertIntoItemModel(ImagePanel image_panel_, String css) {
        myItemRow = myItemModel.insertRow();
        // The NR value identifies this row later, when getItemRow looks it up again.
        myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");

        ViewModels.setValueAt(myItemModel, 20, myItemRow, "TYPE");// IMAGE

        SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);

        ViewModels.silentSetValue(myItemModel, image_panel_.getNr(), myItemRow, "I_NR");
        ViewModels.silentSetValue(myItemModel, image_panel_.getName(), myItemRow, "I_NAME");
        ViewModels.silentSetValue(myItemModel, image_panel_.getType(), myItemRow, "I_TYPE_NR");

        // When the model is shown in a view panel, the new row is selected there.
        ViewPanel vp = myItemModel.getViewPanel();
        if (vp != null) {
            ViewPanels.selectModelRowOf(vp, myItemRow);
        }
    }

    @Override
    public Component getLabel() {
        return null;
    }

    @Override
    public ImagePanel getComponent() {
        return myImagePanel;
    }

    @Override
    public ViewModel getItemModel() {
        return myItemModel;
    }

    @Override
    public int getItemRow(boolean addRow) {
        myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
        return myItemRow;
    }

    @Override
    public void update() {
        getItemRow(false);

        // Only a changed image number triggers a reload; edits to other columns leave the panel as
        // it is.
        if (ViewModels.isModified(myItemModel, myItemRow, "I_NR")) {
            Long image_nr = ViewModels.getValueAt(myItemModel, myItemRow, "I_NR", Long.class);

            Integer type_nr = ViewModels.getValueAt(myItemModel, myItemRow, "I_TYPE_NR", Integer.class);
            if (type_nr == null) {
                // A missing type number falls back to 1.
                type_nr = Integer.valueOf(1);
            }
            try {
                XfImageReader xfIr = new XfImageReader();
                BufferedImage image = xfIr.readFromDB(myOptions.getContext(), image_nr);
                String imageName = xfIr.getImageName();
                myImagePanel.setContent(image);
                myImagePanel.setSrc(image_nr, imageName, type_nr.intValue());
            } catch (SQLException exc) {
                Global.err(myItemModel.getViewContext(), "can't load image", exc);
                // On a database failure the error is reported and the panel is emptied rather than
                // left showing the old picture.
                myImagePanel.setContent(null);
            }
        }
    }

    @Override
    public String getName() {
        return "imageItem: " + myImagePanel.getNr();
    }

    @Override
    public XmlToRdOptions getOptions() {
        return myOptions;
    }
}
