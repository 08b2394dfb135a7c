package xcnf.core.view.column.field;

import java.util.Objects;

import javax.swing.DefaultComboBoxModel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.Keylist;
import xcnf.core.swing.CheckedComboBoxFilterDecorator;
import xcnf.core.swing.ComboBoxFilterDecorator;
import xcnf.core.swing.XJCheckedComboBox;

/**
 * Mask field choosing several keylist entries from a combo box of check boxes; its value is the
 * collection of the chosen keys.
 */
public final class CheckedComboBoxKeylistField<K, V> extends AbstractComboBoxKeylistField<K, V> {

	private final XJCheckedComboBox<Keylist.Entry<K, V>> comboBox;

	private final ComboBoxFilterDecorator<Keylist.Entry<K, V>> decorator;

	/**
	 * @param keylist the keylist of the choices
	 * @param nullable whether an empty entry is offered
	 * @param highlightModus whether the typed text is highlighted in the list (not used by check boxes)
	 * @param tooltipColumnName column of the keylist's model giving the tool tip of an entry, or null
	 * @param itemDelimiter separator of the chosen values in the text, or null for the default
	 */
	public CheckedComboBoxKeylistField(final Keylist<K, V> keylist, final boolean nullable, final boolean highlightModus,
			final String tooltipColumnName, final String itemDelimiter) {
		// Distinct mode is always off for check boxes, and highlightModus is not passed on.
		super(keylist, nullable, false, tooltipColumnName);
		comboBox = new XJCheckedComboBox<>(new DefaultComboBoxModel<>(getKeylistItems()));
		if (itemDelimiter != null) {
			comboBox.setItemDelimiter(itemDelimiter);
		}
		comboBox.setEditable(true);
		// Every entry is given the whole checked-item string as its text, whichever entry is asked
		// for.
		decorator = CheckedComboBoxFilterDecorator.decorate(comboBox, entry -> comboBox.getCheckedItemString(),
				(entry, filterText) -> entry.matches(filterText), () -> XCNFSettings.getInstance().getWildcardString());
	}

	@Override
	protected XJCheckedComboBox<Keylist.Entry<K, V>> getComboBox() {
		return comboBox;
	}

	@Override
	protected ComboBoxFilterDecorator<Keylist.Entry<K, V>> getDecorator() {
		return decorator;
	}

	/**
	 * Keys that map to no entry are dropped. Any value that is not an Iterable, including null,
	 * clears all checks. The tooltip shows the value's text, or none for null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void updateComponent(final Object value) {
		if (value instanceof Iterable<?> keys) {
			final java.util.List<Keylist.Entry<K, V>> entries = new java.util.ArrayList<>();
			for (final Object key : keys) {
				final Keylist.Entry<K, V> entry = keyToEntryItem(key);
				if (entry != null) {
					entries.add(entry);
				}
			}
			comboBox.setSelectedItems(entries.toArray(Keylist.Entry[]::new));
		} else {
			comboBox.setSelectedItems(new Keylist.Entry[0]);
		}
		comboBox.setToolTipText(Objects.toString(value, null));
	}
}
