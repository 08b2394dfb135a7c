package xcnf.core.view.panel;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.UserErrorException;
import xcnf.core.app.XCNFSettings;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.keylist.ExpertLevel;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.ViewProperties.ViewPropertyKey;
import xcnf.core.view.Viewlet;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.creator.DefaultCreator;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.export.CrossTable;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.importer.CmpView;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.panel.ActionHandler.Access;
import xcnf.core.view.panel.StdFunc.ActionType;
import xcnf.core.view.panel.cmd.AbstractOkCancelCmdPanel;
import xcnf.core.view.panel.menu.ConfigurableContextMenuBuilder;
import xcnf.core.view.table.ViewTable;
import xcnf.core.view.validator.Validator;

/**
 * Default panel.
 */
public class SimpleViewPanel extends JPanel implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
    private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);
    protected ActionHandler actionHandler;
    private JLabel contextMenuTitel;

    
    public static final class ProfileSelectionCmdPanel extends AbstractOkCancelCmdPanel {
        private static final long serialVersionUID = 1L;

        @ConfigurableConstructor
        public ProfileSelectionCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel parent) {
            super(parent);
        }
        
        public Optional<Integer> getResult() {
            if (isCancelled()) {
                return Optional.empty();
            } else if (ViewPanels.isSelectionEmpty(getViewPanel())) {
                return Optional.of(0);
            } else {
                return Optional.of(ViewModels.getValueAt(getViewPanel().getViewModel(), ViewPanels.selectedModelRowOf(getViewPanel()), "PROFILE_NR", Integer.class));
            }
        }

        @Override
        protected boolean onCancel() {
            return true;
        }

        @Override
        protected boolean onOk() {
            return true;
        }
        
    }
    
    /**
     * Tabelle links/ oben
     */
    private ViewTable cnfDataTable;
    /**
     * Beschreibung des Views.
     */
    private ViewDesc myViewDesc;
    /**
     * Aktionen, die als Menü-Button oder im Kontext-Menü angeboten werden.
     */
    private final Map<ActionType, Action> menuActions = new EnumMap<>(ActionType.class);

    private Creator creator;
    
    private final class ConfigTableAction extends AbstractAction {
        public ConfigTableAction() {
            super(Labels.configTableLabel());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doConfigTable();
        }

        private static final long serialVersionUID = 1L;
    }

    private final class ConfigFilterAction extends AbstractAction {
        public ConfigFilterAction() {
            super(Labels.configFilterLabel());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doConfigFilter();
        }

        private static final long serialVersionUID = 1L;
    }

    private final class ConfigMaskAction extends AbstractAction {
        public ConfigMaskAction() {
            super(Labels.configMaskLabel());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doConfigMask();
        }

        private static final long serialVersionUID = 1L;
    }

    private final class ConfigSelectAction extends AbstractAction {
        public ConfigSelectAction() {
            super(Labels.configSelectLabel());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doConfigSelect();
        }

        private static final long serialVersionUID = 1L;
    }

    private final class SortAction extends AbstractAction {
        public SortAction() {
            super(Labels.orderByLabel());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            final boolean diff = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
            doOrderBy(diff);
        }

        private static final long serialVersionUID = 1L;
    }

    private final class SelectAction extends AbstractAction {
        public SelectAction() {
            super(getSelectActionName());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doSelect();
        }

        private static final long serialVersionUID = 1L;
    }

    private final class ExportAction extends AbstractAction {
        public ExportAction() {
            super(Labels.exportLabel());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            if (checkForSave(true) == Viewlet.SaveType.CANCEL) {
                return;
            }
            saveSelection();
            doExport();
            restoreSelection();
        }

        private static final long serialVersionUID = 1L;
    }

    private final class XlsxAction extends AbstractAction {
		private final String sheetName;

		public XlsxAction(final String sheetName) {
            super("Excel-Export (*.xlsx)");
            this.sheetName = sheetName;
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            try {
                final boolean diff = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
                doExcel(diff, sheetName);
            } catch (IOException | UserErrorException | SQLException exx) {
                Global.err(getViewContext(), "Der Excel-Export ist fehlgeschlagen", exx);
            }
        }

        private static final long serialVersionUID = 1L;
    }

    private final class UpAction extends AbstractAction {
        public UpAction() {
            super(Labels.upLabel(), XCNFSettings.getInstance().getUpIcon());
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            doUp(event);
        }

        private static final long serialVersionUID = 1L;
    }

    
    private void doName() {
        JTextField nameLabel = new JTextField(myViewDesc.getViewName());
        nameLabel.setEditable(false);
        nameLabel.setBorder(null);
        nameLabel.setForeground(UIManager.getColor("Label.foreground"));
        nameLabel.setFont(UIManager.getFont("Label.font"));
        JOptionPane.showMessageDialog(getComponent(), nameLabel, "View-Name", JOptionPane.INFORMATION_MESSAGE);
    }

    private void doCompare() {
        if (Global.cbList == null || Global.cbList.isEmpty()) {
            return;
        }
        final CopyBuffer cb = Global.cbList.get(0).copyWithTag(myViewDesc.getCopyDesc());
        final ViewModel cmpModel = (ViewModel) cb.getModel();
        final int[] selectedRows = ViewPanels.selectedModelRowsOf(this);
        ViewModel viewModel = getViewModel().copyWithDefaultTypes(selectedRows);
        CmpView imView = new CmpView(getViewContext(), cmpModel, viewModel);
        imView.setForDialog();
        ViewPanel panel = imView.compare();
        ViewDialog dialog = ViewDialogGenerator.generator(panel.getViewContext()).viewPanel(panel).makeViewDialog(ViewPanels.getOwnerOf(SimpleViewPanel.this));
        panel.start();
        dialog.setVisible(true);
        saveSelection();
        doRefresh(true);
        restoreSelection();
    }

    /**
     * Optimiert die Spaltenbreiten der Tabelle.
     *
     * @param header <b>true</b>, wenn die Breite der Spaltenüberschriften
     * berücksichtigt werden soll.
     */
    private void doColumns(final boolean header) {
        cnfDataTable.optSize(header);
    }

    /**
     * Prüft, ob die ausgewählten Zeilen lückenlos aufeinander folgen.
     */
    private static boolean enableUpDown(int[] selectedRows) {
        for (int ii = 1; ii < selectedRows.length; ii++) {
            if (selectedRows[ii - 1] + 1 != selectedRows[ii]) {
                return false;
            }
        }
        return true;
    }

    protected void makeActions(ViewDesc viewDesc) {
        actionHandler = new ActionHandler(this);
        actionHandler.setSaved(true);
        if (getVerticalTabbedPane() != null) {
            getVerticalTabbedPane().setMasterSaved(true);
        }
        menuActions.clear();
        if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_FILTER)) {
            menuActions.put(ActionType.CONFIG_FILTER, new ConfigFilterAction());
        }
        if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_MASK)) {
            menuActions.put(ActionType.CONFIG_MASK, new ConfigMaskAction());
        }
        if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_SELECT)) {
            menuActions.put(ActionType.CONFIG_SELECT, new ConfigSelectAction());
        }
        if (StdFunc.hasAction(viewDesc, ActionType.SORT)) {
            menuActions.put(ActionType.SORT, new SortAction());
        }
        if (StdFunc.hasAction(viewDesc, ActionType.SELECT)) {
            menuActions.put(ActionType.SELECT, new SelectAction());
        }
        for (final Action action: menuActions.values()) {
            actionHandler.add(action, 16);
        }
        menuActions.put(ActionType.CLOSE, new CloseAction());
        if (StdFunc.hasAction(viewDesc, ActionType.EXPORT) && viewDesc.hasExportRight()) {
            Action action = new ExportAction();
            menuActions.put(ActionType.EXPORT, action);
            actionHandler.add(action, 80, Access.EXPORTABLE);
            action = new XlsxAction(Objects.requireNonNullElseGet(getViewDesc().getShortTitle(), this::getTitle));
            menuActions.put(ActionType.XLSX_EXPORT, action);
            actionHandler.add(action, 80, Access.EXPORTABLE);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_TABLE)) {
            menuActions.put(ActionType.CONFIG_TABLE, new ConfigTableAction());
        }
        if (viewDesc.getImportAction() != null && viewDesc.hasImportRight() && viewDesc.isEditable()) {
            Action action = new ImportAction();
            menuActions.put(ActionType.IMPORT, action);
            actionHandler.add(action, Access.IMPORTABLE, Access.INSERTABLE);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.UP)) {
            Action action = new UpAction();
            menuActions.put(ActionType.UP, action);
            actionHandler.add(action, 64, (model, selectedRows) -> enableUpDown(selectedRows), Access.SORTABLE);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.DOWN)) {
            Action action = new DownAction();
            menuActions.put(ActionType.DOWN, action);
            actionHandler.add(action, 64, (model, selectedRows) -> enableUpDown(selectedRows), Access.SORTABLE);
        }
        for (final ExpertLevel.Level level: ExpertLevel.Level.values()) {
            if (StdFunc.hasAction(viewDesc, level.getActionType())) {
                menuActions.put(level.getActionType(), new ExpertAction(level));
            }
        }
        if (StdFunc.hasAction(viewDesc, ActionType.COPY)) {
            Action action = new CopyAction();
            menuActions.put(ActionType.COPY, action);
            actionHandler.add(action, 64);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.PASTE)) {
            Action action = new PasteAction();
            menuActions.put(ActionType.PASTE, action);
            actionHandler.add(action, Access.INSERTABLE);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.EXPAND_REDUCE)) {
            Action action = new ExpandReduceAction();
            menuActions.put(ActionType.EXPAND_REDUCE, action);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.INSERT)) {
            if (myViewDesc.getCreator() != null && creator == null) {
                creator = DefaultCreator.makeCreator(getViewContext(), myViewDesc.getCreator());
            }
            Action action = new InsertAction();
            menuActions.put(ActionType.INSERT, action);
            actionHandler.add(action, viewDesc.hasProperty(ViewPropertyKey.FORCE_SAVE_ON_ROW_CHANGE) ? 16 : 0, Access.INSERTABLE);
        } 
        if (StdFunc.hasAction(viewDesc, ActionType.INSERT_COPY)) {
            Action action = new InsertCopyAction();
            menuActions.put(ActionType.INSERT_COPY, action);
            actionHandler.add(action, 20, Access.INSERTABLE);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.DELETE)) {
            Action action = new DeleteAction();
            menuActions.put(ActionType.DELETE, action);
        }
        if (isMultipleEditSupported()) {
            Action action = new MultipleEditAction();
            action.setEnabled(false);
            menuActions.put(ActionType.MULTIPLE_EDIT, action);
            actionHandler.add(action, 2048, Access.ROW_ACCESS);
        }
        if (hasHistory()) {
            AbstractAction action = new HistoryAction();
            actionHandler.add(action, 80);
            menuActions.put(ActionType.HISTORY, action);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.CROSS_TABLE)) {
            Action action = CrossTable.getAction("Kreuztabelle", getViewModel());
            menuActions.put(ActionType.CROSS_TABLE, action);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.SAVE)) {
            Action action = new SaveAction();
            menuActions.put(ActionType.SAVE, action);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.COLUMNS_OPTIMAL)) {
            Action action = new AbstractAction(Labels.columnsLabel()) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    doColumns((event.getModifiers() & ActionEvent.CTRL_MASK) == 0);
                }

                private static final long serialVersionUID = 1L;
            };
            actionHandler.add(action, 512);
            menuActions.put(ActionType.COLUMNS_OPTIMAL, action);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.SAVE_LAYOUT)) {
            Action action = new SaveLayoutAction();
            menuActions.put(ActionType.SAVE_LAYOUT, action);
            actionHandler.add(action, 16);
            
            action = new AbstractAction(Labels.loadDefaultLayoutLabel()) {

                @Override
                public void actionPerformed(ActionEvent e) {        
                    ViewDialog dialog = ViewDialogGenerator.generator(getViewContext()).viewName("XLayoutProfile")
                            .viewModifier((cnt, view) -> view.setCmdPanelType(ProfileSelectionCmdPanel.class.getName()))
                            .makeViewDialog(ViewPanels.getOwnerOf(SimpleViewPanel.this), Dialog.ModalityType.APPLICATION_MODAL, true);
                    dialog.getViewPanel().getOptionalJTable().ifPresent(table -> table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION));
                    Utilities.centerDialogToReference(dialog, SimpleViewPanel.this);
                    dialog.setVisible(true);
                    Optional<Integer> selectedProfile = ((ProfileSelectionCmdPanel) dialog.getViewPanel().getCmdPanel()).getResult();
                    if (!selectedProfile.isPresent()) {
                        return;
                    }
                    doLoadLayout(selectedProfile.get().toString());
                }

                private static final long serialVersionUID = 1L;
            };
            menuActions.put(ActionType.LOAD_LAYOUT, action);
            
            action = new AbstractAction(Labels.deleteUserLayoutLabel()) {
                @Override
                public void actionPerformed(ActionEvent ignored) {
                    final int resp = JOptionPane.showConfirmDialog(SimpleViewPanel.this,
                                                                   "Wollen Sie das persönliche Layout wirklich löschen?",
                                                                   Labels.deleteUserLayoutLabel(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (resp != JOptionPane.YES_OPTION) {
                        return;
                    }
                    try {
                        doDeleteLayout();
                        doLoadLayout("0");
                    } catch (Exception exx) {
                        Global.err(getViewContext(), exx);
                    }
                }

                private static final long serialVersionUID = 1L;
            };
            action.putValue(Action.SHORT_DESCRIPTION, Labels.deleteUserLayoutTooltip());
            menuActions.put(ActionType.DELETE_LAYOUT, action);            
        }
        if (StdFunc.hasAction(viewDesc, ActionType.REFRESH)) {
            Action action = new RefreshAction();
            menuActions.put(ActionType.REFRESH, action);
        }
        if (StdFunc.hasAction(viewDesc, ActionType.VALIDATE)) {
            Action action = new ValidateAction();
            menuActions.put(ActionType.VALIDATE, action);
            Validator validator = getViewModel().getValidator();
            if (validator != null && validator.fullValidation()) {
                action = new ValidateFullAction();
                menuActions.put(ActionType.VALIDATE_FULL, action);
            }
        }
        if (StdFunc.hasAction(viewDesc, ActionType.HELP)) {
            try {
                String help = ViewProperties.loadProperty(getViewContext(), viewDesc.getViewName(), ViewPropertyKey.HELP);
                if (help != null) {
                    help = ViewContexts.expandProperty(getViewContext(), help);
                    final URI helpLink = Utilities.mangleURI(help);
                    if (helpLink != null) {
                        Action action = new HelpAction(helpLink);
                        menuActions.put(ActionType.HELP, action);
                    }
                }
            } catch (SQLException exx) {
                logger.error("Failed to load help property for view '" + viewDesc.getViewName() + "'.", exx);
            }
        }

    }

    private boolean isActionKeyPanel(boolean insert) {
        ViewPanel dialogPanel = getTopPanel();
        if (dialogPanel == null) {
            return true;
        }
        while (dialogPanel.getVerticalTabbedPane() != null) {
            ViewPanel currentVertical = dialogPanel.getVerticalTabbedPane().getCurrentViewPanel();
            if (currentVertical == dialogPanel) {
                break;
            } else {
                dialogPanel = currentVertical;
            }
        }
        XTabbedPane horizontal = dialogPanel.getHorizontalTabbedPane();
        while (horizontal != null) {
            ViewPanel embedded = horizontal.getCurrentPanel(this);
            if (embedded == null) {
                horizontal = null;
            } else {
                if (embedded == this) {
                    boolean insertDelete = insert ? getViewModel().canInsert(true) : getViewModel().canDelete(ViewPanels.selectedModelRowOf(embedded));
                    if (insertDelete) {
                        return true;
                    }
                }
                horizontal = embedded.getHorizontalTabbedPane();
            }
        }
        return dialogPanel == this;
    }

    /**
     * Ermittelt das oberste {@link ViewPanel}.
     *
     * @return Top-Frame oder Top-Dialog, der das Panel enthält (nicht unbedingt
     * die direkten Eltern), oder null.
     */
    private ViewPanel getTopPanel() {
        Component parent = getParent();
        while (parent != null) {
            if (parent instanceof ViewFrame) {
                return ((ViewFrame) parent).getViewPanel();
            } else if (parent instanceof ViewDialog) {
                return ((ViewDialog) parent).getViewPanel();
            }
            parent = parent.getParent();
        }
        return null;
    }

    private void refreshContextMenuTitle() {
        if (contextMenuTitel != null) {
            contextMenuTitel.setText("<html><b>" + StringUtils.defaultIfEmpty(getTitle(), getViewName()) + "</b></html>");            
        }
    }
    
    protected JPopupMenu buildContextMenu() {
        final JPopupMenu newContextMenu = new JPopupMenu("Standard-Kommandos");
        contextMenuTitel = new JLabel("", null, SwingConstants.CENTER);
        refreshContextMenuTitle();
        newContextMenu.add(contextMenuTitel);
        newContextMenu.addSeparator();
        final var menuBuilder = ConfigurableContextMenuBuilder.newBuilder(XCNFSettings.getInstance().getContextMenuEntries());
        return menuBuilder.buildContextMenu(newContextMenu, new ViewPanelActionProvider(this));
    }

}
