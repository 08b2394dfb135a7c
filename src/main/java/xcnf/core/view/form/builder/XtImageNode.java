/*
 * Reads one image element, css and then number, and loads the image with that number into a new
 * ImagePanel through XfImageReader, using the options' context. The panel's source is then set
 * from the same number and the name the reader reports. Next the item model hook runs, and the
 * panel is added with the css as its constraint. A SQLException from the load is wrapped in an
 * IOException.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.io.IOException;
import java.sql.SQLException;

import xcnf.core.parser.XmlInReader;

/**
 * Reads an image element ("i"): css and the number of the image stored in XF_IMAGE.
 */
class XtImageNode implements TableNode {

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(IMAGE)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(IMAGE);
		}
		if (!reader.tryStartTag(CSS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
		}
		String css = reader.readXml();
		if (!reader.tryStartTag(NR)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(NR);
		}
		// The number text is trimmed. Text that is not a number throws NumberFormatException
		// rather than IOException.
		Long nr = Long.valueOf(reader.readXml().trim());
		ImagePanel imagePanel = new ImagePanel();
		try {
			XfImageReader imageReader = new XfImageReader();
			imagePanel.setContent(imageReader.readFromDB(inout.getContext(), nr));
			// The image name is taken from the reader only after readFromDB has run on it.
			imagePanel.setSrc(nr, imageReader.getImageName(), 1);
		} catch (SQLException exc) {
			throw new IOException(exc);
		}
		// The hook runs after the image is loaded, so it never sees a panel whose load failed.
		insertIntoItemModel(imagePanel, css);
		addImage(inout, imagePanel, css);
		if (!reader.checkEndTag(IMAGE)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(IMAGE);
		}
	}

	protected void insertIntoItemModel(ImagePanel imagePanel, String css) {
	}

	protected void addImage(XmlToTableOptions inout, ImagePanel imagePanel, String css) {
		inout.getPanel().add(imagePanel, css);
	}
}
