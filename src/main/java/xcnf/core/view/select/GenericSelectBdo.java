/*
 * Turns the saved selection criteria stored under a number into a where condition for a view. A
 * view model, generated once per view name and cached, has every column and selector switched off
 * and then reloaded from one criteria model. That criteria model is generated lazily on first use
 * and refreshed for each number. The view model then builds the condition, with case sensitivity
 * read from the same criteria rows, and makeEmptyModelFor uses that condition to generate a
 * data-less model of the view.
 */
package xcnf.core.view.select;

import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDateGroup;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.Condition;

public final class GenericSelectBdo {

	private final ViewContext ctx;
	/**
	 * Generated only on the first get and then shared by every call on this instance, so each
	 * refresh in getCriteria replaces the rows the previous call saw.
	 */
	private final Supplier<CriteriaSaveModel> csmSupplier = Suppliers.memoize(() ->
			(CriteriaSaveModel) ViewModelGenerators.generateViewModel(getViewContext(), "XCNF_SELECT_CRITERIA", true));

	/**
	 * Keyed by view name; the cached models are reused, and each getSelectTerm call overwrites
	 * their column and selector states.
	 */
	private final Map<String, ViewModel> modelCache = new HashMap<>();

	public GenericSelectBdo(ViewContext ctx) {
		this.ctx = ctx;
	}
	
	public static ViewModel makeEmptyModelFor(ViewContext ctx, String viewName, Long bdoNr) throws IOException {
        GenericSelectBdo genericSelectBdo = new GenericSelectBdo(ctx);
        Condition selectBdoCondition = genericSelectBdo.getSelectTerm(viewName, bdoNr, null);
        return ViewModelGenerator.generator(ctx) //
        		.viewName(viewName) // 
        		.columnModifier(ColumnDescModifiers.disableAllSelectEnabled()) // 
        		.andWhere(selectBdoCondition) //
        		.noData() //
        		.generateViewModel();
        
	}
	
    public Condition getSelectTerm(String viewName, Long bdoNr, ViewModel optionalModel, String[] colNames) throws IOException {
    	// A passed model is used as is; otherwise the cached model for the view is taken, and it
    	// is generated on the first request.
    	ViewModel model = Objects.requireNonNullElseGet(optionalModel, () -> modelCache.computeIfAbsent(viewName, key -> ViewModelGenerators.generateViewModel(ctx, viewName, true)));
        CriteriaSaveModel csm = getCriteria(bdoNr);
        AbstractColumnDesc[] cds = model.getAllColumnDescs();
        for (int k = 0; k < cds.length; k++) {
            // Reset first so that only criteria found in the criteria model leave a column
            // enabled.
            cds[k].setEnabled(false);
            cds[k].loadSelectValue(csm);
            // A date group column that stays disabled is connected to its group: every such column
            // when colNames is null, otherwise only those whose name at index k matches an entry,
            // ignoring case.
            if (!cds[k].isEnabled() && cds[k] instanceof ColumnDescDateGroup) {
            	ColumnDescDateGroup columnDesc = (ColumnDescDateGroup) cds[k];
                if (colNames != null) {
                	String columnName = model.getColumnDesc(k).getColumnName();
                	
                	if (Stream.of(colNames).anyMatch(columnName::equalsIgnoreCase)) {
                		columnDesc.connectToGroup();
                	}
                } else {
                    columnDesc.connectToGroup();
                }
            }
        }
        for (SelectorDesc selectorDesc : model.getAllSelectorDescs()) {
            selectorDesc.setEnabled(false);
            selectorDesc.loadSelectValue(csm);
        }
        // Runs after getCriteria, so the flag comes from the rows of this number.
        model.setCaseSensitive(isCaseSensitive());
        return model.buildWhereUsr(null, false);
    }

    public Condition getSelectTerm(String viewName, Long bdoNr, ViewModel viewModel) throws IOException {
        return getSelectTerm(viewName, bdoNr, viewModel, null);
    }

    private CriteriaSaveModel getCriteria(Long bdoNr) throws IOException {
    	CriteriaSaveModel csm = csmSupplier.get();
    	csm.refresh(Condition.of("context_nr= " + bdoNr));
    	return csm;
    }

    private boolean isCaseSensitive() {
    	CriteriaSaveModel csm = csmSupplier.get();
        for (int row = 0, rows = csm.getRowCount(); row < rows; row++) {
            String name = ViewModels.getValueAt(csm, row, "CRITERIA_NAME", String.class);
            // The first row named $CASE_DIFF decides: null or exactly "false" gives false, and any
            // other text, even "FALSE", gives true; with no such row the result is false.
            if ("$CASE_DIFF".equals(name)) {
                String value = ViewModels.getValueAt(csm, row, "CRITERIA_VALUE", String.class);
                return value != null && !"false".equals(value);
            }
        }
        return false;
    }

	private ViewContext getViewContext() {
		return ctx;
	}

}
