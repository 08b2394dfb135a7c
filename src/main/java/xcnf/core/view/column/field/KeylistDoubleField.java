/*
 * A KeylistField variant that starts with both click flags cleared and selects all text on a mouse
 * click. When given an editor, it makes its text field editable and enabled and enables the arrow
 * button.
 */
package xcnf.core.view.column.field;

import java.awt.event.MouseEvent;

import xcnf.core.view.column.editor.Editor;

public final class KeylistDoubleField extends KeylistField {
    private static final long serialVersionUID = 1L;

    public KeylistDoubleField() {
        myMouseClicked = false;
        myClicked = false;
    }

	@Override
    public void mouseClicked(final MouseEvent event) {
        getTextField().selectAll();
    }

    @Override
    public void setEditor(final Editor editor) {
        myEditor = editor;
        getTextField().setEditable(true);
        getTextField().setEnabled(true);
        getArrowButton().setEnabled(true);
    }
}
