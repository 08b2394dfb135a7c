package xcnf.core.view.column.renderer;

import java.util.StringJoiner;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.model.ViewModel;

/**
 * Renders a bit set (sum of keylist keys) as the values of the keylist rows whose key bits are set.
 */
public class MultipleChoiceRenderer extends XcnfDefaultRenderer {

	private static final String DEFAULT_SEPARATOR = ", ";

	private String keylistName;
	private String keyColumn;
	private String valueColumn;
	private String separator = DEFAULT_SEPARATOR;

	public MultipleChoiceRenderer(final ViewContext viewContext) {
		super(viewContext);
	}

	protected MultipleChoiceRenderer(final MultipleChoiceRenderer orig) {
		super(orig);
		this.keylistName = orig.keylistName;
		this.keyColumn = orig.keyColumn;
		this.valueColumn = orig.valueColumn;
		this.separator = orig.separator;
	}

	@Override
	public CellRenderer makeClone() {
		return new MultipleChoiceRenderer(this);
	}

	/**
	 * @param keylistName keylist of the choices
	 * @param keyColumn column of the keylist's model holding the key bits
	 * @param valueColumn column of the keylist's model holding the texts
	 * @param separator separator of the texts, null for ", "
	 */
	public final void init(final String keylistName, final String keyColumn, final String valueColumn, final String separator) {
		this.keylistName = keylistName;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
		this.separator = separator == null ? DEFAULT_SEPARATOR : separator;
	}

	@Override
	protected String valueToText(final Object value) {
		// Without init, or for a non-number, the value shows as plain text.
		if (!(value instanceof Number number) || keylistName == null) {
			return super.valueToText(value);
		}
		// Example: value 5 shows the texts of the rows with keys 1 and 4, and of any other row
		// whose key shares one of those bits.
		final long bits = number.longValue();
		// The keylist is looked up again on every render.
		final ViewModel model = ViewContexts.getKeylist(getViewContext(), keylistName).getBaseModel();
		final int keyIndex = model.findColumn(keyColumn);
		final int valueIndex = model.findColumn(valueColumn);
		final StringJoiner joiner = new StringJoiner(separator);
		// Texts follow keylist row order, not bit order.
		for (int row = 0; row < model.getRowCount(); row++) {
			final Object key = model.getValueAt(row, keyIndex);
			// A key matches if it shares any bit with the value, so key 0 never matches and value
			// 0 gives empty text.
			if (key instanceof Number keyNumber && (bits & keyNumber.longValue()) != 0) {
				// A null text shows as "null".
				joiner.add(String.valueOf(model.getValueAt(row, valueIndex)));
			}
		}
		return joiner.toString();
	}
}
