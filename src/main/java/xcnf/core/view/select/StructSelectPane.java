/*
 * Builds a selection pane from a fixed array of field configs, laid out as a grid and bound to a
 * StructSelectModel that wraps the pane's select model. The build is deferred. deferredBuild looks
 * up the selector named by paneName, creates the model at a column offset past the view's column
 * descriptors, and adds one toggle mask item for each config that names an attribute. load and
 * save run that build first while toBeBuild is still set. load restores the selector value and
 * then pushes the value and mode rows of the model into each mask item.
 */
package xcnf.core.view.select;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.CustomToggleMaskItem;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;

public class StructSelectPane extends AbstractSelectPane {
	private static final long serialVersionUID = 1L;
	private final String paneName;
	private final StructSelectModel.FieldConfig[] configs;
	private Selector mySelector;
	protected StructSelectModel structSelectModel;

	public StructSelectPane(final ViewModel viewModel, final int displayColumns, final String paneName,
			final StructSelectModel.FieldConfig[] configs) {
		super(viewModel, displayColumns);
		this.paneName = paneName;
		// The array is cloned, so later writes into the caller's array do not reach this pane.
		this.configs = configs.clone();
		// Sized to the configs before the build, so the loops in load and setEditable find only
		// null entries and skip them.
		maskItems = new MaskItem[configs.length];
	}

	/**
	 * Zero display columns, no pane name and no configs, so deferredBuild returns right after the
	 * selector lookup.
	 */
	StructSelectPane(final ViewModel viewModel) {
		this(viewModel, 0, null, new StructSelectModel.FieldConfig[0]);
	}

	@Override
	protected void deferredBuild() {
		final SelectorDesc[] selectorDescs = getViewModel().getAllSelectorDescs();
		final int selectorIndex = EditDesc.getIndexByName(selectorDescs, paneName);
		// The error is reported, but the method goes on to fetch the selector with this index.
		if (selectorIndex == -1) {
			Global.err(getViewModel().getViewContext(), "can't find selector " + paneName);
		}
		mySelector = getViewModel().getSelectorDesc(selectorIndex);
		// With no configs, the method returns before toBeBuild is cleared, so every later load or
		// save repeats the selector lookup.
		if (configs.length == 0) {
			return;
		}
		final AbstractColumnDesc[] columnDescs = getViewModel().getAllColumnDescs();
		// Selector columns are numbered after all column descriptors. With 5 column descs and
		// selector index 2, the model uses column 7.
		structSelectModel = new StructSelectModel(getSelectModel(), columnDescs.length + selectorIndex);
		structSelectModel.setEditors(configs);
		int displayColumns = getDisplayColumns();
		final int count = configs.length;
		maskItems = new MaskItem[count];
		// The grid never gets more columns than there are items: 4 display columns with 3 configs
		// gives 3.
		if (displayColumns > count) {
			displayColumns = count;
		}
		final GridbagPane itemPane = new GridbagPane();
		itemPane.setColumns(displayColumns);
		for (int i = 0; i < count; i++) {
			final StructSelectModel.FieldConfig config = configs[i];
			if (config.attribute() == null) {
				// A config without an attribute becomes an empty label and field pair spanning one
				// line, and its maskItems slot stays null.
				itemPane.addItem(new JPanel(), new JPanel(), 1);
			} else {
				final int index = structSelectModel.findColumn(config.attribute());
				if (index == -1) {
					Global.err(structSelectModel.getViewContext(), "can't find column " + config.attribute());
				}
				final MaskField maskField = structSelectModel.getEditDesc(index).createDataField();
				maskField.setMultipleEdit(true);
				maskField.setSelectMode(true);
				// Each item remembers its model column index, which load reads back through
				// getColumn.
				maskItems[i] = new CustomToggleMaskItem(maskField, config.critName(), structSelectModel, index, true);
				maskItems[i].setSelectDialogPanel(getDialogPanel());
				maskItems[i].setEditColor(XCNFSettings.getInstance().getEnabledColor());
				itemPane.addItem(maskItems[i].getLabel(), maskItems[i].getField(), maskItems[i].getLines());
			}
		}
		itemPane.conclude();
		itemPane.setBorder(new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));
		final JScrollPane scrollPane = makeScrollPane(itemPane);
		add(scrollPane, BorderLayout.CENTER);
		// Only reached when there are configs.
		toBeBuild = false;
	}

	@Override
	public boolean load(final CriteriaSaveModel csm) {
		if (toBeBuild) {
			deferredBuild();
		}
		final boolean res = mySelector.loadSelectValue(csm);
		for (final MaskItem element : maskItems) {
			if (element != null) {
				element.loadValue(0);
				final int index = element.getColumn();
				// Rows 1, 2 and 3 of the model hold the enabled flag, the negated flag and the
				// modifier for the item's column, and row 0 holds the value loaded just above.
				final Boolean enabled = (Boolean) structSelectModel.getValueAt(1, index);
				final Boolean negated = (Boolean) structSelectModel.getValueAt(2, index);
				final Modifier modifier = (Modifier) structSelectModel.getValueAt(3, index);
				element.setMode(enabled, negated, modifier);
			}
		}
		return res;
	}

	@Override
	public void save(final CriteriaSaveModel csm, final String viewName, final long context) {
		if (toBeBuild) {
			deferredBuild();
		}
		// Only the selector value is stored here, and viewName is not used.
		mySelector.storeSelectValue(csm, context);
	}

	@Override
	public void setEditable(final boolean editable) {
		super.setEditable(editable);
		for (final MaskItem element : maskItems) {
			if (element != null) {
				// Each item is matched to its own subtype so that the subtype's setEditable is the
				// one called.
				if (element instanceof CustomToggleMaskItem toggleMaskItem) {
					toggleMaskItem.setEditable(editable);
				} else if (element instanceof SelectMaskItem selectMaskItem) {
					selectMaskItem.setEditable(editable);
				}
			}
		}
	}
}
