/*
 * Mirrors one mask item, an optional label plus an input field bound to a data column, into rows
 * of the editor's item model, and writes it back to XML. The overridden hooks makeMaskItem,
 * addLabel, addField and insertIntoItemModel build the preview components, the layout panels and
 * the model rows. Each row index is kept with that row's NR value so getItemRow can resolve the
 * row again later. update() pushes edited cells back into the preview, and rdToXml serializes the
 * current layout constraints and cell values. Static helpers build default XML and write or detect
 * label defaults kept in the MASK_LABEL panel.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.TabbedViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/** Rd support for masked item nodes. */
class RdMaskItemNode extends XtMaskItemNode implements RdTableNode {

	/**
	 * Kept so update() can rebuild the mask item with the same options after its class cell
	 * changes.
	 */
	private final XmlToRdOptions myOptions;

	/**
	 * Null until makeMaskItem runs; while it is null, rdToXml writes nothing. update() replaces it
	 * when B_CL is edited.
	 */
	private MaskItem myMaskItem;
	private final ViewModel myItemModel;
	/**
	 * -1 until insertIntoItemModel inserts a row. Both index and NR value are passed to
	 * SimpleRdTableNode.getItemRowFor, whose result becomes the row used from then on.
	 */
	private int myItemRow = -1;
	private Object myItemNr;
	private int myLabelItemRow = -1;
	private Object myLabelItemNr;
	private RdLabel myXtLabel;
	/**
	 * Remembered from addField so a field rebuilt in update() is re-added with the same
	 * constraints.
	 */
	private String myFieldCss;

	/**
	 * Layout panels whose TableLayout constraints rdToXml reads back as lcss and css.
	 * setRdItemPanel replaces them.
	 */
	private RdItemPanel myLabelPanel;
	private RdItemPanel myFieldPanel;

	protected String myColumnName;

	/** Constructor. */
	RdMaskItemNode(final XmlToRdOptions options) {
		myOptions = options;
		myItemModel = myOptions.getItemModel();
	}
	
	/**
	 * Constructor.
	 * @param options Parse options
	 * @param isFieldOnly Node represents a field only
	 * @param tag Node tag name
	 */
	RdMaskItemNode(
			final XmlToRdOptions options, final boolean isFieldOnly, final String tag) {
		super(isFieldOnly, tag);

		myOptions = options;
		myItemModel = myOptions.getItemModel();
	}
	
	// Rd methods
	
	static String makeDefaultXml(final int column, final int row, final String columnName) {
		// The field goes one column right of the label. For example, column 2, row 3, "NAME" gives
		// <mi><lcss>2,3,r,c</lcss><css>3,3,f,f</css><column>NAME</column></mi>.
		return "<mi>" +
			"<lcss>" + column + "," + row + ",r,c</lcss>" +
			"<css>" + (column + 1) + "," + row + ",f,f</css>" +
			"<column>" + columnName + "</column>" +
			"</mi>";
	}

	/**
	 * True when the row has a label foreground colour default or an L_FNAME font default, as
	 * RdColor and RdFont judge them.
	 */
	static boolean hasDefaults(final ViewModel model, final int row) {
		return RdColor.lFgHasDefaultColor(model, row)
			|| RdFont.hasDefaultFont(model, row, "L_FNAME");
	}
	
	static void defaultsToXml(final XmlOutWriter writer, final RdToXmlOptions inout) throws IOException {
		final ViewPanel itemPanel = inout.getItemPanel();
		final TabbedViewPanel tvp = itemPanel.getVerticalTabbedPane();
		final ViewModel labelModel = tvp.getPanelByName("MASK_LABEL").getViewModel();
		// An empty MASK_LABEL model writes nothing at all, not even an empty mi element.
		if (labelModel.getRowCount() == 0) {
			return;
		}
		
		// Only the first row of the MASK_LABEL panel holds the defaults.
		final int row = 0;
		if (hasDefaults(labelModel, row)) {
			writer.putSTag("mi");
			writer.newline();
			if (RdColor.lFgHasDefaultColor(labelModel, row)) {
				RdColor.lFgColorToXml(writer, labelModel, row);
			}
			// The parent font from the defaults is passed to fontToXml as the reference font for
			// the label font.
			final Font parentFont = DefaultsHelper.getParentFont(inout.getDefaults(), Defaults::getMaskLabelFont);
			if (RdFont.hasDefaultFont(labelModel, row, "L_FNAME")) {
				RdFont.fontToXml(writer, "font", labelModel, row, "L_FNAME", parentFont);
			}
			writer.putETag("mi");
		}
	}
	
	static boolean defaultUpdated(final ViewPanel itemPanel) {
		// Checks the MASK_LABEL panel through DefaultsHelper, counting a row as updated when its
		// label colour or its L_FNAME font is modified.
		return DefaultsHelper.defaultUpdated(itemPanel, "MASK_LABEL",
				(final ViewModel itemModel, final int itemRow) 
				->  RdColor.lFgIsColorModified(itemModel, itemRow)
					|| RdFont.isFontModified(itemModel, itemRow, "L_FNAME"));
	}
	
	@Override
	public void rdToXml(final XmlOutWriter writer, final String css, final RdToXmlOptions inout) throws IOException {
		// Both rows are re-resolved before their cells are read, so the stored indexes match the
		// model as it is now.
		getItemRow(true);
		getItemRow(false);
		// Nothing is written when no mask item exists or when inout.addTableNode(this) returns
		// false.
		if (myMaskItem != null && inout.addTableNode(this)) {
			writer.putSTag(myTag);
			writer.newline();
			if (!isFieldOnly) {
				final TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myLabelPanel);
				final String lcss = RdTableLayout.constraintsToString(tlc);
				writer.writeXml("lcss", lcss);
			}
			final TableLayoutConstraints tlc = inout.getTableLayout().getConstraints(myFieldPanel);
			writer.writeXml("css", RdTableLayout.constraintsToString(tlc));
			
			final String columnName = myMaskItem instanceof RdEmptyMaskItem emptyMaskItem
					? emptyMaskItem.getColumnName() // Has no data model nor column number.
					: myMaskItem.getDataModel().getEditDesc(myMaskItem.getColumn()).getColumnName();
			writer.writeXml("column", columnName);
			// B_CL holds the item type stored by insertIntoItemModel; the class element is left
			// out when the cell is null.
			final String bCl = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
			if (bCl != null) {
				writer.writeXml("class", bCl);
			}
			if (!isFieldOnly) {
				final String label = ViewModels.getValueAt(
						myItemModel, myLabelItemRow, "MI_MASK_LABEL", String.class);
				if (label != null) {
					writer.writeXml("l", label);
				}
			}
			writer.putETag(myTag);
		}
	}

	/** Helper: returns the label text. */
	private String getMaskLabel() {
		// Used by update() when the label cell has been cleared. An empty item with no JLabel
		// yields the placeholder text.
		if (myMaskItem instanceof RdEmptyMaskItem) {
			return myMaskItem.getLabel() instanceof final JLabel label ? label.getText() : "** ??? **";
		}
		final int column = myMaskItem.getColumn();
		return myMaskItem.getDataModel().getEditDesc(column).getMaskLabel();
	}
	
	@Override
	public void xmlToRd(final XmlInReader reader, final XmlToRdOptions inout) throws IOException {
		xmlToTable(reader, inout);
	}

	@Override
	protected void insertIntoItemModel(final String label, final String type, final String lcss, final String css) {
		// The label row is inserted before the field row, so a node with a label adds two rows and
		// a field-only node adds one.
		if (!isFieldOnly) {
			// Insert label.
			myLabelItemRow = myItemModel.insertRow();
			myLabelItemNr = ViewModels.getValueAt(myItemModel, myLabelItemRow, "NR");
			ViewModels.setValueAt(myItemModel, 14, myLabelItemRow, "TYPE");
			SimpleRdTableNode.writeCss(lcss, myItemModel, myLabelItemRow);
			ViewModels.silentSetValue(myItemModel, label, myLabelItemRow, "MI_MASK_LABEL");
		}
		
		// Insert field.
		myItemRow = myItemModel.insertRow();
		myItemNr = ViewModels.getValueAt(myItemModel, myItemRow, "NR");
		ViewModels.setValueAt(myItemModel, 13, myItemRow, "TYPE");
		SimpleRdTableNode.writeCss(css, myItemModel, myItemRow);
		// stdLabel stays null for empty mask items, which have no edit descriptor.
		String stdLabel = null;
		// Needs myMaskItem, so makeMaskItem must already have run.
		if (myMaskItem instanceof RdEmptyMaskItem emptyMaskItem) {
			myColumnName = emptyMaskItem.getColumnName();
		} else {
			myColumnName = myMaskItem.getDataModel().getEditDesc(myMaskItem.getColumn()).getColumnName();
			stdLabel = myMaskItem.getDataModel().getEditDesc(myMaskItem.getColumn()).getMaskLabel();
		}
		if (!isFieldOnly) {
			ViewModels.silentSetValue(myItemModel, myColumnName, myLabelItemRow, "MI_COLUMN_NAME");
			ViewModels.silentSetValue(myItemModel, stdLabel, myLabelItemRow, "MI_STD_LABEL");			
		}
		ViewModels.silentSetValue(myItemModel, myColumnName, myItemRow, "MI_COLUMN_NAME");
		ViewModels.silentSetValue(myItemModel, type, myItemRow, "B_CL");
		final ViewPanel viewPanel = myItemModel.getViewPanel();
		// Selects the label row when there is one, otherwise the field row; skipped when the model
		// has no view panel.
		if (viewPanel != null) { 
			final int row = isFieldOnly ? myItemRow : myLabelItemRow;
			ViewPanels.selectModelRowOf(viewPanel,row);
		}
	}

	@Override
	protected void addLabel(final XmlToTableOptions inout, final Component labelComponent, final String lcss, final MaskItem maskItem) {
		// Only a JLabel with a known mask item is wrapped. Otherwise myXtLabel is null and
		// getLabel falls back to the mask item's own label.
		myXtLabel = labelComponent instanceof final JLabel label && maskItem != null
			? new RdMiLabel(label, maskItem)
			: null;
		myLabelPanel = ((RdTableLayout) inout.getTableLayout()).add(this, lcss, true);
	}
	
	@Override
	protected void addField(final XmlToTableOptions inout, final Component fieldToAdd, final String css) {
		myFieldCss = css;
		myFieldPanel = ((RdTableLayout) inout.getTableLayout()).add(this, css, false);
		if (myMaskItem != null) {
			// Use the component inside a scroll pane, if any.
			JComponent field = myMaskItem.getField();
			// For a field in a scroll pane, the first JComponent in the viewport is used;
			// otherwise the scroll pane itself is changed.
			if (field instanceof final JScrollPane scrollPane) {
				final JViewport viewPort = scrollPane.getViewport();
				if (viewPort.getComponentCount() > 0 && viewPort.getComponent(0) instanceof final JComponent component) {
					field = component;
				}
			}
			if (field != null) {
				// The preview field is disabled and shows the tooltip text that RdMiLabel builds
				// for the mask item.
				field.setEnabled(false);
				field.setToolTipText( RdMiLabel.getTipText(myMaskItem));
			}
		}
	}
	
	/** Sets panel.
	 * @param newPanel New panel
	 * @param isLabel If true, new panel is for label, false if field.
	 **/
	@Override
	public void setRdItemPanel(final RdItemPanel newPanel, final boolean isLabel) {
		if (isLabel) {
			myLabelPanel = newPanel;
		} else {
			myFieldPanel = newPanel;
		}
	}

	@Override
	protected MaskItem makeMaskItem(final XmlToTableOptions inout, final String columnName, final String type)
		throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		myMaskItem = super.makeMaskItem(inout, columnName, type);
		// A value is loaded from row 0 only when the data model has rows.
		if (inout.getDataModel().getRowCount() > 0) {
			myMaskItem.loadValue(0);
		}
		return myMaskItem;
	}

	/** NodeIntf: returns the label or null. */
	@Override
	public Component getLabel() {
		// Prefers the RdMiLabel wrapper built in addLabel over the mask item's raw label.
		return myXtLabel != null ? myXtLabel : myMaskItem.getLabel();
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
	public void update() throws IOException {
		// Check label.
		if (!isFieldOnly) {
			getItemRow(true);
			if (ViewModels.isModified(myItemModel, myLabelItemRow, "MI_MASK_LABEL")) {
				final String text = ViewModels.getOptionalValueAt(
								myItemModel, myLabelItemRow, "MI_MASK_LABEL", String.class)
						.orElseGet(this::getMaskLabel);
				// Only nodes with a label reach this, and insertIntoItemModel() gives them a label
				// row; myXtLabel is null when addLabel() did not wrap the label.
				if (myXtLabel != null) {
					myXtLabel.setText(text);
				}
			}
		}
		// Check field.
		getItemRow(false);
		// A changed class cell rebuilds the mask item with the new type and re-adds its field
		// using the stored css. Reflection errors are rethrown as IOException.
		if (ViewModels.isModified(myItemModel, myItemRow, "B_CL")) {
			try {
				final String type = ViewModels.getValueAt(myItemModel, myItemRow, "B_CL", String.class);
				myMaskItem = makeMaskItem(myOptions, myColumnName, type);
				addField(myOptions, myMaskItem.getField(), myFieldCss);
			} catch (final ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
				throw new IOException(exc);		
			}	
		}
	}

	@Override
	public String getName() {
		// For example, column NAME gives "maskItem: NAME".
		return "maskItem: " + myColumnName;
	}
	
	@Override
	public XmlToRdOptions getOptions() { return myOptions; }
}
