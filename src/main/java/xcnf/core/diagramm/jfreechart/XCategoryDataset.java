/*
 * Copies chosen ViewModel columns into an internal DefaultCategoryDataset once, in the
 * constructor, and answers every CategoryDataset call, including listeners and group, by
 * delegating to it. Each listed column becomes a row keyed by its column label, and each model row
 * becomes a category keyed by the text of the x column. Later model changes are not reflected,
 * because init runs only once.
 */
package xcnf.core.diagramm.jfreechart;

import java.util.List;
import java.util.Objects;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import xcnf.core.view.model.ViewModel;

public final class XCategoryDataset implements CategoryDataset {

    private final ViewModel model;
    private final int[] colIndex;
    private final int xColIndex;
    private final DefaultCategoryDataset dataset = new DefaultCategoryDataset();


    public XCategoryDataset(String xColName, ViewModel model, String[] spalten) {
        this.model = model;
        this.xColIndex = model.findColumn(xColName);
        colIndex = new int[spalten.length];
        for (int i = 0; i < spalten.length; i++) {
            this.colIndex[i] = model.findColumn(spalten[i]);
        }
        init();
    }

    /**
     * Null cells are stored as 0, and a null x value becomes the empty category. Since addValue
     * replaces a value under the same keys, model rows with equal x text keep only the later
     * value: rows x="a" 5 then x="a" 7 leave 7. A non-numeric cell fails the Number cast.
     */
    private void init() {
        for (int col : colIndex) {
            for (int row = 0; row < this.model.getRowCount(); row++) {

                dataset.addValue(
                        model.getValueAt(row, col) == null ? 0 : (Number) model.getValueAt(row, col),
                        model.getColumnDesc(col).columnLabel,
                        Objects.toString(model.getValueAt(row, xColIndex), "")
                );
            }
        }

    }

    @Override
    public Comparable getRowKey(int row) {
        return dataset.getRowKey(row);
    }

    @Override
    public int getRowIndex(Comparable key) {
        return dataset.getRowIndex(key);
    }

    @Override
    public List getRowKeys() {
        return dataset.getRowKeys();
    }

    @Override
    public Comparable getColumnKey(int column) {
        return dataset.getColumnKey(column);
    }

    @Override
    public int getColumnIndex(Comparable key) {
        return dataset.getColumnIndex(key);
    }

    @Override
    public List getColumnKeys() {
        return dataset.getColumnKeys();
    }

    @Override
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        return dataset.getValue(rowKey, columnKey);
    }

    @Override
    public int getRowCount() {
        return dataset.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return dataset.getColumnCount();
    }

    @Override
    public Number getValue(int row, int column) {
        return dataset.getValue(row, column);
    }

    @Override
    public void addChangeListener(DatasetChangeListener listener) {
        dataset.addChangeListener(listener);
    }

    @Override
    public void removeChangeListener(DatasetChangeListener listener) {
        dataset.removeChangeListener(listener);
    }

    @Override
    public DatasetGroup getGroup() {
        return dataset.getGroup();
    }

    @Override
    public void setGroup(DatasetGroup group) {
        dataset.setGroup(group);
    }
}
