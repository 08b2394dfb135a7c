package xcnf.core.view.select;

import java.util.ArrayList;
import java.util.List;

import javax.swing.border.EmptyBorder;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.GridbagPane;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.model.ViewModel;

/**
 * Select pane with one select item for each column of the view model that the pane shows.
 */
public abstract class ViewModelBasedSelectPane extends AbstractSelectPane {

    private static final long serialVersionUID = 1L;

    protected ViewModelBasedSelectPane(ViewModel viewModel, int displayColumns) {
        super(viewModel, displayColumns);
    }

    /** Whether the column gets an item in this pane. */
    protected abstract boolean isMaskColumn(AbstractColumnDesc columnDesc);

    /** Lays out the columns that isMaskColumn accepts, in column order. */
    @Override
    protected void deferredBuild() {
        List<MaskItem> items = new ArrayList<>();
        for (int columnIndex = 0; columnIndex < getViewModel().getColumnCount(); columnIndex++) {
            AbstractColumnDesc columnDesc = getViewModel().getColumnDesc(columnIndex);
            if (isMaskColumn(columnDesc)) {
                MaskItem maskItem = new SelectMaskItem(columnDesc.createSelectField(), false, true, getSelectModel(), columnIndex);
                maskItem.setSelectDialogPanel(getDialogPanel());
                items.add(maskItem);
            }
        }
        maskItems = items.toArray(new MaskItem[0]);
        GridbagPane itemPane = new GridbagPane();
        itemPane.setColumns(Math.max(1, Math.min(getDisplayColumns(), maskItems.length)));
        for (MaskItem maskItem : maskItems) {
            itemPane.addItem(maskItem.getLabel(), maskItem.getField(), maskItem.getLines());
        }
        itemPane.conclude();
        itemPane.setBorder(new EmptyBorder(XCNFSettings.getInstance().getDataBorder()));
        add(makeScrollPane(itemPane));
        toBeBuild = false;
    }
}
