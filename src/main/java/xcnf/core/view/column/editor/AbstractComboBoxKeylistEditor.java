/*
 * Configures a foreign-key cell editor from annotated settings and builds AbstractChoiceEditor
 * instances that pick a keylist entry from a combo box. Each choice editor reaches its keylist
 * through a proxy that returns either the shared named keylist or an unmanaged copy, depending on
 * the where term, filters and ordering. Before editing, filterKeylist clears old selectors,
 * applies each KeylistFilter to the keylist's filter model, optionally sorts, and evaluates. The
 * combo box then comes from the mask field or from a newly built keylist field. KeylistFilter
 * turns constants, integer ranges or an @column reference into selector values.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorClass;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorEnum;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.AbstractKeylistProxy;
import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistManager;
import xcnf.core.keylist.Keylists;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.AbstractComboBoxKeylistField;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.FilterModels;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.TableModels;

/**
 * The editor for a cell containing a database foreign key. To do this, the class uses the
 * {@link AbstractComboBoxKeylistField}.
 *
 * @param <K> the class of key
 * @param <V> the class of value
 *
 */
public abstract class AbstractComboBoxKeylistEditor<K, V> implements
		EditorFactory<AbstractComboBoxKeylistField<K, V>, AbstractComboBoxKeylistField<K, V>>,
		AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
	@ConfigurableField(editor = EditorString.class,
			label = "keylist",
			description = "The name of the designated keylist to use.")
	@EditorString.EdOptsString
	private String keylistName;

	@ConfigurableField(editor = EditorBoolean.class,
			optional = true,
			description = "Filter symbol duplicates.")
	@EditorBoolean.EdOptsBool
	private boolean distinctModus;

	@ConfigurableField(editor = EditorBoolean.class,
			optional = true,
			description = "Highlight the filter matches.")
	@EditorBoolean.EdOptsBool
	private boolean highlightModus;

	/**
	 * Applied only in select mode; in edit mode an unmanaged keylist gets a null where term.
	 */
	@ConfigurableField(editor = EditorString.class,
			optional = true,
			label = "whereTerm",
			description = "Filter Where-Term added to the query of the keylist view model while selecting.")
	@EditorString.EdOptsString
	private String whereTerm;

	@ConfigurableField(editor = EditorString.class,
			optional = true,
			label = "orderBy",
			description = "The column name of the column to use for ordering the entries")
	@EditorString.EdOptsString
	private String orderBy;

	/**
	 * Read without a null check by the proxy and filterKeylist, so it is expected to be non-null
	 * when editors run.
	 */
	@ConfigurableField(editor = EditorList.class,
			optional = true,
			label = "filters",
			description = "Filters to filter the entries of the keylist.")
	@EditorList.EdOptsList(editor = EditorClass.class)
	@EditorClass.EdOptsClass(clazz = KeylistFilter.class)
	private List<KeylistFilter> filters;

	@ConfigurableField(editor = EditorString.class,
			optional = true,
			label = "tooltipColumn",
			description = "The column name of the keylist for the tooltip")
	@EditorString.EdOptsString
	private String tooltipColumnName;

	public final boolean isDistinctModus() {
		return distinctModus;
	}

	public final boolean isHighlightModus() {
		return highlightModus;
	}

	public final String getTooltipColumnName() {
		return tooltipColumnName;
	}

	@Override
	public abstract AbstractChoiceEditor<K, V> getEditor(ViewContext ctx, EditDesc editDesc);

	@Override
	public AbstractChoiceEditor<K, V> getSelectEditor(ViewContext ctx, EditDesc editDesc) {
		AbstractChoiceEditor<K, V> editor = getEditor(ctx, editDesc);
		editor.setSelectMode();
		return editor;
	}

	/**
	 * Reference editor for DB columns.
	 *
	 */
	public abstract class AbstractChoiceEditor<K1, V1> extends AbstractEditor<AbstractComboBoxKeylistField<K1, V1>> {
		private static final long serialVersionUID = 1L;
		/**
		 * Closing the popup commits the edit; outside table mode, focus also leaves the combo box.
		 */
		private final PopupMenuListener popupMenuListener = new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				// Do nothing.
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
				stopCellEditing();
				if (!isTableModus()) {
					editorComponent.transferFocusUpCycle();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent event) {
				// Do nothing.
			}
		};
		/**
		 * Proxy whose real keylist is supplied by createProxiedKeylist, using this editor's
		 * context and the outer keylist name.
		 */
		private final transient Keylist<K1, V1> keylist = new AbstractKeylistProxy<>() {

			@Override
			public final ViewContext getViewContext() {
				return AbstractChoiceEditor.this.getViewContext();
			}

			@Override
			public String getKeylistName() {
				return keylistName;
			}

			@Override
			public Keylist<K1, V1> createProxiedKeylist() {
				// An unmanaged keylist is built for a where term in select mode, for any filter,
				// or for an ordering. For example, filters in edit mode give an unmanaged keylist
				// with a null where term; with none of the three, the shared named keylist is
				// used.
				if ((isSelectMode && !Strings.isNullOrEmpty(whereTerm)) || !filters.isEmpty() || !Strings.isNullOrEmpty(orderBy)) {
					return getViewContext().getInstance(KeylistManager.class).newUnmanagedKeylist(getKeylistName(), isSelectMode ? whereTerm : null);
				}
				return ViewContexts.getKeylist(getViewContext(), getKeylistName());
			}
		};
		private final KeyListener keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				char keyChar = event.getKeyChar();
				// Undefined key characters and Ctrl combinations return before the key code is
				// examined, so they never commit or move.
				if (!Character.isDefined(keyChar) || event.isControlDown()) {
					return;
				}
				int keyCode = event.getKeyCode();
				switch (keyCode) {
				case KeyEvent.VK_ENTER:
					stopCellEditing();
					editorComponent.getEditor().getEditorComponent().transferFocusUpCycle();
					break;
				case KeyEvent.VK_TAB:
					editNext(event);
					break;
				default:
					break;
				}
			}

		};

		private JComboBox<Keylist.Entry<K1, V1>> editorComponent; // Is null for a row editor!

		private final EditDesc editDesc;

		/*default*/ AbstractChoiceEditor(final ViewContext ctx, final EditDesc editDesc) {
			setViewContext(ctx);
			this.editDesc = editDesc;
		}

		public final Keylist<K1, V1> getKeylist() {
			return keylist;
		}

		@Override
		protected JComboBox<Keylist.Entry<K1, V1>> getEditorComponent() {
			return editorComponent;
		}

		@Override
		protected final EditDesc getEditDesc() {
			return this.editDesc;
		}

		@Override
		public void refresh() {
			filterKeylist();
		}

		private void filterKeylist() {
			FilterModel keylistModel = keylist.getModel();
			Keylists.clearKeylistSelectors(keylist);
			filters
					.stream()
					.filter(filter -> !isSelectMode || !filter.isDynamicFilter()) // If selecting, skip filters with dynamic values
					.forEach(filter -> filter.filterModel(keylistModel, myModel, myRow));
			if (!Strings.isNullOrEmpty(orderBy)) {
				ViewModels.sort(keylistModel, orderBy, true);
			}
			keylistModel.evaluate();
		}

		@Override
		protected void initEditorComponent() {
			// Unlike the text editor, any mask field counts here; without one, a new keylist field
			// is built and set up.
			boolean initTableCellEditor = getMaskField() == null;
			filterKeylist();
			if (initTableCellEditor) {
				AbstractComboBoxKeylistField<K1, V1> keylistField = newKeylistField();
				keylistField.filterComboBox();
				editorComponent = keylistField.getComponent();
				// Tells the look and feel that this box is not acting as a table cell editor.
				editorComponent.putClientProperty("JComboBox.isTableCellEditor", Boolean.FALSE);
				editorComponent.setBackground(XCNFSettings.getInstance().getEditColor());
				// The value is read again from the model, replacing the value the table passed in.
				myValue = myModel.getValueAt(myRow, myColumn);
				editorComponent.setEnabled(true);
				setNewValue(myValue);
				// The field is new on each init, so each component gets this click-to-open
				// listener once.
				editorComponent.getEditor().getEditorComponent().addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent event) {
						editorComponent.showPopup();
					}
				});
			} else {
				((AbstractComboBoxKeylistField) getMaskField()).filterComboBox();
				editorComponent = ((AbstractComboBoxKeylistField) getMaskField()).getComponent();
			}
			// Removing before adding keeps a single registration when init runs again on the same
			// mask-field component.
			editorComponent.removePopupMenuListener(popupMenuListener);
			editorComponent.addPopupMenuListener(popupMenuListener);
			editorComponent.getEditor().getEditorComponent().removeKeyListener(keyListener);
			editorComponent.getEditor().getEditorComponent().addKeyListener(keyListener);
		}

		private final AbstractComboBoxKeylistField<K1, V1> newKeylistField() {
			return (AbstractComboBoxKeylistField) newDataField();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// View indexes are converted to model indexes, so sorting or moving columns does not
			// change the edited cell; a table edit is always in edit mode, never select mode.
			myModel = (DataModel) table.getModel();
			myValue = value;
			myTable = table;
			this.isSelectMode = false;
			myRow = table.convertRowIndexToModel(row);
			myColumn = table.convertColumnIndexToModel(column);
			initEditorComponent();

			myComponent = getEditorComponent();
			return myComponent;
		}

		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			// A mouse drag never selects the cell; other events follow the base class.
			if ((anEvent instanceof MouseEvent event) && (event.getID() == MouseEvent.MOUSE_DRAGGED)) {
				return false;
			}
			return super.shouldSelectCell(anEvent);
		}

		@Override
		protected void startCellEditing() {
			// Here is nothing to do.
		}

		@Override
		public boolean supportEditNext() {
			return true;
		}

		@Override
		public void restoreCellEditing() {
			// Does nothing.
		}

		@Override
		protected void removeListeners() {
			// Only the popup listener is removed; the key listener stays until the next init
			// removes it and adds it again.
			editorComponent.removePopupMenuListener(popupMenuListener);
		}

		@Override
		public int showErr(String errMsg, Component component) {
			Object oldValue = myModel.getValueAt(myRow, myColumn);
			// The model's stored value is passed as the old value and the combo box selection as
			// the new one.
			return Editors.showErr(component, errMsg, myTable, myRow, myColumn, oldValue, editorComponent.getSelectedItem(), largeText);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("keylistName", keylistName).toString();
		}
	}

	/**
	 * One filter condition: a keylist column, an operator, and a value string that becomes a
	 * selector on the keylist's filter model.
	 */
	public static class KeylistFilter implements AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

		@ConfigurableField(editor = EditorString.class,
				label = "keylistColumn",
				description = "The column from the keylist view to use for the filter")
		@EditorString.EdOptsString
		private String keylistColumn;

		@ConfigurableField(editor = EditorEnum.class,
				label = "operator")
		@EditorEnum.EdOptsEnum(dflt = "EQUALS", sourceType = FilterOperator.class)
		private FilterOperator operator;

		@ConfigurableField(editor = EditorString.class,
				label = "columnValue",
				description = "Constant value(s), e.g. 1-5, 11, 8-13, or @<columnName> for dynamic values from the current view")
		@EditorString.EdOptsString
		private String columnValue;

		public static enum FilterOperator {
			EQUALS(6),
			EQUALS_OR_IS_NULL(10),
			NOT_EQUALS(9),
			BITWISE_AND(8);

			private final int selectorId;

			private FilterOperator(final int selectorId) {
				this.selectorId = selectorId;
			}

			public int getSelectorId() {
				return selectorId;
			}
		}

		/**
		 * A leading @ marks a column name in the edited view, read from the editor's current row.
		 */
		boolean isDynamicFilter() {
			return columnValue.startsWith("@");
		}

		/**
		 * A plain constant such as "7" is converted by the keylist column's descriptor. A list is
		 * split on commas, and each part with a hyphen after its first character becomes an
		 * inclusive integer range, so "1-3, 11" gives 1, 2, 3, 11, each converted into an array.
		 */
		private Object getFilterValue(FilterModel modelToFilter, DataModel editorModel, int editorRow) {
			if (isDynamicFilter()) {
				return TableModels.getValueAt(editorModel, editorRow, columnValue.substring(1));
			}
			// A lone "-5" also takes the split path, where its leading hyphen keeps it as a single
			// value.
			if (!columnValue.contains(",") && !columnValue.contains("-")) {
				return ViewModels.findColumnDesc(modelToFilter, keylistColumn).loadInitialValue(columnValue);
			}
			List<Object> filterValues = new ArrayList<>();
			for (String splittedValue : Splitter.on(',').split(columnValue)) {
				String singleOrRange = splittedValue.trim();
				if (!singleOrRange.startsWith("-") && singleOrRange.contains("-")) {
					List<String> range = Splitter.on('-').splitToList(singleOrRange);
					// Exactly one hyphen is allowed, so "1-2-3" or "1--3" throw; a reversed range
					// such as "5-3" adds nothing, and non-integer bounds throw
					// NumberFormatException.
					if (range.size() != 2) {
						throw new IllegalArgumentException(singleOrRange);
					}
					filterValues.addAll(
							IntStream.rangeClosed(Integer.parseInt(range.getFirst()), Integer.parseInt(range.getLast()))
									.mapToObj(String::valueOf)
									.toList());
				} else {
					filterValues.add(singleOrRange);
				}
			}
			return filterValues.stream().map(
					filterValue -> ViewModels.findColumnDesc(modelToFilter, keylistColumn).loadInitialValue(filterValue)).toArray();
		}

		/**
		 * Adds a selector for the column and operator and enables it with the computed value; the
		 * model still has to be evaluated afterwards, as filterKeylist does.
		 */
		public AbstractSelector filterModel(FilterModel modelToFilter, DataModel editorModel, int editorRow) {
			AbstractSelector filter = FilterModels.addSelector(modelToFilter, keylistColumn, operator.getSelectorId());
			modelToFilter.enableSelector(filter, getFilterValue(modelToFilter, editorModel, editorRow));
			return filter;
		}
	}
}
