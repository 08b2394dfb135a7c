package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import xcnf.core.context.ViewContext;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.SelectPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.DataModel;

/**
 * Input and output of building a form from its stored layout: the mode, the models, the panel and
 * layout being filled, the defaults in force and the items made.
 */
public class XmlToTableOptions {

	private Defaults defaults;
	private final DataPanel.Mode tableMode;
	private final ViewPanel viewPanel;
	private final DataModel dataModel;
	private final ViewContext context;
	private JPanel panel;
	private TableLayout tableLayout;
	private boolean mustUse;
	private boolean allNew;
	/**
	 * Starts empty, not null.
	 */
	private boolean[] modified = new boolean[0];
	private SelectDialogPanel dialogPanel;
	/**
	 * The getters return the lists themselves; callers add the items they make through them.
	 */
	private List<MaskItem> maskItemList = new ArrayList<>();
	private List<DataPanel> linkItemList = new ArrayList<>();
	/**
	 * Final: select panels are only ever added.
	 */
	private final List<SelectPanel> linkSelectList = new ArrayList<>();
	/**
	 * Key items refer to the net sources by their index in this list.
	 */
	private NetSourceDesc nsd = new NetSourceDesc();

	/** Without defaults the form starts from a fresh set. */
	public XmlToTableOptions(Defaults defaults, DataPanel.Mode tableMode, ViewPanel viewPanel,
			DataModel dataModel, ViewContext context) {
		// The defaults are never null after construction; setDefaults can still set null.
		this.defaults = defaults != null ? defaults : new Defaults();
		this.tableMode = tableMode;
		this.viewPanel = viewPanel;
		this.dataModel = dataModel;
		this.context = context;
	}

	Defaults getDefaults() {
		return defaults;
	}

	void setDefaults(Defaults defaults) {
		this.defaults = defaults;
	}

	public DataPanel.Mode getTableMode() {
		return tableMode;
	}

	public ViewPanel getViewPanel() {
		return viewPanel;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public ViewContext getContext() {
		return context;
	}

	/** The panel the form is built in; after building, the panel of the outermost table. */
	public JPanel getPanel() {
		return panel;
	}

	public void setPanel(JPanel panel) {
		this.panel = panel;
	}

	public TableLayout getTableLayout() {
		return tableLayout;
	}

	public void setTableLayout(TableLayout tableLayout) {
		this.tableLayout = tableLayout;
	}

	/** Whether the next table is built into the given panel and layout instead of new ones. */
	public boolean isMustUse() {
		return mustUse;
	}

	public void setMustUse(boolean mustUse) {
		this.mustUse = mustUse;
	}

	public boolean isAllNew() {
		return allNew;
	}

	public void setAllNew(boolean allNew) {
		this.allNew = allNew;
	}

	public boolean[] getModified() {
		return modified;
	}

	public void setModified(boolean[] modified) {
		this.modified = modified;
	}

	public SelectDialogPanel getDialogPanel() {
		return dialogPanel;
	}

	public void setDialogPanel(SelectDialogPanel dialogPanel) {
		this.dialogPanel = dialogPanel;
	}

	public List<MaskItem> getMaskItemList() {
		return maskItemList;
	}

	/** A null list keeps the current one. */
	public void setMaskItemList(List<MaskItem> maskItemList) {
		if (maskItemList != null) {
			this.maskItemList = maskItemList;
		}
	}

	public List<DataPanel> getLinkItemList() {
		return linkItemList;
	}

	public void setLinkItemList(List<DataPanel> linkItemList) {
		// Unlike setMaskItemList, a null list is stored as given.
		this.linkItemList = linkItemList;
	}

	public List<SelectPanel> getLinkSelectList() {
		return linkSelectList;
	}

	void addLinkSelectPanel(SelectPanel selectPanel) {
		linkSelectList.add(selectPanel);
	}

	/** The net sources of the form, in the order of their elements. */
	NetSourceDesc getNsd() {
		return nsd;
	}

	void setNsd(NetSourceDesc nsd) {
		this.nsd = nsd;
	}
}
