/*
 * Presents table columns as XY series: each entry of yCol is one series, and all series share the
 * item count, x values and x intervals of series 0. A y value is read from the raw model at row
 * map[0][item] and column yCol[series], passed through adjustValue; start and end y both equal
 * that value.
 */
package xcnf.core.diagramm.jfreechart;

import xcnf.core.diagramm.Kurve;

public final class TableXYSource extends XYKurvenSource {

    public TableXYSource(Kurve kurve) {super(kurve);}

    @Override
    public int getSeriesCount() {
        return yCol.length;
    }

    @Override
    public String getSeriesKey(int series) {
        return myModel.getColumnDesc(yCol[series]).getColumnName();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount(0);
    }

    @Override
    public int getItemCount(int series) {
        return getItemCount();
    }

    @Override
    public Double getX(int series, int item) {
        return super.getX(0, item);
    }

    @Override
    public Number getY(int series, int item) {
        return adjustValue((Number) myModel.getRawModel().getValue(map[0][item], yCol[series]));
    }

    @Override
    public Number getStartX(int series, int item) {
        return super.getStartX(0, item);
    }

    @Override
    public Number getEndX(int series, int item) {
        return super.getEndX(0, item);
    }

    @Override
    public Number getStartY(int series, int item) {
        return getY(series, item);
    }

    @Override
    public Number getEndY(int series, int item) {
        return getY(series, item);
    }

}
