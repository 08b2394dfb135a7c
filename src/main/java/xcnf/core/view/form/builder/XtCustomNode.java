/*
 * Reads one custom element in a fixed order, css and then class, and has a ComponentFactory named
 * by that class build the component. The component is then added to the current panel with the css
 * as its layout constraint. The empty insertIntoItemModel hook runs first and addComponent second,
 * so a subclass can record the item before it is placed. Class lookup, instantiation and access
 * failures are wrapped in an IOException, so callers handle a single exception type.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.awt.Component;
import java.io.IOException;

import xcnf.core.context.ViewContexts;
import xcnf.core.parser.XmlInReader;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.panel.ViewPanel;

/**
 * Reads a custom element ("cst"): css and the class of a {@link ComponentFactory} that makes the
 * component.
 */
class XtCustomNode implements TableNode {

	/**
	 * Set on each call of xmlToTable before the hooks run; the hooks also receive the same value
	 * as an argument.
	 */
	protected String myCss;

	@Override
	public void xmlToTable(XmlInReader reader, XmlToTableOptions inout) throws IOException {
		if (!reader.checkStartTag(CUSTOM)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CUSTOM);
		}
		if (!reader.tryStartTag(CSS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
		}
		myCss = reader.readXml();
		if (!reader.tryStartTag(CLASS)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CLASS);
		}
		String customType = reader.readXml();
		Component component;
		try {
			// The component is built before either hook runs, so a failing factory stops the
			// element before anything is recorded or added to the panel.
			component = makeComponent(customType, inout.getViewPanel(), inout.getTableMode());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
			throw new IOException(exc);
		}
		insertIntoItemModel(customType, myCss, inout);
		addComponent(inout, component, myCss);
		if (!reader.checkEndTag(CUSTOM)) {
			throw XmlInReader.newXmlInReaderExceptionTagExpected(CUSTOM);
		}
	}

	protected Component makeComponent(String customType, ViewPanel viewPanel, DataPanel.Mode mode)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// With no view panel the lookup gets a null context. The class text is trimmed so that
		// whitespace around it in the element does not become part of the class name.
		ComponentFactory factory = ViewContexts.newInstanceOf(
				viewPanel != null ? viewPanel.getViewContext() : null, customType.trim(), ComponentFactory.class);
		// The mode passed on from the options lets the factory build for NORMAL, SELECT or MEDIT
		// use.
		return factory.createComponent(viewPanel, mode);
	}

	/**
	 * Hook that does nothing in this class; it runs before the component is added.
	 */
	protected void insertIntoItemModel(String customType, String css, XmlToTableOptions inout) {
	}

	/**
	 * The css string serves as the layout constraint for the panel's add call.
	 */
	protected void addComponent(XmlToTableOptions inout, Component component, String css) {
		inout.getPanel().add(component, css);
	}
}
