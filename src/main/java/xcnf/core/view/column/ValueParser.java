package xcnf.core.view.column;

import java.text.ParseException;

import xcnf.core.view.table.DataModel;

/**
 * A renderer that also converts an entered value of a cell to the internal format.
 */
public interface ValueParser {

	/**
	 * Throws ParseException when the entered value cannot be converted.
	 */
	Object parseValue(Object value, DataModel model, int row, int column) throws ParseException;
}
