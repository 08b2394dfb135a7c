package xcnf.core.view.panel;

import com.google.common.base.Strings;

import java.awt.Component;
import java.awt.Dialog;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.cmd.OkAbbCmdPanel;
import xcnf.core.view.query.Condition;

/**
 *
 * Data of an XSrc view used to select rows in a modal dialog.
 *
 */
public final class XSrcData {

	private static final Logger logger = LoggerFactory.getLogger(XSrcData.class);

	private final String viewName;

	private final ViewContext context;

	private ViewPanel viewPanel;

	private String titleAdd;

	/**
	 * Creates new XSrcData
	 *
	 * @param viewName Source ViewName
	 * @param context Source Context
	 */
	public XSrcData(final String viewName, final ViewContext context) {

		this.viewName = viewName;
		this.context = context;
	}

	/**
	 * Returns ViewModel of XSrc.
	 *
	 * @return ViewModel
	 */
	public ViewModel getViewModel() {

		return viewPanel.getViewModel();
	}

	/**
	 * to add to Title of ViewPanel.
	 *
	 * @param add text appended to the title
	 */
	public void addToTitle(final String add) {

		this.titleAdd = add;
	}

	/**
	 * Shortcut-Method to handle needed method sequence easier.
	 *
	 * @param singleSelect whether only a single row may be selected
	 * @param whereTerm condition for the displayed rows
	 * @param locator component to center the dialog on, may be {@code null}
	 * @return selected model rows if the dialog was confirmed, else an empty array
	 */
	public int[] getSelected(
			final boolean singleSelect,
			final String whereTerm,
			final Component locator) {

		try {

			// The panel is built only on the first call and reused after that, so later calls keep
			// the same model and refresh it with their own where condition.
			if (viewPanel == null) {

				// forced vm with OK/cancel command panel
				final ViewModel viewModel = ViewModelGenerators.generateViewModel(context, viewName, false,
						(viewContext, viewDesc) -> {
							// The view description is forced to use the OK/cancel command panel;
							// the cast to OkAbbCmdPanel further down depends on this.
							viewDesc.setCmdPanelType(OkAbbCmdPanel.class.getName());
							viewDesc.setCmdPanelParams(null);
						});
				// The rows are loaded with the where term when the panel is first built;
				// later calls refresh the model with their own whereTerm.
				viewModel.refresh(Condition.of(whereTerm)); // Condition

				final ViewPanelGenerator<?> vpg = ViewPanelGenerator.generator(context);
				vpg.setViewModel(viewModel);
				viewPanel = vpg.generateViewPanel();
				viewPanel.init();
				viewPanel.start();
			} else {
				viewPanel.getViewModel().refresh(Condition.of(whereTerm));
			}
			// Application-modal: setVisible below blocks until the user closes the dialog.
			final JDialog dlg = new JDialog(ViewPanels.getOwnerOf(viewPanel), Dialog.ModalityType.APPLICATION_MODAL);
			dlg.getContentPane().add(viewPanel.getComponent());
			// The parent dialog is set so that closing the view hides this dialog.
			viewPanel.setParentDialog(dlg);
			dlg.pack();

			// focus table to enable selecting via keyboard
			viewPanel.getOptionalJTable().ifPresent(JTable::requestFocus);

			// set appropriate selectionMode
			viewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().setSelectionMode(
					singleSelect
							? ListSelectionModel.SINGLE_SELECTION
							: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION));

			// A null titleAdd adds nothing to the title.
			final String title = viewPanel.getViewDesc().getViewTitle() + Strings.nullToEmpty(titleAdd);
			dlg.setTitle(title);

			if (locator != null) {
				Utilities.centerDialogToReference(dlg, locator);
			}
			dlg.setVisible(true);
			// The dialog is disposed right after the modal call returns; the panel and its
			// selection outlive it for the next call.
			dlg.dispose();

			final OkAbbCmdPanel cmd = (OkAbbCmdPanel) viewPanel.getCmdPanel();

			// The cancelled flag is reset on read, so a cancel does not carry over to the next
			// call; a missing command panel counts as no selection.
			if (cmd != null && !cmd.getAndResetCancelledState()) {

				return ViewPanels.selectedModelRowsOf(viewPanel);
			}
		} catch (final IOException exc) {

			// On an IOException the failure is logged and an empty selection is returned.
			Loggers.logMaskedThrowable(logger, exc);
		}

		return new int[0];
	}
}
