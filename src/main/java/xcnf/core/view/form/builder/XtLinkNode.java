package xcnf.core.view.form.builder;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.form.pane.SimpleLinkPane;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SelectModel;

/**
 XML to Table Link Node.
 {@link xcnf.core.view.form.builder.XmlToTable} use this to convert the
 &lt;li&gt; tag and they sub items.
 */

class XtLinkNode implements TableNode{
	/**
	 Put a {@link xcnf.core.view.form.pane.SimpleLinkPane} into the frame.
	 
	 @param inout contains the input and output information.
	 */
	
	private void xmlToTableForViewModel(XmlToTableOptions inout,
			String linkName, String css, Border border) {
		// Only NORMAL and MEDIT are handled; in any other mode nothing is added for this link,
		// though the tags are still consumed.
		if (inout.getTableMode() == DataPanel.Mode.NORMAL) {

			SimpleLinkPane linkPanel = new SimpleLinkPane();
			linkPanel.parseParams(linkName, inout.getDataModel());
			linkPanel.build(linkName, inout.getViewPanel());
			// The embedded view must exist before fill, which loads it from the rows currently
			// selected in the owning view panel.
			linkPanel.rebuildEmbeddedViewPanel(linkName);
			linkPanel.fill(ViewPanels.selectedModelRowsOf(inout.getViewPanel())
						   , MaskPane.FillReason.TBD);
			// Registered in the link item list so the pane can be reached after the form is built.
			inout.getLinkItemList().add(linkPanel);
			insertIntoItemModel(linkPanel, border, css, linkName, inout);
			// A 1x1 preferred size keeps the link pane from setting the cell size; the layout
			// constraint in css decides it.
			linkPanel.getMaskPanel().setPreferredSize(new Dimension(1, 1));
			addPanel(inout, linkPanel.getMaskPanel(), css);
		} else if (inout.getTableMode() == DataPanel.Mode.MEDIT) {
			// In MEDIT a plain placeholder panel with the parent background keeps the layout cell
			// filled without a live link.
			JPanel panel = new JPanel();
			panel.setBackground(inout.getPanel().getBackground());
			// Null link pane tells overriding item models there is no real pane in this mode.
			insertIntoItemModel(null, border, css, linkName, inout);
			if (border != null) { panel.setBorder(border); }
			addPanel(inout, panel, css);
		}
	}

	private void xmlToTableForSelectModel(SelectModel selectModel,
			XmlToTableOptions inout, String linkName, String css, Border border) {
		LinkDesc linkDesc = LinkDescs.getLinkDesc(inout.getDialogPanel().getViewPanel(),
												  linkName);
		XtLinkSelectPane selectPanel = makeLinkSelectPane(inout.getDialogPanel(),
												  selectModel, linkDesc,
												  inout.getPanel(), border, css);
		// A null pane means the detail view already appears in the dialog hierarchy; skipping it
		// stops the same link from nesting again.
		if (selectPanel != null) {
			if (border != null) { selectPanel.setBorder(border); }
			addPanel(inout, selectPanel, css);
			inout.addLinkSelectPanel(selectPanel);
		}
	}
	
	/**
	 Converts a xml &lt;li&gt; tag and adds an object to the frame.
	 If the dataModel is a {@link xcnf.core.view.model.ViewModel}, a
	 {@link xcnf.core.view.form.pane.SimpleLinkPane}
	 is created and added to the frame.
	 
	 @param inout contains the input and output information.
	 @throws IOException on XML parse error.
	 */

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		// Tag order is fixed: li, then css, then name, then the optional border tags, then the
		// closing li.
		if (!reader.checkStartTag("li")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("li");
		}
		if (!reader.tryStartTag("css")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("css");
		}
		String css = reader.readXml();
		if (!reader.tryStartTag("name")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("name");
		}
		String linkName = reader.readXml();
		// The label border from the defaults is the starting value that border tags in the XML may
		// replace.
		Border border = DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getLabelBorder);
		border = XtTableNode.xmlToBorder(reader, border, inout.getDefaults());

		if (inout.getDataModel() instanceof ViewModel) {
			xmlToTableForViewModel(inout, linkName, css, border);
		} else if (inout.getDataModel() instanceof SelectModel selectModel
					&& inout.getTableMode() == DataPanel.Mode.SELECT) {
			xmlToTableForSelectModel(selectModel, inout, linkName, css, border);
		}

		if (!reader.checkEndTag("li")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("li");
		}
	}
	
	private static XtLinkSelectPane makeLinkSelectPane(
		SelectDialogPanel selectDialogPanel, SelectModel selectModel,
		LinkDesc linkDesc, JPanel panel, Border border, String css) {
		// Returns null when the detail view is already part of the hierarchy; callers must check.
		if (selectDialogPanel.isInHierarchie(linkDesc.detailView)) {
			return null;
		}
		XtLinkSelectPane selectPane = new XtLinkSelectPane(panel, border, css);
		selectPane.parseParams(linkDesc.linkName);
		selectPane.setDialogPanel(selectDialogPanel);
		selectPane.setSelectModel(selectModel);
		selectPane.build();
		return selectPane;
	}
	
	/**
	 Adds the panel. <br>
	 Please override if you are using a JScrollPanel or other. 
	 @param inout contains the input and output information.
	 */
	
	protected void addPanel(XmlToTableOptions inout, JPanel panel, String css) {
		inout.getPanel().add(panel, css);
	}

	/**
	 Insert the linkPanel into the item model list. <br>
	 Please override if you need the information. 
	 */
	
	protected void insertIntoItemModel(SimpleLinkPane linkPanel,
		Border border, String css, String linkName, XmlToTableOptions inout) {
		// The border is applied only when a real link pane exists; a MEDIT placeholder gets its
		// border in the caller.
		if (linkPanel != null && border != null) {
			linkPanel.getMaskPanel().setBorder(border);
		}
	}
}
