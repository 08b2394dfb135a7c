/*
 * Fixed keylist of the three codes OHNE, LANG and KURZ with lowercase labels. The rows are listed
 * in that order, not sorted by key.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

public final class ButtonsType extends BuildinKeylist<Integer, String> {

	public static final int OHNE = 2;
	public static final int LANG = 0;
	public static final int KURZ = 1;

	private static final Object[][] DATA = {
			{ ButtonsType.OHNE, "ohne" },
			{ ButtonsType.LANG, "lang" },
			{ ButtonsType.KURZ, "kurz" },
	};

	ButtonsType(final ViewContext context, final String name) {
		super(context, name, DATA.clone());
	}

}
