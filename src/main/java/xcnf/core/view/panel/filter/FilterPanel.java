package xcnf.core.view.panel.filter;

import java.util.List;

import javax.swing.JComponent;

/**
 * Filterbereich eines ViewPanels.
 */
public interface FilterPanel {

	/**
	 * Liest die Filterdefinition.
	 */
	void parseParams(String params);

	/**
	 * Baut die Filter auf.
	 */
	void init();

	/**
	 * @return die anzuzeigende Komponente
	 */
	JComponent getFilterPanelComponent();

	/**
	 * @return die aktuell eingeschalteten Filter
	 */
	List<AbstractFilter> saveStatus();
}
