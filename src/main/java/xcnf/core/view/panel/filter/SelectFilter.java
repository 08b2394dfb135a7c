package xcnf.core.view.panel.filter;

import xcnf.core.view.model.filter.AbstractSelector;

/**
 * Filter auf ein Suchkriterium (Spalte oder Selektorbeschreibung des Modells) mit eingegebenem Muster.
 */
final class SelectFilter extends TextFilter {

	private static final long serialVersionUID = 1L;

	SelectFilter(final String label) {
		super(label);
	}

	@Override
	protected AbstractSelector addSelector() {
		// The column index comes from the EditDesc. Pattern handling is inherited from TextFilter.
		return filterModel.addSelector(columnIndex, 1);
	}
}
