package xcnf.core.view.column.field;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.Keylist;
import xcnf.core.swing.ComboBoxFilterDecorator;
import xcnf.core.swing.XJComboBox;

/**
 * Mask field choosing a keylist entry from a combo box that filters by the typed text.
 */
public final class ComboBoxKeylistField<K, V> extends AbstractComboBoxKeylistField<K, V> {

	private final XJComboBox<Keylist.Entry<K, V>> comboBox;

	private final ComboBoxFilterDecorator<Keylist.Entry<K, V>> decorator;

	/**
	 * @param keylist the keylist of the choices
	 * @param nullable whether an empty entry is offered
	 * @param distinctModus whether entries of equal value are offered once
	 * @param highlightModus whether the typed text is highlighted in the list
	 * @param tooltipColumnName column of the keylist's model giving the tool tip of an entry, or null
	 */
	public ComboBoxKeylistField(final Keylist<K, V> keylist, final boolean nullable, final boolean distinctModus,
			final boolean highlightModus, final String tooltipColumnName) {
		// Entries are loaded from the keylist once, when the field is built.
		super(keylist, nullable, distinctModus, tooltipColumnName);
		comboBox = new XJComboBox<>(new DefaultComboBoxModel<>(getKeylistItems()));
		comboBox.setEditable(true);
		decorator = ComboBoxFilterDecorator.decorate(comboBox, Keylist.Entries::toText,
				(entry, filterText) -> entry.matches(filterText), () -> XCNFSettings.getInstance().getWildcardString());
		comboBox.setRenderer(new EntryRenderer(highlightModus));
	}

	@Override
	protected XJComboBox<Keylist.Entry<K, V>> getComboBox() {
		return comboBox;
	}

	@Override
	protected ComboBoxFilterDecorator<Keylist.Entry<K, V>> getDecorator() {
		return decorator;
	}

	/**
	 * The tooltip is taken from the value itself, not from the resolved entry.
	 */
	@Override
	protected void updateComponent(final Object value) {
		final Keylist.Entry<K, V> entry = keyToEntryItem(value);
		comboBox.setSelectedItem(entry);
		comboBox.setToolTipText(getTooltipFor(value));
	}

	/**
	 * Shows the entry text, its tool tip, and, in highlight mode, matching entries in bold.
	 */
	private final class EntryRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		private final boolean highlightModus;

		EntryRenderer(final boolean highlightModus) {
			this.highlightModus = highlightModus;
		}

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {
			// A null entry, or one without text, shows a single space instead of empty text.
			@SuppressWarnings("unchecked")
			final Keylist.Entry<K, V> entry = (Keylist.Entry<K, V>) value;
			final String text = entry == null || entry.toText() == null ? " " : entry.toText();
			final JLabel label = (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			if (entry != null) {
				label.setToolTipText(getTooltipFor(entry.getKey()));
			}
			// Highlighting is a case-insensitive substring match on the editor's typed text. For
			// example, typed "ber" bolds both "Berlin" and "Oberhausen".
			final Object typed = comboBox.getEditor().getItem();
			final boolean highlight = highlightModus && entry != null && typed instanceof String typedText
					&& !typedText.isEmpty() && text.toLowerCase().contains(typedText.toLowerCase());
			// The font is set in both cases because DefaultListCellRenderer reuses one label for
			// every row.
			label.setFont(label.getFont().deriveFont(highlight ? Font.BOLD : Font.PLAIN));
			return label;
		}
	}
}
