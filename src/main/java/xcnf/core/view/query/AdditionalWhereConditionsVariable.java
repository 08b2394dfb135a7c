/*
 * Supplies the user's selected conditions for the placeholder. When there are none, it falls back
 * to "1=1", so SQL such as "WHERE x AND ..." stays valid.
 */
package xcnf.core.view.query;

import xcnf.core.view.model.ViewModel;

/**
 * ${xcnf.ADDITIONAL_WHERE_CONDITIONS}: the conditions the user selected.
 */
final class AdditionalWhereConditionsVariable extends AbstractVariable {

    AdditionalWhereConditionsVariable() {
        super("ADDITIONAL_WHERE_CONDITIONS", Condition.class, null);
    }

    @Override
    Object valueOf(final ViewModel viewModel) {
        final Condition where = viewModel.buildWhereUsr(null, false);
        return where == null || Condition.of().equals(where) ? "1=1" : where;
    }
}
