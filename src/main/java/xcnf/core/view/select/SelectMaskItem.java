package xcnf.core.view.select;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.table.DataModel;

/**
 * Mask item of a select mask: the toggle switches the criterion on, a "!" button negates it and,
 * when the field offers modifiers, a button chooses the modifier.
 */
public final class SelectMaskItem extends ToggleMaskItem {

    private final JPanel labelPanel = new JPanel(new BorderLayout());
    /** Holds the field's component, which a field like SelectKlDouble changes with the modifier. */
    private final JPanel fieldPanel = new JPanel(new BorderLayout());

    public SelectMaskItem(MaskField maskField, boolean alwaysEditable, boolean selectMode, DataModel model,
            int columnIndex) {
        super(maskField, alwaysEditable, model, columnIndex, false, selectMode);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        negationButton = new JToggleButton("!");
        negationButton.setMargin(BUTTON_INSETS);
        negationButton.setPreferredSize(BUTTON_DIMENSION);
        negationButton.setToolTipText("not");
        negationButton.setSelected(maskField.isXNegated());
        negationButton.addActionListener(event -> changeMode());
        buttons.add(negationButton);
        Modifier[] modifiers = maskField.getSelectModifiers();
        if (modifiers.length > 0) {
            modifierButton = new ModifierButton(modifiers);
            modifierButton.setPreferredSize(BUTTON_DIMENSION);
            if (maskField.getXModifier() != null) {
                modifierButton.setModifier(maskField.getXModifier());
            }
            modifierButton.addActionListener(event -> {
                getMaskField().setModifier(modifierButton.getModifier());
                changeMode();
            });
            buttons.add(modifierButton);
        }
        labelPanel.add(toggleButton, BorderLayout.CENTER);
        labelPanel.add(buttons, BorderLayout.EAST);
        showField();
    }

    private void showField() {
        JComponent component = getMaskField().getComponent();
        if (fieldPanel.getComponentCount() == 0 || fieldPanel.getComponent(0) != component) {
            fieldPanel.removeAll();
            fieldPanel.add(component, BorderLayout.CENTER);
            fieldPanel.revalidate();
            fieldPanel.repaint();
        }
    }

    @Override
    public JComponent getField() {
        return fieldPanel;
    }

    private void changeMode() {
        getMaskField().setMode(toggleButton.isSelected(), negationButton.isSelected(), getModifier());
        showField();
        EditorControl.notifyListeners(false);
    }

    @Override
    public JComponent getLabel() {
        return labelPanel;
    }

    @Override
    protected void switchField(Modifier modifier) {
        modifierButton.setModifier(modifier);
        getMaskField().setModifier(modifierButton.getModifier());
        showField();
    }

    public void setEditable(boolean editable) {
        toggleButton.setEnabled(editable);
        negationButton.setEnabled(editable);
        if (modifierButton != null) {
            modifierButton.setEnabled(editable);
        }
        getMaskField().getComponent().setEnabled(editable);
    }
}
