package xcnf.core.view.column.field;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;

import org.jdatepicker.impl.UtilDateModel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.XJDatePicker;
import xcnf.core.util.Dates;

/**
 * Mask field of a date with a calendar popup; the text is in the date format of the settings.
 */
public final class DatePickerField extends AbstractMaskField {

	private final XJDatePicker datePicker;

	/**
	 * @param pickerOnly whether the date can only be picked from the calendar, not typed
	 */
	public DatePickerField(final boolean pickerOnly) {
		datePicker = new XJDatePicker(new UtilDateModel(), new CalendarFormatter(), pickerOnly);
	}

	@Override
	public XJDatePicker getComponent() {
		return datePicker;
	}

	public void closeDatePicker() {
		datePicker.hidePopup();
	}

	/**
	 * Only a Date is shown. Anything else, including null, clears the field.
	 */
	@Override
	protected void updateComponent(final Object value) {
		datePicker.getJFormattedTextField().setValue(value instanceof Date date ? Dates.newCalendar(date) : null);
	}

	@Override
	public boolean isEditable() {
		return datePicker.isEditable();
	}

	@Override
	protected void setEditable(final boolean editable) {
		datePicker.setEditable(editable);
	}

	/**
	 * Formats a {@link Calendar} with the date format of the settings; empty text is no date.
	 */
	private static final class CalendarFormatter extends JFormattedTextField.AbstractFormatter {
		private static final long serialVersionUID = 1L;

		/**
		 * Blank text means no date rather than a parse error. Non-lenient parsing rejects
		 * out-of-range fields, such as day 32, instead of rolling them over.
		 */
		@Override
		public Object stringToValue(final String text) throws ParseException {
			if (text == null || text.isBlank()) {
				return null;
			}
			final DateFormat format = XCNFSettings.getDateFormat();
			format.setLenient(false);
			return Dates.newCalendar(format.parse(text.trim()));
		}

		@Override
		public String valueToString(final Object value) {
			return value instanceof Calendar calendar ? XCNFSettings.getDateFormat().format(calendar.getTime()) : "";
		}
	}
}
