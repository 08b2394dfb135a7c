package xcnf.core.view.panel;

import java.util.Date;
import java.util.Set;

/**
 * Historisierung (Snapshot) der ausgewählten Zeilen eines {@link ViewPanel}s.
 */
public interface SnapshotHistory {

	/**
	 * @return die Nummer der zuletzt angelegten Historie oder null
	 */
	Long getHistNr();

	void setHistBemerkung(String histBemerkung);

	/**
	 * selected holds row indexes of viewPanel; afterwards getHistNr() returns the number of the
	 * history created.
	 */
	void hist(ViewPanel viewPanel, int[] selected, String params, Date currentDate, Integer benutzerNr,
			Set<String> recordedKeys, boolean commit);
}
