/*
 * Builds a Swing panel of radio buttons or check boxes, one per keylist entry or per boolean
 * value, laid out with TableLayout, and binds it to one column of a DataModel. build() creates the
 * click panels from the column's EditDesc, loadValue(row) copies the model value into their
 * selection, and actionPerformed and focusLost write the user's choice back. In multiple-choice
 * columns the value is a bit mask of the selected keys ORed together; in select mode it is either
 * a Boolean or a string of keys joined with " or ". The X accessors and setMode treat rows 0 to 3
 * of the column as value, enabled flag, negated flag and modifier. setModel, setOptions and
 * setMultiple or setMod must run before build(), because build reads dataModel, options and
 * multiple.
 */
package xcnf.core.view.form.builder;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.Keylist;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.ChoiceEditor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.select.MultipleChoiceSelectField;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

/**
 * Listens to the action events of its own toggle buttons, and to focus events for multiple-choice
 * columns that have a value checker.
 */
class ChoiceField implements MaskField, ActionListener, FocusListener {

	private final static Logger logger = LoggerFactory.getLogger(ChoiceField.class);

	/**
	 * Layout type codes read from options.getType(); build() maps each code to a column-width
	 * array and rejects any other code, 3 included, with IllegalArgumentException.
	 */
	private final static int NO_SPACE_COLUMNS = 1;
	private final static int N_SPACE_COLUMNS = 2;
	private final static int N_MINUS_1_SPACE_COLUMNS = 4;

	private final static int NO_SPACE_COLUMNS_LEFT = 5;
	private final static int N_SPACE_COLUMNS_LEFT = 6;
	private final static int N_MINUS_1_SPACE_COLUMNS_LEFT = 7;

	/**
	 * Layout cells per item: label plus button without a spacer, or label, button and spacer. For
	 * example, cols=3 gives 6 widths for NO_SPACE_COLUMNS, 9 for N_SPACE_COLUMNS and 8 for
	 * N_MINUS_1_SPACE_COLUMNS, which drops the trailing spacer.
	 */
	private final static int NO_SPACE_COLUMNS_ITEMS_SIZE = 2;
	private final static int N_SPACE_COLUMNS_ITEMS_SIZE = 3;
	/**
	 * Offset of the spacer cell within one item's group of cells.
	 */
	private final static int DIFF_TO_EMPTY_COLUMNS = 2;

	private ChoiceFieldOptions options;
	private JPanel panel;
	private TableLayout layout;
	protected DataModel dataModel;
	private int row;
	protected int column;
	protected Keylist<? extends Number, String> keylist;
	protected boolean selectMode;
	private AbstractButton button;
	/**
	 * Multiple-edit mode; it is passed to the choice mask, and together with the button it makes
	 * setMode write the enabled flag.
	 */
	private boolean myMEdit;
	protected boolean multiple;
	/**
	 * Select modifier; OR makes actionPerformed write the " or " string built from every selected
	 * key.
	 */
	private Modifier myMod;
	/**
	 * May hold null entries, so every loop below skips nulls; buildChoice replaces the array with
	 * one panel per key.
	 */
	protected ClickPanel[] clickPanels = new ClickPanel[0];
	private ChoiceMask choiceMask;
	/**
	 * Blocks nested actionPerformed calls while one is running.
	 */
	private boolean performing;
	private Modifier[] modifiers = new Modifier[0];
	/**
	 * Listener kept while clickPanels is null; buildChoice attaches it to the new panels.
	 */
	private MouseListener mouseListener;
	/**
	 * Model value saved on the first focus gain, restored by focusLost when the value check fails.
	 */
	private Object oldValue;
	private boolean focused;

	final void setOptions(ChoiceFieldOptions options) {
		this.options = options;
	}

	final ChoiceFieldOptions getOptions() {
		return this.options;
	}

	@Override
	public final JComponent getComponent() {
		return panel;
	}

	@Override
	public final int getColumn() {
		return column;
	}

	@Override
	public final int getRow() {
		return row;
	}

	@Override
	public final DataModel getDataModel() {
		return dataModel;
	}

	@Override
	public final void setButton(AbstractButton button) {
		this.button = button;
	}

	@Override
	public void setModel(DataModel model, int column) {
		this.dataModel = model;
		this.column = column;
	}

	@Override
	public void setSelectMode(boolean mode) {
		this.selectMode = mode;
		// build() reuses an existing panel, clearing its children and resetting its background and
		// border.
		if (this.selectMode && this.panel == null) {
			this.panel = new JPanel();
		}
	}

	@Override
	public boolean isSelectMode() {
		return this.selectMode;
	}

	public int getLines() {
		return 1;
	}

	public void setColor(Color color) {
		// nix zu tun
	}

	/**
	 * Rows past the end of the model are ignored. The row is stored before the value is loaded and
	 * the mask is applied last, so the mask sees the new selection.
	 */
	public void loadValue(int row) {
		if (row >= dataModel.getRowCount()) {
			return;
		}
		this.setCleared(false);
		Object value = dataModel.getValueAt(row, this.column);
		this.row = row;
		this.loadValue(value);
		boolean editable = dataModel.isCellEditable(row, column);
		if (!selectMode) {
			this.setEditable(editable);
			// The not-null highlight appears only for an editable not-null cell whose value is
			// null, or whose value is set when the settings ask to always show the not-null color.
			setNotNull(dataModel.isNotNull(row, column) && (value == null || XCNFSettings.getInstance().alwaysShowNotNullColor()) && editable && !selectMode);
		}
		checkMask(row);
	}

	private void checkMask(int row) {
		// The mask spec is split at the first space into type and parameters, e.g. "Foo a b" gives
		// type "Foo" and params "a b". The instance is cached; if creating it fails the error is
		// logged and choiceMask stays null, so the next load tries again.
		if (selectMode || options == null || options.getChoiceMask() == null) {
			return;
		}
		if (choiceMask == null) {
			try {
				String maskType;
				String maskParams = null;
				int index = options.getChoiceMask().indexOf(' ');
				if (index != -1) {
					maskType = options.getChoiceMask().substring(0, index);
					maskParams = options.getChoiceMask().substring(index + 1);
				} else {
					maskType = options.getChoiceMask();
				}
				choiceMask = ViewContexts.newInstanceOf(dataModel.getViewContext(), maskType, ChoiceMask.class);
				if (maskParams != null) {
					choiceMask.parseParams(maskParams);
				}
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException ignored) {
				Loggers.logIgnoredThrowable(logger, ignored);
			}
		}
		if (choiceMask != null) {
			choiceMask.setMask(dataModel, row, column, clickPanels, myMEdit);
		}
	}

	@Override
	public boolean isEmpty(int row) {
		// Rows beyond the model report not empty instead of going to the default check.
		if (row >= dataModel.getRowCount()) {
			return false;
		}
		return MaskField.super.isEmpty(row);
	}

	public void clearValue() {
		clear();
	}

	public void addMaskFieldMouseListener(MouseListener listener) {
		// With clickPanels non-null the listener goes only to the panels that exist now.
		if (this.clickPanels == null) {
			this.mouseListener = listener;
			return;
		}
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				clickPanel.addMListener(listener);
			}
		}
	}

	@Override
	public Selector getSelector() {
		return dataModel.getEditDesc(column);
	}

	public Object getXValue() {
		return dataModel.getValueAt(0, column);
	}

	public void setXValue(Object xValue) {
		dataModel.setValueAt(xValue, 0, column);
	}

	public boolean isXEnabled() {
		// The enabled flag lives in model row 1 and is cast to Boolean.
		return ((Boolean) dataModel.getValueAt(1, column)).booleanValue();
	}

	public boolean isXNegated() {
		// Outside select mode, negation is always false and the modifier always NONE.
		return selectMode && ((Boolean) dataModel.getValueAt(2, column)).booleanValue();
	}

	public Modifier getXModifier() {
		return selectMode ? ((Modifier) dataModel.getValueAt(3, column)) : Modifier.NONE;
	}

	@Override
	public void setMode(boolean enabled, boolean negated, Modifier m) {
		if (clickPanels == null) {
			return;
		}
		// The enabled flag is written only when a button is set and the field is in multiple-edit
		// or select mode. On enable, row 0 is written back with its own value, so the model
		// receives a set for it once more.
		if (button != null && (myMEdit || selectMode)) {
			if (enabled) {
				dataModel.setValueAt(Boolean.TRUE, 1, column);
				Object value = dataModel.getValueAt(0, column);
				dataModel.setValueAt(value, 0, column);
			} else {
				dataModel.setValueAt(Boolean.FALSE, 1, column);
			}
		}
		if (selectMode) {
			dataModel.setValueAt(negated, 2, column);
			dataModel.setValueAt(m, 3, column);
		}
		// View-only state follows the enabled flag whatever the mode.
		this.setViewOnly(!enabled);
	}

	@Override
	public void setMultipleEdit(boolean mode) {
		this.myMEdit = mode;
	}

	@Override
	public Modifier[] getSelectModifiers() {
		return modifiers.clone();
	}

	/**
	 * Changing the modifier clears the model value in row 0. loadValue(null) deselects the buttons
	 * only outside select mode. Setting the same modifier again keeps the value.
	 */
	public void setModifier(Modifier m) {
		this.myMod = m;
		Object oldModifier = dataModel.getValueAt(3, this.column);
		if (!Objects.equals(oldModifier, m)) {
			dataModel.setValueAt(null, 0, this.column);
			this.loadValue(null);
		}
		dataModel.setValueAt(m, 3, this.column);
	}

	public void setFocus() {
		MaskField.requestEditFocusFor(panel);
	}

	@Override
	public boolean isEditable() {
		return dataModel.isCellEditable(row, column);
	}

	private void clear() {
		this.setCleared(true);
	}

	/**
	 * Dispatch order matters: Integer and Long are read as bit masks only for multiple-choice
	 * fields, String and Boolean only in select mode, and anything else is matched against each
	 * key with equals. A null value in select mode leaves the selection unchanged.
	 */
	private void loadValue(Object value) { // throws NumberFormatException
		if (clickPanels == null) {
			return;
		}
		if (value == null && !selectMode) {
			this.setSelection(false);
		}
		if (value instanceof Integer integerValue && multiple) {
			loadIntValue(integerValue);
		} else if (value instanceof Long longVal && multiple) {
			loadLongValue(longVal);
		} else if (value instanceof String stringValue && selectMode) {
			loadSelectValue(stringValue);
		} else if (value instanceof Boolean booleanValue && selectMode) {
			loadBooleanValue(booleanValue);
		} else if (value != null) {
			setSelectionForValue(value);
		}
	}

	private void setSelectionForValue(Object value) {
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				// Exactly the panels whose key equals the value are selected; a value matching no
				// key deselects all.
				clickPanel.setSelected(value.equals(clickPanel.getKey()));
			}
		}
	}

	private void setSelection(boolean selection) {
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				clickPanel.setSelected(selection);
			}
		}
	}

	/**
	 * Keys are cast to Integer. A key of 0 can never be selected, because 0 & x is 0. Example:
	 * keys 1, 2, 4 and value 5 select keys 1 and 4.
	 */
	private void loadIntValue(int intValue) {
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				Integer key = (Integer) clickPanel.getKey();
				boolean selected = (key.intValue() & intValue) != 0;
				clickPanel.setSelected(selected);
			}
		}
	}

	private void loadLongValue(long longValue) {
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				Long key = (Long) clickPanel.getKey();
				clickPanel.setSelected((key.longValue() & longValue) != 0L);

			}
		}
	}

	/**
	 * Parses strings such as "1 or 3", selecting keys 1 and 3. Tokens other than "or" must be
	 * integers or parseInt throws. Multiple-choice fields end up with nothing selected.
	 */
	private void loadSelectValue(String value) {
		setSelection(false);
		if (multiple) {
			return;
		}
		StringTokenizer tok = new StringTokenizer(value);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if ("or".equals(token)) { // NON-NLS
				continue;
			}
			int tokenValue = Integer.parseInt(token);
			for (ClickPanel clickPanel : clickPanels) {
				if (clickPanel != null) {
					Integer key = (Integer) clickPanel.getKey();
					if (key.intValue() == tokenValue) {
						clickPanel.setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Keys are Boolean here; the panel whose key equals the value is selected and the other is
	 * cleared.
	 */
	private void loadBooleanValue(boolean booleanValue) {
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				Boolean key = (Boolean) clickPanel.getKey();
				clickPanel.setSelected(booleanValue == key.booleanValue());
			}
		}
	}

	protected void setEditable(boolean editable) {
		this.setViewOnly(!editable);
	}

	private void setCleared(boolean cleared) {
		if (clickPanels == null) {
			return;
		}
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				clickPanel.setCleared(cleared);
			}
		}
	}

	private void setViewOnly(boolean viewOnly) {
		if (clickPanels == null) {
			return;
		}
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				clickPanel.setViewOnly(viewOnly);
			}
		}
	}

	private void setNotNull(boolean notNull) {
		if (clickPanels == null) {
			return;
		}
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				clickPanel.setNotNull(notNull);
			}
		}
	}

	/**
	 * If the running editor refuses to stop, the row is reloaded from the model, which undoes the
	 * click on screen.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (performing) {
			return;
		}
		if (!EditorControl.stopEditing()) {
			loadValue(row);
			return;
		}
		performing = true;
		Object lastValue = dataModel.getValueAt(row, column);
		// For single choice the previous value is recorded on the EditDesc before anything is
		// written.
		if (!multiple) {
			dataModel.getEditDesc(column).setLastValue(lastValue);
		}

		JToggleButton sl = (JToggleButton) evt.getSource();

		// A ctrl-click in select mode inverts the state the click just gave the source button.
		if (selectMode && (evt.getModifiers() & ActionEvent.CTRL_MASK) != 0 && Stream.of(clickPanels).filter(Objects::nonNull).anyMatch(clickPanel -> sl == clickPanel.getButtonComponent())) {
			sl.setSelected(!sl.isSelected());
		}
		if (multiple) {
			handleMultiple(sl, lastValue);
		} else if (selectMode && myMod == Modifier.OR) {
			if (Stream.of(clickPanels).filter(Objects::nonNull).anyMatch(clickPanel -> sl == clickPanel.getButtonComponent())) {
				dataModel.setValueAt(getSelectValue(), row, column);
			}
		} else {
			handleOthers(sl, lastValue);
		}
		performing = false;
	}

	/**
	 * The mask is rebuilt from every button. For the clicked button the new bit comes from
	 * lastValue rather than the button state, so the click toggles that bit. Example: keys 1, 2,
	 * 4, lastValue 5 and key 1 still selected; clicking 4 clears its bit and the result is 1.
	 */
	private void handleMultiple(JToggleButton selectedButton, Object lastValue) {
		long value = 0L;
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null) {
				Number key = (Number) clickPanel.getKey();
				if (selectedButton == clickPanel.getButtonComponent()) {
					if (isSelected(key, (Number) lastValue)) {
						value |= key.longValue();
					}
				} else if (clickPanel.isSelected()) {
					value |= key.longValue();
				}
			}
		}
		// Plain multiple-choice columns store an int, which keeps only the low 32 bits, and reload
		// from the model; the others store the long.
		if (!(dataModel.getEditDesc(column) instanceof ColumnDescMultipleChoice)) {
			dataModel.setValueAt(value, row, column);
		} else {
			dataModel.setValueAt((int) value, row, column);
			loadValue(dataModel.getValueAt(row, column));
		}
	}

	/**
	 * Returns true when the key's bit is clear in lastValue, i.e. when the click should set it. A
	 * null lastValue counts as 0, so the first click sets the bit. Keys that are neither Long nor
	 * Integer give false.
	 */
	private static boolean isSelected(Number key, Number lastValue) {
		if (!(key instanceof Long) && !(key instanceof Integer)) {
			return false;
		}
		long keyValue = key.longValue();
		long lastLongValue = lastValue != null ? lastValue.longValue() : 0L;
		return (lastLongValue & keyValue) == 0L;
	}

	private void handleOthers(JToggleButton selectedButton, Object lastValue) {
		for (ClickPanel clickPanel : clickPanels) {
			handleOthersFor(clickPanel, selectedButton, lastValue);
		}
	}

	/**
	 * Buttons other than the clicked one are deselected. Clicking the key equal to the last value
	 * yields null, which deselects it.
	 */
	private void handleOthersFor(ClickPanel clickPanel, JToggleButton selectedButton, Object lastValue) {
		if (clickPanel == null) {
			return;
		}
		if (selectedButton != clickPanel.getButtonComponent()) {
			clickPanel.setSelected(false);
			return;
		}
		Object value = Objects.equals(clickPanel.getKey(), lastValue) ? null : clickPanel.getKey();
		// The current value is captured before loadValue so that failures and not-null columns can
		// restore it.
		Object val = dataModel.getValueAt(row, column);
		this.loadValue(value);
		if (selectMode) {
			// Select mode writes a Boolean key as is and any other key as its string form.
			if (value instanceof Boolean booleanValue) {
				dataModel.setValueAt(booleanValue, row, column);
			} else {
				dataModel.setValueAt(value != null ? value.toString() : null, row, column);
			}
		} else if (!multiple) {
			try {
				// The value is checked at once, but writing and reloading are deferred to the
				// event queue, after actionPerformed has returned. On failure the error is shown
				// and the captured value is written back and reloaded.
				Object checkedValue = dataModel.checkValue(value, row, column);
				SwingUtilities.invokeLater(() -> {
					dataModel.setValueAt(checkedValue, row, column);
					Object value1 = dataModel.getValueAt(row, column);
					loadValue(value1);
				});
			} catch (Exception exc) {
				Loggers.logHandledThrowable(logger, exc);
				SwingUtilities.invokeLater(() -> {
					Editors.showError(panel, "?@*" + exc.getMessage(), false);
					dataModel.setValueAt(val, row, column);
					loadValue(val);
				});
			}
		}
		boolean notNull = dataModel.isNotNull(row, column);
		// A not-null column cannot be emptied by a click; the captured value is restored later on
		// the event queue.
		if (!selectMode && notNull && value == null) {
			SwingUtilities.invokeLater(() -> {
				this.loadValue(val);
				dataModel.setValueAt(val, row, column);
			});
		}
	}

	/**
	 * Keys of selected panels in array order joined with " or ", e.g. "1 or 3"; the result is
	 * empty when nothing is selected. loadSelectValue parses this form.
	 */
	private String getSelectValue() {
		StringBuilder result = new StringBuilder();
		for (ClickPanel clickPanel : clickPanels) {
			if (clickPanel != null && clickPanel.isSelected()) {
				if (result.length() > 0) {
					result.append(" or "); // NON-NLS
				}
				result.append(clickPanel.getKey());
			}
		}
		return result.toString();
	}

	/**
	 * Acts only in select form mode. Boolean columns drop multiple so that they show radio
	 * buttons. Keylist columns offer EQUALS and OR, with EQUALS as default. Multiple-choice
	 * columns take their modifiers from MultipleChoiceSelectField and leave myMod unchanged.
	 */
	void setMod(DataPanel.Mode formMode) {
		if (formMode != DataPanel.Mode.SELECT) {
			return;
		}
		EditDesc editDesc = dataModel.getEditDesc(this.column);
		if (editDesc instanceof ColumnDescMultipleChoice || editDesc instanceof ColumnDescMultipleChoiceLong) {
			this.modifiers = MultipleChoiceSelectField.getMultipleChoiceModifiers();
		} else if (editDesc instanceof ColumnDescBoolean) {
			multiple = false;
		} else {
			this.modifiers = new Modifier[] { Modifier.EQUALS, Modifier.OR };
			this.myMod = this.modifiers[0];
		}
	}

	void setMultiple() {
		EditDesc editDesc = dataModel.getEditDesc(this.column);
		// Must run before build(), because buildChoice picks check boxes or radio buttons from
		// this flag.
		multiple = editDesc instanceof ColumnDescMultipleChoice || editDesc instanceof ColumnDescMultipleChoiceLong;
	}

	void build() {
		if (panel != null) {
			panel.removeAll();
			panel.setBackground(Defaults.SYSTEM_DEFAULT_BG);
			panel.setBorder(Defaults.SYSTEM_DEFAULT_BORDER);
		} else {
			panel = new JPanel();
		}
		double[] col;
		switch (options.getType()) {
			case NO_SPACE_COLUMNS:
				col = noSpaceColumns(false);
				break;
			case N_SPACE_COLUMNS:
				col = nSpaceColumns(false);
				break;
			case N_MINUS_1_SPACE_COLUMNS:
				col = nMinus1SpaceColumns(false);
				break;
			case NO_SPACE_COLUMNS_LEFT:
				col = noSpaceColumns(true);
				break;
			case N_SPACE_COLUMNS_LEFT:
				col = nSpaceColumns(true);
				break;
			case N_MINUS_1_SPACE_COLUMNS_LEFT:
				col = nMinus1SpaceColumns(true);
				break;
			default:
				throw new IllegalArgumentException("Unsupported type"); // NON-NLS
		}
		// One preferred-size row (TableLayout's -2); buildChoice inserts more rows as items fill
		// them.
		double[] rows = { -2 };
		layout = new TableLayout(col, rows);
		layout.setHGap(options.getHgap());
		layout.setVGap(options.getVgap());
		panel.setLayout(layout);
		// create clickPanels
		boolean multipleChoice = false;
		EditDesc editDesc = dataModel.getEditDesc(this.column);
		if (editDesc instanceof ColumnDescMultipleChoice multipleChoiceDesc) {
			buildMultipleChoice(multipleChoiceDesc);
			multipleChoice = true;
		} else if (editDesc instanceof ColumnDescMultipleChoiceLong multipleChoiceLongDesc) {
			buildMultipleChoiceLong(multipleChoiceLongDesc);
			multipleChoice = true;
		} else if (editDesc instanceof ColumnDescBoolean) {
			buildChoice(new ChoiceKeyLabelProviderBoolean());
		} else {
			// Any other EditDesc is cast to ColumnDescKeylist and throws ClassCastException if it
			// is not one.
			buildSingleChoice((ColumnDescKeylist) editDesc);
		}
		if (this.options.getBorder() != null && !(this.options.getBorder() instanceof RdNoBorder)) {
			panel.setBorder(this.options.getBorder());
		}
		// In select mode a column that is not selectable is made view-only.
		if (selectMode && !editDesc.isSelectable()) {
			setEditable(false);
		}
		// Only multiple-choice columns with a value checker get focus handling, so focusLost can
		// check the combined mask.
		if (multipleChoice && editDesc.getValueChecker() != null) {
			for (ClickPanel clickPanel : clickPanels) {
				clickPanel.addFocListener(this);
			}
		}
	}

	/**
	 * Example: cols=2 with the button on the right gives widths [v, f, v, f].
	 */
	private double[] noSpaceColumns(boolean buttonLeft) {
		double[] newCol = new double[options.getCols() * NO_SPACE_COLUMNS_ITEMS_SIZE];
		for (int i = 0; i < newCol.length; i += NO_SPACE_COLUMNS_ITEMS_SIZE) {
			putValueAndFieldSize(newCol, i, buttonLeft);
		}
		return newCol;
	}

	/**
	 * Example: cols=2 gives [v, f, s, v, f, s], where s is the spacer width.
	 */
	private double[] nSpaceColumns(boolean buttonLeft) {
		double[] newCol = new double[options.getCols() * N_SPACE_COLUMNS_ITEMS_SIZE];
		for (int i = 0; i < newCol.length; i += N_SPACE_COLUMNS_ITEMS_SIZE) {
			putValueAndFieldSize(newCol, i, buttonLeft);
			newCol[i + 2] = options.getScolSize();
		}
		return newCol;
	}

	/**
	 * Example: cols=2 gives length 5, [v, f, s, v, f]. For the second item the check stops a
	 * spacer from being written at index 5, past the array.
	 */
	private double[] nMinus1SpaceColumns(boolean buttonLeft) {
		double[] newCol = new double[options.getCols() * N_SPACE_COLUMNS_ITEMS_SIZE - 1];
		for (int i = 0; i < newCol.length; i += N_SPACE_COLUMNS_ITEMS_SIZE) {
			putValueAndFieldSize(newCol, i, buttonLeft);
			if (i + DIFF_TO_EMPTY_COLUMNS < newCol.length) {
				newCol[i + 2] = options.getScolSize();
			}
		}
		return newCol;
	}

	/**
	 * Button-left layouts give the button cell preferred width and the label the value width;
	 * otherwise the label gets the value width and the button the field width.
	 */
	private void putValueAndFieldSize(double[] col, int index, boolean buttonLeft) {
		col[index] = buttonLeft ? -2 : options.getVcolSize();
		col[index + 1] = buttonLeft ? options.getVcolSize() : options.getFcolSize();
	}

	@Override
	public boolean isEditing() {
		return false;
	}


	/**
	 * Only the first gain in a focus sequence saves oldValue; focused stays set while focus moves
	 * between this field's buttons.
	 */
	public void focusGained(FocusEvent evt) {
		if (this.focused) {
			return;
		}
		this.oldValue = dataModel.getValueAt(row, column);
		this.focused = true;
		Object lastValue = dataModel.getValueAt(row, column);
		dataModel.getEditDesc(this.column).setLastValue(lastValue);
	}

	public void focusLost(FocusEvent evt) {
		// Deferred so that focus has settled; if another of this field's toggle buttons now has
		// focus, nothing happens. Otherwise the value is checked, written and reloaded, and on
		// failure oldValue is restored.
		SwingUtilities.invokeLater(() -> {
			for (ClickPanel clickPanel : clickPanels) {
				if (clickPanel.isToggleButtonFocused()) {
					return;
				}
			}
			this.focused = false;
			try {
				Object value = dataModel.getValueAt(row, column);
				value = dataModel.checkValue(value, row, column);
				dataModel.setValueAt(value, row, column);
				value = dataModel.getValueAt(row, column);
				loadValue(value);
			} catch (Exception exc) {
				Loggers.logHandledThrowable(logger, exc);
				Editors.showError(panel, "?@*" + exc.getMessage(), false);
				dataModel.setValueAt(oldValue, row, column);
				loadValue(oldValue);
			}
		});
	}

	protected final void buildSingleChoice(ColumnDescKeylist<? extends Number, String> columnDesc) {
		buildChoice(columnDesc.getKeylist());
	}

	protected final void buildMultipleChoice(ColumnDescMultipleChoice columnDesc) {
		buildMultipleChoice(columnDesc, columnDesc::getKeylist);
	}

	protected final void buildMultipleChoiceLong(ColumnDescMultipleChoiceLong columnDesc) {
		buildMultipleChoice(columnDesc, columnDesc::getKeylist);
	}

	/**
	 * The keylist is looked up by the editor's keylist name in the view context. If the lookup
	 * throws NoSuchElementException, the column's own keylist from the supplier is used. The
	 * editor is cast to ChoiceEditor.
	 */
	private void buildMultipleChoice(AbstractColumnDesc columnDesc, Supplier<Keylist<? extends Number, String>> fallbackKeylist) {
		Keylist<? extends Number, String> choiceKeylist;
		try {
			ChoiceEditor editor = (ChoiceEditor) columnDesc.getEditor();
			String keylistName = editor.getKeylistName();
			choiceKeylist = ViewContexts.getKeylist(columnDesc.getViewContext(), keylistName);
		} catch (NoSuchElementException exc) {
			Loggers.logMaskedThrowable(logger, exc);
			// Fall back to keylist inside columnDesc
			choiceKeylist = fallbackKeylist.get();
		}
		buildChoice(choiceKeylist);
	}

	protected void buildChoice(Keylist<? extends Number, String> keylist) {
		// The keylist is stored in a field before the panels are built from it.
		this.keylist = keylist;
		buildChoice(new ChoiceKeyLabelProviderKeylist(keylist));
	}

	/**
	 * Lays out items row by row, cols per row; after an item panelColumn moves past the spacer
	 * column, except with NO_SPACE_COLUMNS and NO_SPACE_COLUMNS_LEFT. A new preferred-size row is inserted each time a row
	 * fills, including after the last item.
	 */
	private void buildChoice(ChoiceKeyLabelProvider keylabelProvider) {
		// Example: cols=2 with N_SPACE_COLUMNS and 3 items puts item 0 in cells 0,1 of row 0 and
		// item 1 in cells 3,4, which fills row 0 and inserts row 1; item 2 goes to cells 0,1 of
		// row 1. No further row is inserted, because row 1 is not full.
		int rows = keylabelProvider.getRowCount();
		clickPanels = new ClickPanel[rows];
		// After the label, one cell is skipped; with a spacer a second is skipped too, so the next
		// item starts 2 or 3 cells later.
		int panelInc = options.getType() == NO_SPACE_COLUMNS || options.getType() == NO_SPACE_COLUMNS_LEFT ? 1 : 2;
		if (options.getBackground() != null && !(options.getBackground() instanceof RdNullColor)) {
			panel.setBackground(options.getBackground());
		}
		int tableRow = 0;
		int tableColumn = 0;
		int panelColumn = 0;
		for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
			Object key = keylabelProvider.getKey(rowIndex);
			// No ButtonGroup is used; radio buttons stay exclusive because handleOthersFor
			// deselects the other panels.
			JToggleButton toggleButton = multiple ? new JCheckBox() : new JRadioButton();
			toggleButton.setBorder(null);
			clickPanels[rowIndex] = new ClickPanel(toggleButton, options.getBackground());
			clickPanels[rowIndex].setKey(key);
			clickPanels[rowIndex].addActionListener(this);
			String text = keylabelProvider.getLabelText(rowIndex);
			JLabel label = createLabel(text, toggleButton);
			if (isButtonLeftType(options.getType())) {
				panel.add(clickPanels[rowIndex], panelColumn + "," + tableRow + ",r,f");
			} else {
				panel.add(label, panelColumn + "," + tableRow + "," + options.getValueCss());
			}
			++panelColumn;
			if (isButtonLeftType(options.getType())) {
				panel.add(label, panelColumn + "," + tableRow + ",l,c");
			} else {
				panel.add(clickPanels[rowIndex], panelColumn + "," + tableRow + "," + options.getFieldCss());
			}
			panelColumn += panelInc;
			++tableColumn;
			if (tableColumn >= options.getCols()) {
				tableColumn = 0;
				panelColumn = 0;
				++tableRow;
				layout.insertRow(tableRow, -2);
			}
		}
		if (mouseListener != null) {
			this.addMaskFieldMouseListener(mouseListener);
		}
	}

	/**
	 * Clicking the label clicks the button only while it is enabled, so the click takes the same
	 * actionPerformed path.
	 */
	private JLabel createLabel(String labelText, JToggleButton toggleButton) {
		JLabel label = new JLabel(labelText);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (toggleButton.isEnabled()) {
					toggleButton.doClick();
				}
			}
		});
		if (options.getForeground() != null && !(options.getForeground() instanceof RdNullColor)) {
			label.setForeground(options.getForeground());
		}
		if (options.getFont() != null && !(options.getFont() instanceof RdNullFont)) {
			label.setFont(options.getFont());
		}
		return label;
	}

	private static boolean isButtonLeftType(int type) {
		return switch (type) {
			case NO_SPACE_COLUMNS_LEFT, N_SPACE_COLUMNS_LEFT, N_MINUS_1_SPACE_COLUMNS_LEFT -> true;
			default -> false;
		};
	}

	/**
	 * Supplies, by row index, the key stored on each click panel and its label text.
	 */
	private interface ChoiceKeyLabelProvider {
		int getRowCount();

		Object getKey(int rowIndex);

		String getLabelText(int rowIndex);
	}

	/**
	 * Reads key and label from the keylist's base model, using the keylist's key and value column
	 * indexes.
	 */
	private static class ChoiceKeyLabelProviderKeylist implements ChoiceKeyLabelProvider {
		private final ViewModel keyListModel;
		private final int keyIndex;
		private final int valueIndex;

		public ChoiceKeyLabelProviderKeylist(Keylist<? extends Number, String> keylist) {
			this.keyListModel = keylist.getBaseModel();
			this.keyIndex = keylist.getKeyIndex();
			this.valueIndex = keylist.getValueIndex();
		}

		@Override
		public int getRowCount() {
			return this.keyListModel.getRowCount();
		}

		@Override
		public Object getKey(int rowIndex) {
			return this.keyListModel.getValueAt(rowIndex, this.keyIndex);
		}

		@Override
		public String getLabelText(int rowIndex) {
			return (String) this.keyListModel.getValueAt(rowIndex, this.valueIndex);
		}
	}

	/**
	 * Two fixed rows: true first, then false. Any other index throws IllegalArgumentException.
	 */
	private static class ChoiceKeyLabelProviderBoolean implements ChoiceKeyLabelProvider {
		private static final int POSSIBLE_BINARY_ANSWERS = 2;

		@Override
		public int getRowCount() {
			return POSSIBLE_BINARY_ANSWERS;
		}

		@Override
		public Object getKey(int rowIndex) {
			return switch (rowIndex) {
				case 0 -> true;
				case 1 -> false;
				default -> throw new IllegalArgumentException("Unexpected value: " + rowIndex);
			};
		}

		@Override
		public String getLabelText(int rowIndex) {
			return switch (rowIndex) {
				case 0 -> "ja"; // NON-NLS
				case 1 -> "nein"; // NON-NLS
				default -> throw new IllegalArgumentException("Unexpected value: " + rowIndex);
			};
		}
	}
}
