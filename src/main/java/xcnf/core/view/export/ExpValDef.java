package xcnf.core.view.export;

import xcnf.core.context.ViewContext;
import xcnf.core.keylist.BuildinKeylist;

/**
 * Definition der Wertdarstellung beim Export
 */
public final class ExpValDef extends BuildinKeylist<Integer, String> {

	public static final int RAW_VALUE = 1;
	public static final int RENDERED_VALUE = 2;

	/**
	 * Key codes of the keylist for raw versus rendered export values.
	 */
	private static final Object[][] DATA = { 
			{ RAW_VALUE, "interner Wert" }, 
			{ RENDERED_VALUE, "Anzeige-Wert" },
	};

	/**
	 * @param context
	 * @param name    fachlicher Name
	 */
	public ExpValDef(ViewContext context, String name) {
		// Cloned so the superclass cannot alter the shared static array.
		super(context, name, DATA.clone());
	}
}
