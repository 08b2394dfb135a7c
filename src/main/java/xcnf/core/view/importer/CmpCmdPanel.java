/*
 * Provides the command bar of a comparison view. Delete, copy and insert buttons act on the
 * selected table rows, a save button commits, and a close button hides the window when the panel
 * runs in dialog mode. Every finished selection change calls adjustButtons, which enables a button
 * only if all selected rows allow it. The copy and insert actions turn selected view rows into
 * base rows and edit the CmpViewModel with its listeners off, turning them back on in a finally
 * block. They then reselect the rows they touched through markRows.
 */
package xcnf.core.view.importer;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;

public final class CmpCmdPanel extends AbstractCmdPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CmpCmdPanel.class);

	/**
	 * Written to $XSORT on both the source row and the new row by insert; in adjustButtons a sort
	 * value of 2 is the SEL case.
	 */
	private static final Integer DEFAULT_SORT = Integer.valueOf(2);

	private JButton delButton;
	private JButton copyButton;
	private JButton insButton;

	/**
	 * Read only in init, so the close button appears only if parseParams got "dialog" before init
	 * ran.
	 */
	private boolean hasOK;

	@ConfigurableConstructor
	public CmpCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
		super(viewPanel);
	}

	@Override
	public void parseParams(final String params) {
		// Any other string, null included, leaves hasOK unchanged.
		if ("dialog".equals(params)) {
			hasOK = true;
		}
	}

	@Override
	public void init() {
		final JPanel buttonPanel = new JPanel();
		this.delButton = new XJButton("Löschen");
		delButton.addActionListener((final ActionEvent event) -> doDel());
		this.copyButton = new XJButton("Übernehmen");
		copyButton.addActionListener((final ActionEvent event) -> doCopy());
		this.insButton = new XJButton("Einfügen");
		insButton.addActionListener((final ActionEvent event) -> doIns());

		buttonPanel.add(delButton);
		buttonPanel.add(copyButton);
		buttonPanel.add(insButton);
		add(buttonPanel, BorderLayout.CENTER);

		final Action saveAction = new AbstractAction(Labels.saveLabel()) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent event) {
				doSave();
			}
		};
		final JButton saveButton = new XJButton(saveAction);
		// The same action object is also registered with the panel's action handler, so save works
		// from there as well as from saveButton.
		getViewPanel().getActionHandler().add(saveAction, 32);

		final JPanel rightButtonPanel = new JPanel();
		rightButtonPanel.add(saveButton);

		if (hasOK) {
			final JButton okButton = new XJButton(Labels.closeLabel());
			okButton.addActionListener((final ActionEvent event) -> {
				doOk();
			});
			rightButtonPanel.add(okButton);
		}

		add(rightButtonPanel, BorderLayout.EAST);

		// With no table present no listener is attached. Events that are still adjusting are
		// skipped, so the buttons update once per finished selection.
		getViewPanel().getOptionalJTable().ifPresent((table) -> table.getSelectionModel().addListSelectionListener((final ListSelectionEvent event) -> {
			if (!event.getValueIsAdjusting()) {
				adjustButtons();
			}
		}));
	}

	/**
	 * All three buttons start enabled and each selected row can only disable some, so a button
	 * stays on only if every row permits it. For example, a row with sort 1 (delete only) together
	 * with a row with sort 3 (insert only) leaves all three disabled.
	 */
	private void adjustButtons() {
		if (ViewPanels.isSelectionEmpty(getViewPanel())) {
			delButton.setEnabled(false);
			copyButton.setEnabled(false);
			insButton.setEnabled(false);
			return;
		}
		delButton.setEnabled(true);
		copyButton.setEnabled(true);
		insButton.setEnabled(true);

		final CmpViewModel cmpViewModel = (CmpViewModel) getViewPanel().getViewModel().getBaseModel();

		final int sortIndex = cmpViewModel.getSortIndex();

		final int[] selected = ViewPanels.selectedModelRowsOf(getViewPanel());

		for (final int row : selected) {
			// The view row is mapped through getBaseRow because the value is read from the base
			// CmpViewModel. Sort values outside 1 to 4 disable nothing.
			final int sort = ViewModels.getValueAt(cmpViewModel, getViewPanel().getViewModel().getBaseRow(row), sortIndex, Integer.class).intValue();

			switch (sort) {
			case 1:// ---DEL---
				copyButton.setEnabled(false);
				insButton.setEnabled(false);
				break;
			case 2:// ----SEL--
				delButton.setEnabled(false);
				insButton.setEnabled(false);
				break;
			case 3:// ---COM---
				delButton.setEnabled(false);
				copyButton.setEnabled(false);
				break;
			case 4:// ---INS---
				delButton.setEnabled(false);
				copyButton.setEnabled(false);
				insButton.setEnabled(false);
				break;
			default:
				break;
			}
		}
	}

	private void doDel() {
		final int[] selected = ViewPanels.selectedModelRowsOf(getViewPanel());

		final ViewModel model = getViewPanel().getViewModel();

		// The finally block turns listeners back on even if deleteRows throws.
		try {
			model.disableListeners(true);
			model.deleteRows(selected);
		} finally {
			model.disableListeners(false);
		}
	}

	private void doCopy() {
		final CmpViewModel cmpViewModel = (CmpViewModel) getViewPanel().getViewModel().getBaseModel();
		final boolean[] cmpColumn = cmpViewModel.getCmpColumn();

		final ViewModel model = getViewPanel().getViewModel();

		final int[] selected = ViewPanels.selectedModelRowsOf(getViewPanel());

		// Holds the destination base row for each selected entry, or -1 when that entry was
		// skipped.
		final int[] copied = new int[selected.length];

		for (int i = 0; i < selected.length; i++) {
			selected[i] = model.getBaseRow(selected[i]);
		}

		try {
			cmpViewModel.disableListeners(true);
			for (int i = 0; i < selected.length; i++) {
				final int row = selected[i];

				final int typ = ViewModels.getValueAt(cmpViewModel, row, "$XTYP", Integer.class).intValue();

				// Only rows whose $XTYP is 2 are copied, onto the row just above. For example,
				// base row 7 writes its flagged columns into row 6 and then clears $XMOD on both
				// rows.
				if (typ != 2) {// not XSEL
					copied[i] = -1;
					continue;
				}

				copy(cmpViewModel, row, row - 1, cmpColumn);

				copied[i] = row - 1;

				// reset modified flags
				ViewModels.setValueAt(cmpViewModel, Boolean.FALSE, row, "$XMOD");
				ViewModels.setValueAt(cmpViewModel, Boolean.FALSE, row - 1, "$XMOD");
			}
		} finally {
			cmpViewModel.disableListeners(false);
		}

		markRows(copied);
	}

	/**
	 * copyColumn needs an entry for every column; columns flagged false keep their values in the
	 * destination row.
	 */
	private static void copy(final ViewModel viewModel, final int srcRow, final int dstRow, final boolean[] copyColumn) {
		final int columns = viewModel.getColumnCount();

		for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
			if (!copyColumn[columnIndex]) {
				continue;
			}
			final Object value = viewModel.getValueAt(srcRow, columnIndex);
			viewModel.setValueAt(value, dstRow, columnIndex);
		}
	}

	/*
	 * do insert initialized by inserting before current selected the unselected element
	 */
	public void doIns() {
		logger.debug("doIns");

		final CmpViewModel cmpViewModel = (CmpViewModel) getViewPanel().getViewModel().getBaseModel();
		final boolean[] cmpColumn = cmpViewModel.getCmpColumn();

		final ViewModel model = getViewPanel().getViewModel();

		final int[] selected = ViewPanels.selectedModelRowsOf(getViewPanel());

		// Inserts and moves act on the base model, so the view indices are converted first.
		for (int i = 0; i < selected.length; i++) {
			selected[i] = model.getBaseRow(selected[i]);
		}

		final int[] inserted = new int[selected.length];

		try {
			cmpViewModel.disableListeners(true);

			for (int i = 0; i < selected.length; i++) {
				// The first pass only adds the copies. The second pass then moves each copy into
				// place while selected tracks where the source rows have shifted.
				inserted[i] = insert(cmpViewModel, selected[i], cmpColumn);
			}

			// now move the inserted row to the previous element
			for (int i = 0; i < selected.length; i++) {
				inserted[i] = moveRow(cmpViewModel, i, selected, inserted);
			}
		} finally {
			cmpViewModel.disableListeners(false);
		}

		markRows(inserted);
	}

	/**
	 * Clears the table selection, then walks every view row and selects it if its base row is in
	 * touched. Rows the view does not show cannot be reselected.
	 */
	private void markRows(final int[] touched) {
		final ViewModel viewModel = getViewPanel().getViewModel();

		getViewPanel().getOptionalJTable().ifPresent((table) -> {
			table.clearSelection();

			final int rows = viewModel.getRowCount();
			for (int irow = 0; irow < rows; irow++) {
				final int baserow = viewModel.getBaseRow(irow);

				if (inTouched(touched, baserow)) {
					JTables.addModelRowSelectionOn(table, irow);
				}
			}
		});
	}

	private static boolean inTouched(final int[] inserted, final int row) {
		return IntStream.of(inserted).anyMatch((x) -> x == row);
	}

	/**
	 * Adds an empty row and copies the flagged columns into it. It marks the new row with $XTYP 1,
	 * sets $XSORT to DEFAULT_SORT on both rows, sets $XINS false on the source and returns the new
	 * row's index.
	 */
	private static int insert(final ViewModel viewModel, final int srcRow, final boolean[] copyColumn) {
		final int dstRow = viewModel.insertRow();

		logger.debug("Inserted new row '{}' into view '{}'.", Integer.valueOf(dstRow), viewModel.getViewDesc().getViewName());

		copy(viewModel, srcRow, dstRow, copyColumn);

		ViewModels.setValueAt(viewModel, 1, dstRow, "$XTYP");
		ViewModels.setValueAt(viewModel, DEFAULT_SORT, srcRow, "$XSORT");
		ViewModels.setValueAt(viewModel, Boolean.FALSE, srcRow, "$XINS");
		ViewModels.setValueAt(viewModel, DEFAULT_SORT, dstRow, "$XSORT");

		return dstRow;
	}

	/**
	 * First raises the source row past rows above it whose $XSORT exceeds 2. It stops at the top,
	 * at a row with sort 2 or less, or right after passing a row with sort 4. It then calls
	 * upElement on the inserted row inserted minus source times so that it ends at the source's
	 * position. Every move goes through adjustSelected so that pending indices stay correct.
	 */
	private static int moveRow(final ViewModel viewModel, final int selIndex, final int[] selected, final int[] inserted) {
		int srcRow = selected[selIndex];

		while (srcRow > 0) {
			final int sort = ViewModels.getValueAt(viewModel, srcRow - 1, "$XSORT", Integer.class).intValue();
			if (sort <= 2) {
				break;
			}
			srcRow = viewModel.upElement(srcRow);

			adjustSelected(selected, srcRow);

			if (sort == 4) {
				break;
			}
		}
		selected[selIndex] = srcRow;

		final int moves = inserted[selIndex] - selected[selIndex];
		int insRow = inserted[selIndex];

		for (int i = 0; i < moves; i++) {
			insRow = viewModel.upElement(insRow);
			adjustSelected(selected, insRow);
		}

		return insRow;
	}

	/**
	 * A selected index equal to the row just moved into belongs to the row that was pushed down,
	 * so it is increased by one.
	 */
	private static void adjustSelected(final int[] selected, final int row) {
		// adjust selected
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] == row) {
				selected[i] += 1;
			}
		}
	}

	private void doSave() {
		getViewPanel().doCommit();
	}

	private void doOk() {
		// Runs before hiding so the save check happens while the view is still shown. A dialog is
		// also disposed, but a frame is only hidden.
		getViewPanel().checkForSaveOnClose();

		final JDialog dialog = getViewPanel().getParentDialog();
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
		} else {
			getViewPanel().getParentFrame().setVisible(false);
		}
	}
}
