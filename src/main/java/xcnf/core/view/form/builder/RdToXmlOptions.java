package xcnf.core.view.form.builder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import xcnf.core.context.ViewContext;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;

/**
 * Options of writing a designed mask back to XML: the designer's item panel, the net sources
 * written so far and the nodes already written.
 */
class RdToXmlOptions extends XmlToTableOptions {

	private ViewPanel itemPanel;
	private boolean copyPaste;
	/**
	 * A fresh descriptor per options object; setRdNetSourceDesc can share one.
	 */
	private NetSourceDesc rdNetSourceDesc = new NetSourceDesc();
	/**
	 * An identity set, so nodes count as written by reference, not by equals.
	 */
	private final Set<RdTableNode> writtenNodes = Collections.newSetFromMap(new IdentityHashMap<>());

	RdToXmlOptions(Defaults defaults, ViewContext context) {
		// Normal mode with no view panel or data model: the options only serve writing.
		this(defaults, DataPanel.Mode.NORMAL, null, null, context);
	}

	protected RdToXmlOptions(Defaults defaults, DataPanel.Mode tableMode, ViewPanel viewPanel,
			DataModel dataModel, ViewContext context) {
		super(defaults, tableMode, viewPanel, dataModel, context);
	}

	ViewPanel getItemPanel() {
		return itemPanel;
	}

	void setItemPanel(ViewPanel itemPanel) {
		this.itemPanel = itemPanel;
	}

	/** While copying, key items name their column instead of the index of their net source. */
	boolean isCopyPaste() {
		return copyPaste;
	}

	void setCopyPaste(boolean copyPaste) {
		this.copyPaste = copyPaste;
	}

	NetSourceDesc getRdNetSourceDesc() {
		return rdNetSourceDesc;
	}

	void setRdNetSourceDesc(NetSourceDesc rdNetSourceDesc) {
		this.rdNetSourceDesc = rdNetSourceDesc;
	}

	/** False if the node was already written, so that a node spanning several cells is written once. */
	boolean addTableNode(RdTableNode node) {
		return writtenNodes.add(node);
	}
}
