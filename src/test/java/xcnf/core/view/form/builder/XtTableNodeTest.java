/*
 * Tests how XtTableNode turns a stored table layout in XML into a Swing panel with a TableLayout.
 * build feeds the XML string through XmlInReader into xmlToTable, then returns the panel that the
 * options object ends up holding. The second test instead hands in its own panel and layout and
 * sets mustUse, so the outer table is written into those objects. In both tests the nested table
 * appears as a separate JPanel child.
 */
package xcnf.core.view.form.builder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import xcnf.core.parser.XmlInReader;
import xcnf.core.view.form.pane.DataPanel;

class XtTableNodeTest {

	private static JPanel build(String xml) throws IOException {
		// No panel is set in the options, so getPanel returns the panel that xmlToTable placed
		// there; the remaining arguments are passed as null.
		XmlToTableOptions options = new XmlToTableOptions(null, DataPanel.Mode.NORMAL, null, null, null);
		new XtTableNode().xmlToTable(new XmlInReader(new StringReader(xml)), options);
		return options.getPanel();
	}

	@Test
	void storedLayoutBuildsTableWithDefaultsLabelsAndInnerTable() throws IOException {
		// The def block gives labels a red foreground, and each child's css text places it in the
		// table's cells.
		JPanel form = build("<table><def><l><fg><red>255</red><green>0</green><blue>0</blue></fg></l></def>"
				+ "<cols>fill 120.0 pref</cols><rows>pref pref</rows><hgap>3</hgap>"
				+ "<l><css>0,0,r,c</css><text>Name</text></l>"
				+ "<table><css>1,1,2,1,f,f</css><cols>pref</cols><rows>pref</rows>"
				+ "<l><css>0,0</css><text>Innen</text></l></table>"
				+ "</table>");

		TableLayout layout = (TableLayout) form.getLayout();
		// Column tokens map fill to TableLayout.FILL, a number to that size and pref to
		// TableLayout.PREFERRED, in the order written.
		assertArrayEquals(new double[] {TableLayout.FILL, 120.0, TableLayout.PREFERRED}, layout.getColumn());
		assertEquals(3, layout.getHGap());
		// The table gap of the defaults applies where the layout gives none.
		assertEquals(6, layout.getVGap());

		Component[] components = form.getComponents();
		// Only two direct children: the label and the inner table's panel, which holds its own
		// label.
		assertEquals(2, components.length);
		JLabel label = assertInstanceOf(JLabel.class, components[0]);
		assertEquals("Name", label.getText());
		assertEquals(Color.RED, label.getForeground());

		JPanel inner = assertInstanceOf(JPanel.class, components[1]);
		JLabel innerLabel = assertInstanceOf(JLabel.class, inner.getComponent(0));
		assertEquals("Innen", innerLabel.getText());
		// The inner table inherits the label defaults of the outer one.
		assertEquals(Color.RED, innerLabel.getForeground());
	}

	@Test
	void innerTableGetsItsOwnLayoutWhenTheCallersPanelMustBeUsed() throws IOException {
		XmlToTableOptions options = new XmlToTableOptions(null, DataPanel.Mode.NORMAL, null, null, null);
		TableLayout outerLayout = new TableLayout();
		JPanel form = new JPanel(outerLayout);
		options.setPanel(form);
		options.setTableLayout(outerLayout);
		// With mustUse and a preset panel and layout, the outer table's cols and rows go into
		// outerLayout itself.
		options.setMustUse(true);
		new XtTableNode().xmlToTable(new XmlInReader(new StringReader("<table><cols>fill 120.0</cols><rows>pref pref</rows>"
				+ "<table><css>1,1</css><cols>pref</cols><rows>pref</rows>"
				+ "<l><css>0,0</css><text>Innen</text></l></table></table>")), options);

		// The XML's columns and rows are found in the caller's layout object, not in a new one.
		assertArrayEquals(new double[] {TableLayout.FILL, 120.0}, outerLayout.getColumn());
		assertArrayEquals(new double[] {TableLayout.PREFERRED, TableLayout.PREFERRED}, outerLayout.getRow());
		JPanel inner = assertInstanceOf(JPanel.class, form.getComponent(0));
		assertEquals("Innen", assertInstanceOf(JLabel.class, inner.getComponent(0)).getText());
	}
}
