package xcnf.core.view.query;

import xcnf.core.view.model.ViewModel;

/**
 * ${xcnf.ROW_LIMIT}: the maximum number of rows the view selects, unlimited as -1.
 */
final class RowLimitVariable extends AbstractVariable {

    /**
     * Stateless, so one shared instance serves every view.
     */
    private static final RowLimitVariable INSTANCE = new RowLimitVariable();

    private RowLimitVariable() {
        super("ROW_LIMIT", Integer.class, "-1");
    }

    static RowLimitVariable instance() {
        return INSTANCE;
    }

    @Override
    Object valueOf(final ViewModel viewModel) {
        // Returned as text; a negative select maximum means unlimited.
        return String.valueOf(viewModel.getViewDesc().getSelectMax());
    }
}
