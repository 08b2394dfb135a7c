package xcnf.core.view.panel;

/**
 * ViewPanel, das Historisierungsparameter liefert.
 */
public interface HistoryViewPanel {

	/**
	 * @return die Historisierungsparameter oder null
	 */
	String getHistoryParams();
}
