/*
 * Holds five database table names as string constants; the private constructor keeps the class
 * from being instantiated.
 */
package xcnf.core.app;

/**
 * Table-name constants.
 */
public final class Tables {
	
	private Tables() {
		// constants only
	}

	public static final String APP_THING_CART_TABLE_NAME = "APP_THING_CART";
	
	public static final String APP_ITEM_LINK_CART_TABLE_NAME = "APP_ITEM_LINK_CART";

	public static final String APP_SAMPLING_TABLE_NAME = "APP_SAMPLING";

	public static final String APP_SCHEDULE_TABLE_NAME = "APP_SCHEDULE";

	public static final String APP_SCHEDULE_DATETIME_CART_TABLE_NAME = "APP_SCHEDULE_DATETIME_CART";

}
