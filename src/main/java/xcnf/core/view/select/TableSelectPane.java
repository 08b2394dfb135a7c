package xcnf.core.view.select;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * The "Tabelle" tab of a select dialog: every visible column of the view.
 */
final class TableSelectPane extends ViewModelBasedSelectPane {

    private static final long serialVersionUID = 1L;

    TableSelectPane(ViewModel viewModel) {
        super(viewModel, 2);
    }

    @Override
    protected boolean isMaskColumn(AbstractColumnDesc columnDesc) {
        return !columnDesc.isHidden();
    }
}
