/*
 * Fixed keylist of the five DetailType codes, 1 to 5, with lowercase labels; CONTEXT is labelled
 * "context-only". Each instance gets DATA.clone(), which is a new outer array whose row arrays are
 * shared with DATA.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * Definiert die Art der Anzeige der Child-Tabellen.
 *
 */
public final class DetailType extends BuildinKeylist<Integer, String> {

	public static final int NONE = 1;
	public static final int PANEL = 2;
	public static final int TABBED = 3;
	public static final int OPEN = 4;
	public static final int CONTEXT = 5;

	private static final Object[][] DATA = {
			{ DetailType.NONE, "none" },
			{ DetailType.PANEL, "panel" },
			{ DetailType.TABBED, "tabbed" },
			{ DetailType.OPEN, "open" },
			{ DetailType.CONTEXT, "context-only" },
	};

	DetailType(final ViewContext context, final String name) {
		super(context, name, DATA.clone());
	}

}
