/*
 * Builds the Transferable for a copy or drag from a view table. It always carries the panel's copy
 * buffers under a JVM-local view flavor. When the view grants export right, it also carries a
 * tab-separated text and an HTML table of the selected cells. The two strings are handed to the
 * superclass constructor. The view flavor is added through getRicherFlavors and getRicherData.
 * createTransferable, used by ViewTransferHandler, returns null when there is nothing to export.
 */
package xcnf.core.view.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JTable;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.ViewTableValueRetriever;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.ViewTable;

public final class ViewTransferable extends BasicTransferable {

	private static final Logger LOG = LoggerFactory.getLogger(ViewTransferable.class);

	/**
	 * The JVM-local object reference MIME type means the buffer list is handed over by reference
	 * within this JVM only; other applications can see just the text forms.
	 */
	private static final DataFlavor[] RICHER_FLAVORS = { //
			new DataFlavor("application/x-java-jvm-local-objectref;class=" + ViewPanel.class.getName(), "XCNF Copy Buffer") };

	/**
	 * This is the very instance stored in the array, so the equals check in getRicherData matches
	 * it.
	 */
	public static final DataFlavor VIEW_FLAVOR = RICHER_FLAVORS[0]; // length 1

	private final Object /*List<CopyBuffer>*/ richerData;

	public ViewTransferable(String plainData, String htmlData, Collection<CopyBuffer> copyBufferList) {
		super(plainData, htmlData);
		// List.copyOf takes an unmodifiable snapshot and throws NullPointerException for a null
		// collection or null elements.
		richerData = List.copyOf(copyBufferList);
	}

	/**
	 * The flavors that are used other than the simple flavors described in the
	 * constructor.
	 */
	@Override
	protected DataFlavor[] getRicherFlavors() {
		// Cloning keeps callers from altering the shared static array.
		return RICHER_FLAVORS.clone();
	}

	/**
	 * Returns the copy buffers for the view flavor.
	 */
	@Override
	protected Object getRicherData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (VIEW_FLAVOR.equals(flavor)) {
			return richerData;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	public static Transferable createTransferable(Component component) {
		LOG.debug("About to create transferable...");
		Transferable transferable = doCreateTransferable(component);
		LOG.debug("Created transferable: {}", transferable);
		return transferable;
	}

	private static Transferable doCreateTransferable(Component component) {
		if (component instanceof ViewTable viewTable) {
			JTable table = viewTable.getComponent();
			// If neither rows nor columns can be selected, no selection exists and nothing is
			// exported.
			if ((!table.getRowSelectionAllowed()) && (!table.getColumnSelectionAllowed())) {
				return null;
			}
			// When one axis has no selection mode, every index of it is taken. For example, with
			// column selection only, columns 1 and 3 selected and 5 rows, the cells exported are
			// rows 0 to 4 of columns 1 and 3. Indices are JTable view indices.
			int[] rows = table.getRowSelectionAllowed() ? table.getSelectedRows() : IntStream.range(0, table.getRowCount()).toArray();
			int[] cols = table.getColumnSelectionAllowed() ? table.getSelectedColumns() : IntStream.range(0, table.getColumnCount()).toArray();
			// The selection is empty, so nothing is exported.
			if (rows.length == 0 || cols.length == 0) {
				return null;
			}
			// The copy buffers come from the panel itself, independent of the cell ranges computed
			// above.
			List<CopyBuffer> cbList = viewTable.getViewPanel().doCopy();
			if (!viewTable.getModel().getViewDesc().hasExportRight()) {
				// Without export right, only the view flavor carries data and both text forms are
				// null.
				return new ViewTransferable(null, null, cbList);
			}
			StringBuilder plainBuf = new StringBuilder();
			StringBuilder htmlBuf = new StringBuilder();
			htmlBuf.append("<html>\n<body>\n<table>\n");
			ViewTableValueRetriever tableValueRetriever = new ViewTableValueRetriever(table);
			// For rows holding "a","b" and "c",null, the plain text becomes "a\tb\nc\t" after
			// trimming, and each value becomes one td.
			for (int row : rows) {
				htmlBuf.append("<tr>\n");
				for (int col : cols) {
					Object rendered = tableValueRetriever.getValueAt(row, col);
					// A null cell becomes an empty string, so the tab columns stay aligned.
					String val = rendered == null ? "" : rendered.toString();
					plainBuf.append(val).append('\t');
					// Escaping keeps characters such as < or & in values from breaking the HTML
					// markup.
					htmlBuf.append("  <td>").append(StringEscapeUtils.escapeHtml4(val)).append("</td>\n");
				}
				// we just wrote: "\t" sign too many, deleting it:
				plainBuf.deleteCharAt(plainBuf.length() - 1).append('\n');
				htmlBuf.append("</tr>\n");
			}
			// we just wrote: "\n" too many, deleting it:
			plainBuf.deleteCharAt(plainBuf.length() - 1);
			htmlBuf.append("</table>\n</body>\n</html>");
			return new ViewTransferable(plainBuf.toString(), htmlBuf.toString(), cbList);
		}
		return null;
	}

}
