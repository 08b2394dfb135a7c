package xcnf.core.view.select;

import java.util.List;

import com.google.common.base.Splitter;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * Select pane for the columns named in a blank separated list.
 */
final class ListSelectPane extends ViewModelBasedSelectPane {

    private static final long serialVersionUID = 1L;

    private final List<String> columnNames;

    ListSelectPane(ViewModel viewModel, String columns) {
        super(viewModel, 1);
        columnNames = Splitter.onPattern("\\s+").omitEmptyStrings().splitToList(columns);
    }

    @Override
    protected boolean isMaskColumn(AbstractColumnDesc columnDesc) {
        return columnNames.stream().anyMatch(columnDesc.getColumnName()::equalsIgnoreCase);
    }
}
