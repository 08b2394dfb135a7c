package xcnf.core.view.creator;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import javax.swing.event.TableModelEvent;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.table.ViewTableModelEvent;

/**
 * Swing fast input pane and generates a (dialog) entry with fixed values for join columns from the master view.
 * Join columns with a value in the master are made non-editable.
 */
public class SimpleLinkCreator extends SimpleCreator {

	@ConfigurableConstructor
	public SimpleLinkCreator(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
			final ViewContext viewContext) {
		super(viewContext);
	}

	public SimpleLinkCreator() {
	}

	/**
	 * Copies the master's join values into the satellite, then assigns single values and dependent values.
	 */
	@Override
	public void initValues(final ViewSatellite satellite) {
		// An external call has no panel and master, so no join values can be prefilled.
		if (myExtern) {
			return;
		}

		// Prevents multiple updates.
		ViewModel satelliteMasterBaseModel = satellite.getMasterBaseModel();
		try {
			// Listeners stay off during the bulk copy so each value does not trigger a separate
			// update; the finally block always re-enables them.
			satelliteMasterBaseModel.disableListeners(true);
			ViewModel viewModel = myViewPanel.getViewModel();
			ViewSatellite master = viewModel.getSatellite();
			int[] masterIndex = viewModel.getMasterIndex(); // indizes of master columns: from view model.
			int[] detailIndex = viewModel.getDetailIndex(); // indices of detail columns: from view model.
			// Without a master or join mapping nothing is prefilled, but single values and
			// dependent values are still assigned.
			if (masterIndex.length == 0 || detailIndex.length == 0 || master == null) {
				initSingleValues(satellite);
				setDependentValues(satellite);
				return;
			}

			// Copy indicated values of master and detail columns to the satellite.
			int length = masterIndex.length;
			// masterIndex and detailIndex are parallel arrays: entry i of each names the two ends
			// of one join.
			for (int i = 0; i < length; i++) {
				Object value = master.getValueAt(masterIndex[i]);
				// Null master values are skipped so the satellite column stays empty and editable.
				if (value == null) {
					continue;
				}

				// Copy the datum.
				AbstractColumnDesc columnDesc = viewModel.getColumnDesc(detailIndex[i]);
				int satIndex = satellite.findColumn(columnDesc.getColumnName());
				if (satIndex == -1) {
					continue;
				}
				satellite.setValueAt(value, satIndex);
			}

			// Assigns single values for columns from value list if any.
			initSingleValues(satellite);

			// Possibly assign values and enable dependent from other columns with values.
			setDependentValues(satellite);
		} finally {
			// Re-enable the listeners.
			satelliteMasterBaseModel.disableListeners(false);
		}
	}

	/**
	 * Assigns single values for columns.
	 */
	protected void initSingleValues(final ViewSatellite sat) {
	}

	protected void setDependentValues(final ViewSatellite sat) {
	}

	/**
	 * Changes data when changing by editing a prominent field!
	 */
	private void updateDependentValues(final ViewModel viewModel, final int exclColumn) {
		try {
			// The listener is detached while filling values so the resulting updates do not
			// reenter this method.
			viewModel.removeTableModelListener(this);
			viewModel.disableListeners(true);
			doUpdateDependentValues(viewModel, exclColumn);
		} finally {
			// Events fire and the listener is reattached only if listeners are enabled again, so
			// nested disables stay silent until the outermost one ends.
			boolean enabled = viewModel.disableListeners(false);
			if (enabled) {
				viewModel.fireEvent();
				viewModel.addTableModelListener(this);
				ViewPanel viewPanel = viewModel.getViewPanel();
				if (viewPanel != null) {
					ViewPanels.selectFirstRowOf(viewPanel);
				}
			}
		}
	}

	/**
	 * Wrapper for internal update dependent values.
	 *
	 * @param viewModel - model
	 * @param exclColumn the event column
	 */
	private static void doUpdateDependentValues(final ViewModel viewModel, final int exclColumn) {
		AbstractColumnDesc cds[] = viewModel.getAllColumnDescs();
		boolean changed = true;

		while (changed) {
			changed = false;
			for (int k = 0; k < cds.length; k++) {
				// The edited column is skipped so a changed value is not overwritten.
				if (k == exclColumn) {
					continue; // Event is raised by this column.
				}
				if (cds[k].maskPane == null) {
					continue;
				}
				// Only the single satellite row, index 0, is examined.
				if (viewModel.getValueAt(0, k) != null) {
					continue;
				}
				if (!assignSingleValue(viewModel, 0, cds[k].getColumnName())) {
					continue;
				}
				if (viewModel.getValueAt(0, k) != null) {
					changed = true;
				}
			}
		}
	}

	// Implement method for ColumnDescModifier.
	@Override
	public void modifyColumnDescs(final String viewName, final AbstractColumnDesc[] cds) {
		// External calls have no panel, so myViewPanel may be unset here.
		if (myExtern) {
			return; // Flag signalise comes from external dialog call.
		}

		// If there is a master then set the editable flags for linked columns to false.
		ViewModel viewModel = myViewPanel.getViewModel();
		ViewSatellite master = viewModel.getSatellite();
		int[] detailIndex = viewModel.getDetailIndex();
		if (master == null || detailIndex.length == 0) {
			return; // No master link.
		}

		int[] masterIndex = viewModel.getMasterIndex();

		// Look in master view and set join fields to non-editable.
		int length = masterIndex.length;
		for (int i = 0; i < length; i++) {
			Object value = master.getValueAt(masterIndex[i]);
			if (value == null) {
				continue;
			}

			AbstractColumnDesc columnDesc = viewModel.getColumnDesc(detailIndex[i]);
			int cdIndex = ColumnDescs.findColumnIndexByName(cds, columnDesc.getColumnName());
			if (cdIndex == -1) {
				continue;
			}
			// 0 marks a join column as non-editable, so the user cannot break the link to the
			// master.
			cds[cdIndex].editable = 0;
		}
	}

	@Override
	public void tableChanged(final TableModelEvent event) {
		if (!(event instanceof ViewTableModelEvent)) {
			return;
		}

		ViewTableModelEvent evt = (ViewTableModelEvent) event;
		// Only value updates trigger recalculation; inserts and deletes are ignored.
		if (evt.getType() != TableModelEvent.UPDATE) {
			return;
		}

		// Works on the base model, so column indices match those of the event.
		ViewModel viewModel = ((ViewModel) event.getSource()).getBaseModel();
		updateDependentValues(viewModel, event.getColumn());
	}

}
