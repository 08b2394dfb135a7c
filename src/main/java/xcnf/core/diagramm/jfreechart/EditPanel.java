/*
 * Wraps an EditableChartPanel and, for XY plots, adds a control strip on the south edge. The strip
 * holds mode buttons (zoom, edit a single value, select values), a list of curve sources, delete
 * and interpolate buttons, and reset, undo, redo, save and cancel. The panel registers itself as
 * the chart panel's EditOptions, so the chart panel can ask it for the mode, the zoom flag and the
 * selected sources. Construction sorts the plot datasets into all, selectable and editable
 * sources. enterState swaps the list between editable and selectable sources, and updateEditUI
 * refreshes selections, buttons and markers, then fires a chart change.
 */
package xcnf.core.diagramm.jfreechart;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.swing.XJButton;

/**
 * Panel zum Bearbeiten von Daten in einem {@link EditableChartPanel}.
 * <p>
 * Auf der Südkante können, je nachdem welche Daten im Diagramm zur Verfügung
 * stehen, die Steuer- und Bearbeitungselemente angezeigt werden.
 * </p>
 */
public final class EditPanel extends JPanel implements EditOptions {

	private static final long serialVersionUID = 1L;

	/**
	 * Preferred and maximum size for the delete, interpolate, save and cancel buttons.
	 */
	private static final Dimension BUTTON_SIZE = new Dimension(115, 20);

	private static final int SELECTION_PANEL_H_SPACE = 15;
	private static final int SAVE_PANEL_H_SPACE = 10;
	private static final int SAVE_PANEL_V_SPACE = 5;

	/**
	 * Das {@link EditableChartPanel}, dessen Daten verändert werden sollen.
	 */
	private final EditableChartPanel mChartPanel;
	/**
	 * Der aktuelle Status des EditPanel.
	 */
	private State mCurrentState;
	/**
	 * Set true by the zoom button and by setZoom(true), set false by either mode button; the chart
	 * panel reads it through isZoomEnabled.
	 */
	private boolean mZoomEnabled;

	/**
	 * Eine Liste mit allen verfügbaren XYSource.
	 */
	private final JList<XYKurvenSource> mDataSrcBox;

	// enthält alle auswählbaren XYKurvenSources
	private final SequencedSet<XYKurvenSource> mSelectableSources = new LinkedHashSet<>();
	// enthält alle bearbeitbaren XYKurvenSources
	private final List<XYKurvenSource> mEditableSources = new ArrayList<>();
	// enthält alle XYKurvenSource – dient zum Zurücksetzen der Ansicht
	private final List<XYKurvenSource> mSources = new ArrayList<>();

	/**
	 * Holds the delete and interpolate buttons; it is shown only while in SELECT state.
	 */
	private final JPanel mButtonPanel = new JPanel();

	private final JButton mDeleteButton = new XJButton( Labels.deleteLabel() );
	private final JButton mInterpolationButton = new XJButton( "interpolieren" );

	private final JButton mSaveButton = new XJButton( Labels.saveLabel() );

	private final JRadioButton mZoomButton = new JRadioButton( "Zoomen" );
	private final JRadioButton mEditButton = new JRadioButton( "Einzelnen Wert anpassen" );
	private final JRadioButton mSelectButton = new JRadioButton( "Werte selektieren" );

	// Buttons für Undo, Redo
	private final JButton mUndoButton = new XJButton("Rückgängig");
	private final JButton mRedoButton = new XJButton("Wiederherstellen");

	/**
	 * True only while zoom was switched on through setZoom(true), so that setZoom(false) can
	 * restore the mode button; otherwise setZoom(false) has no effect.
	 */
	private boolean mTempZoom;

	/**
	 * List selection remembered per mode. It is saved when leaving a mode and restored when
	 * entering it again, and starts empty. Edit indices point into the editable list, select
	 * indices into the selectable list.
	 */
	private int[] mEditIndices = {};
	private int[] mSelectIndices = {};

	/**
	 * Erzeugt ein EditPanel zur Bearbeitung der übergebenen {@link EditableChartPanel}.
	 * Erzeugt einen Controls-Panel, der die Bearbeitungselemente enthält und
	 * platziert diesen auf der Südkante.
	 *
	 * @param pChartPanel
	 *            das {@link EditableChartPanel} das bearbeitet werden soll
	 *
	 * @throws IllegalArgumentException
	 *             wenn das übergebene {@link EditableChartPanel ChartPanel}
	 *             keine Daten enthält, also noch kein Chart initialisiert ist
	 */
	public EditPanel( EditableChartPanel pChartPanel ) {
		super( new BorderLayout() );
		mChartPanel = pChartPanel;
		mChartPanel.setOptions( this );
		add( mChartPanel, BorderLayout.CENTER );

		// A chart is required because its plot decides whether the controls are built at all.
		final JFreeChart chart = mChartPanel.getChart();
		if ( chart == null ) {
			throw new IllegalArgumentException( "The ChartPanel must contain a chart" );
		}
		if ( chart.getPlot() instanceof XYPlot ) {
			// TableLayout sizes: nine preferred-width columns except column 7, which fills the
			// rest, and one preferred row; components go into columns 1 to 7.
			final double[][] size = new double[][] { { -2, -2, -2, -2, -2, -2, -2, -1, -2 }, { -2 } };
			final JPanel selectionPanel = new JPanel( new TableLayout( size ) );
			// Erstelle Gruppe mit Buttons; SelectButton wird selektiert
			final JPanel statePanel = new JPanel();
			statePanel.setLayout( new BoxLayout( statePanel, BoxLayout.Y_AXIS ) );
			// SELECT is the default mode; the initial state is derived from which button is
			// selected.
			mSelectButton.setSelected( true );

			final ButtonGroup group = new ButtonGroup();
			group.add( mZoomButton );
			group.add( mEditButton );
			group.add( mSelectButton );

			// Zoom only sets the flag and leaves mCurrentState alone, so the mode active before
			// zooming stays in force.
			mZoomButton.addActionListener( evt -> mZoomEnabled = true );
			mEditButton.addActionListener( new StateButtonListener( State.EDIT ) );
			mSelectButton.addActionListener( new StateButtonListener( State.SELECT ) );

			statePanel.add( mZoomButton );
			statePanel.add( mEditButton );
			statePanel.add( mSelectButton );

			selectionPanel.add( statePanel, "1, 0" );
			selectionPanel.add( Box.createHorizontalStrut( SELECTION_PANEL_H_SPACE ), "2, 0" );

			// Initiiere alle Datensets in den Plots
			final Plot plot = chart.getPlot();
			// CombinedDomainXYPlot is itself an XYPlot, so it is checked first and each of its
			// subplots is prepared.
			if ( plot instanceof final CombinedDomainXYPlot combXyPlot ) {
				combXyPlot.getSubplots().forEach( this::preparePlot );
			} else if ( plot instanceof final XYPlot xyPlot ) {
				preparePlot( xyPlot );
			}

			// Bearbeiten-Buttons deaktivieren, falls XYSource nicht
			// zugewiesen
			if ( mSelectableSources.isEmpty() || mEditableSources.isEmpty() ) {
				mSelectButton.setEnabled( false );
				mEditButton.setEnabled( false );
				mZoomButton.setSelected( true );
				mDeleteButton.setEnabled( false );
				mInterpolationButton.setEnabled( false );
			}

			// Erstelle Datenauswahl-Box
			final JPanel dataSrcPanel = new JPanel();
			dataSrcPanel.setLayout( new BoxLayout( dataSrcPanel, BoxLayout.Y_AXIS ) );
			dataSrcPanel.setBorder( BorderFactory.createTitledBorder( "Ausgewählte Kurven" ) );
			// The list starts with the selectable sources in the order they were found; the set
			// drops duplicates.
			mDataSrcBox = new JList<>( mSelectableSources.toArray( XYKurvenSource[]::new ) );
			mDataSrcBox.addListSelectionListener( new KurvenSelectionListener() );
			final Dimension prefSize = mDataSrcBox.getPreferredSize();
			// At least 120 by 45 pixels, so that an empty or short list keeps a usable size.
			mDataSrcBox.setPreferredSize( new Dimension( Math.max( 120, prefSize.width ), Math.max( 45, prefSize.height ) ) );
			dataSrcPanel.add( mDataSrcBox );
			selectionPanel.add( dataSrcPanel, "3, 0" );
			selectionPanel.add( Box.createHorizontalStrut( SELECTION_PANEL_H_SPACE ), "4, 0" );

			// Aktivierbare Buttons, etc.
			mButtonPanel.setLayout( new BoxLayout( mButtonPanel, BoxLayout.Y_AXIS ) );
			mButtonPanel.setBorder( BorderFactory.createTitledBorder( "Selektierte Punkte" ) );
			mDeleteButton.setPreferredSize( BUTTON_SIZE );
			mDeleteButton.setSize( BUTTON_SIZE );
			mDeleteButton.setMaximumSize( BUTTON_SIZE );
			mDeleteButton.addActionListener( new DeleteListener() );
			mButtonPanel.add( mDeleteButton );
			mInterpolationButton.addActionListener( new InterpolationListener() );
			mInterpolationButton.setPreferredSize( BUTTON_SIZE );
			mInterpolationButton.setSize( BUTTON_SIZE );
			mInterpolationButton.setMaximumSize( BUTTON_SIZE );
			mButtonPanel.add( mInterpolationButton );
			// Hidden until enterState(SELECT) shows it.
			mButtonPanel.setVisible( false );
			selectionPanel.add( mButtonPanel, "5, 0" );
			selectionPanel.add( Box.createHorizontalStrut( SELECTION_PANEL_H_SPACE ), "6, 0" );

			// Zurücksetzen, Speichern, Abbrechen
			final JButton resetButton = new XJButton("Ansicht zurücksetzen");
			resetButton.addActionListener( new ResetListener() );
			mUndoButton.addActionListener( new UndoListener() );
			mRedoButton.addActionListener( new RedoListener() );
			// Undo and redo stay disabled until updateUndoButtons runs after an action or a data
			// change.
			mUndoButton.setEnabled( false );
			mRedoButton.setEnabled( false );
			// Undo-Redo-Panel
			final JPanel savePanel = new JPanel();
			savePanel.setLayout( new BoxLayout( savePanel, BoxLayout.X_AXIS ) );
			savePanel.add( resetButton );
			savePanel.add( Box.createHorizontalStrut( SAVE_PANEL_H_SPACE ) );
			savePanel.add( mUndoButton );
			savePanel.add( mRedoButton );
			savePanel.add( Box.createHorizontalStrut( SAVE_PANEL_H_SPACE ) );
			final JButton cancelButton = new XJButton(  Labels.cancelLabel() );
			cancelButton.addActionListener( new CancelListener() );
			cancelButton.setPreferredSize( BUTTON_SIZE );
			cancelButton.setMaximumSize( BUTTON_SIZE );
			mSaveButton.addActionListener( new SaveListener() );
			mSaveButton.setMaximumSize( BUTTON_SIZE );
			// Enabled by DataChangeListener on the first modification and disabled again after
			// saving.
			mSaveButton.setEnabled( false );
			mSaveButton.setPreferredSize( BUTTON_SIZE );
			savePanel.add( mSaveButton );
			savePanel.add( Box.createVerticalStrut( SAVE_PANEL_V_SPACE ) );
			savePanel.add( cancelButton );
			// "c, c" centres the save panel in column 7, the fill column.
			selectionPanel.add( savePanel, "7, 0, c, c" );
			add( selectionPanel, BorderLayout.SOUTH );
		} else {
			// For non-XY plots the final list field still needs a value; the empty list makes
			// getSelectedDatasets return an empty list.
			mDataSrcBox = new JList<>();
		}
		// Read from the radio buttons after construction, so the no-source case above starts with
		// zoom on.
		mZoomEnabled = mZoomButton.isSelected();
		mCurrentState = mEditButton.isSelected() ? State.EDIT : State.SELECT;
		enterState( mCurrentState );
	}

	/**
	 * Every dataset of the plot is cast to XYKurvenSource, so any other dataset type throws a
	 * ClassCastException. All sources go into mSources for reset. Only selectable ones get a
	 * change listener and a list entry, and a source counts as editable only if it is also
	 * selectable.
	 */
	private void preparePlot( final XYPlot xyPlot ) {
		setRendererInEditMode( xyPlot, true );
		final int size = xyPlot.getDatasetCount();
		for ( int i = 0; i < size; i++ ) {
			final XYKurvenSource src = (XYKurvenSource) xyPlot.getDataset( i );
			mSources.add( src );
			if ( src.isSelectable() ) {
				src.addChangeListener( new DataChangeListener() );
				mSelectableSources.add( src );
				if ( src.isEditable() ) {
					mEditableSources.add( src );
				}
			}
		}
	}

	@Override
	public final void add( final Component comp, final Object constraints ) {
		super.add( comp, constraints );
	}

	/**
	 * Only renderers of type XYSelectionLineAndShapeRenderer are switched; other renderers are
	 * left unchanged.
	 */
	private static void setRendererInEditMode( final XYPlot plot, final boolean mode ) {
		final int numRenderer = plot.getRendererCount();
		for ( int i = 0; i < numRenderer; i++ ) {
			if ( plot.getRenderer( i ) instanceof XYSelectionLineAndShapeRenderer selectionRenderer ) {
				selectionRenderer.setIsInEditMode( mode );
			}
		}
	}

	/**
	 * Ändert mCurrentState und führt relevante Änderungen durch.
	 *
	 * @param state
	 *            neuer Status
	 */
	private void enterState( final State state ) {
		switch ( state ) {
		case EDIT -> {
			mButtonPanel.setVisible( false );
			mChartPanel.removeMarkers();
			// The indices must be read before setListData, because replacing the list model clears
			// the selection.
			mSelectIndices = mDataSrcBox.getSelectedIndices();
			// Edit mode offers only editable sources, one at a time.
			mDataSrcBox.setListData( mEditableSources.toArray( XYKurvenSource[]::new ) );
			mDataSrcBox.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			mDataSrcBox.setSelectedIndices( mEditIndices );
		}
		case SELECT -> {
			// Leaving edit mode clears the per-point selections that edit mode made.
			for ( final XYKurvenSource src : mSelectableSources ) {
				src.clearSelection();
			}
			mEditIndices = mDataSrcBox.getSelectedIndices();
			mDataSrcBox.setListData( mSelectableSources.toArray( XYKurvenSource[]::new ) );
			mDataSrcBox.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
			mButtonPanel.setVisible( true );
			// Restoring indices fires list selection events, which run updateEditUI through
			// KurvenSelectionListener before the explicit call below.
			mDataSrcBox.setSelectedIndices( mSelectIndices );
		}
		}
		// With exactly one selectable source, index 0 is selected in either mode, whatever indices
		// were remembered.
		if ( mSelectableSources.size() == 1 ) {
			// wenn es nur eine Source gibt, diese direkt auswählen
			mDataSrcBox.setSelectedIndex( 0 );
		}
		updateEditUI();
	}

	/**
	 * Führt die nötigen UI-Updates für den aktuellen Status durch.
	 * Muss aufgerufen werden, wenn sich etwas ändert, das eine Auswirkung auf die
	 * aktuelle UI hat. Z.B. bei Auswahl einer anderen Source, bei einer Änderung
	 * einer Source oder einer Selektion.
	 */
	private void updateEditUI() {
		// In EDIT, all selections are cleared first, then every point of each selected editable
		// source is selected, so the highlighted points always match the chosen list entry.
		switch ( mCurrentState ) {
		case EDIT -> {
			mSelectableSources.forEach( KurvenSource::clearSelection );
			getSelectedDatasets().stream().filter( KurvenSource::isEditable ).forEach( KurvenSource::selectAll );
		}
		case SELECT -> {
			// The buttons start disabled and are enabled only if some plot has a time-based
			// selection.
			mDeleteButton.setEnabled( false );
			mInterpolationButton.setEnabled( false );
			final Plot plot = mChartPanel.getChart().getPlot();
			if ( plot instanceof final CombinedDomainXYPlot combXyPlot ) {
				combXyPlot.getSubplots().forEach( this::updateSelectUIForPlot );
			} else if ( plot instanceof final XYPlot xyPlot ) {
				updateSelectUIForPlot( xyPlot );
			}
		}
		}
		// Notifies the chart's listeners so the new selection and marker state is redrawn.
		mChartPanel.getChart().fireChartChanged();
	}

	/**
	 * doSelectionByTime decides the branch. With a selection, the markers are removed and drawn
	 * again so they are not doubled. Without one, the markers are removed and the plot's first
	 * dataset, index 0, is cleared.
	 */
	private void updateSelectUIForPlot( final XYPlot xyPlot ) {
		if ( mChartPanel.doSelectionByTime( xyPlot ) ) {
			if ( !mEditableSources.isEmpty() ) {
				mDeleteButton.setEnabled( true );
				mInterpolationButton.setEnabled( true );
			}
			mChartPanel.removeMarkers( xyPlot );
			mChartPanel.drawMarker( xyPlot );
		} else {
			mChartPanel.removeMarkers( xyPlot );
			( (XYKurvenSource) xyPlot.getDataset() ).clearSelection();
		}
	}

	private final class StateButtonListener implements ActionListener {

		private final State mState;

		private StateButtonListener( final State state ) {
			mState = state;
		}

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			// enterState runs only on a real mode change; clicking the current mode just turns
			// zoom off.
			if ( mCurrentState != mState ) {
				mCurrentState = mState;
				enterState( mState );
			}
			mZoomEnabled = false;
		}

	}

	/**
	 * ActionListener, der die selektierten Punkte der {@link EditableChartPanel} löscht.
	 */
	private final class DeleteListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			// Undo and redo availability is refreshed after each delete.
			mChartPanel.delete();
			updateUndoButtons();
		}

	}

	/**
	 * {@link ActionListener} des Interpolationsbuttons.
	 */
	private final class InterpolationListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			mChartPanel.interpolate();
			updateUndoButtons();
		}

	}

	/**
	 * {@link ListSelectionListener}, der bei Auswahl einer anderen XYKurvenSource
	 * die UI für den aktuellen Status aktualisiert.
	 */
	private final class KurvenSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged( final ListSelectionEvent pEvt ) {
			// Skips intermediate events while the user is still dragging, so the UI updates once
			// per finished selection.
			if ( pEvt.getValueIsAdjusting() ) {
				// Auswahl noch nicht abgeschlossen
				return;
			}
			updateEditUI();
		}

	}

	/**
	 * DatasetChangeListener für XYKurvenSource: Wenn Werte auf den Datasets
	 * verändert werden, wird der Save-Edits-Button enabled.
	 */
	private final class DataChangeListener implements DatasetChangeListener {

		@Override
		public void datasetChanged( final DatasetChangeEvent pEvt ) {
			// Undo and redo are refreshed on every dataset change, even when the save button is
			// already enabled.
			updateUndoButtons();
			if ( mSaveButton.isEnabled() ) {
				// `true` nur wenn einmal verändert, ohne speichern
				return;
			}
			// Save is enabled once an editable, selectable XYKurvenSource reports a modification;
			// it then stays enabled until saved.
			if ( ( pEvt.getDataset() instanceof XYKurvenSource ) && ( (KurvenSource) pEvt.getDataset() ).isModified() && ( (KurvenSource) pEvt.getDataset() ).isEditable() && mSelectableSources.contains( pEvt.getDataset() ) ) {
				mSaveButton.setEnabled( true );
			}
		}

	}

	/**
	 * ActionListener des Speicherns-Buttons.
	 */
	private final class SaveListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			// Saves every editable selectable source, not only those that were modified.
			mSelectableSources.stream().filter( KurvenSource::isEditable ).forEach( KurvenSource::save );
			mSaveButton.setEnabled( false );
		}

	}

	/**
	 * ActionListener des Abbrechen-Buttons.
	 */
	private final class CancelListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			final Window window = SwingUtilities.getWindowAncestor( EditPanel.this );
			// A separate window is hidden and disposed. Inside the main frame, only the enclosing
			// internal frame is closed, if there is one.
			if ( !window.equals( Global.getMainFrame() ) ) {
				window.setVisible( false );
				window.dispose();
			} else {
				final JInternalFrame jif = getInternalFrame( EditPanel.this );
				if ( jif != null ) {
					jif.setVisible( false );
					jif.dispose();
				}
			}
		}

		/**
		 * Walks up the parent chain recursively and returns the first JInternalFrame, or null once
		 * the top is reached without one.
		 */
		private JInternalFrame getInternalFrame( final Component comp ) {
			final Component component = comp.getParent();
			if ( component instanceof JInternalFrame || component == null ) {
				return (JInternalFrame) component;
			}
			return getInternalFrame( component );
		}

	}

	/**
	 * ActionListener des Zurücksetzen-Buttons.
	 */
	private final class ResetListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent e ) {
			mChartPanel.resetView();
			// Calls tableChanged(null) on every source collected at construction, including
			// non-selectable ones.
			for ( final KurvenSource source : mSources ) {
				source.tableChanged( null );
			}
		}

	}

	private final class UndoListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			mChartPanel.undo();
			updateUndoButtons();
		}

	}

	private final class RedoListener implements ActionListener {

		@Override
		public void actionPerformed( final ActionEvent evt ) {
			mChartPanel.redo();
			updateUndoButtons();
		}

	}

	/**
	 * Ändert den Status der Undo/Redo-Button.
	 * Enabled/Disabled sie je nach Anzahl übrig gebliebener Schritte.
	 */
	private void updateUndoButtons() {
		// Each button is enabled exactly when the chart panel still has steps of that kind.
		mUndoButton.setEnabled(!mChartPanel.isUndoEmpty());
		mRedoButton.setEnabled(!mChartPanel.isRedoEmpty());
	}

	@Override
	public State getState() {
		return mCurrentState;
	}

	@Override
	public List<XYKurvenSource> getSelectedDatasets() {
		// In EDIT the list uses single selection, so this holds at most one source.
		return mDataSrcBox.getSelectedValuesList();
	}

	@Override
	public boolean isZoomEnabled() {
		return mZoomEnabled;
	}

	/**
	 * Wählt die übergebenen {@link XYKurvenSource XYKurvenSources} aus.
	 *
	 * @param sources
	 *            die zu wählenden XYKurvenSources
	 */
	@Override
	public void setSelected( final XYKurvenSource ... sources ) {
		// Sources not found in the list are skipped. The list then scrolls to the first selected
		// index.
		mDataSrcBox.clearSelection();
		int index;
		final ListModel<XYKurvenSource> model = mDataSrcBox.getModel();
		for ( final XYKurvenSource src : sources ) {
			index = getIndex( model, src );
			if ( index >= 0 ) {
				mDataSrcBox.addSelectionInterval( index, index );
			}
		}
		mDataSrcBox.ensureIndexIsVisible( mDataSrcBox.getSelectedIndex() );
	}

	@Override
	public void addSelected( final XYKurvenSource ... sources ) {
		int index;
		final ListModel<XYKurvenSource> model = mDataSrcBox.getModel();
		for ( final XYKurvenSource src : sources ) {
			index = getIndex( model, src );
			mDataSrcBox.addSelectionInterval( index, index );
		}
	}

	/**
	 * Bestimmt den Index des Elements im übergebenen Model.
	 *
	 * @param model
	 *            {@link ListModel}, das <samp>value</samp> enthält
	 * @param value
	 *            Element, das im Model gefunden werden soll
	 * @return den Index innerhalb des Models oder -1, falls kein
	 *         entsprechendes Element existiert
	 */
	private static int getIndex( final ListModel<XYKurvenSource> model, final XYKurvenSource value ) {
		if ( value == null ) {
			return -1;
		}
		// Lists built from an array or by setListData do not use DefaultListModel, so the linear
		// equals scan below applies to them.
		if ( model instanceof DefaultListModel ) {
			return ( (DefaultListModel<XYKurvenSource>) model ).indexOf( value );
		}
		for ( int i = 0; i < model.getSize(); i++ ) {
			if ( value.equals( model.getElementAt( i ) ) ) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setZoom( final boolean zoom ) {
		// Calling setSelected on the radio buttons fires no action events, so the mode listeners
		// do not run and mCurrentState stays unchanged. setZoom(true) while the user already chose
		// zoom leaves mTempZoom false, so a later setZoom(false) keeps zoom on.
		if ( zoom && !mZoomButton.isSelected() ) {
			mZoomEnabled = zoom;
			mEditButton.setSelected( false );
			mSelectButton.setSelected( false );
			mZoomButton.setSelected( true );
			mTempZoom = true;
		} else if ( !zoom && mTempZoom ) {
			mZoomEnabled = zoom;
			mZoomButton.setSelected( false );
			// Reselects the radio button of the mode that was active before the temporary zoom.
			switch ( mCurrentState ) {
			case EDIT -> mEditButton.setSelected( true );
			case SELECT -> mSelectButton.setSelected( true );
			default -> {}
			}
			mTempZoom = false;
		}
	}

}
