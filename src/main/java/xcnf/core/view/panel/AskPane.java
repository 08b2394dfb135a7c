/*
 * Shows a label and a text field for each asked column index and copies values between those
 * fields and a row of the view model. build must run before fill or store, because it creates the
 * fields they use. fill formats the cell values into the fields; store parses the texts back
 * through each column's description and sets them in the row.
 */
package xcnf.core.view.panel;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;

/**
 * Eingabemaske für die Spalten, deren Werte beim Kopieren einer Zeile erfragt werden.
 */
public class AskPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ViewModel myViewModel;
	private final int[] myAskIndex;
	private final JTextField[] myFields;

	public AskPane(final ViewModel viewModel, final int[] askIndex) {
		myViewModel = viewModel;
		// Cloned, so later changes to the caller's array do not change which columns are asked.
		myAskIndex = askIndex.clone();
		myFields = new JTextField[askIndex.length];
	}

	public void build() {
		removeAll();
		// One grid row per asked column, label on the left and field on the right.
		setLayout(new GridLayout(myAskIndex.length, 2, 8, 4));
		for (int i = 0; i < myAskIndex.length; i++) {
			add(new JLabel(myViewModel.getColumnDesc(myAskIndex[i]).columnLabel));
			myFields[i] = new JTextField(20);
			add(myFields[i]);
		}
	}

	/**
	 * Zeigt die Werte der Zeile in den Feldern.
	 */
	public void fill(final int row) {
		for (int i = 0; i < myAskIndex.length; i++) {
			final AbstractColumnDesc columnDesc = myViewModel.getColumnDesc(myAskIndex[i]);
			final Object value = myViewModel.getValueAt(row, myAskIndex[i]);
			// A null cell shows as empty text rather than being formatted.
			myFields[i].setText(value == null ? "" : columnDesc.formatValue(value));
		}
	}

	/**
	 * Schreibt die eingegebenen Werte in die Zeile.
	 */
	public void store(final int row) {
		for (int i = 0; i < myAskIndex.length; i++) {
			final AbstractColumnDesc columnDesc = myViewModel.getColumnDesc(myAskIndex[i]);
			// loadInitialValue turns the field text back into a cell value before it is set.
			myViewModel.setValueAt(columnDesc.loadInitialValue(myFields[i].getText()), row, myAskIndex[i]);
		}
	}
}
