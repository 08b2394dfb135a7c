package xcnf.core.view.panel;

import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

/**
 * Hilfsfunktionen für Filterpanels.
 */
public final class FilterPanels {

	private FilterPanels() {
	}

	/**
	 * Schaltet alle eingeschalteten Filter des Panels aus und wertet das Modell einmal neu aus.
	 */
	public static void deactivateAnyFilter(final SimpleFilterPanel filterPanel) {
		// Tracks whether any filter was on, so the model is evaluated once and not at all if
		// nothing changed.
		boolean changed = false;
		for (final AbstractFilter filter : filterPanel.getAllFilter()) {
			if (filter.hasFilterStatus()) {
				filter.setFilterStatus(false);
				changed = true;
			}
		}
		// Only a view model that is a FilterModel is evaluated again.
		if (changed && filterPanel.getViewPanel().getViewModel() instanceof FilterModel filterModel) {
			filterModel.evaluate();
		}
	}

	/**
	 * Setzt alle Filter des Panels auf ihren Anfangszustand zurück.
	 */
	public static void resetAnyFilter(final SimpleFilterPanel filterPanel) {
		// Unlike deactivateAnyFilter, this does not evaluate the model again.
		for (final AbstractFilter filter : filterPanel.getAllFilter()) {
			filter.reset();
		}
	}
}
