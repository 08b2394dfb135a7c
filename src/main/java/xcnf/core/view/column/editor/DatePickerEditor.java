/*
 * Supplies a configurable editor factory for date cells and form fields, whose only option,
 * pickerOnly, is passed into each Editor it creates. The Editor works either on its own
 * JFormattedTextField in a table cell or on the text field of a DatePickerField mask field. It
 * converts between the formatter's Calendar values and the model's Date values. Filter editors are
 * not built here but delegated to LegacyDateEditor.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;

import java.awt.Component;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.annotation.Published;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.util.Dates;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.DatePickerField;
import xcnf.core.view.column.field.EditField;

/**
 * Factory für DatePickerEditor.
 *
 */
@Published
public final class DatePickerEditor //NOSONAR
	implements EditorFactory<DatePickerField, EditField>, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	private static final Logger logger = LoggerFactory.getLogger(DatePickerEditor.class);

	/**
	 * Defaults to false; when true, the DatePickerField is built in picker-only mode and every
	 * picked value goes straight into the model.
	 */
	@ConfigurableField(editor = EditorBoolean.class, optional = true, label = "pickerOnly", description = "Datumsauswahl ausschlie\u00dflich \u00fcber Kalender.")
	@EditorBoolean.EdOptsBool(dflt = false)
	private boolean pickerOnly;

	/**
	 * Creates an instance of DatePickerEditor.
	 */
	@Override
	public Editor getEditor(ViewContext ctx,
							EditDesc editDesc //NOSONAR unused
	) {
		return new Editor(ctx, pickerOnly);
	}

	@Override
	public xcnf.core.view.column.editor.Editor<EditField> getSelectEditor(ViewContext ctx, EditDesc editDesc) {
		// Filter editors come from a fresh LegacyDateEditor, built from the column's raw
		// editorFactoryParams string and independent of pickerOnly.
		return new LegacyDateEditor<EditField>().getSelectEditor(ctx, editDesc.editorFactoryParams);
	}

	static final class Editor extends AbstractEditor<DatePickerField> {
		private static final long serialVersionUID = 1L;

		/**
		 * Added to the editor component in initEditorComponent and removed again in
		 * removeListeners, so both must use this same instance.
		 */
		private final AbstractBasicTextEditor.KeyPressHandler  keyPressHandler = new AbstractBasicTextEditor.KeyPressHandler(this);
		private JFormattedTextField    editorComponent;
		private final boolean          pickerOnly;

		Editor(ViewContext ctx, boolean pickerOnly) {
			this.setViewContext(ctx);
			this.pickerOnly = pickerOnly;
		}

		@Override
		public DatePickerField newDataField() {
			DatePickerField maskField = new DatePickerField(pickerOnly);
			maskField.init();
			return maskField;
		}

		@Override
		public void setEditing(boolean editing) {
			super.setEditing(editing);
			// Ending the edit closes an open calendar popup of the mask field; table cell editing
			// has no mask field and skips this.
			if (!editing && getMaskField() != null) {
				this.getMaskField().closeDatePicker();
			}
		}

		@Override
		public void refresh() {
			// nothing to do.
		}

		@Override
		protected void initEditorComponent() {
			boolean initTableCellEditor = getMaskField() == null;
			if (initTableCellEditor) {
				// A temporary DatePickerField is created only to borrow its formatter, so the cell
				// field parses and formats dates the same way as the mask field.
				editorComponent = new JFormattedTextField(this.getDatePickerField().getComponent().getJFormattedTextField().getFormatter());
				editorComponent.setBackground(XCNFSettings.getInstance().getEditColor());
				myValue = myModel.getValueAt(myRow, myColumn);
				// The formatter works with Calendar values, so a Date from the model is converted;
				// any other model value, including null, leaves the field empty.
				editorComponent.setValue(myValue instanceof Date date ? Dates.newCalendar(date) : null);
			} else {
				editorComponent = getMaskField().getComponent().getJFormattedTextField();
			}
			editorComponent.addKeyListener(keyPressHandler);
			if (pickerOnly) {
				// In picker-only mode the model is updated on each value change instead of at
				// commit, with the Calendar turned back into a Date or null.
				editorComponent.addPropertyChangeListener(event -> {
					if (myModel != null && "value".equals(event.getPropertyName())) {
						myModel.setValueAt(event.getNewValue() instanceof Calendar calendar ? calendar.getTime() : null, myRow, myColumn);
					}
				});
			}
		}

		private final DatePickerField getDatePickerField() {
			return this.newDataField();
		}

		@Override
		protected Component getEditorComponent() {
			return editorComponent;
		}

		@Override
		protected Object getNewValue() {
			final JFormattedTextField formattedTextField = editorComponent;

			try {
				formattedTextField.commitEdit();
				// commitEdit first pushes the typed text into the value, so the returned string is
				// the formatter's normalized form of it rather than the raw text.
				return formattedTextField.getFormatter().valueToString(formattedTextField.getValue());

			} catch (ParseException exc) {
				throw new IllegalStateException("Parsing of entered date value failed", exc);
			}
		}

		@Override
		protected void setNewValue(Object value) {
			final JFormattedTextField formattedTextField = editorComponent;

			try {
				// Expects a String in the formatter's text format; an unparsable one is logged and
				// clears the field instead of propagating.
				formattedTextField.setValue(formattedTextField.getFormatter().stringToValue((String) value));

			} catch (ParseException exc) {
				logger.error("Parsing of new value failed", exc);
				formattedTextField.setValue(null);
			}
		}

		@Override
		protected void updateValue() {
			try {
				// Parses the visible text rather than the committed value, so uncommitted typing
				// counts; on failure myValue is cleared before throwing so no earlier date
				// survives.
				Calendar newValue = (Calendar) editorComponent.getFormatter().stringToValue(editorComponent.getText());
				myValue = newValue == null ? null : newValue.getTime();

			} catch (ParseException exc) {
				myValue = null;
				throw new IllegalStateException("Can not parse entered value", exc);
			}
		}

		@Override
		protected void startCellEditing() {
			editorComponent.requestFocusInWindow();
		}

		@Override
		public boolean supportEditNext() {
			return true;
		}

		@Override
		public void restoreCellEditing() {
			// nothing to do.
		}

		@Override
		protected void removeListeners() {
			editorComponent.removeKeyListener(keyPressHandler);
		}

		@Override
		public int showErr(String errMsg, Component component) {
			Object oldValue;
			EditDesc editDesc = myModel.getEditDesc(myColumn);

			if (editDesc instanceof ColumnDescDate columnDesc) {
				// For date columns the stored value is converted to its edit form so the error
				// dialog can put it back in the cell; largeText is passed as the onlyOk flag.
				oldValue = columnDesc.valueForEdit(myModel.getValueAt(myRow, myColumn));

			} else {
				oldValue = myModel.getValueAt(myRow, myColumn);
			}
			return Editors.showErr(component, errMsg, myTable, myRow, myColumn, oldValue, editorComponent.getText(), largeText);
		}

	}

}
