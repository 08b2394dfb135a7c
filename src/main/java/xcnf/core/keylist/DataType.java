/*
 * Lists the column data types with a validity flag. Each DATA row holds a type identifier and a
 * Boolean. The constructor widens every row to three columns: the identifier goes into both KEY
 * and KURZNAME, and the flag goes into GUELTIG. It then points the inherited validIndex at
 * GUELTIG.
 */
package xcnf.core.keylist;

import java.util.Arrays;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescBoolean;
import xcnf.core.view.column.ColumnDescBooleanJn;
import xcnf.core.view.column.ColumnDescClob;
import xcnf.core.view.column.ColumnDescComboBoxKeylist;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.ColumnDescDateGroup;
import xcnf.core.view.column.ColumnDescDateKey;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.column.ColumnDescDoubleFormat;
import xcnf.core.view.column.ColumnDescDoubleNull;
import xcnf.core.view.column.ColumnDescImage;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescIntegerKey;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.ColumnDescKeylistDouble;
import xcnf.core.view.column.ColumnDescKeylistLong;
import xcnf.core.view.column.ColumnDescKeylistLongLov;
import xcnf.core.view.column.ColumnDescKeylistLongLovSel;
import xcnf.core.view.column.ColumnDescKeylistLov;
import xcnf.core.view.column.ColumnDescKeylistLovSel;
import xcnf.core.view.column.ColumnDescKeylistReverseText;
import xcnf.core.view.column.ColumnDescKeylistString;
import xcnf.core.view.column.ColumnDescKeylistStringLov;
import xcnf.core.view.column.ColumnDescKeylistText;
import xcnf.core.view.column.ColumnDescLong;
import xcnf.core.view.column.ColumnDescLongKey;
import xcnf.core.view.column.ColumnDescLovLong;
import xcnf.core.view.column.ColumnDescLovString;
import xcnf.core.view.column.ColumnDescLovText;
import xcnf.core.view.column.ColumnDescMultipleChoice;
import xcnf.core.view.column.ColumnDescMultipleChoiceLong;
import xcnf.core.view.column.ColumnDescOrderedChoice;
import xcnf.core.view.column.ColumnDescRoundedDouble;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.ColumnDescStringKey;
import xcnf.core.view.column.ColumnDescTreelist;
import xcnf.core.view.column.ColumnDescTreelistString;
import xcnf.core.view.column.ColumnDescs;

/**
 * Liste aller möglichen Datentypen, hartcodiert.
 *
 */
final class DataType extends BuildinKeylist<String, String> {

	/**
	 * Position in a DATA row that supplies the KEY column.
	 */
	private static final int DATA_KEY_COLUMN_INDEX = 0;
	/**
	 * Same position as the key, so KURZNAME always repeats the KEY text.
	 */
	private static final int DATA_VALUE_COLUMN_INDEX = 0;
	/**
	 * Position in a DATA row of the Boolean that fills GUELTIG.
	 */
	private static final int DATA_VALID_COLUMN_INDEX = 1;
	/**
	 * Position of GUELTIG among the three column descriptors passed to the superclass. It is not a
	 * DATA position, because DATA rows have only two entries.
	 */
	private static final int COLUMN_DESC_VALID_INDEX = 2;

	/**
	 * All identifiers but one come from ColumnDescs.dataTypeFrom; the "Subclass" entry is a
	 * literal. Three rows are flagged false: RoundedDouble, DoubleNull and DoubleFormat.
	 */
	private static final Object[][] DATA = {
			{ ColumnDescs.dataTypeFrom(ColumnDescInteger.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescLong.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescBoolean.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescDouble.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescRoundedDouble.class), false },
			{ ColumnDescs.dataTypeFrom(ColumnDescString.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylist.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistLov.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistLong.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistLongLov.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistDouble.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistString.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistStringLov.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistLovSel.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescLovText.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistText.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistReverseText.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescTreelist.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescTreelistString.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescMultipleChoice.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescMultipleChoiceLong.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescOrderedChoice.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescDate.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescDateGroup.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescStringKey.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescIntegerKey.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescLongKey.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescDateKey.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescClob.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescBooleanJn.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescDoubleNull.class), false },
			{ ColumnDescs.dataTypeFrom(ColumnDescDoubleFormat.class), false },
			{ ColumnDescs.dataTypeFrom(ColumnDescLovString.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescLovLong.class), true },
			{ "Subclass", true },
			{ ColumnDescs.dataTypeFrom(ColumnDescImage.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescKeylistLongLovSel.class), true },
			{ ColumnDescs.dataTypeFrom(ColumnDescComboBoxKeylist.class), true },
	};

	DataType(final ViewContext context, final String name) {
		// Each row is rebuilt as a new three-element array. For example { id, true } becomes { id,
		// id, true }, so instances never share row arrays with DATA.
		super(context, name
				, Arrays.stream(DATA).map(value -> new Object[] { value[DATA_KEY_COLUMN_INDEX], value[DATA_VALUE_COLUMN_INDEX], value[DATA_VALID_COLUMN_INDEX] }).toArray(Object[][]::new)
				, new AbstractColumnDesc[] {
						new ColumnDescString("KEY"),
						new ColumnDescString("KURZNAME"),
						new ColumnDescBoolean("GUELTIG")
				});
		// Set after super returns, because validIndex is inherited state and the superclass call
		// must come first.
		validIndex = COLUMN_DESC_VALID_INDEX;
	}

}
