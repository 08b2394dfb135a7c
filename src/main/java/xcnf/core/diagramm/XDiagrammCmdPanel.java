/*
 * Command panel for a diagram configuration view. init builds a button row whose actions do three
 * things: open a chart window for the single selected configuration row (read-only or editable),
 * open one data view per selected curve row of the "XD_KURVE" detail panel, or export the selected
 * rows into a zip file. The chart and curve-view actions commit pending edits first, while export
 * asks to save and stops on cancel. templateId is set in init and read by noTemplateSelected, so
 * init must run before the action handler evaluates that predicate. The GenericSelectBdo is
 * created lazily, shared by all curve views and dropped in close.
 */
package xcnf.core.diagramm;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.swing.XJButton;
import xcnf.core.util.FileTools;
import xcnf.core.view.Viewlet;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.query.CompositeCondition;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.GenericSelectBdo;
import xcnf.core.view.xde.export.ExportConfig;
import xcnf.core.view.xde.export.ViewDataExport;

public final class XDiagrammCmdPanel extends AbstractCmdPanel {

    private static final long serialVersionUID = 1;

    private static final Logger logger
            = LoggerFactory.getLogger(XDiagrammCmdPanel.class);

    /**
     * Fallback window size, applied only when the generated diagram reports no size of its own.
     */
    private final Dimension dimension = new Dimension(600, 300);
    /**
     * Created on the first curve that has a KURVE_NR and reused for later curves; close sets it
     * back to null.
     */
    private GenericSelectBdo gsb;
    private int templateId; // Index der Spalte, der angibt, ob die selektierten Zeilen Templates sind.

    /**
     * canEdit only decides whether the edit button is placed on the panel; the edit action is
     * registered with the action handler either way.
     */
    @ConfigurableField(
            editor = EditorBoolean.class,
            optional = true,
            label = "Can Edit",
            description = "Is the button 'graf.Datenkorrektur' shown.")
    @EditorBoolean.EdOptsBool(dflt = true)
    private boolean canEdit;

    /**
     * Like canEdit, this only hides the button; the export action is still registered.
     */
    @ConfigurableField(
            editor = EditorBoolean.class,
            optional = true,
            label = "Can Export",
            description = "Is the button 'Export' shown.")
    @EditorBoolean.EdOptsBool(dflt = true)
    private boolean canExport;

    @ConfigurableConstructor
    public XDiagrammCmdPanel(@ConfigurableParameter(
            type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewPanel viewPanel) {
        super(viewPanel);
    }

    @Override
    public void init() {
        final var buttonPanel = new JPanel();
        add(buttonPanel, BorderLayout.CENTER);

        // A negative result, when the column is absent, makes noTemplateSelected return false for
        // every selection.
        templateId = getViewPanel().getViewModel().findColumn("HASTEMPLATE");

        final var actionHandler = getViewPanel().getActionHandler();

        final var anzeigenAction
                = new AbstractAction("Diagramm anzeigen") {
            private static final long serialVersionUID = 1;

            @Override
            public void actionPerformed(final ActionEvent evt) {
                doShowJFreeChart(false);
            }
        };
        // Both chart actions get noTemplateSelected as their condition, while the data view action
        // below is registered without one.
        actionHandler.add(anzeigenAction, 4, this::noTemplateSelected);

        buttonPanel.add(new XJButton(anzeigenAction));

        final var editAction
                = new AbstractAction("graf.Datenkorrektur") {
            private static final long serialVersionUID = 1;

            @Override
            public void actionPerformed(final ActionEvent event) {
                doShowJFreeChart(true);
            }
        };
        actionHandler.add(editAction, 4, this::noTemplateSelected);

        if (canEdit) {
            buttonPanel.add(new XJButton(editAction));
        }

        final var viewZeigenAction
                = new AbstractAction("Datenview anzeigen") {
            private static final long serialVersionUID = 1;

            @Override
            public void actionPerformed(final ActionEvent event) {
                doShowKurvenView();
            }
        };
        final var viewZeigenButton = new XJButton(viewZeigenAction);
        actionHandler.add(viewZeigenAction, 4);
        buttonPanel.add(viewZeigenButton);

        final var exportAction = new AbstractAction("Export") {
            private static final long serialVersionUID = 1;

            @Override
            public void actionPerformed(final ActionEvent event) {
                doExport();
            }
        };
        actionHandler.add(exportAction, 64);
        if (canExport) {
            buttonPanel.add(new XJButton(exportAction));
        }
    }

    @Override
    public void close() {
        gsb = null;
        super.close();
        logger.debug("Closed diagram command panel: {}", this);
    }

    /**
     * True only for exactly one selected row whose HASTEMPLATE value is Boolean false. For
     * example, selection {3} with value false gives true, while null, true, or two selected rows
     * give false.
     */
    private boolean noTemplateSelected(ViewModel viewModel, int[] selectedRows) {
        if ((templateId < 0) || (selectedRows.length != 1)) {
            return false;
        }
        final var template = ViewModels.getValueAt(viewModel, selectedRows[0], templateId, Boolean.class);
        return template != null && !template;
    }

    /**
     * Collects KURVE_NR from every loaded row of the curve detail panel, not only the selected
     * ones, so the chart is built from all loaded curves. A missing column yields an empty list,
     * and null values are added as they are.
     */
    private List<Long> filteredKurven() {
        final var kurvenPanel = getViewPanel().getDetailPanel("XD_KURVE");
        final var kurvenModel = kurvenPanel.getViewModel();
        final int size = kurvenModel.getRowCount();
        final List<Long> kuvrvenNrs = new ArrayList<>(size);
        if (size > 0 && kurvenModel.findColumn("KURVE_NR") > -1) {
            for (int i = 0; i < size; i++) {
                kuvrvenNrs.add(ViewModels.getValueAt(kurvenModel, i, "KURVE_NR", Long.class));
            }
        }
        return kuvrvenNrs;
    }

    /**
     * Builds the chart for the one selected configuration row from its BDO_NR and the loaded curve
     * numbers, then shows it in its own frame; with any other selection count it returns after
     * committing.
     */
    void doShowJFreeChart(final boolean editable) {
        try {
            // Pending edits are committed before the selection and BDO_NR are read, so the chart
            // reflects the stored state.
            getViewPanel().doCommit();
            if (ViewPanels.getSelectedRowCount(getViewPanel()) != 1) {
                return;
            }
            final var diagramConfigurationModel = getViewPanel().getViewModel();
            final var diagrammBdoNr = ViewModels.getValueAt(diagramConfigurationModel,
                    ViewPanels.selectedModelRowOf(getViewPanel()), "BDO_NR", Long.class);
            final var diagramm = DiagrammUtilities
                    .makeDiagramm(getViewContext(), diagrammBdoNr, filteredKurven());

            if (diagramm.getSize() == null) {
                diagramm.setSize(dimension);
            }

            diagramm.loadData(/* init+startUpdate */false);
            diagramm.setEditable(editable);

            final var panel = new JPanel(new BorderLayout(1, 1));
            JComponent grafikContent = diagramm.getContent();
            // Without chart content the window still opens, showing a text area with a no-data
            // message instead.
            if (grafikContent == null) {
                grafikContent = new JTextArea("Es sind keine Daten vorhanden.");
            }
            panel.add(grafikContent);

            final var frame = new JFrame();
            frame.setIconImage(Global.getMainFrame().getIconImage());
            frame.setTitle(diagramm.getWindowsTitle());
            // DISPOSE_ON_CLOSE makes closing the window dispose it, which fires windowClosed and
            // so destroys the diagram exactly when its frame goes away.
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent event) {
                    diagramm.destroy();
                }
            });
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(panel);
            frame.pack();
            frame.setVisible(true);
        } catch (final IOException exc) {
            Global.err(getViewContext(), "Fehler bei der Diagrammerzeugung.", exc);
        }
    }

    /**
     * Erzeugt für alle ausgewählten Diagrammkurven entsprechende Views und ein
     * entsprechendes Frame.
     */
    private void doShowKurvenView() {
        try {
            getViewPanel().doCommit();

            final var xtp = getViewPanel().getHorizontalTabbedPane();
            final var kurvePanel = xtp.getDetailPanel("XD_KURVE");
            final var kurvenModel = kurvePanel.getViewModel();
            // An empty curve model is loaded from the master rows before the selection is read.
            if (kurvenModel.getRowCount() == 0) {
                kurvenModel.setMasterRows();
                kurvenModel.refresh();
            }

            // One frame per selected curve row; an IOException in one curve stops the curves after
            // it.
            final var kurven = ViewPanels.selectedModelRowsOf(kurvePanel);
            for (final var element : kurven) {
                showKurve(kurvenModel, element);
            }
        } catch (final IOException | ViewGeneratorException e) {
            logger.error("Fehler bei der Diagrammanzeige.", e);
        }
    }

    /**
     * Erzeugt für eine Kurve des Diagramms entsprechende View und zeigt diese
     * in einem eigenen Frame an.
     *
     * @throws IOException wenn ein Fehler auftritt.
     */
    private void showKurve(
            final ViewModel kurvenModel,
            final int kurvenIndex) throws IOException {
        // A missing or null ISTEMPLATE value counts as false.
        final var isTemplate = ViewModels.getOptionalValueAt(kurvenModel, kurvenIndex, "ISTEMPLATE", Boolean.class).orElse(Boolean.FALSE);

        final var viewName = ViewModels.getValueAt(kurvenModel, kurvenIndex, "VIEW_NAME", String.class);
        final var selectBdoNr = ViewModels.getValueAt(kurvenModel, kurvenIndex, "SELECT_BDO_NR", Long.class);
        final var kurveNr = ViewModels.getValueAt(kurvenModel, kurvenIndex, "KURVE_NR", Long.class);
        final var whereTerm = ViewModels.getValueAt(kurvenModel, kurvenIndex, "WHERE_TERM", String.class);

        ViewPanel panelDatenView;
        final var vpg = ViewPanelGenerator.generator(getViewContext());
        vpg.viewName(viewName);
        Condition selectTerm;
        // A select term is built only for curves with a KURVE_NR; otherwise it stays null.
        if (kurveNr == null) {
            selectTerm = null;
        } else {
            if (gsb == null) {
                gsb = new GenericSelectBdo(getViewContext());
            }
            selectTerm = gsb.getSelectTerm(viewName, kurveNr, null);
        }
        // Without SELECT_BDO_NR the generated view loads its own data filtered by WHERE_TERM and
        // the select term, with select-first disabled. With SELECT_BDO_NR the view is generated
        // empty, bound to that number as context, and, unless it is a template, refreshed with
        // selectTerm AND whereTerm using the case sensitivity of its select dialog panel. A
        // template is shown without data.
        if (selectBdoNr == null) {
            vpg.andWhere(whereTerm);
            if (selectTerm != null) {
                vpg.andWhere(selectTerm);
            }
            vpg.viewModifier(ViewDescModifiers.disableSelectFirst());
            panelDatenView = vpg.generateViewPanel();
            panelDatenView.init();
        } else {
            vpg.noData();
            panelDatenView = vpg.generateViewPanel();
            panelDatenView.setContext(selectBdoNr);
            panelDatenView.init();
            if (!isTemplate) {
                final var selectPanel = panelDatenView.getSelectDialogPanel(null, true, false);
                panelDatenView.getViewModel().setCaseSensitive(selectPanel.isCaseSensitive());
                panelDatenView.refresh(CompositeCondition.of(Condition.Operand.AND, selectTerm, Condition.of(whereTerm)));
            }
        }
        // Started only after init, in both branches.
        panelDatenView.start();

        final var vfg = ViewFrameGenerator.generator(getViewContext());
        final var viewFrame = vfg.generateViewFrame(panelDatenView);
        viewFrame.setVisible(true);
    }

    private void doExport() {
        if (ViewPanels.isSelectionEmpty(getViewPanel())) {
            return;
        }

        // Unsaved changes are offered for saving first; choosing cancel ends the export.
        if (getViewPanel().checkForSave(/* continueAfterSaving */true) == Viewlet.SaveType.CANCEL) {
            return;
        }

        final ViewModel model = getViewPanel().getViewModel();
        final var rows = ViewPanels.selectedModelRowsOf(getViewPanel());

        // A null name ends the export without writing anything.
        final var exportFileName = retrieveExportFileName(model, rows);
        if (exportFileName == null) {
            return;
        }

        try {
            export(model, rows, exportFileName);
        } catch (final IOException exc) {
            logger.error("Failed to export diagramms.", exc);
            Global.err(getViewContext(), "Problem bei exportieren.", exc);
        }
    }

    /**
     * Writes a new zip file at fileName, creating the directory /viewDataExport inside it and
     * letting ViewDataExport write the given rows there with the link tree from
     * createExportConfig.
     */
    private static void export(ViewModel model,
                               final int[] rows,
                               final String fileName) throws IOException {
        FileTools.writeToNewZipFileSystem(Path.of(fileName),
                zipFS -> {
                    final var outDirectory = zipFS.getPath("/", "viewDataExport");
                    Files.createDirectories(outDirectory);

                    final var config = createExportConfig();

                    ViewDataExport.export(model,
                            rows,
                            config,
                            outDirectory,
                            null,
                            "MAIN_VIEW");
                });
    }

    /**
     * Builds the export link tree XD_DIAGRAMM_KONFIGURATION to XD_KURVE, which links KURVEN_SELECT
     * and BASIS_SEL_EXPORT, the latter linking BDO_CRITERIA; public and static so the same tree
     * can be built without an instance.
     */
    public static ExportConfig createExportConfig() {
        final var config = new ExportConfig("XD_DIAGRAMM_KONFIGURATION");

        final var configLinkKurve = new ExportConfig("XD_KURVE");
        final var configLinkKurveSelect = new ExportConfig("KURVEN_SELECT");

        final var configLinkBasisSelect = new ExportConfig("BASIS_SEL_EXPORT");
        final var configLinkBasisSelectCriteria = new ExportConfig("BDO_CRITERIA");

        configLinkBasisSelect.addLinks(configLinkBasisSelectCriteria);
        configLinkKurve.addLinks(configLinkKurveSelect, configLinkBasisSelect);

        config.addLinks(configLinkKurve);
        return config;
    }

    /**
     * Proposes the base name: one row with NAME "Test Kurve 1" gives "Diagramm_Test_Kurve_1",
     * several rows or no NAME column give "Diagramm". Only spaces are replaced, and a null name
     * yields "Diagramm_null".
     */
    private String retrieveExportFileName(final ViewModel model, final int[] rows) {
        var name = "Diagramm";
        if (rows.length == 1) {
            final var nameIndex = model.findColumn("NAME");
            if (nameIndex >= 0) {
                name = name + "_" + model.getValueAt(rows[0], nameIndex);
                name = name.replace(' ', '_');
            }
        }
        return FileTools.retrieveXDEExportFileName(getViewContext(), name);
    }
}
