/*
 * Runs an import wizard dialog that brings external data into a target view panel's model, and
 * then reports how the imported fields map onto that model's columns. doImport builds fresh
 * properties seeded with the last used file name. It configures the dialog with a property
 * resolver, a default profile, target metadata and an output format factory from the subclass,
 * shows the dialog modally, and stores a Result afterwards. getImportIndex later turns the
 * numbered "mappings" properties in that Result into column index arrays, so it depends on
 * doImport having run first. The anonymous dialog subclass supplies per-thread formats, profile
 * selection and saving through the generic import profile view, and dictionaries that are cached
 * per dialog instance.
 */
package xcnf.core.view.importer.wizard;

import com.google.common.base.Splitter;
import com.google.common.base.Suppliers;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import iowizard.io.DataObjectMetaData;
import iowizard.ui.importwizard.AbstractImportWizardPanel;
import iowizard.ui.importwizard.Dictionary;
import iowizard.ui.importwizard.ImportWizardDialog;
import iowizard.ui.importwizard.Profile;
import iowizard.ui.importwizard.ProfileChooserWizardPanel;
import iowizard.util.map.MatchMap;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.ListSelectionModel;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.configurable.Configurables;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.SwingUtilities;
import xcnf.core.util.QueryMap;
import xcnf.core.util.ViewMap;
import xcnf.core.view.CompoundViewDescModifier;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;
import xcnf.core.view.panel.cmd.OkCancelCmdPanel;

/**
 * Abstract base for view importer wizard.
 *
 * Typical implementation of wizard dialog.
 *
 * @see Importer
 */
public abstract class AbstractViewImporterWizard
        implements Importer, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    /**
     * Each thread gets its own NumberFormat, because NumberFormat instances are not safe for
     * concurrent use; the cast is needed since clone returns Object.
     */
    static final ThreadLocal<NumberFormat> THREAD_LOCAL_NUMBER_FORMAT = ThreadLocal
            .withInitial(() -> (NumberFormat) XCNFSettings.getInstance().createDoubleFormat().clone());

    /**
     * Each thread gets its own DateFormat from the settings, for the same thread-safety reason as
     * the number format above.
     */
    static final ThreadLocal<DateFormat> THREAD_LOCAL_DATE_FORMAT = ThreadLocal
            .withInitial(XCNFSettings::getDateTimeFormat);


    /**
     * Replaced by a new instance on every doImport and handed to the dialog, which fills it; it
     * stays null until the first doImport, so getProperties must not be called before then.
     */
    private Properties properties;

    /**
     * Holds the last non-blank file name from a previous run on this instance and is seeded into
     * the next run as "file.name".
     */
    private String recentImportFile;

    /**
     * Internal result transported to the
     * {@link #getImportIndex() import index}.
     */
    protected Object importResult;

    /**
     * Invoker panel; it is fixed at construction and never null.
     */
    private final ViewPanel viewPanel;

    /**
     * Optional configuration flag, passed to the dialog's setMultiFieldAssignmentEnabled when the
     * dialog is constructed.
     */
    @ConfigurableField(editor = EditorBoolean.class,
                       optional = true,
                       jsonField = "multi",
                       label = "Mehrfach-Import: ",
                       description = "Zusätzliche Feldzuordnungsprofile für Mehrfach-Import.")
    @EditorBoolean.EdOptsBool
    private boolean multi;

    /**
     * When null, doImport starts from a new default profile; otherwise this named profile is read
     * for the target view.
     */
    @ConfigurableField(editor = EditorString.class,
                       optional = true,
                       jsonField = "importProfileName",
                       label = "Import Profil: ",
                       description = "Voreingestelltes Import Profil.")
    @EditorString.EdOptsString(dfltIsNull = true)
    private String importProfileName;

    /**
     * When null, layoutProfileIdForImport falls back to the layout profile of the target view
     * context.
     */
    @ConfigurableField(editor = EditorString.class,
                       optional = true,
                       jsonField = "layoutProfileId",
                       label = "Layout Profil Id: ",
                       description = "Layout Profil Id für vorgebenes Import Profil, sofern abweichend vom Benutzer Layout Profil.")
    @EditorString.EdOptsString(dfltIsNull = true)
    private String layoutProfileId;

    /**
     * Creates a new abstract view importer wizard.
     *
     * @param viewPanel The invoker view panel (non-null)
     */
    protected AbstractViewImporterWizard(ViewPanel viewPanel) {
        // Fails fast here rather than later, when doImport dereferences the panel.
        this.viewPanel = Objects.requireNonNull(viewPanel);
    }

    /**
     * {@inheritDoc}
     */
    public final ViewPanel getViewPanel() {
        return this.viewPanel;
    }

    /**
     * The view panel to import into.
     *
     * @return The invoker view panel or a new view panel that accepts the import.
     */
    public ViewPanel getTargetViewPanel() {
        // doImport calls this many times, so an override should return the same panel on each
        // call; otherwise metadata, format factory and post-processing could each refer to
        // different models.
        return getViewPanel();
    }

    /**
     * Creates a new view output data format factory.
     *
     * @param viewModel The view model (non-null)
     */
    protected abstract ViewOutputDataFormatFactory makeViewOutputDataFormatFactory(ViewModel viewModel);

    /**
     * Post-process after import is successfully finished.
     *
     * @param viewModel The target view model (non-null)
     */
    protected abstract void doAfterFinished(ViewModel viewModel);

    /**
     * Property access.
     *
     * @return The properties with context values.
     */
    protected final Properties getProperties() {
        // Returns a shallow copy, so callers cannot change the object that the Result holds; it
        // throws if doImport has not yet run.
        return (Properties)this.properties.clone();
    }

    /**
     * Does the actual import using the import wizard dialog.
     */
    @Override
    public void doImport() {
        // Starting empty keeps values from an earlier run out of this one; only the recent file
        // name is carried over.
        properties = new Properties();

        if (recentImportFile != null) {
            properties.setProperty("file.name", recentImportFile);
        }

        // The owner may be null; createImportWizardDialog then falls back to the main frame.
        final Window owner = ViewPanels.getOwnerOf(getTargetViewPanel());

        final ImportWizardDialog wizardDialog = createImportWizardDialog(owner);

        // Placeholders in wizard strings are expanded against the target view context, not the
        // invoker's.
        wizardDialog.setPropertyResolver(stringToReplace ->
                ViewContexts.expandProperty(getTargetViewPanel().getViewContext(), stringToReplace));

        // The named profile is read with the layout profile ID resolved by
        // layoutProfileIdForImport.
        final Profile defaultProfile = importProfileName == null
                ? ImportProfiles.newDefaultImportProfile()
                : ImportProfiles.readImportProfile(getTargetViewPanel().getViewContext(), getTargetViewPanel().getViewName(), importProfileName, layoutProfileIdForImport());

        wizardDialog.setDefaultProfile(defaultProfile);

        // The same metadata object is later stored in the Result, where loadAssignments uses it to
        // turn attribute names into column indices.
        final DataObjectMetaData targetMetaData = makeTargetMetaData(getTargetViewPanel().getViewModel());
        wizardDialog.setTargetMetaData(targetMetaData);

        final ViewOutputDataFormatFactory outDataFormatFactory = makeViewOutputDataFormatFactory(getTargetViewPanel().getViewModel());
        wizardDialog.setOutputDataFormatFactory(outDataFormatFactory);

        xcnf.core.util.Utilities.centerDialogToReference(wizardDialog, getTargetViewPanel().getComponent());

        // Because the dialog is document modal, this call blocks until the user closes the wizard,
        // so the following steps see its final state.
        wizardDialog.setVisible(true);

        wizardDialog.dispose();

        // Status 1 is treated as a finished import; for any other status post-processing is
        // skipped, but the Result below is still recorded.
        if (wizardDialog.getStatus() == 1) {
            doAfterFinished(getTargetViewPanel().getViewModel());
        }

        // The empty default means that a missing file name counts as blank and leaves
        // recentImportFile unchanged.
        final String importFile = properties.getProperty("file.name", "");

        if (importFile != null && !importFile.isBlank()) {
            recentImportFile = importFile;
        }

        // The raw properties are stored, not a copy, so the Result reflects everything the dialog
        // wrote into them.
        importResult = new Result(targetMetaData, properties);
    }

    /**
     * Resolves layout profile ID.
     *
     * @return The layout profile ID.
     */
    private String layoutProfileIdForImport() {
        // A configured layoutProfileId takes precedence over the context's own layout profile.
        return layoutProfileId == null ? ViewContexts.getLayoutProfileFor(getTargetViewPanel().getViewContext()) : layoutProfileId;
    }

    /**
     * Create import wizard dialog.
     *
     * @param owner The owner window.
     * @return The import dialog (not null)
     */
    protected ImportWizardDialog createImportWizardDialog(Window owner) {
        // The properties field must already be assigned, which doImport does before it calls this
        // method; the dialog reads and writes that shared object.
        return new ImportWizardDialog(owner == null ? Global.getMainFrame() : owner, Dialog.ModalityType.DOCUMENT_MODAL, properties, getImportWizardDialogStartPanelClass()) {

            /** Serial version UID. */
            private static final long serialVersionUID = 1L;

            /** Dictionary view name. */
            private static final String DICT_VIEW_NAME = "XCNF_DICT";

            /** Dictionary cache. */
            private final Map<String, Dictionary<?, ?>> dictCache = new HashMap<>();

            {
                // The instance initializer runs after the superclass constructor and applies the
                // configured multi flag to the new dialog.
                setMultiFieldAssignmentEnabled(multi);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected DateFormat getDateFormat() {
                // Returns this thread's own instance from the shared ThreadLocal.
                return THREAD_LOCAL_DATE_FORMAT.get();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected NumberFormat getNumberFormat() {
                // Returns this thread's own instance from the shared ThreadLocal.
                return THREAD_LOCAL_NUMBER_FORMAT.get();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected final Profile showSelectProfileDialog(Component parentComponent) {
                // The profile list is restricted to rows whose PARAM.VIEW_NAME equals the invoker
                // panel's view name.
                final ViewDialogGenerator generator = ViewDialogGenerator.generator(getTargetViewPanel().getViewContext());
                generator.viewName("XCNF_GENERIC_IMPORT_PROFILE");
                generator.andWhere("PARAM.VIEW_NAME='" + viewPanel.getViewName() + "'");

                generator.cmdPanel(OkCancelCmdPanel.class);
                // The panel class and its master view name are injected into a JSON specification
                // through String.formatted.
                generator.configurablePanelParams("""
                    {
                      "className": "%s",
                      "classConfig": {
                        "masterViewName": "%s"
                      }
                    }""".formatted(
                        XcnfGenericImportProfileViewPanel.class.getName(),
                        viewPanel.getViewName()));
                // The first modifier adjusts the insert, import and export button settings; the
                // second installs the generic import profile importer, so profiles can be imported
                // from inside this selection dialog.
                generator.viewModifier(CompoundViewDescModifier.of(
                        (viewContext, viewDesc) -> {
                            viewDesc.setInsertButton(0);
                            viewDesc.setImportButton(3);
                            viewDesc.setExportButton(3);
                        },
                        (viewContext, viewDesc) -> {
                            viewDesc.setImportAction(Configurables.defaultSpecificationOf(XcnfGenericImportProfileImporter.class));
                        }));

                final ViewDialog viewDialog = generator.makeViewDialog(SwingUtilities.getWindow(parentComponent), true, false);

                final ViewPanel dialogPanel = viewDialog.getViewPanel();
                // The dialog panel is started before it is shown.
                dialogPanel.start();

                xcnf.core.util.Utilities.centerDialogToReference(viewDialog, parentComponent);
                viewDialog.setVisible(true);
                viewDialog.dispose();

                final OkCancelCmdPanel cmdPanel = (OkCancelCmdPanel) dialogPanel.getCmdPanel();

                // Option 1 means confirmation and returns the profile from the selected row; any
                // other option returns null, so the wizard keeps its current profile.
                if (cmdPanel.getOption() == 1) {
                    return XcnfGenericImportProfiles.restoreProfileFromSelectedRowOf(dialogPanel);
                }

                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected boolean doSaveProfile(Profile profile) {
                // The result of the save is handed back to the wizard unchanged.
                return XcnfGenericImportProfiles.saveProfile(getTargetViewPanel().getViewContext(), getTargetViewPanel().getViewName(), profile);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected Dictionary showSelectDictionaryDialog(Component parentComponent) {
                final ViewDialog viewDialog = ViewDialogGenerator.generator(getTargetViewPanel().getViewContext())
                        .viewName(DICT_VIEW_NAME)
                        .cmdPanel(OkCancelCmdPanel.class)
                        .makeViewDialog(SwingUtilities.getWindow(parentComponent), true, false);

                final ViewPanel dialogPanel = viewDialog.getViewPanel();

                // Single selection guarantees that at most one dictionary row is chosen; if the
                // panel has no table, the selection mode is left unchanged.
                dialogPanel.getOptionalJTable().ifPresent(table ->
                        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION));

                viewDialog.setVisible(true);
                viewDialog.dispose();

                final OkCancelCmdPanel cmdPanel = (OkCancelCmdPanel) dialogPanel.getCmdPanel();

                // A cancelled dialog yields no dictionary.
                if (cmdPanel.getOption() != 1) {
                    return null;
                }

                final int selectedRow = ViewPanels.selectedModelRowOf(dialogPanel);

                // With no selected row, the method also returns null.
                if (selectedRow == -1) {
                    return null;
                }

                final ViewModel viewModel = dialogPanel.getViewModel();
                final Object dictNr = ViewModels.getValueAt(viewModel, selectedRow, "DICT_NR");

                // The cache key is the string form of DICT_NR, the same form getID returns, so
                // doLoadDictionary("12") reuses a dictionary chosen here with DICT_NR 12.
                Dictionary<?, ?> dictionary = dictCache.get(Objects.toString(dictNr));

                // Each dictionary is built only once per dialog; later selections of the same row
                // return the cached instance with its already loaded map.
                if (dictionary == null) {
                    dictionary = makeDictionary(viewModel, selectedRow);
                    dictCache.put(dictNr.toString(), dictionary);
                }

                return dictionary;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Dictionary<?, ?> doLoadDictionary(String id) {
                // The lookup uses the raw id, so " 12" misses the "12" entry, is parsed and
                // queried anyway, and is then cached under " 12".
                Dictionary<?, ?> dictionary = dictCache.get(id);

                if (dictionary == null) {
                    // Ids that do not parse as numbers return null without any query.
                    final BigDecimal dictNr = parseDictionaryNumber(id);

                    if (dictNr == null) {
                        return null;
                    }

                    // Only the parsed number is placed in the where clause, written by
                    // toPlainString, so "1E+1" becomes "DICT_NR=10".
                    final ViewModel viewModel = ViewModelGenerator.generator(getTargetViewPanel().getViewContext())
                            .viewName(DICT_VIEW_NAME)
                            .where("DICT_NR=" + dictNr.toPlainString())
                            .generateViewModel();

                    // Zero or several matching rows return null and cache nothing, so a later call
                    // for that id queries again.
                    if (viewModel.getRowCount() == 1) {
                        dictionary = makeDictionary(viewModel, 0);
                        dictCache.put(id, dictionary);
                    }
                }

                return dictionary;
            }

            /**
             * Parses the numeric dictionary number from a dictionary id.
             *
             * @param id The dictionary id.
             * @return The dictionary number or null if the id is not numeric.
             */
            private BigDecimal parseDictionaryNumber(String id) {
                if (id == null) {
                    return null;
                }

                try {
                    // Trimming lets ids with surrounding whitespace parse.
                    return new BigDecimal(id.trim());
                } catch (final NumberFormatException e) {
                    return null;
                }
            }

            /**
             * Makes dictionary from view model.
             *
             * @param viewModel The source view model.
             * @param rowIndex The row index from the view model.
             * @return The dictionary.
             */
            private Dictionary<Object, Object> makeDictionary(ViewModel viewModel, int rowIndex) {
                // Row values are copied into locals up front, so the dictionary no longer needs
                // the row index once it exists.
                final Object dictionaryId = ViewModels.getValueAt(viewModel, rowIndex, "DICT_NR");
                final String title = ViewModels.getValueAt(viewModel, rowIndex, "NAME", String.class);
                final Boolean regex = ViewModels.getValueAt(viewModel, rowIndex, "REGEX", Boolean.class);
                final Boolean cached = ViewModels.getValueAt(viewModel, rowIndex, "CACHED", Boolean.class);
                final Boolean lazy = ViewModels.getValueAt(viewModel, rowIndex, "LAZY", Boolean.class);
                final String query = ViewModels.getValueAt(viewModel, rowIndex, "QUERY", String.class);

                // The map is built on the first getMap call and memoized, so later calls return
                // the same instance without further loading.
                return new Dictionary<>() {
                    // The backing map is a MatchMap when REGEX is set, otherwise a HashMap when
                    // CACHED is set, otherwise null; that value is passed to the loader.
                    private final Supplier<Map<Object, Object>> mapSupplier = Suppliers.memoize(() -> {
                        Map<Object, Object> backingMap;

                        if (regex) {
                            backingMap = new MatchMap();
                        } else if (cached) {
                            backingMap = new HashMap<>();
                        } else {
                            backingMap = null;
                        }

                        Map<Object, Object> loadedMap;

                        // Without a QUERY, the items come from XCNF_DICT_ITEM rows for this
                        // dictionary number, with IKEY as the key and IVAL as the value.
                        if (null == query) {
                            final String dictItemViewName = "XCNF_DICT_ITEM";
                            final String whereClause = "DICT_NR=" + dictionaryId;

                            final ViewMap viewMap = new ViewMap(backingMap, getTargetViewPanel().getViewContext(), dictItemViewName, whereClause, "IKEY", "IVAL");

                            // A regex dictionary is loaded completely even when LAZY is set,
                            // because its result is the backing MatchMap, which must already be
                            // filled.
                            if (!lazy || regex) {
                                viewMap.loadAll();
                            }

                            loadedMap = viewMap;
                        } else {
                            final QueryMap queryMap = new QueryMap(getTargetViewPanel().getViewContext(), backingMap, query);

                            if (!lazy || regex) {
                                queryMap.loadAll();
                            }
                            loadedMap = queryMap;
                        }

                        // For regex dictionaries the filled MatchMap replaces the loader wrapper
                        // as the map that is returned.
                        if (regex) {
                            loadedMap = backingMap;
                        }

                        // The wizard receives a read-only view and cannot change the dictionary's
                        // entries.
                        return Collections.unmodifiableMap(loadedMap);
                    });

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getID() {
                        // The returned string matches the cache key form used by both dictionary
                        // lookups.
                        return Objects.toString(dictionaryId);
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public String getTitle() {
                        return title;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public Map<Object, Object> getMap() {
                        return mapSupplier.get();
                    }
                };
            }
        };
    }

    /**
     * Expose ImportWizardDialog start panel class.
     *
     * @return The ImportWizardDialog start panel class
     */
    protected Class<? extends AbstractImportWizardPanel> getImportWizardDialogStartPanelClass() {
        // Overriding this makes the wizard start at a different panel than the profile chooser.
        return ProfileChooserWizardPanel.class;
    }

    /**
     * Constructs target meta data object for importing into view.
     *
     * The target meta data object consists of the target view attribute layout.
     *
     * @param invokerViewModel The view model to import into
     *
     * @return DataObjectMetaData The target meta data object
     */
    protected DataObjectMetaData makeTargetMetaData(ViewModel invokerViewModel) {
        // loadAssignments resolves column names only for metadata of this type.
        return new SimpleViewModelDataObjectMetaData(invokerViewModel);
    }

    /**
     * Loads assignments with a specific suffix.
     *
     * @param props The properties.
     * @param suffix The suffix.
     * @param targetMetaData The meta data.
     * @return The integer array if present.
     */
    static Optional<int[]> loadAssignments(Properties props, String suffix, DataObjectMetaData targetMetaData) {
        // The mappings in the form of into_field_name_0:index_0,...,into_field_name_n:index_n.
        final String mappings = props.getProperty("mappings" + (suffix == null ? "" : suffix));

        // A missing property yields an empty Optional, which ends the numbered loop in the
        // two-argument overload.
        if (mappings == null) {
            return Optional.empty();
        } else if (targetMetaData instanceof SimpleViewModelDataObjectMetaData) {
            // Only this metadata type gives access to a view model, which is needed to look up
            // columns by name.
            final SimpleViewModelDataObjectMetaData viewModelDataObjectMetaData = (SimpleViewModelDataObjectMetaData) targetMetaData;
            final ViewModel targetModel = viewModelDataObjectMetaData.getViewModel();
            final List<Integer> ind = new ArrayList<>();
            // For example, "A:0,B:-1,C:2" splits into three tokens of the form target name, colon,
            // source index.
            final Iterable<String> splittedMappings = Splitter.on(',').split(mappings);

            for (String token : splittedMappings) {
                // A token without a colon gives -1 here, so the following substring throws
                // StringIndexOutOfBoundsException; a non-integer index throws
                // NumberFormatException.
                final int delimx = token.indexOf(':');
                final String targetAttributeName = token.substring(0, delimx);
                final int index = Integer.parseInt(token.substring(delimx + 1));

                // Index -1 marks an unassigned field and is skipped; the array holds target column
                // positions, not the source indices, so the example gives [col(A), col(C)], for
                // instance [3, 5].
                if (index != -1) {
                    ind.add(targetModel.findColumn(targetAttributeName));
                }
            }

            return Optional.of(ind.stream().mapToInt(Integer::intValue).toArray());
        } else {
            // Other metadata types produce an empty array rather than an empty Optional, so the
            // numbered loop continues to the next suffix.
            return Optional.of(new int[0]);
        }
    }

    /**
     * Loads the numbered assignments, starting with suffix 1, up to the first missing one.
     *
     * @param props The properties.
     * @param targetMetaData The meta data.
     * @return The assignments.
     */
    static int[][] loadAssignments(Properties props, DataObjectMetaData targetMetaData) {
        // Suffixes are tried from 1 upward; with mappings1, mappings2 and mappings4 present, two
        // arrays result and mappings4 is never read, nor is the unsuffixed "mappings".
        final List<int[]> list = new ArrayList<>();
        int count = 1;

        while (true) {
            final Optional<int[]> assignments = loadAssignments(props, String.valueOf(count), targetMetaData);

            if (assignments.isEmpty()) {
                return list.toArray(int[][]::new);
            }

            list.add(assignments.get());
            count++;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return Array of assignments, each mapping source fields to target fields.
     */
    @Override
    public int[][] getImportIndex() {
        // The Result exists only after doImport has run; otherwise, or if a subclass stored a
        // value of another type, an IllegalArgumentException is thrown.
        if (importResult instanceof Result) {
            final Result result = (Result) importResult;

            return loadAssignments(result.props, result.dataObjectMetaData);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getMatchKey(ViewModel viewModel) {
        // The model's key columns are used as the match key when it defines any.
        int[] matchKey = viewModel.getKeyIndizes();

        // Without key columns every column becomes part of the key, so a model with 4 columns
        // gives [0, 1, 2, 3].
        if (matchKey == null || matchKey.length == 0) {
            matchKey = new int[viewModel.getColumnCount()];

            for (int k = 0; k < matchKey.length; k++) {
                matchKey[k] = k;
            }
        }

        return matchKey;
    }

    /**
     * Result data.
     */
    static class Result {

        /** The meta data object generated from properties. */
        DataObjectMetaData dataObjectMetaData;

        /** The properties with context values. */
        Properties props;

        /**
         * Creates a new result.
         *
         * @param dataObjectMetaData The meta data object generated from properties.
         * @param props The properties with context values.
         */
        Result(
                DataObjectMetaData dataObjectMetaData,
                Properties props) {
            // References are stored as given, so the Result shares the Properties object the
            // dialog filled.
            this.dataObjectMetaData = dataObjectMetaData;
            this.props = props;
        }
    }
}
