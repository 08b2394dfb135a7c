/*
 * A panel of check boxes, one for each export link plus any link already named in the stored spec,
 * that also reads and writes that spec. The constructor parses the spec first, so boxes start
 * checked for the links it lists. save writes the checked links back in box order, each followed
 * by the nested text kept from parsing.
 */
package xcnf.core.view.panel.tree;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import xcnf.core.view.link.LinkDesc;

/**
 * Auswahl der Export-Links einer View. Liest und schreibt die Detail-Spezifikation der Form
 * {@code [ link1 [ ... ] link2 ]}; die geschachtelten Angaben ausgewählter Links bleiben erhalten.
 */
public final class LinkTree extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by link name in insertion order, which is the order in which save writes the links.
	 */
	private final Map<String, JCheckBox> myBoxes = new LinkedHashMap<>();
	/**
	 * Links named in the parsed spec, mapped to their nested bracket text or to an empty string.
	 * The presence of a key alone means the link was selected.
	 */
	private final Map<String, String> myInnerSpecs = new LinkedHashMap<>();

	public LinkTree(final LinkDesc[] linkDescs, final String treeSpec) {
		super(new BorderLayout());
		parse(treeSpec);
		final JPanel boxPanel = new JPanel();
		boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.Y_AXIS));
		for (final LinkDesc linkDesc : linkDescs == null ? new LinkDesc[0] : linkDescs) {
			// A link listed in the spec keeps a box even when it is no longer marked for export,
			// so saving keeps it while it stays checked.
			if (linkDesc.exportLink || myInnerSpecs.containsKey(linkDesc.linkName)) {
				final String title = linkDesc.detailTitle == null ? linkDesc.linkName : linkDesc.detailTitle;
				final JCheckBox box = new JCheckBox(title, myInnerSpecs.containsKey(linkDesc.linkName));
				myBoxes.put(linkDesc.linkName, box);
				boxPanel.add(box);
			}
		}
		add(new JScrollPane(boxPanel), BorderLayout.CENTER);
	}

	private void parse(final String treeSpec) {
		if (treeSpec == null) {
			return;
		}
		final StringTokenizer tokenizer = new StringTokenizer(treeSpec);
		// Tokens split on whitespace only, so the spec must start with a standalone "[". A spec
		// such as "[a b ]" starts with "[a" and is ignored completely.
		if (!tokenizer.hasMoreTokens() || !"[".equals(tokenizer.nextToken())) {
			return;
		}
		String linkName = null;
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			if ("]".equals(token)) {
				return;
			}
			// A "[" right after a name opens that name's nested part. For example, "[ a [ x [ y ]
			// ] b ]" stores "[ x [ y ] ]" for a and an empty string for b.
			if ("[".equals(token) && linkName != null) {
				myInnerSpecs.put(linkName, "[ " + readInner(tokenizer) + "]");
			} else {
				linkName = token;
				myInnerSpecs.put(linkName, "");
			}
		}
	}

	private static String readInner(final StringTokenizer tokenizer) {
		final StringBuilder inner = new StringBuilder();
		int level = 0;
		while (tokenizer.hasMoreTokens()) {
			final String token = tokenizer.nextToken();
			// Only a "]" at depth 0 ends the nested part; it is consumed but not appended. Inner
			// brackets are appended with the other tokens, each followed by one space.
			if ("]".equals(token) && level == 0) {
				break;
			}
			if ("[".equals(token)) {
				level++;
			} else if ("]".equals(token)) {
				level--;
			}
			inner.append(token).append(' ');
		}
		return inner.toString();
	}

	/**
	 * @return die Detail-Spezifikation der ausgewählten Links, leer wenn keiner ausgewählt ist
	 */
	public String save() {
		final StringBuilder spec = new StringBuilder();
		myBoxes.forEach((linkName, box) -> {
			if (box.isSelected()) {
				spec.append(linkName).append(' ');
				final String inner = myInnerSpecs.getOrDefault(linkName, "");
				if (!inner.isEmpty()) {
					spec.append(inner).append(' ');
				}
			}
		});
		// Returns an empty string, not "[ ]", when nothing is checked. For example, with a checked
		// (inner "[ x ]") and b checked, the result is "[ a [ x ] b ]".
		return spec.isEmpty() ? "" : "[ " + spec + "]";
	}
}
