/*
 * Collects application-wide settings in one mutable singleton and seeds its defaults when the
 * class is initialized. The defaults come from JVM system properties, Configuration lookups and
 * the Swing look and feel. Callers get the instance through configurator(), change values with
 * chained setters that each return the same object, and then call configure(). configure() copies
 * every value into the XCNFSettings and XCNFUISettings singletons and marks each one as
 * configured. Because of that flag, a second call to configure() fails with
 * ConfigurationException.
 */
package xcnf.core.app;

import java.awt.Color;
import java.awt.SystemColor;
import java.text.DecimalFormatSymbols;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

import xcnf.core.Configuration;
import xcnf.core.Global;
import xcnf.core.app.XCNFSettings.ButtonPanelArea;
import xcnf.core.util.XColourUtils;
import xcnf.core.view.ViewNameModifier;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.export.ExportDialog.GenericExportType;
import xcnf.core.view.panel.StdFunc.ActionType;
import xcnf.core.view.panel.buttonbar.ButtonBarEntry;
import xcnf.core.view.panel.buttonbar.EmptyEntry;
import xcnf.core.view.panel.menu.ActionEntry;
import xcnf.core.view.panel.menu.ContextMenuEntry;
import xcnf.core.view.panel.menu.CrossTableMenu;
import xcnf.core.view.panel.menu.LinkEntries;
import xcnf.core.view.panel.menu.Separator;
import xcnf.core.view.panel.menu.SubMenuEntry;

/**
 * Mutable class which allows global configuration for {@link XCNFSettings}.
 */
public final class XCNFSettingsConfigurator {

    /**
     * Choice of wildcard character handed to XCNFSettings.setWildCard by configure(); each
     * constant carries the char that getWildcardSymbol() returns, and PERCENT is the default set
     * in the constructor.
     */
    public enum Wildcard {

        PERCENT('%'),
        ASTERIKS('*');

        private final char wildcardSymbol;

        Wildcard(final char wildcardSymbol) {
            this.wildcardSymbol = wildcardSymbol;
        }

        public char getWildcardSymbol() {
            return wildcardSymbol;
        }
    }

    /**
     * Created eagerly during class initialization, so the UIManager values and system properties
     * read in the constructor are those present when this class is first used.
     */
    private static final XCNFSettingsConfigurator INSTANCE = new XCNFSettingsConfigurator();
    /**
     * Argument passed to EmptyEntry.of for the two spacer entries in the default MIDDLE area.
     */
    private static final int DEFAULT_BUTTON_GAP = 10;

    /**
     * Defaults to true in the constructor and is still forwarded by configure() despite the
     * deprecation.
     */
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
    private Wildcard wildcard;
    /**
     * Final and without a setter, so it stays at the value read from the customNotNull property;
     * the same value also picks the default notNullColor.
     */
    private final boolean alwaysShowNotNullColor;
    private Color notNullColor;
    private int maxDecPlaces;
    private int minDecPlaces;
    private Locale formatLocale;
    private char decimalFormatGroupingSeparator;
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
     * Holds the defaults built in the constructor until contextMenuEntries() replaces them with a
     * copy of the caller's array.
     */
    private ContextMenuEntry[] contextMenuEntries;
    private ViewNameModifier viewNameModifier;
    /**
     * Starts as an empty array and its setter rejects null, so configure() never hands over a null
     * array.
     */
    private ExportDialog.GenericExportType[] disabledExportTypes = new ExportDialog.GenericExportType[0];

    private Color enabledColor;
    private Color readonlyColor;
    private Color readonlyBackgroundColor;
    private Color disabledColor;
    private Color editableColor;
    private Border fieldBorder;
    private Color editColor;
    /**
     * The default map fills UPPER, MIDDLE and LOWER and already contains UP, DOWN and
     * EXPAND_REDUCE, the entries that buttonBarEntries() treats as mandatory.
     */
    private final Map<ButtonPanelArea, ButtonBarEntry[]> buttonBarEntries = new EnumMap<>(ButtonPanelArea.class);

    /**
     * Fields not assigned here keep Java defaults: saveSel, crossTable, layoutQuestion,
     * markOnLink, doubleFormatGroupingUsed and suppressErrorMessages are false, staticViews is 0
     * and viewNameModifier is null.
     */
    private XCNFSettingsConfigurator() {
        // Do not allow instance creation
        legacyClassNameMappingEnabled = true;
        viewCacheEnabled = true;
        maxDecPlaces = 12;
        minDecPlaces = 1;
        // Integer.getInteger returns the default 0 both when the property is absent and when its
        // value is not a valid integer.
        tableColSpace = Integer.getInteger("xcnf.layout.tableColSpace", 0);
        wildcard = Wildcard.PERCENT;
        decimalFormatGroupingSeparator = ' ';
        defaultExportProfil = "default";
        formatLocale = Locale.GERMANY;
        // Boolean.parseBoolean enables this only for a case-insensitive "true"; any other value,
        // or null, gives false.
        boolean customNotNull = Boolean.parseBoolean(Configuration.getSystemProperty("xcnf.layout.customNotNull",
                "xcnf.basicPackage.Global.uisBw"));
        alwaysShowNotNullColor = customNotNull;
        notNullColor = customNotNull ? XColourUtils.getColor(51) : Color.RED;
        // Export stays enabled unless the property is exactly "0"; an absent property also leaves
        // it enabled.
        xlsExp = !"0".equals(System.getProperty("xcnf.xlsExp")); //$NON-NLS-1$
        // Only the exact string "1" enables it; a null result compares as false without error.
        customCheckBox = "1".equals(Configuration.getSystemProperty("xcnf.layout.customCheckBox", "xcnf.ccb")); //$NON-NLS-1$ //$NON-NLS-2$
        fitFrameToPane = true;
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case.
        fullScreen = Boolean.getBoolean("xcnf.frame.maximum"); //$NON-NLS-1$
        disableCopyCellShortcut = Boolean.getBoolean("xcnf.disableCopyCellShortcut"); //$NON-NLS-1$
        systemType = getSystemTypeFor(System.getProperty("xcnf.variant")); //$NON-NLS-1$
        // Legacy mode starts on only for a recognized variant: xcnf.variant=BY gives FAQHYD and so
        // true, while an unset or unknown variant gives UNKNOWN and so false.
        saveSelLegacyMode = systemType != Global.SystemType.UNKNOWN;
        contextMenuEntries = new ContextMenuEntry[] {
                /* 0 */ActionEntry.of(ActionType.INSERT),
                /* 1 */ActionEntry.of(ActionType.SAVE),
                /* 2 */ActionEntry.of(ActionType.DELETE),
                /* 3 */ActionEntry.of(ActionType.VALIDATE),
                /* 4 */ActionEntry.of(ActionType.VALIDATE_FULL),
                /* 5 */ActionEntry.of(ActionType.REFRESH),
                /* - */Separator.of(),
                /* 6 */ActionEntry.of(ActionType.COPY),
                /* 7 */ActionEntry.of(ActionType.PASTE),
                /* 8 */ActionEntry.of(ActionType.INSERT_COPY),
                /* 9 */ActionEntry.of(ActionType.MULTIPLE_EDIT),
                /* - */Separator.of(),
                /* 10 */ActionEntry.of(ActionType.SORT),
                /* 11 */ActionEntry.of(ActionType.UP),
                /* 12 */ActionEntry.of(ActionType.DOWN),
                /* 13 */ActionEntry.of(ActionType.SELECT),
                /* - */Separator.of(),
                /* 14 */ActionEntry.of(ActionType.EXPORT),
                /* 15 */ActionEntry.of(ActionType.XLSX_EXPORT),
                /* 16 */ActionEntry.of(ActionType.IMPORT),
                /* 17 */CrossTableMenu.of(),
                /* - */Separator.of(),
                /* 18 */SubMenuEntry.of("Einstellungen", //$NON-NLS-1$
                        ActionEntry.of(ActionType.CONFIG_TABLE),
                        ActionEntry.of(ActionType.CONFIG_FILTER),
                        ActionEntry.of(ActionType.CONFIG_MASK),
                        ActionEntry.of(ActionType.CONFIG_SELECT),
                        ActionEntry.of(ActionType.COLUMNS_OPTIMAL),
                        ActionEntry.of(ActionType.SAVE_LAYOUT),
                        ActionEntry.of(ActionType.LOAD_LAYOUT),
                        ActionEntry.of(ActionType.DELETE_LAYOUT)),
                /* - */Separator.of(),
                /* 19 */LinkEntries.of(),
                /* - */Separator.of(),
                /* 20 */ActionEntry.of(ActionType.HELP),
                /* 21 */ActionEntry.of(ActionType.OPEN),
                /* 22 */ActionEntry.of(ActionType.RENAME),
                /* 23 */ActionEntry.of(ActionType.HISTORY),
        };
        // The spacers here use EmptyEntry.of() without an argument, unlike the MIDDLE spacers,
        // which pass DEFAULT_BUTTON_GAP.
        buttonBarEntries.put(ButtonPanelArea.UPPER, new ButtonBarEntry[] {
                /* 00 */ActionEntry.of(ActionType.CONFIG_TABLE),
                /* 01 */ActionEntry.of(ActionType.CONFIG_FILTER),
                /* 02 */ActionEntry.of(ActionType.CONFIG_MASK),
                /* 03 */ActionEntry.of(ActionType.CONFIG_SELECT),
                /* 04 */EmptyEntry.of(),
                /* 05 */ActionEntry.of(ActionType.SORT),
                /* 06 */ActionEntry.of(ActionType.SELECT),
                /* 07 */ActionEntry.of(ActionType.EXPORT),
                /* 08 */ActionEntry.of(ActionType.IMPORT),
                /* 09 */EmptyEntry.of(),
                /* 10 */ActionEntry.of(ActionType.UP),
                /* 11 */ActionEntry.of(ActionType.DOWN),
                /* 12 */ActionEntry.of(ActionType.COPY),
                /* 13 */ActionEntry.of(ActionType.PASTE) });
        buttonBarEntries.put(ButtonPanelArea.MIDDLE, new ButtonBarEntry[] {
                /* 0 */ActionEntry.of(ActionType.INSERT),
                /* 1 */ActionEntry.of(ActionType.INSERT_COPY),
                /* 2 */EmptyEntry.of(DEFAULT_BUTTON_GAP),
                /* 3 */ActionEntry.of(ActionType.DELETE),
                /* 4 */EmptyEntry.of(DEFAULT_BUTTON_GAP) });
        buttonBarEntries.put(ButtonPanelArea.LOWER, new ButtonBarEntry[] {
                /* 0 */ActionEntry.of(ActionType.REFRESH),
                /* 1 */ActionEntry.of(ActionType.SAVE_LAYOUT),
                /* 2 */ActionEntry.of(ActionType.SAVE),
                /* 3 */ActionEntry.of(ActionType.EXPAND_REDUCE) });

        // UIManager.getColor returns null for a key the installed look and feel does not define,
        // and configure() passes such a null on unchanged.
        enabledColor = UIManager.getColor("TextField.background");
        readonlyBackgroundColor = UIManager.getColor("TextField.inactiveBackground");
        // readonlyColor and editableColor both start as the text field foreground colour.
        readonlyColor = UIManager.getColor("TextField.foreground");
        editableColor = UIManager.getColor("TextField.foreground");
        disabledColor = UIManager.getColor("Panel.background");
        // When the value is present, it must be at least 12 characters long, with three-digit red,
        // green and blue fields at positions 1 to 3, 5 to 7 and 9 to 11; a shorter string makes
        // substring throw StringIndexOutOfBoundsException.
        String editColorRGB = Configuration.getSystemProperty("xcnf.layout.editColor", "EC");
        if (editColorRGB != null) {
            // For example, "[240,230,200]" gives red 240, green 230 and blue 200; a field that is
            // not a plain integer, such as " 12", falls back to 240.
            int red = NumberUtils.toInt(editColorRGB.substring(1, 4), 240);
            int green = NumberUtils.toInt(editColorRGB.substring(5, 8), 240);
            int blue = NumberUtils.toInt(editColorRGB.substring(9, 12), 240);
            editColor = new Color(red, green, blue);
        } else {
            // Used only when the property lookup returns null.
            editColor = SystemColor.info;
        }
        fieldBorder = UIManager.getBorder("TextField.border");
    }

    /**
     * Every caller receives the same shared object, so changes made anywhere before configure()
     * all take effect.
     */
    public static XCNFSettingsConfigurator configurator() {
        return INSTANCE;
    }

    //@formatter:off
    //CHECKSTYLE:OFF
    @Deprecated(forRemoval = true, since = "11.0")
    public XCNFSettingsConfigurator legacyClassNameMappingEnabled(boolean legacyClassNameMappingEnabled) { this.legacyClassNameMappingEnabled = legacyClassNameMappingEnabled; return this; }
    /**
     * Still forwarded by configure() like the other flags.
     */
    @Deprecated(forRemoval = true, since = "11.2")
    public XCNFSettingsConfigurator memorizeRawUserPassword(boolean memorizeRawUserPassword) { this.memorizeRawUserPassword = memorizeRawUserPassword; return this; }
    public XCNFSettingsConfigurator viewCacheEnabled(boolean viewCacheEnabled) { this.viewCacheEnabled = viewCacheEnabled; return this; }
    public XCNFSettingsConfigurator repeatEagerLoadingOnStartOnAccessProfileChange(boolean repeatEagerLoadingOnStartOnAccessProfileChange) { this.repeatEagerLoadingOnStartOnAccessProfileChange = repeatEagerLoadingOnStartOnAccessProfileChange; return this; }
    public XCNFSettingsConfigurator saveSel(boolean saveSel) { this.saveSel = saveSel; return this; }
    /**
     * Overrides the default derived from xcnf.variant in the constructor.
     */
    public XCNFSettingsConfigurator saveSelLegacyMode(boolean saveSelLegacyMode) { this.saveSelLegacyMode = saveSelLegacyMode; return this; }
    public XCNFSettingsConfigurator crossTable(boolean crossTable) { this.crossTable = crossTable; return this; }
    /**
     * Mark records linked on the current selected record.
     */
    public XCNFSettingsConfigurator markOnLink(boolean markOnLink) { this.markOnLink = markOnLink; return this; }
    public XCNFSettingsConfigurator layoutQuestion(boolean layoutQuestion) { this.layoutQuestion = layoutQuestion; return this; }
    public XCNFSettingsConfigurator xlsExp(boolean xlsExp) { this.xlsExp = xlsExp; return this; }
    public XCNFSettingsConfigurator wildcard(Wildcard wildcard) { this.wildcard = wildcard; return this; }
    public XCNFSettingsConfigurator notNullColor(Color notNullColor) { this.notNullColor = notNullColor; return this; }
    /**
     * Stored without checking it against minDecPlaces; the defaults are 1 and 12, and
     * configureNumberFormats passes both on as set.
     */
    public XCNFSettingsConfigurator maxDecPlaces(int maxDecPlaces) { this.maxDecPlaces = maxDecPlaces; return this; }
    /**
     * Replaces only the grouping separator of the locale's DecimalFormatSymbols; the decimal
     * separator still comes from formatLocale.
     */
    public XCNFSettingsConfigurator decimalFormatGroupingSeparator(char decimalFormatGroupingSeparator) { this.decimalFormatGroupingSeparator = decimalFormatGroupingSeparator; return this; }
    public XCNFSettingsConfigurator minDecPlaces(int minDecPlaces) { this.minDecPlaces = minDecPlaces; return this; }
    public XCNFSettingsConfigurator formatLocale(Locale formatLocale) { this.formatLocale = formatLocale; return this; }
    public XCNFSettingsConfigurator doubleFormatGroupingUsed(boolean doubleFormatGroupingUsed) { this.doubleFormatGroupingUsed = doubleFormatGroupingUsed; return this; }
    public XCNFSettingsConfigurator customCheckBox(boolean customCheckBox) { this.customCheckBox = customCheckBox; return this; }
    public XCNFSettingsConfigurator fitFrameToPane(boolean fitFrameToPane) { this.fitFrameToPane = fitFrameToPane; return this; }
    public XCNFSettingsConfigurator tableColSpace(int tableColSpace) { this.tableColSpace = tableColSpace; return this; }
    public XCNFSettingsConfigurator staticViews(int staticViews) { this.staticViews = staticViews; return this; }
    public XCNFSettingsConfigurator defaultExportProfil(String defaultExportProfil) { this.defaultExportProfil = defaultExportProfil; return this; }
    /**
     * Changes only systemType; saveSelLegacyMode keeps the value computed from xcnf.variant unless
     * it is set separately.
     */
    public XCNFSettingsConfigurator systemType(Global.SystemType systemType) { this.systemType = systemType; return this; }
    /**
     * Configure if the application window is maximized on init.
     */
    public XCNFSettingsConfigurator fullScreen(boolean fullScreen) { this.fullScreen = fullScreen; return this; }
    /**
     * Disable the copy shortcut for cell values.
     */
    public XCNFSettingsConfigurator disableCopyCellShortcut(boolean disableCopyCellShortcut) { this.disableCopyCellShortcut = disableCopyCellShortcut; return this; }
    /**
     * Suppress error messages.
     */
    public XCNFSettingsConfigurator suppressErrorMessages(boolean suppressErrorMessages) { this.suppressErrorMessages = suppressErrorMessages; return this; }
    /**
     * Stores a shallow copy, so later changes to the caller's array do not reach this object,
     * although the entries themselves are shared; a null argument throws NullPointerException.
     */
    public XCNFSettingsConfigurator contextMenuEntries(ContextMenuEntry[] contextMenuEntries) { this.contextMenuEntries = contextMenuEntries.clone(); return this; }
    public XCNFSettingsConfigurator viewNameModifier(ViewNameModifier viewNameModifier) { this.viewNameModifier = viewNameModifier; return this; }
    //CHECKSTYLE:ON
    //@formatter:on

    private static void addActionToArea(Map<ButtonPanelArea, ButtonBarEntry[]> buttonBarEntries, ButtonPanelArea area, ActionType actionToAdd) {
        // For an absent area, merge stores the new one-element array; for a present area,
        // ArrayUtils.addAll returns a new array with the action appended at the end, so [SORT]
        // becomes [SORT, UP].
        buttonBarEntries.merge(area, new ActionEntry[] { ActionEntry.of(actionToAdd) }, ArrayUtils::addAll);
    }

    /**
     * Configure button bar entries. Bar entries which indicate expand/reduce and sort up/down are mandatory and inserted
     * automatically when missing.
     */
    public final XCNFSettingsConfigurator buttonBarEntries(Map<ButtonPanelArea, ButtonBarEntry[]> buttonBarEntries) {
        // Each entry is compared with a freshly made ActionEntry.of(...) through equals, so an
        // entry is detected only if ActionEntry equality matches entries of the same action type.
        boolean isExpandReducePresent = false;
        boolean isUpPresent = false;
        boolean isDownPresent = false;
        for (ButtonPanelArea area : ButtonPanelArea.values()) {
            // getOrDefault treats an area missing from the map as empty, but an area mapped to a
            // null array makes the loop throw NullPointerException.
            for (ButtonBarEntry entry : buttonBarEntries.getOrDefault(area, new ButtonBarEntry[0])) {
                if (Objects.equals(entry, ActionEntry.of(ActionType.EXPAND_REDUCE))) {
                    isExpandReducePresent = true;
                } else if (Objects.equals(entry, ActionEntry.of(ActionType.UP))) {
                    isUpPresent = true;
                } else if (Objects.equals(entry, ActionEntry.of(ActionType.DOWN))) {
                    isDownPresent = true;
                }
            }
        }
        // add mandatory buttons if not present
        if (!isExpandReducePresent) {
            // For example, a map holding only MIDDLE entries ends with LOWER = [EXPAND_REDUCE] and
            // UPPER = [UP, DOWN]. The additions are written into the caller's map, so an
            // unmodifiable map such as Map.of throws UnsupportedOperationException here.
            addActionToArea(buttonBarEntries, ButtonPanelArea.LOWER, ActionType.EXPAND_REDUCE);
        }
        if (!isUpPresent) {
            // UP is merged before DOWN, so when both are missing they are appended to UPPER in
            // that order.
            addActionToArea(buttonBarEntries, ButtonPanelArea.UPPER, ActionType.UP);
        }
        if (!isDownPresent) {
            addActionToArea(buttonBarEntries, ButtonPanelArea.UPPER, ActionType.DOWN);
        }

        // Replaces the whole default map, so an area absent from the argument is dropped, except
        // UPPER and LOWER when mandatory actions had to be added to them.
        this.buttonBarEntries.clear();
        this.buttonBarEntries.putAll(buttonBarEntries);
        return this;
    }

    //@formatter:off
    //CHECKSTYLE:OFF
    public XCNFSettingsConfigurator enabledColor(Color enabledColor) { this.enabledColor = enabledColor; return this; }
    /**
     * Defaults to the same text field foreground colour as readonlyColor.
     */
    public XCNFSettingsConfigurator editableColor(Color editableColor) { this.editableColor = editableColor; return this; }
    public XCNFSettingsConfigurator readonlyColor(Color readonlyColor) { this.readonlyColor = readonlyColor; return this; }
    public XCNFSettingsConfigurator readonlyBackgroundColor(Color readonlyBackgroundColor) { this.readonlyBackgroundColor = readonlyBackgroundColor; return this; }
    public XCNFSettingsConfigurator disabledColor(Color disabledColor) { this.disabledColor = disabledColor; return this; }
    public XCNFSettingsConfigurator fieldBorder(Border fieldBorder) { this.fieldBorder = fieldBorder; return this; }
    /**
     * The varargs array is stored as passed, and a call without arguments sets an empty array;
     * passing an explicit null throws NullPointerException.
     */
    public XCNFSettingsConfigurator disabledExportTypes(GenericExportType... disabledExportTypes) { this.disabledExportTypes = Objects.requireNonNull(disabledExportTypes); return this; }
    public XCNFSettingsConfigurator editColor(Color editColor) { this.editColor = editColor; return this; }
    // CHECKSTYLE:ON
    //@formatter:on

    public void configure() throws ConfigurationException {
        // This check runs before anything is written, so a repeated call leaves XCNFSettings
        // unchanged.
        if (XCNFSettings.isConfigured()) {
            throw new ConfigurationException("XCNFSettings.instance() is already configured");
        }

        // Number formats are applied before the other global flags.
        configureNumberFormats();

        // Global settings
        XCNFSettings.instance().setLegacyClassNameMappingEnabled(legacyClassNameMappingEnabled);
        XCNFSettings.instance().setMemorizeRawUserPassword(memorizeRawUserPassword);
        XCNFSettings.instance().setViewCacheEnabled(viewCacheEnabled);
        XCNFSettings.instance().setCrossTable(crossTable);
        XCNFSettings.instance().setLayoutQuestion(layoutQuestion);
        XCNFSettings.instance().setMarkOnLink(markOnLink);
        XCNFSettings.instance().setSaveSel(saveSel);
        XCNFSettings.instance().setSaveSelLegacyMode(saveSelLegacyMode);
        XCNFSettings.instance().setXlsExp(xlsExp);
        XCNFSettings.instance().setNotNullColor(notNullColor);
        XCNFSettings.instance().setAlwaysShowNotNullColor(alwaysShowNotNullColor);
        XCNFSettings.instance().setWildCard(wildcard);
        XCNFSettings.instance().setCustomCheckBox(customCheckBox);
        XCNFSettings.instance().setFitFrameToPane(fitFrameToPane);
        XCNFSettings.instance().setTableColSpace(tableColSpace);
        XCNFSettings.instance().setStaticViews(staticViews);
        XCNFSettings.instance().setDefaultExportProfil(defaultExportProfil);
        XCNFSettings.instance().setFullScreen(fullScreen);
        XCNFSettings.instance().setDisableCopyCellShortcut(disableCopyCellShortcut);
        XCNFSettings.instance().setSystemType(systemType);
        XCNFSettings.instance().setSuppressErrorMessages(suppressErrorMessages);
        XCNFSettings.instance().setContextMenuEntries(contextMenuEntries);
        XCNFSettings.instance().setViewNameModifier(viewNameModifier);
        XCNFSettings.instance().setButtonBarEntries(buttonBarEntries);
        XCNFSettings.instance().setDisabledExportTypes(disabledExportTypes);
        XCNFSettings.instance().setRepeatEagerLoadingOnStartOnAccessProfileChange(repeatEagerLoadingOnStartOnAccessProfileChange);
        // XCNFSettings is marked configured before the UI check below. If XCNFUISettings is
        // already configured, the exception leaves the global settings applied, and any later
        // configure() call fails at the first check.
        XCNFSettings.instance().setConfigured(true);

        if (XCNFUISettings.isConfigured()) {
            throw new ConfigurationException("XCNFUISettings are already configured");
        }

        // UI settings
        XCNFUISettings xcnfUiSettings = XCNFUISettings.INSTANCE;
        // These are the colours and border read from UIManager at construction unless a setter
        // replaced them.
        xcnfUiSettings.setEnabledColor(enabledColor);
        xcnfUiSettings.setReadonlyColor(readonlyColor);
        xcnfUiSettings.setreadonlyBackgroundColor(readonlyBackgroundColor);
        xcnfUiSettings.setDisabledColor(disabledColor);
        xcnfUiSettings.setFieldBorder(fieldBorder);
        xcnfUiSettings.setEditColor(editColor);
        xcnfUiSettings.setEditableColor(editableColor);
        xcnfUiSettings.setConfigured(true);
    }

    private void configureNumberFormats() {
        // With the defaults, Locale.GERMANY gives ',' as decimal separator and its grouping
        // separator is replaced by a space, so with grouping used 1234567,5 would be written as "1
        // 234 567,5".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(formatLocale);
        dfs.setGroupingSeparator(decimalFormatGroupingSeparator);
        XCNFSettings.instance().setDecimalFormatSymbols(dfs);
        XCNFSettings.instance().setFormatLocale(formatLocale);
        XCNFSettings.instance().setMinDecPlaces(minDecPlaces);
        XCNFSettings.instance().setMaxDecPlaces(maxDecPlaces);
        // Defaults to false, so the space separator only shows once doubleFormatGroupingUsed(true)
        // is set.
        XCNFSettings.instance().setDoubleFormatGroupingUsed(doubleFormatGroupingUsed);
    }

    /**
     * Matching ignores case by lower-casing with the default locale: "BW" and "bw" both give
     * GEQUA, "Th" gives FISGEW, and null or any other code gives UNKNOWN.
     */
    public static Global.SystemType getSystemTypeFor(String systemType) {
        if (systemType == null) {
            return Global.SystemType.UNKNOWN;
        }
        return switch (systemType.toLowerCase()) {
            case "by" -> Global.SystemType.FAQHYD; //$NON-NLS-1$
            case "bw" -> Global.SystemType.GEQUA; //$NON-NLS-1$
            case "th" -> Global.SystemType.FISGEW; //$NON-NLS-1$
            default -> Global.SystemType.UNKNOWN;
        };
    }
}
