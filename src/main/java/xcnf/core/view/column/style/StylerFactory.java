package xcnf.core.view.column.style;

/**
 * Creates a styler from the styler declaration of a column ({@code {s factory params}}).
 */
public interface StylerFactory {

	/**
	 * Called once per styled column; columnName names the column being coloured.
	 */
	Styler newStylerOf(String columnName, String params);
}
