/*
 * Provides a text editor for date columns that passes dates through a Conversion in both
 * directions. Values from the model go through convert before being formatted for editing, and
 * parsed edited values go through reconvert before being stored. Without an explicit conversion,
 * identity is used, so the model value is edited unchanged.
 */
package xcnf.core.view.column.editor;

import java.awt.Component;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.column.value.Conversion;

public final class DateEditor extends AbstractBasicTextEditor<EditField> implements Converter<Date> {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(DateEditor.class);

	private final transient Conversion<Date> dateConversion;

	public DateEditor() {
		this(null);
	}

	/**
	 * Constructs a {@link DateEditor} which converts the dates according to
	 * {@code dateConversion}.
	 *
	 * @param dateConversion the conversion to apply to the dates
	 */
	/* default */ DateEditor(Conversion<Date> dateConversion) {
		// A null conversion falls back to identity, so convert and reconvert always have a target.
		this.dateConversion = Objects.requireNonNullElseGet(dateConversion, Conversion::identity);
	}

	@Override
	public final void parseParams(String params) {
		// ignore parameters
	}

	@Override
	protected void updateValue() {
		// In select mode the raw typed text is kept as the filter value. Otherwise myValue is
		// parsed through the edit description and reconverted, and a parse failure stores null
		// after logging.
		if (isSelectMode) {
			myValue = textField.getText();
		} else {
			try {
				myValue = convertEditedValue((Date) getEditDesc().parseValue(myValue));
			} catch (final ParseException masked) {
				Loggers.logMaskedThrowable(logger, masked);
				myValue = null;
			}
		}
	}

	@Override
	protected String getTextToEdit() {
		final EditDesc dsgnEdtd = myModel.getEditDesc(myColumn);
		// Only ColumnDescDate columns can be edited here, because valueForEdit is needed to format
		// the date; any other description throws.
		if (!(dsgnEdtd instanceof ColumnDescDate)) {
			throw new IllegalStateException();
		}

		return ((ColumnDescDate) dsgnEdtd).valueForEdit(convertValueToEdit((Date) myModel.getValueAt(myRow, myColumn)));
	}

	@Override
	public int showErr(String errMsg, Component component) {
		final EditDesc dsgnEdtd = myModel.getEditDesc(myColumn);
		final Object oldValue;
		// The old value in the error dialog is formatted like the edit text for date columns and
		// shown raw otherwise.
		if (dsgnEdtd instanceof ColumnDescDate) {
			final ColumnDescDate columnDesc = (ColumnDescDate) dsgnEdtd;
			oldValue = columnDesc.valueForEdit(myModel.getValueAt(myRow, myColumn));
		} else {
			oldValue = myModel.getValueAt(myRow, myColumn);
		}
		return Editors.showErr(component, errMsg, myTable, myRow, myColumn, oldValue, getNewValue(),
				largeText);
	}

	@Override
	public Date convertValueToEdit(Date date) {
		// Called in getTextToEdit on the model value before it is formatted.
		return dateConversion.convert(date);
	}

	@Override
	public Date convertEditedValue(Date date) {
		// Called in updateValue on the parsed date before it becomes the stored value.
		return dateConversion.reconvert(date);
	}

}
