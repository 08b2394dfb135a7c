package xcnf.core.keylist;

/**
 * Eine Klasse für sog. Keylist Standard.
 *
 */
public final class KeylistConstants
{

	/**
	 * Name under which the sampling keylist is looked up.
	 */
	public static final String APP_SAMPLING_KEYLIST_NAME = "APP_SAMPLING";

	private KeylistConstants()
	{
	}

}
