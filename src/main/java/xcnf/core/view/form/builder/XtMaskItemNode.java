/*
 * Reads one mask item element and turns it into a MaskItem whose label and field are added to the
 * panel held by the options object. xmlToTable wraps doXmlToTable, which reads the child tags in a
 * fixed order (lcss unless field-only, css, column, an optional class, then any label tags) before
 * building the item. makeMaskItem creates a class named in the XML only when a type is given, the
 * column exists and the mode is NORMAL; otherwise it uses the stock builder or an empty item. The
 * protected insertIntoItemModel, addLabel and addField methods let subclasses change how the parts
 * are recorded or placed.
 */
package xcnf.core.view.form.builder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;

import xcnf.core.context.ViewContexts;
import xcnf.core.parser.XmlInReader;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.SimpleCnfMask;

/**
 Mask Item Node for {@link xcnf.core.view.form.builder.XmlToTable}.
 */

class XtMaskItemNode implements TableNode{
	/**
	 * When true, neither lcss nor label tags are read and no label is added, so only the field
	 * reaches the panel.
	 */
	protected final boolean isFieldOnly;
	protected final String  myTag;

	XtMaskItemNode(boolean isFieldOnly, String tag) {
		this.isFieldOnly = isFieldOnly;
		myTag = tag;
	}
	
	/**
	 * The default form reads "mi" elements that carry a label.
	 */
	XtMaskItemNode() { this(false, "mi"); }
	
	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		// The reflective failures from makeMaskItem are rethrown as IOException, so this override
		// keeps the signature of xmlToTable.
		try {
			doXmlToTable(reader, inout);
			
		} catch (ClassNotFoundException|InstantiationException|IllegalAccessException exc) {
			throw new IOException(exc);
		}
	}
 
	private void doXmlToTable(XmlInReader reader, XmlToTableOptions inout)
		throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		if (!reader.checkStartTag(myTag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
		}
		// lcss stays null in field-only mode, which is harmless because it is only used when a
		// label is added.
		String lcss = null;
		if (!isFieldOnly) {
			if (!reader.tryStartTag("lcss")) {
				throw XmlInReader.newXmlInReaderExceptionTagExpected("lcss");
			}
			lcss = reader.readXml();
		}
		if (!reader.tryStartTag("css")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("css");
		}
		String css = reader.readXml();
		if (!reader.tryStartTag("column")) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected("column");
		}
		String columnName =reader.readXml();
		String type = null;
		// The class text may hold a type name, then a space and parameters; makeMaskItem splits
		// them.
		if (reader.tryStartTag("class")) { type = reader.readXml(); }
		String label = readLabel(reader);
		MaskItem maskItem = makeMaskItem(inout, columnName, type);
		// The item is added before the null check, so a null item still takes a place in the list.
		inout.getMaskItemList().add(maskItem);
		insertIntoItemModel(label, type, lcss, css);
		if (maskItem != null) {
			if (!isFieldOnly) {
				Component maskItemLabelComponent = configureLabel(maskItem, label, inout);
				addLabel(inout, maskItemLabelComponent, lcss, maskItem);
			}
			addField(inout, maskItem.getField(), css);
		}
		if (!reader.checkEndTag(myTag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
		}
	}

	private String readLabel(XmlInReader reader) throws IOException {
		if (isFieldOnly) {
			return null; 
		}
		String label = null;
		// Consecutive "l" tags are all read, but only the text of the last one is kept.
		for (String tag = reader.getStartTag();
				tag != null && "l".equals(tag);
				tag = reader.getStartTag()) {
			label = reader.readXml();
		}
		return label;
	}
	
	private static Component configureLabel(MaskItem maskItem, String label, XmlToTableOptions inout) {
		Component maskItemLabelComponent = maskItem.getLabel();
		// Without label text the component keeps its own text, and components that are neither
		// JLabel nor JButton never get text.
		if (label != null) {
			if (maskItemLabelComponent instanceof JLabel maskItemLabel) {
				maskItemLabel.setText(label);
			} else if (maskItemLabelComponent instanceof JButton maskItemButton){
				maskItemButton.setText(label);
			}
		}
		Color foreground = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getMaskLabelForeground);
		// An RdNullColor is skipped like null, leaving the component's own foreground.
		if (foreground != null && !(foreground instanceof RdNullColor)) {
			maskItemLabelComponent.setForeground(foreground);
		}
		Font font = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getMaskLabelFont);
		if (font != null && !(font instanceof RdNullFont)) {
			maskItemLabelComponent.setFont(font);
		}
		return maskItemLabelComponent;
	}
	
	/**
	 Insert the label, the type and the css into a list. <br>
	 Please override if you need the information. 
	 */
	
	protected void insertIntoItemModel(String label, String type, String lcss, String css) {}

	/**
	 Adds the label to the mask. <br>
	 Please override when you want to build a scroll panel or something else. 
	 */
	
	protected void addLabel(XmlToTableOptions inout,
				Component label, String lcss, MaskItem maskItem) {
		inout.getPanel().add(label, lcss);
	}

	protected void addField(XmlToTableOptions inout, Component field, String css) {
		inout.getPanel().add(field, css);
	}
	
	protected MaskItem makeMaskItem(XmlToTableOptions inout, String columnName, String type)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		int col = inout.getDataModel().findColumn(columnName);
		// findColumn gives -1 for an unknown column name, so the named class is created only for
		// an existing column in NORMAL mode.
		if (type != null && col != -1 && inout.getTableMode() == DataPanel.Mode.NORMAL) {
			String params = null;
			// For example, "MyItem w=5" gives type "MyItem" and params "w=5"; with no space,
			// params stays null and setParams receives null.
			int pos = type.indexOf(' ');
			if (pos != -1) {
				params = type.substring(pos+1);
				type = type.substring(0, pos);
			} 
			MaskItem maskItem = ViewContexts.newInstanceOf(inout.getContext(), type, MaskItem.class,
					inout.getDataModel(), Integer.valueOf(col));
			maskItem.setParams(params);
			return maskItem;
		} else {
			// A missing type, an unknown column or any other mode ignores the class tag.
			return newMaskItem(inout, columnName);
		}
	}

	private static MaskItem newMaskItem(XmlToTableOptions inout, String  columnName) {
		int col = inout.getDataModel().findColumn(columnName);
		if (col != -1) {
			return SimpleCnfMask.buildMaskItem(inout.getTableMode(), inout.getDataModel(),
				col, inout.isAllNew(), inout.getModified(), inout.getDialogPanel());
		} else {
			// col is -1 here.
			return new RdEmptyMaskItem(columnName, inout.getDataModel(), col);
		}
	}
}
