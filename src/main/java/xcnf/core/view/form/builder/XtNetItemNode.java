/*
 * Reads one "cni" or "cnf" element and builds a choice MaskItem backed by a NetSource, which is
 * also registered with the options' Nsd. Tags are read in order: the label constraints (unless
 * field-only), column, then for labelled items an optional "l" text and a font, an optional "n"
 * size, and finally any vcss or fcss tags that override the defaults. makeChoiceItem returns the
 * item together with its NetSource; here only the item is put on the mask item list, and only the
 * label component is added to the panel.
 */
package xcnf.core.view.form.builder;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;

import xcnf.core.parser.XmlInReader;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.SimpleCnfMask;

/**
 A Network Item Node for {@link xcnf.core.view.form.builder.XmlToTable}
 */

class XtNetItemNode implements TableNode{
	protected final boolean isFieldOnly;
	protected final String  myTag;
	
	XtNetItemNode(boolean isFieldOnly) {
		this.isFieldOnly  = isFieldOnly;
		// Field-only elements use "cnf", labelled ones "cni".
		myTag = isFieldOnly ? "cnf" : "cni";
	}

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(myTag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
		}
		String lcss = null;
		if (!isFieldOnly) {
			// Either tag name is accepted for the label constraints, but the error names only
			// "css".
			if (!reader.tryStartTag("css")
					&& !reader.tryStartTag("lcss")) {
				throw XmlInReader.newXmlInReaderExceptionTagExpected("css");
			}
			lcss = reader.readXml();
		}
		if (!reader.tryStartTag("column")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("column");
		}
		String columnName = reader.readXml();
		String labelText = null;
		Font font = null;
		if (!isFieldOnly) {
			if (reader.tryStartTag("l")) {
				labelText = reader.readXml();
			}
			// The font starts from the defaults and is replaced only if xmlToFont reads a "font"
			// tag.
			font = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getMaskLabelFont);
			font = XtTableNode.xmlToFont(reader, font, "font");
		}
		// -1 means no "n" tag was given; non-numeric text makes parseInt throw
		// NumberFormatException, which is not an IOException.
		int size = -1;
		if (reader.tryStartTag("n")) {
			size = Integer.parseInt(reader.readXml());
		}
		Css css = readCss(reader, inout);
		MaskItem maskItem = makeChoiceItem(inout, columnName,
									css.valueCss(), css.fieldCss(), size).maskItem();
		inout.getMaskItemList().add(maskItem);
		insertIntoItemModel(labelText, font, lcss, inout);
		// The field is not added to the panel here; only the label is, and only for labelled
		// items.
		if (maskItem != null && !isFieldOnly) {
			Component component = configureLabel(maskItem, labelText, font);
			addLabel(inout, component, lcss);
		}
		if (!reader.checkEndTag(myTag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
		}
	}

	private static Component configureLabel(MaskItem maskItem, String labelText, Font font) {
		Component component = maskItem.getLabel(); 
		if (labelText != null) {
			if (component instanceof JLabel label) {
				label.setText(labelText);
			} else if (component instanceof JButton button) {
				button.setText(labelText);
			}
		}
		// An RdNullFont is treated like null, so the label keeps its own font.
		if (font != null && !(font instanceof RdNullFont)) {
			component.setFont(font);
		}
		return component;
	}

	private record Css(String valueCss, String fieldCss) {}

	private static Css readCss(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		String valueCss = inout.getDefaults().getChoiceValueCss();
		String fieldCss = inout.getDefaults().getChoiceFieldCss();
		// Reads start tags until none is returned; a repeated vcss or fcss keeps the last value,
		// and other tag names have no text read.
		for (String tag = reader.getStartTag(); tag != null; tag = reader.getStartTag()) {
			if ("vcss".equals(tag)) {
				valueCss = reader.readXml(); 
			} else if ("fcss".equals(tag)) {
				fieldCss = reader.readXml();
			}
		}
		return new Css(valueCss, fieldCss);
	}

	/**
	 Insert the label, the font and the label css into the model list. <br>
	 Please override if you need the information. 
	 */
	
	protected void insertIntoItemModel(String label, Font font,
							String lcss, XmlToTableOptions inout) throws IOException {}

	/**
	 Adds the label to the mask. <br>
	 Please override when you want to build a scroll panel or something else. 
	 */
	
	protected void addLabel(XmlToTableOptions inout, Component label, String lcss) {
		inout.getPanel().add(label, lcss);
	}

	protected ChoiceItemContext makeChoiceItem(XmlToTableOptions inout,
											 	String columnName, String valueCss, String fieldCss, int size) {
		int col = inout.getDataModel().findColumn(columnName);
		// An unknown column gives an EmptyMaskItem with no NetSource, so nothing is registered
		// with the Nsd.
		if (col == -1) {
			return new ChoiceItemContext(new EmptyMaskItem(inout.getDataModel()), null);
		}
		NetSource netSource = getNetSource(inout, col, valueCss, fieldCss, size);
		return new ChoiceItemContext(SimpleCnfMask.buildMaskItem(inout.getTableMode(), 
			inout.getDataModel(), col, netSource, inout.isAllNew(), inout.getModified(),
			inout.getDialogPanel()), netSource);
	}

	protected NetSource getNetSource(XmlToTableOptions inout, int col, String valueCss,
														String fieldCss, int size) {
		// The source is given model, column, multiple and mode before build, and is registered
		// only after it is built.
		NetSource netSource = new NetSource(valueCss, fieldCss, size);
		netSource.setModel(inout.getDataModel(), col);
		netSource.setMultiple();
		netSource.setMod(inout.getTableMode());
		netSource.build();
		inout.getNsd().addNs(netSource);
		return netSource;
	}

	/**
	 * Pairs the item with its source so overriding methods can reach the NetSource; netSource is
	 * null for an unknown column.
	 */
	record ChoiceItemContext(MaskItem maskItem, NetSource netSource) {}
}
