package xcnf.core.swing.dialog;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import xcnf.core.awt.LabeledPairLayout;

/**
 * Asks for several values at once, one text field per label.
 */
public final class InputDialog {

	/** Value types: 1 text, 2 integer, 3 long; any other type keeps the entered text. */
	private static final int TYPE_STRING = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_LONG = 3;

	private InputDialog() {
	}

	/**
	 * Shows a field for each label, filled with the given value, and returns the entered values
	 * converted to their types (an empty field gives null). A number that does not parse is
	 * reported and asked for again. Returns an empty array when the user cancels.
	 */
	public static Object[] open(Frame parent, String title, Object[] labels, int[] types, Object[] values) {
		JPanel panel = new JPanel(new LabeledPairLayout());
		// labels, types and values are read by the same index and must be at least as long as
		// labels.
		JTextField[] fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++) {
			fields[i] = new JTextField(values[i] == null ? "" : values[i].toString(), 20);
			panel.add(new JLabel(String.valueOf(labels[i])), LabeledPairLayout.LABEL);
			panel.add(fields[i], LabeledPairLayout.FIELD);
		}
		// The same panel is shown again, so the entered text survives a number that fails to
		// parse.
		while (true) {
			int choice = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (choice != JOptionPane.OK_OPTION) {
				// Both Cancel and closing the dialog end here.
				return new Object[0];
			}
			Object[] result = new Object[labels.length];
			// Declared outside the loop so the catch can name the field that failed.
			int i = 0;
			try {
				for (; i < labels.length; i++) {
					// Trimmed, so " 42 " parses; a blank field gives null.
					result[i] = convert(fields[i].getText().trim(), types[i]);
				}
				return result;
			} catch (NumberFormatException notANumber) {
				JOptionPane.showMessageDialog(parent, labels[i] + ": \"" + fields[i].getText() + "\" ist keine ganze Zahl.",
						title, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private static Object convert(String text, int type) {
		if (text.isEmpty()) {
			return null;
		}
		return switch (type) {
			case TYPE_INTEGER -> Integer.valueOf(text);
			case TYPE_LONG -> Long.valueOf(text);
			default -> text;
		};
	}
}
