package xcnf.core.context;

import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;

/**
 * Builder for typical user properties for {@link DataSourceFactory}.
 */
public final class XCNFUserPropertyBuilder extends DataSourceFactory {

	/**
	 * Keys here match those read by XCNFDataSource.initialize, e.g. "xcnf.application", which must
	 * hold an Integer.
	 */
	private final Map<String, Object> properties = new HashMap<>();

	private XCNFUserPropertyBuilder() {
		// use builder()
	}

	private XCNFUserPropertyBuilder init() {
		// Defaults: application 2 and dienststelle 999 unless system properties override them; a
		// non-numeric xcnf.dienststelle throws NumberFormatException.
		application(Integer.getInteger("xcnf.application", 2));
		dienststelle(Integer.valueOf(System.getProperty("xcnf.dienststelle", "999")));
		final String accessProfile = System.getProperty("xcnf.access.profile");
		// The access profile key is set only when the system property exists, so initialize then
		// reads null.
		if (accessProfile != null) {
			accessProfile(accessProfile);
		}
		return this;
	}

	/**
	 * Create a new instance.
	 *
	 * @return new instance
	 */
	public static XCNFUserPropertyBuilder builder() {
		return new XCNFUserPropertyBuilder().init();
	}

	/**
	 * @param applicationId
	 * @return this
	 */
	public XCNFUserPropertyBuilder application(final int applicationId) {
		return application(Integer.valueOf(applicationId));
	}

	/**
	 * @param applicationId
	 * @return this
	 * @throws NumberFormatException in case {@code applicationId} cannot be parsed into int
	 */
	public XCNFUserPropertyBuilder application(final String applicationId)
			throws NumberFormatException {
		return application(Integer.valueOf(applicationId));
	}

	/**
	 * @param applicationId
	 * @return this
	 */
	public XCNFUserPropertyBuilder application(final Integer applicationId) {
		this.properties.put("xcnf.application", applicationId);
		return this;
	}

	/**
	 * @param dienstellenNr
	 * @return this
	 * @throws NumberFormatException
	 */
	public XCNFUserPropertyBuilder dienststelle(final String dienstellenNr)
			throws NumberFormatException {
		return dienststelle(Integer.valueOf(dienstellenNr));
	}

	/**
	 * @param dienstellenNr
	 * @return this
	 */
	public XCNFUserPropertyBuilder dienststelle(final Integer dienstellenNr) {
		this.properties.put("xcnf.dienststelle", dienstellenNr);
		return this;
	}

	/**
	 * Sets the access profile.
	 *
	 * @param accessProfile
	 * @return this
	 */
	public XCNFUserPropertyBuilder accessProfile(final String accessProfile) {
		// A null value would make build() throw, because Map.copyOf rejects null values.
		this.properties.put("xcnf.access.profile", accessProfile);
		return this;
	}

	/**
	 * @return an immutable copy of the specified properties
	 */
	public Map<String, Object> build() {
		return Map.copyOf(this.properties);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("properties", this.properties)
				.toString();
	}
}
