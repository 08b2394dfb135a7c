package xcnf.core.view.form.builder;

import javax.swing.event.ChangeEvent;

import xcnf.core.view.column.MultipleChoiceKeylistField;

/**
 * Keylist field of the mask designer's tables: a value taken over updates the designer.
 */
public final class RcKeylistField extends MultipleChoiceKeylistField {

	private final RdPanel myRp;

	public RcKeylistField(RdPanel rdPanel) {
		myRp = rdPanel;
	}

	@Override
	public void editingStopped(ChangeEvent editEvent) {
		// Super runs first, so the designer sees the value already taken over.
		super.editingStopped(editEvent);
		// Without a designer panel there is no one to notify.
		if (myRp != null) {
			myRp.selectionChanged();
		}
	}
}
