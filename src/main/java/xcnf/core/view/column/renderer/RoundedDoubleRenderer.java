/*
 * Shows Double cells rounded to a fixed number of decimal places, with '.' replaced by ','. Null
 * shows as empty text, and other types show their toString.
 */
package xcnf.core.view.column.renderer;

import java.awt.Component;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Utilities;
import xcnf.core.view.table.DataModel;

public final class RoundedDoubleRenderer extends XcnfDefaultRenderer {

	private static final Logger logger = LoggerFactory.getLogger(RoundedDoubleRenderer.class);

// Instance state
	private int decPlaces;


	public RoundedDoubleRenderer(String params) {
		// The params string must hold at least one token, otherwise nextToken throws
		// NoSuchElementException. With params "amount 3", the second token gives 3 places.
		StringTokenizer tokenizer = new StringTokenizer(params);
		String nachKomma = tokenizer.nextToken();
		if (tokenizer.hasMoreTokens()) {
			nachKomma = tokenizer.nextToken(); // Das erste Token ist der Feldname (== fieldId), das zweite die Anzahl der Nachkommastellen
		}
		try {
			decPlaces = Integer.parseInt(nachKomma);

		} catch (NumberFormatException exc) {
			logger.debug("", exc);
			// A count that cannot be parsed, such as "x", falls back to 2 decimal places.
			decPlaces = 2;
		}
	}

// Semi-Clonable
	protected RoundedDoubleRenderer(RoundedDoubleRenderer original) {
		super(original);
		decPlaces = original.decPlaces;
	}

	@Override
	public CellRenderer makeClone() {
		return new RoundedDoubleRenderer(this);
	}
//endregion

	@Override
	public Component getModelCellRendererComponent(DataModel model, Object value, int row, int column) {
		String text;
		if (value == null) {
			text = "";

		} else if (value instanceof Double doubleValue) {
			text = Utilities.roundDoubleStr(doubleValue, decPlaces).replace('.', ',');

		} else {
			text = value.toString();
		}
		setText(text);
		return getLabel();
	}

}
