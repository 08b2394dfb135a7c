/*
 * Filter for yes/no columns, driven by a check box next to the toggle button. parseParams sets the
 * initial box state and the starting on/off state; clicking the box calls updateFilter, which also
 * switches the filter on. setModel enables the selector right away when the filter starts on, and
 * doToggle, initValue and reset keep the selector in step with the toggle button and the box.
 */
package xcnf.core.view.panel.filter;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JCheckBox;

import javax.swing.JTable;

import xcnf.core.swing.JTables;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.AbstractSelector;

/**
 * Filter für Ja/Nein-Spalten: zeigt die Zeilen, deren Wert dem Häkchen entspricht.
 * Parameter: [0] "0" = nein, sonst ja, [1] "0" = anfangs aus, sonst an.
 */
public class CheckFilter extends AbstractFilter {

	private static final long serialVersionUID = 1L;

	private final JCheckBox checkBox = new JCheckBox();
	private boolean initialValue = true;

	public CheckFilter(final String label) {
		super(label);
	}

	@Override
	public void parseParams(final List<String> params) {
		if (!params.isEmpty()) {
			// Any value except "0" means checked, e.g. "1" or "ja"; without parameters the box
			// stays checked.
			initialValue = !"0".equals(params.get(0));
		}
		checkBox.setSelected(initialValue);
		// The filter starts on only if a second parameter exists and is not "0".
		initControl(params.size() > 1 && !"0".equals(params.get(1)));
	}

	@Override
	protected void initControl(final boolean enabled) {
		myEnabled = enabled;
		toggleButton.setSelected(enabled);
		add(checkBox, BorderLayout.CENTER);
		checkBox.addActionListener(event -> updateFilter(checkBox.isSelected()));
	}

	@Override
	public void setModel(final JTable table, final FilterModel model, final EditDesc editDesc) {
		super.setModel(table, model, editDesc);
		if (myEnabled) {
			// The selector exists only after super.setModel, so it is enabled afterwards.
			filterModel.enableSelector(selector, checkBox.isSelected());
		}
	}

	@Override
	protected AbstractSelector addSelector() {
		return filterModel.addSelector(columnIndex, 2);
	}

	@Override
	public void initValue(final String initValue) {
		// Any text except "0", null included, checks the box.
		checkBox.setSelected(!"0".equals(initValue));
		// The model is only changed while the filter is on; otherwise the new box state takes
		// effect when it is switched on.
		if (hasFilterStatus()) {
			filterModel.enableSelector(selector, checkBox.isSelected());
		}
	}

	@Override
	protected int doToggle() {
		if (toggleButton.isSelected()) {
			filterModel.enableSelector(selector, checkBox.isSelected());
			// Returns the new model row of the previously selected row, which is then selected
			// again.
			return filterModel.evaluate(selector, JTables.selectedModelRowOf(myJTable));
		}
		filterModel.disableSelector(selector);
		return filterModel.evaluate();
	}

	@Override
	public void reset() {
		checkBox.setSelected(initialValue);
		// The selector is set directly, because setting the button in super.reset does not run
		// toggleAction.
		if (myEnabled) {
			filterModel.enableSelector(selector, initialValue);
		} else {
			filterModel.disableSelector(selector);
		}
		super.reset();
	}
}
