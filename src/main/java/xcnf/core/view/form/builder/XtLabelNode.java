/*
 * Reads one label element: required css, optional text, and optional foreground and font.
 * Foreground and font fall back to the label defaults of the current table. The label is created,
 * the item model hook gets the resolved values, and the label is added to the current panel with
 * the css as its layout constraint.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JLabel;

import xcnf.core.parser.XmlInReader;

/**
 * Reads a label element ("l"): css, text, foreground and font.
 */
class XtLabelNode implements TableNode {

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(LABEL)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(LABEL);
		}
		if (!reader.tryStartTag(CSS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
		}
		String css = reader.readXml();
		// A missing text element gives an empty label rather than a null text.
		String text = reader.tryStartTag(TEXT) ? reader.readXml() : "";
		// The default passed in is returned unchanged when no foreground element follows, so a
		// table's label defaults apply.
		Color foreground = XtTableNode.xmlToColor(reader,
				DefaultsHelper.getColor(inout.getDefaults(), Defaults::getLabelForeground), FOREGROUND);
		// The font element is read after the foreground, in stream order, so the two must appear
		// in that order.
		Font font = XtTableNode.xmlToFont(reader,
				DefaultsHelper.getFont(inout.getDefaults(), Defaults::getLabelFont), FONT);
		JLabel label = new JLabel(text);
		// RdNullColor and RdNullFont leave the look-and-feel values.
		if (foreground != null && !(foreground instanceof RdNullColor)) {
			label.setForeground(foreground);
		}
		if (font != null && !(font instanceof RdNullFont)) {
			label.setFont(font);
		}
		// The hook gets the values as resolved, null markers included, though the label itself
		// skipped them.
		insertIntoItemModel(label, foreground, font, css, inout);
		addLabel(inout, label, css);
		if (!reader.checkEndTag(LABEL)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(LABEL);
		}
	}

	protected void insertIntoItemModel(JLabel label, Color foreground, Font font, String css,
			XmlToTableOptions inout) {
	}

	/**
	 * The css string is the constraint for the panel's add call.
	 */
	protected void addLabel(XmlToTableOptions inout, JLabel label, String css) {
		inout.getPanel().add(label, css);
	}
}
