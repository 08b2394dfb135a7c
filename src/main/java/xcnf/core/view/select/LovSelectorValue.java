/*
 * Holds a numeric key and its display symbol, written as the key, a newline and the symbol.
 */
package xcnf.core.view.select;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LovSelectorValue {
	private static final Logger logger = LoggerFactory.getLogger(LovSelectorValue.class);
	
	private Object key;
	private Object symbol = "";

	void setKey(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return key;
	}

	void setSymbol(Object symbol) {
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		if (key == null || symbol == null) {
			return "";
		}
		return key.toString() + '\n' + symbol.toString();
	}

	/**
	 * Splits at the first newline, so "42\nOpen" sets key 42 and symbol "Open". Without a newline,
	 * or with a non-numeric key, both fields are reset and false is returned.
	 */
	boolean parseString(String value) {
		if (value != null) {
			int pos = value.indexOf('\n');
			if (pos != -1) {
				try {
					key = Long.valueOf(value.substring(0, pos));
					symbol = value.substring(pos + 1);
					return true;
				} catch (NumberFormatException exc) {
					logger.debug("", exc);
				}
			}
		}
		key = null;
		symbol = "";
		return false;
	}

}
