/*
 * Adapts one curve's view model to JFreeChart's interval and table XY dataset interfaces. Each
 * series is a row of map holding raw-model row indices, so item i of series s reads raw row
 * map[s][i]. X comes from column xCol, or, when xCol is negative, from the midpoint of the start
 * and end columns; Y values pass through adjustValue, which applies the curve's factor and offset.
 */
package xcnf.core.diagramm.jfreechart;

import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jfree.data.DomainOrder;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.TableXYDataset;

import xcnf.core.diagramm.Kurve;
import xcnf.core.view.model.internal.RawModel;

public class XYKurvenSource
	extends KurvenSource
	implements IntervalXYDataset, TableXYDataset {

	private int itemCount = -1;

	public XYKurvenSource(Kurve kurve) {
		super(kurve);
	}

	@Override
	public int getSeriesCount() {
		return map.length;
	}

	@Override
	public String getSeriesKey(int series) {
		String ret = getLegend(series);
		// An empty legend falls back to the name of the series' Y column.
		return ret.isEmpty() ? myModel.getColumnDesc(yCol[series]).getColumnName() : ret;
	}

	public int indexOf(Comparable seriesKey) {
		for (int series = 0; series < getSeriesCount(); series++) {
			// The key is cast to String, so only string keys can be looked up; -1 means no series
			// matches.
			if (getSeriesKey(series).compareTo((String) seriesKey) == 0) {
				return series;
			}
		}
		return -1;
	}

	public DomainOrder getDomainOrder() {
		String viewOrder = myModel.getViewDesc().getViewOrder();
		String xColName = myModel.getColumnDesc(startXCol).getColumnName();
		// An order is reported only when the X column appears in the view's sort order and there
		// are at least two rows; the first and last X of the first series then decide the
		// direction, and null is returned when it stays unknown or both are equal.
		if (viewOrder != null && viewOrder.contains(xColName) && getDataRowCount() > 1) {
			double start = getXValue(0, 0);
			double end = getXValue(0, getItemCount(0) - 1);
			if (start < end) {
				return DomainOrder.ASCENDING;
			} else if (start > end) {
				return DomainOrder.DESCENDING;
			}
		}
		return null;
	}

	@Override
	public int getItemCount(int series) {
		// Series -1 counts as empty.
		return series == -1 ? 0 : map[series].length;
	}

	@Override
	public Double getX(int series, int item) {
		RawModel internalModel = myModel.getRawModel();
		Object obj = null;
		if (xCol >= 0) {
			int idx = map[series][item];
			if (idx < internalModel.getRowCount()) {
				obj = internalModel.getValue(idx, xCol);
			}
		} else {
			// Without a single X column the item sits in the middle of its interval: start 1000 ms
			// and end 3000 ms give X 2000 ms.
			Object von = internalModel.getValue(map[series][item], startXCol);
			Object bis = internalModel.getValue(map[series][item], endXCol);
			if (von instanceof Date vonDate && bis instanceof Date bisDate) {
				long time = vonDate.getTime() + (bisDate.getTime() - vonDate.getTime()) / 2;
				obj = Date.from(Instant.ofEpochMilli(time));
			}
		}
		if (obj instanceof Number number) {
			return number.doubleValue();
		} else if (obj instanceof Date date) {
			return (double) date.getTime();
		}
		// Values that are neither numbers nor dates, and rows past the raw model's end, fall back
		// to the item index as X.
		return (double) item;
	}

	@Override
	public double getXValue(int series, int item) {
		Double num = getX(series, item);
		return num == null ? Double.NaN : num.doubleValue();
	}

	public Number getY(int series, int item) {
		// With three Y columns the middle one is the plotted value, while getStartY reads the
		// first and getEndY the last; otherwise all three read yCol[0].
		int col = yCol[0];
		if (yCol.length == 3) {
			col = yCol[1];
		}
		// Items beyond the series length yield 0 instead of throwing.
		if (item >= map[series].length) {
			return 0;
		}
		Object obj = null;
		RawModel internalModel = myModel.getRawModel();
		int idx = map[series][item];
		if (idx < internalModel.getRowCount()) {
			obj = internalModel.getValue(idx, col);
		}
		return adjustValue((Number) obj);
	}

	@Override
	public double getYValue(int series, int item) {
		Number num = getY(series, item);
		return num == null ? Double.NaN : num.doubleValue();
	}

	public Number getStartX(int series, int item) {
		Object obj = myModel.getRawModel().getValue(map[series][item], startXCol);
		if (obj instanceof Number number) {
			return number;
		} else if (obj instanceof Date date) {
			return date.getTime();
		}
		// As in getX, a start that is neither number nor date falls back to the item index.
		return item;
	}

	@Override
	public double getStartXValue(int series, int item) {
		Number num = getStartX(series, item);
		return num == null ? Double.NaN : num.doubleValue();
	}

	public Number getEndX(int series, int item) {
		Object obj = myModel.getRawModel().getValue(map[series][item], endXCol);
		if (obj instanceof Number number) {
			return number;
		} else if (obj instanceof Date date) {
			return date.getTime();
		}
		return item;
	}

	@Override
	public double getEndXValue(int series, int item) {
		Number num = getEndX(series, item);
		return num == null ? Double.NaN : num.doubleValue();
	}

	public Number getStartY(int series, int item) {
		Number obj = (Number) myModel.getRawModel().getValue(map[series][item], yCol[0]);
		return adjustValue(obj);
	}

	public double getStartYValue(int series, int item) {
		Number num = getStartY(series, item);
		return num == null ? Double.NaN : num.doubleValue();
	}

	public Number getEndY(int series, int item) {
		int col = yCol[0];
		if (yCol.length == 3) {
			col = yCol[2];
		}
		Number obj = (Number) myModel.getRawModel().getValue(map[series][item], col);
		return adjustValue(obj);
	}

	public double getEndYValue(int series, int item) {
		Number num = getEndY(series, item);
		return num == null ? Double.NaN : num.doubleValue();
	}

	/**
	 * Counts distinct X values across all series as the table dataset's shared item count and
	 * caches it in itemCount, where -1 means not yet computed.
	 */
	public int getItemCount() {
		if (itemCount >= 0) {
			return itemCount;
		}
		Set<Double> items = new HashSet<>();
		for (int series = 0; series < getSeriesCount(); series++) {
			for (int item = 0; item < getItemCount(series); item++) {
				items.add(getX(series, item));
			}
		}
		itemCount = items.size();
		return itemCount;
	}

	protected Number adjustValue(Number num) {
		// For example, value 2 with factor 10 and offset 5 gives 25; null stays null, which
		// getYValue turns into NaN.
		return num == null ? null : Double.valueOf(num.doubleValue() * faktor.doubleValue() + offset.doubleValue());
	}
}
