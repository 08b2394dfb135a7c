package xcnf.core.view.select;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

import xcnf.core.view.column.editor.EditorControl;

/**
 * Tab traversal for select and multiple edit masks: focus moves in layout order, but not while
 * the current edit fails to stop.
 */
public final class XFocusPolicy extends LayoutFocusTraversalPolicy {

    private static final long serialVersionUID = 1L;

    @Override
    public Component getComponentAfter(Container container, Component component) {
        return EditorControl.stopEditingByTab() ? super.getComponentAfter(container, component) : component;
    }

    @Override
    public Component getComponentBefore(Container container, Component component) {
        return EditorControl.stopEditingByTab() ? super.getComponentBefore(container, component) : component;
    }
}
