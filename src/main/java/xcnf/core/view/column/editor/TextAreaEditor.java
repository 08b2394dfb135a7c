/*
 * Edits multi-line text in a cell or a mask. parseParams sets the line count and the wrap flag,
 * and newDataField builds an overlayable text area field from them. initEditorComponent reuses
 * that field's inner text component when the mask field is one; otherwise it builds its own area
 * inside a scroll pane. The key listener is attached in initEditorComponent and removed in
 * updateValue and removeListeners. getNewValue strips the text and turns empty text into null.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.field.OverlayableTextAreaField;
import xcnf.core.view.form.pane.MaskField;

/**
 * Editor of a multi-line text. Parameters: {@code [lines [wrap|nowrap]]}. Enter inserts a line break,
 * Ctrl+Enter ends editing, Escape cancels it.
 */
public class TextAreaEditor extends AbstractEditor<MaskField> implements LegacyEditorFactory<MaskField, MaskField> {

	private static final long serialVersionUID = 1L;

	private int lines = 3;

	private boolean wrap = true;

	private JTextComponent textArea;

	private Component editorComponent;

	private final transient KeyAdapter keyListener = new KeyAdapter() {
		@Override
		public void keyPressed(final KeyEvent event) {
			// Only Ctrl+Enter ends editing here; a plain Enter is not consumed, so the text area
			// keeps it as a line break.
			if (event.getKeyCode() == KeyEvent.VK_ENTER && event.isControlDown()) {
				event.consume();
				// Listeners are told only when stopCellEditing accepts the value, and they get
				// enter=false.
				if (stopCellEditing()) {
					EditorControl.notifyListeners(false);
				}
			} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				event.consume();
				cancelCellEditing();
			}
		}
	};

	@Override
	public TextAreaEditor getEditor(final ViewContext ctx, final String params) {
		return Editors.initalizeEditor(ctx, this, params);
	}

	@Override
	public TextAreaEditor getSelectEditor(final ViewContext ctx, final String params) {
		final TextAreaEditor editor = getEditor(ctx, params);
		editor.setSelectMode();
		return editor;
	}

	@Override
	public void parseParams(final String params) {
		final StringTokenizer tokenizer = new StringTokenizer(params);
		if (tokenizer.hasMoreTokens()) {
			// A first token that is not a number throws NumberFormatException. For example, "5
			// nowrap" gives five lines without wrapping, and any second token other than nowrap
			// keeps wrapping on.
			lines = Integer.parseInt(tokenizer.nextToken());
		}
		if (tokenizer.hasMoreTokens()) {
			wrap = !"nowrap".equals(tokenizer.nextToken());
		}
	}

	@Override
	public MaskField newDataField() {
		final OverlayableTextAreaField field = new OverlayableTextAreaField(lines, wrap, false);
		field.init();
		return field;
	}

	@Override
	protected boolean ignoreEnter() {
		return true;
	}

	@Override
	protected void initEditorComponent() {
		if (getMaskField() instanceof OverlayableTextAreaField field) {
			// Using the field's own text component sends the text and the key listener to the
			// visible field rather than to a second area.
			textArea = field.getOverlayable().getActualComponent();
			editorComponent = textArea;
		} else {
			final JTextArea ownArea = new JTextArea(lines, 1);
			ownArea.setLineWrap(wrap);
			ownArea.setWrapStyleWord(wrap);
			ownArea.setBackground(XCNFSettings.getInstance().getEditColor());
			textArea = ownArea;
			editorComponent = new JScrollPane(ownArea);
		}
		// The start text is the column's rendered form of the value, not the raw value.
		textArea.setText(myModel.getEditDesc(myColumn).getRenderedValue(myModel, myRow, myValue));
		textArea.addKeyListener(keyListener);
	}

	@Override
	protected Component getEditorComponent() {
		return editorComponent;
	}

	@Override
	protected Object getNewValue() {
		// For example, " abc \n" gives "abc", and "   " gives null.
		return Strings.emptyToNull(textArea.getText().strip());
	}

	@Override
	protected void setNewValue(final Object newValue) {
		if (newValue instanceof String text) {
			textArea.setText(text);
		}
	}

	@Override
	protected void updateValue() {
		myValue = getNewValue();
		removeListeners();
	}

	@Override
	protected void startCellEditing() {
		textArea.requestFocusInWindow();
	}

	@Override
	protected void removeListeners() {
		// textArea stays null until initEditorComponent has run, so removing listeners before that
		// does nothing.
		if (textArea != null) {
			textArea.removeKeyListener(keyListener);
		}
	}

	@Override
	public boolean supportEditNext() {
		return true;
	}

	@Override
	public void restoreCellEditing() {
		// nothing to restore
	}

	@Override
	public void refresh() {
		// nothing to reload
	}
}
