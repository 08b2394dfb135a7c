package xcnf.core.view.panel.filter;

import xcnf.core.view.model.filter.AbstractSelector;

/**
 * Textfilter: zeigt die Zeilen, deren Spaltenwert dem Muster entspricht ("*" und "?" als Platzhalter). Ohne
 * Platzhalter genügt es, dass der Wert den Text enthält, außer der Filter vergleicht exakt.
 */
public class TextFilter extends AbstractTextFieldFilter {

	private static final long serialVersionUID = 1L;

	private final boolean exact;

	public TextFilter(final String label) {
		this(label, false);
	}

	public TextFilter(final String label, final boolean exact) {
		super(label);
		this.exact = exact;
	}

	@Override
	protected Object valueOf(final String text) {
		// Empty text gives a null selector value.
		if (text == null || text.isEmpty()) {
			return null;
		}
		if (exact || text.indexOf('*') >= 0 || text.indexOf('?') >= 0) {
			return text;
		}
		// "abc" becomes "*abc*". "a*c", "a?c" and exact filters pass unchanged.
		return "*" + text + "*";
	}

	@Override
	protected AbstractSelector addSelector() {
		return filterModel.addSelector(columnIndex, 1);
	}
}
