/*
 * Reads one panel element: required css, then an optional border and an optional background, each
 * falling back to the panel defaults of the current table. A new JPanel gets those values unless
 * they are the no-border or null-color markers. It then passes through the item model hook and is
 * added to the current panel with the css as its constraint.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.awt.Color;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.border.Border;

import xcnf.core.parser.XmlInReader;

/**
 * Reads a panel element ("pi"): an empty panel with border and background over its cells.
 */
class XtPanelNode implements TableNode {

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(PANEL_ITEM)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(PANEL_ITEM);
		}
		if (!reader.tryStartTag(CSS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
		}
		String css = reader.readXml();
		// The border is read before the background because both readers look only at the next
		// start tag; reversed elements would not be recognised.
		Border border = XtTableNode.xmlToBorder(reader,
				DefaultsHelper.getBorder(inout.getDefaults(), Defaults::getPanelBorder), inout.getDefaults());
		Color background = XtTableNode.xmlToColor(reader,
				DefaultsHelper.getColor(inout.getDefaults(), Defaults::getPanelBackground), BACKGROUND);
		JPanel panel = new JPanel();
		// A null-color marker, from a color element with -1 in all channels, leaves the
		// look-and-feel background.
		if (background != null && !(background instanceof RdNullColor)) {
			panel.setBackground(background);
		}
		if (border != null && !(border instanceof RdNoBorder)) {
			panel.setBorder(border);
		}
		// The hook receives the resolved border and background, markers included.
		insertIntoItemModel(panel, background, border, css, inout);
		addPanel(inout, panel, css);
		if (!reader.checkEndTag(PANEL_ITEM)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(PANEL_ITEM);
		}
	}

	protected void insertIntoItemModel(JPanel panel, Color background, Border border, String css,
			XmlToTableOptions inout) {
	}

	/**
	 * The panel only takes up its cells; nothing is added into it here.
	 */
	protected void addPanel(XmlToTableOptions inout, JPanel panel, String css) {
		inout.getPanel().add(panel, css);
	}
}
