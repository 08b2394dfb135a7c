/*
 * Reads a table element in a fixed order: optional css and name, optional defaults, then required
 * column and row sizes, border, background and gaps, and finally the child elements. The options
 * object carries shared state, namely the current panel, layout, defaults and net source
 * description. xmlToTable points it at the new table, and readInnerTable restores it after a
 * nested table. readElement makes a fresh node for each child, which reads from the same reader
 * and adds into the current panel. The static xmlToColor, xmlToFont and xmlToBorder are also used
 * by the other element readers, and each returns the given fallback when its element is absent.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import xcnf.core.parser.XmlInReader;

/**
 * Builds a form from the stored XML layout of a view: a {@code table} element with its defaults,
 * its column and row sizes, its border, background and gaps, and its elements, each placed in a
 * {@link TableLayout} cell. The protected methods are the hooks of the mask designer.
 */
public class XtTableNode implements TableNode {

	/** Set for a table nested in another one; it always gets a panel and layout of its own. */
	private boolean inner;

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(TABLE)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(TABLE);
		}
		String css = null;
		// A table without css gets null here; addTable then receives a null constraint.
		if (reader.tryStartTag(CSS)) {
			css = reader.readXml();
		}
		// saveCss, readName and insertIntoItemModel run before the defaults, so a subclass sees
		// the table itself before its contents.
		saveCss(css);
		readName(reader);
		insertIntoItemModel();
		// readDefaults changes the options' Defaults object in place, so the changed values hold
		// for this table's elements. For an inner table that object is a copy made in
		// readInnerTable.
		if (reader.checkStartTag(DEFAULTS)) {
			readDefaults(reader, inout);
			if (!reader.checkEndTag(DEFAULTS)) {
				throw XmlInReader.newXmlInReaderExceptionTagExpected(DEFAULTS);
			}
		} else {
			// This hook is called only when the table has no defaults element.
			insertDefaultRows(inout);
		}
		if (!reader.tryStartTag(COLS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(COLS);
		}
		// Both size lists are required. For example, "fill 120 pref" gives three columns: FILL,
		// 120.0 and PREFERRED.
		double[] cols = readSizes(reader.readXml());
		if (!reader.tryStartTag(ROWS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(ROWS);
		}
		double[] rows = readSizes(reader.readXml());
		Defaults defaults = inout.getDefaults();
		// Border, background and gaps must come in this order because each reader only looks at
		// the next start tag.
		Border border = xmlToBorder(reader, DefaultsHelper.getBorder(defaults, Defaults::getTableBorder), defaults);
		Color background = xmlToColor(reader, DefaultsHelper.getColor(defaults, Defaults::getTableBackground), BACKGROUND);
		// -1 marks a gap that is absent, and falls back to the table defaults below. An explicit
		// -1 in the XML has the same effect.
		int hgap = reader.tryStartTag(HGAP) ? Integer.parseInt(reader.readXml().trim()) : -1;
		int vgap = reader.tryStartTag(VGAP) ? Integer.parseInt(reader.readXml().trim()) : -1;

		JPanel table;
		TableLayout layout;
		// Only the outermost table may take over the caller's panel. There setColumn and setRow
		// replace the layout's sizes, and the panel is not nested.
		if (inout.isMustUse() && !inner) {
			// The caller's panel and layout take this table.
			table = inout.getPanel();
			layout = inout.getTableLayout();
			layout.setColumn(cols);
			layout.setRow(rows);
		} else {
			// In every other case the table gets its own panel and layout, and is nested into the
			// current panel if there is one.
			layout = new TableLayout(cols, rows);
			table = new XtJPanel();
			table.setLayout(layout);
			if (inout.getPanel() != null) {
				addTable(inout.getTableLayout(), inout.getPanel(), table, css);
			}
			// From here on, child elements are added to this table. After an inner table,
			// readInnerTable puts the outer panel and layout back.
			inout.setPanel(table);
			inout.setTableLayout(layout);
		}
		// Example: no hgap element and a default table hgap of 5 gives a horizontal gap of 5.
		layout.setHGap(hgap != -1 ? hgap : defaults.getTableHgap());
		layout.setVGap(vgap != -1 ? vgap : defaults.getTableVgap());
		if (background != null && !(background instanceof RdNullColor)) {
			table.setBackground(background);
		}
		if (border != null && !(border instanceof RdNoBorder)) {
			table.setBorder(border);
		}
		// The hook gets the raw gaps, -1 included, not the values set on the layout.
		fillItemModel(inout, hgap, vgap, background, border);

		// Children are read until getStartTag reports no further start tag; then the table's end
		// tag must follow.
		for (String tag = reader.getStartTag(); tag != null; tag = reader.getStartTag()) {
			// saveXml decides which reader the child is read from; in this class it is the same
			// reader.
			readElement(tag, saveXml(reader), inout);
		}
		if (!reader.checkEndTag(TABLE)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(TABLE);
		}
	}

	/**
	 * Each element gets a fresh node, so no node state carries over from one element to the next.
	 */
	private static void readElement(String tag, XmlInReader reader, XmlToTableOptions inout) throws IOException {
		switch (tag) {
		case MASK_ITEM -> new XtMaskItemNode().xmlToTable(reader, inout);
		// The two-argument forms read the field-only variant under its own tag.
		case MASK_FIELD -> new XtMaskItemNode(true, MASK_FIELD).xmlToTable(reader, inout);
		case LABEL -> new XtLabelNode().xmlToTable(reader, inout);
		case PANEL_ITEM -> new XtPanelNode().xmlToTable(reader, inout);
		case BUTTON -> new XtButtonNode().xmlToTable(reader, inout);
		case LINK_ITEM -> new XtLinkNode().xmlToTable(reader, inout);
		case IMAGE -> new XtImageNode().xmlToTable(reader, inout);
		case CUSTOM -> new XtCustomNode().xmlToTable(reader, inout);
		case CHOICE_ITEM -> new XtChoiceItemNode().xmlToTable(reader, inout);
		case CHOICE_FIELD -> new XtChoiceItemNode(true, CHOICE_FIELD).xmlToTable(reader, inout);
		case NET_ITEM -> new XtNetItemNode(false).xmlToTable(reader, inout);
		case NET_FIELD -> new XtNetItemNode(true).xmlToTable(reader, inout);
		case KEY_ITEM -> new XtKeyItemNode(false).xmlToTable(reader, inout);
		case KEY_FIELD -> new XtKeyItemNode(true).xmlToTable(reader, inout);
		// A nested table is handled separately because it must swap the shared options state and
		// restore it afterwards.
		case TABLE -> readInnerTable(reader, inout);
		default -> reader.getXmlContents(true); // unknown elements are skipped
		}
	}

	/**
	 * An inner table starts from a copy of the outer defaults and numbers its own net sources; the
	 * outer panel, layout, defaults and net sources are in force again afterwards.
	 */
	private static void readInnerTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		// The outer state is captured before anything is replaced, so the finally block can
		// restore it.
		JPanel panel = inout.getPanel();
		TableLayout layout = inout.getTableLayout();
		Defaults defaults = inout.getDefaults();
		NetSourceDesc nsd = inout.getNsd();
		// A clone keeps the inner table's defaults changes from reaching the outer table.
		inout.setDefaults(defaults.clone());
		// A fresh NetSourceDesc means an "nr" inside the inner table indexes only that table's net
		// sources.
		inout.setNsd(new NetSourceDesc());
		try {
			XtTableNode node = new XtTableNode();
			// Set before the read, so the inner table never takes over the caller's panel even
			// when isMustUse is set.
			node.inner = true;
			node.xmlToTable(reader, inout);
		} finally {
			inout.setPanel(panel);
			inout.setTableLayout(layout);
			inout.setDefaults(defaults);
			inout.setNsd(nsd);
		}
	}

	private void readDefaults(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		// Each group is read with the current values as fallbacks, so a group changes only what it
		// names. Unknown groups are skipped.
		for (String tag = reader.getStartTag(); tag != null; tag = reader.getStartTag()) {
			switch (tag) {
			case LABEL -> labelDefaultsToTable(reader, inout);
			case MASK_ITEM -> maskLabelDefaultsToTable(reader, inout);
			case PANEL_ITEM -> panelDefaultsToTable(reader, inout);
			case BUTTON -> buttonDefaultsToTable(reader, inout);
			case LINK_ITEM -> linkDefaultsToTable(reader, inout);
			case CHOICE -> choiceDefaultsToTable(reader, inout);
			case TABLE -> tableDefaultsToTable(reader, inout);
			default -> reader.getXmlContents(true);
			}
		}
	}

	/**
	 * Shared end check; a missing end tag throws with the tag's name.
	 */
	private static void checkEnd(XmlInReader reader, String tag) throws IOException {
		if (!reader.checkEndTag(tag)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(tag);
		}
	}

	protected void labelDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		// The dispatch loop has already seen this tag, so the result of the start check is not
		// tested.
		reader.checkStartTag(LABEL);
		Defaults defaults = inout.getDefaults();
		// The current default is the fallback, so an absent foreground element leaves that default
		// as it was.
		defaults.setLabelForeground(xmlToColor(reader, defaults.getLabelForeground(), FOREGROUND));
		defaults.setLabelFont(xmlToFont(reader, defaults.getLabelFont(), FONT));
		checkEnd(reader, LABEL);
	}

	protected void maskLabelDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		reader.checkStartTag(MASK_ITEM);
		Defaults defaults = inout.getDefaults();
		defaults.setMaskLabelForeground(xmlToColor(reader, defaults.getMaskLabelForeground(), FOREGROUND));
		defaults.setMaskLabelFont(xmlToFont(reader, defaults.getMaskLabelFont(), FONT));
		checkEnd(reader, MASK_ITEM);
	}

	protected void panelDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		reader.checkStartTag(PANEL_ITEM);
		Defaults defaults = inout.getDefaults();
		defaults.setPanelBorder(xmlToBorder(reader, defaults.getPanelBorder(), defaults));
		defaults.setPanelBackground(xmlToColor(reader, defaults.getPanelBackground(), BACKGROUND));
		checkEnd(reader, PANEL_ITEM);
	}

	protected void buttonDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		reader.checkStartTag(BUTTON);
		Defaults defaults = inout.getDefaults();
		defaults.setBorderBackground(xmlToColor(reader, defaults.getBorderBackground(), BACKGROUND));
		defaults.setBorderForeground(xmlToColor(reader, defaults.getBorderForeground(), FOREGROUND));
		defaults.setBorderFont(xmlToFont(reader, defaults.getBorderFont(), FONT));
		if (reader.tryStartTag(BIG)) {
			// The value is kept as an integer code; text that is not an integer throws
			// NumberFormatException.
			defaults.setBorderIsBig(Integer.valueOf(reader.readXml().trim()));
		}
		checkEnd(reader, BUTTON);
	}

	protected void linkDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		reader.checkStartTag(LINK_ITEM);
		Defaults defaults = inout.getDefaults();
		defaults.setLabelBorder(xmlToBorder(reader, defaults.getLabelBorder(), defaults));
		checkEnd(reader, LINK_ITEM);
	}

	protected void choiceDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		reader.checkStartTag(CHOICE);
		Defaults defaults = inout.getDefaults();
		// Every choice setting is optional, but those present must follow this order.
		if (reader.tryStartTag(TYPE)) {
			defaults.setChoiceType(Integer.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(VALUE_COLUMN)) {
			defaults.setChoiceVcolSize(Double.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(FIELD_COLUMN)) {
			defaults.setChoiceFcolSize(Double.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(SPACE_COLUMN)) {
			defaults.setChoiceScolSize(Double.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(COLS)) {
			defaults.setChoiceCols(Integer.valueOf(reader.readXml().trim()));
		}
		// Border, background, foreground and font are read with the current values as fallbacks,
		// in this order.
		defaults.setChoiceBorder(xmlToBorder(reader, defaults.getChoiceBorder(), defaults));
		defaults.setChoiceBackground(xmlToColor(reader, defaults.getChoiceBackground(), BACKGROUND));
		defaults.setChoiceForeground(xmlToColor(reader, defaults.getChoiceForeground(), FOREGROUND));
		defaults.setChoiceFont(xmlToFont(reader, defaults.getChoiceFont(), FONT));
		if (reader.tryStartTag(HGAP)) {
			defaults.setChoiceHgap(Integer.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(VGAP)) {
			defaults.setChoiceVgap(Integer.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(VALUE_CSS)) {
			defaults.setChoiceValueCss(reader.readXml());
		}
		if (reader.tryStartTag(FIELD_CSS)) {
			defaults.setChoiceFieldCss(reader.readXml());
		}
		checkEnd(reader, CHOICE);
	}

	/**
	 * This is the table group inside a defaults element; its gaps are the fallbacks used when a
	 * table has no gap elements.
	 */
	protected void tableDefaultsToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		reader.checkStartTag(TABLE);
		Defaults defaults = inout.getDefaults();
		defaults.setTableBorder(xmlToBorder(reader, defaults.getTableBorder(), defaults));
		defaults.setTableBackground(xmlToColor(reader, defaults.getTableBackground(), BACKGROUND));
		if (reader.tryStartTag(HGAP)) {
			defaults.setTableHgap(Integer.valueOf(reader.readXml().trim()));
		}
		if (reader.tryStartTag(VGAP)) {
			defaults.setTableVgap(Integer.valueOf(reader.readXml().trim()));
		}
		checkEnd(reader, TABLE);
	}

	/** Keeps the css of the table; the designer needs it. */
	protected void saveCss(String css) {
	}

	/** The form has no use for the name, so it is skipped. */
	protected void readName(XmlInReader reader) throws IOException {
		// The name text is read and dropped so that the reader moves past it.
		if (reader.tryStartTag(NAME)) {
			reader.readXml();
		}
	}

	protected void insertIntoItemModel() {
	}

	protected void insertDefaultRows(XmlToTableOptions inout) {
	}

	protected void fillItemModel(XmlToTableOptions inout, int hgap, int vgap, Color background, Border border)
			throws IOException {
	}

	/** Adds an inner table to the panel of the outer one. */
	protected void addTable(TableLayout layout, JPanel panel, JPanel table, String css) {
		panel.add(table, css);
	}

	/** Returns the reader the next element is read from. */
	protected XmlInReader saveXml(XmlInReader reader) throws IOException {
		// Hook point: every child element is read from the reader returned here.
		return reader;
	}

	/** "fill", "pref" and "min" stand for the TableLayout constants, e.g. "fill 120.0 pref". */
	private static double[] readSizes(String text) {
		// Space and comma both separate tokens, and empty text gives an empty array. For example,
		// "fill,120 pref" gives {FILL, 120.0, PREFERRED}. Any other word throws
		// NumberFormatException.
		StringTokenizer tokenizer = new StringTokenizer(text, " ,");
		double[] sizes = new double[tokenizer.countTokens()];
		for (int i = 0; i < sizes.length; i++) {
			String token = tokenizer.nextToken();
			sizes[i] = switch (token) {
			case "fill" -> TableLayout.FILL;
			case "pref" -> TableLayout.PREFERRED;
			case "min" -> TableLayout.MINIMUM;
			default -> Double.parseDouble(token);
			};
		}
		return sizes;
	}

	private static int readInt(XmlInReader reader, String tag, int value) throws IOException {
		// The trimmed text must be an integer; otherwise NumberFormatException is thrown.
		return reader.tryStartTag(tag) ? Integer.parseInt(reader.readXml().trim()) : value;
	}

	/** A color element with -1 in all channels stands for "no color". */
	static Color xmlToColor(XmlInReader reader, Color color, String tag) throws IOException {
		if (!reader.checkStartTag(tag)) {
			// An absent element returns the fallback unchanged, which may be null.
			return color;
		}
		// A channel that is absent counts as 0, so an element with only red 255 gives (255, 0, 0).
		int red = readInt(reader, RED, 0);
		int green = readInt(reader, GREEN, 0);
		int blue = readInt(reader, BLUE, 0);
		checkEnd(reader, tag);
		// Only three -1 values give the marker. A mix such as (-1, 0, 0) reaches the Color
		// constructor, which rejects values outside 0 to 255 with IllegalArgumentException.
		if (red == -1 && green == -1 && blue == -1) {
			return RdColor.NULL_COLOR;
		}
		return new Color(red, green, blue);
	}

	/** Name, style and size missing in the element are taken from the given font; name "null" means no font. */
	static Font xmlToFont(XmlInReader reader, Font font, String tag) throws IOException {
		if (!reader.checkStartTag(tag)) {
			return font;
		}
		// A null or null-marker fallback is replaced by the system default font, so the missing
		// parts always have a base.
		Font base = font == null || font instanceof RdNullFont ? Defaults.SYSTEM_DEFAULT_FONT : font;
		String name = reader.tryStartTag(NAME) ? reader.readXml() : base.getName();
		// The stored style code is mapped by getJavaStyle. For example, 2 gives BOLD and 1 gives
		// PLAIN.
		int style = reader.tryStartTag(STYLE) ? getJavaStyle(Integer.parseInt(reader.readXml().trim())) : base.getStyle();
		int size = readInt(reader, SIZE, base.getSize());
		checkEnd(reader, tag);
		// The end tag is checked first, so even a "null" font element is read up to its end.
		if ("null".equals(name)) {
			return RdFont.NULL_FONT;
		}
		return new Font(name, style, size);
	}

	/** Reads the border element that follows, if any; otherwise the given border stays. */
	static Border xmlToBorder(XmlInReader reader, Border border, Defaults defaults) throws IOException {
		// A null tag means no start tag follows, so the fallback stays.
		String tag = reader.getStartTag();
		if (tag == null) {
			return border;
		}
		switch (tag) {
		// Each case opens, reads and closes its own element.
		case NO_BORDER -> {
			reader.checkStartTag(tag);
			checkEnd(reader, tag);
			return RdBorder.RD_NO_BORDER;
		}
		case EMPTY_BORDER -> {
			reader.checkStartTag(tag);
			int top = readInt(reader, TOP, 0);
			int left = readInt(reader, LEFT, 0);
			int bottom = readInt(reader, BOTTOM, 0);
			int right = readInt(reader, RIGHT, 0);
			checkEnd(reader, tag);
			return BorderFactory.createEmptyBorder(top, left, bottom, right);
		}
		case LINE_BORDER -> {
			reader.checkStartTag(tag);
			Color color = xmlToColor(reader, Color.BLACK, COLOR);
			// A line border defaults to black and thickness 1, and is rounded only when the value
			// is exactly 1.
			int thickness = readInt(reader, THICKNESS, 1);
			boolean rounded = readInt(reader, ROUNDED, 0) == 1;
			checkEnd(reader, tag);
			return new LineBorder(color, thickness, rounded);
		}
		case ETCHED_BORDER -> {
			reader.checkStartTag(tag);
			int etchType = readInt(reader, ETCH_TYPE, EtchedBorder.LOWERED);
			// Absent highlight and shadow stay null.
			Color highlight = xmlToColor(reader, null, COLOR);
			Color shadow = xmlToColor(reader, null, SHADOW);
			checkEnd(reader, tag);
			return BorderFactory.createEtchedBorder(etchType, highlight, shadow);
		}
		case TITLED_BORDER -> {
			reader.checkStartTag(tag);
			// The inner border is read recursively. A no-border marker becomes null, and
			// TitledBorder then uses the look-and-feel border.
			Border inner = xmlToBorder(reader, null, defaults);
			// Position is read before justification but passed after it, as the TitledBorder
			// constructor expects.
			String title = reader.tryStartTag(TITLE) ? reader.readXml() : null;
			int pos = readInt(reader, POS, TitledBorder.DEFAULT_POSITION);
			int just = readInt(reader, JUST, TitledBorder.DEFAULT_JUSTIFICATION);
			// The title font falls back to the label font defaults; font and color markers become
			// null for TitledBorder.
			Font font = xmlToFont(reader, DefaultsHelper.getFont(defaults, Defaults::getLabelFont), FONT);
			Color color = xmlToColor(reader, null, COLOR);
			checkEnd(reader, tag);
			return new TitledBorder(inner instanceof RdNoBorder ? null : inner, title, just, pos,
					font instanceof RdNullFont ? null : font, color instanceof RdNullColor ? null : color);
		}
		case COMPOUND_BORDER -> {
			reader.checkStartTag(tag);
			// Each part is read recursively and is null when absent.
			Border outside = xmlToBorder(reader, null, defaults);
			Border inside = xmlToBorder(reader, null, defaults);
			checkEnd(reader, tag);
			return BorderFactory.createCompoundBorder(outside, inside);
		}
		default -> {
			// Any other tag is left unread and the fallback border is kept, so the element loop
			// reads that tag next.
			return border;
		}
		}
	}

	/**
	 * Codes 2 to 4 map to styles; any other code, 1 included, is plain.
	 */
	private static int getJavaStyle(int xcnfStyle) {
		return switch (xcnfStyle) {
		case 2 -> Font.BOLD;
		case 3 -> Font.ITALIC;
		case 4 -> Font.ITALIC | Font.BOLD;
		default -> Font.PLAIN;
		};
	}

	/** The style code stored in the item model: 1 plain, 2 bold, 3 italic, 4 bold italic. */
	static int getXcnfStyle(int javaStyle) {
		// This is the inverse of getJavaStyle, so code 4 gives ITALIC | BOLD, which gives 4 again.
		// Any other Java style gives 1.
		return switch (javaStyle) {
		case Font.BOLD -> 2;
		case Font.ITALIC -> 3;
		case Font.ITALIC | Font.BOLD -> 4;
		default -> 1;
		};
	}
}
