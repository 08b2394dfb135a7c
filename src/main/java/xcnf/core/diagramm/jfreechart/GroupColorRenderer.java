/*
 * Colors each row of a stacked bar chart by its row key rather than by its position, so a group
 * keeps the same color in every chart. getItemPaint first turns the key into an integer with toInt
 * and looks it up in the numbered table. If that fails, it looks up the key's text in the name
 * table, and it returns gray when neither table matches. getLegendItems builds one legend entry
 * per row from the same lookup, so legend and bars agree. When the plot has no dataset, the
 * inherited per-series paint applies.
 */
package xcnf.core.diagramm.jfreechart;

import java.awt.Color;
import java.awt.Paint;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderer mit konstanten Farben für bestimmte Gruppen.
 *
 */
public final class GroupColorRenderer extends StackedBarRenderer {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(GroupColorRenderer.class);

    /**
     * Numbered groups. 17 and 18 have no entry and therefore come out gray. Some numbers share a
     * color, for example 1 and 13, or 9 and 16.
     */
    private static final Map<Integer, Paint> COLOR_MAP = Map.<Integer, Paint>ofEntries(
        Map.entry(1, new Color(0x92d050)),
        Map.entry(2, new Color(0xff0000)),
        Map.entry(3, new Color(0xbfbfbf)),
        Map.entry(4, new Color(0x83e28e)),
        Map.entry(5, new Color(0xffff00)),
        Map.entry(6, new Color(0x00b050)),
        Map.entry(7, new Color(0xffcc66)),
        Map.entry(8, new Color(0xa50021)),
        Map.entry(9, new Color(0x00b0f0)),
        Map.entry(10, new Color(0xe49edd)),
        Map.entry(11, new Color(0x7030a0)),
        Map.entry(12, new Color(0xf7c7ac)),
        Map.entry(13, new Color(0x92d050)),
        Map.entry(14, new Color(0x595959)),
        Map.entry(15, new Color(0xa50021)),
        Map.entry(16, new Color(0x00b0f0)),
        Map.entry(19, new Color(0xb5e6a2)),
        Map.entry(20, new Color(0xffffcc)),
        Map.entry(21, new Color(0))
     );

    /**
     * Name keys, matched exactly and case-sensitively against the key's toString. Entry by entry,
     * this table repeats the colors of the numbered table in the same order, so "Dinophyceae" gets
     * the same color as 2.
     */
    private static final Map<String, Paint> COLOR_MAP_STR = Map.<String, Paint>ofEntries(
        Map.entry("Chlorophyceae", new Color(0x92d050)),
        Map.entry("Dinophyceae", new Color(0xff0000)),
        Map.entry("Charophyceae", new Color(0xbfbfbf)),
        Map.entry("Ulvophyceae", new Color(0x83e28e)),
        Map.entry("Bacillariophyceae", new Color(0xffff00)),
        Map.entry("Euglenophyceae", new Color(0x00b050)),
        Map.entry("Chrysophyceae", new Color(0xffcc66)),
        Map.entry("Cryptophyceae", new Color(0xa50021)),
        Map.entry("Cyanobacteria", new Color(0x00b0f0)),
        Map.entry("Klebsormidiophyceae", new Color(0xe49edd)),
        Map.entry("Dictyophyceae", new Color(0x7030a0)),
        Map.entry("Haptophyceae", new Color(0xf7c7ac)),
        Map.entry("ZP_Copepoda", new Color(0x92d050)),
        Map.entry("Prasinophyceae", new Color(0x595959)),
        Map.entry("ZP_Branchiopoda", new Color(0xa50021)),
        Map.entry("ZP_Rotatoria", new Color(0x00b0f0)),
        Map.entry("Xanthophyceae", new Color(0xb5e6a2)),
        Map.entry("Conjugatophyceae", new Color(0xffffcc)),
        Map.entry("Ebriophyceae", new Color(0x000000))
     );

    /** {@inheritDoc} */
    @Override
    public Paint getItemPaint(int row, int column) {
        // In this branch the color depends only on the row key and the column is unused, so every
        // bar of one row gets one color.
        CategoryPlot plot = this.getPlot();
        CategoryDataset dataset = plot != null ? plot.getDataset() : null;
        if (dataset != null) {
            Comparable<?> rowKey = dataset.getRowKey(row);
            if (rowKey == null) { return Color.GRAY; }

            Paint paint = null;

            // Key "12" parses to 12 and finds its numbered entry. Key " 17" parses to 17, misses
            // both tables (the name table sees " 17") and ends up gray. A Double 5.7 becomes 5.
            Integer intKey = toInt(rowKey);
            if (intKey != null) {
                paint = COLOR_MAP.get(intKey);
            }

            if (paint == null) {
                // Reached for non-numeric keys and for numbers that have no entry in the numbered
                // table.
                paint = COLOR_MAP_STR.get(rowKey.toString());
            }

            return paint != null ? paint : Color.GRAY;
        } else {
            return super.getItemPaint(row, column);
        }
    }

    /** {@inheritDoc} */
    @Override
    public LegendItemCollection getLegendItems() {
        // Stays empty when there is no dataset, so the chart then shows no legend entries.
        LegendItemCollection items = new LegendItemCollection();

        CategoryPlot plot = this.getPlot();
        CategoryDataset dataset = plot != null ? plot.getDataset() : null;

        if (dataset == null) { return items; }

        for (int i = 0; i < dataset.getRowCount(); i++) {
            Comparable<?> rowKey = dataset.getRowKey(i);
            // Column 0 is passed only because getItemPaint ignores the column whenever a dataset
            // exists.
            items.add(new LegendItem(rowKey.toString(), this.getItemPaint(i, 0)));
        }
        return items;
    }

    /**
     * Surrounding whitespace is trimmed first. For a name key such as "Cryptophyceae" the parse
     * fails, the exception is logged at info level with its stack trace, and the null result sends
     * the caller on to the name table.
     */
    private static Integer parseStringKey(String stringKey) {
        try {
            return Integer.valueOf(stringKey.trim());
        } catch (NumberFormatException exc) {
            LOGGER.info("Ungültiger Input kann nicht zu Integer geparst werden: {}", stringKey, exc);
            return null;
        }
    }

    /**
     * Integer keys pass through, other Numbers are truncated by intValue (3.9 becomes 3), and
     * Strings are parsed. Null or any other Comparable type gives null.
     */
    private static Integer toInt(Comparable<?> key) {
        return switch (key) {
            case Integer intKey -> intKey;
            case Number numberKey -> numberKey.intValue();
            case String stringKey -> parseStringKey(stringKey);
            case null, default -> null;
        };
    }
}
