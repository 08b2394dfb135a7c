/*
 * Holds the application-wide settings in one instance created when the class loads. A configurator
 * fills it through the package-private setters, and the rest of the application reads it through
 * the public getters. configure() picks the configurator named by a system property, or the
 * default one, and hands control to it. getInstance() refuses access until the configured flag is
 * set, while the package-private instance() returns the same object unguarded. Date and number
 * formats are built anew on each call from the stored locale, decimal places and grouping flag;
 * colors and the field border come from XCNFUISettings, and the scroll icons come from Icons.
 */
package xcnf.core.app;

import java.awt.Color;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Icons;
import xcnf.core.view.ViewNameModifier;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.panel.buttonbar.ButtonBarEntry;
import xcnf.core.view.panel.menu.ContextMenuEntry;

/**
 * This is the XCNF settings class used for defining application specific settings and overriding things like icons and
 * color usage. All instance fields represent settings that are also subject to their corresponding setter-methods, while
 * there may be some other non-settings methods.
 * <b>Note:</b> This class is <b>not</b> intended for public instantiation but to configuration purpose only.
 */
public final class XCNFSettings {

    /**
     * Used only by getInstance() to log access before configuration, just before it throws.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(XCNFSettings.class);

    /**
     * Eagerly created, so every field holds its Java default (false, 0 or null) until a
     * configurator calls the setters; only buttonBarEntries starts non-null.
     */
    private static final XCNFSettings instance = new XCNFSettings();

    /**
     * Data insets feed getDataBorder(): the vertical value goes to top and bottom, the horizontal
     * value to left and right.
     */
    private static final int HORIZONTAL_DATA_INSETS = 4;
    private static final int VERTICAL_DATA_INSETS = 6;

    /**
     * Area insets feed getAreaBorder() the same way; the vertical area value is public while the
     * other three constants are private.
     */
    private static final int HORIZONTAL_AREA_INSETS = 8;
    public static final int VERTICAL_AREA_INSETS = 12;

    /**
     * Changed only through setConfigured(); getInstance() throws while it is false.
     */
    private boolean configured;
    @Deprecated(forRemoval = true, since = "11.0")
    private boolean legacyClassNameMappingEnabled;
    @Deprecated(forRemoval = true, since = "11.2")
    private boolean memorizeRawUserPassword;
    private boolean viewCacheEnabled;
    private boolean repeatEagerLoadingOnStartOnAccessProfileChange;

    private boolean saveSel;
    private boolean saveSelLegacyMode;
    private boolean crossTable;
    private boolean xlsExp;

    private boolean layoutQuestion;
    private boolean markOnLink;
    private Color notNullColor;
    private boolean alwaysShowNotNullColor;
    /**
     * getWildcardString() and getWildcardSymbol() dereference this, so both throw
     * NullPointerException until setWildCard() stores a non-null value.
     */
    private XCNFSettingsConfigurator.Wildcard wildcard;
    /**
     * maxDecPlaces and minDecPlaces are applied as fraction-digit limits in createNumberFormat().
     */
    private int maxDecPlaces;
    private int minDecPlaces;
    /**
     * Read by getDecimalSeparator() and createDecimalFormat(); getDecimalSeparator() throws
     * NullPointerException while this is still null.
     */
    private DecimalFormatSymbols decimalFormatSymbols;

    private Locale formatLocale;
    private boolean doubleFormatGroupingUsed;
    private boolean customCheckBox;
    private boolean fitFrameToPane;
    private int tableColSpace;
    private int staticViews;
    private String defaultExportProfil;
    private boolean fullScreen;
    private boolean disableCopyCellShortcut;
    private Global.SystemType systemType;
    private boolean suppressErrorMessages;
    /**
     * The getter and the setter both clone the array, so neither side can reorder or replace the
     * stored slots; the copy is shallow, and the entries themselves are shared.
     */
    private ContextMenuEntry[] contextMenuEntries;
    private ViewNameModifier viewNameModifier;

    /**
     * enabledExportTypes() binds a method reference to this set, so it throws NullPointerException
     * until setDisabledExportTypes() has run.
     */
    private Set<ExportDialog.GenericExportType> disabledExportTypes;

    /**
     * Keys of buttonBarEntries, each naming one area of the button panel.
     */
    public static enum ButtonPanelArea {
        UPPER, MIDDLE, LOWER
    }

    /**
     * Starts as an empty map, so getButtonBarEntriesFor() works even if no configurator ever sets
     * entries.
     */
    private Map<ButtonPanelArea, ButtonBarEntry[]> buttonBarEntries = new EnumMap<>(ButtonPanelArea.class);

    /**
     * Private, so the static instance is the only object of this class.
     */
    private XCNFSettings() {
    }

    /**
     * This method calls {@link #configure()} if and only if {@link #isConfigured()} returns {@code false}.
     */
    public static void configureSafely() {
        // Once a configurator has set the flag, later calls do nothing; until then each call runs
        // configure() again.
        if (!isConfigured()) {
            configure();
        }
    }

    public static boolean isConfigured() {
        // Reads the flag through instance() rather than getInstance(), which would throw in
        // exactly the unconfigured case this method is meant to report.
        return XCNFSettings.instance().configured;
    }

    /**
     * This is the minimal initialization call that needs to be invoked at the start of the application. This method is
     * short cut for reading the appropriate {@link XCNFSettingsConfigurator} which may be specified using a system
     * property.
     *
     * @see #configurator()
     */
    public static void configure() {
        // Each call resolves the configurator anew through configurator() before running it.
        configurator().configure();
    }

    /**
     * {@return the system property defined configured instance of {@link XCNFSettingsConfigurator}}
     * <em>Note:</em> The {@linkplain XCNFSettingsConfigurator} to be used is specified via the system property named
     * after the fully qualified class name of {@link XCNFSettingsConfiguratorSupplier}. If not defined, {@code xcnf}
     * uses the default configurator.
     *
     * @see XCNFSettingsConfigurator#configurator()
     */
    public static XCNFSettingsConfigurator configurator() {
        // The property key is the fully qualified name of the supplier type, and its value must be
        // the fully qualified name of a class implementing that type.
        final String cfgSupplierType =
                System.getProperty(XCNFSettingsConfiguratorSupplier.class.getName());
        if (cfgSupplierType == null) {
            // No property set: fall back to the default configurator.
            return XCNFSettingsConfigurator.configurator();
        }
        try {
            // The class is loaded through the class loader of the supplier type and created with
            // its no-argument constructor; a class not implementing the supplier type fails the
            // cast with ClassCastException.
            final var cfgSupplier = (XCNFSettingsConfiguratorSupplier) XCNFSettingsConfiguratorSupplier.class
                    .getClassLoader()
                    .loadClass(cfgSupplierType)
                    .getDeclaredConstructor()
                    .newInstance();
            // Whatever the supplier returns is passed through unchanged, including null.
            return cfgSupplier.get();
        }
        catch (ClassCastException | ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | SecurityException failure) {
            // Every reflective or cast failure becomes an unchecked IllegalStateException that
            // keeps the original as its cause.
            throw new IllegalStateException(failure);
        }
    }

    /**
     * @throws ConfigurationException if the settings have not been configured yet, see {@link #configure()}
     */
    public static XCNFSettings getInstance() {
        // Logs the failure together with the exception before throwing it, so the stack trace
        // appears in the log even if a caller swallows the exception.
        if (!isConfigured()) {
            RuntimeException exc =
                    new ConfigurationException("Access to non initialized XCNFSettings encountered.");
            LOGGER.error(
                    "Missing mandatory minimum XCNFSettings initialization, i.e. XCNFSettingsConfigurator.configurator().configure().",
                    exc);
            throw exc;
        }

        return instance();
    }

    /**
     * Package-private access that skips the configured check, as isConfigured() needs.
     */
    static XCNFSettings instance() {
        return instance;
    }

    public static DateFormat getDateFormat() {
        // Goes through getInstance(), so it throws before configuration; the clone hands each
        // caller its own mutable DateFormat.
        return (DateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, XCNFSettings.getInstance().getFormatLocale()).clone();
    }

    public static DateTimeFormatter getDateFormatter() {
        // DateTimeFormatter is immutable, so unlike the DateFormat variants no clone is needed.
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(XCNFSettings.getInstance().getFormatLocale());
    }

    public static DateFormat getDateTimeFormat() {
        // Medium style for both the date and the time parts, cloned per call like getDateFormat().
        return (DateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, XCNFSettings.getInstance().getFormatLocale()).clone();
    }

    public static DateTimeFormatter getDateTimeFormatter() {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(XCNFSettings.getInstance().getFormatLocale());
    }

    /**
     * The only place the configured flag changes; getInstance() depends on it.
     */
    void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * {@return {@code true} iff class name mapping of recently renamed classes/types is enabled}
     */
    @Deprecated(forRemoval = true, since = "11.0")
    public boolean isLegacyClassNameMappingEnabled() {
        return this.legacyClassNameMappingEnabled;
    }

    @Deprecated(forRemoval = true, since = "11.0")
    void setLegacyClassNameMappingEnabled(boolean legacyClassNameMappingEnabled) {
        this.legacyClassNameMappingEnabled = legacyClassNameMappingEnabled;
    }

    /**
     * {@return {@code true} iff the current user's password is in clear text and memorized at runtime; {@code false}
     * else (default)}
     */
    @Deprecated(forRemoval = true, since = "11.2")
    public boolean isMemorizeRawUserPassword() {
        return this.memorizeRawUserPassword;
    }

    @Deprecated(forRemoval = true, since = "11.2")
    void setMemorizeRawUserPassword(boolean memorizeRawUserPassword) {
        this.memorizeRawUserPassword = memorizeRawUserPassword;
    }

    /**
     * {@return {@code true} iff the view state cache is enabled; {@code false} else (default)}
     */
    public boolean isViewCacheEnabled() {
        return this.viewCacheEnabled;
    }

    void setViewCacheEnabled(boolean viewCacheEnabled) {
        this.viewCacheEnabled = viewCacheEnabled;
    }

    /**
     * {@return {@code true} iff eager loading is repeated when the access profile changed on start; {@code false} else
     * (default)}
     */
    public boolean isRepeatEagerLoadingOnStartOnAccessProfileChange() {
        return this.repeatEagerLoadingOnStartOnAccessProfileChange;
    }

    void setRepeatEagerLoadingOnStartOnAccessProfileChange(boolean repeatEagerLoadingOnStartOnAccessProfileChange) {
        this.repeatEagerLoadingOnStartOnAccessProfileChange = repeatEagerLoadingOnStartOnAccessProfileChange;
    }

    public boolean isSaveSel() {
        return saveSel;
    }

    void setSaveSel(final boolean saveSel) {
        this.saveSel = saveSel;
    }

    public boolean isSaveSelLegacyMode() {
        return saveSelLegacyMode;
    }

    void setSaveSelLegacyMode(final boolean saveSelLegacyMode) {
        this.saveSelLegacyMode = saveSelLegacyMode;
    }

    public boolean isCrossTable() {
        return crossTable;
    }

    void setCrossTable(final boolean crossTable) {
        this.crossTable = crossTable;
    }

    public boolean isXlsExp() {
        return xlsExp;
    }

    void setXlsExp(final boolean xlsExp) {
        this.xlsExp = xlsExp;
    }

    public boolean isLayoutQuestion() {
        return layoutQuestion;
    }

    void setLayoutQuestion(final boolean layoutQuestion) {
        this.layoutQuestion = layoutQuestion;
    }

    public boolean isMarkOnLink() {
        return markOnLink;
    }

    void setMarkOnLink(final boolean markOnLink) {
        this.markOnLink = markOnLink;
    }

    public Color getNotNullColor() {
        return this.notNullColor;
    }

    void setNotNullColor(final Color notNullColor) {
        this.notNullColor = notNullColor;
    }

    public boolean alwaysShowNotNullColor() {
        return alwaysShowNotNullColor;
    }

    void setAlwaysShowNotNullColor(boolean alwaysShowNotNullColor) {
        this.alwaysShowNotNullColor = alwaysShowNotNullColor;
    }

    public XCNFSettingsConfigurator.Wildcard getWildcard() {
        return wildcard;
    }

    public String getWildcardString() {
        // Turns the wildcard symbol into a one-character string.
        return Character.toString(this.wildcard.getWildcardSymbol());
    }

    public char getWildcardSymbol() {
        return this.wildcard.getWildcardSymbol();
    }

    void setWildCard(final XCNFSettingsConfigurator.Wildcard wildcard) {
        this.wildcard = wildcard;
    }


    public int getMaxDecPlaces() {
        return maxDecPlaces;
    }

    void setMaxDecPlaces(int maxDecPlaces) {
        this.maxDecPlaces = maxDecPlaces;
    }

    /**
     * The scroll icons are Icons defaults fetched on each call, not stored settings, and no setter
     * exists for them.
     */
    public ImageIcon getLeftIcon() {
        return Icons.defaultScrollLeftArrowIcon();
    }

    public ImageIcon getRightIcon() {
        return Icons.defaultScrollRightArrowIcon();
    }

    public ImageIcon getUpIcon() {
        return Icons.defaultScrollUpArrowIcon();
    }

    public ImageIcon getDownIcon() {
        return Icons.defaultScrollDownArrowIcon();
    }

    /**
     * The color getters and getFieldBorder() delegate to XCNFUISettings on every call, so they
     * reflect that class's state at call time.
     */
    public Color getEnabledColor() {
        return XCNFUISettings.getInstance().getEnabledColor();
    }

    public Color getEditableColor() {
        return XCNFUISettings.getInstance().getEditableColor();
    }

    public Color getReadonlyColor() {
        return XCNFUISettings.getInstance().getReadonlyColor();
    }

    public Color getReadonlyBackgroundColor() {
        return XCNFUISettings.getInstance().getreadonlyBackgroundColor();
    }

    public Color getDisabledColor() {
        return XCNFUISettings.getInstance().getDisabledColor();
    }

    public Border getFieldBorder() {
        return XCNFUISettings.getInstance().getFieldBorder();
    }

    public Insets getDataBorder() {
        // A new Insets on each call, so a caller that changes its copy affects no one else; with
        // constructor order top, left, bottom, right this gives (6, 4, 6, 4).
        return new Insets(VERTICAL_DATA_INSETS, HORIZONTAL_DATA_INSETS, VERTICAL_DATA_INSETS, HORIZONTAL_DATA_INSETS);
    }

    public Insets getAreaBorder() {
        // Gives (12, 8, 12, 8) in top, left, bottom, right order.
        return new Insets(VERTICAL_AREA_INSETS, HORIZONTAL_AREA_INSETS, VERTICAL_AREA_INSETS, HORIZONTAL_AREA_INSETS);
    }

    public Color getEditColor() {
        return XCNFUISettings.getInstance().getEditColor();
    }

    /**
     * {@return the value of 16 pixels}
     */
    public int getScrollBarUnitIncrement() {
        // Fixed value with no backing field or setter.
        return 16;
    }

    void setDecimalFormatSymbols(final DecimalFormatSymbols decimalFormatSymbols) {
        this.decimalFormatSymbols = decimalFormatSymbols;
    }

    public char getDecimalSeparator() {
        return this.decimalFormatSymbols.getDecimalSeparator();
    }

    public DecimalFormat createDecimalFormat() {
        // Uses the default locale's pattern; only the symbols are replaced by the configured ones.
        final DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        return decimalFormat;
    }

    public int getMinDecPlaces() {
        return this.minDecPlaces;
    }

    void setMinDecPlaces(int minDecimalPlaces) {
        this.minDecPlaces = minDecimalPlaces;
    }

    void setFormatLocale(final Locale locale) {
        this.formatLocale = locale;
    }

    public Locale getFormatLocale() {
        return formatLocale;
    }

    void setDoubleFormatGroupingUsed(final boolean doubleFormatGroupingUsed) {
        this.doubleFormatGroupingUsed = doubleFormatGroupingUsed;
    }

    private NumberFormat createNumberFormat(final Locale locale) {
        // Configures a fresh clone. Maximum is set before minimum, and NumberFormat raises the
        // maximum when a larger minimum arrives. Example: max 2 and min 4 end as 4 and 4, so the
        // minimum wins. With both still 0, only whole numbers are printed.
        final NumberFormat numberFormat = (NumberFormat) NumberFormat.getInstance(locale).clone();
        numberFormat.setMaximumFractionDigits(this.getMaxDecPlaces());
        numberFormat.setMinimumFractionDigits(this.getMinDecPlaces());
        // Grouping follows the configured flag for both the configured-locale and the US variants.
        numberFormat.setGroupingUsed(this.doubleFormatGroupingUsed);

        return numberFormat;
    }

    public NumberFormat createDoubleFormat() {
        // Formats with the configured locale; before configuration this locale is null.
        return this.createNumberFormat(this.formatLocale);
    }

    public NumberFormat createUsDoubleFormat() {
        // Fixed US locale, so separators do not follow the configured locale. Example: with 2
        // fraction digits and grouping on, 1234.5 prints as "1,234.50".
        return this.createNumberFormat(Locale.US);
    }

    public boolean isCustomCheckBox() {
        return customCheckBox;
    }

    void setCustomCheckBox(final boolean customCheckBox) {
        this.customCheckBox = customCheckBox;
    }

    public boolean isFitFrameToPane() {
        return fitFrameToPane;
    }

    void setFitFrameToPane(final boolean fitFrameToPane) {
        this.fitFrameToPane = fitFrameToPane;
    }

    public int getTableColSpace() {
        return this.tableColSpace;
    }

    void setTableColSpace(int tableColSpace) {
        this.tableColSpace = tableColSpace;
    }

    public int getStaticViews() {
        return staticViews;
    }

    void setStaticViews(int staticViews) {
        this.staticViews = staticViews;
    }

    public String getDefaultExportProfil() {
        return this.defaultExportProfil;
    }

    void setDefaultExportProfil(String defaultExportProfil) {
        this.defaultExportProfil = defaultExportProfil;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isDisableCopyCellShortcut() {
        return this.disableCopyCellShortcut;
    }

    void setDisableCopyCellShortcut(boolean disableCopyCellShortcut) {
        this.disableCopyCellShortcut = disableCopyCellShortcut;
    }

    /**
     * {@return the configured system type}
     *
     * @see Global.SystemType
     */
    @Deprecated(forRemoval = true)
    public Global.SystemType getSystemType() {
        return this.systemType;
    }

    void setSystemType(Global.SystemType systemType) {
        this.systemType = systemType;
    }

    public boolean isSuppressErrorMessages() {
        return suppressErrorMessages;
    }

    void setSuppressErrorMessages(final boolean suppressErrorMessages) {
        this.suppressErrorMessages = suppressErrorMessages;
    }

    public final ContextMenuEntry[] getContextMenuEntries() {
        // Cloned on each call; throws NullPointerException if no entries were ever set.
        return contextMenuEntries.clone();
    }

    final void setContextMenuEntries(final ContextMenuEntry[] contextMenuEntries) {
        // Cloning on the way in keeps later changes to the caller's array out of the settings.
        this.contextMenuEntries = contextMenuEntries.clone();
    }

    public ViewNameModifier getViewNameModifier() {
        return viewNameModifier;
    }

    /**
     * {@return the enabled export types}
     */
    public ExportDialog.GenericExportType[] enabledExportTypes() {
        // Walks all enum constants in declaration order and drops those found in the disabled set;
        // an empty set yields every type.
        return Stream.of(ExportDialog.GenericExportType.values())
                .filter(Predicate.not(disabledExportTypes::contains))
                .toArray(ExportDialog.GenericExportType[]::new);
    }

    /**
     * The export types supported are ALL types but the ones this method defines as disabled.
     *
     * @param disabledExportTypes the export types to be rejected
     */
    void setDisabledExportTypes(final ExportDialog.GenericExportType[] disabledExportTypes) {
        // Collecting into a set drops duplicates in the given array.
        this.disabledExportTypes = Stream.of(disabledExportTypes).collect(Collectors.toSet());
    }

    void setViewNameModifier(final ViewNameModifier viewNameModifier) {
        this.viewNameModifier = viewNameModifier;
    }

    @SuppressWarnings("hiding")
    final void setButtonBarEntries(final Map<ButtonPanelArea, ButtonBarEntry[]> buttonBarEntries) {
        // A null map is replaced by an empty EnumMap so lookups never meet a null map; a non-null
        // map is stored as given, not copied, so the caller's later changes show through.
        this.buttonBarEntries = Objects.requireNonNullElseGet(buttonBarEntries, () -> new EnumMap<>(ButtonPanelArea.class));
    }

    public ButtonBarEntry[] getButtonBarEntriesFor(ButtonPanelArea buttonPanelArea) {
        // An absent area yields a new empty array, but an area mapped to null returns null. Stored
        // arrays are returned without cloning, unlike the context menu entries.
        return this.buttonBarEntries.getOrDefault(buttonPanelArea, new ButtonBarEntry[0]);
    }

    @Override
    public String toString() {
        // Adds nothing to Object's class-name-and-hash output.
        return super.toString();
    }
}
