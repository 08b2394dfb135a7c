/*
 * Keeps the keylists of one view context in a cache keyed by keylist name and builds them on
 * demand. A cache miss queries a KeylistDescription for the name. A description without a view
 * name creates a keylist class from a package and the converted keylist name, falling back to the
 * built-in suppliers. A description with a view name wraps a generated view model in an
 * ExternalKeylist. After newKeyListManager, init must run before class-based keylists are built,
 * and addBuildinKeylists fills the cache with the fixed keylists. Names queued through
 * registerKeylistToReload are only flagged when reloadDirtyKeylists runs.
 */
package xcnf.core.keylist;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.time.format.TextStyle;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.VariableManager;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContextObject;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Loggers;
import xcnf.core.util.Utilities;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.export.ExpColDef;
import xcnf.core.view.export.ExpValDef;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.FilterModel;

/**
 * The <code>KeylistManager</code> class manages all key lists of the view
 * context.
 */
public final class KeylistManager implements ViewContextObject {

    private final static Logger LOGGER = LoggerFactory.getLogger(KeylistManager.class);
    /** All keylists that are always available */
    private final Map<String, Supplier<BuildinKeylist<?, String>>> buildinKeylists =
        Map.ofEntries(Map.entry("SLI_ProfileType", () -> new ProfileType(getViewContext(), "SLI_ProfileType")),
            Map.entry("SLI_KeyType", () -> new AgentType(getViewContext(), "SLI_KeyType")),
            Map.entry("SLI_DataType", () -> new DataType(getViewContext(), "SLI_DataType")),
            Map.entry("SLI_ViewType", () -> new ViewType(getViewContext(), "SLI_ViewType")),
            Map.entry("SLI_LinkType", () -> new LinkType(getViewContext(), "SLI_LinkType")),
            Map.entry("SLI_DetailType", () -> new DetailType(getViewContext(), "SLI_DetailType")),
            Map.entry("SLI_ExpColDef", () -> new ExpColDef(getViewContext(), "SLI_ExpColDef")),
            Map.entry("SLI_ExpValDef", () -> new ExpValDef(getViewContext(), "SLI_ExpValDef")),
            Map.entry("SLI_CmpType", () -> new CmpType(getViewContext(), "SLI_CmpType")),
            Map.entry("SLI_ExportFormat", () -> new ExportFormat(getViewContext(), "SLI_ExportFormat")),
            Map.entry("SLI_ButtonsType", () -> new ButtonsType(getViewContext(), "SLI_ButtonsType")),
            Map.entry("SLI_SerialType", () -> new SerialType(getViewContext(), "SLI_SerialType")),
            Map.entry("SLI_SortType", () -> new SortType(getViewContext(), "SLI_SortType")),
            Map.entry("SLI_XColour", () -> new XColour(getViewContext(), "SLI_XColour")),
            Map.entry("SLI_MaskStatus", () -> new MaskStatus(getViewContext(), "SLI_MaskStatus")),
            Map.entry("SLI_ExpertLevel", () -> new ExpertLevel(getViewContext(), "SLI_ExpertLevel")),
            Map.entry("SLI_DayOfWeek", () -> new DayOfWeekKeylist(getViewContext(), "SLI_DayOfWeek", TextStyle.FULL_STANDALONE)),
            Map.entry("SLI_DayOfWeek_Narrow", () -> new DayOfWeekKeylist(getViewContext(), "SLI_DayOfWeek_Narrow", TextStyle.NARROW_STANDALONE)),
            Map.entry("SLI_DayOfWeek_Short", () -> new DayOfWeekKeylist(getViewContext(), "SLI_DayOfWeek_Short", TextStyle.SHORT_STANDALONE)),
            Map.entry("SLI_Month", () -> new MonthKeylist(getViewContext(), "SLI_Month", TextStyle.FULL_STANDALONE)),
            Map.entry("SLI_Month_Narrow", () -> new MonthKeylist(getViewContext(), "SLI_Month_Narrow", TextStyle.NARROW_STANDALONE)),
            Map.entry("SLI_Month_Short", () -> new MonthKeylist(getViewContext(), "SLI_Month_Short", TextStyle.SHORT_STANDALONE)));
    /** All additional keylists that are always available. This list is used if xdiagramm classes are on class path */
    private final Map<String, Supplier<BuildinKeylist<?, String>>> additionalBuildinKeylists =
        Map.of("XD_SL_POSITION", () -> new DiagrammPositionKeyList(getViewContext(), "XD_SL_POSITION"),
            "XD_SL_MULTIPLE", () -> new DiagrammMultipleKeyList(getViewContext(), "XD_SL_MULTIPLE"),
            "XD_SL_DIAGRAMM_TYP", () -> new DiagrammTypeKeyList(getViewContext(), "XD_SL_DIAGRAMM_TYP"),
            "XD_SL_DARSTELLUNG", () -> new DiagrammDarstellungKeyList(getViewContext(), "XD_SL_DARSTELLUNG"),
            "XD_SL_LINIE", () -> new DiagrammLineStyleKeyList(getViewContext(), "XD_SL_LINIE"),
            "XD_SL_SYMBOL", () -> new DiagrammShapeStyleKeyList(getViewContext(), "XD_SL_SYMBOL"),
            "XD_SL_ROTATION", () -> new DiagrammRotationKeyList(getViewContext(), "XD_SL_ROTATION"));
    /**
     * The supplier lambdas in the maps above call getViewContext only when they are invoked. The
     * maps are initialised before the constructor assigns this field, so reading it any earlier
     * would give null.
     */
    private final ViewContext viewContext;
    /** All keylists that are created with this manager */
    private final LoadingCache<String, Keylist<?, ?>> keylistCache =
        CacheBuilder.newBuilder().build(new CacheLoader<String, Keylist<?, ?>>() {

            // Every keylist loaded through the cache is built without a where term. A failure in
            // build reaches callers wrapped by the cache, and getKeylist turns it into a
            // NoSuchElementException.
            @Override
            public Keylist<?, ?> load(String keylistName) {
                return build(keylistName, null);
            }
        });
    /**
     * Holds names queued for reload until reloadDirtyKeylists flags them; a plain HashSet, so a
     * name queued twice is flagged once.
     */
    private final Set<String> dirtyKeylists = new HashSet<>();
    /**
     * Stays null until init runs. A class-based keylist built before then gets a class name
     * beginning with "null.".
     */
    private String defaultPackage;

    private KeylistManager(ViewContext ctx) {
        viewContext = ctx;
    }

    final ViewContext getViewContext() {
        return viewContext;
    }

    static KeylistManager newKeyListManager(ViewContext ctx) {
        return new KeylistManager(ctx);
    }

    void init() {
        VariableManager variableManager = viewContext.getInstance(VariableManager.class);
        // Reads the package that newKeylistInstanceOf uses when a description names no package of
        // its own.
        defaultPackage = variableManager.getValue("KEYLIST_PACKAGE", "");
    }

    void addBuildinKeylists() {
        // The core built-in keylists are added first and outside the try, so any error they raise
        // propagates.
        for (Supplier<BuildinKeylist<?, String>> keylist : buildinKeylists.values()) {
            add(keylist.get());
        }
        // NoClassDefFoundError arises when a supplier constructs a diagram keylist whose classes
        // are missing. One try wraps the whole loop, so the first failure skips the remaining
        // entries but keeps those already added. Map.of has no fixed iteration order, so which
        // entries are kept varies.
        try {
            for (Supplier<BuildinKeylist<?, String>> keylist : additionalBuildinKeylists.values()) {
                add(keylist.get());
            }
        } catch (NoClassDefFoundError ignored) {
            // don't load
            Loggers.logIgnoredThrowable(LOGGER, ignored);
        }
    }

    /**
     * Add Buildin Keylist to cache.
     *
     * @param keylist the keylist
     */
    public void add(BuildinKeylist<?, ?> keylist) {
        // The keylist is initialised before it is cached. A duplicate name is reported but still
        // overwrites the earlier entry.
        keylist.init();
        if (keylistCache.getIfPresent(keylist.getKeylistName()) != null) {
            Global.err(getViewContext(), "duplicate keylist " + keylist.getKeylistName());
        }
        keylistCache.put(keylist.getKeylistName(), keylist);
    }

    /**
     * Remove from cache.
     */
    public void remove(BuildinKeylist<?, ?> keylist) {
        // Only the cache entry is dropped. A later lookup of the same name goes through the loader
        // and builds a new instance.
        keylistCache.invalidate(keylist.getKeylistName());
    }

    void preload(List<KeylistDescription> descriptions) {
        // Descriptions are built eagerly, in list order. An exception stops the loop and leaves
        // the rest unloaded.
        for (KeylistDescription description : descriptions) {
            preload(description);
        }
    }

    private void preload(KeylistDescription description) {
        Keylist<?, ?> keylist = build(description, null);
        // Putting the keylist directly bypasses the cache loader, so the description is not
        // queried a second time.
        keylistCache.put(description.getKeylistName(), keylist);
    }

    <K, V> Keylist<K, V> build(String keylistName, String whereTerm) {
        return build(KeylistDescription.queryKeylistDescriptionFor(getViewContext(), keylistName), whereTerm);
    }

    <K, V> Keylist<K, V> build(KeylistDescription description, String whereTerm) {
        // No view name means a class-backed or built-in keylist. A non-blank where term is
        // rejected there because only view-backed keylists filter.
        if (!description.getViewName().isPresent()) {
            if (StringUtils.isNoneBlank(whereTerm)) {
                throw new UnsupportedOperationException("Build-In-Keylists do not support where terms");
            }
            Keylist<K, V> keylist = newKeylistInstanceOf(description);
            keylist.init();
            return keylist;
        }
        // The static system modifier is cleared while the keylist's view model is generated. The
        // finally block restores it even if generation throws.
        ViewDescModifier keptSystemModifier = ViewModelGenerator.systemModifier;
        ViewModelGenerator.systemModifier = null;
        try {
            ViewModel viewModel = ViewModelGenerator.generator(viewContext)
                .viewName(description.getViewName().get())
                .uninterruptible()
                .generateViewModel();
            // The key, value and optional valid column names of the description select the columns
            // of this filter model. A missing valid column is passed as null.
            FilterModel filteredKeylistModel = ViewModels.ensureFilterModel(viewModel);
            Keylist<K, V> keylist = new ExternalKeylist<>(description.getKeylistName(), filteredKeylistModel,
                description.getKeyColumnName(), description.getValueColumnName(), description.getValidColumnName().orElse(null), whereTerm);
            keylist.init();
            return keylist;
        } finally {
            ViewModelGenerator.systemModifier = keptSystemModifier;
        }
    }

    @SuppressWarnings("unchecked")
    private <K, V> Keylist<K, V> newKeylistInstanceOf(KeylistDescription description) {
        try {
            // The description's package overrides defaultPackage. The keylist name is converted by
            // Utilities.stringToJava into the simple class name.
            String className = description.getPackage().orElse(defaultPackage) + "." + Utilities.stringToJava(description.getKeylistName(), true);
            return ViewContexts.newInstanceOf(viewContext, className, Keylist.class, viewContext);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
            Loggers.logHandledThrowable(LOGGER, exc);
            String keylistName = description.getKeylistName();
            return (Keylist<K, V>) Optional.ofNullable(buildinKeylists.get(keylistName))
                .or(() -> Optional.ofNullable(additionalBuildinKeylists.get(keylistName)))
                .orElseThrow(() -> newNoSuchElementException(keylistName, exc))
                .get();
        }
    }

    /**
     * Drops the cached keylist so the next getKeylist builds it again from its description.
     */
    void update(String name) {
        keylistCache.invalidate(name);
    }

    /**
     * Retrieve keylist. Keylist must exist.
     *
     * @param nameAndOptions the external keylist name. The buildin keylist name
     * (prefix: SLI_ | XD_SL) if it is a build in keylist. A trailing '+'
     * marks a newly loaded keylist for static reload.
     * @return The keylist instance.
     * @throws NoSuchElementException if there is no keylist with this name.
     */
    public <K, V> Keylist<K, V> getKeylist(String nameAndOptions) {
        try {
            return doGetKeylist(nameAndOptions);
        } catch (Exception failure) {
            // A NoSuchElementException passes through unchanged. Any other failure, including a
            // cache or build error, is rethrown as a NoSuchElementException naming the requested
            // text with its '+' still attached.
            Throwables.throwIfInstanceOf(failure, NoSuchElementException.class);
            throw newNoSuchElementException(nameAndOptions, failure);
        }
    }

    private static NoSuchElementException newNoSuchElementException(String name, Throwable cause) {
        return new NoSuchElementException("Keylist '" + name + "' not defined.", cause);
    }

    @SuppressWarnings("unchecked")
    private <K, V> Keylist<K, V> doGetKeylist(String nameAndOptions) throws InterruptedException, ExecutionException {
        // A trailing '+' is stripped before lookup. For example, "SLI_SortType+" looks up
        // "SLI_SortType" with reload set.
        boolean reload = nameAndOptions.endsWith("+");
        String name = reload ? nameAndOptions.substring(0, nameAndOptions.length() - 1) : nameAndOptions;
        Keylist<K, V> keylist = (Keylist<K, V>) keylistCache.getIfPresent(name);
        // The static-reload flag is set only on the call that first loads the keylist; on a cache
        // hit the '+' has no effect. A cached keylist is reloaded in place when mustReload reports
        // true.
        if (keylist == null) {
            keylist = (Keylist<K, V>) keylistCache.get(name);
            if (reload) {
                keylist.setStaticReload(true);
            }
            return keylist;
        }
        if (keylist.mustReload()) {
            keylist.reload();
        }
        return keylist;
    }

    /**
     * Create a new unmanaged Keylist.
     *
     * @param name an existing keylist name
     * @param whereTerm a where term or <code>null</code>
     * @return new instance of Keylist
     */
    public <K, V> Keylist<K, V> newUnmanagedKeylist(String name, String whereTerm) {
        // The result is built fresh and never cached, so the caller owns it. A where term is
        // accepted only for view-backed keylists.
        return build(name, whereTerm);
    }

    /**
     * Register a keylist to reload next time
     *
     * @param name the name of the keylist
     */
    public final void registerKeylistToReload(String name) {
        // Queuing alone changes nothing; the keylist is flagged only when reloadDirtyKeylists
        // runs.
        dirtyKeylists.add(name);
    }

    /**
     * Clear dirty keylists.
     */
    public final void clearDirtyKeylists() {
        // Discards the queued names without flagging any keylist.
        dirtyKeylists.clear();
    }

    /**
     * Clear all keylists.
     */
    public final void clearAllKeylists() {
        // Built-in keylists are dropped too. Any later lookup goes through the loader and
        // description query instead of the suppliers registered by addBuildinKeylists.
        keylistCache.invalidateAll();
    }

    /**
     * Reload all dirty keylists.
     */
    public void reloadDirtyKeylists() {
        // Each queued name is flagged, loading it first if absent. The set is cleared only
        // afterwards, so a failure keeps all names queued.
        dirtyKeylists.stream().forEach(this::reloadKeylist);
        dirtyKeylists.clear();
    }

    /**
     * Reload a specified keylist.
     *
     * @param name the name of the keylist
     */
    public void reloadKeylist(String name) {
        // getUnchecked loads the keylist if it is not cached. The flag is then set on that
        // instance for a later reload.
        Keylist<?, ?> keylist = keylistCache.getUnchecked(name);
        keylist.setReload(true);
    }
}
