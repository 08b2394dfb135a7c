package xcnf.core.view.column.editor;

import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import xcnf.core.Global;
import xcnf.core.view.column.field.EditField;

/**
 * Editor choosing keys of a keylist in a {@link ChoiceDialog}. Parameters:
 * {@code keylistName [sortColumn [validColumn [leafColumn [infoColumn [infoWidth [choiceModelType]]]]]]}
 * ({@code -} for none).
 */
public abstract class ChoiceEditor extends AbstractBasicTextEditorFactory<EditField> {

	private static final long serialVersionUID = 1L;

	private static final int DIALOG_WIDTH = 300;

	private String keylistName;
	private String sortColumn;
	private String validColumn;
	private String leafColumn;
	private String infoColumn;
	private int infoWidth;
	private String choiceModelType;

	private String editorParams;

	@Override
	public void parseParams(final String params) {
		editorParams = params;
		// Tokens are split on whitespace. The keylist name is required: empty params throw
		// NoSuchElementException, and null params throw NullPointerException.
		final StringTokenizer tokenizer = new StringTokenizer(params);
		keylistName = tokenizer.nextToken();
		sortColumn = nextOrNull(tokenizer);
		validColumn = nextOrNull(tokenizer);
		leafColumn = nextOrNull(tokenizer);
		infoColumn = nextOrNull(tokenizer);
		final String width = nextOrNull(tokenizer);
		// A missing width or "-" gives 0. A non-numeric width throws NumberFormatException.
		infoWidth = width == null ? 0 : Integer.parseInt(width);
		choiceModelType = nextOrNull(tokenizer);
	}

	private static String nextOrNull(final StringTokenizer tokenizer) {
		if (!tokenizer.hasMoreTokens()) {
			return null;
		}
		final String token = tokenizer.nextToken();
		// "-" skips a parameter so that later ones can still be given. For example, "keys - -
		// leaf" sets only the keylist and the leaf column.
		return "-".equals(token) ? null : token;
	}

	public final String getKeylistName() {
		return keylistName;
	}

	/**
	 * @return whether the value is ordered (blank separated keys)
	 */
	protected boolean isOrdered() {
		return false;
	}

	/**
	 * @return whether the value is the set of the chosen keys (instead of their bit sum)
	 */
	protected boolean isKeyBased() {
		return false;
	}

	@Override
	public boolean editOnClick(final boolean selectMode) {
		return true;
	}

	@Override
	public boolean supportEditNext() {
		return false;
	}

	@Override
	protected String getTextToEdit() {
		return myModel.getEditDesc(myColumn).getRenderedValue(myModel, myRow, myValue);
	}

	@Override
	protected Object getNewValue() {
		return myValue;
	}

	@Override
	protected void setNewValue(final Object value) {
		// the value is chosen in the dialog, not typed
	}

	@Override
	protected void updateValue() {
		// Only the listeners are removed. The value comes from the dialog in startCellEditing.
		removeListeners();
	}

	@Override
	public void startCellEditing() {
		final ChoiceDialog dialog = new ChoiceDialog(getViewContext(), Global.getMainFrame(), textField, DIALOG_WIDTH,
				isOrdered(), false);
		dialog.setParams(editorParams);
		dialog.setKeyBased(isKeyBased());
		// Without an info column no array is passed: the dialog would look up a column named null.
		dialog.init(keylistName, sortColumn, validColumn, leafColumn, infoColumn == null ? null : new String[] {infoColumn},
				new int[] {infoWidth}, choiceModelType);
		dialog.setValue(myValue);
		// The finally keeps push and pop paired even if the modal dialog throws.
		EditorControl.push();
		try {
			dialog.setVisible(true);
		} finally {
			EditorControl.pop();
		}
		// On cancel, myValue keeps the value the editor started with.
		if (dialog.isCancelled()) {
			cancelCellEditing();
			return;
		}
		myValue = dialog.getValue();
		// Stopping is deferred to the event queue, so it runs after startCellEditing has returned.
		SwingUtilities.invokeLater(this::stopCellEditing);
	}
}
