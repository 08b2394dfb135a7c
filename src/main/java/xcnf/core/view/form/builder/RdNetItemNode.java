/*
 * Mirrors a choice item fed by a net source into the editor's item model and writes it back to
 * XML; with isFieldOnly the node has no label. A label gets its own model row, while the field row
 * is looked up by column name through RdPanel.findNetAnchor and inserted only when that returns
 * -1. The net source is taken from those the options already know for the same column before a new
 * one is made, and rdToXml registers it with assureNetSource before writing. update() applies
 * edited label text, font and value or field css to the preview, rebuilding the net source once
 * when either css changed.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.DataModel;

/** RdTableNode and item node: choice items with net sources. */
final class RdNetItemNode extends XtNetItemNode implements RdTableNode {

	/**
	 * Used later by getNetSource, update() and getOptions.
	 */
	private final XmlToRdOptions myOptions;

	/**
	 * Set in makeChoiceItem and changed by update(). Written as vcss and fcss only when they
	 * differ from the choice defaults.
	 */
	private String myValueCss;
	private String myFieldCss;
	private MaskItem myMaskItem;
	private final ViewModel myItemModel;
	private int myItemRow = -1;
	private Object myItemNr;
	private int myLabelItemRow = -1;
	private Object myLabelItemNr;

	/**
	 * Only the label panel is tracked; setRdItemPanel stores every panel here.
	 */
	private RdItemPanel myLabelPanel;

	private String myColumnName;
	
	/**
	 * The net source of the built choice item, passed to assureNetSource when writing XML.
	 */
	private NetSource netSource;

	/**
	 * Constructor.
	 * @param isFieldOnly Node represents a field only
	 */
	RdNetItemNode(final boolean isFieldOnly, final XmlToRdOptions options) {
		super(isFieldOnly);
		
		myOptions = options;

		myItemModel = myOptions.getItemModel();
	}
	
	// Rd methods
	
	static RdNetItemNode makeDefaultNode(
			final boolean isFieldOnly,
			final XmlToRdOptions inout, final int column, final int row, final String columnName)
			throws IOException {
		// The default spec is parsed through xmlToRd, so the node goes through the same setup as
		// one read from a file.
		final RdNetItemNode node = new RdNetItemNode(isFieldOnly, inout);
		final String spec = makeDefaultXml(isFieldOnly, column, row, columnName);
		final XmlInReader reader = new XmlInReader(new StringReader(spec));
		node.xmlToRd(reader, inout);
		return node;
	}

	static String makeDefaultXml(
			final boolean isFieldOnly, final int column, final int row, final String columnName) {
		// For example, column 1, row 4, "CITY" gives
		// <cni><css>1,4,r,c</css><column>CITY</column></cni>; a field-only node gives
		// <cnf><column>CITY</column></cnf>.
		return isFieldOnly
				? "<cnf>" +
				  "<column>" + columnName + "</column>" +
				  "</cnf>"
				: "<cni><css>" + column + "," + row + ",r,c</css>" +
				  "<column>" + columnName + "</column>" +
				  "</cni>"
				  ;
	}

	@Override
	public void rdToXml(final XmlOutWriter writer, final String css, final RdToXmlOptions inout) throws IOException {
		getItemRow(true);
		getItemRow(false);
		if (myMaskItem != null && inout.addTableNode(this)) {
			// The node's net source is registered in the net source description before the element
			// is written.
			inout.getRdNetSourceDesc().assureNetSource(netSource);
			writer.putSTag(myTag);
			writer.newline();
			if (!isFieldOnly) {
				final TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myLabelPanel);
				final String lcss = RdTableLayout.constraintsToString(tlc);
				// The label panel's constraints are written under the css element.
				writer.writeXml("css", lcss);
			}
			final String columnName = myMaskItem.getDataModel().getEditDesc(myMaskItem.getColumn()).getColumnName();
			writer.writeXml("column", columnName);
			if (!isFieldOnly) {
				JComponent maskItemLabel = myMaskItem.getLabel();
				String labelText = null;
				if (maskItemLabel instanceof final JLabel label) {
					labelText = label.getText();
				} else if (maskItemLabel instanceof final JButton button) {
					labelText = button.getText();
				}
				// The l element is written only when the shown text differs from the standard
				// label, so an unchanged label adds nothing.
				final String other = getMaskLabel();
				if (labelText != null && !labelText.equals(other)) {
					writer.writeXml("l", labelText);
				}
				// The label font is written against the default mask label font, made non-null by
				// getNnFont.
				final Font font = RdFont.getNnFont(
						DefaultsHelper.getFont(inout.getDefaults(), Defaults::getMaskLabelFont));
				RdFont.fontToXml(writer, "font", myItemModel, myLabelItemRow, "L_FNAME", font);
			}
			// The mask field must be a NetSource here; any other type throws ClassCastException.
			final NetSource cns = (NetSource) myMaskItem.getMaskField();
			getItemRow(false);
			final int size = cns.getSize();
			// A size of -1 leaves out the n element.
			if (size != -1) {
				writer.writeXml("n", Integer.toString(size));
			}
			// Objects.equals also handles a null css or default.
			if (!Objects.equals(myValueCss, inout.getDefaults().getChoiceValueCss())) {
				writer.writeXml("vcss", myValueCss);
			}
			if (!Objects.equals(myFieldCss, inout.getDefaults().getChoiceFieldCss())) {
				writer.writeXml("fcss", myFieldCss);
			}
			writer.putETag(myTag);
		}
	}

	/** Returns the label text. */
	private String getMaskLabel() {
		final DataModel dataModel = myMaskItem.getDataModel();
		final int column = myMaskItem.getColumn();
		return dataModel.getEditDesc(column).getMaskLabel();
	}
	
	@Override
	public void xmlToRd(final XmlInReader reader, final XmlToRdOptions inout) throws IOException {
		xmlToTable(reader, inout);
	}

	@Override
	protected void insertIntoItemModel(final String label, final Font font, final String lcss, final XmlToTableOptions inout) {
		if (!isFieldOnly) {
			// Insert label.
			myLabelItemRow = myItemModel.insertRow();
			myLabelItemNr = ViewModels.getValueAt(myItemModel, myLabelItemRow, "NR");
			ViewModels.setValueAt(myItemModel, 14, myLabelItemRow, "TYPE");
			SimpleRdTableNode.writeCss(lcss, myItemModel, myLabelItemRow);
			ViewModels.silentSetValue(myItemModel, label, myLabelItemRow, "MI_MASK_LABEL");
			final Font dFont = DefaultsHelper.getFont(inout.getDefaults(), Defaults::getMaskLabelFont);
			// This compares references: the font goes into the model only when it is not the same
			// object as the default label font.
			if (font != dFont) {
				RdFont.fontToModel(font, myItemModel, myLabelItemRow, "L_FNAME", RdFont.getNnFont(dFont));
			}
		}
		
		// Insert field.
		myItemRow = RdPanel.findNetAnchor(myItemModel, myColumnName);
		// No anchor row exists for this column, so a new one is inserted and labelled with the
		// column name.
		if (myItemRow == -1) { // Does not exist yet.
			myItemRow = myItemModel.insertRow();
			ViewModels.setValueAt(myItemModel, 24, myItemRow, "TYPE");
			ViewModels.silentSetValue(myItemModel, myColumnName, myItemRow, "MI_COLUMN_NAME");
		}
		// The NR value is read whether the anchor row was reused or newly inserted.
		myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
		if (!isFieldOnly) {
			ViewModels.silentSetValue(myItemModel, myColumnName, myLabelItemRow, "MI_COLUMN_NAME");
		}
		NetSource cns = (NetSource) myMaskItem.getMaskField();
		final String valueCss = cns.getValueCss();
		// Only css values that differ from the defaults are stored, leaving the cells empty for
		// the default case.
		if (!Objects.equals(valueCss, inout.getDefaults().getChoiceValueCss())) {
			ViewModels.silentSetValue(myItemModel, valueCss, myItemRow, "C_VALUE_CSS");
		}
		final String fieldCss = cns.getFieldCss();
		if (!Objects.equals(fieldCss, inout.getDefaults().getChoiceFieldCss())) {
			ViewModels.silentSetValue(myItemModel, fieldCss, myItemRow, "C_FIELD_CSS");
		}
		// The anchor row keeps a reference to this node in its TABLE_NODE cell.
		ViewModels.silentSetValue(myItemModel, this, myItemRow, "TABLE_NODE");
		final ViewPanel viewPanel = myItemModel.getViewPanel();
		// Only the label row is selected; field-only nodes select nothing.
		if (viewPanel != null && !isFieldOnly) {
			ViewPanels.selectModelRowOf(viewPanel,myLabelItemRow);
		}
	}

	@Override
	protected void addLabel(final XmlToTableOptions inout, final Component label, final String lcss) {
		myLabelPanel = ((RdTableLayout) inout.getTableLayout()).add(this, lcss, true);
	}
	
	@Override
	public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
		// isLabel is ignored; every panel replaces the label panel.
		myLabelPanel = newPanel;
	}

	@Override
	protected ChoiceItemContext makeChoiceItem(
			final XmlToTableOptions inout, final String columnName, final String valueCss, final String fieldCss, final int size) {

		// Assigned before the superclass call because the getNetSource override reads
		// myColumnName.
		myColumnName = columnName;
		myValueCss = valueCss;
		myFieldCss = fieldCss;
		
		final ChoiceItemContext choiceItem = super.makeChoiceItem(inout, columnName, valueCss, fieldCss, size);

		myMaskItem = choiceItem.maskItem();
		// Unlike mask item nodes, row 0 is loaded without checking the data model's row count.
		myMaskItem.loadValue(0);
		
		netSource = choiceItem.netSource();
		
		return choiceItem;
	}

	/**
	 * Returns the net source for the current column, creating one if none is known.
	 * 
	 * @param inout Options
	 * @param col Column
	 * @param valueCss Value css
	 * @param fieldCss Field css
	 * @param size Size
	 * @return Net source
	 */
	@Override
	protected NetSource getNetSource(
			final XmlToTableOptions inout,
			final int col, final String valueCss, final String fieldCss, final int size) {
		final String columNameToCheck = myColumnName;
		// The first known net source with a matching column name wins.
		return Arrays.stream(myOptions.getNsd().getNetSources())
				.filter(element -> columNameToCheck.equals(element.getColumnName()))
				.findFirst()
				// Create NetSource locally, but don't add it to component netSource description,
				// because we later do...
				.orElseGet(() -> super.getNetSource(inout, col, valueCss, fieldCss, size));
	}
	
	/**
	 * Returns the net source description.
	 * @return Net source description
	 */
	NetSource getNetSource() {
		return netSource;
	}

	/** NodeIntf: returns the label or null. */
	@Override
	public Component getLabel() {
		return isFieldOnly ? null : myMaskItem.getLabel();
	}
	
	@Override
	public JComponent getComponent() {
		return myMaskItem.getField();
	}

	// RdTableNode methods

	/** Returns the main item model. */
	@Override
	public ViewModel getItemModel() { return myItemModel; }

	/** Returns the item row. Updates it if needed.
	 * @param label If true, get row representing the label if it exists, else the field row. 
	 * @return Table model row
	 */
	@Override
	public int getItemRow(final boolean label) {
		if (label) {
			myLabelItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myLabelItemRow, myLabelItemNr);
			return myLabelItemRow;
		}
		myItemRow = SimpleRdTableNode.getItemRowFor(myItemModel, myItemRow, myItemNr);
		return myItemRow;
	}

	@Override
	public void update() {
		// Both rows are re-resolved first so later cell reads use the current indexes.
		getItemRow(true);
		getItemRow(false);
		boolean modified = false;
		if (!isFieldOnly) {
			// Check label.
			if (ViewModels.isModified(myItemModel, myLabelItemRow, "MI_MASK_LABEL")) {
				final String text = ViewModels.getOptionalValueAt(
							myItemModel, myLabelItemRow, "MI_MASK_LABEL", String.class)
						.orElseGet(this::getMaskLabel);
				final JComponent maskItemLabel = myMaskItem.getLabel();
				if (maskItemLabel instanceof final JLabel label) {
					label.setText(text);
				} else if (maskItemLabel instanceof final JButton button) {
					button.setText(text);
				}
			}
			if (RdFont.isFontModified(myItemModel, myLabelItemRow, "L_FNAME")) {
				// The default mask label font, made non-null, is the base for the font stored in
				// the row. If the result is null, the system default font is applied.
				Font font = DefaultsHelper.getFont(myOptions.getDefaults(), Defaults::getMaskLabelFont);
				font = RdFont.getNnFont(font);
				font = RdFont.modelToFont(myItemModel, myLabelItemRow, "L_FNAME", font);
				if (myMaskItem.getLabel() instanceof JLabel label) {
					label.setFont(Objects.requireNonNullElse(font,Defaults.SYSTEM_DEFAULT_FONT));
				}
				// The modified flag is reset so the same font change is not applied again.
				RdFont.resetFontModified(myItemModel, myLabelItemRow, "L_FNAME");
			}
		}
		if (ViewModels.isModified(myItemModel, myItemRow, "C_VALUE_CSS")) {
			modified = true;
			// A cleared cell falls back to the default css. The flag is reset so the change is
			// applied only once.
			myValueCss = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_VALUE_CSS", String.class)
					.orElse(myOptions.getDefaults().getChoiceValueCss());
			ViewModels.setModified(myItemModel, myItemRow, "C_VALUE_CSS", false);
		}
		if (ViewModels.isModified(myItemModel, myItemRow, "C_FIELD_CSS")) {
			modified = true;
			myFieldCss = ViewModels.getOptionalValueAt(myItemModel, myItemRow, "C_FIELD_CSS", String.class)
					.orElse(myOptions.getDefaults().getChoiceFieldCss());
			ViewModels.setModified(myItemModel, myItemRow, "C_FIELD_CSS", false);
		}
		// Changes to one or both css values cause a single rebuild.
		if (modified) {
			rebuildChoiceNode();
		}
	}

	/** Rebuilds choice item. */
	private void rebuildChoiceNode() {
		// The new css values are pushed into the existing net source, which then rebuilds itself.
		final NetSource cns = (NetSource) myMaskItem.getMaskField();
		cns.setValueCss(myValueCss);
		cns.setFieldCss(myFieldCss);
		cns.build();
	}

	@Override
	public String getName() {
		// For example, column CITY gives "choiceNetItem: CITY", or "NetField: CITY" for a
		// field-only node.
		return (isFieldOnly ? "NetField: " : "choiceNetItem: ") + myColumnName;
	}
	
	@Override
	public XmlToRdOptions getOptions() { return myOptions; }

	/**
	 * True only for nodes with a label, meaning not field-only.
	 */
	boolean isNetItem() {
		return !isFieldOnly;
	}
}
