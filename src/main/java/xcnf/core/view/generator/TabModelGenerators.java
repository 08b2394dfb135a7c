/*
 * Builds the view model for a view's tab panes by querying XCNF_TAB for the given view name and
 * tab filter value, dropping rows whose status has masked bits set and link panes whose detail
 * view the context's access profile cannot view, and ordering the rest by pane position.
 */
package xcnf.core.view.generator;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.form.pane.LinkPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.CnfView;
import xcnf.core.view.query.PreparedTerm;

public final class TabModelGenerators {
    private TabModelGenerators() {
    }

    public static ViewModel createCnfTabModel(ViewContext ctx,
                                               String viewName,
                                               CnfView.TabFilter tabFilter,
                                               boolean selectMode,
                                               int selectMask,
                                               int maskMask) {
        ViewModelGenerator<?> generator = ViewModelGenerator.generator(ctx).viewName("XCNF_TAB");
        generator.andWhere(PreparedTerm.equalTo("VIEW_NAME", viewName));
        generator.andWhere(PreparedTerm.equalTo("FILTER_VALUE", tabFilter.getFilterValue()));
        // A row passes only if none of the chosen mask's bits are set in its status, with a null
        // status counted as 0; selectMode picks selectMask, otherwise maskMask. For example, mask
        // 4 and status 6 give bitand 4, so that row is dropped.
        String sel = selectMode
                ? "bitand(cast(coalesce(status,0) as INTEGER)," + selectMask + ")=0"
                : "bitand(cast(coalesce(status,0) as INTEGER)," + maskMask + ")=0";
        generator.andWhere(sel);
        // hide link panes whose detail view is not viewable for the access profile
        String whereTerm = "1=coalesce((select coalesce(cast(c.viewable as INTEGER),0)" +
                "from xcnf_view_cap_v c " +
                "join xcnf_link l on c.view_name=l.detail_view where l.master_view=t.view_name and " +
                "c.profile_nr=" + ViewContexts.getAccessProfileFor(ctx) + " and t.pane_type='" + LinkPane.class.getName()
                + "' and t.PANE_SPEC like l.LINK_NAME),1)";
        // For non-link panes, or link panes with no matching link row, the subquery yields no row
        // and the outer coalesce turns that into 1, so the pane stays. A matching row keeps the
        // pane only when its viewable value casts to 1.
        generator.andWhere(whereTerm);
        generator.addOrderBy("PANE_POSITION");
        return generator.generateViewModel();
    }

}
