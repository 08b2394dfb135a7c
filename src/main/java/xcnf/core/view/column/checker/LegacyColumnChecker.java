package xcnf.core.view.column.checker;

/**
 * A checker of a column, created by class name from the column description.
 */
public interface LegacyColumnChecker {

	/**
	 * @param params the parameters following the class name in the declaration, or null
	 */
	void setParams(String params);
}
