/*
 * Turns a value such as "c, a;b" into keylist texts joined by ", ", sorted by keylist row.
 */
package xcnf.core.view.column.renderer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import xcnf.core.keylist.Keylist;

/**
 * Renders the keys of a value (separated by blanks, commas or semicolons) as their keylist texts in
 * keylist order.
 */
public final class OrderedChoiceRenderer extends XcnfDefaultRenderer {

	private Keylist<?, ?> keylist;

	public OrderedChoiceRenderer() {
		super();
	}

	private OrderedChoiceRenderer(final OrderedChoiceRenderer orig) {
		super(orig);
		// The keylist reference is shared with the clone, not copied.
		this.keylist = orig.keylist;
	}

	@Override
	public OrderedChoiceRenderer makeClone() {
		return new OrderedChoiceRenderer(this);
	}

	public void init(final Keylist<?, ?> keylist) {
		this.keylist = keylist;
	}

	@Override
	protected String valueToText(final Object value) {
		if (value == null || keylist == null) {
			return super.valueToText(value);
		}
		// Splitting " a" yields a leading empty token, which the filter drops. Example: with rows
		// a and b giving "Alpha" and "Beta", "x b a" becomes "Alpha, Beta, x".
		return Arrays.stream(value.toString().split("[\\s,;]+"))
				.filter(token -> !token.isEmpty())
				.sorted(Comparator.comparingInt(token -> {
					// Tokens whose row is -1 sort last; a sorted ordered stream is stable, so such
					// tokens keep their input order.
					final int row = keylist.getRow(token);
					return row == -1 ? Integer.MAX_VALUE : row;
				}))
				.map(token -> Objects.toString(keylist.getValue(token), token))
				.collect(Collectors.joining(", "));
	}
}
