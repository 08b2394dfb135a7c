/*
 * Builds an XY chart whose domain axis is a time axis and scales that axis from dates.
 * doTimeAxisAutoScale takes the start and end from the diagram description, falls back to the
 * earliest start and latest end found in the date selections of the non-marker curves, and sets
 * them as the axis bounds. It then passes these dates to setMarkerRange for each subplot of a
 * combined plot, or for the single plot, so that marker datasets span both the chosen dates and
 * the real data.
 */
package xcnf.core.diagramm.jfreechart;

import java.text.ParseException;
import java.util.Date;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.DiagrammBeschreibung;
import xcnf.core.diagramm.KurvenBeschreibung;
import xcnf.core.diagramm.Kurvenart;
import xcnf.core.diagramm.Utils;
import xcnf.core.util.Loggers;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.select.DateSelect;
import xcnf.core.view.select.SelectAnalyzer;

public class XYChart
	extends AbstractXYChart {

	private static final Logger LOGGER = LoggerFactory.getLogger(XYChart.class);

	public XYChart(Diagramm diagramm) {
		super(diagramm);
	}

	@Override
	protected DateAxis createDomainAxis(DiagrammBeschreibung diagramDesc) {
		return diagramDesc.createTimeAxis();
	}

	@Override
	protected void doDomainAxisAutoScale(ValueAxis domainAxis, DiagrammBeschreibung diagramDesc, XYPlot plot) {
		// The cast holds because createDomainAxis returns a DateAxis for this chart.
		doTimeAxisAutoScale((DateAxis) domainAxis, diagramDesc, plot);
	}

	protected void doTimeAxisAutoScale(
			DateAxis timeAxis,
			DiagrammBeschreibung diagramDesc,
			XYPlot plot) {
		Date von = diagramDesc.getStartDate();
		Date bis = diagramDesc.getEndDate();
		// Each bound falls back on its own, so a description with only an end date still takes its
		// start from the curves.
		if (von == null) {
			von = getStartDatefromKurvenbeschreibungen();
		}
		if (bis == null) {
			bis = getEndDatefromKurvenbeschreibungen();
		}

		// set min/Max of time axis
		if (von != null) {
			timeAxis.setMinimumDate(von);
		}
		if (bis != null) {
			timeAxis.setMaximumDate(bis);
		}
		// set min/Max of marker dataset
		if (plot instanceof CombinedDomainXYPlot combinedDomainXYPlot) {
			for (XYPlot subPlot : combinedDomainXYPlot.getSubplots()) {
				setMarkerRange(subPlot, von, bis);
			}
		} else {
			setMarkerRange(plot, von, bis);
		}
	}


	/**
	 * Liefert das Startdatum aus den Kurvenbeschreibungen, als Vorgabe für die
	 * Startdatum-Einstellung im Diagramm.
	 *
	 * @return das früheste Start-Datum oder null
	 */
	private Date getStartDatefromKurvenbeschreibungen() {
		Date von = null;
		DateSelect.Result res = new DateSelect.Result();
		for (KurvenBeschreibung beschreibung : mDiagramm.getKurvenBeschreibungen()) {
			// Marker curves are skipped, so only real data curves decide the default start date.
			if (beschreibung.getKurvenart() == Kurvenart.MARKER) {
				continue;
			}
			ViewModel model = beschreibung.getDataViewModel();
			try {
				// Because of the short-circuit, hasDateInterval is only consulted while the start
				// flag of the one Result object is set, and that object is reused for every curve.
				if (res.isVonIncluded() && SelectAnalyzer.hasDateInterval(model, getXIndizes(beschreibung, model), res)) {
					// The start is parsed with the application's date-time format; a
					// ParseException here is caught below and only skips this curve.
					Date vonSelect = XCNFSettings.getDateTimeFormat().parse(res.getDatumVon());
					if (vonSelect != null) {
						// Keeps the earliest date: curves giving 10:00 and 08:00 leave von at
						// 08:00.
						if (von == null || von.after(vonSelect)) {
							von = vonSelect;
						}
					}
				}
			} catch (ParseException | NoSuchFieldException | IllegalAccessException exc) {
				Loggers.logIgnoredThrowable(LOGGER, exc);
			}
		}
		return von;
	}

	/**
	 * Liefert das Enddatum aus den Kurvenbeschreibungen, als Vorgabe für die
	 * Enddatum-Einstellung im Diagramm.
	 *
	 * @return das späteste End-Datum oder null
	 */
	private Date getEndDatefromKurvenbeschreibungen() {
		Date bis = null;
		DateSelect.Result res = new DateSelect.Result();
		for (KurvenBeschreibung beschreibung : mDiagramm.getKurvenBeschreibungen()) {
			if (beschreibung.getKurvenart() == Kurvenart.MARKER) {
				continue;
			}
			ViewModel model = beschreibung.getDataViewModel();
			try {
				if (res.isBisIncluded() && SelectAnalyzer.hasDateInterval(model, getXIndizes(beschreibung, model), res)) {
					Date bisSelect = XCNFSettings.getDateTimeFormat().parse(res.getDatumBis());
					if (bisSelect != null) {
						// Mirror of the start search, keeping the latest date: curves ending at
						// 17:00 and 19:00 yield 19:00.
						if (bis == null || bis.before(bisSelect)) {
							bis = bisSelect;
						}
					}
				}
			} catch (ParseException | NoSuchFieldException | IllegalAccessException exc) {
				LOGGER.debug("", exc);
			}
		}
		return bis;
	}

	/**
	 * Splits the X column name with the key-name pattern, so one curve may name several X columns,
	 * and maps each to its column index in the model.
	 */
	private static int[] getXIndizes(KurvenBeschreibung beschreibung, ViewModel model) {
		return Utils.KEYNAMES_SPLIT_PATTERN
				.splitAsStream(beschreibung.getXColName())
				.mapToInt(model::findColumn)
				.toArray();
	}

	private static void setMarkerRange(XYPlot plot, Date von, Date bis) {
		// Missing dates start as sentinels that any real X value replaces: von null, bis 2500 and
		// data from 500 to 2000 give min 500 and max 2500.
		long min = (von != null) ? von.getTime() : Long.MAX_VALUE;
		long max = (bis != null) ? bis.getTime() : Long.MIN_VALUE;
		// find min/max time of real data
		for (int i = 0; i < plot.getDatasetCount(); i++) {
			XYDataset dataset = plot.getDataset(i);
			if (null == dataset || dataset instanceof MarkerKurvenSource) {
				continue;
			}
			for (int series = 0; series < dataset.getSeriesCount(); series++) {
				if (dataset.getItemCount(series) == 0) {
					continue;
				}
				// Only the first and last item of each series are read, taking them as its
				// smallest and largest X.
				min = Math.min(min, dataset.getX(series, 0).longValue());
				max = Math.max(max, dataset.getX(series, dataset.getItemCount(series) - 1).longValue());
			}
		}
		// set min max to marker datasource
		if (min != Long.MAX_VALUE && max != Long.MIN_VALUE) {
			for (int i = 0; i < plot.getDatasetCount(); i++) {
				if (plot.getDataset(i) instanceof MarkerKurvenSource masterKurvenSource) {
					masterKurvenSource.setMinMax(min, max);
				}
			}
		}
	}

}
