package xcnf.core.app;

/**
 * Thrown when the {@link XCNFSettings} are used before, or configured again after, their
 * configuration.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

}
