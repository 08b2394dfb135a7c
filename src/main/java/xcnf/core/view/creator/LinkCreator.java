package xcnf.core.view.creator;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.link.ViewSatellite;

/**
 * Link creator that additionally pre-fills dialog fields whose list of values has a single entry.
 */
public class LinkCreator extends SimpleLinkCreator {

	@ConfigurableConstructor
	public LinkCreator(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
			final ViewContext viewContext) {
		super(viewContext);
	}

	public LinkCreator() {
	}

	/**
	 * Assigns single values for columns.
	 */
	@Override
	protected void initSingleValues(final ViewSatellite sat) {
		// Repeats until a full pass changes nothing, because filling one column can narrow another
		// column's value list to a single entry.
		AbstractColumnDesc cds[] = sat.getAllColumnDescs();
		boolean[] single = new boolean[cds.length];
		boolean changed = true;

		while (changed) {
			changed = false;
			// Reset each pass; stays true only if every empty masked column could be filled
			// without the dialog.
			myComplete = true;
			for (int k = 0; k < cds.length; k++) {
				if (cds[k].maskPane == null) {
					continue;
				}
				// Columns already filled, by the master or an earlier pass, are never reassigned.
				if (single[k] || sat.getValueAt(k) != null) {
					continue;
				}
				if (!assignSingleValue(sat, cds[k].getColumnName())) {
					myComplete = false;
				} else {
					single[k] = true;
					changed = true;
				}
			}
		}
	}

	@Override
	protected void setDependentValues(final ViewSatellite sat) {
		AbstractColumnDesc cds[] = sat.getAllColumnDescs();
		boolean changed = true;

		// Unlike initSingleValues, this leaves myComplete untouched, and progress counts only when
		// a value actually appears.
		while (changed) {
			changed = false;
			for (int k = 0; k < cds.length; k++) {
				if (cds[k].maskPane == null) {
					continue;
				}
				if (sat.getValueAt(k) != null) {
					continue;
				}
				if (!assignSingleValue(sat, cds[k].getColumnName())) {
					continue;
				}
				if (sat.getValueAt(k) != null) {
					changed = true;
				}
			}
		}
	}

	/**
	 * Wraps assignment of single elements for columns.
	 * @param satellite dialog satellite
	 * @param column column label
	 * @return state of successful assignment
	 */
	private static boolean assignSingleValue(final ViewSatellite satellite, final String column) {
		// Satellite values live in row 0 of its master base model.
		return assignSingleValue(satellite.getMasterBaseModel(), 0, column);
	}

}
