/*
 * Merges several CategoryKurvenSource objects into one CategoryDataset so they share one plot and
 * one axis. Every row of every added source becomes one series, mapped through the parallel lists
 * sources and rowIndices. The columns are either the date-sorted union of all source column keys
 * or an order set by enforceColumnOrder. refreshColumns computes them lazily and is called first
 * by the column getters. Values are found by column key in the owning source, and missing ones
 * come back as null.
 */
package xcnf.core.diagramm.jfreechart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

import xcnf.core.diagramm.Utils;

/**
 * Wraps multiple {@link CategoryKurvenSource} into ONE {@link CategoryDataset}.
 *
 * This allows a single plot (ONE axis) while keeping multiple categorical sources.
 * Categories (columns) are merged by their column keys (e.g. date strings).
 *
 * Series = rows of all sources, Categories = merged category labels across all sources.
 */
public final class StackedCategoryKurvenSourceWrapper extends AbstractDataset implements CategoryDataset {

    private static final long serialVersionUID = 1L;

    // Series -> (source + row index in that source)
    private final List<CategoryKurvenSource> sources = new ArrayList<>();
    /**
     * Entry i is the row inside sources.get(i) that series i shows; adding A with 2 rows then B
     * with 3 gives sources [A,A,B,B,B] and rowIndices [0,1,0,1,2], so series 3 is row 1 of B.
     */
    private final List<Integer> rowIndices = new ArrayList<>();
    // Union of all column keys (categories) across all sources
    private List<String> columnKeys = List.of();

    // true means the column keys have to be recomputed
    private boolean isUpToDate = true;
    /**
     * When non-empty, refreshColumns takes this list as the columns instead of the union, so
     * categories of later-added sources that are absent here are not shown.
     */
    private List<String> enforcedColumnKeys = List.of();
    private final DateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

    /**
     * A source already present by equals is ignored, so its series are never doubled; a source
     * with no rows adds nothing but still marks the columns stale and notifies listeners.
     */
    void addSource(CategoryKurvenSource src) {
        if (src == null || sources.contains(src))
            return;

        for (int row = 0; row < src.getRowCount(); row++) {
            sources.add(src);
            rowIndices.add(row);
        }
        isUpToDate = true;
        fireDatasetChanged();
    }

    Set<String> scanColumnKeys(){
        // union columns (categories)
        LinkedHashSet<String> tmp = new LinkedHashSet<>();
        for (CategoryKurvenSource source : sources) {
            for (int column = 0; column < source.getColumnCount(); column++) {
                tmp.add(source.getColumnKey(column));
            }
        }
        return tmp;
    }

    /**
     * A null order clears the enforced list and marks the columns for recomputation from the
     * union; a non-null order is copied and used as the columns at once, so an empty order shows
     * no columns until a later addSource marks them stale.
     */
    void enforceColumnOrder(Collection<String> orderedKeys){
        if(orderedKeys == null){
            enforcedColumnKeys = List.of();
            isUpToDate = true;
        }
        else {
            enforcedColumnKeys = List.copyOf(orderedKeys);
            columnKeys = enforcedColumnKeys;
            isUpToDate = false;
        }

        fireDatasetChanged();
    }

    /**
     * Does nothing unless the flag marks the columns stale, then clears it after choosing, so
     * repeated getter calls reuse the last list.
     */
    private void refreshColumns() {
        if (!isUpToDate)
            return;

        if (!enforcedColumnKeys.isEmpty()) {
            columnKeys = enforcedColumnKeys;
            isUpToDate = false;
            return;
        }

        // union columns (categories)
        Set<String> tmp = new LinkedHashSet<>();
        for (CategoryKurvenSource src : sources) {
            for (int column = 0; column < src.getColumnCount(); column++) {
                tmp.add(src.getColumnKey(column));
            }
        }

        columnKeys = tmp.stream()
                .sorted(Utils.dateStringComparator(dateFormat))
                .toList();

        isUpToDate = false;
    }

    private CategoryKurvenSource src(int series) {
        return sources.get(series);
    }

    private int srcRow(int series) {
        return rowIndices.get(series);
    }

    // --- CategoryDataset core ---

    @Override
    public int getRowCount() {
        return rowIndices.size();
    }

    @Override
    public int getColumnCount() {
        refreshColumns();
        return columnKeys.size();
    }

    @Override
    public Number getValue(int row, int column) {
        CategoryKurvenSource source = src(row);
        Comparable<?> colKey = getColumnKey(column);

        // Mapping der Spalte im Quell-Dataset
        int csourceColumn = source.getColumnIndex(colKey);
        // Fehlender Wert -> null
        return csourceColumn < 0 ? null : source.getValue(srcRow(row), csourceColumn);
    }


    private Comparable<?> legendKey(int row) {
        CategoryKurvenSource src = src(row);
        int sRow = srcRow(row);

        String legend = src.getLegend(sRow);
        if (legend != null && !legend.isBlank())
            return legend.trim();
        // Fallback: Row-Key der Quelle
        return src.getRowKey(sRow);
    }

    @Override
    public Comparable<?> getRowKey(int row) {
        return legendKey(row);
    }

    @SuppressWarnings("unchecked")
    public int getRowIndex(@SuppressWarnings("rawtypes") Comparable key) {
        // 1) zuerst über die Legende
        for (int r = 0; r < getRowCount(); r++) {
            // First match wins, so when two series share a legend text the key resolves to the
            // lower series index.
            if (Objects.equals(getRowKey(r), key))
                return r;
        }
        // 2) Fallback: ursprünglicher Row-Key der Quelle
        for (int r = 0; r < getRowCount(); r++) {
            if (Objects.equals(src(r).getRowKey(srcRow(r)), key))
                return r;
        }
        return -1;
    }

    @Override
    public List<Comparable<?>> getRowKeys() {
        List<Comparable<?>> keys = new ArrayList<>(getRowCount());
        for (int row = 0; row < getRowCount(); row++)
            keys.add(getRowKey(row));
        return keys;
    }

    @Override
    public Comparable<?> getColumnKey(int column) {
        refreshColumns();
        return columnKeys.get(column);
    }


    @SuppressWarnings("unchecked")
    public int getColumnIndex(@SuppressWarnings("rawtypes") Comparable key) {
        refreshColumns();
        return columnKeys.indexOf(key);
    }


    @Override
    public List<Comparable<?>> getColumnKeys() {
        refreshColumns();
        // Hands out a copy, so callers cannot alter the column list held here.
        return List.copyOf(columnKeys);
    }


    public Number getValue(@SuppressWarnings("rawtypes") Comparable rowKey, @SuppressWarnings("rawtypes") Comparable columnKey) {
        int row = getRowIndex(rowKey);
        int column = getColumnIndex(columnKey);
        // A key that is not found on either side yields null rather than an exception.
        return (row < 0 || column < 0) ? null : getValue(row, column);
    }
}
