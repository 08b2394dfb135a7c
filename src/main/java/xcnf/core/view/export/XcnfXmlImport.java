package xcnf.core.view.export;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModel;

/**
 * Reads what {@link XcnfXmlExport} writes: a title, one cd element per column (name and/or label),
 * then one row element per data row with one c element per column.
 */
public final class XcnfXmlImport {

	private final Reader reader;
	/**
	 * Empty until importXml runs.
	 */
	private int[] columns = new int[0];

	public XcnfXmlImport(final Reader reader) {
		this.reader = reader;
	}

	/**
	 * Model index of each XML column, in XML order; -1 for a column the model does not have. Set
	 * by importXml.
	 */
	public int[] getColumns() {
		// Returns a copy, so callers cannot change the mapping.
		return columns.clone();
	}

	/**
	 * An empty model of the given view.
	 */
	public ViewModel makeModel(final String viewName, final ViewContext context) {
		return ViewModelGenerators.generateViewModel(context, viewName, true);
	}

	/**
	 * Appends the XML rows to the given model, or to a new model of the view named by the title
	 * when model is null. Columns are matched by name, else by label; values are converted by the
	 * column descriptions.
	 */
	public ViewModel importXml(final ViewModel model, final ViewContext context) throws IOException {
		final Element view = parse().getDocumentElement();
		final ViewModel target = model != null ? model : makeModel(text(child(view, "title")), context);

		final List<Element> cds = children(child(view, "columns"), "cd");
		// Index i follows the cd order, and the row cells are matched against it by position.
		columns = new int[cds.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = findColumn(target, text(child(cds.get(i), "name")), text(child(cds.get(i), "label")));
		}

		for (Element row : children(child(view, "data"), "row")) {
			final List<Element> cells = children(row, "c");
			// Each XML row becomes a new model row, even when none of its columns match.
			final int rowIndex = target.insertRow();
			// Cells beyond the number of cd elements are skipped. Columns without a cell keep what
			// insertRow gave them.
			for (int i = 0; i < cells.size() && i < columns.length; i++) {
				if (columns[i] >= 0) {
					// loadInitialValue lets each column parse the text into its own class.
					final Object value = target.getColumnDesc(columns[i]).loadInitialValue(text(cells.get(i)));
					target.setValueAt(value, rowIndex, columns[i]);
				}
			}
		}
		return target;
	}

	private static int findColumn(final ViewModel model, final String name, final String label) {
		// A name wins over the label even when the model lacks it. The result is then whatever
		// model.findColumn returns.
		if (name != null) {
			return model.findColumn(name);
		}
		for (int column = 0; column < model.getColumnCount(); column++) {
			// The first column with the label wins. A null label matches none.
			if (model.getColumnDesc(column).getColumnLabel().equals(label)) {
				return column;
			}
		}
		return -1;
	}

	private Document parse() throws IOException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE fails to parse, so no entities are declared or loaded.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(reader));
		} catch (ParserConfigurationException | SAXException exc) {
			// Parser errors surface as IOException, with the cause kept.
			throw new IOException("invalid xcnf xml: " + exc.getMessage(), exc);
		}
	}

	private static Element child(final Element parent, final String tag) {
		if (parent == null) {
			return null;
		}
		final List<Element> children = children(parent, tag);
		// Only the first matching child counts.
		return children.isEmpty() ? null : children.get(0);
	}

	private static List<Element> children(final Element parent, final String tag) {
		final List<Element> result = new ArrayList<>();
		if (parent != null) {
			final NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				final Node node = nodes.item(i);
				// Only direct child elements with the tag count. Text nodes and deeper elements
				// are skipped.
				if (node instanceof Element element && element.getTagName().equals(tag)) {
					result.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * The text of the element, or null when it is missing.
	 */
	private static String text(final Element element) {
		return element == null ? null : element.getTextContent();
	}
}
