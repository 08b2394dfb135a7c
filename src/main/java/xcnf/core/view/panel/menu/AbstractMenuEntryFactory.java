/*
 * Builds extra context menu entries from an XML menu description. extendMenu parses the text into
 * a DOM, then addEntries walks the root's child elements in document order and recurses into
 * nested menu elements. Each item element creates the named factory class through the view context
 * and adds a menu item for the action it returns. The root's own tag name is not checked.
 * Non-element nodes are skipped, and an unknown tag stops with an exception, leaving the entries
 * added so far in the menu.
 */
package xcnf.core.view.panel.menu;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xcnf.core.context.ViewContexts;
import xcnf.core.view.panel.ViewPanel;

/**
 * Erzeugt zusätzliche Kontextmenü-Einträge einer View aus der View-Eigenschaft MENU, z.B.
 * <pre>
 * &lt;menu&gt;
 *   &lt;item class="my.EntryFactory" params="..."/&gt;
 *   &lt;separator/&gt;
 *   &lt;menu label="Weitere"&gt;&lt;item class="my.OtherFactory"/&gt;&lt;/menu&gt;
 * &lt;/menu&gt;
 * </pre>
 * Jede Klasse ist eine Unterklasse dieser Klasse mit parameterlosem Konstruktor.
 */
public abstract class AbstractMenuEntryFactory {

	/**
	 * @return die Aktion des Eintrags für das ViewPanel
	 */
	protected abstract Action createAction(ViewPanel viewPanel, String params);

	/**
	 * Hängt die in der XML-Beschreibung genannten Einträge an das Menü an.
	 */
	public static void extendMenu(final String xml, final JPopupMenu menu, final ViewPanel viewPanel)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		final Element root;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature the parser rejects any document that contains a DOCTYPE
			// declaration; this ends as a SAXException and then as the IllegalArgumentException
			// below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException exc) {
			// All parse failures are turned into one unchecked exception that includes the menu
			// text.
			throw new IllegalArgumentException("invalid menu definition: " + xml, exc);
		}
		addEntries(root, menu, viewPanel);
	}

	private static void addEntries(final Element parent, final JComponent menu, final ViewPanel viewPanel)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text between the tags, such as whitespace and comments, is skipped.
			if (!(node instanceof Element element)) {
				continue;
			}
			switch (element.getTagName()) {
				case "item" -> {
					final AbstractMenuEntryFactory entryFactory = ViewContexts.newInstanceOf(viewPanel.getViewContext(),
							element.getAttribute("class"), AbstractMenuEntryFactory.class);
					// The params attribute is passed to the factory unparsed.
					menu.add(new JMenuItem(entryFactory.createAction(viewPanel, element.getAttribute("params"))));
				}
				case "separator" -> menu.add(new JPopupMenu.Separator());
				case "menu" -> {
					final JMenu subMenu = new JMenu(element.getAttribute("label"));
					// The submenu is filled before it is added to its parent.
					addEntries(element, subMenu, viewPanel);
					menu.add(subMenu);
				}
				// Only item, separator and menu are allowed.
				default -> throw new IllegalArgumentException("unknown menu element: " + element.getTagName());
			}
		}
	}
}
