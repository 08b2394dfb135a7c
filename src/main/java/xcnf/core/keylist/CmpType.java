/*
 * Fixed keylist of the eight CmpType codes with their display text. The codes run from 1 to 9 but
 * skip 5, so a key is not a row position. Each instance gets DATA.clone(), which is a new outer
 * array that shares its row arrays with DATA.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

class CmpType extends BuildinKeylist<Integer, String> {

	public static final int TABLE = 1;
	public static final int COLUMN = 2;
	public static final int KEY = 3;
	public static final int PRIVILEGE = 4;
	public static final int PROCEDURE = 6;
	public static final int IMPKEY = 7;
	public static final int EXPKEY = 8;
	public static final int INDEX = 9;

	private static final Object[][] DATA = {
			{ CmpType.TABLE, "Table" },
			{ CmpType.COLUMN, "Column" },
			{ CmpType.KEY, "Key" },
			{ CmpType.PRIVILEGE, "Privilege" },
			{ CmpType.PROCEDURE, "Procedure" },
			{ CmpType.IMPKEY, "ImpKey" },
			{ CmpType.EXPKEY, "ExpKey" },
			{ CmpType.INDEX, "Index" },
	};

	CmpType(final ViewContext context, final String name) {
		super(context, name, DATA.clone());
	}

}
