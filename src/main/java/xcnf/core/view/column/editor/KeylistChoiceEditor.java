package xcnf.core.view.column.editor;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;

/**
 * Editor of a search field choosing several keys of a keylist ("or" search) in a {@link KeylistChoiceModel}; the
 * value is the search string of the chosen keys, e.g. "1 or 5".
 */
public class KeylistChoiceEditor extends ChoiceEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * @param ctx the view context
	 * @param field the component of the edited field
	 * @param ordered not used: the keys are chosen in the keylist's order
	 */
	public KeylistChoiceEditor(final ViewContext ctx, final Component field, final boolean ordered) {
		setViewContext(ctx);
		setSelectMode();
	}

	@Override
	public void startCellEditing() {
		final KeylistChoiceModel model = new KeylistChoiceModel(getViewContext());
		model.setKeylist(ViewContexts.getKeylist(getViewContext(), getKeylistName()));
		model.loadFromString((String) myValue, false);
		// The push and pop bracket the modal dialog, and the finally block pops even if the dialog
		// throws.
		EditorControl.push();
		try {
			if (JOptionPane.showConfirmDialog(textField, new JScrollPane(new JTable(model)), getKeylistName(),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
				cancelCellEditing();
				return;
			}
		} finally {
			EditorControl.pop();
		}
		// Only OK reaches this point. The stop is posted with invokeLater, so it runs on the event
		// thread after startCellEditing has returned.
		myValue = model.storeToString();
		SwingUtilities.invokeLater(this::stopCellEditing);
	}
}
