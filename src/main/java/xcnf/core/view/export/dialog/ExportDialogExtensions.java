/*
 * Supplies the extra parts of the export dialog: a toolbar for adding, removing and configuring
 * extra columns, an editor for the column map kept as a dialog parameter, and a preview panel. The
 * constructor creates the empty preview container, which updatePreview later refills from the
 * supplied generator. Toolbar buttons reach actionPerformed through their action commands. Add and
 * remove then call the supplied rebuild callback, while configure opens the column map editor and
 * refreshes the export dialog. The config view panel is cached and generated again only when the
 * export type has changed since it was built.
 */
package xcnf.core.view.export.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import xcnf.core.Global;
import xcnf.core.context.ViewContext;
import xcnf.core.swing.XJButton;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.dialog.XViewDialogs;
import xcnf.core.view.export.ColumnMapEditor;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;

/* Methods specific for the xcnf version of the export dialog
 * - Extra column toolbar
 * - Column map editor
 * - Preview panel
 */
public final class ExportDialogExtensions implements ActionListener
{

   /**
    * Action commands that route each toolbar button to its branch in actionPerformed.
    */
   private static final String ADD_COLUMN = "ADD_COLUMN";
   private static final String CONFIGURE_COLUMNS = "CONFIGURE_COLUMNS";
   private static final String REMOVE_COLUMN = "REMOVE_COLUMN";

   private final ExportDialog exportDialog;
   private ViewPanel configPanel;
   private final ExportDialogModel dialogModel;
   private final Supplier<GridColumnModel> columnModelGetter;
   /**
    * Called with null to rebuild the owning dialog after the set of extra columns changes.
    */
   private final Consumer<Void> internalRebuild;
   private final Supplier<ViewPanelGenerator<?>> preparePreviewGenerator;
   /**
    * Built lazily by getToolbar, so repeated calls hand back the same component.
    */
   private Component toolbar;
   /**
    * Export type the cached configPanel was built for; on first use the null configPanel forces a
    * build whatever this holds.
    */
   private ExportDialog.GenericExportType lastExportType = ExportDialog.GenericExportType.CSV;
   private JPanel previewPanel;

   public ExportDialogExtensions( ExportDialogModel dialogModel, ExportDialog dialog,
         Supplier<GridColumnModel> columnModelGetter, Consumer<Void> internalRebuild,
         Supplier<ViewPanelGenerator<?>> preparePreviewGenerator )
   {
      this.dialogModel = dialogModel;
      this.exportDialog = dialog;
      this.columnModelGetter = columnModelGetter;
      this.internalRebuild = internalRebuild;
      this.preparePreviewGenerator = preparePreviewGenerator;
      // The preview container must exist before updatePreview runs, because that method clears and
      // refills it.
      createXcnfPreview();
   }

   private JComponent createToolbar()
   {
      // Without the extra column feature an empty box is returned, so callers can still place the
      // toolbar in a layout.
      if ( !dialogModel.hasExtraColumnFeature() )
      {
         return Box.createHorizontalBox();
      }

      Box toolbarBox = Box.createHorizontalBox();

      Box optionalBox = Box.createHorizontalBox();
      // The label and buttons stay hidden until the toggle button is selected.
      optionalBox.setVisible( false );

      JLabel label = new JLabel( "<html><b>Extra-Spalten:</b></html>" );
      label.setMaximumSize( new Dimension( 100, 30 ) );
      label.setAlignmentX( 0.0f );

      optionalBox.add( label );
      optionalBox.add( Box.createHorizontalStrut( 20 ) );

      JButton addColumn = new XJButton( "(+) hinzufügen" );
      addColumn.addActionListener( this );
      addColumn.setActionCommand( ADD_COLUMN );
      optionalBox.add( addColumn );

      optionalBox.add( Box.createHorizontalStrut( 5 ) );

      JButton removeColumn = new XJButton( "(-) entfernen" );
      removeColumn.addActionListener( this );
      removeColumn.setActionCommand( REMOVE_COLUMN );
      optionalBox.add( removeColumn );

      optionalBox.add( Box.createHorizontalStrut( 5 ) );

      JButton xmlLayout = new XJButton( "konfigurieren" );
      xmlLayout.addActionListener( this );
      xmlLayout.setActionCommand( CONFIGURE_COLUMNS );
      optionalBox.add( xmlLayout );

      optionalBox.add( Box.createHorizontalGlue() );

      JToggleButton toggleButton = new JToggleButton( "+" );
      // Shows or hides the button group to match the toggle state and switches its text between
      // "+" and "-".
      toggleButton.addActionListener( event ->
      {
         boolean enable = toggleButton.isSelected();
         optionalBox.setVisible( enable );
         String text = enable ? "-" : "+";
         toggleButton.setText( text );
      } );

      toolbarBox.add( optionalBox );

      toolbarBox.add( Box.createHorizontalGlue() );

      toolbarBox.add( toggleButton );

      return toolbarBox;
   }

   private String getColumnMap()
   {
      // TXT exports keep their own column map, while CSV, XLSX and GIS_TERM share a single
      // parameter.
      return switch ( dialogModel.getExportType() )
      {
         case TXT -> dialogModel.getParameter( "TXT_COLUMN_MAP", "" );
         case CSV, XLSX, GIS_TERM -> dialogModel.getParameter( "CSV_COLUMN_MAP", "" );
      };
   }

   private void setColumnMap( String newXml )
   {
      // Chooses the same parameter name that getColumnMap reads for the current export type, so
      // reads and writes stay in step.
      String parameterColumnName = switch ( dialogModel.getExportType() )
      {
         case TXT -> "TXT_COLUMN_MAP";
         case CSV, XLSX, GIS_TERM -> "CSV_COLUMN_MAP";
      };
      dialogModel.setParameter( parameterColumnName, newXml );
   }

   private void showColumnMapEditor()
   {
      String columnMap = getColumnMap();

      ViewContext ctx = dialogModel.getMyModel().getViewContext();
      // A new panel is generated when none exists or the export type differs from the one it was
      // built for; otherwise the cached panel is reloaded, with its selection saved and restored
      // around the reload.
      if ( configPanel == null || !Objects.equals( lastExportType, dialogModel.getExportType() ) )
      {
         lastExportType = dialogModel.getExportType();
         configPanel = ViewPanelGenerator.generator( ctx )
               .viewName( "XCNF_EXPORT_MAP" )
               .viewModifier( ViewDescModifiers.filterDefinitionModifier( filterDefinition -> filterDefinition
                     + "\nPRESENT 2 [ 1 1 ]" ) )
               .noData()
               .generateViewPanel();
         // The panel is initialized before the model is loaded and started only after the data is
         // in place.
         configPanel.init();
         loadConfigModel( configPanel, columnMap );
         configPanel.start();
      }
      else
      {
         configPanel.saveSelection();
         loadConfigModel( configPanel, columnMap );
         configPanel.restoreSelection();
      }

      XViewDialogs.openDialog( new XViewDialogs.XViewDialogBaseConfig( ctx, Global.getMainFrame(), exportDialog,
            null ), configPanel );

      // The edited map is read back from the config model after openDialog returns and stored
      // under the export type's parameter.
      String newColumnMap = ColumnMapEditor.getXmlValue( configPanel.getViewModel() );

      setColumnMap( newColumnMap );
   }

   /**
    * Loads the column map into the config model and copies the present flags
    * of the non-dependent columns from the grid column model.
    */
   private void loadConfigModel( ViewPanel configPanel, String columnMap )
   {
      ViewModel configModel = configPanel.getViewModel();
      ViewModel baseModel = configModel.getBaseModel();
      ColumnMapEditor.setXmlValueOnModel( baseModel, dialogModel.getMyModel(), columnMap );
      // The present flags are copied positionally. Only grid rows whose column 14 flag is false
      // advance dstRow. For example, if grid row 0 is flagged and rows 1 and 2 are not, config
      // rows 0 and 1 receive the flags of grid rows 1 and 2.
      int destPresentCol = baseModel.findColumn( "PRESENT" );
      GridColumnModel myColumnModel = columnModelGetter.get();
      int srcPresentCol = myColumnModel.findColumn( "P" );
      int dstRow = 0;
      for ( int row = 0; row < myColumnModel.getRowCount(); row++ )
      {
         // The cast value is unboxed, so this column must hold a Boolean for every row.
         Boolean isDependent = (Boolean) myColumnModel.getValueAt( row, 14 );
         if ( !isDependent )
         {
            baseModel.setValueAt( myColumnModel.getValueAt( row, srcPresentCol ), dstRow++, destPresentCol );
         }
      }
      // Confirms the values written above on the config model.
      configModel.confirm();

      FilterPanel filterPanel = configPanel.getFilterPanel();
      // The filter panel's current filter status is taken, cleared and then restored through
      // SimpleFilterPanel after the new rows have been loaded.
      List<AbstractFilter> filter = filterPanel.saveStatus();
      SimpleFilterPanel.clearStatus( filter );
      SimpleFilterPanel.restoreStatus( filter );
   }

   public Component getToolbar()
   {
      if ( toolbar == null )
      {
         toolbar = createToolbar();
      }
      return toolbar;
   }

   /**
    * Each call generates, initializes and starts a new view panel and replaces the preview
    * contents with it. Revalidate and repaint make Swing lay out and draw the new child.
    */
   public ViewPanel updatePreview()
   {
      ViewPanel viewPanel = preparePreviewGenerator.get().generateViewPanel();
      viewPanel.init();
      viewPanel.start();
      previewPanel.removeAll();
      previewPanel.add( viewPanel.getComponent() );
      previewPanel.revalidate();
      previewPanel.repaint();
      return viewPanel;
   }

   public JPanel createXcnfPreview()
   {
      previewPanel = new JPanel( new BorderLayout() );
      return previewPanel;
   }

   private void rebuildDialog()
   {
      internalRebuild.accept( null );
   }

   private void removeColumn()
   {
      List<AbstractColumnDesc> extraColumns = dialogModel.getExtraColumns();
      // Returning early keeps names.get(0) below from being called on an empty list.
      if ( extraColumns.isEmpty() )
      {
         return;
      }

      List<String> names = new ArrayList<>();
      // Labels key this map, so two columns with the same label both appear in the choice list,
      // but either entry removes the one stored last.
      Map<String, AbstractColumnDesc> columns = new HashMap<>();

      for ( AbstractColumnDesc extraColumn : extraColumns )
      {
         String displayString = extraColumn.getColumnLabel();
         names.add( displayString );
         columns.put( displayString, extraColumn );
      }
      String selectedColumn = (String) JOptionPane.showInputDialog(
            null,
            "Spalte entfernen:",
            "Spalte entfernen",
            JOptionPane.PLAIN_MESSAGE,
            null,
            names.toArray(),
            names.get( 0 ) );

      // A null result means the user cancelled the choice dialog.
      if ( selectedColumn == null )
      {
         return;
      }

      AbstractColumnDesc columnDesc = columns.get( selectedColumn );
      dialogModel.removeColumn( columnDesc );
   }

   @Override
   public void actionPerformed( ActionEvent event )
   {
      // Add only rebuilds when a name was entered. Remove rebuilds even when nothing was removed.
      // Configure refreshes the export dialog instead of rebuilding it.
      switch ( event.getActionCommand() )
      {
         case ADD_COLUMN ->
         {
            String colName = JOptionPane.showInputDialog( "Name neuer Spalte:" );
            if ( colName != null )
            {
               dialogModel.addColumn( colName, true );
               rebuildDialog();
            }
         }
         case REMOVE_COLUMN ->
         {
            removeColumn();
            rebuildDialog();
         }
         case CONFIGURE_COLUMNS ->
         {
            showColumnMapEditor();
            exportDialog.refreshDialog();
         }
      }
   }
}
