/*
 * Shows a modal dialog for picking, sorting or filtering the columns of a view, with a grid of
 * column rows supplied by the owning view's panel. The grid panel's model and table selection
 * drive whether Set and Reset are enabled, and those buttons write true or false into the "P"
 * column of every selected row. On OK, the edited column descriptors are turned into a column,
 * sort or filter layout on the view descriptor, chosen by the dialog mode. While shown, the dialog
 * registers itself as an editor listener, so a finished edit with Enter presses OK.
 * Alt+Shift+Enter switches the grid between a narrow and a wide layout.
 */
package xcnf.core.view.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContext;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.swing.XJButton;
import xcnf.core.view.SingleValueModel;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.EditorListener;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;
import xcnf.core.view.table.ViewTable;

public final class CnfTableDialog extends JDialog implements TableModelListener,
    ListSelectionListener, EditorListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Dialog mode: selection data columns and layout.
	 */
	public static final int TABLE = 1;

	/**
	 * Dialog mode: sort columns and order.
	 */
	public static final int SORT = 3;

	/**
	 * Dialog mode: filter columns and condition.
	 */
	public static final int FILTER = 4;

	/**
	 * Mode given to the constructor (TABLE, SORT or FILTER); it picks both the title and which
	 * layout okAction writes back.
	 */
	private final int type;
	private final ViewDesc viewDesc;
	/**
	 * Shallow copy of the caller's array: the dialog's array is separate, but the descriptors are
	 * shared, so edits made through the grid still reach the caller's objects.
	 */
	private final AbstractColumnDesc[] columnDescs;
	private final boolean extended;
	private ViewPanel viewPanel;
	private ViewModel gridModel;
	private JButton okButton;
	private JButton setButton;
	private JButton resetButton;
	private JCheckBox scrollableBox;
	private MaskItem buttonsMaskItem;
	private JPanel mainPanel;
	/**
	 * Tracks the current Alt+Shift+Enter layout; it starts false, so the first toggle widens the
	 * grid.
	 */
	private boolean gridExtended;
	private final ViewContext context;
	/**
	 * True only for an extended dialog whose view lacks the CMD_LEFT property; only then is the
	 * Buttons field built.
	 */
	private final boolean showChangeButtonSize;
	/**
	 * May be null; okAction checks for that before calling it.
	 */
	private final OKAction additionalOkAction;

	/**
	 * OKAction - action handler for pressing the OK button
	 */
	public interface OKAction
	{
		void doOKAction();
	}

	// Initialization
	CnfTableDialog(int type, OKAction okAction, ViewDesc viewDesc,
			AbstractColumnDesc[] columnDescs, CnfView cnfView, boolean extended,
			boolean scrollbarFlagVisible)
	{
		super(Global.getMainFrame(), true);
		switch (type)
		{
			case TABLE:
				setTitle(Labels.configTableTitle());
				break;
			case SORT:
				setTitle(Labels.orderByTitle());
				break;
			case FILTER:
				setTitle(Labels.configFilterTitle());
				break;
			default:
				break;
		}
		this.type = type;
		this.viewDesc = viewDesc;
		this.columnDescs = columnDescs.clone();
		this.extended = extended;
		this.context = cnfView.getViewContext();
		additionalOkAction = okAction;
		// Computed before init, which reads it to decide whether to build the Buttons field.
		showChangeButtonSize = extended && !viewDesc.hasProperty(ViewProperties.ViewPropertyKey.CMD_LEFT);
		init(cnfView, scrollbarFlagVisible);
		pack();
	}

	private void init(CnfView cnfView, boolean scrollbarFlagVisible)
	{
		setButton = new XJButton().small();
		setButton.setText(Labels.setLabel());
		setButton.addActionListener(event -> setAction());
		resetButton = new XJButton().small();
		resetButton.setText(Labels.resetLabel());
		resetButton.addActionListener(event -> resetAction());
		okButton = new XJButton().width(14);
		okButton.setText(Labels.okLabel());
		okButton.addActionListener(event -> okAction());
		final JPanel buttonPanel = new JPanel();
		if (extended)
		{
			// The checkbox is created whenever the dialog is extended, even if it is not added to
			// the panel, so isScrollable still has a value to read.
			scrollableBox = new JCheckBox();
			scrollableBox.addActionListener(event -> okButton.requestFocusInWindow());
			scrollableBox.setSelected(viewDesc.isScrollable());
			if (scrollbarFlagVisible)
			{
				buttonPanel.add(new JLabel("Laufleiste"));
				buttonPanel.add(scrollableBox);
			}
			if (showChangeButtonSize)
			{
				buttonPanel.add(new JLabel("Buttons"));
				buildButtons(buttonPanel);
			}
		}
		buttonPanel.add(setButton);
		buttonPanel.add(resetButton);
		final JPanel okPanel = new JPanel();
		okPanel.add(okButton);
		final JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(buttonPanel, BorderLayout.CENTER);
		bottomPanel.add(okPanel, BorderLayout.EAST);
		mainPanel = new JPanel(new BorderLayout());
		viewPanel = cnfView.getGridPanel();
		gridModel = viewPanel.getViewModel();
		// The listener is registered before the first tableChanged call, so later model events
		// keep the Set and Reset buttons in step.
		gridModel.addTableModelListener(this);
		// Gives the buttons their starting state from whether the model is expanded; the
		// handleValueChange call below then sets both from the current selection.
		tableChanged(null);
		viewPanel.getOptionalJTable().ifPresent(table -> table.getSelectionModel().addListSelectionListener(this));
		viewPanel.start();
		handleValueChange();
		viewPanel.getCnfTable().setEditingClickCount(1);
		viewPanel.getCnfTable().setSurrendersFocusOnKeystroke(false);
		viewPanel.getOptionalJTable().ifPresent(table -> table.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent keyEvent)
			{
				// Only Enter is handled; every other key passes through to the table unchanged.
				if (keyEvent.getKeyCode() != KeyEvent.VK_ENTER)
				{
					return;
				}
				if (keyEvent.isAltDown() && keyEvent.isShiftDown())
				{
					extendGridModel();
				}
				else
				{
					// A plain Enter is consumed so the table does not act on it, and true is
					// passed to the editor listeners; while the dialog is shown it is one of them,
					// and its editingStopped clicks OK.
					keyEvent.consume();
					EditorControl.notifyListeners(true);
				}
			}
		}));
		mainPanel.add(viewPanel.getComponent(), BorderLayout.CENTER);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
		// The preferred size must be set before the constructor calls pack, or the dialog would be
		// packed to the grid's natural size.
		setGridSize();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Uses fixed column indices 0, 1 and 2, so the grid needs at least three columns; indices 8
	 * and 9 are guarded by length checks. Example with ten columns, turning on: column 2 is shown,
	 * column 1 gets width 270 and column 0 width 37, columns 3 to 9 move up one position, and
	 * columns 8 and 9 get width 60. Turning off gives 360, 40 and 40, and column 2 is hidden.
	 */
	private void extendGridModel(boolean extended)
	{
		gridExtended = extended;
		SimpleFilterPanel filterPanel = (SimpleFilterPanel) viewPanel.getFilterPanel();
		if (filterPanel != null)
		{
			String params = gridExtended ? "P 2 Attribut 1 COLUMN 1" : "P 2 Attribut 1";
			filterPanel.rebuild(params);
		}
		AbstractColumnDesc[] cds = gridModel.getAllColumnDescs();
		AbstractColumnDesc columnDesc = gridModel.getColumnDesc(2);
		columnDesc.setColumnPresent(extended);
		int displayColWidth = gridExtended ? 270 : 360;
		columnDesc = gridModel.getColumnDesc(1);
		columnDesc.setColumnWidth(displayColWidth);
		int presentColWidth = gridExtended ? 37 : 40;
		columnDesc = gridModel.getColumnDesc(0);
		columnDesc.setColumnWidth(presentColWidth);
		// Every column from index 3 on moves one position higher when column 2 is shown and one
		// lower when it is hidden, so toggling twice restores the positions.
		for (int k = 3; k < cds.length; k++)
		{
			cds[k].setColumnPosition(cds[k].columnPosition + (gridExtended ? 1 : -1));
		}
		int colWidth = gridExtended ? 60 : 40;
		if (cds.length > 8)
		{
			columnDesc = gridModel.getColumnDesc(8);
			columnDesc.setColumnWidth(colWidth);
		}
		if (cds.length > 9)
		{
			columnDesc = gridModel.getColumnDesc(9);
			columnDesc.setColumnWidth(colWidth);
		}
		// The table is configured and laid out again so it picks up the changed widths, positions
		// and visibility; then the panel is resized and the dialog repacked.
		ViewTable table = viewPanel.getCnfTable();
		table.configure();
		table.layoutDataTable();
		setGridSize();
		pack();
		repaint();
	}

	private void extendGridModel()
	{
		extendGridModel(!gridExtended);
	}

	private void setGridSize()
	{
		// The wide grid is 600 by 600 and the narrow one 400 by 500; callers pack afterwards so
		// the dialog takes this size.
		Dimension prefSize = gridExtended ? new Dimension(600, 600) : new Dimension(400, 500);
		mainPanel.setPreferredSize(prefSize);
	}

	private void buildButtons(JPanel panel)
	{
		// Builds a keylist column descriptor in code rather than taking one from the view;
		// parseParams is called last so it reads the type and editor settings set just before it.
		AbstractColumnDesc columnDesc = new ColumnDescKeylist<>("BUTTONS");
		columnDesc.columnLabel = "Buttons";
		columnDesc.dataType = ColumnDescs.dataTypeFrom(ColumnDescKeylist.class);
		columnDesc.typeParams = "SLI_ButtonsType";
		columnDesc.editorFactoryType = KeylistEditor.class.getName();
		columnDesc.editorFactoryParams = "SLI_ButtonsType";
		columnDesc.parseParams();
		SingleValueModel model = new SingleValueModel(context);
		model.setColumnDesc(columnDesc);
		MaskField maskField = new KeylistField();
		maskField.setMultipleEdit(true);
		buttonsMaskItem = new LabelMaskItem(maskField, model, 0);
		// The single-value model holds one value in row 0, which the field reads here and which
		// setButtons and getButtons use as well.
		buttonsMaskItem.loadValue(0);
		JComponent field = buttonsMaskItem.getField();
		Dimension dim = field.getPreferredSize();
		// Only the width is forced to 60; the field keeps its own preferred height.
		dim.width = 60;
		field.setPreferredSize(dim);
		panel.add(field);
	}

	// Base operations
	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			((SimpleViewPanel) viewPanel).doExpand();
			setButtons();
			Cursors.setDefaultCursor();
			// The push here and the pop below must stay paired, since every hide goes through
			// setVisible(false), including the one in okAction.
			EditorControl.pushListener(this);
		}
		else
		{
			EditorControl.popListener();
		}
		viewPanel.getOptionalJTable().ifPresent(JComponent::requestFocus);
		super.setVisible(visible);
	}

	@Override
	public void tableChanged(TableModelEvent event)
	{
		boolean isExpanded = gridModel.isExpanded();
		setButton.setEnabled(isExpanded);
		resetButton.setEnabled(isExpanded);
		if (isExpanded)
		{
			handleValueChange();
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		if (event.getValueIsAdjusting())
		{
			return;
		}
		handleValueChange();
	}

	private void handleValueChange()
	{
		// Set and Reset are usable only while at least one row is selected.
		final boolean hasSelection = ViewPanels.getSelectedRowCount(viewPanel) > 0;
		setButton.setEnabled(hasSelection);
		resetButton.setEnabled(hasSelection);
	}

	void setAction()
	{
		setPValueForSelection(Boolean.TRUE);
	}

	private void setPValueForSelection(Boolean value)
	{
		// With nothing selected the method returns before the selection is saved, so nothing is
		// changed.
		if (ViewPanels.isSelectionEmpty(viewPanel))
		{
			return;
		}
		viewPanel.saveSelection();
		// The column is looked up by its name "P", and the rows are converted to model indices, so
		// the right cells change even when the view is sorted.
		int pIndex = gridModel.findColumn("P");
		int[] selectedRows = ViewPanels.selectedModelRowsOf(viewPanel);
		for (int selectedRow : selectedRows)
		{
			gridModel.setValueAt(value, selectedRow, pIndex);
		}
		// The selection is cleared so it does not interfere with the write, then the saved
		// selection is restored, and focus moves to OK so Enter can confirm.
		viewPanel.getOptionalJTable().ifPresent(JTable::clearSelection);
		viewPanel.restoreSelection();
		okButton.requestFocus();
	}

	void resetAction()
	{
		setPValueForSelection(Boolean.FALSE);
	}

	void okAction()
	{
		// Without the layout right, nothing is written back to the view descriptor, but the extra
		// OK action still runs and the dialog still closes.
		if (viewDesc.hasLayoutRight())
		{
			switch (type)
			{
				case TABLE:
					// Only the table mode also reads the grid model, together with the
					// descriptors, to build its layout.
					viewDesc.setColumnLayout(ColumnDescs.getColumnLayout(columnDescs, gridModel));
					break;
				case SORT:
					viewDesc.setSortLayout(ColumnDescs.getSortLayout(columnDescs));
					break;
				case FILTER:
					viewDesc.setFilterLayout(ColumnDescs.getFilterLayout(columnDescs));
					break;
				default:
					break;
			}
		}
		if (additionalOkAction != null)
		{
			additionalOkAction.doOKAction();
		}
		setVisible(false);
	}

	public boolean isScrollable()
	{
		// Gives the checkbox state, which starts as the view's scrollable setting; the box exists
		// only when the dialog was built extended.
		return scrollableBox.isSelected();
	}

	private void setButtons()
	{
		if (buttonsMaskItem == null)
		{
			return;
		}
		// The view's current Buttons value is written into the model first and then loaded into
		// the field, so each show starts from the view's value.
		buttonsMaskItem.getDataModel().setValueAt(viewDesc.getButtons(), 0, 0);
		buttonsMaskItem.loadValue(0);
	}

	public int getButtons()
	{
		// Gives 0 when there is no Buttons field or its model holds null.
		Integer value = buttonsMaskItem == null ? null
				: (Integer) buttonsMaskItem.getDataModel().getValueAt(0, 0);
		return value != null ? value.intValue() : 0;
	}

	@Override
	public void editingStopped(boolean enter)
	{
		// Focus moves to OK after any finished edit; only an edit ended with Enter also presses
		// it.
		okButton.requestFocus();
		if (enter)
		{
			okButton.doClick();
		}
	}
}
