/*
 * Static helpers shared by view panels: they build slash-separated key strings from ViewModel
 * rows, create small Swing containers and fillers, climb the master chain to the root panel, and
 * compose row-prefixed error and warning texts. The message builders rely on trailingHtmlMsg to
 * strip a leading html tag so that exactly one tag heads the result.
 */
package xcnf.core.view.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JPanel;

import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.view.model.ViewModel;

/** Collects reused view panel helper routines. */
final class ViewPanelHelper {

    /** Opening html tag used for messages. */
    private static final String HTML_TAG = "<html>";

    /**
     * Private so the helper cannot be instantiated; all members are static.
     */
    private ViewPanelHelper() {}

    /**
     * Builds a key string of the given row. Dates are formatted with the date time format of
     * XCNFSettings, every entry is followed by a '/' separator.
     *
     * @param viewModel inspected viewmodel object.
     * @param row inspected viewModel row number.
     * @param keyIndex index array of iterating columns or null to use all columns in natural order.
     * @return the key string.
     */
    static String getKeyString(ViewModel viewModel, int row, int[] keyIndex) {
        StringBuilder keyStringBuilder = new StringBuilder();
        // A null keyIndex means every model column in natural order.
        final int cols = keyIndex != null ? keyIndex.length : viewModel.getColumnCount();
        for (int k = 0; k < cols; k++) {
            final int column = keyIndex != null ? keyIndex[k] : k;
            final Object value = viewModel.getValueAt(row, column);
            // Dates use the shared date time format; null becomes an empty string, any other value
            // its toString.
            final String formatedValue =
                    value instanceof Date date
                            ? XCNFSettings.getDateTimeFormat().format(date)
                            : Objects.toString(value, "");

            // Each value is followed by '/', so values "A", null, "B" give "A//B/" with a trailing
            // separator.
            keyStringBuilder.append(formatedValue).append('/');
        }
        return keyStringBuilder.toString();
    }

    static JPanel makeFlowLayoutPanelIfNull(final JPanel panel) {
        if (panel != null) {
            return panel;
        }
        return new JPanel(new VerticalFlowLayout());
    }

    static JPanel makeBorderLayoutPanel() {
        return new JPanel(new BorderLayout());
    }

    /**
     * Minimum, preferred and maximum sizes are the same 2x30, so layouts cannot stretch or shrink
     * this spacer.
     */
    static Box.Filler newFakeButton() {
        final Dimension dim = new Dimension(2, 30);
        return new Box.Filler(dim, dim, dim);
    }

    static String trailingHtmlMsg(final String msg) {
        if (msg == null) {
            return null;
        }
        // Leading whitespace only matters for the check; a message not starting with the tag comes
        // back unchanged.
        if (!msg.trim().startsWith(HTML_TAG)) {
            return msg;
        }
        // For "  <html>Text" the tag is found at index 2, so the substring from 8 returns "Text",
        // dropping the whitespace too.
        final int htmlTagIndex = msg.indexOf(HTML_TAG);
        return msg.substring(htmlTagIndex + HTML_TAG.length());
    }

    /*
     * Joins the values with '/'.
     */
    static String getKey(Object[] value) {
        return Stream.of(value).map(Objects::toString).collect(Collectors.joining("/"));
    }

    static String getKey(ViewModel model, int row, int[] keyIndex) {
        // Unlike getKeyString, null values become "null", there is no trailing separator, and
        // keyIndex must not be null: values "A", null give "A/null".
        return IntStream.range(0, keyIndex.length)
                .mapToObj(index -> Objects.toString(model.getValueAt(row, keyIndex[index])))
                .collect(Collectors.joining("/"));
    }

    static ViewPanel getRootViewPanel(final ViewPanel panel) {
        ViewPanel root = panel;
        // Stops when a panel has no master or names itself as master, so a self-referencing panel
        // counts as the root.
        for (; root.getMaster() != null && root.getMaster() != root; ) {
            root = root.getMaster();
        }
        return root;
    }

    static StringBuilder buildErrorMessage(String origMsg, int invalidRow) {
        final String trailingHtmlMsg = ViewPanelHelper.trailingHtmlMsg(origMsg);
        final StringBuilder msg = new StringBuilder();
        // Any non-null message, html or plain, is rewrapped with one leading html tag; for a null
        // message no tag is added and append writes "null".
        if (trailingHtmlMsg != null) {
            msg.append(HTML_TAG);
        }
        // Rows are shown one-based: "<html>Pflicht" at row 4 gives "<html>Zeile 5: Pflicht", while
        // -1 gives "<html>gefilterte Zeile: Pflicht".
        if (invalidRow != -1) {
            msg.append("Zeile ").append(invalidRow + 1);
        } else {
            msg.append("gefilterte Zeile");
        }
        msg.append(": ");
        msg.append(trailingHtmlMsg);
        return msg;
    }

    static StringBuilder buildWarningMessage(final String validatorMessage, final int wRow) {
        final String trailingHtmlMsg = ViewPanelHelper.trailingHtmlMsg(validatorMessage);
        final StringBuilder msg = new StringBuilder();
        if (trailingHtmlMsg != null) {
            msg.append(HTML_TAG);
        }
        // Same numbering as buildErrorMessage but worded differently for -1: row 0 gives "Zeile 1:
        // ", -1 gives "Zeile gefiltert: ".
        msg.append("Zeile ")
                .append(wRow != -1 ? Integer.valueOf(wRow + 1) : "gefiltert")
                .append(": ");
        msg.append(trailingHtmlMsg);
        return msg;
    }
}
