package xcnf.core.view.generator;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import jakarta.annotation.Nonnull;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.configurable.ConfigTypeException;
import xcnf.core.configurable.ConfigTypeViewModel;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContextSupplier;
import xcnf.core.context.ViewContextSupplierException;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.SimpleDbi;
import xcnf.core.jdbc.SimpleSequentialDbi;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.ViewLocker;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescModifier;
import xcnf.core.view.model.ForwardingViewModel;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.SimpleViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Annotations;
import xcnf.core.view.query.CompositeCondition;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ViewQuery;

/**
 * Generates a ViewModel by the help of a {@link ViewCache} after resolving the associated {@link ViewDesc}.
 * <p>
 * This class should be the only option for generating a {@link ViewModel}.
 * </p>
 * <p>
 * An instance of this class itself is not expected to be shared or is request safe.For all typical use cases it is assumed that the generated ViewModels are sufficient
 * request safe and better configurations are optional for further improvement.
 * </p>
 *
 */
public class ViewModelGenerator<T extends ViewModelGenerator<T>> {
    /**
     * Class-level logger, shared by all generator instances; used only to warn when the view
     * context is requested before a view name is set.
     */
    private static final Logger logger = LoggerFactory.getLogger(ViewModelGenerator.class);

    /**
     * A blank escape means "no placeholder resolution": tryToBuildViewModel only calls
     * resolveTemplate when myEscape differs from this value, so passing ' ' to resolveQuery
     * switches resolution off.
     */
    private static final char DEFAULT_ESCAPE = ' ';
    /**
     * The wildcard layout context is passed to the ViewCache when layoutContext() was never
     * called.
     */
    private static final String DEFAULT_LAYOUT_CONTEXT = "*";

    protected static final String FACTORY_TYPE = "factoryType";
    protected static final String FACTORY_CONFIGURATION = "factoryConfiguration";

    /**
     * Modifies all generated view models automatically.
     */
    public static ViewDescModifier systemModifier;

    /**
     * Creates a new {@link ViewModelGenerator} instance for the provided {@link ViewContext}.
     *
     * @param ctx The view context to create the ViewModel within.
     * @return A new view model generator
     */
    public static ViewModelGenerator<?> generator(ViewContext ctx) {
        // The concrete generator class comes from the factory registered for the context, so
        // callers may receive a subclass; the wildcard type hides which one.
        return ViewContexts.getViewGeneratorFactory(ctx).createViewModelGenerator(ctx);
    }

    private final ViewContext context;

    /**
     * Stays at DEFAULT_ESCAPE until resolveQuery is called, and myReplace stays null until then as
     * well.
     */
    private char myEscape = DEFAULT_ESCAPE;
    private String[] myReplace;
    /**
     * The empty condition is the sentinel for "no where term"; tryToBuildViewModel compares
     * against Condition.of() to decide whether to extend the query.
     */
    private Condition whereTerm = Condition.of();
    /**
     * Mutable so that addOrderBy can append terms; an empty builder means the view's own order is
     * used instead.
     */
    private final StringBuilder orderByTerm = new StringBuilder();
    private boolean uninterruptible;
    private boolean readOnly;
    private boolean noData;
    private String modelType;
    private String modelParams;
    private String viewName;
    /**
     * Filled only when the view name contains a dot; it is never reset to empty, so a later call
     * with an unqualified name keeps the previous context name.
     */
    private Optional<String> qualifiedContextName = Optional.empty();
    private String simpleViewName;

    protected ViewDesc myViewDesc = new ViewDesc();
    protected ViewModel myMasterModel;
    /**
     * -1 means no master row is selected.
     */
    protected int myMasterRow = -1;
    protected LinkDesc myLinkDesc;
    protected ViewDescModifier viewDescModifier;
    protected ColumnDescModifier columnDescModifier;
    protected LinkDescModifier linkDescModifier;
    /**
     * -1 means no preloaded data: the Dbi loads the model, and a query may run. Any other value
     * makes data(...) the source of rows.
     */
    protected int myDataSize = -1;
    protected Object[][] myData;
    protected String myPanelType;
    protected String myPanelParams;
    protected String mySelType;
    protected String mySelParams;
    protected String myCmdType;
    protected String myCmdParams;
    /**
     * Replaced by layoutContext(); a null passed there goes unchanged to the ViewCache.
     */
    protected String myLayoutContext = DEFAULT_LAYOUT_CONTEXT;

    /**
     * Constructor for subclasses.
     *
     * @param ctx The view context to generate view model within
     */
    protected ViewModelGenerator(ViewContext ctx) {
        this.context = ctx;
    }

    /**
     * Returns the view context in which the view model will be created. This resolved by the {@code viewname} property.
     */
    protected final ViewContext getViewContext() throws ViewContextSupplierException {
        // Without a view name there is nothing to qualify, so the generator's own context is used
        // after the warning.
        if (viewName == null) {
            logger.warn("viewName is null");
            return context;
        }
        if (qualifiedContextName.isEmpty()) {
            return context;
        }
        String contextName = qualifiedContextName.get();
        // A prefix naming the current context needs no supplier lookup.
        if (contextName.equals(context.getName())) {
            return context;
        }
        // For a name such as "other.view" the prefix "other" is resolved through the supplier
        // registered in the generator's own context.
        return context.getInstance(ViewContextSupplier.class).get(contextName);
    }

    /**
     * Returns the name of the {@code ViewContext} qualified view name (see {@link #getSimpleViewName()}.
     * This name is used to identify a unique view within an application. It is the name of a {@linkplain xcnf.core.view.ViewDesc view description} of a certain view.
     *
     * @return The name of a certain view.
     */
    public final String getViewName() {
        return viewName;
    }

    /**
     * Returns the simple view name by removing the context prefix of the  {@linkplain #getViewName() qualified view name}.
     *
     * @return The simple view name (without context name prefix).
     */
    public final String getSimpleViewName() {
        return simpleViewName;
    }

    /**
     * Returns the type of {@link ViewModel ViewModel} specified by this generator.
     * If not specified a call to  {@link #makeViewDesc()} determines this from meta data.
     *
     * @return The model type
     */
    private String getModelType() {
        // An explicit modelType() overrides the type from meta data; only meaningful after
        // readMeta has replaced the initial empty ViewDesc.
        return modelType == null ? getViewDesc().getModelType() : modelType;
    }

    /**
     * Returns the parameters specified for the {@linkplain ViewModel ViewModel} to generate.
     * If not specified a call to  {@link #makeViewDesc()} determines this from meta data.
     *
     * @return The model parameter
     */
    private String getModelParams() {
        // Explicit parameters win, but modelType(type) sets them to null, so meta data parameters
        // apply then even with an explicit type.
        return modelParams == null ? getViewDesc().getModelParams() : modelParams;
    }

    /**
     * Returns the view description, which is built for the identified view by {@link #makeViewDesc()} or
     * {@link #generateViewModel()}.
     *
     * @return The view description generated for a certain view.
     */
    public final ViewDesc getViewDesc() {
        return myViewDesc;
    }

    /**
     * Returns the link description made for the current view name. This is only set if this is a detail view.
     *
     * @return The link to herits the master model
     */
    public final LinkDesc getLinkDesc() {
        return myLinkDesc;
    }

    /**
     * Resolves query placeholder found in SQL query by
     * replacing them with a provided string.
     * A placeholder is started by the escape character {@code escape}.
     *
     * @param aEscape  The character intpreted as escape character.
     * @param aReplace The string used as placeholder replacement.
     */
    public void resolveQuery(char aEscape, String aReplace) {
        resolveQuery(aEscape, new String[]{aReplace});
    }

    /**
     * Resolves query placeholder found in SQL query by
     * replacing them with provided strings.
     * A placeholder is started by the escape character {@code escape}.
     *
     * @param aEscape  The character intpreted as escape character.
     * @param aReplace The strings present  in the same order as placeholder replacements.
     */
    public void resolveQuery(char aEscape, String[] aReplace) {
        myEscape = aEscape;
        // The array is cloned so that later changes by the caller do not alter the replacements
        // used at build time.
        myReplace = aReplace.clone();
    }

    /**
     * Makes the view description of the view found in meta data for the view, that will be the view model made by this generator.
     * <p>
     * A call to this method can be used to determine some important meta data primarily without loading the associated data.
     * </p>
     *
     * @return a view desc describing some meta data of the view, that will in turn be responsible to provide the view model.
     * @throws ViewGeneratorException May be thrown by most runtime exceptions.
     */
    public final ViewDesc makeViewDesc() throws ViewGeneratorException {
        try {
            // Replaces myViewDesc with a fresh description on every call, so earlier edits to the
            // returned object are not carried into generateViewModel.
            readMeta(getViewContext());
            return myViewDesc;
        } catch (ViewContextSupplierException cause) {
            throw new ViewGeneratorException("can't create view desc of view " + viewName, cause);
        }
    }

    /**
     * Generates a view model based on the configuration of the view model to make.
     * If a specific model type is set, it has precedence over
     * a type found in metadata.
     *
     * @return A newly made ViewModel with data according to the configuration (e.g. noData) of the view model to make.
     * @throws ViewGeneratorException in case of errors
     */
    public ViewModel generateViewModel() throws ViewGeneratorException {
        try {
            // Only uninterruptible builds requested on the Swing event dispatch thread are moved
            // to the context's background executor; get() still blocks the caller until the build
            // finishes.
            return uninterruptible && SwingUtilities.isEventDispatchThread() ?
                    // run construction in background thread
                    getBackgroundExecutorService().submit(this::tryToBuildViewModel).get() :
                    // no offloading on background threads
                    tryToBuildViewModel();
        } catch (InterruptedException cause) {
            // Restores the interrupt flag that get() cleared, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw newViewModelBuildFailedException(cause);
        } catch (ExecutionException | ViewContextSupplierException | SQLException | RuntimeException cause) {
            // Failures from the background task arrive as ExecutionException and are wrapped like
            // direct failures, so callers see only ViewGeneratorException.
            throw newViewModelBuildFailedException(cause);
        }
    }

    private ViewGeneratorException newViewModelBuildFailedException(Throwable cause) {
        // The name comes from myViewDesc, which is still the initial empty description if readMeta
        // failed.
        return new ViewGeneratorException("can't create view model of view " + myViewDesc.getViewName(), cause);
    }

    private ExecutorService getBackgroundExecutorService() throws ViewContextSupplierException {
        return getViewContext().getInstance(ViewContextSupplier.class).getBackgroundExecutorService();
    }

    private ViewModel tryToBuildViewModel() throws ViewContextSupplierException, ViewGeneratorException, SQLException {
        ViewContext viewContext = getViewContext();

        // Meta data must be read first: the viewable check, the model type and the query all come
        // from myViewDesc.
        readMeta(viewContext);
        if (!myViewDesc.isViewable() && !ViewContexts.isSuperUser(viewContext)) {
            // Without view permission and super user rights the generator is switched to noData
            // permanently, which also affects later builds on this instance.
            noData();
        }
        // The model is created before column descs and data are set; preInit precedes setViewDesc.
        ViewModel viewModel = newViewModel();

        viewModel.preInit();
        viewModel.setViewDesc(myViewDesc);

        if (columnDescModifier != null) {
            final AbstractColumnDesc[] cds = myViewDesc.getColumnDescs();
            // While the modifier runs, each column sees a forwarding model that reports the not
            // yet installed cds array, so index lookups match the columns being modified.
            Arrays.stream(cds).forEach(
                    columnDesc -> columnDesc.setViewModel(new ForwardingViewModel.SimpleForwardingViewModel(viewModel) {
                        @Override
                        public AbstractColumnDesc[] getAllColumnDescs() {
                            return cds;
                        }

                        @Override
                        public final AbstractColumnDesc getColumnDesc(int columnIndex) {
                            return getAllColumnDescs()[columnIndex];
                        }
                    })
            );
            // The same array instance is modified and then installed on the model.
            columnDescModifier.modifyColumnDescs(myViewDesc.getViewName(), cds);
            viewModel.setColumnDesc(cds);
        } else {
            viewModel.setColumnDesc(myViewDesc.getColumnDescs());
        }

        // set data, if available
        if (myDataSize != -1) {
            // noData overrides preloaded data: size 0 and an empty array are installed instead of
            // the supplied rows.
            if (noData) {
                myDataSize = 0;
                myData = new Object[0][0];
            }
            viewModel.getRawModel().setData(myDataSize, myData);
        }
        // set master model, if available
        if (myMasterModel != null) {
            viewModel.setMasterModel(myMasterModel, myMasterRow, myLinkDesc);
        }
        String query = Strings.nullToEmpty(myViewDesc.getQuery());
        // resolve placeholder in query string
        if (myEscape != DEFAULT_ESCAPE) {
            // Placeholders are resolved before annotations are removed, so the replacements
            // themselves pass through annotation removal.
            query = Utilities.resolveTemplate(query, myEscape, myReplace);
        }
        // remove annotations to get a query hopefully usable to be executed
        if (!myViewDesc.getAnnotations().isEmpty()) {
            query = Annotations.removeAnnotationsFrom(query);
        }
        ViewQuery viewQuery = null;

        // A where term with an empty query cannot be appended; it goes to the model as plain SQL
        // instead, where bindings cannot be carried.
        if (!Condition.of().equals(whereTerm)) {
            if (!query.isEmpty()) {
                viewQuery = safelyExtendQuery(query, whereTerm);
            } else {
                // FIXME more specific, e.g. if where starts with ORDER?
                viewModel.setWhere(whereTerm.getSQL());
                // FIXME support for bindings
                if (!whereTerm.getBindings().isEmpty()) {
                    // Fails instead of dropping bindings silently; viewQuery stays null in this
                    // branch.
                    throw new IllegalStateException("about to loose bindings");
                }
            }
        } else {
            viewQuery = ViewQuery.of(query);
        }

        // associate the DBI
        Dbi dbi = viewModel instanceof SequentialViewModel ? new SimpleSequentialDbi(uninterruptible) : new SimpleDbi(uninterruptible);

        if (myViewDesc.getUsrOrder() != null) {
            dbi.setOrderByUsr(myViewDesc.getUsrOrder());
        }
        // An order given to the generator replaces the view's own order; the user order is set
        // independently.
        if (orderByTerm.length() > 0) {
            dbi.setOrderBy(orderByTerm.toString());
        } else if (myViewDesc.getViewOrder() != null) {
            dbi.setOrderBy(myViewDesc.getViewOrder());
        }

        // Must follow safelyExtendQuery, which may have set containsWhere to true.
        dbi.setQuery(viewQuery, myViewDesc.isContainsWhere());
        viewModel.setSelectorDesc(myViewDesc.getSelectorDescs());
        if (!noData) {
            // Only built when data may load; with noData the Dbi keeps no user where term.
            dbi.setWhereUsr(viewModel.buildWhereUsr(null, false));
        }

        viewModel.setDbi(dbi);
        // execute the query only if data shall be loaded from an available data source
        if (shallLoadData(viewModel)) {
            dbi.executeQuery(viewModel);
        }
        // if data is not provided load the view model through the Dbi
        if (myDataSize == -1) {
            dbi.loadViewModel(viewModel);
        }
        viewModel.setKeys(myViewDesc.getIdKeys());
        // sort by 'sort column' if available
        if (myViewDesc.getSortColumn() != null) {
            // Only the first token names the column; any second token marks the sort as
            // detail-only. A blank sort column throws NoSuchElementException at next().
            Iterator<String> sortColumnSpecIterator = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(myViewDesc.getSortColumn()).iterator();
            sortColumnSpecIterator.next();
            boolean detailOnly = sortColumnSpecIterator.hasNext();
            viewModel.setSortColumn(myViewDesc.getSortColumn(), detailOnly);
        }
        viewModel.configure();
        return viewModel;
    }

    private ViewQuery safelyExtendQuery(String query, Condition whereCondition) {
        // The joiner depends on whether the query already has a WHERE; for "SELECT a FROM t" and
        // term "x=?" the result is "SELECT a FROM t\nWHERE x=?".
        String conditionJoiner = myViewDesc.isContainsWhere() ? "\nAND " : "\nWHERE ";
        // Marks the shared view desc so the Dbi treats the extended query as already containing a
        // WHERE.
        myViewDesc.setContainsWhere(true);
        return ViewQuery.of(query + conditionJoiner + whereCondition.getSQL(), whereCondition.getBindings().toArray());
    }

    private boolean shallLoadData(ViewModel viewModel) {
        // myDataSize -1 means no preloaded data; a missing data source skips the query instead of
        // failing.
        return myDataSize == -1 && !noData && !myViewDesc.isSelectFirst() && viewModel.getViewContext().getDataSource() != null;
    }

    /**
     * Create an new empty {@link ViewModel} and set necessary properties.
     *
     * @return The new ViewModel
     */
    private ViewModel newViewModel() throws ViewContextSupplierException {
        Optional<ViewModel> viewModel = tryToInstantiateConfigurableViewModel();
        // A model built from configuration wins; otherwise a null model type falls back to
        // SimpleViewModel.
        return viewModel.isPresent() ? viewModel.get() :
                // use simple view model if no special type is known
                getModelType() == null ? new SimpleViewModel(getViewContext()) : tryToInstantiateViewModel();
    }

    private Optional<ViewModel> tryToInstantiateConfigurableViewModel() throws ViewContextSupplierException {
        try {
            return ConfigTypes.initFrom(new ConfigTypeViewModel(), getViewContext(), getModelParams());
        } catch (ConfigTypeException failure) {
            // The configuration failure is rethrown as a ViewGeneratorException, even though this
            // method only declares ViewContextSupplierException.
            throw new ViewGeneratorException(
                    "can't instantiate view model class of view " + getViewDesc().getViewName() + " from configuration: " + getModelParams(),
                    failure
            );
        }
    }

    private ViewModel tryToInstantiateViewModel() throws ViewContextSupplierException {
        try {
            ViewModel viewModel = ViewContexts.newInstanceOf(getViewContext(), getModelType(), ViewModel.class);
            // the view context is set prior to parsing the params
            viewModel.setViewContext(getViewContext());
            viewModel.parseParams(getModelParams());

            return viewModel;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
            throw new ViewGeneratorException("can't find class '" + getModelType() + "'", exc);
        }
    }

    private void readMeta(ViewContext viewContext) throws ViewGeneratorException {
        try {
            // The simple name, without context prefix, is looked up in the cache of the resolved
            // context.
            myViewDesc = viewContext.getInstance(ViewCache.class).makeViewDesc(
                    viewContext,
                    simpleViewName,
                    viewDescModifier,
                    myLayoutContext,
                    readOnly
            );
        } catch (ViewGeneratorException exc) {
            throw new ViewGeneratorException("Can't load view: " + viewName, exc);
        }
        if (linkDescModifier != null) {
            // Only non-null modifiers are applied, so a description from the cache keeps its own
            // link modifier otherwise.
            myViewDesc.setLinkDescModifier(linkDescModifier);
        }
        if (systemModifier != null) {
            // The global system modifier runs after the ViewCache modifier and before the locker
            // is set up.
            systemModifier.modifyViewDesc(viewContext, myViewDesc);
        }
        // setup locker if available
        if (myViewDesc.hasProperty(ViewProperties.ViewPropertyKey.LOCKER)) {
            initalizeLocker(viewContext);
        }
    }

    private void initalizeLocker(ViewContext viewContext) throws ViewGeneratorException {
        try {
            String value = ViewProperties.loadProperty(viewContext, simpleViewName, ViewProperties.ViewPropertyKey.LOCKER);
            String type = value;
            String params = null;
            // The locker property is "type params"; the first space splits it, or else the first
            // newline. "pkg.Lock a b" gives type "pkg.Lock" and params "a b".
            int pos = value.indexOf(' ');
            if (pos == -1) {
                pos = value.indexOf('\n');
            }
            if (pos != -1) {
                type = value.substring(0, pos).trim();
                params = value.substring(pos + 1).trim();
            }
            ViewLocker viewLocker = ViewContexts.newInstanceOf(viewContext, type, ViewLocker.class);
            // Without a separator params stays null and the whole value is used as the class name.
            viewLocker.parseParams(viewContext, params);
            viewLocker.modifyViewDesc(viewContext, myViewDesc);
            myViewDesc.setViewLocker(viewLocker);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | SQLException failure) {
            throw new ViewGeneratorException("Failed to setup locker for view " + myViewDesc.getViewName() + ".", failure);
        }
    }

    /*
     * view model generator customization methods
     **/

    /**
     * Returns {@code this} view model generator to call method like member methods of subclasses of {@link ViewModelGenerator}.
     *
     * @return this instance
     */
    @SuppressWarnings("unchecked")
    protected final T self() {
        // The unchecked cast holds only when a subclass declares itself as T, as the type
        // parameter bound requires.
        return (T) this;
    }

    /**
     * Sets the name of the identifying view.
     *
     * @param viewName the name of a {@linkplain ViewDesc view description}.
     * @return this instance
     * @see #getViewName()
     */
    public final T viewName(String viewName) {
        // Null names are rejected at once; the full name is kept for messages and context lookup.
        this.viewName = Objects.requireNonNull(viewName);
        String distinguishedViewName = viewName;

        int contextNameEndIndex = distinguishedViewName.indexOf('.');
        if (contextNameEndIndex != -1) {
            this.qualifiedContextName = Optional.of(distinguishedViewName.substring(0, contextNameEndIndex));
        }
        // With no dot the index is -1, so substring(0) keeps the whole name; "ctx.view" gives
        // "view".
        this.simpleViewName = distinguishedViewName.substring(contextNameEndIndex + 1);
        if (XCNFSettings.getInstance().getViewNameModifier() != null) {
            // The global modifier rewrites only the simple name used for the meta data lookup, not
            // viewName.
            simpleViewName = XCNFSettings.getInstance().getViewNameModifier().modifyViewName(simpleViewName);
        }

        return self();
    }

    /**
     * Configures the view model generator to modify the view description of the identified view differently,
     * e.g. making it read-only when the primary view is writable.
     *
     * @param viewModifierSpec the specification describing the viewdesc modifier to be used for modifying the view desc
     *                         instance configured by meta data.
     * @return this instance
     * @see ViewDescModifier
     * @see ViewDescModifier#of(String)
     */
    public final T viewModifier(String viewModifierSpec) {
        // A null spec leaves any earlier modifier in place, unlike viewModifier(ViewDescModifier),
        // which accepts null.
        if (viewModifierSpec != null) {
            this.viewDescModifier = ViewDescModifier.of(viewModifierSpec);
        }

        return self();
    }


    /**
     * Configures the view model generator to modify the view description of the identified view differently.
     *
     * @param viewModifier the viewdesc modifier to be used for modifying the view desc
     *                     instance configured by meta data.
     * @return this instance
     * @see ViewDescModifier
     * @see ViewDescModifier#of(String)
     */
    public final T viewModifier(ViewDescModifier viewModifier) {
        this.viewDescModifier = viewModifier;

        return self();
    }

    /**
     * Configures the view model generator to modify the link description additionally, before creating the model.
     *
     * @param linkDescModifier the link description modifier to be used for modifying the link desc instance.
     * @return this instance
     */
    public final T linkModifier(LinkDescModifier linkDescModifier) {
        this.linkDescModifier = linkDescModifier;

        return self();
    }

    /**
     * Configures the view model generator to add a where term to restrict the data to load
     * to only a subset from the database content.
     * Repeatedly calling this method will not make many where terms, but resets the current term
     * set by preceding calls.
     * See {@link xcnf.core.view.model.ViewModel#getWhere()} and
     * {@link xcnf.core.view.model.ViewModel#setWhere(String)}.
     *
     * @param whereTerm Where clause of a data select statement.
     * @return this instance
     */
    public final T where(String whereTerm, Object... bindings) {
        return where(Condition.of(whereTerm, bindings));
    }

    /**
     * Configures the view model generator to add a where condition to restrict the data to load
     * to only a subset from the database content.
     * Repeatedly calling this method will not make many where conditions, but resets the current condition
     * set by preceding calls.
     * See {@link xcnf.core.view.model.ViewModel#getWhere()} and
     * {@link xcnf.core.view.model.ViewModel#setWhere(String)}.
     *
     * @param whereTerm Where clause of a data select statement.
     * @return this instance
     */
    public final T where(@Nonnull Condition whereTerm) {
        this.whereTerm = whereTerm;

        return self();
    }

    /**
     * Configures the view model generator to extend a where term to restrict the data to load
     * to only a subset from the database content.
     *
     * @param whereTerm Where clause to be aded do existing term as predicate in a AND condition
     * @return this instance
     */
    public final T andWhere(String whereTerm, Object... bindings) {
        return andWhere(Condition.of(whereTerm, bindings));
    }

    /**
     * Configures the view model generator to extend a where condition to restrict the data to load
     * to only a subset from the database content.
     *
     * @param whereCondition Where condition to be aded do existing term as predicate in an AND condition
     * @return this instance
     */
    public final T andWhere(@Nonnull Condition whereCondition) {
        // Combines with the existing term; the first call ANDs with the empty Condition.of().
        this.whereTerm = CompositeCondition.of(Condition.Operand.AND, this.whereTerm, whereCondition);

        return self();
    }


    /**
     * Configures the view model generator to reset a possibly previously set order by term,
     * i.e. the view model is created without any specific order term.
     *
     * @return this instance
     */
    public final T resetOrderBy() {
        orderByTerm.setLength(0);

        return self();
    }

    /**
     * Configures the view model generator to add a orderBy term in order to sort the data
     * by the values accroding the specified order.
     * Repeatedly calling this method will not make many order by terms, but resets the current term
     * set by preceding calls.
     *
     * @param orderByTerm Order by clause part of a data select statement.
     * @return this instance
     */
    public final T orderBy(String orderByTerm) {
        // Reset first, so a null or empty term simply clears the order.
        resetOrderBy();
        if (!Strings.isNullOrEmpty(orderByTerm)) {
            this.orderByTerm.append(orderByTerm);
        }
        return self();
    }

    /**
     * Configures the view model generator to add a orderBy term in order to sort the data
     * by the values according this order in addition to the order term if present.
     * Series of subsequent calls for this method will append all terms joined by {@code ','}.
     *
     * @param orderByTerm Order by clause part of a data select statement.
     * @return this instance
     */
    public final T addOrderBy(String orderByTerm) {
        if (!Strings.isNullOrEmpty(orderByTerm)) {
            // A comma is added only between terms: "a" then "b DESC" gives "a,b DESC".
            boolean subsequent = !(this.orderByTerm.length() == 0);
            if (subsequent) {
                this.orderByTerm.append(',');
            }
            this.orderByTerm.append(orderByTerm);
        }
        return self();
    }

    /**
     * Configures the view model generator to create an uninteruptible view model, i.e. the view model is built
     * in a background thread when requested on the event dispatch thread and its Dbi is uninterruptible.
     *
     * @return this instance
     */
    public final T uninterruptible() {
        return uninterruptible(true);
    }

    /**
     * Configures the view model generator to create an uninteruptible view model depending on the specified flag.
     *
     * @param uninterruptible flag indicating if the view model created by this generator shall be uninterruptible.
     * @return this instance
     */
    public final T uninterruptible(boolean uninterruptible) {
        this.uninterruptible = uninterruptible;

        return self();
    }

    /**
     * Configures the view model generator to create a view model without associated data, i.e. the generated view model is empty.
     *
     * @return this instance
     */
    public final T noData() {
        return noData(true);
    }

    /**
     * Configures the view model generator to create a view model without associated data depending on the passed in flag.
     *
     * @param noData flag indicating whether or not the generator will return an empty view model.
     * @return this instance
     */
    public final T noData(boolean noData) {
        this.noData = noData;

        return self();
    }

    /**
     * Configures the view model generator to create a read only view model.
     *
     * @return this instance
     */
    public final T readOnly() {
        return readOnly(true);
    }

    /**
     * Configures the view model generator to create a read only view model depending on the passed in flag.
     *
     * @param readOnly flag indicating whether or not the generator will create a read only view model.
     * @return this instance
     */
    public final T readOnly(boolean readOnly) {
        this.readOnly = readOnly;

        return self();
    }

    /**
     * Configures the view model generator to associate the view model to be generated to a master model
     * with a specified link description.
     *
     * @param masterModel The master model the view model to generate depends on
     * @param linkDesc    A link in master view herit data in new detail view.
     * @return this instance
     */
    public final T masterModel(ViewModel masterModel, LinkDesc linkDesc) {
        return masterModel(masterModel, linkDesc, -1);
    }

    /**
     * Configures the view model generator to associate the view model to be generated to a master model
     * with a specified link description. If a value greater than {@code -1} is obtained a model row is selected
     * as master.
     *
     * @param masterModel The master model the view model to generate depends on
     * @param linkDesc    A link in master view herit data in new detail view.
     * @param masterRow   the model row with respect to the master model, if {@code -1} is passed no model row is choosen to be
     *                    to be the view models master
     * @return this instance
     */
    public final T masterModel(ViewModel masterModel, LinkDesc linkDesc, int masterRow) {
        // Master model and link are required; a row of -1 means no master row is selected.
        this.myMasterModel = Objects.requireNonNull(masterModel);
        this.myLinkDesc = Objects.requireNonNull(linkDesc);
        this.myMasterRow = masterRow;

        return self();
    }

    /**
     * Configures the view model generator to modify the {@link AbstractColumnDesc column descs} of the view model to generate.
     *
     * @param columnModifier A column modifier or {@code null} if nothing shall be modified.
     * @return this instance
     * @see ColumnDescModifier
     */
    public final T columnModifier(ColumnDescModifier columnModifier) {
        this.columnDescModifier = columnModifier;

        return self();
    }

    /**
     * Configures the view model generator to generate view model with the passed layout context.
     * <p>
     * The layout context is used when making the {@linkplain ViewDesc view description}.
     * </p>
     *
     * @param layoutContext the layout context specific meta data should be choosen for.
     * @return this instance
     */
    public final T layoutContext(String layoutContext) {
        this.myLayoutContext = layoutContext;

        return self();
    }

    /**
     * Configures the view model generator to generate a view model of the passed type.
     *
     * @param modelType the type of a view model <strong>must be</strong> subclass of {@link ViewModel}.
     * @return this instance
     */
    public final T modelType(String modelType) {
        return modelType(modelType, null);
    }

    /**
     * Configures the view model generator to generate a view model of the passed type and needs to be parsed
     * with the associated parameters.
     *
     * @param modelType  the type of a view model <strong>must be</strong> subclass of {@link ViewModel}.
     * @param modelParams model specific parameters needed to be parsed by a new freshly made one
     * @return this instance
     */
    public final T modelType(String modelType, String modelParams) {
        this.modelType = modelType;
        this.modelParams = modelParams;

        return self();
    }

    /**
     * Configures the view model generator to generate a view model with preloaded data.
     *
     * @param dataSize the size of the data, put {@code -1} to force a reloading of the data
     * @param data     the data of the view model
     * @return this instance
     */
    public final T data(int dataSize, Object[][] data) {
        // A size of -1 drops back to loading through the Dbi, whatever array is passed.
        this.myDataSize = dataSize;
        this.myData = data;

        return self();
    }
}
