package xcnf.core.view.form.builder;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import xcnf.core.keylist.Keylist;
import xcnf.core.view.model.ViewModel;

/**
 * Choice field whose buttons are spread over the mask: each key element adds the button of one key
 * in a cell of its own, while the net source keeps the value of the column.
 */
class NetSource extends ChoiceField {

	private String valueCss;
	private String fieldCss;
	private final int size;

	NetSource(String valueCss, String fieldCss, int size) {
		this.valueCss = valueCss;
		this.fieldCss = fieldCss;
		this.size = size;
		// One column, all sizes -2, no mask, and the css values given here.
		setOptions(ChoiceFieldOptions.makeOptions(1, -2, -2, -2, null, null, null, null, 0, 0, 1,
				valueCss, fieldCss, null));
	}

	/** The buttons are made by addKey, one per key element, so only the keylist is kept here. */
	@Override
	protected void buildChoice(Keylist<? extends Number, String> keylist) {
		// A null keylist makes the column boolean: toKey and getSymbol then work with true and
		// false.
		this.keylist = keylist;
	}

	/** Makes the button of the key written in the layout (its text form). */
	ClickPanel addKey(String key) {
		// Check boxes when several keys may be chosen, radio buttons otherwise.
		JToggleButton toggleButton = multiple ? new JCheckBox() : new JRadioButton();
		toggleButton.setBorder(null);
		ClickPanel clickPanel = new ClickPanel(toggleButton, null);
		clickPanel.setKey(toKey(key));
		clickPanel.addActionListener(this);
		// The array grows by one per key element, keeping the order in which they are added.
		ClickPanel[] panels = new ClickPanel[clickPanels.length + 1];
		System.arraycopy(clickPanels, 0, panels, 0, clickPanels.length);
		panels[clickPanels.length] = clickPanel;
		clickPanels = panels;
		return clickPanel;
	}

	private Object toKey(String key) {
		if (keylist == null) {
			// "true" in any case gives TRUE; any other text gives FALSE.
			return Boolean.valueOf(key);
		}
		ViewModel model = keylist.getBaseModel();
		for (int row = 0; row < model.getRowCount(); row++) {
			Object value = model.getValueAt(row, keylist.getKeyIndex());
			// Matched by text, so the key keeps the model's type, e.g. an Integer 3 for "3".
			if (value != null && value.toString().equals(key)) {
				return value;
			}
		}
		// A key not found in the keylist stays the String as written.
		return key;
	}

	/** The text of the key of the button. */
	String getSymbol(ClickPanel clickPanel) {
		Object key = clickPanel.getKey();
		if (keylist == null) {
			// FALSE and null both show "nein".
			return Boolean.TRUE.equals(key) ? "ja" : "nein"; // NON-NLS
		}
		return keylist.getValue(key);
	}

	String getColumnName() {
		return dataModel.getColumnName(column);
	}

	int getSize() {
		return size;
	}

	String getValueCss() {
		return valueCss;
	}

	void setValueCss(String valueCss) {
		this.valueCss = valueCss;
		// The options are updated too, so both copies stay equal.
		getOptions().setValueCss(valueCss);
	}

	String getFieldCss() {
		return fieldCss;
	}

	void setFieldCss(String fieldCss) {
		this.fieldCss = fieldCss;
		getOptions().setFieldCss(fieldCss);
	}
}
