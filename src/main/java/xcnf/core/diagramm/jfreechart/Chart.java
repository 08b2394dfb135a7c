/*
 * Gives subclasses, which build a JFreeChart through getChart, a shared way to style that chart
 * from the Diagramm passed to the constructor. doDiagrammLayout applies the title layout and then
 * the legend layout, reading all settings from the Diagramm's DiagrammBeschreibung. Both steps
 * change the given chart in place and return it, and a null chart is returned unchanged.
 */
package xcnf.core.diagramm.jfreechart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.ColumnArrangement;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;

import xcnf.core.diagramm.Diagramm;
import xcnf.core.diagramm.DiagrammBeschreibung;
import xcnf.core.diagramm.Kurve;

/**
 * Konstruktion und Auslegung des JFreeCharts.
 */
public abstract class Chart {

	/**
	 * Das Diagramm, für das der Chart definiert werden soll
	 */
	protected Diagramm mDiagramm = null;
	
	protected Chart( Diagramm diagramm ) {
		mDiagramm = diagramm;
	}
	
	abstract public JFreeChart getChart();
	
	/**
	 * Sets the title, the subtitle, the background colour and the padding, with font sizes and
	 * colours taken from the description.
	 */
	protected JFreeChart doDiagrammTitleLayout( JFreeChart chart ) {
		if ( chart == null ) {
			return chart;
		}
		DiagrammBeschreibung diagrammBeschreibung = mDiagramm.getDiagrammBeschreibung();
		// The title is the description's title text followed by each curve's header text, joined
		// with no separator; title "A" and two curves with headers "x" and "y" give "Axy". The
		// subtitle below is built the same way from the sub-header texts.
		StringBuilder header = new StringBuilder( diagrammBeschreibung.getTitleText() );
		for ( Kurve kurve : mDiagramm.getKurven() ) {
			header.append( kurve.getSource().getHeaderText() );
		}
		TextTitle title = new TextTitle( header.toString() );
		title.setFont( title.getFont().deriveFont( diagrammBeschreibung.getTitleFontSize() ) );
		title.setPaint( diagrammBeschreibung.getTitleColor() );
		chart.setTitle( title );
		header = new StringBuilder( diagrammBeschreibung.getSubTitleText() );
		for ( Kurve kurve : mDiagramm.getKurven() ) {
			header.append( kurve.getSource().getSubHeaderText() );
		}
		title = new TextTitle( header.toString() );
		title.setFont( title.getFont().deriveFont( diagrammBeschreibung.getSubTitleFontSize() ) );
		title.setPaint( diagrammBeschreibung.getSubTitleColor() );
		// Index 0 puts this subtitle ahead of any subtitles already on the chart.
		chart.addSubtitle( 0, title );
		chart.setBackgroundPaint( diagrammBeschreibung.getBackgroundColor() );
		chart.setPadding( new RectangleInsets( 10, 25, 10, 25 ) );
		return chart;
	}

	/**
	 * If the legend is hidden, the chart's existing legend is removed.
	 */
	protected JFreeChart doDiagrammLegentLayout( JFreeChart chart ) {
		if ( chart == null ) {
			return chart;
		}
		DiagrammBeschreibung diagrammBeschreibung = mDiagramm.getDiagrammBeschreibung();
		if ( diagrammBeschreibung.isLegendVisible() ) {
			LegendTitle legendTitle = null;
			if ( diagrammBeschreibung.isLegendVertical() ) {
				// A vertical legend lists its items in columns and gets no frame; a horizontal one
				// keeps the default arrangement and gets a line border.
				legendTitle = new LegendTitle( chart.getPlot(), new ColumnArrangement(), new ColumnArrangement() );
			} else {
				legendTitle = new LegendTitle( chart.getPlot() );
				legendTitle.setFrame( new LineBorder() );
			}
			legendTitle.setMargin( new RectangleInsets( 1, 1, 1, 1 ) );
			legendTitle.setBackgroundPaint( Color.WHITE );
			legendTitle.setPosition( RectangleEdge.BOTTOM );
			chart.addLegend( legendTitle );
			// The configured edge replaces the BOTTOM position set before addLegend.
			legendTitle.setPosition( diagrammBeschreibung.getLegendPosition().getRectangleEdge() );
			legendTitle.setItemFont( legendTitle.getItemFont().deriveFont( diagrammBeschreibung.getLegendFontSize() ) );
		} else {
			chart.removeLegend();
		}
		return chart;
	}

	protected JFreeChart doDiagrammLayout( JFreeChart chart ) {
		if ( chart == null ) {
			return chart;
		}
		// Title first, then legend; both act on the same chart object, so their return values are
		// not needed.
		doDiagrammTitleLayout( chart );
		doDiagrammLegentLayout( chart );
		return chart;
	}

}
