/*
 * Lays out, in a scrolling grid, the select fields of the view's visible columns that belong to
 * one named mask pane, ordered by each column's mask position.
 */
package xcnf.core.view.select;

import java.awt.BorderLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;

public final class MaskSelectPane extends ViewModelBasedSelectPane {
	private static final long serialVersionUID = 1L;
	
	private final String maskName;

	MaskSelectPane(ViewModel model, String maskName, int displayColumns) {
		super(model, displayColumns);
		this.maskName = maskName;
	}

	@Override
	protected void deferredBuild() {
		int displayColumns = getDisplayColumns();

		// Reset first so that an early return leaves an empty item array and toBeBuild unchanged.
		maskItems = new MaskItem[0];
		if (displayColumns == 0) {
			return;
		}
		Map<Integer, MaskItem> maskColumns = new HashMap<>();
		for (int columnIndex = 0;
				columnIndex < getViewModel().getColumnCount();
				columnIndex++) {
			AbstractColumnDesc columnDesc = getViewModel().getColumnDesc(columnIndex);

			if (isMaskColumn(columnDesc)) {
				MaskItem maskItem = new SelectMaskItem(columnDesc.createSelectField(), false, true, getSelectModel(), columnIndex);
				maskItem.setSelectDialogPanel(getDialogPanel());
				// A later column with the same position replaces the earlier one.
				maskColumns.put(columnDesc.maskPosition, maskItem);
			}
		}

		int maxIndex = maskColumns.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
		if (maxIndex == -1) {
			return;
		}

		// Positions become array indexes: for positions 0 and 3 there are four slots, slots 1 and
		// 2 get empty placeholders, and negative positions are never placed.
		int itemCount = maxIndex + 1;

		maskItems = new MaskItem[itemCount];

		GridbagPane itemPane = new GridbagPane();

		// The grid never gets more columns than there are items.
		itemPane.setColumns(Math.min(displayColumns, itemCount));

		for (int i = 0; i < itemCount; ++i) {
			MaskItem maskItem = maskColumns.getOrDefault(i, new EmptyMaskItem(null));
			itemPane.addItem(maskItem.getLabel(), maskItem.getField(), maskItem.getLines());
			maskItems[i] = maskItem;
		}

		itemPane.conclude();
		itemPane.setBorder(new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));

		JScrollPane scrollPane = makeScrollPane(itemPane);
		add(scrollPane, BorderLayout.CENTER);
		// Marked as built only after the pane has been added.
		toBeBuild = false;
	}

	@Override
	protected boolean isMaskColumn(AbstractColumnDesc columnDesc) {
		return maskName.equals(columnDesc.maskPane) && !columnDesc.isHidden();
	}
}
