package xcnf.core.view.form.builder;

/**
 * Designer node of a mask field ("mf"): a mask item without label.
 */
final class RdMaskFieldNode extends RdMaskItemNode {

	RdMaskFieldNode(XmlToRdOptions options) {
		// true stands for the labelless field; the element uses the mf tag.
		super(options, true, Tags.MASK_FIELD);
	}

	/** For column 2 and row 5 the field goes to "2,5,f,f". */
	static String makeDefaultXml(int column, int row, String columnName) {
		// The first two numbers of css are column and row, e.g. "2,5,f,f".
		return "<mf>"
				+ "<css>" + column + "," + row + ",f,f</css>"
				+ "<column>" + columnName + "</column>"
				+ "</mf>";
	}
}
