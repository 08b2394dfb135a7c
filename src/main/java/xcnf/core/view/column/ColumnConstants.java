/*
 * Holds string constants whose values serve as column names: a general block, a block of five
 * values starting with "$", a block headed "Diagram" and one trailing entry. The class has no
 * behaviour and no state beyond these fields. Each field is a public static final String set from
 * a literal, so each is a compile-time constant that referencing classes copy into their own
 * bytecode. Outside the "$" block, each value is the field name with the "_COLUMN_NAME" suffix
 * removed, so one can be derived from the other. Nothing in the class depends on declaration
 * order.
 */
package xcnf.core.view.column;

/**
 * The suppressed names are IDE inspection keys, not javac warnings. The Java language requires
 * compilers to ignore SuppressWarnings names they do not recognise, so the annotation changes no
 * build output. It only silences those inspections for the whole class, including the hint that
 * the public fields could have narrower access.
 */
@SuppressWarnings({
        "javadoc", "WeakerAccess",
        "DuplicateStringLiteralInspection"
})
public final class ColumnConstants {
    // The value is inlined at compile time into every class that reads it. Editing a literal here
    // only reaches callers once they are recompiled; a class built against the old value keeps
    // using the old text. Example of the naming rule: ADD_COLUMN_TYPE_COLUMN_NAME holds
    // "ADD_COLUMN_TYPE", the field name minus its suffix.
    public static final String ADD_COLUMN_TYPE_COLUMN_NAME = "ADD_COLUMN_TYPE";
    public static final String AGG_DISPLAY_COLUMN_NAME = "AGG_DISPLAY";
    public static final String AGG_FUNC_COLUMN_NAME = "AGG_FUNC";
    public static final String AGG_PARAM_COLUMN_NAME = "AGG_PARAM";
    // The block is only roughly alphabetical: ALIGN_NR precedes ALIGNMENT, and INIT_TYPE precedes
    // INIT_PARAMS. Before adding an entry, search by value rather than by position, so that a
    // second field holding an existing value is not introduced.
    public static final String ALIGN_NR_COLUMN_NAME = "ALIGN_NR";
    public static final String ALIGNMENT_COLUMN_NAME = "ALIGNMENT";
    public static final String ALL_DETAILS_COLUMN_NAME = "ALL_DETAILS";
    public static final String APP_ID_COLUMN_NAME = "APP_ID";
    public static final String B_BIG_COLUMN_NAME = "B_BIG";
    public static final String B_CL_COLUMN_NAME = "B_CL";
    public static final String BDO_NR_COLUMN_NAME = "BDO_NR";
    // Values are upper case and String.equals is case-sensitive. A lookup with "c_cols" therefore
    // does not match this constant, while "c_cols".equalsIgnoreCase("C_COLS") returns true.
    public static final String C_COLS_COLUMN_NAME = "C_COLS";
    public static final String C_COLUMN_LABEL_COLUMN_NAME = "C_COLUMN_LABEL";
    public static final String C_FCOL_SIZE_COLUMN_NAME = "C_FCOL_SIZE";
    public static final String C_FIELD_CSS_COLUMN_NAME = "C_FIELD_CSS";
    public static final String C_SCOL_SIZE_COLUMN_NAME = "C_SCOL_SIZE";
    public static final String C_TYPE_COLUMN_NAME = "C_TYPE";
    public static final String C_VALUE_CSS_COLUMN_NAME = "C_VALUE_CSS";
    public static final String C_VCOL_SIZE_COLUMN_NAME = "C_VCOL_SIZE";
    public static final String CACHED_COLUMN_NAME = "CACHED";
    public static final String CHARSET_COLUMN_NAME = "CHARSET";
    public static final String CLS_COLUMN_NAME = "CLS";
    public static final String CMD_PANEL_PARAMS_COLUMN_NAME = "CMD_PANEL_PARAMS";
    public static final String CMD_PANEL_TYPE_COLUMN_NAME = "CMD_PANEL_TYPE";
    public static final String COLUMN_LABEL_COLUMN_NAME = "COLUMN_LABEL";
    public static final String COLUMN_LAYOUT_COLUMN_NAME = "COLUMN_LAYOUT";
    public static final String COLUMN_MODIFIER_COLUMN_NAME = "COLUMN_MODIFIER";
    // This value is "COLUMN_NAME", the same text as the suffix every field here carries.
    // KEY_COLUMN_COLUMN_NAME, ROW_COLUMN_COLUMN_NAME, TITLE_COLUMN_COLUMN_NAME and
    // VALUE_COLUMN_COLUMN_NAME likewise keep "_COLUMN" in their values. Deriving a value from a
    // field name must therefore cut only the final "_COLUMN_NAME": "COLUMN_NAME_COLUMN_NAME"
    // becomes "COLUMN_NAME", not an empty string.
    public static final String COLUMN_NAME_COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_TYPE_COLUMN_NAME = "COLUMN_TYPE";
    public static final String COLUMN_WIDTH_COLUMN_NAME = "COLUMN_WIDTH";
    public static final String CONSTRAINT_NAME_COLUMN_NAME = "CONSTRAINT_NAME";
    public static final String CONTEXT_COLUMN_NAME = "CONTEXT";
    public static final String CONTEXT_NR_COLUMN_NAME = "CONTEXT_NR";
    public static final String CRITERIA_MODIFIER_COLUMN_NAME = "CRITERIA_MODIFIER";
    public static final String CRITERIA_NAME_COLUMN_NAME = "CRITERIA_NAME";
    public static final String CRITERIA_NEGATED_COLUMN_NAME = "CRITERIA_NEGATED";
    public static final String CRITERIA_VALUE_COLUMN_NAME = "CRITERIA_VALUE";
    public static final String CSV_COL_DEF_COLUMN_NAME = "CSV_COL_DEF";
    public static final String CSV_COLUMN_MAP_COLUMN_NAME = "CSV_COLUMN_MAP";
    public static final String CSV_VAL_DEF_COLUMN_NAME = "CSV_VAL_DEF";
    public static final String DATA_PRECISION_COLUMN_NAME = "DATA_PRECISION";
    public static final String DATA_SCALE_COLUMN_NAME = "DATA_SCALE";
    public static final String DATA_SIZE_COLUMN_NAME = "DATA_SIZE";
    public static final String DATA_TYPE_COLUMN_NAME = "DATA_TYPE";
    // DATUM is a separate string from DATUM_VON and DATUM_BIS in the diagram block and from
    // HIST_DATUM. A prefix test such as startsWith("DATUM") matches three values here (DATUM,
    // DATUM_BIS and DATUM_VON), so exact equality is needed to pick this one.
    public static final String DATUM_COLUMN_NAME = "DATUM";
    public static final String DICT_NR_COLUMN_NAME = "DICT_NR";
    public static final String DIVIDER_LOCATION_COLUMN_NAME = "DIVIDER_LOCATION";
    public static final String EDITOR_PARAMS_COLUMN_NAME = "EDITOR_PARAMS";
    public static final String EDITOR_TYPE_COLUMN_NAME = "EDITOR_TYPE";
    public static final String ERZ_BENUTZER_NR_COLUMN_NAME = "ERZ_BENUTZER_NR";
    public static final String EXCEL_TYPE_COLUMN_NAME = "EXCEL_TYPE";
    public static final String EXPECTED_RES_COLUMN_NAME = "EXPECTED_RES";
    public static final String EXPORT_NAME_COLUMN_NAME = "EXPORT_NAME";
    public static final String EXPORT_TYPE_NR_COLUMN_NAME = "EXPORT_TYPE_NR";
    public static final String EXPR_COLUMN_NAME = "EXPR";
    public static final String EXPR_NR_COLUMN_NAME = "EXPR_NR";
    public static final String EXTRA_COLUMNS_COLUMN_NAME = "EXTRA_COLUMNS";
    public static final String FILTER_VALUE_COLUMN_NAME = "FILTER_VALUE";
    public static final String GRID_COLUMN_NAME = "GRID";
    public static final String HALIGN_COLUMN_NAME = "HALIGN";
    public static final String HIST_BEMERKUNG_COLUMN_NAME = "HIST_BEMERKUNG";
    public static final String HIST_BENUTZER_NR_COLUMN_NAME = "HIST_BENUTZER_NR";
    public static final String HIST_DATUM_COLUMN_NAME = "HIST_DATUM";
    public static final String HIST_NR_COLUMN_NAME = "HIST_NR";
    public static final String HW_COLUMN_NAME = "HW";
    public static final String I_NAME_COLUMN_NAME = "I_NAME";
    public static final String I_NR_COLUMN_NAME = "I_NR";
    public static final String I_TYPE_NR_COLUMN_NAME = "I_TYPE_NR";
    public static final String ID_COLUMN_NAME = "ID";
    public static final String IKEY_COLUMN_NAME = "IKEY";
    public static final String IMPACT_NR_COLUMN_NAME = "IMPACT_NR";
    public static final String INIT_TYPE_COLUMN_NAME = "INIT_TYPE";
    public static final String INIT_PARAMS_COLUMN_NAME = "INIT_PARAMS";
    public static final String INIT_SELECT_COLUMN_NAME = "INIT_SELECT";
    public static final String INTERVAL_COLUMN_NAME = "INTERVAL";
    public static final String IS_ENABLED_COLUMN_NAME = "IS_ENABLED";
    public static final String IS_KEY_COLUMN_NAME = "IS_KEY";
    public static final String IS_MODIFIED_COLUMN_NAME = "IS_MODIFIED";
    public static final String ISTEMPLATE_COLUMN_NAME = "ISTEMPLATE";
    public static final String ITEM_PANEL_COLUMN_NAME = "ITEM_PANEL";
    public static final String IVAL_COLUMN_NAME = "IVAL";
    // KEY, KEY_COLUMN, IKEY, KI_KEY, MASK_KEY, PROFILE_KEY and KEY_PARAMS all contain "KEY" but
    // are distinct values. Only equality against this constant selects the plain "KEY".
    public static final String KEY_COLUMN_NAME = "KEY";
    public static final String KEY_COLUMN_COLUMN_NAME = "KEY_COLUMN";
    public static final String KI_KEY_COLUMN_NAME = "KI_KEY";
    public static final String KI_SYMBOL_COLUMN_NAME = "KI_SYMBOL";
    // The prefixes L_FG_, LI_ET_, LI_L_, T_BG_, T_ET_, T_I_ET_, T_I_L_ and T_L_ each come as a
    // full triple ending in BLUE, GREEN and RED. A name built as prefix plus colour word therefore
    // always finds a declared value: "T_BG_" + "GREEN" gives "T_BG_GREEN", matching
    // T_BG_GREEN_COLUMN_NAME.
    public static final String L_FG_BLUE_COLUMN_NAME = "L_FG_BLUE";
    public static final String L_FG_GREEN_COLUMN_NAME = "L_FG_GREEN";
    public static final String L_FG_RED_COLUMN_NAME = "L_FG_RED";
    public static final String L_FNAME_COLUMN_NAME = "L_FNAME";
    public static final String LI_BORDER_TYPE_COLUMN_NAME = "LI_BORDER_TYPE";
    // The LI_E_, T_E_ and T_I_E_ prefixes each have exactly the four suffixes TOP, BOTTOM, LEFT
    // and RIGHT. Adding a side or a new prefix of this kind means adding all four fields to keep
    // the sets parallel.
    public static final String LI_E_BOTTOM_COLUMN_NAME = "LI_E_BOTTOM";
    public static final String LI_E_LEFT_COLUMN_NAME = "LI_E_LEFT";
    public static final String LI_E_RIGHT_COLUMN_NAME = "LI_E_RIGHT";
    public static final String LI_E_TOP_COLUMN_NAME = "LI_E_TOP";
    public static final String LI_ET_BLUE_COLUMN_NAME = "LI_ET_BLUE";
    // ET_ETCH appears under the same three prefixes as the ET_ colour triples (LI_, T_ and T_I_),
    // so each of those groups carries four ET_ values.
    public static final String LI_ET_ETCH_COLUMN_NAME = "LI_ET_ETCH";
    public static final String LI_ET_GREEN_COLUMN_NAME = "LI_ET_GREEN";
    public static final String LI_ET_RED_COLUMN_NAME = "LI_ET_RED";
    public static final String LI_L_BLUE_COLUMN_NAME = "LI_L_BLUE";
    public static final String LI_L_GREEN_COLUMN_NAME = "LI_L_GREEN";
    public static final String LI_L_RED_COLUMN_NAME = "LI_L_RED";
    // The LI_L_, T_L_ and T_I_L_ groups have identical suffix sets: BLUE, GREEN, RED, ROUNDED and
    // THICKNESS. In the T_L_ group ROUNDED is declared after THICKNESS, but the set is the same.
    public static final String LI_L_ROUNDED_COLUMN_NAME = "LI_L_ROUNDED";
    public static final String LI_L_THICKNESS_COLUMN_NAME = "LI_L_THICKNESS";
    // L_TEXT is declared after the LI_ entries although it sorts before them, and L_FNAME sits
    // above them. The values that start with "L_" are the three FG colours, FNAME and TEXT.
    public static final String L_TEXT_COLUMN_NAME = "L_TEXT";
    public static final String LABEL_COLUMN_NAME = "LABEL";
    public static final String LABEL_ALIGNMENT_COLUMN_NAME = "LABEL_ALIGNMENT";
    public static final String LAZY_COLUMN_NAME = "LAZY";
    public static final String LI_NAME_COLUMN_NAME = "LI_NAME";
    public static final String LOCKED_COLUMN_NAME = "LOCKED";
    public static final String MASK_COLOUR_NR_COLUMN_NAME = "MASK_COLOUR_NR";
    public static final String MASK_KEY_COLUMN_NAME = "MASK_KEY";
    public static final String MASK_LABEL_COLUMN_NAME = "MASK_LABEL";
    public static final String MASK_MODEL_COLUMN_NAME = "MASK_MODEL";
    public static final String MASK_PANE_COLUMN_NAME = "MASK_PANE";
    public static final String MASK_POSITION_COLUMN_NAME = "MASK_POSITION";
    public static final String MASK_VIEWPANEL_COLUMN_NAME = "MASK_VIEWPANEL";
    public static final String MI_COLUMN_NAME_COLUMN_NAME = "MI_COLUMN_NAME";
    public static final String MI_MASK_LABEL_COLUMN_NAME = "MI_MASK_LABEL";
    public static final String MI_STD_LABEL_COLUMN_NAME = "MI_STD_LABEL";
    public static final String NAME_COLUMN_NAME = "NAME";
    // NEW_RES numbering starts at 1 (NEW_RES1, NEW_RES2), unlike the VALUE series further down,
    // which begins with an unnumbered VALUE.
    public static final String NEW_RES1_COLUMN_NAME = "NEW_RES1";
    public static final String NEW_RES2_COLUMN_NAME = "NEW_RES2";
    public static final String NEW_SUCCESS_COLUMN_NAME = "NEW_SUCCESS";
    public static final String NEW_VALUE_COLUMN_NAME = "NEW_VALUE";
    // Short values such as "NR", "ID", "HW", "RW", "V1" and "V5" appear inside many longer ones.
    // "NR" alone occurs in ALIGN_NR, BDO_NR, DICT_NR, HIST_NR and others, so only equality
    // identifies these constants, never contains or endsWith.
    public static final String NR_COLUMN_NAME = "NR";
    public static final String NULL_FIRST_COLUMN_NAME = "NULL_FIRST";
    public static final String ON_TOP_COLUMN_NAME = "ON_TOP";
    public static final String OWNER_COLUMN_NAME = "OWNER";
    public static final String PANE_COLUMNS_COLUMN_NAME = "PANE_COLUMNS";
    public static final String PANE_PARAMS_COLUMN_NAME = "PANE_PARAMS";
    public static final String PANE_POSITION_COLUMN_NAME = "PANE_POSITION";
    public static final String PANE_TYPE_COLUMN_NAME = "PANE_TYPE";
    public static final String PARAMS_COLUMN_NAME = "PARAMS";
    public static final String POS_COLUMN_NAME = "POS";
    public static final String PROFILE_KEY_COLUMN_NAME = "PROFILE_KEY";
    public static final String PROFILE_NAME_COLUMN_NAME = "PROFILE_NAME";
    public static final String PROFILE_NR_COLUMN_NAME = "PROFILE_NR";
    public static final String PROPERTIES_COLUMN_NAME = "PROPERTIES";
    public static final String QUERY_COLUMN_NAME = "QUERY";
    public static final String R_OWNER_COLUMN_NAME = "R_OWNER";
    public static final String R_CONSTRAINT_NAME_COLUMN_NAME = "R_CONSTRAINT_NAME";
    public static final String RCD_COLUMN_NAME = "RCD";
    public static final String RCM_COLUMN_NAME = "RCM";
    public static final String RCN_COLUMN_NAME = "RCN";
    public static final String RECORD_NR_COLUMN_NAME = "RECORD_NR";
    public static final String REGEX_COLUMN_NAME = "REGEX";
    public static final String RENDERER_COLUMN_NAME = "RENDERER";
    public static final String ROW_COLUMN_COLUMN_NAME = "ROW_COLUMN";
    public static final String RW_COLUMN_NAME = "RW";
    public static final String RWS_COLUMN_NAME = "RWS";
    public static final String SELECT_ENABLED_COLUMN_NAME = "SELECT_ENABLED";
    public static final String SL_NAME_COLUMN_NAME = "SL_NAME";
    // As literals, these values are interned by the JVM. Strings built at runtime or read from
    // elsewhere are not guaranteed to be the same objects, so comparison against these constants
    // must use equals rather than ==.
    public static final String SORT_COLUMN_NAME = "SORT";
    public static final String SORT_ALL_COLUMN_NAME = "SORT_ALL";
    public static final String SORTIERUNG_COLUMN_NAME = "SORTIERUNG";
    public static final String SWITCH_REND_COLUMN_NAME = "SWITCH_REND";
    public static final String T_BG_BLUE_COLUMN_NAME = "T_BG_BLUE";
    public static final String T_BG_GREEN_COLUMN_NAME = "T_BG_GREEN";
    public static final String T_BG_RED_COLUMN_NAME = "T_BG_RED";
    public static final String T_BORDER_TYPE_COLUMN_NAME = "T_BORDER_TYPE";
    public static final String T_E_BOTTOM_COLUMN_NAME = "T_E_BOTTOM";
    public static final String T_E_LEFT_COLUMN_NAME = "T_E_LEFT";
    public static final String T_E_RIGHT_COLUMN_NAME = "T_E_RIGHT";
    public static final String T_E_TOP_COLUMN_NAME = "T_E_TOP";
    public static final String T_ET_BLUE_COLUMN_NAME = "T_ET_BLUE";
    public static final String T_ET_ETCH_COLUMN_NAME = "T_ET_ETCH";
    public static final String T_ET_GREEN_COLUMN_NAME = "T_ET_GREEN";
    public static final String T_ET_RED_COLUMN_NAME = "T_ET_RED";
    // T_HGAP pairs with T_VGAP further down. Both sit in the T_ group, and neither has a T_I_
    // counterpart.
    public static final String T_HGAP_COLUMN_NAME = "T_HGAP";
    public static final String T_I_BORDER_TYPE_COLUMN_NAME = "T_I_BORDER_TYPE";
    public static final String T_I_E_BOTTOM_COLUMN_NAME = "T_I_E_BOTTOM";
    public static final String T_I_E_LEFT_COLUMN_NAME = "T_I_E_LEFT";
    public static final String T_I_E_RIGHT_COLUMN_NAME = "T_I_E_RIGHT";
    public static final String T_I_E_TOP_COLUMN_NAME = "T_I_E_TOP";
    public static final String T_I_ET_BLUE_COLUMN_NAME = "T_I_ET_BLUE";
    public static final String T_I_ET_ETCH_COLUMN_NAME = "T_I_ET_ETCH";
    public static final String T_I_ET_GREEN_COLUMN_NAME = "T_I_ET_GREEN";
    public static final String T_I_ET_RED_COLUMN_NAME = "T_I_ET_RED";
    public static final String T_I_L_BLUE_COLUMN_NAME = "T_I_L_BLUE";
    public static final String T_I_L_GREEN_COLUMN_NAME = "T_I_L_GREEN";
    public static final String T_I_L_RED_COLUMN_NAME = "T_I_L_RED";
    public static final String T_I_L_ROUNDED_COLUMN_NAME = "T_I_L_ROUNDED";
    public static final String T_I_L_THICKNESS_COLUMN_NAME = "T_I_L_THICKNESS";
    // The T_I_T_ and T_T_ groups carry the same six suffixes: FNAME, FSIZE, FSTYLE, JUST, POS and
    // TEXT. A change to one set has a parallel place in the other.
    public static final String T_I_T_FNAME_COLUMN_NAME = "T_I_T_FNAME";
    public static final String T_I_T_FSIZE_COLUMN_NAME = "T_I_T_FSIZE";
    public static final String T_I_T_FSTYLE_COLUMN_NAME = "T_I_T_FSTYLE";
    public static final String T_I_T_JUST_COLUMN_NAME = "T_I_T_JUST";
    public static final String T_I_T_POS_COLUMN_NAME = "T_I_T_POS";
    public static final String T_I_T_TEXT_COLUMN_NAME = "T_I_T_TEXT";
    public static final String T_L_BLUE_COLUMN_NAME = "T_L_BLUE";
    public static final String T_L_GREEN_COLUMN_NAME = "T_L_GREEN";
    public static final String T_L_RED_COLUMN_NAME = "T_L_RED";
    public static final String T_L_THICKNESS_COLUMN_NAME = "T_L_THICKNESS";
    public static final String T_L_ROUNDED_COLUMN_NAME = "T_L_ROUNDED";
    public static final String T_T_FNAME_COLUMN_NAME = "T_T_FNAME";
    public static final String T_T_FSIZE_COLUMN_NAME = "T_T_FSIZE";
    public static final String T_T_FSTYLE_COLUMN_NAME = "T_T_FSTYLE";
    public static final String T_T_JUST_COLUMN_NAME = "T_T_JUST";
    public static final String T_T_POS_COLUMN_NAME = "T_T_POS";
    public static final String T_T_TEXT_COLUMN_NAME = "T_T_TEXT";
    public static final String T_VGAP_COLUMN_NAME = "T_VGAP";
    public static final String TABLE_COLOUR_NR_COLUMN_NAME = "TABLE_COLOUR_NR";
    public static final String TABLE_HEIGHT_COLUMN_NAME = "TABLE_HEIGHT";
    public static final String TABLE_NAME_COLUMN_NAME = "TABLE_NAME";
    public static final String TABLE_WIDTH_COLUMN_NAME = "TABLE_WIDTH";
    public static final String TABLE_NODE_COLUMN_NAME = "TABLE_NODE";
    public static final String TITLE_COLUMN_COLUMN_NAME = "TITLE_COLUMN";
    public static final String TITLE_SORT_COLUMN_NAME = "TITLE_SORT";
    // Each field is a constant variable, so it can serve directly as a case label in a String
    // switch. The compiler then rejects two labels with the same value, which exposes accidental
    // duplicates among constants used together.
    public static final String TYPE_COLUMN_NAME = "TYPE";
    public static final String TYPE_NR_COLUMN_NAME = "TYPE_NR";
    public static final String TYPE_PARAMS_COLUMN_NAME = "TYPE_PARAMS";
    public static final String THEMA_COLUMN_NAME = "THEMA";
    public static final String TOOL_TIP_COLUMN_NAME = "TOOL_TIP";
    public static final String TREE_SPEC_COLUMN_NAME = "TREE_SPEC";
    public static final String TXT_COL_DEF_COLUMN_NAME = "TXT_COL_DEF";
    public static final String TXT_COLUMN_MAP_COLUMN_NAME = "TXT_COLUMN_MAP";
    public static final String TXT_VAL_DEF_COLUMN_NAME = "TXT_VAL_DEF";
    public static final String TXT_XCNF_COLUMN_NAME = "TXT_XCNF";
    public static final String UEN_COLUMN_NAME = "UEN";
    public static final String UNN_COLUMN_NAME = "UNN";
    public static final String UPDATE_PARAMS_COLUMN_NAME = "UPDATE_PARAMS";
    public static final String UPDATE_TYPE_COLUMN_NAME = "UPDATE_TYPE";
    public static final String USR_NAME_COLUMN_NAME = "USR_NAME";
    // Only V1 and V5 exist. A name built as "V" + n matches a constant for n equal to 1 or 5, and
    // for no other number.
    public static final String V1_COLUMN_NAME = "V1";
    public static final String V5_COLUMN_NAME = "V5";
    public static final String VAL_DEF_COLUMN_NAME = "VAL_DEF";
    public static final String VALID_COLUMN_NAME = "VALID";
    public static final String VALIGN_COLUMN_NAME = "VALIGN";
    public static final String VALUE_COLUMN_NAME = "VALUE";
    // The numbered VALUE series runs from 2 to 4, following the unsuffixed VALUE. "VALUE" + n
    // therefore matches a constant only for n from 2 to 4; n = 1 or n = 5 yields a string with no
    // field here.
    public static final String VALUE2_COLUMN_NAME = "VALUE2";
    public static final String VALUE3_COLUMN_NAME = "VALUE3";
    public static final String VALUE4_COLUMN_NAME = "VALUE4";
    public static final String VALUE_COLUMN_COLUMN_NAME = "VALUE_COLUMN";
    public static final String VALUE_TYPE_COLUMN_NAME = "VALUE_TYPE";
    public static final String VIEW_MODIFIER_COLUMN_NAME = "VIEW_MODIFIER";
    public static final String VIEW_NAME_COLUMN_NAME = "VIEW_NAME";
    public static final String VISIBLE_COLUMN_NAME = "VISIBLE";
    public static final String WHERE_TERM_COLUMN_NAME = "WHERE_TERM";
    public static final String XML_COLUMN_NAME = "XML";
    public static final String XML_COL_DEF_COLUMN_NAME = "XML_COL_DEF";
    public static final String XML_COLUMN_LABEL_COLUMN_NAME = "XML_COLUMN_LABEL";
    public static final String XML_COLUMN_MAP_COLUMN_NAME = "XML_COLUMN_MAP";
    public static final String XML_COLUMN_NAME_COLUMN_NAME = "XML_COLUMN_NAME";
    public static final String XML_COLUMN_WIDTH_COLUMN_NAME = "XML_COLUMN_WIDTH";
    public static final String XML_REPEAT_LABEL_COLUMN_NAME = "XML_REPEAT_LABEL";
    public static final String XML_REPEAT_NAME_COLUMN_NAME = "XML_REPEAT_NAME";
    public static final String XML_VAL_DEF_COLUMN_NAME = "XML_VAL_DEF";
    // X_POS and XPOS, and likewise Y_POS and YPOS below, are different strings that differ only by
    // an underscore. Choosing the wrong field compiles silently and yields the other name.
    public static final String X_POS_COLUMN_NAME = "X_POS";
    public static final String XPOS_COLUMN_NAME = "XPOS";
    public static final String XSIZE_COLUMN_NAME = "XSIZE";
    public static final String XTYPE_COLUMN_NAME = "XTYPE";
    public static final String Y_POS_COLUMN_NAME = "Y_POS";
    public static final String YPOS_COLUMN_NAME = "YPOS";
    
    /*
        besondere Spalten
     */
    
    public static final String XDEL_COLUMN_NAME = "$XDEL";
    // Together with XDEL_COLUMN_NAME just above, the five values in this block are the only ones
    // here that start with "$". They are also the only ones that are not simply the field name
    // minus its suffix: XINS_COLUMN_NAME holds "$XINS", not "XINS". A test such as startsWith("$")
    // therefore separates exactly these five from every other value in the class.
    public static final String XINS_COLUMN_NAME = "$XINS";
    public static final String XMOD_COLUMN_NAME = "$XMOD";
    // "$XSORT" shares no exact value with SORT, SORT_ALL, TITLE_SORT or SORTIERUNG. Dropping the
    // "$" does not turn it into any of them, because no value here is "XSORT".
    public static final String XSORT_COLUMN_NAME = "$XSORT";
    // "$XTYP" and XTYPE_COLUMN_NAME's "XTYPE" differ both by the leading "$" and by the final
    // letter. The two are not interchangeable.
    public static final String XTYP_COLUMN_NAME = "$XTYP";
    
    /*
        Diagram
     */
    
    public static final String ACHSE_DESCRIPTION_COLUMN_NAME = "ACHSE_DESCRIPTION";
    // The diagram block holds two alphabetical runs. The first ends at Y_GROESSE, and a second
    // starts again at ACHSE_BESCHRIFTUNG_ROTATION and runs to ZUSATZ. Search both runs before
    // adding a value so that an existing one is not declared again.
    public static final String ACHSE_POSITION_COLUMN_NAME = "ACHSE_POSITION";
    public static final String ACHSE_RGB_COLOR_COLUMN_NAME = "ACHSE_RGB_COLOR";
    public static final String ACHSE_ZEITFORMAT_COLUMN_NAME = "ACHSE_ZEITFORMAT";
    public static final String ANZ_GITTERLINIEN_COLUMN_NAME = "ANZ_GITTERLINIEN";
    // DATUM_BIS and DATUM_VON are the two values with the DATUM_ prefix. Together with the general
    // DATUM they form the three matches of a "DATUM" prefix test.
    public static final String DATUM_BIS_COLUMN_NAME = "DATUM_BIS";
    public static final String DATUM_VON_COLUMN_NAME = "DATUM_VON";
    public static final String DIAGRAMM_TYP_NR_COLUMN_NAME = "DIAGRAMM_TYP_NR";
    // HEADER1_ and HEADER2_ come as pairs for SCHRIFTGROESSE and TEXT, matching RGB_HEADER1 and
    // RGB_HEADER2 below. HEADER_TEXT and SUB_HEADER_TEXT further down have no number and are
    // separate values.
    public static final String HEADER1_SCHRIFTGROESSE_COLUMN_NAME = "HEADER1_SCHRIFTGROESSE";
    public static final String HEADER2_SCHRIFTGROESSE_COLUMN_NAME = "HEADER2_SCHRIFTGROESSE";
    public static final String HEADER1_TEXT_COLUMN_NAME = "HEADER1_TEXT";
    public static final String HEADER2_TEXT_COLUMN_NAME = "HEADER2_TEXT";
    public static final String LEGENDE_POSITION_COLUMN_NAME = "LEGENDE_POSITION";
    public static final String LEGENDE_SCHRIFTGROESSE_COLUMN_NAME = "LEGENDE_SCHRIFTGROESSE";
    public static final String LEGEND_VERTICAL_COLUMN_NAME = "LEGEND_VERTICAL";
    public static final String MULTIBLE_COLUMN_NAME = "MULTIBLE";
    public static final String RGB_HEADER1_COLUMN_NAME = "RGB_HEADER1";
    public static final String RGB_HEADER2_COLUMN_NAME = "RGB_HEADER2";
    public static final String RGB_HINTERGRUND_COLUMN_NAME = "RGB_HINTERGRUND";
    public static final String RGB_KURVENFLAECHE_COLUMN_NAME = "RGB_KURVENFLAECHE";
    // X_GROESSE and Y_GROESSE follow the X_/Y_ underscore style, like X_POS and Y_POS in the
    // general block. They are distinct from XSIZE there.
    public static final String X_GROESSE_COLUMN_NAME = "X_GROESSE";
    public static final String Y_GROESSE_COLUMN_NAME = "Y_GROESSE";
    public static final String ACHSE_BESCHRIFTUNG_ROTATION_COLUMN_NAME = "ACHSE_BESCHRIFTUNG_ROTATION";
    public static final String ACHSE_DESCRIPTION_ROTATION_COLUMN_NAME = "ACHSE_DESCRIPTION_ROTATION";
    public static final String AKTIV_COLUMN_NAME = "AKTIV";
    public static final String ART_COLUMN_NAME = "ART";
    public static final String AXISCLASS_COLUMN_NAME = "AXISCLASS";
    public static final String AXIS_INVERSE_COLUMN_NAME = "AXIS_INVERSE";
    public static final String BESCHRIFTUNG_COLUMN_NAME = "BESCHRIFTUNG";
    public static final String BESCHRIFTUNG_GROESSE_COLUMN_NAME = "BESCHRIFTUNG_GROESSE";
    public static final String DARSTELLUNGS_ART_COLUMN_NAME = "DARSTELLUNGS_ART";
    public static final String DESCRIPTION_COLUMN_NAME = "DESCRIPTION";
    public static final String DESCRIPTION_FONT_SIZE_COLUMN_NAME = "DESCRIPTION_FONT_SIZE";
    public static final String FAKTOR_COLUMN_NAME = "FAKTOR";
    public static final String GITTERLINIE_COLUMN_NAME = "GITTERLINIE";
    public static final String GITTERLINIE_STAERKE_COLUMN_NAME = "GITTERLINIE_STAERKE";
    public static final String HEADER_TEXT_COLUMN_NAME = "HEADER_TEXT";
    public static final String KEY_PARAMS_COLUMN_NAME = "KEY_PARAMS";
    public static final String KEYS_Y_ACHSE_COLUMN_NAME = "KEYS_Y_ACHSE";
    public static final String KURVE_NR_COLUMN_NAME = "KURVE_NR";
    public static final String KURVE_SICHTBAR_COLUMN_NAME = "KURVE_SICHTBAR";
    public static final String LEGEND_COLUMN_NAME = "LEGEND";
    public static final String LEGENDE_SICHTBAR_COLUMN_NAME = "LEGENDE_SICHTBAR";
    public static final String LINIEN_STAERKE_COLUMN_NAME = "LINIEN_STAERKE";
    // MAX and MIN are whole values, not prefixes of the listed ones. MAX_ANZ_SYMB,
    // MAX_ANZAHL_BESCHR, MAX_TICKS and MIN_TICKS merely start with them, so prefix matching on
    // "MAX" returns four values.
    public static final String MAX_COLUMN_NAME = "MAX";
    public static final String MAX_ANZ_SYMB_COLUMN_NAME = "MAX_ANZ_SYMB";
    public static final String MAX_ANZAHL_BESCHR_COLUMN_NAME = "MAX_ANZAHL_BESCHR";
    public static final String MAX_TICKS_COLUMN_NAME = "MAX_TICKS";
    public static final String MIN_COLUMN_NAME = "MIN";
    public static final String MIN_TICKS_COLUMN_NAME = "MIN_TICKS";
    public static final String MITTEL_COLUMN_NAME = "MITTEL";
    public static final String OFFSET_COLUMN_NAME = "OFFSET";
    public static final String OLD_VALUE_COLUMN_NAME = "OLD_VALUE";
    public static final String POSITION_COLUMN_NAME = "POSITION";
    // RGB has a numbered partner, RGB_2, while RGB_COLOR, RGB_BESCHRIFTUNG, RGB_GITTERLINIE and
    // the HEADER and other RGB_ entries are independent values that share only the prefix.
    public static final String RGB_COLUMN_NAME = "RGB";
    public static final String RGB_2_COLUMN_NAME = "RGB_2";
    public static final String RGB_BESCHRIFTUNG_COLUMN_NAME = "RGB_BESCHRIFTUNG";
    public static final String RGB_COLOR_COLUMN_NAME = "RGB_COLOR";
    public static final String RGB_GITTERLINIE_COLUMN_NAME = "RGB_GITTERLINIE";
    public static final String SELECT_BDO_NR_COLUMN_NAME = "SELECT_BDO_NR";
    public static final String SET_NAME_COLUMN_NAME = "SET_NAME";
    public static final String SET_SIZE_COLUMN_NAME = "SET_SIZE";
    public static final String SPALTEN_KURVENSELEKTION_COLUMN_NAME = "SPALTEN_KURVENSELEKTION";
    public static final String SPALTEN_TEMPLATE_COLUMN_NAME = "SPALTEN_TEMPLATE";
    public static final String STRICH_ART_COLUMN_NAME = "STRICH_ART";
    public static final String STRICH_ART_GITTERLINIE_COLUMN_NAME = "STRICH_ART_GITTERLINIE";
    public static final String SUB_HEADER_TEXT_COLUMN_NAME = "SUB_HEADER_TEXT";
    public static final String SYMBOL_COLUMN_NAME = "SYMBOL";
    public static final String SYMBOL_GROESSE_COLUMN_NAME = "SYMBOL_GROESSE";
    public static final String TICK_FONT_SIZE_COLUMN_NAME = "TICK_FONT_SIZE";
    public static final String TREND_COLUMN_NAME = "TREND";
    // X_COL is singular and Y_COLS plural. Both differ from C_COLS in the general block, so a name
    // assembled from an axis letter needs the right ending per axis: "X_COL" and "Y_COLS".
    public static final String X_COL_COLUMN_NAME = "X_COL";
    public static final String Y_COLS_COLUMN_NAME = "Y_COLS";
    public static final String Y_DESCRIPTION_COLUMN_NAME = "Y_DESCRIPTION";
    public static final String ZUSATZ_COLUMN_NAME = "ZUSATZ";
    
    // This entry follows the diagram block without a heading of its own. It keeps the general
    // convention: the value is the field name minus "_COLUMN_NAME".
    public static final String TOP_M_MST_TYP_COLUMN_NAME = "TOP_M_MST_TYP";
    
    // The private constructor means no instance can be created from outside, and nothing in the
    // class calls it. Because every field is a constant variable, reading one does not trigger
    // initialization of this class. The values are immutable Strings in final fields, so sharing
    // them between threads needs no synchronization.
    private ColumnConstants() {
    }
}
