package xcnf.core.view.query;

import xcnf.core.view.model.ViewModel;

/**
 * ${xcnf.LINK_CONDITION}: the condition restricting a detail view to its master rows.
 */
final class LinkConditionVariable extends AbstractVariable {

    LinkConditionVariable() {
        super("LINK_CONDITION", Condition.class, null);
    }

    @Override
    Object valueOf(final ViewModel viewModel) {
        final Condition link = viewModel.getLinkSql();
        // An empty link condition becomes "1=1", so the WHERE clause stays valid SQL.
        return Condition.of().equals(link) ? "1=1" : link;
    }
}
