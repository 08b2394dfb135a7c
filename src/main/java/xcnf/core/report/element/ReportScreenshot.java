/*
 * Adds the element given at construction unchanged; the same instance is added on every call and
 * the row is ignored.
 */
package xcnf.core.report.element;

import org.openpdf.text.Document;
import org.openpdf.text.Element;

import xcnf.core.report.helper.ViewRowModel;

public final class ReportScreenshot implements ReportElement {

	private final Element content;

	public ReportScreenshot(Element element) {
		content = element;
	}

	@Override
	public void addToDocument(Document doc, ViewRowModel currentRow) {
		doc.add(content);
	}

}
