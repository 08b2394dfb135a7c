/*
 * Static helpers for cell editors: creating editor factories from a configuration string or a
 * class name, initializing editors, and handling input errors. Error dialogs return the chosen
 * option. When a table is given, the current editor is cancelled and, on a later event-dispatch
 * cycle, editing restarts in the same cell with either the old or the entered value. checkValue
 * signals a rejected value with private sentinel objects that resultType maps to ResultType.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.Strings;
import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.configurable.ConfigTypeEditorFactory;
import xcnf.core.configurable.Configurables;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.swing.JTables;
import xcnf.core.util.Loggers;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.DataModel;

@SuppressWarnings("java:S1874")
public final class Editors {

	private static final Logger LOGGER = LoggerFactory.getLogger(Editors.class);

	private static final String[] OPTIONS        = { Labels.okLabel(), Labels.cancelLabel() };
	private static final String[] OK_OPTIONS     = { Labels.okLabel() };
	private static final String[] CANCEL_OPTIONS = { Labels.cancelLabel() };

	private static final Object ERROR_OK     = new Object();
	private static final Object ERROR_CANCEL = new Object();

	/**
	 * Error messages starting with this prefix are shown without it and offer only a Cancel
	 * button.
	 */
	public static final String EXC_PRAEFIX = "?@*";

	public static enum ResultType {
		ERR_NONE,
		ERR_OK,
		ERR_CANCEL
	}

	private Editors() {
		// empty instance
	}

	/**
	 * Instantiates the (possibly filter) editor definition and parses the
	 * configuration string saved in the xcnf.
	 *
	 * @param viewContext view context
	 * @param editorFactoryType editor definition
	 * @param editorFactoryParams editor definition string (from XCNF)
	 * @return instantiated editor factory
	 */
	public static <E extends MaskField, S extends MaskField> LegacyEditorFactory<E, S> createEditorFactory(final ViewContext viewContext, final String editorFactoryType, final String editorFactoryParams) {
		// A configurable specification in the params wins; otherwise the factory class is
		// instantiated by name, and an empty or null name yields null.
		return (LegacyEditorFactory<E, S>) ConfigTypeEditorFactory.initFrom(viewContext, editorFactoryParams)
				.orElseGet(() -> tryToCreateEditorFactory(viewContext, editorFactoryType));
	}

	private static <E extends MaskField, S extends MaskField> LegacyEditorFactory<E, S> tryToCreateEditorFactory(final ViewContext viewContext, final String editorFactoryType) {
		try {
			return editorFactoryType == null || editorFactoryType.isEmpty() ? null
					: ViewContexts.newInstanceOf(viewContext, editorFactoryType, LegacyEditorFactory.class);

		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
			// Reflection failures surface as IllegalArgumentException.
			throw new IllegalArgumentException(exc);
		}
	}

	public static Object checkValue(Object value, DataModel model, int row, int col, Component component) {
		// Models other than ViewModel accept any value unchanged.
		if (!(model instanceof ViewModel)) {
			return value;

		} else {

			try {
				return model.checkValue(value, row, col);

			} catch (Exception exc) {
				Loggers.logIgnoredThrowable(LOGGER, exc);
				int option = JOptionPane.showOptionDialog(component, exc.getMessage(),
						"Eingabefehler",
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, OPTIONS, null);

				// Index 1 is the Cancel button; closing the dialog returns -1 and therefore counts
				// as OK.
				return option == 1 ? Editors.ERROR_CANCEL : Editors.ERROR_OK;
			}
		}
	}

	public static ResultType resultType(Object value) {
		// The sentinels are compared by identity, so no real value can be mistaken for them.
		if (value == Editors.ERROR_OK) {
			return ResultType.ERR_OK;

		} else if (value == Editors.ERROR_CANCEL) {
			return ResultType.ERR_CANCEL;

		} else {
			return ResultType.ERR_NONE;
		}
	}

	public static int showErr(Component component, String errMsg, JTable table, int row, int col, Object oldValue, Object newValue,
			boolean onlyOk) {

		String   errorMessage;
		String[] options;

		// Example: "?@*Bad date" shows "Bad date" with only Cancel, the option is forced to 1 and
		// the old value is put back into the cell.
		if (errMsg.startsWith(EXC_PRAEFIX)) {
			errorMessage = errMsg.substring(EXC_PRAEFIX.length());
			options = Editors.CANCEL_OPTIONS;

		} else {
			options = onlyOk ? Editors.OK_OPTIONS : Editors.OPTIONS;
			errorMessage = errMsg;
		}

		int option = JOptionPane.showOptionDialog(component, errorMessage,
				"Eingabefehler",
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, null);

		// a single cancel button counts as the cancel option
		if (options.length == 1 && !onlyOk) {
			option = 1;
		}

		if (table != null) {
			final Editor<?> currentEditor = EditorControl.getCurrent();
			if (currentEditor != null) {
				currentEditor.cancelCellEditing();
			}

			// row and col are model indices; Cancel restores oldValue without selecting it, and
			// any other choice puts newValue back for correction.
			resumeTableCell(table, row, col, option == 1 ? oldValue : newValue, option == 1);
		}

		return option;
	}

	public static int showError(Component component, String errMsg, boolean okOnly) {
		// Without a table no editor is cancelled and no cell is resumed; the chosen option is just
		// returned.
		return showErr(component, errMsg, null, -1, -1, null, null, okOnly);
	}

	public static boolean unsupportedEditor(JTable table, int row, int column) {
		// The cell editor must be an AbstractEditor, otherwise the cast throws ClassCastException.
		return !((AbstractEditor<?>) table.getCellEditor(row, column)).supportEditNext();
	}

	public static <T extends MaskField> TextEditor<T> createTextEditor(ViewContext ctx, String params) {
		return initalizeEditor(ctx, new TextEditor<>(), params);
	}

	/**
	 *
	 * @param params for columns: editorFactoryParams, for entities: editorParams
	 */
	public static <T extends AbstractEditor<?>> T initalizeEditor(ViewContext ctx, T editor, String params) {
		editor.setViewContext(ctx);
		// The editor parses params only when they are not a configurable JSON specification naming
		// a className; such specifications are skipped here.
		if (!Strings.isNullOrEmpty(params) && !isConfigurableEditorSpecification(params)) {
			editor.parseParams(params);
		}
		return editor;
	}

	private static boolean isConfigurableEditorSpecification(String params) {
		return Configurables.isConfigurableSpecification(params) && params.contains("\"className\"");
	}

	public static <T extends AnnotatedConfigurable<ViewContext, ConfigurableFactory>> T initalizeDefaultConfigurable(ViewContext viewContext, T editor) throws ConfigurationException {
		// Passes JSON null as the configuration, together with a factory built from the view
		// context.
		editor.configure(JsonNull.INSTANCE, viewContext, ViewContexts.newConfigurableFactoryFrom(viewContext), null);
		return editor;
	}

	private static void resumeTableCell(JTable table, int row, int col, Object value, boolean cancelled) {
		Editors.showComponent(table);

		// Deferred until already queued events, including the internal frame activation from
		// showComponent, have run; locked is cleared even when the row or column is not visible
		// and editing is not resumed.
		SwingUtilities.invokeLater(() -> {
					int tableIndex = table.convertColumnIndexToView(col);
					int tableRow = table.convertRowIndexToView(row);

					if (tableIndex != -1 && tableRow != -1) {
						Editors.resumeTableCellEditor(table, tableIndex, tableRow, value, cancelled);
					}

					AbstractEditor.locked = false;
				});
	}

	private static MouseEvent createDoubleClickEventFor(JTable table) {
		// A click count of 2 lets editors that start only on a double click accept the editCellAt
		// call.
		return new MouseEvent(table, 0, 0L, 0, 0, 0, 2, false);
	}

	private static void resumeTableCellEditor(JTable table, int tableIndex, int tableRow, Object value, boolean cancelled) {
		JTables.selectViewRowOf(table, tableRow);
		table.editCellAt(tableRow, tableIndex, createDoubleClickEventFor(table));

		switch (table.getCellEditor(tableRow, tableIndex)) {
			// Keylist editors get the text before starting, and a cancelled edit closes their
			// list; LOV editors are only restarted.
			case KeylistEditor<?> keylistEditor -> {
				if (!cancelled) {
					Editors.setEditorText(table, value, cancelled);
				}
				keylistEditor.startCellEditing();
				if (cancelled) {
					keylistEditor.closeList(true);
				}
			}
			case LovEditor<?> lovEditor -> lovEditor.startCellEditing();
			default -> Editors.setEditorText(table, value, cancelled);
		}
	}

	private static void showComponent(Component component) {
		// lastParent trails parent by one level, so a tabbed pane selects the tab that contains
		// the component; the walk stops at the first internal frame, which is activated later on
		// the event thread.
		Container parent = component.getParent();
		Container lastParent = null;

		while (parent != null) {
			if (parent instanceof JTabbedPane tabbedPane) {
				if (tabbedPane.getSelectedComponent() != lastParent) {
					tabbedPane.setSelectedComponent(lastParent);
				}
			} else if (parent instanceof JInternalFrame internalFrame) {
				SwingUtilities.invokeLater(() -> {
					try {
						internalFrame.setSelected(true);
						internalFrame.moveToFront();

					} catch (PropertyVetoException ignored) {
						Loggers.logIgnoredThrowable(LOGGER, ignored);
					}
				});
				break;
			}

			lastParent = parent;
			parent = parent.getParent();
		}
	}

	private static void setEditorText(JTable table, Object value, boolean cancelled) {
		Component comp = table.getEditorComponent();

		if (comp instanceof JTextField textField) {
			if (value == null) {
				textField.setText("");
			} else {
				textField.setText(value.toString());
				if (!cancelled) {
					// Selecting the text lets the next keystroke replace the value.
					textField.selectAll();
				}
			}
		}

		// Focus is requested for any editor component, text field or not.
		comp.requestFocus();
	}
}
