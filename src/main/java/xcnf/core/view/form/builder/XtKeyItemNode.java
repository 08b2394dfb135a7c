/*
 * Reads one key element and adds two cells: a label, then the click panel that the net source
 * creates for the given key. With isFieldOnly no label css or label text is read and no label is
 * made. The net source comes from the options' NetSourceDesc, by index from "nr" or, when that
 * element is absent, by matching a column name. The label text is the optional label element, or
 * else the net source's symbol for the new click panel. The mask label foreground and font from
 * the current defaults are applied unless they are the null markers.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JLabel;

import xcnf.core.parser.XmlInReader;

/**
 * Reads a key element ("ki", or "kf" without label): one button of a net source, for the key given,
 * placed in a cell of its own. The net source is named by its index ("nr") or by its column.
 */
class XtKeyItemNode implements TableNode {
	/**
	 * Decides whether the label elements are read and the label is built.
	 */
	protected final boolean isFieldOnly;
	/**
	 * Chosen once from the flag, so the start and end checks use the same tag for both element
	 * kinds.
	 */
	protected final String myTag;

	XtKeyItemNode(boolean isFieldOnly) {
		this.isFieldOnly = isFieldOnly;
		myTag = isFieldOnly ? KEY_FIELD : KEY_ITEM;
	}

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(myTag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
		}
		String lcss = null;
		String symbol = null;
		// Only the full element carries label css, which is required, and label text, which is
		// optional.
		if (!isFieldOnly) {
			if (!reader.tryStartTag(LABEL_CSS)) {
				throw XmlInReader.newXmlInReaderExceptionTagExpected(LABEL_CSS);
			}
			lcss = reader.readXml();
			if (reader.tryStartTag(LABEL)) {
				symbol = reader.readXml();
			}
		}
		if (!reader.tryStartTag(CSS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
		}
		String css = reader.readXml();
		// An "nr" element wins when present; otherwise a column name must follow. For example,
		// column "B" matching the second net source gives index 1.
		int index = reader.tryStartTag(NR) ? Integer.parseInt(reader.readXml().trim()) : columnToIndex(reader, inout);
		if (!reader.tryStartTag(KEY)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(KEY);
		}
		String key = reader.readXml();
		// An nr value outside the array throws ArrayIndexOutOfBoundsException here, not
		// IOException.
		NetSource netSource = inout.getNsd().getNetSources()[index];
		// The click panel comes from the net source itself, so each key element adds one key to
		// that source.
		ClickPanel clickPanel = netSource.addKey(key);
		insertIntoItemModel(netSource, symbol, lcss, clickPanel, css, key);
		if (!isFieldOnly) {
			// A null symbol means no label element was given, so the text is asked from the net
			// source for the new click panel.
			JLabel label = new JLabel(symbol != null ? symbol : netSource.getSymbol(clickPanel));
			Color foreground = DefaultsHelper.getColor(inout.getDefaults(), Defaults::getMaskLabelForeground);
			if (foreground != null && !(foreground instanceof RdNullColor)) {
				label.setForeground(foreground);
			}
			Font font = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getMaskLabelFont);
			if (font != null && !(font instanceof RdNullFont)) {
				label.setFont(font);
			}
			// The label is added before the field, so it is placed first in the panel.
			addLabel(inout, label, lcss);
		}
		addField(inout, clickPanel, css);
		if (!reader.checkEndTag(myTag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(myTag);
		}
	}

	/** The index of the net source of the column named in the element. */
	protected int columnToIndex(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.tryStartTag(COLUMN_NAME)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(NR);
		}
		String columnName = reader.readXml();
		NetSource[] netSources = inout.getNsd().getNetSources();
		// Matching is exact and case-sensitive, and the first net source with that column wins if
		// several share it.
		for (int i = 0; i < netSources.length; i++) {
			if (columnName.equals(netSources[i].getColumnName())) {
				return i;
			}
		}
		// A column that matches no net source stops the whole read with an IOException.
		throw new IOException("no net source for column " + columnName);
	}

	/**
	 * Hook that does nothing here; it gets symbol as read, which may be null, not the text shown.
	 */
	protected void insertIntoItemModel(NetSource netSource, String symbol, String lcss,
			ClickPanel clickPanel, String css, String key) {
	}

	protected void addLabel(XmlToTableOptions inout, JLabel label, String lcss) {
		inout.getPanel().add(label, lcss);
	}

	protected void addField(XmlToTableOptions inout, Component field, String css) {
		inout.getPanel().add(field, css);
	}
}
