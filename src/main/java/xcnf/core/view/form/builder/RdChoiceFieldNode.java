package xcnf.core.view.form.builder;

/**
 * Designer node of a choice field ("cf"): a choice item without label.
 */
final class RdChoiceFieldNode extends RdChoiceItemNode {

	RdChoiceFieldNode(XmlToRdOptions options) {
		// true stands for the labelless field; the element uses the cf tag.
		super(options, true, Tags.CHOICE_FIELD);
	}

	/** For column 2 and row 5 the field goes to "2,5,f,f". */
	static String makeDefaultXml(int column, int row, String columnName) {
		return "<cf>"
				+ "<css>" + column + "," + row + ",f,f</css>"
				+ "<column>" + columnName + "</column>"
				+ "</cf>";
	}
}
