package xcnf.core;

/**
 * The types of the profiles in XCNF_PROFILE (column TYPE): access profiles hold the rights of a
 * user, layout profiles the layout settings.
 */
public enum ProfileType {
	/**
	 * The numbers are stored in the TYPE column; changing one leaves existing rows without a
	 * matching type.
	 */
	ACCESS(1, "Zugriff"),
	LAYOUT(2, "Layout");

	private final Integer type;
	private final String name;

	private ProfileType(int type, String name) {
		this.type = Integer.valueOf(type);
		this.name = name;
	}

	/** The value of the column TYPE. */
	public Integer getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
