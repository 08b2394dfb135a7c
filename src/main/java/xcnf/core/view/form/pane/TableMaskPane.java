/*
 * Builds a form from an XML table description held in the params string; XtTableNode and
 * XmlToTableOptions create the panel and its mask items. The form is built lazily by
 * deferredBuild, which is triggered by isEmpty, fill and clear or through getFormPanel by
 * getEditPanel, getMEditPanel and getSelectPanel. Those entry points first set the mode, params,
 * data model and the caller's item list. The finished form is wrapped in a scroll pane and added
 * to myContainer, which is the mask panel unless setContainer replaced it. The linked data and
 * select panels made during the build are exposed through myInout.
 */
package xcnf.core.view.form.pane;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

import xcnf.core.Global;
import xcnf.core.parser.XmlInReader;
import xcnf.core.view.column.FocusPolicy;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.builder.XmlToTableOptions;
import xcnf.core.view.form.builder.XtTableNode;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * table based form.
 */
public final class TableMaskPane extends AbstractMaskPane implements DataPanel {
	/** to be built. */
	private boolean toBeBuild = true;

	/** must transfer. */
	@SuppressWarnings("unused")
	private boolean mustTransfer;

	/** table building options. */
	private XmlToTableOptions myInout;

	/** mask item list for linkitem, linkselect. */
	private List<MaskItem> myMaskItemList;

	/** form. */
	private JPanel myForm;

	/** command panel. */
	private AbstractCmdPanel myCmdPanel;

	/** mask items. */
	private MaskItem[] myMaskItems = new MaskItem[0];

	/** specification. */
	private String myParams;

	/** mode; a plain mask pane edits. */
	private DataPanel.Mode myFormMode = DataPanel.Mode.NORMAL;

	/** all new. */
	private boolean myAllNew;

	/** modified state. */
	private boolean[] myModified = new boolean[0];

	/** select dialog panel. */
	private SelectDialogPanel mySelectDialogPanel;

	/** panel the form is built into; a select pane sets its own. */
	private JPanel myContainer = getMaskPanel();

	/**
	 * Constructor.
	 */
	public TableMaskPane() {
		// BorderLayout matches the CENTER and SOUTH positions that deferredBuild uses when the
		// container is the mask panel.
		super(new BorderLayout());
		getMaskPanel().setFocusCycleRoot(true);
		getMaskPanel().setFocusTraversalPolicy(new FocusPolicy());
	}

	@Override
	public void setCmdPanel(AbstractCmdPanel cmdPanel) {
		myCmdPanel = cmdPanel;
	}

	@Override
	public void build(String name, int displayColumns, ViewPanel viewPanel) {
		// The column count is ignored because the layout comes from the XML description.
		myName = name;
		myViewPanel = viewPanel;
	}

	/**
	 * accomplish build.
	 *
	 * @param viewPanel ViewPanel
	 */
	private void deferredBuild(ViewPanel viewPanel) {
		myViewPanel = viewPanel;

		// An IOException while reading the XML is reported and leaves toBeBuild true, so the next
		// call tries the build again.
		try {
			makeForm();
			JScrollPane scrollPane = new JScrollPane(myForm);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			scrollPane.addMouseListener(new MaskPaneContextMenuMouseListener(myViewPanel));
			JPanel maskPanel = myContainer;
			maskPanel.add(scrollPane, BorderLayout.CENTER);
			if (myCmdPanel != null) {
				maskPanel.add(myCmdPanel, BorderLayout.SOUTH);
			}
			maskPanel.repaint();
			toBeBuild = false;
		} catch (IOException exc) {
			Global.err(viewPanel.getViewContext(), "can't build mask panel", exc);
		}
	}

	/**
	 * makes and fills the form.
	 *
	 * @throws IOException exception
	 */
	private void makeForm() throws IOException {
		XmlInReader reader = new XmlInReader(new StringReader(myParams));
		// The options carry the mode, the modified flags, the dialog panel and the caller's item
		// list into the XML builder, which fills them in.
		myInout = new XmlToTableOptions(null, myFormMode,
				myViewPanel, dataModel,
				dataModel.getViewContext());
		myInout.setAllNew(myAllNew);
		myInout.setModified(myModified);
		myInout.setDialogPanel(mySelectDialogPanel);
		myInout.setMaskItemList(myMaskItemList);
		new XtTableNode().xmlToTable(reader, myInout);
		myForm = myInout.getPanel();
		// Without a list of the caller the pane fills and clears its own items.
		if (myMaskItemList == null) {
			myMaskItems = myInout.getMaskItemList().stream().filter(Objects::nonNull).toArray(MaskItem[]::new);
		}
	}

	@Override
	public boolean isEmpty(int row) {
		if (toBeBuild) {
			deferredBuild(myViewPanel);
		}
		// Filled by getSelectPanel, or by makeForm for a plain mask pane; with a caller's list in
		// the other modes it stays empty, so item loops do nothing.
		for (MaskItem maskItem: myMaskItems) {
			if (maskItem.isEmpty(row)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void fill(int row, boolean selectionChanged, boolean refreshed) {
		if (toBeBuild) {
			deferredBuild(myViewPanel);
		}
		for (MaskItem element : myMaskItems) {
			// Loads the row into each item this pane owns; with a caller's list in normal or
			// multi-edit mode this loop is empty.
			element.loadValue(row);
		}
	}

	@SuppressWarnings("java:S1854")
	@Override
	public void clear() {
		if (toBeBuild) {
			deferredBuild(myViewPanel);
		}

		// When the mask sits in a tab, the selected tab's foreground color is reset to the
		// default.
		JComponent comp = (JComponent)getMaskPanel().getParent();
		if (comp instanceof JTabbedPane tabbedPane) {
			int index = tabbedPane.getSelectedIndex();
			if (index != -1) {
				tabbedPane.setForegroundAt(index, null);
			}
		}
		for (MaskItem element : myMaskItems) {
			element.clearValue();
		}
	}

	@Override
	public void parseParams(String params, DataModel dataModel) {
		this.dataModel = dataModel;
		// Only stores the XML; it is read at the first build.
		myParams = params;
	}

	@Override
	public boolean mustTransfer() {
		// Nothing in this class sets the flag, so this always returns false.
		boolean result = mustTransfer;
		mustTransfer = false;
		return result;
	}

	@Override
	public void setFocusAt(int columnIndex) {
		for (MaskItem maskItem : myMaskItems) {
			if (columnIndex == maskItem.getColumn()) {
				maskItem.setFocus();
				break;
			}
		}
	}

	@Override
	public MaskField getFieldAt(int columnIndex) {
		for (MaskItem maskItem : myMaskItems) {
			if (columnIndex == maskItem.getColumn()) {
				return maskItem.getMaskField();
			}
		}
		return null;
	}

	/**
	 * Get the panel that presents the form.
	 *
	 * @param model DataModel
	 * @return form panel
	 */
	private JPanel getFormPanel(DataModel model) {
		// The form is built once; later calls return the same panel even if params or the model
		// differ.
		if (myForm == null) { // not initialized
			myName = "";
			if (model instanceof ViewModel viewModel) {
				myViewPanel = viewModel.getViewPanel();
			}
			deferredBuild(myViewPanel);
		}
		return myForm;
	}

	@Override
	public JPanel getEditPanel(String params, DataModel model, List<MaskItem> maskItemList) {
		// Normal mode edits a single record with the caller's item list.
		myFormMode = DataPanel.Mode.NORMAL;
		myParams = params;
		dataModel = model;
		myMaskItemList = maskItemList;
		return getFormPanel(model);
	}

	@Override
	public JPanel getMEditPanel(String params, DataModel model, List<MaskItem> maskItemList,
			boolean allNew, boolean[] modified) {
		myFormMode = DataPanel.Mode.MEDIT;
		myParams = params;
		dataModel = model;
		myAllNew = allNew;
		// Shared with the caller, which reads back the columns the user changed.
		myModified = modified;
		myMaskItemList = maskItemList;
		return getFormPanel(model);
	}

	@Override
	public JPanel getSelectPanel(String params, DataModel model, List<MaskItem> maskItemList, SelectDialogPanel dialogPanel) {
		myFormMode = DataPanel.Mode.SELECT;
		myParams = params;
		dataModel = model;
		mySelectDialogPanel = dialogPanel;
		myMaskItemList = maskItemList;
		myViewPanel = dialogPanel.getViewPanel();
		// Items that the builder appends to the caller's list belong to this pane: sizes of 3
		// before and 5 after give the items at 3 and 4. If the form was already built, nothing is
		// appended and the array is empty.
		int oldSize = maskItemList.size();
		JPanel result = getFormPanel(model);
		int size = maskItemList.size();
		myMaskItems = new MaskItem[size - oldSize];
		for (int i=0; i<myMaskItems.length; ++i) {
			myMaskItems[i] = maskItemList.get(oldSize + i);
		}
		return result;
	}

	@Override
	public MaskItem[] getMaskItem() {
		// A copy, so callers cannot replace entries in the pane's own array.
		return myMaskItems.clone();
	}

	@Override
	public void checkSetTabColor() {
		// do nothing
	}

	@Override
	public boolean isAnyOn() {
		// True if any own toggle item is on; otherwise the linked select panels are asked, and
		// before any build there are none.
		for (MaskItem maskItem : myMaskItems) {
			if (maskItem instanceof ToggleMaskItem toggleMaskItem) {
				if (toggleMaskItem.isOn()) {
					return true;
				}
			}
		}
		if (myInout == null) {
			return false;
		}
		return myInout.getLinkSelectList().stream().anyMatch(SelectPanel::isAnyOn);
	}

	@Override
	public JComponent getComponent() {
		return myForm;
	}

	@Override
	public AbstractCmdPanel getCmdPanel() {
		return myCmdPanel;
	}

	@Override
	public void setModel(ViewModel model, int tabIndex) {
		// do nothing
	}

	@Override
	public void setContainer(JPanel panel) {
		// Takes effect only if it is called before the first build, since deferredBuild adds the
		// scroll pane to this panel.
		myContainer = panel;
	}

	@Override
	public List<DataPanel> getDataPanels() {
		// Before the form is built there are no linked panels, so an empty list is returned.
		return myInout != null ? myInout.getLinkItemList() : Collections.emptyList();
	}

    @Override
    public List<SelectPanel> getSelectPanel() {
        return myInout != null ? myInout.getLinkSelectList(): List.of();
    }
}
