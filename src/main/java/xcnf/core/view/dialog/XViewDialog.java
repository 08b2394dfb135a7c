/*
 * Shows a view panel as a modal dialog above OK and Cancel buttons. It closes on OK only after
 * editing stops and, unless the check is NONE, validation and not-null checks pass on the rows
 * chosen by the check mode. While shown, the dialog is pushed as an EditorControl listener and any
 * table model listener set through setListener is attached. Both are undone on hide. Callers read
 * isCancelled once the blocking setVisible(true) returns. Subclasses hook in through
 * extendSouthPanel, onVisible and onOk.
 */
package xcnf.core.view.dialog;

import com.google.common.base.MoreObjects;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.awt.Cursors;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.util.Strings;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.EditorListener;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.validator.Validator;

public class XViewDialog extends JDialog implements EditorListener {

	/**
	 * Selects which model rows doCheck examines when OK is pressed; NONE skips checking entirely.
	 */
	public enum Check { 

		NONE, 
		FIRST_ROW, 
		SELECTED_ROWS, 
		FULL;

	}

	public interface PanelModifier {

		void modifyViewPanel(ViewPanel viewPanel);

	}

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(XViewDialog.class);

	/**
	 * A template that rowsToCheck clones, so no caller ever holds the shared array.
	 */
	private static final int[] FIRST = new int[] { 0 };

	private final ViewPanel viewPanel;

	private final Check check;

	private final JButton okButton;

	private final JButton cancelButton;

	private final JPanel buttonPanel;

	/**
	 * Added to the view model only while the dialog is visible.
	 */
	private TableModelListener tableModelListener;

	/**
	 * Starts true and is reset on every show, so any close other than a successful OK reports
	 * cancelled.
	 */
	private boolean cancelled = true;

	public XViewDialog(Window owner, ViewPanel viewPanel) {
		this(owner, viewPanel, Check.FIRST_ROW);
	}

	public XViewDialog(Window owner, ViewPanel viewPanel, Check check) {
		// The default modality type makes the dialog modal, so setVisible(true) blocks until it is
		// hidden.
		super(owner, DEFAULT_MODALITY_TYPE);
		this.viewPanel = viewPanel;
		this.check = check;
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		this.okButton = new XJButton(Labels.okLabel());
		this.okButton.addActionListener(event -> doOk());
		this.cancelButton = new XJButton(Labels.cancelLabel());
		this.cancelButton.addActionListener(event -> doCancel());
		this.buttonPanel = JDialogs.newOkCancelOptionPane(okButton, cancelButton);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(buttonPanel, BorderLayout.EAST);
		// This runs during construction, so a subclass override sees its own fields not yet
		// initialised.
		extendSouthPanel(southPanel);
		contentPane.add(southPanel, BorderLayout.SOUTH);
		contentPane.add(viewPanel.getComponent(), BorderLayout.CENTER);
		String title = viewPanel.getViewDesc().getViewTitle();
		setTitle(title != null ? title : viewPanel.getViewDesc().getViewName());
		// ENTER is consumed so the JTable's own ENTER handling, which moves the selection, does
		// not run. EditorControl listeners are then notified with enter set.
		viewPanel.getOptionalJTable().ifPresent(table -> table.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ENTER) {
					event.consume();
					EditorControl.notifyListeners(true);
				}
			}

		}));
		pack();
	}

	/**
	 * These are final because the constructor calls them, so a subclass cannot override them.
	 */
	@Override
	public final void pack() {
		super.pack();
	}

	@Override
	public final void setTitle(String title) {
		super.setTitle(title);
	}

	@Override
	public final Container getContentPane() {
		return super.getContentPane();
	}

	protected void extendSouthPanel(JPanel southPanel) {
		// do nothing.
	}

	public final ViewPanel getViewPanel() {
		return viewPanel;
	}

	/**
	 * On show, the flag reset, the onVisible hook and listener registration all happen before
	 * super.setVisible(true) blocks. On hide, the listeners are detached before the window closes.
	 */
	@Override
	public final void setVisible(boolean visible) {
		if (visible) {
			cancelled = true;
			onVisible();
			Cursors.setDefaultCursor();
			EditorControl.pushListener(this);
			if (this.viewPanel.getViewDesc().isViewTable()) {
				viewPanel.getOptionalJTable().ifPresent(JComponent::requestFocus);
			} else {
				this.okButton.requestFocus();
			}
			if (tableModelListener != null) {
				viewPanel.getViewModel().addTableModelListener(tableModelListener);
			}
		} else { 
			if (tableModelListener != null) {
				viewPanel.getViewModel().removeTableModelListener(tableModelListener);
			}
			EditorControl.popListener();
			if (this.viewPanel.getViewDesc().isViewTable()) {
				viewPanel.getOptionalJTable().ifPresent(JComponent::requestFocus);
			}
		}
		super.setVisible(visible);
	}

	protected void onVisible() { 
		// sub-class responsability.
	}

	@Override
	public final void editingStopped(boolean enter) {
		this.okButton.requestFocus();
		if (enter) { // user pressed ENTER
			this.okButton.doClick();
		}
	}


	public final void removeCancel() {
		buttonPanel.remove(cancelButton);
	}

	private void doCancel() {
		// If the current edit cannot be stopped, the dialog stays open and the cancelled flag is
		// unchanged.
		if (!EditorControl.stopEditing()) {
			return;
		}
		cancelled = true;
		setVisible(false);
	}

	/**
	 * The order is: stop editing, run the checks, call onOk while cancelled is still true, clear
	 * the flag, then hide.
	 */
	private void doOk() {
		if (EditorControl.stopEditing()) {
			if (check == Check.NONE || doCheck()) {
				onOk();
				cancelled = false;
				setVisible(false);
			}
		}
	}

	protected void onOk() {
		// nothing to do, just a convenient place to overwrite...
	}

	/**
	 * The validator runs before the not-null check. The first failure is shown and keeps the
	 * dialog open. FIRST_ROW with several rows only logs a warning and still checks row 0 alone.
	 */
	private final boolean doCheck() {
		ViewModel model = viewPanel.getViewModel();
		if (check == Check.FIRST_ROW && model.getRowCount() > 1) {
			logger.warn("Unintended use of XViewDialog {} with more than one row encountered.", this);
		}
		final int[] rowsToCheck = rowsToCheck();
		Optional<String> validationFailure = validate(rowsToCheck);
		if (validationFailure.isPresent()) {
			showValidationErrorDialog(validationFailure.get());
			return false;
		}
		Optional<String> notNullCheckFailure = checkNotNull(rowsToCheck);
		if (notNullCheckFailure.isPresent()) {
			showValidationErrorDialog(notNullCheckFailure.get());
			return false;
		}
		return true;
	}

	private int[] rowsToCheck() {
		int[] rows;
		switch (check) {
		case FIRST_ROW:
			rows = FIRST. clone();
			break;
		case SELECTED_ROWS:
			// These are model indices. An empty selection checks nothing and passes.
			rows = ViewPanels.selectedModelRowsOf(viewPanel);
			break;
		case FULL:
			// For a model of 3 rows this gives {0, 1, 2}.
			rows = IntStream.range(0, viewPanel.getViewModel().getRowCount()).toArray();
			break;
		// NONE never gets here, because doOk skips doCheck for it.
		default:
			throw new IllegalStateException();
		}
		return rows;
	}

	private void showValidationErrorDialog(String message) {
		JOptionPane.showMessageDialog(this, message, "Validierung der Eingabe", JOptionPane.ERROR_MESSAGE);
	}

	private Optional<String> validate(int[] rows) {
		Validator validator = viewPanel.getViewModel().getValidator();
		// Without a validator, validation passes, but the not-null check still runs.
		if (validator == null) {
			return Optional.empty();
		}
		final Optional<String> result;
		switch (check) {
		case FIRST_ROW, SELECTED_ROWS:
			// anyMatch stops at the first failing row. The message is read from the validator
			// after that failing call.
			boolean anyFailed = Arrays.stream(rows).anyMatch(row -> 
			validator.validate(viewPanel.getViewModel(), row) != Validator.ValidationResult. SUCCESS);
			result = anyFailed ? Optional.of(validator.getMessage()) : Optional.empty();
			break;
		case FULL:
			// FULL validates the whole model in one call, so the row array is not used here.
			result = validator.validate(viewPanel.getViewModel()) != Validator.ValidationResult. SUCCESS ? Optional.of(validator.getMessage()) : Optional.empty();
			break;
		default:
			throw new IllegalStateException();

		}
		return result;
	}

	/**
	 * Reports the first required column that holds null, in row order then column order. For
	 * example, a null at row 0, column 2 yields that column's mask label, stripped of HTML tags
	 * and wrapped in an html message.
	 */
	private Optional<String> checkNotNull(int[] rows) {
		for (int row : rows) {
			final ViewModel viewModel = viewPanel.getViewModel();
			final int columnCount = viewModel.getColumnCount();
			for (int column = 0; column < columnCount; column++) {
				if (viewModel.isNotNull(row, column) && viewModel.getValueAt(row, column) == null) {
					String trimmedMaskLabel = Strings.trimHtmlTagsFrom(viewModel.getColumnDesc(column).getMaskLabel());
					return Optional.of("<html>\"%s\" darf nicht leer sein!</html>".formatted(trimmedMaskLabel));
				}
			}
		}
		return Optional.empty();
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * This must be set before the dialog is shown to be attached for that showing.
	 */
	final void setListener(TableModelListener listener) {
		this.tableModelListener = listener;			
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("viewPanel", viewPanel)
				.add("validation", check)
				.toString();
	}

}
