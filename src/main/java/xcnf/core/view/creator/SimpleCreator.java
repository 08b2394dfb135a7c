package xcnf.core.view.creator;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.Component;
import java.beans.PropertyVetoException;

import javax.swing.Icon;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.SwingUtilities;
import xcnf.core.swing.dialog.NotifyDialog;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.column.editor.LovEditor;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Swing fast input pane, generates a (dialog) entry with input fields and fills in the relevant and necessary row data.
 */
public class SimpleCreator extends DefaultCreator implements ViewDescModifier, ColumnDescModifier, TableModelListener,
		AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	private static final Logger logger = LoggerFactory.getLogger(SimpleCreator.class);

	@ConfigurableField(editor = EditorString.class, label = "Dialog View Name")
	@EditorString.EdOptsString
	protected String dialogViewName;

	/**
	 * Belongs to the caller; this creator must not close it.
	 */
	protected ViewContext viewContext; // Reference to the ViewContext of the caller, don't close it.
	protected ViewPanel myViewPanel;
	/**
	 * Stays -1 until create() inserts a row, and is reset to -1 when the dialog is cancelled.
	 */
	private int myNewRow = -1;
	protected boolean myComplete;

	/**
	 * Leaves the context null until openAndCreate or create assigns one.
	 */
	@Deprecated(forRemoval = true)
	public SimpleCreator() {
		this(null);
	}

	@ConfigurableConstructor
	public SimpleCreator(
			@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
			final ViewContext viewContext) {
		this.viewContext = viewContext;
	}

	/**
	 * After calling create() this method returns the index of the last inserted row, -1 otherwise
	 *
	 * @return the index of the last inserted row or -1
	 */
	public final int getNewRow() {
		return myNewRow;
	}

	/**
	 * The parameter string is the name of the dialog view.
	 *
	 * @param params the dialog name.
	 */
	@Override
	public void parseParams(final String params) {
		dialogViewName = params;
	}

	@Override
	public void openAndCreate(final ViewContext viewContext, final String viewName, final ViewDescModifier viewModifier, final Icon icon) throws CreatorException {
		// The context passed here replaces the one from construction and is used by getValues.
		this.viewContext = viewContext;
		if (isInsertDenied(viewContext, viewName)) {
			return;
		}

		// Open the dialog and create a datum.
		myExtern = true;
		ViewSatellite sat = getValues(Global.getMainFrame());
		// A null satellite means the dialog was cancelled, so no frame opens and nothing is
		// inserted.
		if (sat == null) {
			return;
		}
		try {
			ViewFrame viewFrame = makeFrame(viewContext, viewName, viewModifier, icon);
			myViewPanel = viewFrame.getViewPanel();
			doInsert(myViewPanel, sat);
			viewFrame.setVisible(true);
		} catch (PropertyVetoException exc) {
			throw new CreatorException(exc);
		}
	}

	protected ViewSatellite getValues(final Component locator) {
		ViewSatellite sat = XViewDialogs.createSatellite(viewContext, dialogViewName);
		initValues(sat);
		// The dialog opens only if initValues left myComplete false, so a fully prefilled entry is
		// inserted without asking the user.
		if (!myComplete) {
			sat = XViewDialogs.openDialog(
					new XViewDialogs.XViewDialogBaseConfig(viewContext, SwingUtilities.getWindow(locator), locator, dialogViewName),
					sat, this, this, this
					);
		}
		return sat;
	}

	public void initValues(final ViewSatellite sat) {
		// Global initiation before dialog stuff.
	}

	/**
	 * Replacement method to open a dialog to fill a ViewPanel and inserts a new row
	 * if the values are ok.
	 */
	@Override
	public void create(final ViewPanel panel) {
		logger.debug("Start creator backed create for view panel '{}'.", panel);

		// Check if we are in a master-detail view.
		myViewPanel = panel;
		ViewModel viewModel = myViewPanel.getViewModel();
		ViewSatellite master = viewModel.getSatellite();
		if (master != null) {
			int[] indizes = master.getBaseRowIndizes();
			// A single new row cannot be linked to several selected master rows, so creation stops
			// here.
			if (indizes != null && indizes.length > 1) {
				NotifyDialog.open(Global.getMainFrame(), "Hinweis!", "Neu bei Mehrfach-Selektion nicht möglich");
				return;
			}
		}

		// Open the dialog and create a datum.
		myExtern = false;
		viewContext = panel.getViewContext();
		ViewSatellite sat = getValues(panel.getComponent());
		if (sat == null) {
			myNewRow = -1;
			return;
		}
		// The dialog values are copied into a freshly inserted row only after a successful dialog.
		myNewRow = doInsert(panel, sat);
	}

	protected int doInsert(final ViewPanel panel, final ViewSatellite sat) {
		// Insert an empty datum.
		int newRow = panel.doInsert();

		// Get the model and copy the datum.
		ViewModel viewModel = panel.getViewModel();
		AbstractColumnDesc cds[] = sat.getAllColumnDescs();
		for (int k = 0; k < cds.length; k++) {
			int mIndex = viewModel.findColumn(cds[k].getColumnName());
			// Satellite columns without a counterpart in the target view are skipped.
			if (mIndex == -1) {
				continue;
			}

			Object value = sat.getValueAt(k);
			viewModel.setValueAt(value, newRow, mIndex);
		}

		// Force redraw.
		panel.saveSelection();
		panel.clearSelection();
		panel.restoreSelection();
		return newRow;
	}

	/**
	 * Assigns single values for prominent columns. That is, if a List of value editor returns a single entry, column is registered with this value.
	 *
	 * @param model target model
	 * @param row target row
	 * @param column column label
	 * @return state of successful assignment.
	 */
	protected static boolean assignSingleValue(final ViewModel model, final int row, final String column) {
		// The column must exist in the model; only list-of-values editors can assign a value,
		// others return false.
		int columnIndex = model.findColumn(column);
		AbstractColumnDesc colDesc = model.getColumnDesc(columnIndex);
		if (colDesc.getEditor() instanceof LovEditor<?>) {
			LovEditor<?> lovEditor = (LovEditor<?>) colDesc.getEditor();
			return lovEditor.assignSingleValue(model, row, columnIndex);
		}
		return false;
	}

	// Implement method for ViewDescModifier.
	@Override
	public void modifyViewDesc(final ViewContext viewContext, final ViewDesc viewDesc) {
	}

	// Implement method for ColumnDescModifier.
	@Override
	public void modifyColumnDescs(final String viewName, final AbstractColumnDesc[] cds) {
	}

	// Implement method for TableModelListener.
	@Override
	public void tableChanged(final TableModelEvent event) {
	}
}
