/*
 * A document-modal dialog that wraps a search-criteria panel and runs its search against the
 * panel's view model, either as a fresh search or combined with the current rows by union,
 * intersection or difference. Cancel and window closing end editing, hide the dialog and have the
 * panel restore and reload its values. When saving selections is enabled in the settings, load and
 * store open a second view of saved search preferences, which is built once and reused. Whichever
 * id the user picks is kept in preferencesId and passed to the panel through setContext.
 * criteriaMode is set before that view opens and reset afterwards, and both editingStopped and the
 * preferences table's selection listener read it.
 */
package xcnf.core.view.select;

import com.google.common.base.Suppliers;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.swing.CtrlButton;
import xcnf.core.swing.JTables;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.EditorListener;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.OkAbbCmdPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.PreparedTerm;

/**
 * Auswahldialog mit diversen Verknüpfungsmöglichkeiten, Laden und Speichern
 * von Auswahlkriterien.<br><br>
 *
 * Da der Dialog die Auswahlkriterien nicht direkt setzt, sondern sich dazu
 * allgemeiner Funktionen der übergebenen Select-Komponente bedient, können
 * auch komplexere Dialogoberflächen abgebildet werden.<br><br>
 *
 * Es wird beim Anzeigen stets der Inhalt gehalten und nicht mit
 * Defaultwerten initialisiert. Wenn eigene Defaultwerte benötigt werden, muss
 * das über entsprechende Methoden der zu übergebenden {@code SelectDialogPanel}
 * Implementierung abgewickelt werden.
 */
public final class SelectDialog extends JDialog implements EditorListener {

    private static final long serialVersionUID = 1L;

    /**
     * Read once when the class loads, so a change to this setting needs a restart before the
     * column and view names below switch.
     */
    private static final boolean LEGACY_MODE = XCNFSettings.getInstance().isSaveSelLegacyMode();
    private static final String PREFERENCES_ID_COLUMN_NAME = LEGACY_MODE ? "BDO_NR" : "ID";
    /**
     * In legacy mode the creator column carries a table qualifier, which is needed in the SQL
     * condition built in storeCriteria but is stripped again when looking up the column by name.
     */
    private static final String PREFERENCES_CREATOR_COLUMN_NAME = LEGACY_MODE ? "B.ERZ_BENUTZER_NR" : "CREATOR";

    /**
     * Values passed to select; only NORMAL_SELECT clears the model first, the other three combine
     * with the rows already loaded.
     */
    static final int NORMAL_SELECT = 1;
    static final int UNION_SELECT = 2;
    static final int INTERSECT_SELECT = 3;
    static final int DIFF_SELECT = 4;

    /**
     * NONE while no preferences dialog is open; LOAD and STORE also decide when the preferences
     * dialog's OK button is enabled.
     */
    private enum CriteriaMode {NONE, LOAD, STORE}

    /* Schaltflächen */
    private final JButton allOffButton = new XJButton().small();
    private final JButton layoutButton = new XJButton().small();
    private final JButton addButton = new XJButton().small();
    private final JButton intersectButton = new XJButton().small();
    private final JButton diffButton = new XJButton().small();
    private final JButton loadButton = new CtrlButton().small();
    private final JButton storeButton = new CtrlButton().small();
    private final JButton okButton = new CtrlButton().small();
    private final JButton cancelButton = new XJButton().small();

    /* Panels */
    private final JPanel buttonPanel = new JPanel(new BorderLayout());
    private final JPanel ocPanel = new JPanel(); // rechts
    private final JPanel mPanel = new JPanel(); // mitte
    private final JPanel sPanel = new JPanel(); // links

    private final JPanel mainPanel = new JPanel(new BorderLayout());

    /**
     * Used as the key when saving the layout and as the initial context value for newly created
     * preference rows.
     */
    private final String myViewName;

    private final SimpleSelectDialogPanel mySelectPanel;

    private CriteriaMode criteriaMode = CriteriaMode.NONE;
    /**
     * False until the first cancel; set to true on cancel and back to false after a normal OK
     * search.
     */
    private boolean hasBeenCancelled;

    /**
     * Built on the first load or store and reused afterwards, so its selection listener and OK
     * button state persist between uses.
     */
    private final Supplier<ViewPanel> searchPreferencesViewPanelSupplier =
            Suppliers.memoize(this::makeSearchPreferencesViewPanel);

    /**
     * Id of the preference last loaded or stored, used to preselect that row; null until the user
     * has loaded or stored one.
     */
    private Long preferencesId;

    /**
     * Konstruktor
     *
     * @param parent    überliegende Komponente
     * @param viewName  Name der Standardsicht für das Layout
     * @param panel     {@code SelectDialogPanel} Implementierung
     */
    public SelectDialog(Window parent, String viewName, SimpleSelectDialogPanel panel) {
        // DOCUMENT_MODAL blocks input to the other windows of the parent's document while the
        // dialog is visible.
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.myViewName = viewName;
        this.mySelectPanel = panel;
        // The content must be assembled before pack so that pack can size the window to it.
        init();
        pack();
    }

    /**
     * Nach Ende des Editierens den Fokus auf {@code OK} setzen und bei Enter auslösen.
     */
    @Override
    public void editingStopped(boolean pressedEnter) {
        // Edits in an open load or store dialog, such as a new name, are not this dialog's.
        if (criteriaMode != CriteriaMode.NONE) {
            return;
        }
        okButton.requestFocus(); // nicht am InputFeld hängen lassen
        // Enter in the last edited field runs the normal search as if OK were clicked.
        if (pressedEnter) {
            okButton.doClick();
        }
    }

    @Override
    public void setVisible(boolean visi) {
        if (visi) {
            okButton.requestFocus();
            // While visible, this dialog receives editingStopped calls; hiding it pops the
            // listener again, so calls to show and hide should stay paired.
            EditorControl.pushListener(this);
            Cursors.setDefaultCursor();
        } else {
            EditorControl.popListener();
        }
        super.setVisible(visi);
    }

    /**
     * Dialog per Cancel Button beendet.
     *
     * @return Cancel {@code true} oder nicht {@code false}
     */
    public boolean isCancelled() {
        return hasBeenCancelled;
    }

    private void init() {
        // Closing the window through its frame is treated exactly like the cancel button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelButtonActionPerformed();
            }
        });

        // Set button texts
        allOffButton.setText(Labels.allOffLabel());
        allOffButton.addActionListener(e -> allOffButtonActionPerformed());

        loadButton.setText("Laden");
        loadButton.addActionListener(e -> loadCriteria());

        storeButton.setText("Speichern");
        storeButton.addActionListener(e -> storeCriteria());

        layoutButton.setText(Labels.saveLayoutLabel());
        layoutButton.addActionListener(e -> layoutButtonActionPerformed());

        addButton.setText("Hinzufügen");
        addButton.addActionListener(e -> select(UNION_SELECT));

        intersectButton.setText("Verschneiden");
        intersectButton.addActionListener(e -> select(INTERSECT_SELECT));

        diffButton.setText("Abziehen");
        diffButton.addActionListener(e -> select(DIFF_SELECT));

        cancelButton.setText(Labels.cancelLabel());
        cancelButton.addActionListener(e -> cancelButtonActionPerformed());

        // The padding spaces make the OK button wider than its label alone.
        okButton.setText("    " + Labels.okLabel() + "    ");
        okButton.addActionListener(e -> {
            // hasBeenCancelled is cleared only if select returns normally; an
            // IllegalStateException from select skips this line.
            select(NORMAL_SELECT);
            hasBeenCancelled = false;
        });

        // Add buttons to the panels
        sPanel.add(allOffButton);
        sPanel.add(layoutButton);

        // Load and store buttons exist only when saving selections is enabled; otherwise their
        // handlers cannot be reached.
        if (XCNFSettings.getInstance().isSaveSel()) {
            mPanel.add(loadButton);
            mPanel.add(storeButton);
        }

        ocPanel.add(cancelButton);
        ocPanel.add(addButton);
        ocPanel.add(intersectButton);
        ocPanel.add(diffButton);
        ocPanel.add(okButton);

        // Assemble main panel
        buttonPanel.add(sPanel, BorderLayout.WEST);
        buttonPanel.add(mPanel, BorderLayout.CENTER);
        buttonPanel.add(ocPanel, BorderLayout.EAST);

        mainPanel.add(mySelectPanel, BorderLayout.CENTER); // SelectionPanel
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);    // ButtonPanel

        getContentPane().add(mainPanel);

        // The title combines the select label with the view's title, for example "<select label> -
        // <view title>".
        ViewPanel viewPanel = mySelectPanel.getViewPanel();
        String viewTitle = ViewDescs.getViewTitle(viewPanel.getViewContext(), viewPanel.getViewDesc());
        setTitle(Labels.selectDialogLabel() + " - " + viewTitle);
        // Records the panel's values at construction; cancel later calls restore and reload on the
        // panel.
        mySelectPanel.saveLastValues();
    }

    /**
     * Deaktiviert alle Spalten, Selektoren und Link-Selektoren des ViewModels
     * und lädt das {@link SelectDialogPanel} neu.
     */
    private void allOff() {
        ViewModel viewModel = mySelectPanel.getViewPanel().getViewModel();
        Arrays.stream(viewModel.getAllColumnDescs()).forEach(columnDesc -> columnDesc.setEnabled(false));
        Arrays.stream(viewModel.getAllSelectorDescs()).forEach(columnDesc -> columnDesc.setEnabled(false));
        List<SelectorDesc> selectorDescs = viewModel.getLinkSelectorDescs();
        // A view model may have no link selectors, in which case this list is null and is skipped.
        if (selectorDescs != null) {
            selectorDescs.stream().forEach(selectorDesc -> selectorDesc.setEnabled(false));
        }
        // Reload makes the panel show the now-disabled columns and selectors.
        mySelectPanel.reload();
    }

    /**
     * Speichert das übergebene Layout als Standardlayout für die übergebene View.
     *
     * @param selPanel  Auswahlpanel für die Suche
     * @param viewName  View-ID
     */
    public static void saveLayout(SelectDialogPanel selPanel, String viewName) {
        // Static so it can be called for any SelectDialogPanel; it only needs the panel's
        // component size and view context.
        ViewContext ctx = selPanel.getViewPanel().getViewContext();
        try {
            // Aktuelle Größe als bevorzugte Größe übernehmen und speichern
            Dimension dim = selPanel.getComponent().getSize();
            // Setting the current size as the preferred size lets a later pack in this session
            // keep the size the user chose.
            selPanel.getComponent().setPreferredSize(dim);
            // For a 640 by 480 panel the stored value is "<w>640</w><h>480</h>".
            String value = "<w>" + dim.width + "</w><h>" + dim.height + "</h>";
            String layoutProfile = ViewContexts.getLayoutProfileFor(ctx);
            // An upsert keyed on profile, view name, CONTEXT '0' and NAME 'select'. The parameters
            // are passed twice because the update and insert branches have their own placeholders:
            // profile, view and value, then profile, view and value again.
            final String sql = "merge into XCNF_PARAMETER using dual on (PROFILE_NR=? and VIEW_NAME=? and CONTEXT='0' and NAME='select')\n" +
                    "    when matched then update set VALUE=?\n" +
                    "    when not matched then insert (PROFILE_NR,VIEW_NAME,CONTEXT,NAME,VALUE)values(?,?,'0','select',?)";
            SqlExecutor.executeCmdInTransaction(ctx, sql, layoutProfile, viewName, value, layoutProfile, viewName, value);
        } catch (SQLException exc) {
            // A database error is reported through Global.err and not thrown, so the dialog stays
            // open.
            Global.err(ctx, "can't save layout", exc);
        }
    }

    /**
     * Auf Clicked View all Off mit {@link #allOff()}.
     */
    private void allOffButtonActionPerformed() {
        // If the current edit cannot be ended, the click does nothing.
        if (!EditorControl.stopEditing()) {
            return;
        }
        allOff();
    }

    /**
     * Auf Clicked {@link #saveLayout(SelectDialogPanel, String)}.
     */
    private void layoutButtonActionPerformed() {
        if (!EditorControl.stopEditing()) {
            return;
        }
        saveLayout(mySelectPanel, myViewName);
    }

    /**
     * Nutzer hat Cancel gedrückt.
     */
    private void cancelButtonActionPerformed() {
        // The finally block hides and reverts the panel even if ending the edit throws; the
        // cancelled flag is set last.
        try {
            EditorControl.cancelEditing();
        } finally {
            // Dialog schließen
            setVisible(false);
            // Panel wiederherstellen.
            mySelectPanel.restore();
            // Änderungen rückgängig machen.
            mySelectPanel.reload();
            hasBeenCancelled = true;
        }
    }

    /**
     * Lädt Kriterien per View.
     */
    private void loadCriteria() {
        // Stays null until the dialog is created, so the finally block disposes only a dialog that
        // exists.
        ViewDialog dialog = null;
        // Load Criteria
        criteriaMode = CriteriaMode.LOAD;
        // Get the view panel for preferences
        ViewPanel searchPreferencesViewPanel = searchPreferencesViewPanelSupplier.get();
        ViewModel viewModel = searchPreferencesViewPanel.getViewModel();
        try {
            // Index of the id column, used both to preselect the last id and to read the chosen
            // row.
            int column = viewModel.findColumn(PREFERENCES_ID_COLUMN_NAME);
            // The cast holds because makeSearchPreferencesViewPanel installs an OkAbbCmdPanel.
            OkAbbCmdPanel cmd = (OkAbbCmdPanel) searchPreferencesViewPanel.getCmdPanel();
            ViewDialogGenerator vdg = ViewDialogGenerator.generator(searchPreferencesViewPanel.getViewContext());
            vdg.viewPanel(searchPreferencesViewPanel);
            // Refreshing without a condition lists every preference of this view, including other
            // users' entries; storeCriteria narrows to the current user.
            searchPreferencesViewPanel.getViewModel().refresh();
            dialog = vdg.makeViewDialog(ViewPanels.getOwnerOf(searchPreferencesViewPanel));
            dialog.setTitle("Sucheinstellungen laden");
            Utilities.centerDialogToReference(dialog, this);
            setSelection(searchPreferencesViewPanel, column, preferencesId);
            // The reads of cancel state and selection below rely on this call returning only after
            // the preferences dialog has been closed.
            dialog.setVisible(true);
            // Also clears the cancelled state, so the reused panel starts the next load or store
            // uncancelled.
            if (cmd.getAndResetCancelledState()) {
                return;
            }
            int selectedRow = ViewPanels.selectedModelRowOf(searchPreferencesViewPanel);
            // selectedModelRowOf returns -1 when no row is selected.
            boolean okButtonPressedAndNoRowSelected = selectedRow == -1;
            if (okButtonPressedAndNoRowSelected) {
                return;
            }
            // The wait cursor is reset in the finally block even if setContext throws.
            Cursors.setWaitCursor(mySelectPanel);
            try {
                // The id column is read as a Long; it becomes the panel's context with onLoad
                // true.
                preferencesId = (Long) viewModel.getValueAt(selectedRow, column);
                mySelectPanel.setContext(preferencesId, true);
            } finally {
                Cursors.setDefaultCursor(mySelectPanel);
            }
        } catch (IOException exc) {
            Global.err(viewModel.getViewContext(), "can't load criteria", exc);
        } finally {
            if (dialog != null) {
                dialog.dispose();
            }
            // Resetting here means editingStopped reaches this dialog again, whichever way the
            // method ends.
            criteriaMode = CriteriaMode.NONE;
        }
    }

    /**
     * Clears the table selection and then selects the first model row whose value in column equals
     * the given id. For example, an id of 42 found in model row 3 selects that row. If the id is
     * null or not found, nothing stays selected; if the panel has no table, nothing changes.
     */
    private static void setSelection(ViewPanel panel, int column, Object bdoNrToSelect) {
        Optional<JTable> optionalJTable = panel.getOptionalJTable();
        if (optionalJTable.isEmpty()) {
            return;
        }
        JTable table = optionalJTable.get();
        table.clearSelection();
        if (bdoNrToSelect == null) {
            return;
        }
        ViewModel model = panel.getViewModel();
        int rows = model.getRowCount();
        for (int row = 0; row < rows; row++) {
            Object bdoNr = model.getValueAt(row, column);
            if (bdoNr.equals(bdoNrToSelect)) {
                JTables.selectModelRowOf(table, row, true);
                return;
            }
        }
    }

    /**
     * Speichert Kritierien per View.
     */
    private void storeCriteria() {
        ViewDialog dialog = null;
        // Store Criteria
        criteriaMode = CriteriaMode.STORE;
        // Get the view for the preferences panel
        ViewPanel searchPreferencesViewPanel = searchPreferencesViewPanelSupplier.get();
        ViewModel model = searchPreferencesViewPanel.getViewModel();
        try {
            // Same column lookup as in loadCriteria, done through ViewModels.
            int column = ViewModels.findColumn(model, PREFERENCES_ID_COLUMN_NAME);
            OkAbbCmdPanel cmd = (OkAbbCmdPanel) searchPreferencesViewPanel.getCmdPanel();
            ViewDialogGenerator vdg = ViewDialogGenerator.generator(model.getViewContext());
            vdg.viewPanel(searchPreferencesViewPanel);
            // Eigene Sucheinstellungen
            searchPreferencesViewPanel.getViewModel()
                    .refresh(Condition.of(PREFERENCES_CREATOR_COLUMN_NAME + "=" + ViewContexts.getUserIdFor(model.getViewContext())));
            // The refresh above lists only rows whose creator column equals the current user's id,
            // for example CREATOR=7 for user 7, so only the user's own entries can be overwritten.
            dialog = vdg.makeViewDialog(ViewPanels.getOwnerOf(searchPreferencesViewPanel));
            dialog.setTitle("Sucheinstellungen speichern");
            Utilities.centerDialogToReference(dialog, this);
            setSelection(searchPreferencesViewPanel, column, preferencesId);
            dialog.setVisible(true);
            if (cmd.getAndResetCancelledState()) {
                return;
            }
            int row = ViewPanels.selectedModelRowOf(searchPreferencesViewPanel);
            // OK with no row selected stores nothing.
            if (row == -1) {
                return;
            }
            // Speichern
            preferencesId = (Long) model.getValueAt(row, column);
            // The preferences table is saved before the panel is given the chosen id as its store
            // context and saves its criteria.
            model.save(false);
            mySelectPanel.setContext(preferencesId, false);
            mySelectPanel.save();
        } catch (IOException exc) {
            Global.err(model.getViewContext(), "can't store criteria", exc);
        } finally {
            if (dialog != null) {
                dialog.dispose();
            }
            criteriaMode = CriteriaMode.NONE;
        }
    }

    /**
     * Erzeugt die  {@code ViewPanel}-Implementierung für die Suche
     * der Sucheinstellungen.
     *
     * @return Liefert {@code ViewPanel}-Implementierung zurück
     */
    ViewPanel makeSearchPreferencesViewPanel() {
        ViewPanel viewPanel = mySelectPanel.getViewPanel();
        // Legacy mode reads a different preferences view and filters by a different context
        // column.
        String searchPreferencesViewName = LEGACY_MODE ? "GEW_SEL_BDO" : "XCNF_SEARCH_PREFERENCES";
        String searchPreferencesContextColumn = LEGACY_MODE ? "VIEW_NAME" : "CONTEXT";
        ViewPanelGenerator<?> vpg = ViewPanelGenerator.generator(viewPanel.getViewContext());
        vpg.viewName(searchPreferencesViewName);
        // Only preferences whose context column equals the current view's name are shown.
        vpg.andWhere(PreparedTerm.equalTo(searchPreferencesContextColumn, viewPanel.getViewName()));

        // No data is loaded when the panel is built; loadCriteria and storeCriteria refresh it
        // before showing it.
        vpg.noData();
        vpg.columnModifier((viewName, columnDescs) -> {
            // Sichtname als Initialisierungsparameter der Kontextspalte setzen
            int index = ColumnDescs.findColumnIndexByName(columnDescs, searchPreferencesContextColumn);
            // New preference rows start with this dialog's view name in the context column.
            columnDescs[index].setInitParams(myViewName);
            // and the user as creator, by whom storeCriteria lists them
            String creatorColumn = PREFERENCES_CREATOR_COLUMN_NAME.substring(PREFERENCES_CREATOR_COLUMN_NAME.indexOf('.') + 1);
            // The creator column name is taken after the first dot: "B.ERZ_BENUTZER_NR" gives
            // "ERZ_BENUTZER_NR", and "CREATOR" has no dot (indexOf is -1), so substring(0) keeps
            // it whole. New rows start with the current user's id there.
            columnDescs[ColumnDescs.findColumnIndexByName(columnDescs, creatorColumn)]
                    .setInitParams(String.valueOf(ViewContexts.getUserIdFor(viewPanel.getViewContext())));
        });
        vpg.cmdPanel(OkAbbCmdPanel.class);
        ViewPanel searchPreferencesViewPanel = vpg.generateViewPanel();
        // The panel is initialised and then started before its command panel and table are used
        // below.
        searchPreferencesViewPanel.init();
        searchPreferencesViewPanel.start();
        JButton searchPreferencesOkButton = ((OkAbbCmdPanel) searchPreferencesViewPanel.getCmdPanel()).getOkButton();
        // OK stays disabled until the selection listener enables it.
        searchPreferencesOkButton.setEnabled(false);
        searchPreferencesViewPanel.getOptionalJTable().ifPresent(table -> {
            table.getSelectionModel().addListSelectionListener(e -> {
                if (e.getValueIsAdjusting()) {
                    // Nur fertige Änderungen auswerten!
                    return;
                }
                boolean selected = table.getSelectedRowCount() > 0;
                // On load, a row must be selected and checkForModification must return false. On
                // store, a selected row is enough. NONE throws because selection changes are
                // expected only while a load or store is running, and both set the mode before
                // first fetching this panel.
                boolean enable = switch (criteriaMode) {
                    case NONE -> throw new IllegalStateException();
                    case LOAD -> selected && !searchPreferencesViewPanel.checkForModification();
                    case STORE -> selected;
                };
                searchPreferencesOkButton.setEnabled(enable);
            });
            // Single selection ensures exactly one id is read back.
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        });
        return searchPreferencesViewPanel;
    }

    /**
     * Führt die Suche aus.
     */
    private void select(int selectType) {
        // If the current edit cannot be ended, no search runs and the dialog stays open.
        if (!EditorControl.stopEditing()) {
            return;
        }
        // The cancel button is disabled while the search runs and enabled again afterwards.
        cancelButton.setEnabled(false);
        // The view's selection is saved here and restored after the rows change.
        mySelectPanel.myViewPanel.saveSelection();
        // The panel's case-sensitivity flag is copied to the model before any query runs.
        mySelectPanel.myViewPanel.getViewModel().setCaseSensitive(mySelectPanel.isCaseSensitive());
        if (selectType == NORMAL_SELECT) {
            // Only a plain search discards the current rows; union, intersect and diff work on the
            // existing ones.
            mySelectPanel.myViewPanel.getViewModel().clear();
        }
        try {
            switch (selectType) {
                case NORMAL_SELECT:
                    // A plain search refreshes the model and then loads the rows in a separate
                    // loadFromDbi step further down.
                    mySelectPanel.myViewPanel.getViewModel().refreshDbi(true, null, false);
                    break;
                case UNION_SELECT:
                    mySelectPanel.addSelect();
                    break;
                case INTERSECT_SELECT:
                    mySelectPanel.intersectSelect();
                    break;
                case DIFF_SELECT:
                    mySelectPanel.diffSelect();
                    break;
                default:
                    // An unknown type runs no query, but the dialog is still hidden and cancel
                    // re-enabled.
                    break;
            }
            if (selectType == NORMAL_SELECT) {
                mySelectPanel.myViewPanel.getViewModel().loadFromDbi();
            }
            mySelectPanel.myViewPanel.restoreSelection();
            // If the view has a parent frame, it is made visible after the search.
            if (mySelectPanel.myViewPanel.getParentFrame() != null) {
                mySelectPanel.myViewPanel.getParentFrame().setVisible(true);
            }
        } catch (SQLException exc) {
            // A database error is rethrown unchecked; the finally block still hides the dialog and
            // re-enables cancel first.
            throw new IllegalStateException(exc);
        } finally {
            setVisible(false);
            cancelButton.setEnabled(true);
        }
    }
}
