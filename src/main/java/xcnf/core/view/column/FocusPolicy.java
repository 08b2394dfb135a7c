package xcnf.core.view.column;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.text.JTextComponent;

import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Tab traversal that moves only between editable components and can trigger an insert when focus
 * wraps backwards.
 */
public final class FocusPolicy extends LayoutFocusTraversalPolicy {

    private static final long serialVersionUID = 1L;
    private boolean isAutoInsert;
    private ViewModel autoInsertModel;

    @Override
    public Component getDefaultComponent(Container aContainer) {
        // No default component, so nothing gets focus automatically when the container is entered.
        return null;
    }

    private static boolean isComponentEditable(Component componentToCheck) {
        // Containers with no editor of their own are judged by their nearest recognised ancestor;
        // a null parent ends the recursion as not editable.
        return componentToCheck != null && componentToCheck.isEnabled() && switch (componentToCheck) {
            case MaskField maskField -> maskField.isEditable();
            case JCheckBox checkBox -> checkBox.isEnabled();
            case JTextComponent textComponent -> textComponent.isEditable();
            case JComboBox<?> comboBox -> comboBox.isEditable();
            default -> isComponentEditable(componentToCheck.getParent());
        };
    }

    @Override
    public Component getComponentAfter(Container cont, Component comp) {
        // stopEditing returns if stopping was fine or not
        // if we get false back. We just return the current component.
        // so no navigation may be performed if an error occures
        // while the content of a mask is checked.
        if (!EditorControl.stopEditingByTab()) {
            // Keeping focus on the current component blocks navigation while its content fails
            // validation.
            return comp;
        }
        // if there is no next component, getComponentAfter() returns null
        // and no component is returned here either
        Component next = super.getComponentAfter(cont, comp);
        if (next == null) {
            return null;
        }
        Component first = next;
        boolean editable = isComponentEditable(next);

        // Stops if the traversal runs out or returns to the first candidate. If no component is
        // editable, that first candidate is returned.
        while (!editable) { // skip components which are not editable
            next = super.getComponentAfter(cont, next);
            if (next == null) { // prevent from loops
                return null;
            }
            if (next == first) { // prevent from loops
                break;
            }

            editable = isComponentEditable(next);
        }
        if (isAutoInsert) {
            // Auto-insert only applies to forward navigation.
            autoInsert(comp, next);
        }
        return next;
    }

    private void autoInsert(Component current, Component next) {
        Point fieldPoint = current.getLocationOnScreen();
        Point nextFieldPoint = next.getLocationOnScreen();
        // Fires only when the next field lies above the current one, or on the same row to its
        // left, meaning the tab order has wrapped.
        if (nextFieldPoint.y < fieldPoint.y || nextFieldPoint.y == fieldPoint.y && nextFieldPoint.x < fieldPoint.x) {
            if (autoInsertModel.canInsert(true)) {
                ViewPanel vp = autoInsertModel.getViewPanel();
                // An insert needs a view panel with a selected row whose required values are
                // complete.
                if (vp == null || ViewPanels.isSelectionEmpty(vp)) {
                    return;
                }
                int row = ViewPanels.selectedModelRowOf(vp);
                if (!ViewModels.isRowComplete(autoInsertModel, row)) {
                    return;
                }
                vp.doInsert();
            }
        }
    }

    @Override
    public Component getComponentBefore(Container cont, Component comp) {
        if (!EditorControl.stopEditingByTab()) {
            return comp;
        }
        // if there is no previous component, getComponentBefore() returns null
        // and no component is returned here either
        Component next = super.getComponentBefore(cont, comp);
        if (next == null) {
            return null;
        }
        Component first = next;

        boolean editable = isComponentEditable(next);

        while (!editable) { // skip components which are not editable
            next = super.getComponentBefore(cont, next);
            if (next == null) { // prevent from loops
                return null;
            }
            if (next == first) { // prevent from loops
                break;
            }
            editable = isComponentEditable(next);
        }

        return next;
    }

    public void setAutoInsertFor(ViewModel viewModel) {
        // Once set, auto-insert stays on for this policy, and the model is replaced on each call.
        this.isAutoInsert = true;
        this.autoInsertModel = viewModel;

    }
}
