/*
 * A modal dialog for exporting a view's data: the user picks columns, detail links, a profile and
 * an export format, checks a preview, and then the rows are written either to a file through an
 * Exporter or into an in-memory GisViewModel that becomes a layer of the shared GisExport. The
 * constructor resolves the profile from a given name or from the parent view's export layout
 * string, loads that profile's parameters into ExportDialogModel, builds a JoinedModel from the
 * tree spec, applies the stored column layout and only then builds the UI. Column presence,
 * position and width move between the grid column model, the data table and the preview table,
 * matched by column name; the exportPresent, exportPosition and columnExportWidth fields carry the
 * export-side values and the columnPresent, columnPosition and columnWidth fields the live ones.
 * Every button reaches actionPerformed through its action command string, and each export run
 * closes the dialog model in a finally block.
 */
package xcnf.core.view.export;

import jakarta.annotation.Nonnull;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.UserErrorException;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.parser.XmlIn;
import xcnf.core.swing.JTables;
import xcnf.core.swing.NullTableColumnModelListener;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.swing.XJButton;
import xcnf.core.swing.dialog.DialogContext;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.progress.ProgressTickerMultiplexer;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.Lambdas;
import xcnf.core.util.Loggers;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescAdapter;
import xcnf.core.view.column.ColumnDescDouble;
import xcnf.core.view.column.ColumnDescInteger;
import xcnf.core.view.column.ColumnDescLong;
import xcnf.core.view.column.ColumnDescString;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.EditorListener;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.export.dialog.ColumnSelectionPanel;
import xcnf.core.view.export.dialog.ExportDialogExtensions;
import xcnf.core.view.export.dialog.ExportDialogModel;
import xcnf.core.view.export.dialog.ExportProfileDialog;
import xcnf.core.view.export.dialog.ExtendedColumnSelectionPanel;
import xcnf.core.view.generator.DefaultViewGeneratorFactory;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.JoinedModel;
import xcnf.core.view.model.internal.SequentialViewModelAdapter;
import xcnf.core.view.panel.PreviewPanel;
import xcnf.core.view.panel.StdFunc;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.tree.LinkTree;
import xcnf.core.view.table.ViewTable;

/**
 * Implements EditorListener so that a finished cell edit moves focus to the preview or OK button,
 * and ActionListener so that every button's action command is dispatched in actionPerformed.
 */
@SuppressWarnings("java:S1874")
public final class ExportDialog extends JDialog implements EditorListener, ActionListener {
   private static final long serialVersionUID = 1L;

   private static final Logger logger = LoggerFactory.getLogger(ExportDialog.class);
   /**
    * Matches one character from the set backslash, slash, asterisk, opening and closing square
    * bracket, colon and question mark.
    */
   static final Pattern FORBIDDENCHARS_REGEXP = Pattern.compile("[\\\\/\\*\\[\\]:\\?]");

   /**
    * The action command strings below are set on the buttons in createButtonPanel and matched by
    * the cases of actionPerformed.
    */
   private final static String CANCEL_ACTION = "CANCEL";
   private static final String EXPORT_ACTION = "EXPORT";
   private final static String PROFILE_DIALOG_ACTION = "PROFILE_DIALOG";
   private final static String OPTION_DIALOG_ACTION = "OPTION_DIALOG";
   private final static String SAVE_LAYOUT_ACTION = "SAVE_LAYOUT_ACTION";
   private final static String DETAILS_DIALOG_ACTION = "DETAILS_DIALOG_ACTION";
   private final static String PREVIEW_ACTION = "PREVIEW_ACTION";
   /**
    * Profile name used when neither a profile name nor an export layout string provides one.
    */
   private static final String DEFAULT_PROFILE = "default";
   /**
    * Label of the save button, which exists only when the parent view grants the layout right.
    */
   private static final String PROFIL_LAYOUT_SPEICHERN = "Profil/Layout speichern";

   /**
    * Export formats that can be chosen: each one carries the file filter preselected in the save
    * dialog, a numeric id and the label that toString returns; GIS_TERM reuses the CSV filter but
    * has its own id and label.
    */
   public enum GenericExportType {
      XLSX(FileDialog.XLSX_FILE_FILTER, 8),
      CSV(FileDialog.CSV_FILE_FILTER, 2),
      TXT(FileDialog.TEXT_FILE_FILTER, 1),
      GIS_TERM(FileDialog.CSV_FILE_FILTER, 32, "GisTerm");

      private final FileDialog.ExtensionFileFilter extensionFileFilter;
      private final int id;
      private final String label;

      /**
       * Without an explicit label the filter's extension becomes the label, so XLSX, CSV and TXT
       * are shown by their extensions.
       */
      GenericExportType(final FileDialog.ExtensionFileFilter extensionFileFilter, final int typeId) {
         this(extensionFileFilter, typeId, extensionFileFilter.getExtension());
      }

      GenericExportType(final FileDialog.ExtensionFileFilter extensionFileFilter, final int typeId, final String label) {
         this.extensionFileFilter = extensionFileFilter;
         id = typeId;
         this.label = label;
      }

      public FileDialog.ExtensionFileFilter getExtensionFilter() {
         return extensionFileFilter;
      }

      @Override
      public String toString() {
         return label;
      }

      public int getId() {
         return id;
      }

      /**
       * Linear search over all constants by id, with CSV as the fallback for an unknown id:
       * forId(32) gives GIS_TERM, while forId(4) gives CSV because no constant has id 4.
       */
      public static GenericExportType forId(int typeId) {
         return Arrays.stream(values())
               .filter(type -> type.getId() == typeId)
               .findFirst()
               .orElse(CSV);
      }

      /**
       * Delegates to the application settings, so the result can be any subset of the constants.
       */
      public static GenericExportType[] enabledValues() {
         return XCNFSettings.getInstance().enabledExportTypes();
      }
   }

   /**
    * Current-directory path handed to the exporter when rows go into a model instead of a file.
    */
   static final Path DUMMY_PATH = Path.of(".");

   /**
    * Lower bounds: setDividerLocation raises any smaller divider location to 250, and
    * setPreferredSizeFor raises any smaller size to 800 by 450.
    */
   private static final int DEFAULT_DIVIDER_LOCATION = 250;
   private static final int DEFAULT_WIDTH = 800;
   private static final int DEFAULT_HEIGHT = 450;

   /**
    * Static, so it is shared by every dialog; directGisTerm adds each GIS export as a layer to
    * whatever setGisExport stored last.
    */
   private static GisExport myGisExport;

   private final transient ExportDialogModel dialogModel;
   private FileDialog myExportFileDialog;
   private final transient ViewContext context;
   private GridColumnModel myColumnModel;
   private transient ViewTable myCnfDataTable;
   private transient ViewTable myPreviewTable;

   /**
    * Once a file has been chosen it stays set, and later file exports from the same dialog reuse
    * it without asking again.
    */
   private transient Path exportPath;
   /**
    * Export target code: 101 sends rows into myExportModel with GIS typing and 100 without it,
    * while any other value means a file export whose format comes from the file dialog's filter;
    * doExport sets it back to 0 when it ends.
    */
   private int myFileType;

   /**
    * The GisViewModel rebuilt by every prepareExportToModel call; a model export fills it.
    */
   private transient ViewModel myExportModel;
   private final JSplitPane mySplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
   private final int myLayoutNr;
   /**
    * Base title captured on the first updateFrameTitle call, so the profile suffix is not appended
    * again on each update.
    */
   private String myTitle;
   /**
    * myWidth, myHeight and myDivLoc come from the XML export layout in readProfile and are -1
    * there when absent, or 0 when readProfile never runs; both cases end up at the minimum sizes
    * through the clamping setters.
    */
   private int myWidth;
   private int myHeight;
   private int myDivLoc;

   private JButton myOkButton;
   private JButton myPreviewButton;
   private JButton mySaveButton;

   /**
    * Chooses the button that editingStopped targets: the preview button when true, the OK button
    * when false; the Enter handler on the data table sets it to false.
    */
   private boolean setPreview;
   /**
    * Exporter returned by the last model export; directGisTerm reads its column indices and then
    * sets it back to null.
    */
   private transient Exporter myExporter;
   /**
    * Reset to -1 at the start of each doExport and passed unchanged to the model exporter's
    * setMaxRows.
    */
   private int myMaxRows = -1;
   private transient ExportDialogExtensions myExtensions;
   private transient ExportTypeChooser myEtc;

   /**
    * Takes the layout profile number from the context and passes no profile name, so the profile
    * is resolved from the parent view's export layout string.
    */
   public ExportDialog(final ViewPanel viewPanel, final ViewModel model, ViewContext context) {
      this(viewPanel, model, ViewContexts.getLayoutProfileNrFor(context), null, context);
   }

   /**
    * Uses a buffer size of 30 for the joined model.
    */
   ExportDialog(final ViewPanel viewPanel, final ViewModel viewModel, final int layoutNr, final String profileName, ViewContext context) {
      this(viewPanel, viewModel, layoutNr, profileName, context, 30);
   }

   /**
    * Builds the dialog in a fixed order: resolve the profile, load its parameters, build the
    * joined model from the tree spec, apply the saved column layout, build the UI, and only then
    * adjust the switch column, because that step reads the data table that buildUI creates.
    */
   ExportDialog(final ViewPanel viewPanel, final ViewModel viewModel, final int layoutNr, final String profileName, ViewContext context, final int bufferSize) {
      super(ViewPanels.getOwnerOf(viewPanel), ViewDescs.getViewTitle(viewPanel.getViewContext(), viewPanel.getViewDesc()) + " - Export", Dialog.ModalityType.DOCUMENT_MODAL);
      this.dialogModel = new ExportDialogModel(viewPanel, viewModel, context, this);

      myLayoutNr = layoutNr;
      this.context = context;

      StringTokenizer tokenizer;
      String token;

      // Three cases decide the profile and where the tree spec tokens come from: an explicit
      // profile name, an export layout string on the parent view, or neither.
      if (profileName == null) {
         String exportLayout = dialogModel.getParentViewDesc().getExportLayout();

         if (exportLayout != null) {
            tokenizer = new StringTokenizer(exportLayout);

            // A null layout string skips this branch; an export layout string that contains no
            // tokens at all would make nextToken throw NoSuchElementException.
            token = tokenizer.nextToken();
            // A single token, or an XML layout starting with '<', names a profile: readProfile
            // sets it and the tree spec comes from the loaded parameters, with token null so
            // buildDetails reads only the new tokenizer; for example "sales" selects profile
            // "sales" with the layout number.
            if (!tokenizer.hasMoreTokens() || token.charAt(0) == '<') {
               readProfile(token);
               dialogModel.loadParameter();
               tokenizer = new StringTokenizer(dialogModel.getTreeSpec());
               token = null;
            } else {
               // Otherwise the layout string itself is the tree spec: for "A B C" the token "A"
               // has already been read, the tokenizer still holds B and C, and both go to
               // buildDetails under the default profile with the layout number.
               final String myProfileName = DEFAULT_PROFILE;
               final int myProfileNr = myLayoutNr;
               dialogModel.setProfile(myProfileName, myProfileNr);
               dialogModel.loadParameter();
            }
         } else {
            // default layout
            final String myProfileName = DEFAULT_PROFILE;
            // Without an export layout the default profile uses number 0, not the layout number.
            final int myProfileNr = 0;
            dialogModel.setProfile(myProfileName, myProfileNr);
            dialogModel.loadParameter();
            tokenizer = new StringTokenizer(dialogModel.getTreeSpec());
            token = null;
         }
      } else {
         // An explicit profile name is combined with the layout number passed in.
         final String myProfileName = profileName;
         final int myProfileNr = myLayoutNr;
         dialogModel.setProfile(myProfileName, myProfileNr);
         dialogModel.loadParameter();
         tokenizer = new StringTokenizer(dialogModel.getTreeSpec());
         token = null;
      }

      final JoinedModel joinedModel = dialogModel.createJoinedModel(bufferSize);

      // The token, when not null, is the first tree spec token that was already taken from the
      // tokenizer.
      joinedModel.buildDetails(tokenizer, token);

      final SequentialViewModel myModel = joinedModel.make();
      // Stored in the dialog model before the layout and UI steps, because buildUI,
      // initializeColumnModel and makeGridPanel all read it from there.
      dialogModel.setMyModel(myModel);

      // Applied before buildUI so the grid column model and the data table are built from the
      // saved presence, positions and widths.
      ColumnDescs.loadExportLayout(myModel.getAllColumnDescs(), dialogModel.getColumnLayout());

      buildUI(dialogModel.getTreeSpec());

      // When the model is, or is joined on, a SequentialViewModelAdapter and the Boolean renderer
      // reports a positive switch size, the switch column is set to minus that size minus one: a
      // switch size of 2 gives -3.
      retrieveSequentialViewModelAdapterFrom(myModel).ifPresent(svma -> {
         XcnfRenderer renderer = (XcnfRenderer) myCnfDataTable.getComponent().getDefaultRenderer(Boolean.class);
         int switchSize = renderer.getSwitchSize();
         if (switchSize > 0) {
            svma.setSwitchColumn(-(switchSize + 1), null);
         }
      });

      // Closing the window through its frame releases the model the same way the Cancel button
      // does.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(final WindowEvent e) {
            dialogModel.closeMyModel();
         }
      });
   }

   /**
    * A JoinedModel matches only when its master base model is itself a SequentialViewModelAdapter;
    * every other model yields an empty Optional.
    */
   private static Optional<SequentialViewModelAdapter> retrieveSequentialViewModelAdapterFrom(@Nonnull ViewModel viewModel) {
      return switch (viewModel) {
         case SequentialViewModelAdapter sequentialViewModelAdapter -> Optional.of(sequentialViewModelAdapter);
         case JoinedModel joinedModel when joinedModel.getMasterBaseModel() instanceof SequentialViewModelAdapter sequentialViewModelAdapter -> Optional.of(sequentialViewModelAdapter);
         default -> Optional.empty();
      };
   }

   private ViewContext getViewContext() {
      return context;
   }

   /**
    * Showing pushes this dialog onto the EditorControl listener stack and hiding pops it, so shows
    * and hides must alternate to keep the stack balanced.
    */
   @Override
   public void setVisible(final boolean b) {
      if (b) {
         Cursors.setDefaultCursor();
         EditorControl.pushListener(this);
      } else {
         EditorControl.popListener();
      }
      super.setVisible(b);
   }

   /**
    * Called when a cell edit ends: focus moves to the chosen button, and when the edit ended with
    * Enter the button is also clicked, which runs its export or preview action.
    */
   @Override
   public void editingStopped(final boolean enter) {
      final JButton button = setPreview ? myPreviewButton : myOkButton;
      button.requestFocus();
      if (enter) {
         button.doClick();
      }
   }

   /**
    * For an XML layout the first element holds the profile name, an optional "nr" element holds
    * the profile number, and the three elements after it hold width, height and divider location
    * in that order; a non-XML token is taken as the profile name together with the layout number.
    */
   private void readProfile(String token) {
      int profileNr;
      if (token.charAt(0) == '<') {
         final XmlIn xml = new XmlIn(dialogModel.getParentViewDesc().getExportLayout());
         xml.nextStartTag();

         final String profileName = xml.readContents();

         xml.nextEndTag();

         // Set to -1 first, so a layout without the size block leaves all three at -1 and the
         // clamping setters later apply 800 by 450 with a divider at 250.
         myWidth = -1;
         myHeight = -1;
         myDivLoc = -1;

         if (xml.checkStartTag("nr")) {
            // A non-numeric nr value is not caught here, so its NumberFormatException propagates
            // out of the constructor.
            profileNr = Integer.parseInt(xml.readContents());
            xml.nextEndTag();
            if (xml.nextStartTag() != null) {
               try {
                  myWidth = Integer.parseInt(xml.readContents());
                  xml.nextEndTag();
                  xml.nextStartTag();
                  myHeight = Integer.parseInt(xml.readContents());
                  xml.nextEndTag();
                  xml.nextStartTag();
                  myDivLoc = Integer.parseInt(xml.readContents());
                  xml.nextEndTag();
               } catch (NumberFormatException exc) {
                  Loggers.logHandledThrowable(logger, exc);
                  myWidth = -1;
                  myHeight = -1;
                  myDivLoc = -1;
               }
            }
         } else {
            // Without a "nr" element the profile takes the dialog's layout number.
            profileNr = myLayoutNr;
         }

         dialogModel.setProfile(profileName, profileNr);
      } else {
         dialogModel.setProfile(token, myLayoutNr);
      }
   }

   final JTable getExportTable() {
      return myCnfDataTable.getComponent();
   }

   private static Dimension createButtonDimension() {
      // A 20 by 2 spacer that separates the buttons on the right.
      return new Dimension(20, 2);
   }

   /**
    * Builds the bottom row: preview button and export type chooser on the left, then glue, then
    * Details, Options, Profiles, the optional Save button, OK and Cancel; both the creation and
    * the placement of the Save button check hasLayoutRight, so mySaveButton stays null without
    * that right.
    */
   @SuppressWarnings("java:S3776")
   private Box createButtonPanel() {
      myPreviewButton = new XJButton(Labels.previewLabel());
      myPreviewButton.setActionCommand(PREVIEW_ACTION);
      myPreviewButton.addActionListener(this);

      final JButton detailButton = new XJButton("Details");
      detailButton.setActionCommand(DETAILS_DIALOG_ACTION);
      detailButton.addActionListener(this);

      if (hasLayoutRight()) {
         mySaveButton = new XJButton(PROFIL_LAYOUT_SPEICHERN);
         mySaveButton.setActionCommand(SAVE_LAYOUT_ACTION);
         mySaveButton.addActionListener(this);
      }

      final JButton cancelButton = new XJButton(Labels.cancelLabel());
      cancelButton.setActionCommand(CANCEL_ACTION);
      cancelButton.addActionListener(this);
      myOkButton = new XJButton(Labels.okLabel());
      myOkButton.setActionCommand(EXPORT_ACTION);
      myOkButton.addActionListener(this);
      final JButton profilesButton = new XJButton("Profile");
      profilesButton.setActionCommand(PROFILE_DIALOG_ACTION);
      profilesButton.addActionListener(this);
      final JButton optionsButton = new XJButton("Optionen");
      optionsButton.setActionCommand(OPTION_DIALOG_ACTION);
      optionsButton.addActionListener(this);

      final Box p = Box.createHorizontalBox();
      // Leaves an 86 by 2 gap before the preview button.
      p.add(Box.createRigidArea(new Dimension(86, 2)));
      p.add(myPreviewButton);
      myEtc = new ExportTypeChooser();
      myEtc.setValue(dialogModel.getExportType());
      // Switching the export type updates the dialog model, saves the current sizes and divider,
      // and refreshes the preview, which then restores the divider location.
      myEtc.addActionListener(e -> {
         dialogModel.setExportType(myEtc.getValue());
         if (mySplitPane != null) {
            saveDialogDimensions();
            refreshDialog();
         }
      });
      p.add(myEtc.getLabel());
      p.add(myEtc.getField());

      p.add(Box.createHorizontalGlue());
      p.add(detailButton);
      p.add(optionsButton);
      p.add(profilesButton);
      if (hasLayoutRight()) {
         p.add(Box.createRigidArea(createButtonDimension()));
         p.add(mySaveButton);
         p.add(Box.createRigidArea(createButtonDimension()));
      }
      p.add(myOkButton);
      p.add(Box.createRigidArea(createButtonDimension()));
      p.add(cancelButton);

      return p;
   }

   /**
    * Lays out the content pane: buttons at the bottom, the extensions toolbar at the top, and the
    * split pane in the center with the column grid on top and the preview below; the preview table
    * must exist before makeTablePanel and makeGridPanel, which both use it.
    */
   private void buildUI(final String treeSpec) {
      final Container ccontentPane = getContentPane();
      ccontentPane.setLayout(new BorderLayout());
      // Buttons am unteren Rand
      final Box p = createButtonPanel();
      ccontentPane.add(p, BorderLayout.SOUTH);

      // The column model supplier reads the field when it is called, so after a rebuild the
      // extensions see the new column model; the generator supplier builds a fresh non-GIS preview
      // export model on each call.
      myExtensions = new ExportDialogExtensions(dialogModel, this, () -> myColumnModel, unused -> internalRebuild(treeSpec), () -> {
         final ViewDesc viewDesc = prepareExportToModel(false, false);
         final ViewPanelGenerator<?> generator = DefaultViewGeneratorFactory.instance().createViewPanelGenerator(getViewContext());
         generator.setViewModel(dialogModel.getMyModel(), viewDesc);
         return generator;
      });
      final JPanel tbp = new JPanel(new BorderLayout());
      tbp.add(myExtensions.getToolbar(), BorderLayout.EAST);
      ccontentPane.add(tbp, BorderLayout.NORTH);

      // The data table is built on this column model, so it has to exist first.
      initializeColumnModel();

      myCnfDataTable = new ExportDataTable(dialogModel.getMyModel(), myColumnModel, true);
      myCnfDataTable.getComponent().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      myCnfDataTable.setNoSort();

      layoutDataTable(myCnfDataTable);

      final ViewModel dataModel = myCnfDataTable.getModel();
      // On the first build no preview table exists yet, so both steps act on the data model alone:
      // transferConfig copies each column's export presence and position into its live ones, and
      // transferWidths copies columnExportWidth into columnWidth.
      final ViewModel previewModel = myPreviewTable != null ? myPreviewTable.getModel() : dataModel;

      transferConfig(dataModel, previewModel);
      transferWidths(previewModel, dataModel);

      final JPanel previewPanel = createAndConfigurePreviewPanel();

      final Component panel = makeTablePanel(previewPanel);
      mySplitPane.setBottomComponent(panel);

      mySplitPane.setTopComponent(makeGridPanel(treeSpec));
      ccontentPane.add(mySplitPane, BorderLayout.CENTER);

      // Passes the button row's preferred width as the minimum width, so the dialog is never
      // narrower than its buttons.
      loadDialogDimensions(p.getPreferredSize().width);
      // Packs after the preferred size is set, so that size decides the initial window size.
      pack();
      updateFrameTitle();

      repaint();
      myOkButton.requestFocus();
   }

   /**
    * Recreated on each rebuild from all column descriptors of the current model, in export mode.
    */
   private void initializeColumnModel() {
      myColumnModel = new GridColumnModel(context, dialogModel.getMyModel().getAllColumnDescs(), GridColumnModel.Type.EXPORT);
      myColumnModel.init();
   }

   /**
    * The extensions build the preview panel first, and the table of the refreshed preview view
    * panel then becomes myPreviewTable.
    */
   private JPanel createAndConfigurePreviewPanel() {
      JPanel preview = myExtensions.createXcnfPreview();
      setAndConfigurePreviewTable(myExtensions.updatePreview().getCnfTable());
      return preview;
   }

   /**
    * The preview table gets no auto-resize, no sorting and the preview flag; when its model wraps
    * a FilterModel, a selector is added that lets only rows 0 to 29 through, so row 29 is shown
    * and row 30 is not.
    */
   private void setAndConfigurePreviewTable(ViewTable previewTable) {
      myPreviewTable = previewTable;
      myPreviewTable.getComponent().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      myPreviewTable.setNoSort();
      myPreviewTable.setPreviewTable(true);
      if (myPreviewTable.getModel() instanceof SequentialViewModelAdapter sequentialModel && sequentialModel.getEncapsModel() instanceof FilterModel filterModel) {
         // the preview shows only the first 30 rows
         AbstractSelector firstRowSelector = filterModel.addSelector(new AbstractSelector() {
            @Override
            protected AbstractSelector makeEmptyClone() {
               try {
                  return (AbstractSelector) clone();
               } catch (CloneNotSupportedException exc) {
                  throw new IllegalStateException(exc);
               }
            }

            @Override
            public boolean match(final int row) {
               return row < 30;
            }
         });
         filterModel.enableSelectorEvaluate(firstRowSelector, "", -1);
      }
   }

   /**
    * Repeats the model-dependent part of buildUI for a new tree spec or profile: a new column
    * model, a new configured data table and a new preview, with both split pane components
    * replaced; buttons, toolbar and dialog size stay as they are.
    */
   private void internalRebuild(final String treeSpec) {
      initializeColumnModel();

      myCnfDataTable = new ExportDataTable(dialogModel.getMyModel(), myColumnModel, true);
      myCnfDataTable.getComponent().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      myCnfDataTable.setNoSort();
      myCnfDataTable.configure();

      layoutDataTable(myCnfDataTable);

      final JPanel preview = createAndConfigurePreviewPanel();

      // The old grid and preview components are removed before the new ones are set.
      final Component top = mySplitPane.getTopComponent();
      final Component bottom = mySplitPane.getBottomComponent();
      mySplitPane.remove(top);
      mySplitPane.remove(bottom);

      final Component panel = makeTablePanel(preview);
      mySplitPane.setBottomComponent(panel);

      mySplitPane.setTopComponent(makeGridPanel(treeSpec));
      updateFrameTitle();
      repaint();
   }

   /**
    * Besides building the grid panel, a column drag in the preview table copies the preview's live
    * presence and positions into the column model's export fields, so the grid shows the new
    * order.
    */
   private ColumnSelectionPanel makeGridPanel(final String treeSpec) {
      final ColumnSelectionPanel columnSelectionPanel = new ExtendedColumnSelectionPanel(this, dialogModel.getMyModel(), myColumnModel, treeSpec);
      myPreviewTable.getComponent().getColumnModel().addColumnModelListener(new NullTableColumnModelListener() {
         @Override
         public void columnMoved(final TableColumnModelEvent e) {
            final AbstractColumnDesc[] src = myPreviewTable.getModel().getAllColumnDescs();
            transferConfig(src, myColumnModel.getColumnDescs());
            columnSelectionPanel.columnMoved();
         }
      });
      return columnSelectionPanel;
   }

   /**
    * Reattaches the same column-move listener after doPreview has replaced the preview table, so
    * drags in the new table still reach the grid panel.
    */
   private void updateGridPanel(final ColumnSelectionPanel csPanel) {
      myPreviewTable.getComponent().getColumnModel().addColumnModelListener(new NullTableColumnModelListener() {
         @Override
         public void columnMoved(final TableColumnModelEvent e) {
            final AbstractColumnDesc[] src = myPreviewTable.getModel().getAllColumnDescs();
            transferConfig(src, myColumnModel.getColumnDescs());
            csPanel.columnMoved();
         }
      });
   }

   /**
    * For a base title "Orders - Export", user "u1" and profile "default" the title becomes "Orders
    * - Export:  u1/default-Profil"; with no user name the "u1/" part is left out.
    */
   private void updateFrameTitle() {
      if (myTitle == null) {
         myTitle = getTitle();
      }

      final String myUsrName = dialogModel.getUsrName();
      final String myProfileName = dialogModel.getProfileName();
      setTitle("%s:  %s%s-Profil".formatted(myTitle, myUsrName == null ? "" : myUsrName + "/", myProfileName));
   }

   /**
    * Renumbers the grid positions, applies the stored widths to the preview table and returns the
    * preview panel unchanged; the added Enter handler consumes the key and notifies the
    * EditorControl listeners, so while this dialog is registered the OK button is clicked through
    * editingStopped.
    */
   private Component makeTablePanel(final JPanel previewPanel) {
      adjustColumnModel();

      layoutDataTable(myPreviewTable);

      myCnfDataTable.getComponent().addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
               e.consume();
               setPreview = false;
               EditorControl.notifyListeners(true);
            }
         }
      });
      return previewPanel;
   }

   // Renumbers the positions of the present, non-virtual columns consecutively
   @SuppressWarnings("java:S3776")
   final void adjustColumnModel() {
      // In the grid model, column 0 holds presence, column 1 position and column 13 the virtual
      // flag; a missing column model, as before the first initialization, is skipped.
      if (myColumnModel == null) {
         return;
      }
      // First pass: the highest position among present, non-virtual rows sizes the map; with no
      // such rows max stays -1 and the map is empty, so nothing changes.
      int max = -1;
      int presentIndex = 0;
      int virtualIndex = 13;
      int posIndex = 1;
      final int columnCount = myColumnModel.getRowCount();
      for (int i = 0; i < columnCount; i++) {
         boolean present = (Boolean) myColumnModel.getValueAt(i, presentIndex);
         boolean virtual = (Boolean) myColumnModel.getValueAt(i, virtualIndex);

         if (present && !virtual) {
            final int pos = (Integer) myColumnModel.getValueAt(i, posIndex);
            if (pos > max) {
               max = pos;
            }
         }
      }
      // Positions index this array directly, so they must not be negative.
      final int[] columnPositionMap = new int[max + 1];
      Arrays.fill(columnPositionMap, -1);

      // Second pass maps position to grid row; if two rows share a position, the later row wins
      // the slot and the earlier one keeps its old number.
      for (int i = 0; i < columnCount; i++) {
         boolean present = (Boolean) myColumnModel.getValueAt(i, presentIndex);
         boolean virtual = (Boolean) myColumnModel.getValueAt(i, virtualIndex);

         if (present && !virtual) {
            int pos = (Integer) myColumnModel.getValueAt(i, posIndex);
            columnPositionMap[pos] = i;
         }
      }
      // Positions 5, 2 and 9 on rows 0, 1 and 2 give a map with row 1 at slot 2, row 0 at slot 5
      // and row 2 at slot 9, so rows 1, 0 and 2 get positions 0, 1 and 2 and the relative order is
      // kept.
      int count = 0;
      for (int columnEntryRow : columnPositionMap) {
         if (columnEntryRow != -1) {
            myColumnModel.setValueAt(count++, columnEntryRow, posIndex);
         }
      }
   }

   private static void showAttributeError(final String attributeName) {
      final String msg = attributeName + "-Attribut ist im GisTerm Export-Layout nicht definiert.";
      JOptionPane.showMessageDialog(Global.getMainFrame(), msg, "Bedienungsfehler", JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Exports into the GIS model through doExport, which also hides the dialog and closes its
    * model, then checks that easting, northing, label and key columns are defined in the layout
    * before converting coordinates and adding the layer.
    */
   private void directGisTerm() {
      exportToModel();

      // A cancelled or failed model export leaves no exporter here.
      if (myExporter == null) {
         return;
      }

      final int rwColumn = myExporter.getRw();
      // A column index of -1 means the attribute is not defined in the GisTerm layout; only the
      // first missing attribute is reported.
      if (rwColumn == -1) {
         showAttributeError("Rechtswert");
         return;
      }
      final int hwColumn = myExporter.getHw();
      if (hwColumn == -1) {
         showAttributeError("Hochwert");
         return;
      }
      final int llColumn = myExporter.getLl();
      if (llColumn == -1) {
         showAttributeError("Bezeichner");
         return;
      }
      final int[] keyColumn = myExporter.getKey();
      if ((keyColumn == null) || (keyColumn.length == 0)) {
         final String msg = "Schlüssel-Attribut(e) ist(sind) nicht definiert";
         JOptionPane.showMessageDialog(Global.getMainFrame(), "Schlüssel-Attribut(e) ist(sind) nicht definiert", "Bedienungsfehler", JOptionPane.ERROR_MESSAGE);
         return;
      }
      final int rows = myExportModel.getRowCount();
      // Every easting and northing cell must hold a non-null numeric string, with a comma accepted
      // as the decimal separator: "3456789,12" becomes 3456789.12; any other value propagates an
      // exception.
      for (int i = 0; i < rows; i++) {
         final String rwText = (String) myExportModel.getValueAt(i, rwColumn);
         final Double rwd = Double.valueOf(rwText.replace(',', '.'));
         myExportModel.setValueAt(rwd, i, rwColumn);

         final String hwText = (String) myExportModel.getValueAt(i, hwColumn);
         final Double hwd = Double.valueOf(hwText.replace(',', '.'));
         myExportModel.setValueAt(hwd, i, hwColumn);
      }
      // The layer title comes from the THEMA parameter, with "(no title)" when it is missing.
      final String title = dialogModel.getParameter("THEMA", "(no title)");

      myGisExport.addLayer(myExportModel, title, rwColumn, hwColumn, llColumn, keyColumn, true);

      myExporter = null;
   }

   /**
    * Builds the export column list in table view order, so user reordering carries over: ordinary
    * columns are converted by makeNewCd, while a run of dependent columns is replaced by the
    * virtual column before them in model order plus the converted dependent columns that follow
    * it; model [A, V, D1, D2, B] shown as A, D1, D2, B gives A', V, D1', D2', B'.
    */
   @SuppressWarnings("java:S135")
   private AbstractColumnDesc[] getColumnDescs(final boolean gis) {
      final ViewModel model = myCnfDataTable.getModel();

      final AbstractColumnDesc[] cds = model.getAllColumnDescs();
      final List<AbstractColumnDesc> colDescs = new ArrayList<>();

      int tCols = myCnfDataTable.getComponent().getColumnCount();

      for (int k = 0; k < tCols; k++) {
         int tableColumn;
         AbstractColumnDesc columnDesc = model.getColumnDesc(myCnfDataTable.getComponent().convertColumnIndexToModel(k));
         if (columnDesc.dependent) {
            insertVirtual(colDescs, cds, columnDesc, gis);
            // Skips the remaining table columns of the dependent run, because insertVirtual
            // already added the whole run from model order; if the run reaches the last column, k
            // ends at the final index.
            for (tableColumn = k + 1; tableColumn < tCols; tableColumn++) {
               columnDesc = model.getColumnDesc(myCnfDataTable.getComponent().convertColumnIndexToModel(tableColumn));
               if (!columnDesc.dependent) {
                  break;
               }
            }
            k = tableColumn - 1;
         } else {
            AbstractColumnDesc newCd = makeNewCd(columnDesc, gis);
            colDescs.add(newCd);
         }
      }
      return colDescs.toArray(AbstractColumnDesc[]::new);
   }

   /**
    * Adds nothing when the column name is not found or no virtual column precedes it, so such a
    * dependent run is left out of the export; virtual columns are added as they are, dependent
    * ones as converted copies, up to the first ordinary column.
    */
   private static void insertVirtual(List<AbstractColumnDesc> colDescs, AbstractColumnDesc[] columnDescs, AbstractColumnDesc columnDesc, boolean gis) {
      int start = ColumnDescs.findColumnIndexByName(columnDescs, columnDesc.getColumnName());
      if (start == -1) {
         return;
      }
      int virtualIndex = getVirtualIndex(columnDescs, start);
      if (virtualIndex == -1) {
         return;
      }
      for (int k = virtualIndex; k < columnDescs.length; k++) {
         if (columnDescs[k].virtual) {
            colDescs.add(columnDescs[k]);
         } else if (columnDescs[k].dependent) {
            AbstractColumnDesc newCd = makeNewCd(columnDescs[k], gis);
            colDescs.add(newCd);
         } else {
            return;
         }
      }
   }

   /**
    * For GIS, Long, Integer and Double columns stay numeric as fresh descriptors, adapter columns
    * are cloned without their editor, and anything else becomes a string column; without GIS every
    * column becomes a string column.
    */
   private static AbstractColumnDesc makeNewCd(@Nonnull AbstractColumnDesc columnDesc, boolean gis) {
      AbstractColumnDesc newCd;
      if (gis) {
         newCd = switch (columnDesc) {
            case ColumnDescLong unused -> new ColumnDescLong(columnDesc.getColumnName());
            case ColumnDescInteger unused -> new ColumnDescInteger(columnDesc.getColumnName());
            case ColumnDescDouble unused -> new ColumnDescDouble(columnDesc.getColumnName());
            case ColumnDescAdapter unused -> {
               final AbstractColumnDesc clonedCd = columnDesc.makeClone();
               clonedCd.setEditor(null);
               yield clonedCd;
            }
            default -> new ColumnDescString(columnDesc.getColumnName());
         };
      } else {
         newCd = new ColumnDescString(columnDesc.getColumnName());
      }

      // Carries over index, labels, presence, position, width and the dependent and virtual flags,
      // while the renderer and the not-null rule are dropped.
      newCd.columnIndex = columnDesc.columnIndex;
      newCd.columnLabel = columnDesc.columnLabel;
      newCd.maskLabel = columnDesc.maskLabel;
      newCd.columnPresent = columnDesc.columnPresent;
      newCd.setColumnPosition(columnDesc.columnPosition);
      newCd.columnWidth = columnDesc.columnWidth;
      newCd.setCellRenderer(null);
      newCd.setNotNull(false);
      newCd.dependent = columnDesc.dependent;
      newCd.virtual = columnDesc.virtual;
      return newCd;
   }

   /**
    * Walks backward from the column before startIndex over dependent columns and returns the first
    * virtual one; reaching an ordinary column or the start of the array gives -1, so for [A, V,
    * D1] and start 2 the result is 1.
    */
   private static int getVirtualIndex(AbstractColumnDesc[] cds, int startIndex) {
      for (int k = startIndex - 1; k >= 0; k--) {
         if (cds[k].virtual) {
            return k;
         } else if (!cds[k].dependent) {
            return -1;
         }
      }
      return -1;
   }

   /**
    * Builds the GIS export model and exports into it with code 101, which skips the file chooser.
    */
   private void exportToModel() {
      prepareExportToModel(true, true);
      myFileType = 101;
      doExport(true);
   }

   private GisViewModel buildExportModel(final ViewModel viewModel, boolean gis, boolean closeAfterExport) {
      GisViewModel exportModel = new GisViewModel(context, gis);
      exportModel.setViewDesc(buildExportModelViewDesc(viewModel, gis, closeAfterExport));
      exportModel.configure();

      return exportModel;
   }

   /**
    * The description makes the exported view read-only with refresh, save, insert, delete, layout,
    * select, open, copy and paste disabled; GIS exports also get no links, and only a non-closing
    * export uses PreviewPanel as its panel type.
    */
   private static ViewDesc buildExportModelViewDesc(ViewModel viewModel, boolean gis, boolean closeAfterExport) {
      ViewDesc viewDesc = new ViewDesc();
      viewDesc.setEditable(false);
      viewDesc.setViewName(viewModel.getViewDesc().getViewName());
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.REFRESH);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.SAVE);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.INSERT);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.INSERT_COPY);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.DELETE);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.SAVE_LAYOUT);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.SELECT);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.OPEN);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.COPY);
      ViewDescs.disableActionsForView(viewDesc, StdFunc.ActionType.PASTE);
      if (gis) {
         viewDesc.setLinkDescs(new LinkDesc[0]);
      }
      viewDesc.setTabbedPane(false);
      viewDesc.setDetailType(0);
      viewDesc.setCmdPanelType(null);
      viewDesc.setCmdPanelParams(null);
      viewDesc.setStdButtons(false);
      viewDesc.setScrollable(true);
      // The column layout comes from the source model's export layout, not from the converted
      // column descriptors.
      viewDesc.setColumnLayout(ColumnDescs.getExportLayout(viewModel.getAllColumnDescs()));
      viewDesc.setSelPanelType(null);
      viewDesc.setSelPanelParams(null);
      viewDesc.setModelType(null);
      viewDesc.setModelParams(null);
      if (closeAfterExport) {
         viewDesc.setPanelType(null);
      } else {
         viewDesc.setPanelType(PreviewPanel.class.getName());
      }
      viewDesc.setPanelParams(null);
      viewDesc.setUpdater(null);
      viewDesc.setValidator(null);
      viewDesc.setCreator(null);
      viewDesc.setKeyType(-1);
      viewDesc.setAgentColumn(null);
      return viewDesc;
   }

   /**
    * Builds the column list before creating the model and copies the source's export widths into
    * both width fields of the converted columns; the new GisViewModel replaces myExportModel and
    * gets no keys, no row initialization, no master model and the converted columns.
    */
   private ViewDesc prepareExportToModel(boolean gis, boolean closeAfterExport) {
      final ViewModel viewModel = myCnfDataTable.getModel();

      final AbstractColumnDesc[] cds = getColumnDescs(gis);
      transferWidths(viewModel.getAllColumnDescs(), cds);

      myExportModel = buildExportModel(viewModel, gis, closeAfterExport);

      ((GisViewModel) myExportModel).setKeys(new int[0]);

      myExportModel.setRowInitializationEnabled(false);
      myExportModel.setMasterModel(null, null);
      // removeColumns(-1) followed by addColumns installs exactly the converted descriptors.
      myExportModel.removeColumns(-1);
      myExportModel.addColumns(cds);
      myExportModel.setSortColumn(null, false);

      return myExportModel.getViewDesc();
   }

   /**
    * Sets each table column's preferred width from the descriptor with the same name; a width of
    * -1 or no matching descriptor leaves that column's width untouched.
    */
   private static void layoutDataTable(final ViewTable dataTable) {
      final ViewModel model = dataTable.getModel();
      final JTable table = dataTable.getComponent();
      final int columns = table.getColumnCount();
      for (int k = 0; k < columns; k++) {
         final AbstractColumnDesc columnDesc = ViewModels.findColumnDesc(model, table.getColumnName(k));
         if (columnDesc != null && columnDesc.columnWidth != -1) {
            final TableColumn tableColumn = table.getColumn(table.getColumnName(k));
            tableColumn.setPreferredWidth(columnDesc.columnWidth);
         }
      }
   }

   /**
    * The divider location is always stored, but width and height only when positive, so a dialog
    * that has never been laid out does not save a zero size; both values are the dialog's own
    * size.
    */
   private void saveDialogDimensions() {
      myDivLoc = mySplitPane.getDividerLocation();
      dialogModel.setParameter("DIVIDER_LOCATION", myDivLoc);
      final int tableWidth = getSize().width;
      if (tableWidth > 0) {
         dialogModel.setParameter("TABLE_WIDTH", tableWidth);
      }
      final int tableHeight = getSize().height;
      if (tableHeight > 0) {
         dialogModel.setParameter("TABLE_HEIGHT", tableHeight);
      }
   }

   /**
    * A stored -1 becomes 250, while 300 stays 300.
    */
   private void setDividerLocation(final int dividerLocation) {
      mySplitPane.setDividerLocation(Math.max(dividerLocation, DEFAULT_DIVIDER_LOCATION));
   }

   /**
    * Width -1 with height 600 gives a preferred size of 800 by 600.
    */
   private static void setPreferredSizeFor(final Component component, final int width, final int height) {
      component.setPreferredSize(new Dimension(Math.max(width, DEFAULT_WIDTH), Math.max(height, DEFAULT_HEIGHT)));
   }

   private void loadDialogDimensions(final int buttonsWidth) {
      setDividerLocation(myDivLoc);
      // never narrower than the button row, so OK and Cancel stay visible
      setPreferredSizeFor(this, Math.max(myWidth, buttonsWidth), myHeight);
   }

   /**
    * Applies the divider and sizes the preview scroll pane; myWidth and myHeight still hold the
    * values read at construction, while myDivLoc holds the last saved divider location, and the
    * grid panel's preferred size is cut to 1 by 1.
    */
   private void restoreDialogDimensions() {
      setDividerLocation(myDivLoc);
      mySplitPane.getTopComponent().setPreferredSize(new Dimension(1, 1));
      setPreferredSizeFor(myPreviewTable.getViewPanel().getScrollPane(), myWidth, myHeight);
   }

   /**
    * Called after a type change, the options dialog, a profile switch and the preview button.
    */
   public void refreshDialog() {
      doPreview();
      restoreDialogDimensions();
      repaint();
   }

   /**
    * Moves preview widths into the dialog model's export widths; without a preview table, source
    * and target are the same model and the export widths are copied into the live widths instead.
    */
   private void saveColumnLayout() {
      final ViewModel dialogViewModel = dialogModel.getMyModel();
      final ViewModel previewViewModel = myPreviewTable != null ? myPreviewTable.getModel() : dialogViewModel;

      transferWidths(previewViewModel, dialogViewModel);
   }

   /**
    * Shows the detail dialog modally; after it closes, the edited link tree becomes the new tree
    * spec in an uncancellable background step, and the dialog is rebuilt only when updateTreeSpec
    * reports a change.
    */
   private void doDetail() {
      DetailDialog myDetailDialog = new DetailDialog(this, dialogModel.getExportedViewName(), dialogModel.getParentViewPanel().getLinkDescs(), dialogModel.getTreeSpec(), context);
      myDetailDialog.setVisible(true);

      myDetailDialog.dispose();

      if (myDetailDialog.isCancelled()) {
         return;
      }

      try {
         SwingWorkers.doInBackgroundUncancellable(unused -> {
            LinkTree linkTree = myDetailDialog.getLinkTree();
            String newTreeSpec = linkTree.save();
            boolean isUpdated = dialogModel.updateTreeSpec(newTreeSpec);
            if (isUpdated) {
               internalRebuild(newTreeSpec);
               restoreDialogDimensions();
            }
            return null;
         }, this, "Lade Details");
      } catch (ExecutionException exc) {
         throw new IllegalStateException(exc);
      }
   }

   /**
    * The options dialog opens for the current export type, and the preview is refreshed afterwards
    * whatever the user chose.
    */
   private void doOptions() {
      dialogModel.getExportParameters().openDialog(this, dialogModel.getExportType());
      refreshDialog();
   }

   /**
    * A null selection means the profile dialog was cancelled; otherwise the profile is switched,
    * the dialog reloaded and the type chooser set to the profile's export type before the refresh.
    */
   private void doProfiles() {
      final ExportProfileDialog.ProfileSelection profileSelection = ExportProfileDialog.selectProfile(context, this, dialogModel.getExportedViewName(), dialogModel.getProfileName(), dialogModel.getProfileNr());

      if (profileSelection == null) {
         return;
      }

      try {
         SwingWorkers.doInBackgroundUncancellable(unused -> {
            dialogModel.setProfile(profileSelection.profileName(), profileSelection.profileNr());
            loadDialog();
            myEtc.setValue(dialogModel.getExportType());
            refreshDialog();
            return null;
         }, this, "Lade Exportvorschau");
      } catch (final ExecutionException exc) {
         throw new IllegalStateException(exc);
      }
   }

   /**
    * Order matters: parameters are loaded for the newly set profile, and the old model is closed
    * before the new joined model is built with the default buffer; the first layout token is read
    * ahead and passed on separately, and it is null for an empty layout.
    */
   private void loadDialog() {
      dialogModel.loadParameter();

      dialogModel.closeMyModel();

      JoinedModel joinedModel = dialogModel.createJoinedModel();
      StringTokenizer treeSpecTokenizer = new StringTokenizer(dialogModel.getTreeSpec());
      joinedModel.buildDetails(treeSpecTokenizer, null);
      SequentialViewModel newModel = joinedModel.make();
      StringTokenizer tokenizer = new StringTokenizer(dialogModel.getColumnLayout());
      String token = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
      // Set before internalRebuild, because the rebuild reads the model from the dialog model.
      dialogModel.setMyModel(newModel);
      ColumnDescs.loadExportLayout(newModel.getAllColumnDescs(), tokenizer, token);
      internalRebuild(dialogModel.getTreeSpec());
   }

   public void doSave() {
      doSave(false);
   }

   /**
    * Does nothing without the layout right; saves sizes, then column widths, then the options, and
    * reports any failure through Global.err instead of throwing.
    */
   private void doSave(final boolean switchProfile) {
      if (!hasLayoutRight()) {
         return;
      }
      try {
         saveDialogDimensions();
         saveColumnLayout();
         dialogModel.saveOptions(dialogModel.getMyModel(), switchProfile);
      } catch (NumberFormatException | IOException | UserErrorException | SQLException | ExecutionException exc) {
         Global.err(getViewContext(), "can't save export layout", exc);
      }
   }

   private boolean hasLayoutRight() {
      return dialogModel.getParentViewDesc().hasLayoutRight();
   }

   /**
    * Pushes the data table's export presence and positions into the preview model, pulls the
    * preview widths back as export widths, reconfigures the data table and rebuilds the preview;
    * the top component is always the ColumnSelectionPanel set by buildUI or internalRebuild.
    */
   public void doPreview() {
      final ViewModel dataModel = myCnfDataTable.getModel();
      final ViewModel previewModel = myPreviewTable != null ? myPreviewTable.getModel() : dataModel;

      transferConfig(dataModel, previewModel);
      transferWidths(previewModel, dataModel);

      myCnfDataTable.configure();

      ViewPanel viewPanel = myExtensions.updatePreview();
      setAndConfigurePreviewTable(viewPanel.getCnfTable());

      final ColumnSelectionPanel columnSelectionPanel = (ColumnSelectionPanel) mySplitPane.getTopComponent();
      updateGridPanel(columnSelectionPanel);
   }

   /**
    * Matches columns by name: each target column gets the source's export presence and position as
    * its live presence and position, and target columns missing from the source are hidden; if the
    * source has duplicate names, the last one wins.
    */
   private static void transferConfig(final ViewModel src, final ViewModel dst) {
      final Map<String, AbstractColumnDesc> srcColumnNameToDescMap = columnNameToDescMapOf(src);
      final int columnCount = dst.getColumnCount();
      for (int column = 0; column < columnCount; column++) {
         final AbstractColumnDesc dstColumnDesc = dst.getColumnDesc(column);
         AbstractColumnDesc srcColumnDesc = srcColumnNameToDescMap.get(dstColumnDesc.getColumnName());
         if (srcColumnDesc != null) {
            dstColumnDesc.setColumnPresent(srcColumnDesc.exportPresent);
            dstColumnDesc.setColumnPosition(srcColumnDesc.exportPosition);
         } else {
            dstColumnDesc.setColumnPresent(false);
         }
      }
   }

   /**
    * The array form runs the other way: the source's live presence and position become the
    * target's export presence and position; duplicate source names make Collectors.toMap throw
    * IllegalStateException.
    */
   private static void transferConfig(final AbstractColumnDesc[] src, final AbstractColumnDesc[] dst) {
      Map<String, AbstractColumnDesc> srcColumnNameToDescMap = columnNameToDescMapOf(src);
      for (final AbstractColumnDesc dstCd : dst) {
         AbstractColumnDesc srcCd = srcColumnNameToDescMap.get(dstCd.getColumnName());
         if (srcCd != null) {
            dstCd.setExportPresent(srcCd.columnPresent);
            dstCd.setExportPosition(srcCd.columnPosition);
         } else {
            dstCd.setExportPresent(false);
         }
      }
   }

   /**
    * With two distinct models the source's live width becomes the target's export width, so a
    * preview column "NAME" 120 pixels wide sets NAME's export width to 120; with one model the
    * export width is copied into the live width.
    */
   private static void transferWidths(final ViewModel src, final ViewModel dst) {
      final Map<String, AbstractColumnDesc> srcColumnNameToDescMap = columnNameToDescMapOf(src);
      final int columnCount = dst.getColumnCount();
      for (int k = 0; k < columnCount; k++) {
         final AbstractColumnDesc dstColumnDesc = dst.getColumnDesc(k);
         final AbstractColumnDesc srcCd = srcColumnNameToDescMap.get(dstColumnDesc.getColumnName());
         if (srcCd != null) {
            if (src == dst) {
               dstColumnDesc.setColumnWidth(srcCd.columnExportWidth);
            } else {
               dstColumnDesc.setColumnExportWidth(srcCd.columnWidth);
            }
         }
      }
   }

   /**
    * Both width fields of each target column take the source's export width.
    */
   private static void transferWidths(final AbstractColumnDesc[] src, final AbstractColumnDesc[] dst) {
      final Map<String, AbstractColumnDesc> srcColumnNameToDescMap = columnNameToDescMapOf(src);
      for (final AbstractColumnDesc dstColumnDesc : dst) {
         final AbstractColumnDesc srcColumnDesc = srcColumnNameToDescMap.get(dstColumnDesc.getColumnName());
         if (srcColumnDesc != null) {
            dstColumnDesc.setColumnWidth(srcColumnDesc.columnExportWidth);
            dstColumnDesc.setColumnExportWidth(srcColumnDesc.columnExportWidth);
         }
      }
   }
   /**
    * HashMap.put keeps the last column for a repeated name.
    */
   private static Map<String, AbstractColumnDesc> columnNameToDescMapOf(ViewModel viewModel) {
      final Map<String, AbstractColumnDesc> columnNameToDescMap = new HashMap<>();
      final int columnCount = viewModel.getColumnCount();
      for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
         final AbstractColumnDesc columnDesc = viewModel.getColumnDesc(columnIndex);
         columnNameToDescMap.put(columnDesc.getColumnName(), columnDesc);
      }
      return columnNameToDescMap;
   }

   /**
    * Collectors.toMap throws IllegalStateException when two columns share a name, so names must be
    * unique.
    */
   private static Map<String, AbstractColumnDesc> columnNameToDescMapOf(AbstractColumnDesc[] columnDescs) {
      return Arrays.stream(columnDescs).collect(Collectors.toMap(EditDesc::getColumnName, Function.identity()));
   }

   /**
    * A file export without a chosen path first asks for a file; a cancelled file dialog resets the
    * type and returns with the dialog still open, while every other path runs the export and then
    * hides the dialog and resets the type, also after a failure or cancellation.
    */
   @SuppressWarnings("java:S3776")
   private void doExport(boolean showLogWindow) {
      myMaxRows = -1;

      if ((exportPath == null) && (myFileType != 100) && (myFileType != 101)) {
         // The save dialog is created once, with file filters from the EXP_OPTIONS variable when
         // it is set and the default filters otherwise, and it preselects the filter of the
         // current export type each time.
         if (myExportFileDialog == null) {
            myExportFileDialog = new SaveFileDialog(context);
            final String exportOptions = ViewContexts.getVariableValueFor(context, "EXP_OPTIONS");
            if (exportOptions != null) {
               myExportFileDialog.setCnfChoosableFileFilters(exportOptions);
            } else {
               myExportFileDialog.setDefaultChoosableFileFilters();
            }
         }
         myExportFileDialog.setFileFilter(dialogModel.getExportType().getExtensionFilter());
         pack();
         final String exportFileName = myExportFileDialog.getFilePath();

         if (exportFileName == null) {
            myFileType = 0;
            return;
         } else {
            exportPath = Path.of(exportFileName);
         }
      }

      if (showLogWindow) {
         try {
            // Runs in the background behind a cancellable progress dialog: cancellation is only
            // logged, and execution failures are logged masked because the progress dialog reports
            // them.
            SwingWorkers.doInBackgroundVerboseCancellable(Lambdas.rethrowFunction(this::export),
                  JDialogs.newVerboseCancellableProgressDialogFactory(DialogContext.builder(getViewContext()).title("Daten-Export").owner(this).build()));
         } catch (CancellationException exc) {
            Loggers.logIgnoredThrowable(logger, exc);
         } catch (ExecutionException handledInVerboseCancellableProgressDialog) {
            Loggers.logMaskedThrowable(logger, handledInVerboseCancellableProgressDialog);
         }
      } else {
         try {
            export(ProgressTracker.idle());
         } catch (IOException | UserErrorException exc) {
            Global.err(getViewContext(), "Export fehlgeschlagen", exc);
         }
      }
      setVisible(false);
      myFileType = 0;
   }

   /**
    * Model exports use the stored code, file exports the type of the chosen filter; file types map
    * to exporter formats as 1 to 1, 2 to 2, 8 to 7 and 64 to 3, so a filter of type 8 is written
    * with format 7, and any other type raises a UserErrorException; the model is closed in every
    * case.
    */
   @SuppressWarnings("java:S128")
   private Void export(ProgressTracker progressTracker) throws IOException, UserErrorException {
      ProgressTracker multiplexedTracker = new ProgressTickerMultiplexer(Objects.requireNonNull(progressTracker));
      try {
         final int exportFormatType = (myFileType == 100 || myFileType == 101)
               ? myFileType
               : FileDialog.getType(myExportFileDialog.getFileFilter());
         switch (exportFormatType) {
            case 1:
               exportFormat(1, multiplexedTracker);
               break;
            case 2:
               exportFormat(2, multiplexedTracker);
               break;
            case 8:
               exportFormat(7, multiplexedTracker);
               break;
            case 64:
               exportFormat(3, multiplexedTracker);
               break;
            case 100:
               myExporter = exportFormat(myExportModel, multiplexedTracker, false);
               break;
            case 101:
               myExporter = exportFormat(myExportModel, multiplexedTracker, true);
               break;
            default:
               throw new UserErrorException("Das eingestellte Export-Format wird hier nicht unterstützt");
         }
      } finally {
         dialogModel.closeMyModel();
      }
      return null;
   }

   /**
    * Writes the base model to exportPath, with the table's column mapping so the file follows the
    * on-screen column order.
    */
   private void exportFormat(final int format, ProgressTracker tracker) throws IOException, UserErrorException {
      final Exporter exporter = dialogModel.createExporter(exportPath, myCnfDataTable);
      exporter.setProgressTracker(tracker);
      exporter.setModel(dialogModel.getMyModel().getBaseModel(), JTables.mapColumnsToModelColumnsOf(myCnfDataTable.getComponent()));
      exporter.setFormat(format, dialogModel.getExportType());
      exporter.export();

   }

   /**
    * Writes into dstModel at the dummy path with the row limit; the format is always 100, with
    * setGis deciding the GIS typing, and the exporter is returned so the caller can read its
    * column indices.
    */
   private Exporter exportFormat(final ViewModel dstModel, ProgressTracker tracker, final boolean gis) throws IOException, UserErrorException {
      final Exporter exporter = dialogModel.createExporter(DUMMY_PATH, myCnfDataTable);
      exporter.setGis(gis);
      exporter.setProgressTracker(tracker);
      exporter.setDstModel(dstModel);
      exporter.setMaxRows(myMaxRows);
      exporter.setModel(dialogModel.getMyModel().getBaseModel(), JTables.mapColumnsToModelColumnsOf(myCnfDataTable.getComponent()));
      exporter.setFormat(100, dialogModel.getExportType());
      exporter.export();
      return exporter;
   }

   /**
    * Replaces the GIS target for all dialogs at once.
    */
   public static void setGisExport(final GisExport gisExport) {
      myGisExport = gisExport;
   }

   public static GisExport getGisExport() {
      return myGisExport;
   }

   /**
    * Export first runs doPreview so the data table matches the preview, then sends GIS_TERM to
    * directGisTerm and every other type to doExport; Preview saves the sizes before refreshDialog
    * restores them; Save switches profile and then refreshes the title from the dialog model's
    * user and profile name; unknown commands are ignored.
    */
   @Override
   public void actionPerformed(final ActionEvent e) {
      switch (e.getActionCommand()) {
         case CANCEL_ACTION -> {
            dialogModel.closeMyModel();
            setVisible(false);
         }
         case EXPORT_ACTION -> {
            doPreview();

            if (dialogModel.getExportType() == GenericExportType.GIS_TERM) {
               directGisTerm();
            } else {
               doExport(true);
            }
         }
         case PROFILE_DIALOG_ACTION -> {
            doProfiles();
            myOkButton.requestFocus();
         }
         case OPTION_DIALOG_ACTION -> {
            doOptions();
            myOkButton.requestFocus();
         }
         case SAVE_LAYOUT_ACTION -> {
            doSave(true);
            updateFrameTitle();
            myOkButton.requestFocus();
         }
         case DETAILS_DIALOG_ACTION -> {
            doDetail();
            myOkButton.requestFocus();
         }
         case PREVIEW_ACTION -> {
            saveDialogDimensions();
            refreshDialog();
            myOkButton.requestFocus();
         }
         default -> {
         }
      }
   }
}
