package xcnf.core.view.panel;

import xcnf.core.view.model.ViewModel;

/**
 * Konfigurationssicht für die Sortierung einer View: die Spalten mit Sortierposition und -richtung.
 */
class CnfViewSort extends CnfView {

	CnfViewSort(final ViewModel srcModel, final ViewModel sortModel, final TabFilter tabFilter, final String viewName) {
		// CnfView takes the view name first; the remaining arguments keep their order.
		super(viewName, srcModel, sortModel, tabFilter, false);
	}
}
