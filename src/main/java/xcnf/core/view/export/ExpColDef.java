/*
 * A fixed keylist of the three kinds of column label an export can use: internal name, table label
 * and mask label, each with its integer key.
 */
package xcnf.core.view.export;

import xcnf.core.context.ViewContext;
import xcnf.core.keylist.BuildinKeylist;

/**
 * Erweiterte Definition fuer erweiterte Spaltenbezeichnungen
 */
public final class ExpColDef extends BuildinKeylist<Integer, String> {

	public static final int COLUMN_NAME = 1;
	public static final int COLUMN_LABEL = 2;
	public static final int MASK_LABEL = 3;

	private static final Object[][] DATA = { { COLUMN_NAME, "interner Name" },
			{ COLUMN_LABEL, "Tabellen-Name" }, { MASK_LABEL, "Masken-Name" }, };

	/**
	 * @param context
	 * @param name    fachlicher Name
	 */
	public ExpColDef(ViewContext context, String name) {
		// clone copies only the outer array; the inner key/label pairs stay shared with DATA.
		super(context, name, DATA.clone());
	}
}
