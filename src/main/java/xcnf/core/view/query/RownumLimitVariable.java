package xcnf.core.view.query;

import xcnf.core.view.model.ViewModel;

/**
 * ${xcnf.ROWNUM_LIMIT}: the maximum number of rows the view selects, as a condition.
 */
final class RownumLimitVariable extends AbstractVariable {

    RownumLimitVariable() {
        super("ROWNUM_LIMIT", Condition.class, null);
    }

    @Override
    Object valueOf(final ViewModel viewModel) {
        final int selectMax = viewModel.getViewDesc().getSelectMax();
        // Negative means no limit and gives "1=1"; 500 gives "ROWNUM <= 500", and 0 selects no
        // rows.
        return selectMax < 0 ? "1=1" : "ROWNUM <= " + selectMax;
    }
}
