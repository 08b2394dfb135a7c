/*
 * Builds a keylist that maps integer export-format codes to lowercase extension labels, handing a
 * fixed two-column table to BuildinKeylist.
 */
package xcnf.core.keylist;

import xcnf.core.context.ViewContext;

/**
 * Klasse für die verschiedenen Exportformate.
 */

public final class ExportFormat extends BuildinKeylist<Integer, String>
{

	public static final int TXT = 1;
	public static final int CSV = 2;
	public static final int XML = 3;
	public static final int XLSX = 7;
	public static final int XCNF = 100;
	private static final Object[][] DATA = new Object[][]
	{
	{ ExportFormat.TXT, "txt" },
		{ ExportFormat.CSV, "csv" },
		{ ExportFormat.XML, "xml" }, };

	public ExportFormat(ViewContext ctx, String name)
	{
		// The clone gives each instance its own outer array, while the row arrays inside it stay
		// shared.
		super(ctx, name, DATA.clone());
	}

}
