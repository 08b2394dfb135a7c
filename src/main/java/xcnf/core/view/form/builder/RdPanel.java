/*
 * Lets a user edit a grid form layout that is stored as an XML spec on the CnfBase, inside a
 * dialog that it owns. build() creates the column, row, item and attribute view panels and their
 * models, places buttons and property fields in a TableLayout, and creates the RdTableLayout that
 * holds the grid. It then calls init(), which either seeds a default grid or parses the existing
 * spec into a SimpleRdTableNode. Each editing action first calls saveStatus, which serialises the
 * grid with readXml and stores it as a snapshot row in XF_RECOVERY. Undo and redo step through
 * those snapshots, and restoreSpec rebuilds the whole panel from one. A static CopyPaste acts as
 * the clipboard for every instance; OK saves the spec, and Cancel deletes this layout's snapshots.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.keylist.Keylist;
import xcnf.core.parser.XmlInReader;
import xcnf.core.parser.XmlOutWriter;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescKeylistDouble;
import xcnf.core.view.column.ColumnDescKeylistString;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.ColumnDescRcDouble;
import xcnf.core.view.column.ColumnDescRcKeyList;
import xcnf.core.view.column.ColumnDescXtInteger;
import xcnf.core.view.column.FocusPolicy;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.value.generator.CurrentTimeGenerator;
import xcnf.core.view.column.value.generator.ValueGenerator;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.form.builder.CopyPaste.CopyDesc;
import xcnf.core.view.form.builder.CopyPaste.PasteParams;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.CmdPanelKeylist;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.FalseCondition;
import xcnf.core.view.table.DataModel;

public final class RdPanel extends JPanel implements RdSelListener {
	/**
	 * Serial Version UID.
	 * 
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Base label of the paste action; pasteActionNameForRemaining appends the count of items left
	 * to paste.
	 */
	private static final String PASTE_ACTION_NAME = "paste";
	private static final String ADD_NET_ITEM_DIALOG_TITLE = "Add NetItem";
	private static final int GAP_SIZE = 10;
	private static final double DEFAULT_ROW_HEIGHT = 20.0;
	private static final double DEFAULT_COLUMN_WIDTH = 94.0;
	private static final double DEFAULT_FIELD_SIZE = 20.0;
	/**
	 * Outer TableLayout sizes: column 0 and rows 4 and 9 use -1 (fill the remaining space), -2
	 * means preferred size, and the other values are fixed pixels. Constraint strings such as
	 * "1,0,f,f" used below index into these arrays as column,row.
	 */
	private static final double[][] SIZES = { { -1.0, DEFAULT_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH, DEFAULT_COLUMN_WIDTH },
		{ -2.0, -2.0, -2.0, DEFAULT_FIELD_SIZE, -1.0, -2.0, -2.0, -2.0, -2.0, -1.0, -2.0 } };
	/**
	 * Static, so the clipboard and its remaining count are shared by every RdPanel in the JVM and
	 * survive the removeAll/build cycle of restoreSpec.
	 */
	private static final CopyPaste COPY_PASTE = new CopyPaste();
	private final JDialog dialog;
	private final CnfBase base;
	private final ViewPanel viewPanel;
	/**
	 * Data view of the edited view, read only; initOptions hands it to the XmlToRdOptions.
	 */
	private ViewModel viewModel;
	/**
	 * Holds exactly one row, inserted by buildOptionsModel, so every read and write uses row 0.
	 */
	private ViewModel optionsViewModel;
	private ViewPanel columnPanel;
	private ViewModel columnModel;
	private ViewPanel rowPanel;
	private ViewModel rowModel;
	private ViewPanel itemPanel;
	private ViewModel itemModel;
	private ViewPanel attributePanel;
	private ViewModel attributeModel;
	private JPanel editPanel;
	private RdTableLayout editLayout;
	private Action pasteItemAction;
	private MaskItem columnTypeItem;
	private MaskItem columnSizeItem;
	private MaskItem rowTypeItem;
	private MaskItem rowSizeItem;
	private JPanel optionsPanel;
	private MaskItem clsItem;
	private MaskItem rwsItem;
	private MaskItem halignItem;
	private MaskItem valignItem;
	private XmlToRdOptions options;
	private final Defaults defaults;
	private SimpleRdTableNode tableNode;
	private ViewPanel myKlViewPanel;
	private String myCss;
	/**
	 * Nesting depth passed to the table nodes; inner tables added from here get level + 1.
	 */
	private final int level;
	private enum Direction {UP, DOWN, LEFT, RIGHT};
	private final ValueGenerator currentTimeGenerator = new CurrentTimeGenerator();
	/**
	 * Created lazily by undo or saveStatus. It is kept empty except while undo is walking the
	 * history loaded from XF_RECOVERY.
	 */
	private ViewModel recoveryViewModel;
	/**
	 * Index in recoveryViewModel of the snapshot shown last; -1 means no undo walk is in progress.
	 */
	private int recoveryRow = -1;
	/**
	 * XML of the newest snapshot written or loaded; saveStatus writes nothing while the grid still
	 * serialises to this.
	 */
	private String lastXml;
	/**
	 * Timestamp in milliseconds of the last snapshot; saveStatus uses it to keep snapshot times at
	 * least one second apart.
	 */
	private long lastTime;

	public RdPanel(JDialog dialog, ViewPanel viewPanel, CnfBase base, Defaults defaults, int level) {
		this.dialog = dialog;
		this.viewPanel = viewPanel;
		this.base = base;
		this.defaults = defaults;
		this.level = level;	
		// Closing the window goes through doCancel, so the user must confirm and the snapshots are
		// deleted; with DO_NOTHING_ON_CLOSE, the dialog stays open when the user declines.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent event) {
				doCancel();
			}
		});
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new FocusPolicy());
	}

	/**
	 * Order matters: the models must exist before the fields bound to them, buildOptionsModel must
	 * precede buildOModelItems, buildDataModel and the item panel must precede buildEditPanel
	 * (initOptions reads them), and buildCmdPanel adds the optionsPanel made in buildOModelItems.
	 * init() needs editLayout, and selectionChanged needs every MaskItem. restoreSpec calls this
	 * again after removeAll.
	 */
	public void build() throws IOException {

		makeModels();

		TableLayout layout = new TableLayout(SIZES);
		layout.setHGap(GAP_SIZE);
		layout.setVGap(GAP_SIZE);
		setLayout(layout);

		buildAddColumn();
		buildRemoveColumn();
		
		buildAddRow();
		buildRemoveRow();
		
		buildRight();
		buildLeft();
		buildDown();
		buildUp();
		
		buildUndoRepaint();
		
		buildAddItem();
		buildRemoveItem();
		buildCopyItem();
		buildPasteItem();
		
		buildCModelItems();
		buildRModelItems();
		
		buildOptionsModel();
		buildOModelItems();
		
		buildDataModel();
		buildAttribute();
		buildPropertyPanel();
		
		buildEditPanel();
		buildCmdPanel();
		
		init();

		selectionChanged();
		
		EditorControl.stopEditing();
	}

	/**
	 * Each editing button calls saveStatus before changing the grid, so the snapshot holds the
	 * state before the change and undo can return to it; any exception is reported instead of
	 * being thrown to Swing.
	 */
	private void buildAddColumn() {
		XJButton addColumnButton = new XJButton("addCol");
		addColumnButton.addActionListener(event -> {
			try {
				saveStatus();
				addColumn();	
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(addColumnButton, "1,0,f,f");
	}

	private void buildRemoveColumn() {
		XJButton removeColumnButton = new XJButton("remCol");
		removeColumnButton.addActionListener(event -> {
			try {
				saveStatus();
				removeColumn();
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(removeColumnButton, "4,0,f,f");
	}
	
	private void buildAddRow() {
		XJButton addRowButton = new XJButton("addRow");
		addRowButton.addActionListener(event -> {
			try {
				saveStatus();
				addRow();
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(addRowButton, "1,1,f,f");
	}

	private void buildRemoveRow() {
		XJButton removeRowButton = new XJButton("remRow");
		removeRowButton.addActionListener(event -> {
			try {
				saveStatus();
				removeRow();
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(removeRowButton, "4,1,f,f");
	}
	
	/**
	 * With Ctrl held, the right/left/down/up buttons call the layout's extend/shrink methods
	 * instead of moving the marked items.
	 */
	private void buildRight() {
		XJButton moveRightButton = new XJButton("right");
		moveRightButton.addActionListener(event -> {
			try {
				saveStatus();
				boolean ctrl = (event.getModifiers() & Event.CTRL_MASK) != 0;
				right(ctrl);
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(moveRightButton, "2,2,f,f");
	}
				
	private void buildLeft() {
		XJButton moveLeftButton = new XJButton("left");
		moveLeftButton.addActionListener(event -> {
			try {
				saveStatus();
				boolean ctrl = (event.getModifiers() & Event.CTRL_MASK) != 0;
				left(ctrl);
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(moveLeftButton, "1,2,f,f");
	}

	private void buildDown() {
		XJButton moveDownButton = new XJButton("down");
		moveDownButton.addActionListener(event -> {
			try {
				saveStatus();
				boolean ctrl = (event.getModifiers() & Event.CTRL_MASK) != 0;
				moveDown(ctrl);
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(moveDownButton, "3,2,f,f");
	}
	
	private void buildUp() {
		XJButton moveUpButton = new XJButton("up");
		moveUpButton.addActionListener(event -> {
			try {
				saveStatus();
				boolean ctrl = (event.getModifiers() & Event.CTRL_MASK) != 0;
				moveUp(ctrl);
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(moveUpButton, "4,2,f,f");
	}
	
	/**
	 * Ctrl removes the marked items first and adds the new item in their place; Alt asks for the
	 * field-only variant where the chosen type has one.
	 */
	private void buildAddItem() {
		XJButton addItemButton = new XJButton("addItem");
		addItemButton.addActionListener(event -> {
			try {
				saveStatus();
				boolean delAdd = (event.getModifiers() & Event.CTRL_MASK) != 0;
				boolean addField = (event.getModifiers() & Event.ALT_MASK) != 0;
				addItem(delAdd, addField);
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(addItemButton, "1,5,f,f");
	}

	/**
	 * Shift removes only the marked items and keeps their related net fields and key items.
	 */
	private void buildRemoveItem() {
		XJButton removeItemButton = new XJButton("remItem");
		removeItemButton.addActionListener(event -> {
			try {
				saveStatus();
				boolean special = (event.getModifiers() & Event.SHIFT_MASK) != 0;
				removeItem(special);
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(removeItemButton, "1,6,f,f");
	}
	
	/**
	 * Copying does not change the grid, so no snapshot is taken.
	 */
	private void buildCopyItem() {
		XJButton copyItemButton = new XJButton("copy");
		copyItemButton.addActionListener(event -> {
			try {
				copyItem();
			} catch (IOException exc) {
				Global.err(getViewContext(), exc);
			}
		});
		add(copyItemButton, "1,7,f,f");
	}

	/**
	 * An Action is used so the button label can be changed later to show the remaining clipboard
	 * count. Shift+Alt rewinds the shared clipboard. Otherwise Ctrl overwrites the marked items,
	 * Shift pastes one item per press instead of all at once, and Alt passes rightToPos.
	 */
	private void buildPasteItem() {
		pasteItemAction = new AbstractAction(PASTE_ACTION_NAME) {
			private static final long serialVersionUID = 1L;

			@Override public void actionPerformed(final ActionEvent event) {
				try {
					saveStatus();
					if (((event.getModifiers() & Event.SHIFT_MASK) != 0)
					 && ((event.getModifiers() & Event.ALT_MASK) != 0)) {
						COPY_PASTE.rewind();
						updateCopyGui(COPY_PASTE);
					} else {
						pasteItem(COPY_PASTE, (event.getModifiers() & Event.CTRL_MASK) != 0, (event.getModifiers() & Event.SHIFT_MASK) == 0, true, (event.getModifiers() & Event.ALT_MASK) != 0, true);
					}
				} catch (Exception exc) {
					Global.err(getViewContext(), exc);
				}
			}
		};
		add(new XJButton(pasteItemAction), "1,8,f,f");
		int remaining = COPY_PASTE.getRemaining();
		// Sets the label at once because the shared clipboard may still hold items copied before a
		// rebuild or in another panel.
		pasteItemAction.putValue(Action.NAME, pasteActionNameForRemaining(remaining));
	}
	
	/**
	 * Ctrl on undo opens a list of snapshots to pick from. Repaint rebuilds the panel from the
	 * current XML without writing a snapshot. Undo and redo do not call saveStatus up front.
	 */
	private void buildUndoRepaint() {
		JPanel panel = new JPanel(new VerticalFlowLayout());
		XJButton undoButton = new XJButton("undo");
		undoButton.addActionListener(event -> {
			boolean ctrl = (event.getModifiers() & Event.CTRL_MASK) != 0;
			try {
				undo(ctrl);
			} catch (Exception exc) {
				Global.err(getViewContext(), "Undo fehlgeschlagen", exc);
			}
		});
		panel.add(undoButton);
		XJButton redoButton = new XJButton("redo");
		redoButton.addActionListener(event -> {
			try {
				redo();
			} catch (IOException exc) {
				Global.err(getViewContext(), "Redo fehlgeschlagen", exc);
			}
		});
		panel.add(redoButton);
		panel.add(Box.createVerticalStrut(GAP_SIZE));
		panel.add(Box.createVerticalStrut(GAP_SIZE));
		XJButton repaintGuiButton = new XJButton("repaint");
		repaintGuiButton.addActionListener(event -> {
			try {
				restoreSpec(readXml());
			} catch (IOException exc) {
				Global.err(getViewContext(), exc);
			}
		});
		panel.add(repaintGuiButton);
		add(panel, "1,9,f,c");
	}
	
	/**
	 * Binds the XTYPE and XSIZE fields to the column model, so they show the values of the
	 * selected grid column; the descriptors get this panel through setRp.
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void buildCModelItems() {
		ColumnDescRcKeyList<Integer, String> cdKl = (ColumnDescRcKeyList<Integer, String>) ViewModels.findColumnDesc(columnModel, "XTYPE");
		cdKl.setRp(this);
		columnTypeItem = new LabelMaskItem(cdKl.createDataField(), columnModel, cdKl.columnIndex);
		add(columnTypeItem.getField(), "2,0,f,f");
		ColumnDescRcDouble cdXSize = (ColumnDescRcDouble) ViewModels.findColumnDesc(columnModel, "XSIZE");
		cdXSize.setRp(this);
		columnSizeItem = new LabelMaskItem(cdXSize.createDataField(), columnModel, cdXSize.columnIndex);
		add(columnSizeItem.getField(), "3,0,f,f");
	}
	
	@SuppressWarnings({ "unchecked", "boxing" })
	private void buildRModelItems() {
		ColumnDescRcKeyList<Integer, String> cdKl = (ColumnDescRcKeyList<Integer, String>) ViewModels.findColumnDesc(rowModel, "XTYPE");
		cdKl.setRp(this);
		rowTypeItem = new LabelMaskItem(cdKl.createDataField(), rowModel, cdKl.columnIndex);
		add(rowTypeItem.getField(), "2,1,f,f");
		ColumnDescRcDouble cdXSize = (ColumnDescRcDouble) ViewModels.findColumnDesc(rowModel, "XSIZE");
		cdXSize.setRp(this);
		rowSizeItem = new LabelMaskItem(cdXSize.createDataField(), rowModel, cdXSize.columnIndex);
		add(rowSizeItem.getField(), "3,1,f,f");
	}
	
	/**
	 * The TYPE field chooses which kind of item addItem and a double-click on an attribute create.
	 * GRID and LOCKED sit in optionsPanel, whose columns are 40 px, preferred, 80 px and fill
	 * wide. Each field loads row 0, the only row of the options model.
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void buildOModelItems() {
		AbstractColumnDesc columnDescType = ViewModels.findColumnDesc(optionsViewModel, "TYPE");
		MaskItem oTypeItem = new LabelMaskItem(columnDescType.createDataField(), optionsViewModel, columnDescType.columnIndex);
		oTypeItem.loadValue(0);
		add(oTypeItem.getField(), "1,4,f,b");

		optionsPanel = new JPanel();
		double[][] size = { { DEFAULT_ROW_HEIGHT * 2, -2.0, DEFAULT_ROW_HEIGHT * 4, -1.0 }, { -2.0 } };
		TableLayout layout = new TableLayout(size);
		layout.setHGap(GAP_SIZE);
		optionsPanel.setLayout(layout);

		AbstractColumnDesc columnDescGrid = ViewModels.findColumnDesc(optionsViewModel, "GRID");
		MaskItem oGridItem = new LabelMaskItem(columnDescGrid.createDataField(), optionsViewModel, columnDescGrid.columnIndex);
		oGridItem.loadValue(0);
		optionsPanel.add(oGridItem.getLabel(), "0,0,r,c");
		optionsPanel.add(oGridItem.getField(), "1,0,l,c");

		AbstractColumnDesc columnDescLocked = ViewModels.findColumnDesc(optionsViewModel, "LOCKED");
		LabelMaskItem item = new LabelMaskItem(columnDescLocked.createDataField(), optionsViewModel, columnDescLocked.columnIndex);
		item.loadValue(0);
		optionsPanel.add(item.getLabel(), "2,0,r,c");
		optionsPanel.add(item.getField(), "3,0,l,c");
	}
	
	/**
	 * Shows values in the property fields only when exactly one row is selected; with none or
	 * several selected the fields are cleared, so they never show one row of a multiple selection.
	 */
	@Override
	public void selectionChanged() {
		int[] selected = ViewPanels.selectedModelRowsOf(columnPanel);
		if (selected.length == 1) {
			columnTypeItem.loadValue(selected[0]);
			columnSizeItem.loadValue(selected[0]);
		}
		else {
			columnTypeItem.clearValue();
			columnSizeItem.clearValue();
		}
	
		int[] selectRowPanelRows = ViewPanels.selectedModelRowsOf(rowPanel);
		if (selectRowPanelRows.length == 1) {
			rowTypeItem.loadValue(selectRowPanelRows[0]);
			rowSizeItem.loadValue(selectRowPanelRows[0]);
		}
		else {
			rowTypeItem.clearValue();
			rowSizeItem.clearValue();
		}
		
		int[] selectedItemRows = ViewPanels.selectedModelRowsOf(itemPanel);		
		if (selectedItemRows.length == 1) {
			clsItem.loadValue(selectedItemRows[0]);
			rwsItem.loadValue(selectedItemRows[0]);
			halignItem.loadValue(selectedItemRows[0]);
			valignItem.loadValue(selectedItemRows[0]);
		}
		else {
			clsItem.clearValue();
			rwsItem.clearValue();
			halignItem.clearValue();
			valignItem.clearValue();
		}
	}

	/**
	 * The options model is built from OptionsModel's configurable parameters with no model type.
	 * Its single row starts with TYPE 2, which addItem maps to a mask item (a mask field with
	 * Alt), and with GRID on.
	 */
	private void buildOptionsModel() {
		optionsViewModel = ViewModelGenerators.generateViewModel(viewPanel.getViewContext(), "XF_OPTIONS", true, (viewContext, viewDesc) -> {
			viewDesc.setModelParams(ViewDescModifiers.configurableModelConfiguration(OptionsModel.class));
			viewDesc.setModelType(null);
		});
		
		int newRow = optionsViewModel.insertRow();
		ViewModels.setValueAt(optionsViewModel, Integer.valueOf(2), newRow, "TYPE");
		ViewModels.setValueAt(optionsViewModel, Boolean.TRUE, newRow, "GRID");
	}
	
	private void buildDataModel() {
		viewModel = ViewModelGenerators.generateViewModel(viewPanel.getViewContext(), base.getViewName(), base.getWhereTerm(), ViewDescModifiers.disableSelectFirst());
		// Sets editable to 0 on every column description, so the data view only supplies column
		// information to the layout.
		Stream.of(viewModel.getAllColumnDescs()).forEach(columnDesc -> columnDesc.editable = 0); // no editable field
	}
	
	/**
	 * Lists the attribute rows of the edited view (view_name = the base's view name).
	 * Double-clicking one adds an item for it, and the add methods read their column name from the
	 * selection here.
	 */
	@SuppressWarnings({ "boxing" })
	private void buildAttribute() throws IOException {
		makeAttributePanel();
		ViewModel model = attributePanel.getViewModel();
		model.refresh(Condition.of("view_name=?", base.getViewName()));
		add(attributePanel.getComponent(), "2,4,4,9,f,f");
	}

	/**
	 * Property bar in row 0 of the outer layout: for CLS, RWS, HALIGN and VALIGN a preferred-size
	 * label and a fill-width field, with 10 px gaps between the pairs, followed by the Properties
	 * button.
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	private void buildPropertyPanel() {
		double[][] size = { { -2.0, -1.0, GAP_SIZE, -2.0, -1.0, GAP_SIZE, -2.0, -1.0, GAP_SIZE, -2.0, -1.0, GAP_SIZE, -2.0, GAP_SIZE }, { -2.0 } };
		TableLayout layout = new TableLayout(size);
		layout.setHGap(GAP_SIZE);
		
		JPanel panel = new JPanel();
		panel.setLayout(layout);
		
		ColumnDescXtInteger columnDescCls = (ColumnDescXtInteger) ViewModels.findColumnDesc(itemModel, "CLS");
		columnDescCls.setRp(this);
		clsItem = new LabelMaskItem(columnDescCls.createDataField(), itemModel, columnDescCls.columnIndex);
		panel.add(clsItem.getLabel(), "0,0,r,c");
		panel.add(clsItem.getField(), "1,0,f,c");

		ColumnDescXtInteger columnDescRws = (ColumnDescXtInteger) ViewModels.findColumnDesc(itemModel, "RWS");
		columnDescRws.setRp(this);
		rwsItem = new LabelMaskItem(columnDescRws.createDataField(), itemModel, columnDescRws.columnIndex);
		panel.add(rwsItem.getLabel(), "3,0,r,c");
		panel.add(rwsItem.getField(), "4,0,f,c");

		ColumnDescRcKeyList<Integer, String> columnDescHalign = (ColumnDescRcKeyList<Integer, String>) ViewModels.findColumnDesc(itemModel, "HALIGN");
		columnDescHalign.setRp(this);
		halignItem = new LabelMaskItem(columnDescHalign.createDataField(), itemModel, columnDescHalign.columnIndex);
		panel.add(halignItem.getLabel(), "6,0,r,c");
		panel.add(halignItem.getField(), "7,0,f,c");
		
		ColumnDescRcKeyList<Integer, String> columnDescValign = (ColumnDescRcKeyList<Integer, String>) ViewModels.findColumnDesc(itemModel, "VALIGN");
		columnDescValign.setRp(this);
		valignItem = new LabelMaskItem(columnDescValign.createDataField(), itemModel, columnDescValign.columnIndex);
		panel.add(valignItem.getLabel(), "9,0,r,c");
		panel.add(valignItem.getField(), "10,0,f,c");
		
		XJButton propertiesButton = new XJButton("Properties...");
		propertiesButton.addActionListener(event -> {
			try {
				doProperties();
				editLayout.setFocus();
			} catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		panel.add(propertiesButton, "12,0,c,c");
		
		add(panel, "0,0,f,f");
	}
	
	/**
	 * Opens the item table in a ViewDialog. The OK callback applies the edited rows through
	 * saveProperties. The cancel callback rebuilds the panel from the XML captured before the
	 * dialog opened, so row edits are rolled back. Checked exceptions are wrapped in
	 * IllegalStateException because the callbacks cannot throw them.
	 */
	private void doProperties() throws Exception {
		ViewDialog viewDialog = new ViewDialog(Global.getMainFrame(), true);
		viewDialog.getContentPane().setLayout(new BorderLayout());
		String savedXml = readXml();
		AbstractCmdPanel cmd = new CmdPanelDialog(itemPanel, viewDialog, unused -> {
			try {
				saveProperties();
			} catch (Exception exc) {
				throw new IllegalStateException(exc);
			}
		}, unused -> {
			try {
				restoreSpec(savedXml);
			} catch (IOException exc) {
				throw new IllegalStateException(exc);
			}
		});
		cmd.init();
		viewDialog.getContentPane().add(cmd, BorderLayout.SOUTH);
		viewDialog.setViewPanel(itemPanel);
		viewDialog.setTitle(itemPanel.getViewModel().getCurrentTitle());
		viewDialog.pack();
		Utilities.centerDialogToReference(viewDialog, this);
		// Focuses the item table and scrolls its selected row into view; getSelectedRow returns -1
		// when nothing is selected, so the scroll is skipped.
		itemPanel.getOptionalJTable().ifPresent(table -> {
			table.requestFocus();
			int viewRowIndex = table.getSelectedRow();
			if (viewRowIndex != -1) {
				table.scrollRectToVisible(table.getCellRect(viewRowIndex, 0, true));
			}
		});
		viewDialog.setVisible(true);
	}

	/**
	 * Rebuilds the whole panel from the spec. build() adds every component again, so the old ones
	 * are removed first; this is the only way the GUI is refreshed after undo, redo or cancelling
	 * the properties dialog. lastXml stays the newest snapshot, which init() would set to the spec.
	 */
	private void restoreSpec(String xmlSpec) throws IOException {
		String newestXml = lastXml;
		base.setSpec(xmlSpec);
		removeAll();
		build();
		lastXml = newestXml;
		dialog.pack();
	}
	
	/**
	 * Takes a snapshot first so the property change can be undone. It then calls update on each
	 * row's node, skipping rows without an item panel or node and skipping inner table nodes, and
	 * then updates the outer table node. The closing getInsertPos, selectInTables and repaintGui
	 * sequence is the same refresh that move uses.
	 */
	@SuppressWarnings("boxing")
	private void saveProperties() throws Exception {
		saveStatus();
		int rows = itemModel.getRowCount();
		for (int i = 0; i < rows; ++i) {
			RdItemPanel rdItemPanel = ViewModels.getValueAt(itemModel, i, "ITEM_PANEL", RdItemPanel.class);
			if (rdItemPanel != null) {
				RdTableNode node = rdItemPanel.getNode();
				if (!(node instanceof RdInnerTableNode) && (node != null)) {
					node.update();
				}
			}
		}
		tableNode.update();
		editLayout.getInsertPos();
		editLayout.selectInTables();
		editLayout.repaintGui();
	}
	
	/**
	 * initOptions must run before RdTableLayout is created, because the layout takes the options
	 * and the options are then pointed back at the layout. The grid sits in a scroll pane with a
	 * 20 px top border.
	 */
	private void buildEditPanel() {
		JPanel mainPanel = new JPanel(new BorderLayout());		
		mainPanel.setBorder(new EmptyBorder(20, GAP_SIZE, 0, GAP_SIZE));
		editPanel = new XtJPanel();
		initOptions();
		editLayout = new RdTableLayout(this, dialog, editPanel, options);
		options.setTableLayout(editLayout);
		editLayout.setColPanel(columnPanel);
		editLayout.setRowPanel(rowPanel);		
		editLayout.setItemPanel(itemPanel);
		editLayout.setOptionsModel(optionsViewModel);		
		editLayout.setListener(this);
		editPanel.setLayout(editLayout);
		JScrollPane scrollPanel = new JScrollPane(editPanel);
		mainPanel.add(scrollPanel);
		add(mainPanel, "0,1,0,9,f,f");
	}

	private void buildCmdPanel() {
		JPanel buttonPanel = new JPanel();
		
		XJButton okButton = new XJButton(Labels.okLabel());
		okButton.addActionListener(event -> {
			try {
				doOk();
			}
			catch (Exception exc) {
				Global.err(getViewContext(), exc);
			}
		});
		buttonPanel.add(okButton, "2,0,c,c");

		XJButton cancelButton = new XJButton(Labels.cancelLabel());
		cancelButton.addActionListener(event -> doCancel());
		buttonPanel.add(cancelButton, "3,0,c,c");

		// Options occupy the bottom-left cell, and the OK/Cancel buttons span columns 1 to 4 of
		// the last row.
		add(optionsPanel, "0,10,f,f");
		add(buttonPanel, "1,10,4,10,r,c");
	}

	/**
	 * Bundles the shared context for parsing and editing: data model, edit panel, item model and
	 * item panel. The copy, move and save paths copy what they need from here into fresh
	 * RdToXmlOptions.
	 */
	private void initOptions() {
		options = new XmlToRdOptions(defaults, DataPanel.Mode.NORMAL, viewPanel, viewModel, viewPanel.getViewContext());
		options.setPanel(editPanel);
		options.setMustUse(true);
		options.setItemModel(itemModel);
		options.setItemPanel(itemPanel);
	}

	/**
	 * Without a spec, the grid is seeded with 3 columns and 2 rows, each 60 px (3 ×
	 * DEFAULT_ROW_HEIGHT), with nothing marked. With a spec, the XML is parsed and lastXml is set
	 * to it, so an unchanged first save writes no snapshot.
	 */
	private void init() throws IOException {
		String spec = base.getSpec();
		if (spec == null) {
			editLayout.setHGap(GAP_SIZE);
			editLayout.setVGap(GAP_SIZE);
			editLayout.insertColumn(0, DEFAULT_ROW_HEIGHT * 3);
			editLayout.insertRow(0, DEFAULT_ROW_HEIGHT * 3);
			editLayout.insertColumn(1, DEFAULT_ROW_HEIGHT * 3);
			editLayout.insertColumn(2, DEFAULT_ROW_HEIGHT * 3);
			editLayout.insertRow(1, DEFAULT_ROW_HEIGHT * 3);
			editLayout.demarkAll();
			// The table node of the new grid gets its item rows as a read one does, so the grid
			// can be written, named and saved.
			tableNode = new SimpleRdTableNode(options, base, options.getItemModel(), level);
			tableNode.insertIntoItemModel();
			tableNode.insertDefaultRows(options);
		} else {
			XmlInReader reader = new XmlInReader(new StringReader(spec));
			tableNode = new SimpleRdTableNode(options, base, options.getItemModel(), level);
			tableNode.xmlToRd(reader, options);
			lastXml = spec;
		}
	}
	
	private void addColumn() {
		editLayout.insertColumn();
	}

	private void removeColumn() {
		editLayout.removeColumn();
	}

	/**
	 * New rows are 60 px high; addColumn leaves the width to the layout.
	 */
	private void addRow() {
		editLayout.insertRow(DEFAULT_ROW_HEIGHT * 3);
	}
	
	private void removeRow() {
		editLayout.removeRow();
	}

	private void right(boolean ctrl) {
		if (ctrl) {
			editLayout.extendRight();
		} else {
			move(Direction.RIGHT);
		}
	}

	/**
	 * A field moves only if the item panel at its top-left cell (col1,row1) is marked. The label
	 * and field of one item can therefore move on their own or together; a part that does not
	 * exist never moves.
	 */
	private boolean hasToMoveField(CopyDesc copyDesc) {
		if (copyDesc.fieldConstraints == null) {
			return false;
		}
		
		RdItemPanel rip = editLayout.getMap()[copyDesc.fieldConstraints.col1][copyDesc.fieldConstraints.row1];
		return rip.isMarked();
	}

	private boolean hasToMoveLabel(CopyDesc copyDesc) {
		if (copyDesc.labelConstraints == null) {
			return false;
		}
		
		RdItemPanel rip = editLayout.getMap()[copyDesc.labelConstraints.col1][copyDesc.labelConstraints.row1];
		return rip.isMarked();
	}

	/**
	 * Moves by copying the marked items into a private CopyPaste (the shared clipboard stays
	 * unchanged), removing them, then pasting each one back at the nearest free offset in the
	 * chosen direction. setCopyPaste(true) is set on these options only, not on those used by
	 * copyItem or readXml.
	 */
	@SuppressWarnings("boxing")
	private void move (Direction direction) {
		try {
			RdToXmlOptions copyOptions = new RdToXmlOptions(tableNode.getOptions().getDefaults(), options.getContext());
			copyOptions.setPanel(options.getPanel());
			copyOptions.setTableLayout(options.getTableLayout());
			copyOptions.setItemPanel(options.getItemPanel());
			copyOptions.setCopyPaste(true);
			copyOptions.setNsd(options.getNsd());
			copyOptions.setRdNetSourceDesc(options.getRdNetSourceDesc());
			CopyPaste copyPaste = new CopyPaste();
			copyPaste.copy(editLayout, null, copyOptions);
			CopyDesc[] copyDescs = copyPaste.getCopyDesc();
			if (copyDescs.length == 0) {
				return;
			}

			boolean[] moveLabels = new boolean[copyDescs.length];
			boolean[] moveFields = new boolean[copyDescs.length];
			for (int i = 0; i < moveLabels.length; ++i) {
				CopyDesc copyDesc = copyDescs[i];
				moveLabels[i] = hasToMoveLabel(copyDesc);
				moveFields[i] = hasToMoveField(copyDesc);
			}

			// Removes the marked items without removing net fields, since they are pasted again
			// below.
			removeSubItem();
			
			editLayout.pGetFree();

			// cells of parts that stay in place are blocked while searching a free target
			for (int i = 0; i < copyDescs.length; ++i) {
				if (!moveLabels[i] && (copyDescs[i].labelConstraints != null))
					editLayout.pSetFree(copyDescs[i].labelConstraints.col1, copyDescs[i].labelConstraints.row1, false);
				if (!moveFields[i] && (copyDescs[i].fieldConstraints != null))
					editLayout.pSetFree(copyDescs[i].fieldConstraints.col1, copyDescs[i].fieldConstraints.row1, false);
			}

			boolean free = false;
			boolean canMove = true;
			int add = 0;
			// Tries offsets 1, 2, 3 … in the chosen direction until every moving part fits on free
			// cells. The search stops as soon as any part would cross the grid edge; for RIGHT
			// that is when col2 reaches the column count, for LEFT when col1 reaches -1.
			while (canMove && !free) {
				free = true;
				++add;
				for (int i = 0; i < copyDescs.length; ++i) {
					boolean moveLabel = moveLabels[i];
					boolean moveField = moveFields[i];
					int addLabelCol = 0;
					int addFieldCol = 0;
					int addLabelRow = 0;
					int addFieldRow = 0;
					int limitCol = 0;
					int limitRow = 0;
					switch (direction) {
					case UP:
						if (moveLabel) {
							addLabelRow -= add;							
						}
						if (moveField) {
							addFieldRow -= add;
						}
						limitRow = -1;
						limitCol = editLayout.getColumns();
						break;
					case DOWN:
						if (moveLabel) {
							addLabelRow += add;
						}
						if (moveField) {
							addFieldRow += add;
						}
						limitRow = editLayout.getRows();
						limitCol = editLayout.getColumns();
						break;
					case LEFT:
						if (moveLabel) {
							addLabelCol -= add;
						}
						if (moveField) {
							addFieldCol -= add;
						}
						limitCol = -1;
						limitRow = editLayout.getRows();
						break;
					case RIGHT:
						if (moveLabel) {
							addLabelCol += add;
						}
						if (moveField) {
							addFieldCol += add;
						}
						limitCol = editLayout.getColumns();
						limitRow = editLayout.getRows();
						break;
					}
					if (copyDescs[i].labelConstraints != null) {
						int col1 = copyDescs[i].labelConstraints.col1 + addLabelCol;
						int col2 = copyDescs[i].labelConstraints.col2 + addLabelCol;
						if ((col1 == limitCol) || (col2 == limitCol)) {
							canMove = false;
							break;
						}
						int row1 = copyDescs[i].labelConstraints.row1 + addLabelRow;
						int row2 = copyDescs[i].labelConstraints.row2 + addLabelRow;
						if ((row1 == limitRow) || (row2 == limitRow)) {
							canMove = false;
							break;
							
						}
						if (moveLabel && !editLayout.pIsFree(col1, col2, row1, row2)) {
							free = false;
							break;
						}
					}
					if (copyDescs[i].fieldConstraints != null) {
						int col1 = copyDescs[i].fieldConstraints.col1 + addFieldCol;
						int col2 = copyDescs[i].fieldConstraints.col2 + addFieldCol;
						if ((col1 == limitCol) || (col2 == limitCol)) {
							canMove = false;
							break;
						}
						int row1 = copyDescs[i].fieldConstraints.row1 + addFieldRow;
						int row2 = copyDescs[i].fieldConstraints.row2 + addFieldRow;
						if ((row1 == limitRow) || (row2 == limitRow)) {
							canMove = false;
							break;
							
						}
						if (moveField && !editLayout.pIsFree(col1, col2, row1, row2)) {
							free = false;
							break;
						}
					}
				}
			}
			
			// When no free spot exists, the offset becomes 0 and every part is pasted back where
			// it was, so a blocked move leaves the layout unchanged.
			if (!canMove) add = 0;
			
			for (int i = 0; i < copyDescs.length; ++i) {
				if (!moveLabels[i] && (copyDescs[i].labelConstraints != null))
					editLayout.pSetFree(copyDescs[i].labelConstraints.col1, copyDescs[i].labelConstraints.row1, true);
				if (!moveFields[i] && (copyDescs[i].fieldConstraints != null))
					editLayout.pSetFree(copyDescs[i].fieldConstraints.col1, copyDescs[i].fieldConstraints.row1, true);
			}
			
			// For each item, only its target label cell (or field cell, if it has no label) is
			// marked, because the paste methods place items at the insert position taken from the
			// marked cells. pasteSingle gets the field target explicitly; a field on its own goes
			// through pasteItem one item at a time.
			for (int i = 0; i < copyDescs.length; ++i) {
				editLayout.demarkAll();
				boolean moveLabel = moveLabels[i];
				boolean moveField = moveFields[i];
				int addLabelCol = 0;
				int addFieldCol = 0;
				int addLabelRow = 0;
				int addFieldRow = 0;
				switch (direction) {
				case UP:
					if (moveLabel && canMove) {
						addLabelRow -= add;							
					}
					if (moveField && canMove) {
						addFieldRow -= add;
					}
					break;
				case DOWN:
					if (moveLabel && canMove) {
						addLabelRow += add;
					}
					if (moveField && canMove) {
						addFieldRow += add;
					}
					break;
				case LEFT:
					if (moveLabel && canMove) {
						addLabelCol -= add;
					}
					if (moveField && canMove) {
						addFieldCol -= add;
					}
					break;
				case RIGHT:
					if (moveLabel && canMove) {
						addLabelCol += add;
					}
					if (moveField && canMove) {
						addFieldCol += add;
					}
					break;
				}
				if (copyDescs[i].labelConstraints != null) {
					int col = copyDescs[i].labelConstraints.col1 + addLabelCol;
					int row = copyDescs[i].labelConstraints.row1 + addLabelRow;
					editLayout.getMap()[col][row].setMarked(true);
					editLayout.getInsertPos();
					if (copyDescs[i].fieldConstraints != null) {
						copyPaste.pasteSingle(editLayout, base, level, options, copyDescs[i].fieldConstraints.col1 + addFieldCol, copyDescs[i].fieldConstraints.row1 + addFieldRow, false);
					}
					else {
						copyPaste.pasteSingle(PasteParams.of(editLayout, base, level, options, false));
					}
				}
				else {
					int col = copyDescs[i].fieldConstraints.col1 + addFieldCol;
					int row = copyDescs[i].fieldConstraints.row1 + addFieldRow;
					editLayout.getMap()[col][row].setMarked(true);
					editLayout.getInsertPos();
					pasteItem(copyPaste, false, false, false, false, false);				
				}
			}
			editLayout.demarkAll();

			// Marks the new positions of every moved part, so the moved items stay selected and
			// the same button can be pressed again to move them further.
			for (int i = 0; i < copyDescs.length; ++i) {
				boolean moveLabel = moveLabels[i];
				boolean moveField = moveFields[i];
				int addLabelCol = 0;
				int addFieldCol = 0;
				int addLabelRow = 0;
				int addFieldRow = 0;
				switch (direction) {
				case UP:
					if (moveLabel && canMove) {
						addLabelRow -= add;							
					}
					if (moveField && canMove) {
						addFieldRow -= add;
					}
					break;
				case DOWN:
					if (moveLabel && canMove) {
						addLabelRow += add;
					}
					if (moveField && canMove) {
						addFieldRow += add;
					}
					break;
				case LEFT:
					if (moveLabel && canMove) {
						addLabelCol -= add;
					}
					if (moveField && canMove) {
						addFieldCol -= add;
					}
					break;
				case RIGHT:
					if (moveLabel && canMove) {
						addLabelCol += add;
					}
					if (moveField && canMove) {
						addFieldCol += add;
					}
					break;
				}
				if ((copyDescs[i].labelConstraints != null) && moveLabel) {
					int col = copyDescs[i].labelConstraints.col1 + addLabelCol;
					int row = copyDescs[i].labelConstraints.row1 + addLabelRow;
					editLayout.getMap()[col][row].setMarked(true);
				}
				if ((copyDescs[i].fieldConstraints != null) && moveField) {
					int col = copyDescs[i].fieldConstraints.col1 + addFieldCol;
					int row = copyDescs[i].fieldConstraints.row1 + addFieldRow;
					editLayout.getMap()[col][row].setMarked(true);
				}
			}
			editLayout.getInsertPos();
			editLayout.selectInTables();
			editLayout.repaintGui();
		} catch (IOException exc) {
			Global.err(getViewContext(), "can't move item", exc);
		}
	}
	
	private void left(boolean ctrl) {
		if (ctrl) {
			editLayout.shrinkLeft();
		}
		else {
			move(Direction.LEFT);
		}
	}

	private void moveDown(boolean ctrl) {
		if (ctrl) {
			editLayout.extendDown();
		}
		else {
			move(Direction.DOWN);
		}
	}

	private void moveUp(boolean ctrl) {
		if (ctrl) {
			editLayout.shrinkUp();
		}
		else {
			move(Direction.UP);
		}
	}

	/**
	 * The first undo takes a snapshot of the current grid and then loads every snapshot for this
	 * view and table name. It starts at row 1, so row 0 is not the first one restored; later undos
	 * step one row further. Any edit between undos calls saveStatus, which empties the model, so
	 * the next undo loads the history again.
	 */
	private void undo(boolean ctrl) throws Exception {
		if (recoveryViewModel == null) {
			makeRecoveryModel();
		}
		if (recoveryViewModel.getRowCount() == 0) {
			saveStatus();
			String viewName = base.getViewName();
			String name = getTableNode().getName();
			String whereTerm = "view_name=? and name=?";
			recoveryViewModel.refresh(Condition.of(whereTerm, viewName, name));
			if (recoveryViewModel.getRowCount() == 0) {
				return;
			}
			recoveryRow = 1;
		}
		else {
			++recoveryRow;
		}
		// With Ctrl the user picks the snapshot in a dialog; a returned row of -1 (cancelled or
		// nothing selected) keeps the step-by-step position.
		if (ctrl) {
			int recRow = getRecoveryRow();
			if (recRow != -1) recoveryRow = recRow;
		}
		// Past the end, the position is clamped to the row count and nothing is restored. With 5
		// rows, an undo at row 4 stops at 5, and a redo then returns to row 4.
		if (recoveryRow >= recoveryViewModel.getRowCount()) {
			recoveryRow = recoveryViewModel.getRowCount();
			return;
		}
		String xml = ViewModels.getValueAt(recoveryViewModel, recoveryRow, "XML", String.class);
		restoreSpec(xml);		
	}

	/**
	 * Shows the snapshots in a generated view dialog and returns the row chosen in its
	 * CmdPanelRecovery after setVisible returns; -1 is treated by undo as no choice.
	 */
	int getRecoveryRow() {
		ViewDialogGenerator vdg = ViewDialogGenerator.generator(viewPanel.getViewContext());
		vdg.setViewModel(recoveryViewModel);
		ViewDialog viewDialog = vdg.makeViewDialog(ViewPanels.getOwnerOf(viewPanel));
		CmdPanelRecovery cmd = (CmdPanelRecovery) viewDialog.getViewPanel().getCmdPanel();
		Utilities.centerDialogToReference(viewDialog, this);
		viewDialog.setVisible(true);		
		return cmd.getRow();
	}
	
	/**
	 * Steps back toward row 0 of the loaded snapshots. From row 0 the position drops to -1 and
	 * nothing is restored; a later undo then restores row 0 again.
	 */
	private void redo() throws IOException {
		if (recoveryViewModel == null || recoveryRow < 0) {
			return;	
		}
		--recoveryRow;
		if (recoveryRow < 0) {
			return;
		}
		String xml = ViewModels.getValueAt(recoveryViewModel, recoveryRow, "XML", String.class);
		restoreSpec(xml);
	}
	
	/**
	 * TYPE in row 0 of the options model selects the kind of item. Values not listed in the switch
	 * add nothing, but selectionChanged still runs. saveSelection/restoreSelection keep the marked
	 * cells through removeItem, so a Ctrl-add lands where the removed items were.
	 */
	public void addItem(boolean delAdd, boolean addField) throws IOException {
		if (delAdd) {
			boolean[][] sel = editLayout.saveSelection();
			removeItem(false);
			editLayout.restoreSelection(sel);
		}
		Integer type = ViewModels.getValueAt(optionsViewModel, 0, "TYPE", Integer.class);
		switch (type.intValue()) {
		case 2 : if (addField) {
				 	addMaskField();
				 }
				 else {
					 addMaskItem();
				 }                break;
		case 3 : addLabelItem();   break;
		case 4 : addButtonItem();  break;
		case 13: addMaskField();   break;
		case 15: addTableItem();  break;
		case 16: addPanelItem();  break;
		case 20: addImageItem();   break;
		case 21: addChoiceItem();  break;
		case 22: addChoiceField(); break;
		case 23: addNetItem();     break;
		case 30: addKeyItem(false);    break;
		case 31: addKeyItem(true);    break;
		case 33: addLinkItem();    break;
		case 35: addCustomItem();  break;
		}
		selectionChanged();
	}
	
	/**
	 * Items tied to an attribute need exactly one selected row in the attribute list; otherwise
	 * they return without adding anything or showing a message.
	 */
	private void addMaskItem() throws IOException {
		String columnName = getSelectedColumnName();
		if (columnName == null) {
			return;
		}
		doPaste(RdMaskItemNode.makeDefaultXml(0, 0, columnName));
	}
	
	private void addMaskField() throws IOException {
		String columnName = getSelectedColumnName();
		if (columnName == null) {
			return;
		}
		doPaste(RdMaskFieldNode.makeDefaultXml(0, 0, columnName));
	}
	
	private void addLabelItem() throws IOException {
		doPaste(RdLabelNode.makeDefaultXml(0, 0));
	}
	
	private void addButtonItem() throws IOException {
		doPaste(RdButtonNode.makeDefaultXml(0, 0));
	}
	
	private void addImageItem() throws IOException {
		doPaste(RdImageNode.makeDefaultXml(0, 0));
	}
	
	private void addCustomItem() throws IOException {
		doPaste(RdCustomNode.makeDefaultXml(0, 0));
	}
	
	private void addPanelItem() throws IOException {
		doPaste(RdPanelNode.makeDefaultXml(0, 0));
	}

	private void addLinkItem() throws IOException {
		doPaste(RdLinkNode.makeDefaultXml(0, 0));
	}
	
	private void addChoiceItem() throws IOException {
		String columnName = getSelectedColumnName();
		if (columnName == null) {
			return;
		}
		doPaste(RdChoiceItemNode.makeDefaultXml(0, 0, columnName));
	}

	private void addChoiceField() throws IOException {
		String columnName = getSelectedColumnName();
		if (columnName == null) {
			return;
		}
		doPaste(RdChoiceFieldNode.makeDefaultXml(0, 0, columnName));
	}

	/**
	 * A net item is added only if both checks pass. The column must be a keylist or
	 * multiple-choice attribute, and no net item may exist yet for it; each check shows its own
	 * message when it fails.
	 */
	private void addNetItem() throws IOException {
		String columnName = getSelectedColumnName();
		if (columnName != null) {
			if (!checkNetColumn(columnName) && !checkNetField(columnName)) {
				doPaste(RdNetItemNode.makeDefaultXml(false, 0, 0, columnName));
			}
		}
	}
	
	/**
	 * Wraps a default item XML in a private one-column CopyPaste and pastes it all at once at the
	 * insert position; updateCopyGui ignores private clipboards, so the paste label does not
	 * change.
	 */
	private final void doPaste(String xml) throws IOException {
		CopyPaste copyPaste = new CopyPaste();
		copyPaste.copy(xml, 1, -2.0, -1.0, -2.0);
		pasteItem(copyPaste, false, true, false, false, false);
	}
	
	/**
	 * Returns true when adding must stop: the column is missing from the data view, or its
	 * descriptor is not one of the five keylist or multiple-choice types.
	 */
	private boolean checkNetColumn(String columnName) {
		int index = viewModel.findColumn(columnName);
		if (index == -1) {
			JOptionPane.showMessageDialog(this, "ungültiges Attribut (" + columnName + ")!", ADD_NET_ITEM_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
			return true;
		}
		else {
			AbstractColumnDesc columnDesc = viewModel.getColumnDesc(index);
			if (!(columnDesc instanceof ColumnDescKeylist) &&
			    !(columnDesc instanceof ColumnDescKeylistDouble) &&
			    !(columnDesc instanceof ColumnDescKeylistString) &&
			    !(columnDesc instanceof ColumnDescMultipleChoice) &&
			    !(columnDesc instanceof ColumnDescMultipleChoiceLong)) {
			    JOptionPane.showMessageDialog(this, "Attribut (" + columnName + ") hat ungeeigneten Datentyp!", ADD_NET_ITEM_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks only at the first row with TYPE 24 for this column. It returns true (and informs the
	 * user) only when that row's node reports isNetItem; otherwise it returns false.
	 */
	@SuppressWarnings("boxing")
	private boolean checkNetField(String columnName) {
		int rows = options.getItemModel().getRowCount();
		for (int i = 0; i < rows; ++i) {
			int type = ViewModels.getValueAt(options.getItemModel(), i, "TYPE", Integer.class);
			if (type == 24) {
				String miColumnName = ViewModels.getValueAt(options.getItemModel(), i, "MI_COLUMN_NAME", String.class);
				if (miColumnName.equals(columnName)) {
					RdNetItemNode node = ViewModels.getValueAt(options.getItemModel(), i, "TABLE_NODE", RdNetItemNode.class);
					if (node.isNetItem()) {
						JOptionPane.showMessageDialog(this, "Element (" + columnName + ") schon vorhanden!", ADD_NET_ITEM_DIALOG_TITLE, JOptionPane.INFORMATION_MESSAGE);
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the first item row with TYPE 24 whose MI_COLUMN_NAME matches, or -1; rows with no
	 * TYPE are skipped.
	 */
	@SuppressWarnings("boxing")
	static int findNetAnchor(ViewModel itemModel, String columnName) {
		int rows = itemModel.getRowCount();
		for (int i = 0 ; i < rows; ++i) {
			Integer type = ViewModels.getValueAt(itemModel, i, "TYPE", Integer.class);
			if (type != null) {
				if (type == 24) {
					String miColumnName = ViewModels.getValueAt(itemModel, i, "MI_COLUMN_NAME", String.class);
					if (miColumnName.equals(columnName)) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	private static void addNetField(XmlToRdOptions options, String columnName) throws IOException {
		RdNetItemNode.makeDefaultNode(true, options, -1, -1, columnName);		
	}
	
	/**
	 * The user picks keys from the column's keylist in a dialog. If any picked key already has a
	 * key item, nothing is added. If the dialog marked the keys as copied, they go to the shared
	 * clipboard; otherwise each key is pasted at once.
	 */
	@SuppressWarnings("boxing")
	private void addKeyItem(boolean isFieldOnly) throws IOException {
		String columnName = getSelectedColumnName();
		if (columnName == null) {
			informUser(this, "Kein Attribut markiert!", "add KeyItem");
			return;
		}
		
		DataModel dataModel = options.getDataModel();
		final int column = dataModel.findColumn(columnName);
		if (column == -1) {
			return;
		}
		
		// Only keylist and multiple-choice descriptors have a keylist; every other edit descriptor
		// gives null and the user is informed.
		final Keylist<?, ?> keylist = switch (dataModel.getEditDesc(column)) {
			case ColumnDescKeylist<?, ?> columnDescKeylist -> columnDescKeylist.getKeylist();
			case ColumnDescMultipleChoice columnDescMultipleChoice -> columnDescMultipleChoice.getKeylist();
			case ColumnDescMultipleChoiceLong columnDescMultipleChoiceLong -> columnDescMultipleChoiceLong.getKeylist();
			default -> null;
		};
		if (keylist == null) {
			informUser(this, "Keine Schlüsselliste gefunden!", "add KeyItem");
			return;
		}
		
		final ViewPanel viewDialogPanel;
		final CmdPanelKeylist cmd;
		// The keylist panel is cached and reused while its model is still the keylist's base
		// model; otherwise a new one is built and the keylist is passed to its command panel.
		if ((myKlViewPanel == null) || (myKlViewPanel.getViewModel() != keylist.getBaseModel())) {
			viewDialogPanel = makeKeylistViewPanel(keylist);
			cmd = (CmdPanelKeylist) viewDialogPanel.getCmdPanel();
			cmd.setKeylist(keylist);
			myKlViewPanel = viewDialogPanel; 
		}
		else {
			viewDialogPanel = myKlViewPanel;
			cmd = (CmdPanelKeylist) viewDialogPanel.getCmdPanel();
		}
		

		ViewDialog viewDialog = new ViewDialog(Global.getMainFrame(), true);
		viewDialog.setTitle("Schlüsselliste: " + "   " + keylist.getKeylistName());
		viewDialog.setViewPanel(viewDialogPanel);
		viewDialog.pack();
		Utilities.centerDialogToReference(viewDialog, this);
		viewDialog.setVisible(true);
		
		// Null keys mean the dialog returned no choice, so nothing is added.
		Object[] keys = cmd.getKeys();
		if (keys == null) {
			return;
		}
		
		for (Object key : keys) {
			if (checkKey(itemModel, columnName, key, keylist.getValue(key))) {
				return;
			}
		}
		
		// Index of the net source for this column; getNs creates the source if needed, and the
		// index goes into every key item's XML.
		int index = getNs(options, columnName);
			
		// Copied keys become one clipboard entry per key, each in row i of a single column pair.
		// The column sizes are {20} or {preferred, 20}, with one preferred-height row per key, so
		// a later paste places them as a block.
		if (cmd.isCopied()) {
			CopyDesc[] copyDesc = new CopyDesc[keys.length];
			for (int i = 0; i < keys.length; ++i) {
				String xml = RdKeyItemNode.makeDefaultXml(isFieldOnly, 0, i, index, keys[i]);
				CopyPaste copyPaste = new CopyPaste();
				int cols = isFieldOnly ? 1 : 2;
				copyPaste.copy(xml, cols, -2.0, DEFAULT_FIELD_SIZE, -2.0);
				copyDesc[i] = copyPaste.getCopyDesc()[0];
			}
			double[] colSize = isFieldOnly ? new double[] { DEFAULT_FIELD_SIZE } : new double[] { -2.0, DEFAULT_FIELD_SIZE };
			double[] rowSize = new double[keys.length];
			for (int i = 0; i < keys.length; ++i) {
				rowSize[i] = -2.0;
			}
			COPY_PASTE.setCopyDesc(copyDesc, colSize, rowSize);
			updateCopyGui(COPY_PASTE);
		}
		else {
			for (Object key : keys) {
				String xml = RdKeyItemNode.makeDefaultXml(isFieldOnly, 0, 0, index, key);
				CopyPaste copyPaste = new CopyPaste();
				int cols = isFieldOnly ? 1 : 2;
				copyPaste.copy(xml, cols, -2.0, DEFAULT_FIELD_SIZE, -2.0);
				pasteItem(copyPaste, false, true, false, false, false);
			}
		}
	}
	
	/**
	 * A duplicate is a row with TYPE 31 for the same column whose KI_KEY equals key.toString();
	 * the message names the key by its keylist label.
	 */
	@SuppressWarnings("boxing")
	private boolean checkKey(ViewModel itemModel, String columnName, Object key, Object label) {
		int rows = itemModel.getRowCount();
		for (int i = 0; i < rows; ++i) {
			int type = ViewModels.getValueAt(itemModel, i, "TYPE", Integer.class);
			if (type == 31) {
				String miColumnName = ViewModels.getValueAt(itemModel, i, "MI_COLUMN_NAME", String.class);
				if (miColumnName.equals(columnName)) {
					String keyColumn = ViewModels.getValueAt(itemModel, i, "KI_KEY", String.class);
					if (keyColumn.equals(key.toString())) {
						JOptionPane.showMessageDialog(this, "Element (" + label + ") schon vorhanden!", "add KeyItem/KeyField", JOptionPane.INFORMATION_MESSAGE);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the index of the column's net source. If there is no source array or no match, a net
	 * field is added for the column and the search runs again.
	 */
	static int getNs(XmlToRdOptions options, String columnName) throws IOException {
		NetSource[] nestSources = options.getNsd().getNetSources();
		if (nestSources == null) {
			addNetField(options, columnName);
			nestSources = options.getNsd().getNetSources();
		}
		for (int i = 0; i < nestSources.length; ++i) {
			if (nestSources[i].getColumnName().equals(columnName)) {
				return i;
			}
		}
		addNetField(options, columnName);
		return getNs(options, columnName);
	}
	
	/**
	 * getSlot(1, 1) gives the constraints of the target cell; when it returns null the user is
	 * informed and nothing is added. The inner table gets a nesting level one deeper than this
	 * panel.
	 */
	private void addTableItem() throws IOException {
		TableLayoutConstraints tlc = editLayout.getSlot(1, 1);
			
		if (tlc == null) {
			JOptionPane.showMessageDialog(this, "Wählen Sie eine leere Zelle!", "add TableItem", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		RdInnerTableNode.makeDefaultNode(base, tlc, options, level + 1);
	}
	
	private ViewPanel makeKeylistViewPanel(Keylist<?, ?> keylist) {
		ViewModel model = keylist.getBaseModel();
		ViewPanelGenerator<?> vpg = ViewPanelGenerator.generator(viewPanel.getViewContext());
		vpg.setViewModel(model, makeKeylistViewDesc(keylist));
		ViewPanel keylistPanel = vpg.generateViewPanel();
		keylistPanel.init();
		keylistPanel.start();
		return keylistPanel;
	}
	
	/**
	 * The column layout string lists name, model index and width for the key (20) and the value
	 * (120); the dialog is 240 wide and its top is set to 340.
	 */
	@SuppressWarnings("boxing")
	private static ViewDesc makeKeylistViewDesc(Keylist<?, ?> keylist) {
		ViewDesc viewDesc = new ViewDesc();
		viewDesc.setStdButtons(false);
		viewDesc.setCmdPanelType(CmdPanelKeylist.class.getName());
		ViewModel model = keylist.getBaseModel();
		int keyIndex = keylist.getKeyIndex();
		int valueIndex = keylist.getValueIndex();
		AbstractColumnDesc keyCd = model.getColumnDesc(keyIndex);
		AbstractColumnDesc valueCd = model.getColumnDesc(valueIndex);
		viewDesc.setColumnLayout(keyCd.getColumnName() + " " + keyIndex + " 20 "
				+ valueCd.getColumnName() + " " + valueIndex + " 120");
		viewDesc.setXWidth(240);
		viewDesc.setYTop(300 + 20 + 20);
		return viewDesc;
	}
	
	/**
	 * Collects the MI_COLUMN_NAME of each marked RdNetItemNode whose item row has TYPE 14. A panel
	 * found in several cells of the map adds its name more than once; this does no harm because
	 * removeNetField returns when no row is found.
	 */
	@SuppressWarnings("boxing")
	private List<String> createColumNamesList(RdItemPanel[][] itemPanels) {
		List<String> columnNames = new ArrayList<String>();
		for (RdItemPanel[] element : itemPanels) {
			for (RdItemPanel panel : element) {
				if (panel.isMarked()) {
					RdTableNode node = panel.getNode();
					if (node instanceof RdNetItemNode) {
						int row = node.getItemRow(true);
						if (row != -1) {
							Integer type = ViewModels.getValueAt(options.getItemModel(), row, "TYPE", Integer.class);
							if (type.intValue() == 14) {
								String columnName = ViewModels.getValueAt(options.getItemModel(), row, "MI_COLUMN_NAME", String.class);
								columnNames.add(columnName);
							}
						}
					}
				}
			}
		}
		return columnNames;
	}

	/**
	 * After the net field rows of the removed items are deleted, rows with TYPE 31 whose column
	 * has no TYPE 24 row above them are removed as well. The loop runs backwards so deletions do
	 * not shift rows still to be visited, and it rechecks the row count because one removal can
	 * delete several rows.
	 */
	@SuppressWarnings("boxing")
	private void removeFields(List<String> columnNames) {
		columnNames.stream().forEach(columnName -> removeNetField(options.getItemModel(), columnName));
		
		int rows = options.getItemModel().getRowCount();
		for (int row = rows - 1; row >= 0; --row) {
			if (row < options.getItemModel().getRowCount()) {
				Integer type = ViewModels.getValueAt(options.getItemModel(), row, "TYPE", Integer.class);
				if (type == 31) {
					String columnName = ViewModels.getValueAt(options.getItemModel(), row, "MI_COLUMN_NAME", String.class);
					if (!existNetField(options.getItemModel(), columnName, row)) {
						RdItemPanel rdItemPanel = ViewModels.getValueAt(options.getItemModel(), row, "ITEM_PANEL", RdItemPanel.class);
						if (rdItemPanel != null) {
							editLayout.remove(rdItemPanel, true, true);
						}
					}
				}
			}
		}
	}

	/**
	 * An empty map (no columns) returns at once. The net columns are collected before
	 * editLayout.remove(), because the marked panels are gone afterwards. Selecting item row 0 and
	 * calling selectionChanged refreshes the property fields.
	 */
	void removeItem(boolean special) {
		RdItemPanel[][] rip = editLayout.getMap();
		if (rip.length == 0) {
			return;
		}
		List<String> columnNames = createColumNamesList(rip);
		editLayout.remove();
		if(!special) {
			removeFields(columnNames);
		}
		itemPanel.setRowSelection(0);
		selectionChanged();
	}
	
	/**
	 * Same as removeItem without the net field cleanup; move uses it because the items come
	 * straight back.
	 */
	private void removeSubItem() {
		RdItemPanel[][] rip = editLayout.getMap();
		if (rip.length == 0) {
			return;
		}
		editLayout.remove();
		itemPanel.setRowSelection(0);
		selectionChanged();
	}
	@SuppressWarnings("boxing")
	private static boolean isNetFieldRow(ViewModel itemModel, int row) {
		return 24 == ViewModels.getValueAt(itemModel, row, "TYPE", Integer.class).intValue();
	}
	

	private static int findNetFieldRow(ViewModel itemModel, String columnName) {
		return findNetFieldRow(itemModel, columnName, Integer.MAX_VALUE);
	}

	/**
	 * Searches rows 0 to min(maxRowToCheck, rowCount) - 1 and returns the first row with TYPE 24
	 * for the column, or -1. Integer.MAX_VALUE searches the whole model.
	 */
	private static int findNetFieldRow(ViewModel itemModel, String columnName, int maxRowToCheck) {
		OptionalInt index = IntStream.range(0, Math.min(maxRowToCheck, itemModel.getRowCount()))
			.filter(row -> isNetFieldRow(itemModel, row)
			     && ViewModels.getValueAt(itemModel, row, "MI_COLUMN_NAME", String.class).equals(columnName)).findFirst();
		return index.orElse(-1);
	}
	
	/**
	 * Deletes the row and removes its node's net source from the options' net source desc, so the
	 * net sources stay in step with the item rows.
	 */
	private void removeNetField(ViewModel itemModel, String columnName) {
		int rowToDelete = findNetFieldRow(itemModel, columnName);
		if (rowToDelete == -1) return;
		RdNetItemNode node = ViewModels.getValueAt(itemModel, rowToDelete, "TABLE_NODE", RdNetItemNode.class);
		itemModel.deleteRow(rowToDelete);
		options.getNsd().removeNetSource(node.getNetSource());
	}

	private static boolean existNetField(ViewModel itemModel, String columnName, int maxRow) {
		return findNetFieldRow(itemModel, columnName, maxRow) != -1;
	}
	
	/**
	 * Fills the shared clipboard with the marked items and shows how many remain to paste.
	 */
	void copyItem() throws IOException {
		RdToXmlOptions copyOptions = new RdToXmlOptions(tableNode.getOptions().getDefaults(), options.getContext());
		copyOptions.setPanel(options.getPanel());
		copyOptions.setTableLayout(options.getTableLayout());
		copyOptions.setItemPanel(options.getItemPanel());
		copyOptions.setNsd(options.getNsd());
		copyOptions.setRdNetSourceDesc(options.getRdNetSourceDesc());
		COPY_PASTE.copy(editLayout, null, copyOptions);
		
		int remaining = COPY_PASTE.getRemaining();
		pasteItemAction.putValue(Action.NAME, pasteActionNameForRemaining(remaining));
	}
	
	/**
	 * For example 3 gives "paste (3)" and a negative count gives plain "paste".
	 */
	private static final String pasteActionNameForRemaining(int remaining) {
		return PASTE_ACTION_NAME + (remaining >= 0 ? " (" + remaining + ")" : "");
	}

	/**
	 * Paste with the default flags: no overwrite, all at once, keeping distances and setting
	 * sizes.
	 */
	void pasteItem() {
		pasteItem(COPY_PASTE, false, true, true, false, true);
	}	
	
	/**
	 * overwrite first removes the marked items, keeping the marked cells. enBlock pastes every
	 * entry at once. Otherwise each call pastes one entry, and a call when getRemaining reports 0
	 * only rewinds. With two entries: press 1 pastes the first, press 2 the second, press 3
	 * rewinds, press 4 pastes the first again.
	 */
	private void pasteItem(CopyPaste copyPaste, boolean overwrite, boolean enBlock, boolean keepDistance, boolean rightToPos, boolean setSize) {
		try {
			if (overwrite) {
				boolean[][] sel = editLayout.saveSelection();
				removeItem(false);
				editLayout.restoreSelection(sel);
			}
			
			if (enBlock) {
				copyPaste.paste(new CopyPaste.PasteParams(editLayout, base, level, options, keepDistance, rightToPos, setSize), enBlock);
			}
			else {
				int remaining = copyPaste.getRemaining();
				if (remaining == 0) {
					copyPaste.rewind();
				} else {
					copyPaste.paste(new CopyPaste.PasteParams(editLayout, base, level, options, keepDistance, rightToPos, setSize), enBlock);
				}
			}
			updateCopyGui(copyPaste);
			
		} catch (IOException exc) {
			Global.err(getViewContext(), "can't add item", exc);
		}
	}

	/**
	 * Only the shared clipboard drives the paste button label; the private CopyPaste objects used
	 * by move and the add methods are ignored.
	 */
	private void updateCopyGui(final CopyPaste copyPaste) {
		if (copyPaste != COPY_PASTE) {
			return;
		}
		
		int remaining = copyPaste.getRemaining();
		pasteItemAction.putValue(Action.NAME, pasteActionNameForRemaining(remaining));
	}

	/**
	 * The spec is saved to the base first; if that throws, the error is shown and the dialog stays
	 * open. Otherwise a final snapshot is written, the options row is saved, and the dialog
	 * closes.
	 */
	private void doOk() throws Exception {
		String xml = readXml();
		base.saveSpec(xml);
		saveStatus(xml);
		optionsViewModel.save(true);
		closeDialog();
	}
	
	/**
	 * Writes the grid through the table node with fresh RdToXmlOptions and the current CSS. The
	 * net source desc is reset before each write so repeated writes of an unchanged grid give
	 * equal XML, which saveStatus relies on.
	 */
	private String readXml() throws IOException {
		try (StringWriter stringWriter = new StringWriter();
		     XmlOutWriter out = new XmlOutWriter(stringWriter)) {
			RdToXmlOptions copyOptions = new RdToXmlOptions(tableNode.getOptions().getDefaults(), options.getContext());
			copyOptions.setPanel(options.getPanel());
			copyOptions.setTableLayout(options.getTableLayout());
			copyOptions.setItemPanel(options.getItemPanel());
			copyOptions.setNsd(options.getNsd());
			copyOptions.setRdNetSourceDesc(options.getRdNetSourceDesc());
			copyOptions.getRdNetSourceDesc().reset();
			
			tableNode.rdToXml(out, myCss, copyOptions);
			return stringWriter.toString();
		}
	}

	/**
	 * Snapshot of the grid as it is now; the edit buttons call it before changing anything.
	 */
	void saveStatus() throws Exception {
		saveStatus(readXml());
	}


	void saveStatus(String xml) throws Exception {
		// An unchanged layout writes no snapshot, and the undo position and the loaded history are
		// reset so the next undo reloads the history from the start.
		if (Objects.equals(xml, lastXml)) {
			recoveryRow = -1;
			if (recoveryViewModel != null) {
				recoveryViewModel.refresh(FalseCondition.get());
			}
			return;
		}
		String viewName = base.getViewName();
		Date currTime = (Date) currentTimeGenerator.makeValue(null, -1, -1, null);
		// keep the recovery timestamps at least one second apart
		long time = currTime.getTime();
		while ((time - lastTime) < 1000) {
			time += 1000L;
		}
		currTime.setTime(time);
		lastTime = time;
		
		if (recoveryViewModel == null) {
			makeRecoveryModel();
		}
		
		// The snapshot is written through an empty model as its only row 0. After saving, the row
		// is deleted from the model again, so any loaded history is dropped; undo treats an empty
		// model as the signal to reload.
		recoveryViewModel.refresh(FalseCondition.get());
		
		recoveryViewModel.insertRow();
		ViewModels.setValueAt(recoveryViewModel, viewName, 0, "VIEW_NAME");
		ViewModels.setValueAt(recoveryViewModel, getTableNode().getName(), 0, "NAME");
		ViewModels.setValueAt(recoveryViewModel, currTime, 0, "DATUM");
		ViewModels.setValueAt(recoveryViewModel, xml, 0, "XML");
		recoveryViewModel.save(true);
		recoveryViewModel.deleteRow(0);
		lastXml = xml;
	}
	
	private void makeRecoveryModel() {
		recoveryViewModel = ViewModelGenerators.generateViewModel(viewPanel.getViewContext(), "XF_RECOVERY", true);
	}

	/**
	 * After the user confirms, every snapshot for this view and table name is deleted in one
	 * transaction and the dialog closes without saving the spec. A failed delete is reported, but
	 * the dialog still closes. JOptionPane.OK_OPTION equals YES_OPTION, so OK passes the check.
	 */
	private void doCancel() {
		String question = "<html>Sollen wirklich alle Änderungen seit dem letzten Öffnen<br>(auch im Undo-Log) verworfen werden?</html>";
		int result = JOptionPane.showConfirmDialog(this, question, Labels.cancelLabel(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			SqlExecutor.executeCmdInTransaction(viewPanel.getViewContext(), "delete from xf_recovery where view_Name=? and name=?",
					                            base.getViewName(), getTableNode().getName());
		} catch (SQLException exceptionOnDelete) {
			Global.err(getViewContext(), "can't delete from xf_recovery", exceptionOnDelete);		
		}
		closeDialog();
	}

	private void closeDialog() {
		dialog.setVisible(false);
		dialog.dispose();
	}
	
	/**
	 * Column and row panels are two separate panels on the same XF_RC_MODEL view, one describing
	 * grid columns and the other grid rows. The item panel starts without loading data; the table
	 * nodes fill its rows.
	 */
	private void makeModels() {
		ViewContext context = viewPanel.getViewContext();
		
		columnPanel = ViewPanelGenerators.generateViewPanel(context, "XF_RC_MODEL", true);
		columnPanel.init();
		columnPanel.start();
		columnModel = columnPanel.getViewModel();
		
		rowPanel = ViewPanelGenerators.generateViewPanel(context, "XF_RC_MODEL", true);
		rowPanel.init();
		rowPanel.start();
		rowModel = rowPanel.getViewModel();
		
		itemPanel = ((ViewPanelGenerator<?>) ((ViewPanelGenerator<?>) ViewPanelGenerator.generator(context).viewName("XF_ITEM")).noData()).generateViewPanel();
		         
		itemPanel.init();
		itemPanel.start();
		itemModel = itemPanel.getViewModel();	

	}
	
	private void makeAttributePanel() {
		attributePanel = ViewPanelGenerators.generateViewPanel(viewPanel.getViewContext(), "XF_COLUMNS", true);		
		attributePanel.init();
		attributePanel.start();
		attributeModel = attributePanel.getViewModel();		
		attributePanel.getOptionalJTable().ifPresent(table -> table.addMouseListener(new MouseAdapter() {
			@Override 
			public void mouseClicked(MouseEvent event) {
				try {
					attributeClicked(event);
				} catch (IOException exc) {
					Global.err(getViewContext(), "can't copy/paste item", exc);
				}
			}
		}));
	}
	
	/**
	 * Reacts only to double-clicks on the attribute table. TYPE 13 in the options makes a
	 * field-only item one column wide; any other TYPE makes a two-column mask item. The item is
	 * pasted at the insert position.
	 */
	@SuppressWarnings("boxing")
	private void attributeClicked(MouseEvent event) throws IOException {
		if (event.getClickCount() < 2) {
			return;
		}
		String columnName = getSelectedColumnName();
		if (columnName == null) {
			return;
		}
		CopyPaste copyPaste = new CopyPaste();
		Integer type = ViewModels.getValueAt(optionsViewModel, 0, "TYPE", Integer.class);
		switch (type) {
		case 13: {
			String xml = RdMaskFieldNode.makeDefaultXml(0, 0, columnName);
			copyPaste.copy(xml, 1, 0d, -1d, -2.0);
			break;
		}
		default: {
			String xml = RdMaskItemNode.makeDefaultXml(0, 0, columnName);
			copyPaste.copy(xml, 2, -2.0, -1d, -2.0);
			break;
		}
		}
		pasteItem(copyPaste, false, true, false, false, false);
	}
	
	/**
	 * Returns null unless exactly one attribute row is selected, which every caller treats as no
	 * attribute chosen.
	 */
	private String getSelectedColumnName() {
		return ViewPanels.getSelectedRowCount(attributePanel) != 1
				? null
			    : ViewModels.getValueAt(attributeModel, ViewPanels.selectedModelRowOf(attributePanel), "COLUMN_NAME", String.class);
	}

	ViewContext getViewContext() {
		return viewPanel.getViewContext();
	}
	
	private SimpleRdTableNode getTableNode() {
		return tableNode;
	}

	/**
	 * CSS used by readXml when the grid is written.
	 */
	void setCss(String css) {
		myCss = css;
	}

	static void informUser(Component component, String msg, String title) {
		JOptionPane.showMessageDialog(component, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
	
}
