package xcnf.core.view.panel;

import xcnf.core.view.model.ViewModel;

/**
 * Konfigurationssicht für die Sortierung einer View, die selbst die Steuerung der Sortierung
 * übernimmt, wo das ViewPanel keinen Sortier-Button hat.
 */
class CnfViewSortCtrl extends CnfViewSort {

	CnfViewSortCtrl(final ViewModel srcModel, final ViewModel sortModel, final TabFilter tabFilter, final String viewName) {
		// Passes everything on unchanged; only the type sets it apart from CnfViewSort.
		super(srcModel, sortModel, tabFilter, viewName);
	}
}
