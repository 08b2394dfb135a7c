package xcnf.core.view.select;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * Select tab laid out in columns for the view columns that belong to the named mask.
 */
final class TemplateSelectPane extends ViewModelBasedSelectPane {

    private static final long serialVersionUID = 1L;

    private final String maskName;

    TemplateSelectPane(ViewModel viewModel, String maskName, int displayColumns) {
        super(viewModel, displayColumns);
        this.maskName = maskName;
    }

    @Override
    protected boolean isMaskColumn(AbstractColumnDesc columnDesc) {
        return maskName != null && maskName.equals(columnDesc.maskPane) && !columnDesc.isHidden();
    }
}
