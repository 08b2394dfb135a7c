/*
 * Base for filters whose value is typed into a text field; subclasses convert the text with
 * valueOf and choose the selector. parseParams stores the initial text and calls initControl,
 * which sets the starting on/off state and wires Enter to updateFilter. setModel runs after
 * parsing and enables the selector at once if the filter starts switched on. doToggle and reset
 * keep the model's selector in step with the toggle button.
 */
package xcnf.core.view.panel.filter;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTextField;

import javax.swing.JTable;

import xcnf.core.swing.JTables;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.filter.FilterModel;

/**
 * Filter mit einem Textfeld: Enter im Feld filtert mit dem eingegebenen Wert.
 * Parameter: [0] Anfangswert, [1] "0" = anfangs aus, sonst an.
 */
abstract class AbstractTextFieldFilter extends AbstractFilter {

	private static final long serialVersionUID = 1L;

	protected final JTextField textField = new JTextField(8);
	private String initialText = "";

	AbstractTextFieldFilter(final String label) {
		super(label);
	}

	/**
	 * @return der Selektorwert zum Text
	 */
	protected abstract Object valueOf(String text);

	@Override
	public void parseParams(final List<String> params) {
		if (!params.isEmpty()) {
			initialText = params.get(0);
			textField.setText(initialText);
		}
		// The filter starts on only if a second parameter exists and is not "0". Example: ["abc"]
		// starts off, ["abc","1"] starts on.
		initControl(params.size() > 1 && !"0".equals(params.get(1)));
	}

	@Override
	protected void initControl(final boolean enabled) {
		myEnabled = enabled;
		toggleButton.setSelected(enabled);
		// Each call adds the field and another Enter listener, so parseParams should run only once
		// per filter.
		add(textField, BorderLayout.CENTER);
		textField.addActionListener(event -> updateFilter(valueOf(textField.getText())));
	}

	@Override
	public void setModel(final JTable table, final FilterModel model, final EditDesc editDesc) {
		super.setModel(table, model, editDesc);
		if (myEnabled) {
			// The selector exists only after super.setModel, so enabling it has to come after that
			// call.
			filterModel.enableSelector(selector, valueOf(textField.getText()));
		}
	}

	@Override
	public void initValue(final String initValue) {
		textField.setText(initValue == null ? "" : initValue);
		if (hasFilterStatus()) {
			filterModel.enableSelector(selector, valueOf(textField.getText()));
		}
	}

	@Override
	protected int doToggle() {
		// Switched on: the current text becomes the selector value, and evaluate returns the new
		// model row of the selected row for reselect.
		if (toggleButton.isSelected()) {
			filterModel.enableSelector(selector, valueOf(textField.getText()));
			return filterModel.evaluate(selector, JTables.selectedModelRowOf(myJTable));
		}
		// Switched off: the selector is disabled and the whole model is evaluated again.
		filterModel.disableSelector(selector);
		return filterModel.evaluate();
	}

	@Override
	public void reset() {
		textField.setText(initialText);
		// The model is updated here directly, because setting the button in super.reset does not
		// run toggleAction.
		if (myEnabled) {
			filterModel.enableSelector(selector, valueOf(initialText));
		} else {
			filterModel.disableSelector(selector);
		}
		super.reset();
	}
}
