/*
 * Swing mask item that pairs a mask field with a toggle button turning its criterion on or off;
 * negation and modifier buttons are taken into account when non-null. The constructor decides
 * read-only state, wires the button's action listener and a mouse handler on the field, then loads
 * row 0 and the field's initial mode. Button state and field mode are kept in step through
 * setMode, which reloadMode, loadCriteria and isOn all route through. The flags pressed, skip and
 * toggleEnabled are shared between the listeners, the mouse handler and setToggleEnabled.
 */
package xcnf.core.view.column;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.XJToggleTipButton;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.field.EditBox;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.ModifierButton;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

public class ToggleMaskItem extends AbstractMaskItem<MaskField, JComponent> {

	protected static final Dimension BUTTON_DIMENSION = new Dimension(20, 20);
	protected static final Insets BUTTON_INSETS = new Insets(1, 1, 1, 1);

	/**
	 * Labelled with the selector's mask label, trimmed, or with the column label when that is
	 * blank; e.g. a mask label of "  " shows the column label.
	 */
	protected XJToggleTipButton toggleButton = new XJToggleTipButton();
	protected JToggleButton negationButton;
	protected ModifierButton modifierButton;

	/**
	 * Once cleared by setToggleEnabled(false) it stays false, so the button is disabled again
	 * after any later action or switch-off.
	 */
	private boolean toggleEnabled = true;
	private boolean alwaysEditable;
	private boolean pressed;
	private boolean skip;
	protected boolean readOnly;

	public ToggleMaskItem(MaskField maskField, boolean alwaysEditable, DataModel model, int columnIndex) {
		this(maskField, alwaysEditable, model, columnIndex, false, false);
	}

	public ToggleMaskItem(MaskField maskField, boolean alwaysEditable, DataModel model, int columnIndex, boolean readOnly, boolean selectMode) {
		// A criterion of a column that may not be selected (READABLE of XCNF_COLUMN_CAP) is read-only.
		readOnly |= selectMode && !model.getEditDesc(columnIndex).isSelectable();
		super(maskField, model, columnIndex, selectMode, !readOnly);

		this.alwaysEditable = alwaysEditable && !readOnly;
		this.readOnly = readOnly;

		toggleButton.setEnabled(!readOnly);

		getMaskField().setButton(toggleButton);

		getMaskField().setEditColor(XCNFSettings.getInstance().getEnabledColor());

		toggleButton.addActionListener(event -> {
			if (this.readOnly) {
				return;
			}
			// The field's mode follows the button; listeners are notified only when the change
			// does not come from mouseClicked, which sets pressed while it selects.
			getMaskField().setMode(toggleButton.isSelected(), isNegationButtonSelected(), getModifier());
			if (!toggleEnabled) {
				toggleButton.setEnabled(false);
			}
			if (!pressed) {
				EditorControl.notifyListeners(false);
			}
		});

		EditDesc editDesc = model.getEditDesc(columnIndex);
		toggleButton.setEditDesc(editDesc);
		Selector selector = getMaskField().getSelector();
		toggleButton.setText(Objects.requireNonNullElse(
			Strings.emptyToNull(Strings.nullToEmpty(selector.getMaskLabel()).trim()), Strings.nullToEmpty(selector.getColumnLabel())));

		getMaskField().addMaskFieldMouseListener(new MouseEventHandler());

		getMaskField().loadValue(0);

		// Initial mode comes from the field's stored state, with the modifier falling back to
		// defaultModifier when none is stored.
		if (!selectMode || !readOnly) {
			setMode(getMaskField().isXEnabled(), getMaskField().isXNegated(),
				Objects.requireNonNullElse(getMaskField().getXModifier(), defaultModifier()));
		}
	}

	final class MouseEventHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent event) {
			if (readOnly) {
				return;
			}
			if (event.isControlDown() && !toggleButton.isSelected()) {
				// A control-press on an unselected toggle marks the following click so that it
				// selects instead of resetting.
				skip = true; // skip possible "mouseClicked" event on same button
			} else {
				// A control-press that cannot end the current edit leaves skip unchanged.
				if (event.isControlDown() && !EditorControl.stopEditing()) {
					return;
				}
				skip = false;
			}
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			// Clicks count only in select mode or when the item is always editable.
			if (readOnly || !toggleButton.isEnabled() || (!alwaysEditable && !mySelectMode)) {
				return;
			}
			// Control-click on a selected toggle switches the criterion off; a plain click on an
			// unselected one switches it on, and a plain click on a selected one does nothing.
			if (event.isControlDown() && toggleButton.isSelected() && !skip) {
				// reset mask
				toggleButton.setSelected(false);
				getMaskField().setMode(false, isNegationButtonSelected(), getModifier());
				toggleButton.transferFocusUpCycle();
			} else {
				// set mask
				if (!toggleButton.isSelected()) {
					pressed = true;
					// A pending edit that refuses to stop cancels the click and clears pressed
					// again.
					if (getMaskField() instanceof EditBox && !EditorControl.stopEditing()) {
						pressed = false;
						return;
					}
					toggleButton.setSelected(true);
					getMaskField().setMode(true, isNegationButtonSelected(), getModifier());
					if (getMaskField() instanceof EditBox editBox) {
						editBox.invert();
					}
					pressed = false;
				}
			}
		}
	}

	@Override
	public JComponent getLabel() {
		return toggleButton;
	}

	public boolean isAlwaysEditable() {
		return alwaysEditable;
	}

	public void setToggleEnabled(boolean enabled) {
		if (readOnly && enabled) {
			return;
		}
		toggleButton.setEnabled(enabled);
		if (!enabled) {
			toggleEnabled = false;
		}
	}

	@Override
	public void loadValue(int row) {
		getMaskField().loadValue(row);
		Color color;
		// Selected fields show the editable colour while editing and the enabled colour otherwise;
		// unselected fields show the disabled colour.
		if (toggleButton.isSelected()) {
			color = getMaskField().isEditing() ? XCNFSettings.getInstance().getEditableColor()
				: XCNFSettings.getInstance().getEnabledColor();
		} else {
			color = XCNFSettings.getInstance().getDisabledColor();
		}
		getMaskField().setColor(color);
	}

	@Override
	public void loadCriteria(CriteriaSaveModel csm) {
		// The stored select value is loaded first, because the modifier, mode and value that
		// follow are all read back from the field's X state.
		Selector selector = getMaskField().getSelector();
		selector.loadSelectValue(csm);
		getMaskField().setModifier(getMaskField().getXModifier());
		setMode(getMaskField().isXEnabled(), getMaskField().isXNegated(), getMaskField().getXModifier());
		getMaskField().loadValue(0);
		Object value = getMaskField().getXValue();
		getMaskField().setXValue(value);
		getMaskField().setColor(toggleButton.isSelected() ? XCNFSettings.getInstance().getEnabledColor() : XCNFSettings.getInstance().getDisabledColor());
	}

	@Override
	public void saveCriteria(CriteriaSaveModel csm, long context) {
		getMaskField().getSelector().storeSelectValue(csm, context);
	}

	@Override
	public final void setMode(boolean enabled, boolean negated, Modifier modifier) {
		if (readOnly) {
			return;
		}
		getMaskField().setMode(enabled, negated, modifier);
		// The button is changed only when its state differs, and switchField runs only when the
		// modifier button shows another modifier.
		if (toggleButton.isSelected() != enabled) {
			toggleButton.setSelected(enabled);
			if (!enabled && !toggleEnabled) {
				toggleButton.setEnabled(toggleEnabled);
			}
		}
		if (modifierButton != null && modifierButton.getModifier() != modifier) {
			switchField(modifier);
		}
		if (negationButton != null && negationButton.isSelected() != negated) {
			negationButton.setSelected(negated);
		}
	}

	protected void switchField(Modifier modifier) {
		// override in specializations
	}

	@Override
	public void reloadMode() {
		setMode(getMaskField().isXEnabled(), getMaskField().isXNegated(), getMaskField().getXModifier());
	}

	public XJToggleTipButton getToggle() {
		return toggleButton;
	}

	/**
	 * Mode is reloaded from the field first, so the answer reflects the field's current state
	 * rather than the last click.
	 */
	public boolean isOn() {
		reloadMode();
		return toggleButton.isSelected();
	}

	@Override
	public void setFocus() {
		if (getMaskField() != null) {
			getMaskField().setFocus();
		}
	}

	private boolean isNegationButtonSelected() {
		return negationButton != null && negationButton.isSelected();
	}

	protected Modifier getModifier() {
		// Without a modifier button the modifier is always defaultModifier, which is NONE here.
		return modifierButton == null ? defaultModifier() : modifierButton.getModifier();
	}

	protected Modifier defaultModifier() {
		return Modifier.NONE;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("maskField", getMaskField())
			.add("alwaysEditable", alwaysEditable)
			.toString();
	}
}
