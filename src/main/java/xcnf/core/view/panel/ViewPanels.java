package xcnf.core.view.panel;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import xcnf.core.Global;
import xcnf.core.keylist.ExpertLevel;
import xcnf.core.swing.JTables;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Utility methods for use with View(Panel)*.
 *
 */
public final class ViewPanels {

	/**
	 * private dummy Constructor.
	 */
	private ViewPanels() {
		super();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// dedicated methods

	/**
	 * Returns view title.
	 *
	 * @param viewPanel ViewPanel to check
	 * @return view title
	 */
	public static final String getViewTitle(final ViewPanel viewPanel) {

		return ViewDescs.getViewTitle(viewPanel.getViewContext(), viewPanel.getViewDesc());
	}

	/**
	 * Full refresh of a ViewPanel.<br />
	 * Is null-safe.
	 *
	 * @param viewPanel ViewPanel to fully refresh
	 */
	public static void fullRefresh(final ViewPanel viewPanel) {

		if (viewPanel == null) {
			return;
		}
		// The selection is saved before the refresh and restored after it because a refresh can
		// replace the rows the table holds, which would otherwise lose the user's selection.
		viewPanel.saveSelection();
		viewPanel.refresh();
		viewPanel.restoreSelection();

		// Focus goes back to the table only when the panel has one, so keyboard navigation keeps
		// working after the refresh.
		viewPanel.getOptionalJTable().ifPresent(JTable::requestFocusInWindow);
	}

	/**
	 * Refreshes the {@code selected} entries of a ViewPanel.<br />
	 * Is null-safe.
	 *
	 * @param viewPanel ViewPanel to refresh selection for
	 */
	public static void refreshSelection(final ViewPanel viewPanel) {

		if (viewPanel == null) {
			return;
		}
		// Same save, refresh, restore order as the full refresh, limited to the selected entries.
		viewPanel.saveSelection();
		viewPanel.refreshSelected();
		viewPanel.restoreSelection();

		viewPanel.getOptionalJTable().ifPresent(JTable::requestFocusInWindow);
	}

	/**
	 * Opens Link as Detail in a modal ViewDialog.
	 *
	 * @param viewpanel ViewPanel to open Detail from
	 * @param linkName name of the detail link
	 * @return created Dialog
	 */
	public static ViewDialog createLinkAsModalDialog(final ViewPanel viewpanel,
													 final String linkName) {

		ViewPanel detailPanel = ViewPanelGenerators.generateLinkedViewPanel(viewpanel, linkName);
		// The master is set before the dialog is built, so the detail panel already knows its
		// master when it is placed into the dialog.
		detailPanel.setMaster(viewpanel);

		final ViewDialog viewDialog = ViewDialogGenerator.generator(viewpanel.getViewContext())
				.viewPanel(detailPanel).makeViewDialog(ViewPanels.getOwnerOf(viewpanel));

		// The first row is selected once the window has opened; at that point the rows loaded by
		// the refresh below are in the table.
		viewDialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(final WindowEvent event) {

				selectFirstRowOf(detailPanel);
			}
		});
		// The refresh and centering happen before setVisible, because a modal dialog blocks here
		// until it is closed.
		detailPanel.refresh();
		Utilities.centerDialogToReference(viewDialog, viewpanel.getComponent());
		viewDialog.setVisible(true);

		return viewDialog;
	}

	/**
	 * Closes a View.
	 *
	 * @param viewPanelOfViewToClose ViewPanel of View to close
	 */
	public static void closeView(final ViewPanel viewPanelOfViewToClose) {

		final JDialog parentDialog = viewPanelOfViewToClose.getParentDialog();

		// A view shown in a dialog is hidden through that dialog, otherwise through its frame; the
		// window is hidden, not disposed.
		if (parentDialog != null) {
			parentDialog.setVisible(false);
		} else {
			viewPanelOfViewToClose.getParentFrame().setVisible(false);
		}
	}

	/**
	 * Sets the menu text.
	 *
	 * @param menu menu to set the text for
	 * @param expertLevel expert level to show in the text
	 */
	public static void setMenuText(final JMenu menu, final ExpertLevel.Level expertLevel) {

		final String text = "Expert-Level";

		// A null level leaves the current menu text unchanged.
		if (expertLevel != null) {
			menu.setText(text + "(" + expertLevel.getLabel() + ")");
		}
	}

	/**
	 * Returns detail ViewPanel Instance.
	 *
	 * @param viewpanel ViewPanel to get the detail for
	 * @param linkName name of the detail link
	 * @return ViewPanel or {@code null} if no detail
	 */
	public static ViewPanel getDetail(final ViewPanel viewpanel, final String linkName) {

		// The detail panel is only built when a link of that name exists; callers must handle the
		// null result.
		return LinkDescs.getOptionalLinkDesc(viewpanel, linkName).isPresent()
				? viewpanel.makeDetailPanel(linkName)
				: null;
	}

	/**
	 * Selects the first Row of the Table if Selection is empty.
	 *
	 * @param panel ViewPanel to select row for
	 */
	public static void selectFirstRowOnEmptySelection(final ViewPanel panel) {

		// A table without rows is left alone, so no selection is attempted on an empty model.
		if (isSelectionEmpty(panel) && panel.getViewModel().getRowCount() > 0) {
			selectFirstRowOf(panel);
		}
	}

	/**
	 * Checks if row selection of panel table is empty.
	 *
	 * @param panel ViewPanel to check
	 * @return true if empty
	 */
	public static boolean isSelectionEmpty(final ViewPanel panel) {

		// A panel without a table counts as having an empty selection.
		return (boolean) panel.getOptionalJTable()
				.map(table -> table.getSelectionModel().isSelectionEmpty())
				.orElse(true);
	}

	/**
	 * Selects the first Row of the Table.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @return true if selected
	 */
	public static boolean selectFirstRowOf(final ViewPanel viewPanel) {

		return (boolean) viewPanel.getOptionalJTable()
				.map(JTables::selectFirstRowOf)
				.orElse(false);
	}

	/**
	 * Selects the last row of the passed panel.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @return {@code true} if a row was selected, {@code false} if there is no row selected afterwards
	 */
	public static boolean selectLastRowOf(final ViewPanel viewPanel) {

		return viewPanel.getOptionalJTable()
				.map(JTables::selectLastRowOf)
				.orElse(false);
	}

	/**
	 * Gets selected row indices of the passed ViewPanel in model notation.
	 *
	 * @param viewPanel ViewPanel to get selected row indices for
	 * @return selected row indices of the passed ViewPanel
	 */
	public static int[] selectedModelRowsOf(final ViewPanel viewPanel) {

		// With no table an empty array is returned, never null.
		return viewPanel.getOptionalJTable().map(JTables::selectedModelRowsOf).orElseGet(() -> new int[0]);
	}

	/**
	 * Gets selected view row count of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to get selected row count for
	 * @return selected view row count
	 */
	public static int getSelectedRowCount(final ViewPanel viewPanel) {

		return viewPanel.getOptionalJTable().map(JTable::getSelectedRowCount).orElse(0);
	}

	/**
	 * Gets selected model column index of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to get selected column index for
	 * @return selected model column index
	 */
	public static int selectedModelColumnOf(final ViewPanel viewPanel) {

		// -1 means no table or no selected column, matching the JTable convention for "none".
		return viewPanel.getOptionalJTable().map(JTables::selectedModelColumnOf).orElse(-1);
	}

	/**
	 * Gets selected row index of the passed ViewPanel in model notation.
	 *
	 * @param viewPanel ViewPanel to get selected row index for
	 * @return selected row index in model notation
	 */
	public static int selectedModelRowOf(final ViewPanel viewPanel) {

		// -1 means no table or no selected row.
		return viewPanel.getOptionalJTable().map(JTables::selectedModelRowOf).orElse(-1);
	}

	/**
	 * Selects row in model notation of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @param modelRowIndexToSelect model row notation index of the row to be selected
	 * @return {@code true} if model row is selected afterwards, {@code false} otherwise
	 */
	public static boolean selectModelRowOf(final ViewPanel viewPanel, final int modelRowIndexToSelect) {

		return selectModelRowOf(viewPanel, modelRowIndexToSelect, false);
	}

	/**
	 * Selects rows in model notation of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @param modelRowIndicesToSelect model row notation indices of the rows to be selected
	 */
	public static void selectModelRowsOf(final ViewPanel viewPanel, final int... modelRowIndicesToSelect) {

		viewPanel.getOptionalJTable().ifPresent(table -> JTables.selectModelRowsOf(table, modelRowIndicesToSelect));
	}

	/**
	 * Selects row depending on rect2Display in model notation of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @param modelRowIndexToSelect model row notation index of the row to be selected
	 * @param rect2Display whether the row is scrolled to the view area
	 * @return {@code true} if model row is selected afterwards, {@code false} otherwise
	 */
	public static boolean selectModelRowOf(
			final ViewPanel viewPanel,
			final int modelRowIndexToSelect,
			final boolean rect2Display) {

		return viewPanel.getOptionalJTable()
				.map(table -> JTables.selectModelRowOf(table, modelRowIndexToSelect, rect2Display))
				.orElse(false);
	}

	/**
	 * Adds row selection to current selection in view notation of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to add row selection for
	 * @param modelRowIndexToAdd model row notation index of the row to be added to selection
	 * @return {@code true} if model row is selected afterwards, {@code false} otherwise
	 */
	public static boolean addModelRowSelectionOn(final ViewPanel viewPanel, final int modelRowIndexToAdd) {

		return viewPanel.getOptionalJTable()
				.map(table -> JTables.addViewRowSelectionOn(table, table.convertRowIndexToView(modelRowIndexToAdd)))
				.orElse(false);
	}

	/**
	 * Gets selected row index in view notation of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to get selected row index for
	 * @return selected row index in view notation
	 */
	public static int selectedViewRowOf(final ViewPanel viewPanel) {

		// This is the view index; with sorting or filtering it can differ from the model row of
		// the same entry.
		return viewPanel.getOptionalJTable().map(JTable::getSelectedRow).orElse(-1);
	}

	/**
	 * Selects row in view notation of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @param viewRowIndexToSelect view row notation index of the row to be selected
	 * @param rect2Display whether the row is scrolled to the view area
	 * @return {@code true} if view row is selected afterwards, {@code false} otherwise
	 */
	public static boolean selectViewRowOf(
			final ViewPanel viewPanel,
			final int viewRowIndexToSelect,
			final boolean rect2Display) {

		return viewPanel.getOptionalJTable()
				.map(table -> JTables.selectViewRowOf(table, viewRowIndexToSelect, rect2Display))
				.orElse(false);
	}

	public static boolean selectViewRowOf(final ViewPanel viewPanel, final int viewRowIndexToSelect) {

		return viewPanel.getOptionalJTable()
				.map(table -> JTables.selectViewRowOf(table, viewRowIndexToSelect, false))
				.orElse(false);
	}

	/**
	 * Selects first column of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to select first column for
	 * @return {@code true} if first column was selected, {@code false} otherwise
	 */
	public static boolean selectFirstColumnOf(final ViewPanel viewPanel) {

		return viewPanel.getOptionalJTable().map(JTables::selectFirstColumnOf).orElse(false);
	}

	/**
	 * Adds row indices in model notation to the passed ViewPanel's row selection.
	 *
	 * @param viewPanel ViewPanel to select row for
	 * @param modelRowIndicesToAdd model row notation indices to be added to selection
	 */
	public static void addModelRowSelectionOn(final ViewPanel viewPanel, final int... modelRowIndicesToAdd) {

		viewPanel.getOptionalJTable().ifPresent(table -> JTables.addModelRowSelectionOn(table, modelRowIndicesToAdd));
	}

	/**
	 * Returns row count (Table/View notation) of the passed ViewPanel.
	 *
	 * @param viewPanel ViewPanel to count rows for
	 * @return row count (View)
	 */
	public static int getRowCountOf(final ViewPanel viewPanel) {

		return viewPanel.getOptionalJTable().map(JTable::getRowCount).orElse(0);
	}

	/**
	 * Restores row selection for a passed saveStore.
	 * Selects the first row if the saveStore is empty.
	 *
	 * @param viewPanel ViewPanel to restore selection for
	 * @param saveStore2Restore saved rows to select
	 * @param clearSelection whether the current selection is cleared first
	 */
	public static void restoreSelectionForSaveStore(
			final ViewPanel viewPanel,
			final Object[][] saveStore2Restore,
			final boolean clearSelection) {

		final Optional<JTable> optionalTable = viewPanel.getOptionalJTable();

		// A panel without a table has nothing to restore.
		if (optionalTable.isEmpty()) {
			return;
		}
		// With no saved rows, the first row is selected instead of leaving the table without a
		// selection.
		if (saveStore2Restore == null || saveStore2Restore.length == 0) {
			selectFirstRowOf(viewPanel);

			return;
		}
		final JTable jTable = optionalTable.get();
		final ListSelectionModel selectionModel = jTable.getSelectionModel();
		final ViewModel viewModel = viewPanel.getViewModel();
		// If the model defines no key columns, every column is used as the key; for 3 columns the
		// indices are {0, 1, 2}.
		final int[] keyIndizes = ViewModels.getKeyIndizesOrElse(viewModel, () -> {
			return IntStream.range(0, viewModel.getColumnCount()).toArray();
		});
		// The saved rows become a set of keys, so each model row is checked in constant time, and
		// duplicate saved rows collapse into one key.
		final Set<String> restoreRowKeys = Arrays.stream(saveStore2Restore)
				.map(ViewPanelHelper::getKey)
				.collect(Collectors.toSet());

		// Selection events are held back while adjusting, so listeners see one final change
		// instead of one event for each row.
		selectionModel.setValueIsAdjusting(true);

		if (clearSelection) {
			selectionModel.clearSelection();
		}
		// Model rows are matched by key and then converted to view indices; rows hidden by a
		// filter map to -1 and are skipped.
		IntStream.range(0, viewModel.getRowCount()).filter(modelRow -> {

			return restoreRowKeys.contains(ViewPanelHelper.getKey(viewModel, modelRow, keyIndizes));
		}).map(jTable::convertRowIndexToView).filter(row -> {

			return row != -1;
		}).forEach(row -> {

			selectionModel.addSelectionInterval(row, row);
		});
		selectionModel.setValueIsAdjusting(false);
	}

	/**
	 * Returns Owner of the passed ViewPanel.
	 *
	 * <p>If viewPanel is null or if viewPanel has neither a parent dialog
	 * nor a window ancestor the Global.getMainFrame() is used to
	 * return owner and avoid null. </p>
	 *
	 * @param viewPanel ViewPanel to get the owner for
	 * @return owner window
	 */
	@Nonnull
	public static Window getOwnerOf(@Nullable final ViewPanel viewPanel) {

		// The main frame is the fallback owner, so a dialog always gets a non-null owner.
		if (viewPanel == null) {
			return Global.getMainFrame();
		}
		final JDialog parentDialog = viewPanel.getParentDialog();

		if (parentDialog != null) {
			return parentDialog;
		}

		// windowForComponent returns null when the component is not yet in a window, and the main
		// frame is used then.
		return Optional.ofNullable(SwingUtilities.windowForComponent(viewPanel.getComponent()))
				.orElseGet(Global::getMainFrame);
	}

}
