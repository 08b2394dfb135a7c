/*
 * Describes one search criterion of a view, as stored in the XCNF_SELECT table. makeSelectorDesc
 * queries the rows for a view and creates each descriptor from configuration or from a named
 * class, then loadType fills the common fields from the same row. getSelectTerm turns the criteria
 * value and SQL template into a condition, and getAllSQL joins the conditions of enabled,
 * non-special, non-OR selectors with AND. Mask pane and position edits set changed flags, so
 * saveAll writes back only those columns; criteria values are kept per criteria name in a
 * CriteriaSaveModel.
 */
package xcnf.core.view.column;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.MappingSqlQuery;

import xcnf.core.Icons;
import xcnf.core.configurable.ConfigTypeException;
import xcnf.core.configurable.ConfigTypeSelectorDesc;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.JdbcUtils;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.jdbc.SqlTools;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.query.CompositeCondition;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.CriteriaSaveModel;
import xcnf.core.view.select.Selector;

/**
 * Selector description.
 */
public class SelectorDesc extends EditDesc {

    /** log */
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectorDesc.class);

    /**
     * Column order is relied on: mapRow reads columns 1 and 2 as type and parameters, and loadType
     * reads 3 onward in exactly this sequence. Callers append the condition after "where ".
     */
    private static final String SELECTOR_DESC_QUERY =
			"select SELECTOR_TYPE,SELECTOR_PARAMS," +
			"CRITERIA_NAME,CRITERIA_LABEL,SQL_TEMPLATE,EDITOR_TYPE,EDITOR_PARAMS," +
			"INIT_SELECT,SELECT_ENABLED," +
			"PANE_TYPE,PANE_PARAMS,MASK_PANE,MASK_POSITION " +
			"from XCNF_SELECT where ";

    /**
     * Set by subclasses through getIcon; null means no icon.
     */
    protected ImageIcon   mySelectIcon;     // icon for selector
    
    private String   sqlTemplate; // SQL template (contains @ for criteria value substitution)
    private String   paneType;    // select pane type
    private String   paneParams;  // select pane parameters
    private String   maskPane;
    private int      maskPosition;

    /**
     * Only setMaskPane and setMaskPosition raise these flags, and only on a real change; loadType
     * assigns the fields directly, so loaded values are not saved back.
     */
    private boolean  maskPaneChanged;
    private boolean  maskPositionChanged;
    
    /**
     * Computed on the first get and then reused: key columns ID and VERSION give "(ID,VERSION)".
     */
    protected final Supplier<String> primaryKeyTupleSupplier = Suppliers.memoize(() -> ViewModels.keyColumnNameStreamOf(getViewModel())
                .collect(Collectors.joining(",", "(", ")")));

    /**
     * Get- and set-methods.
     */

    @Override
    public final Object getSelectValue() {
        return super.getSelectValue();
    }

    @Override
    public final void setSelectValue(Object value) {
        super.setSelectValue(value);
    }

	public final String getSqlTemplate() {
        return sqlTemplate;
    }

	private final void setSqlTemplate(String template) {
        sqlTemplate = template;
    }

	public final String getPaneType() {
        return paneType;
    }

	private final void setPaneType(String type) {
        paneType = type;
    }

	public final String getPaneParams() {
        return paneParams;
    }

	private final void setPaneParams(String params) {
        paneParams = params;
    }

	public final String getMaskPane() {
        return maskPane;
    }

    /**
     * Set mask pane changed flag.
     * @param value mask pane value
     */
	public final void setMaskPane(String value) {
        // && binds before ||, so the pane counts as changed when a non-null value differs or when
        // null replaces a non-null. "A" to "A" and null to null leave the flag untouched.
        if ((value != null) && !value.equals(maskPane) || (value == null) && (maskPane != null)) {
            maskPane = value;
            maskPaneChanged = true;
        }
    }

    /**
     *
     * @return int
     */
	public final int getMaskPosition() {
        return maskPosition;
    }

    /**
     * Set mask position changed flag.
     * @param value position value
     */
	public final void setMaskPosition(int value) {
        if (maskPosition != value) {
            maskPosition = value;
            maskPositionChanged = true;
        }
    }

    /**
     *
     * @return Class
     * @deprecated
     */
    @Override
    @Deprecated(forRemoval = false)
	public final Class<?> getColumnClass() {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Get condition.
     * @return the condition
     * @see #getSelectTerm
     */
    @Override
	public final Condition getCondition() {
        // Delegating lets subclass overrides of getSelectTerm decide the condition.
        return getSelectTerm();
    }

    /**
     * Make where clause for select on SQL template.
     * @return the condition
     * @see #getCondition
     */
    @Override
    protected Condition getSelectTerm() {
        // Disabled, null value or no template gives the empty condition, and a template without
        // '@' is used verbatim. Otherwise "STATUS @" with value "OPEN" becomes "STATUS =?" bound
        // to "OPEN", and only the first '@' is replaced.
        Object selectValue = getSelectValue();
        if (!isSelectEnabled() || selectValue == null || sqlTemplate == null) {
            return Condition.of();
        }
        int index = sqlTemplate.indexOf('@');
        if (index == -1) {
            return Condition.of(sqlTemplate);
        }
        String valueSQL = getValueSQL();
        // The value goes in as a binding where the value SQL leaves a question mark for it.
        return Condition.of(sqlTemplate.substring(0, index) + valueSQL + sqlTemplate.substring(index + 1),
                "=?".equals(valueSQL) ? new Object[] {selectValue} : new Object[0]);
    }

    /**
     * Only this exact text makes getSelectTerm bind the value; any other text returned by a
     * subclass produces no bindings.
     */
    protected String getValueSQL() {
        return "=?";
    }

    /**
     * @param viewContext view context
     * @param viewName view name
     * @return SelectorDesc[]
     */
    public static SelectorDesc[] makeSelectorDesc(final ViewContext viewContext, final String viewName) {
        // Rows come back sorted by criteria name, which fixes the array order.
        final String sql =
                SELECTOR_DESC_QUERY +
                "VIEW_NAME=? order by CRITERIA_NAME";

        List<SelectorDesc> selectorDesc = new MappingSqlQuery<SelectorDesc>(viewContext.getDataSource(), sql) {
            {
                // One VARCHAR parameter matches the view name passed to execute.
                declareParameter(new SqlParameter(Types.VARCHAR));
            }

            @Override
            protected SelectorDesc mapRow(ResultSet rs, int rowNum) throws SQLException {
                String descType = rs.getString(1);
                String descParams = rs.getString(2);
                // Order within a row: create from type and parameters, set the view name, read
                // columns 3 onward, then mark selectable.
                SelectorDesc selectorDesc = SelectorDesc.newSelectorDesc(viewContext, viewName, descType, descParams, rowNum);
                selectorDesc.viewName = viewName;
                selectorDesc.load(rs);
                selectorDesc.setSelectable(true);
                return selectorDesc;
            }
        }.execute(viewName);
        return selectorDesc.toArray(SelectorDesc[]::new);
    }

    private static SelectorDesc newSelectorDesc(final ViewContext viewContext, final String viewName,
            String descType, String descParams, int rowNum) {
        // Configuration is tried first. Then an empty type gives a plain SelectorDesc, with any
        // parameters dropped and logged; otherwise the class named by the type is instantiated.
        Optional<SelectorDesc> selectorDesc = tryToInstantiateConfigurableSelectorDesc(viewContext, descParams);
        if (selectorDesc.isPresent()) {
            return selectorDesc.get();
        }
        if (Strings.isNullOrEmpty(descType)) {
            if (!Strings.isNullOrEmpty(descParams)) {
                LOGGER.warn("Ignored non empty descriptor parameters '{}' for unspecified type of view {} row {}.",
                        descParams, viewName, rowNum);
            }
            return new SelectorDesc();
        }
        return tryToInstantiateSelectorDesc(viewContext, descType, descParams);
    }

    private static Optional<SelectorDesc> tryToInstantiateConfigurableSelectorDesc(final ViewContext viewContext,
            final String descParams) {
        try {
            // An empty result lets newSelectorDesc fall back to the type column, while a
            // configuration error aborts with ViewGeneratorException.
            return ConfigTypes.initFrom(new ConfigTypeSelectorDesc(), viewContext, descParams);
        } catch (ConfigTypeException failure) {
            throw new ViewGeneratorException("can't instantiate selector desc class from configuration: " + descParams,
                    failure);
        }
    }

    private static SelectorDesc tryToInstantiateSelectorDesc(final ViewContext viewContext, String descType,
            String descParams) {
        try {
            SelectorDesc selectorDesc = ViewContexts.newInstanceOf(viewContext, descType, SelectorDesc.class);
            // parseParams runs only for non-empty parameters, so a subclass needing parameters
            // keeps its defaults when none are stored.
            if (!Strings.isNullOrEmpty(descParams)) {
                selectorDesc.parseParams(descParams);
            }
            return selectorDesc;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException failure) {
            // Reflection failures surface as IllegalStateException naming the class.
            throw new IllegalStateException("can't load class '" + descType + "'", failure);
        }
    }

    /**
     * Find selector descriptor with given name.
     * @param desc SelectorDesc[]
     * @param name String
     * @return the selector descriptor
     */
    public static SelectorDesc getByName(SelectorDesc[] desc, String name) {
        // The first descriptor whose column name matches is returned, or null when none does.
        return Stream.of(desc)
                .filter(selectroDesc -> selectroDesc.getColumnName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Get all SQL expressions joined by AND.
     * @param selectorDescs selectors
     * @return the condition
     */
    public static Condition getAllSQL(Selector[] selectorDescs) {
        // Null or empty input returns the empty condition without building a stream.
        if (selectorDescs == null || selectorDescs.length == 0) {
            return Condition.of();
        }
        return getAllSQL(Arrays.stream(selectorDescs));
    }

    /**
     * Get all SQL expressions joined by AND.
     * @param selectorDescs selectors
     * @return the condition
     */
    public static Condition getAllSQL(List<? extends Selector> selectorDescs) {
        if (selectorDescs == null || selectorDescs.isEmpty()) {
            return Condition.of();
        }
        return getAllSQL(selectorDescs.stream());
    }

    private static Condition getAllSQL(Stream<? extends Selector> selectors) {
        // A selector must be enabled, not a SpecialSelectorDesc and not an OR selector to
        // contribute to the AND.
        Predicate<Selector> filter = ((Predicate<Selector>) Selector::isEnabled)
                .and(SelectorDesc::nonSpecial)
                .and(SelectorDesc::nonOr);
        return buildSQL(selectors, filter, Condition.Operand.AND);
    }

    private static Condition buildSQL(Stream<? extends Selector> selectors, Predicate<Selector> filter,
            Condition.Operand operator) {
        // Null conditions and those equal to Condition.of() are dropped, so selectors without a
        // value add no term. Of three selectors where one has no value, only two are combined.
        return CompositeCondition.of(operator,
                selectors
                        .filter(filter)
                        .map(Selector::getCondition)
                        .filter(Objects::nonNull)
                        .filter(condition -> !Condition.of().equals(condition))
                        .toList());
    }

    private static boolean nonOr(Selector obj) {
        return !obj.isOr();
    }

    /**
     * Takes Object so it fits the Selector predicate chain while testing the concrete class.
     */
    private static boolean nonSpecial(Object obj) {
        return !(obj instanceof SpecialSelectorDesc);
    }

    /**
     * Parse selector parameters. Empty dummy method for subclasses
     * and SelectorDesc.
     * @param params Selector parameters
     */
    protected void parseParams(String params) {
    }

    /**
     * Call load of common data.
     * @param resultSet Result set
     * @exception java.sql.SQLException if data can't be loaded
     */
    private void load(ResultSet resultSet) throws SQLException {
        loadType(resultSet);
    }

    /**
     * Load type-specific column parameters.
     *
     * @param resultSet Result set
     * @exception java.sql.SQLException data can't be loaded
     */
    private void loadType(final ResultSet resultSet) throws SQLException {
        // Starts at 3 because mapRow already consumed type and parameters. Each read advances the
        // index, so the order must match SELECTOR_DESC_QUERY, and a null label falls back to the
        // criteria name.
        int index = 3;
        columnName = resultSet.getString(index++);
        columnLabel = resultSet.getString(index++);
        if (columnLabel == null) {
            columnLabel = getColumnName();
        }
        maskLabel = columnLabel;
        setSqlTemplate(resultSet.getString(index++));
        editorFactoryType = resultSet.getString(index++);
        editorFactoryParams = resultSet.getString(index++);
        setInitSelect(resultSet.getString(index++));
        selectEnabled = SqlTools.getXcnfEncodedBooleanFrom(resultSet, index++);
        setPaneType(resultSet.getString(index++));
        setPaneParams(resultSet.getString(index++));
        // Assigned without the setters, so loaded values do not set the changed flags.
        maskPane = resultSet.getString(index++);
        maskPosition = JdbcUtils.getInt(resultSet, 0, index);
    }

    /**
     * Save all selectors in context (mask).
     * @param ctx view context
     * @param selectorDescs selectors to save
     * @exception java.sql.SQLException SQL error
     */
    public static void saveAll(final ViewContext ctx, final SelectorDesc[] selectorDescs) throws SQLException {
        // Each selector issues its own update call; an exception stops the loop and leaves later
        // selectors unsaved.
        for (SelectorDesc selectorDesc : selectorDescs) {
            selectorDesc.save(ctx);
        }
    }

    /**
     * Save selector in context (mask).
     * @param ctx view context
     * @exception java.sql.SQLException SQL error
     */
    private void save(ViewContext ctx) throws SQLException {
        boolean modified = false;
        final StringBuilder updateTypeStmt = new StringBuilder("update xcnf_select set ");
        // Reset before the inherited saveType helpers append to this statement.
        firstTypeValue = true;
        if (maskPaneChanged) {
            saveTypeString(updateTypeStmt, "MASK_PANE", getMaskPane());
            modified = true;
        }
        if (maskPositionChanged) {
            saveTypeInt(updateTypeStmt, "MASK_POSITION", maskPosition);
            modified = true;
        }
        // With neither flag set, no SQL runs. The where clause binds this view's name and criteria
        // name.
        if(modified) {
            updateTypeStmt.append(" where view_name=? and criteria_name=?");
            SqlExecutor.executeCmdInTransaction(ctx, updateTypeStmt.toString(), viewName, getColumnName());
        }
    }
    
    /**
     * Load criteria value and enabled flag.
     * @param criteriaValue String criteria value
     * @param enabled flag
     * @param negated flag
     * @param modifier modifier
     */
    @Override
    protected boolean doLoadSelectValue(String criteriaValue, boolean enabled, boolean negated, Modifier modifier) {
        // negated and modifier are ignored here; the result is loadSelectValue's.
        boolean res = loadSelectValue(criteriaValue);
        setEnabled(enabled);
        return res;
    }

    /**
     * Store SelectorDesc's selectValue to a CriteriaSaveModel
     * @param csm The CriteriaSaveModel to store the values to
     * @param context The cached context id
     */
    @Override
    public void storeSelectValue(CriteriaSaveModel csm, long context) {
        Object selectValue = getSelectValue();
        // The value is stored as text; null stays null.
        String value = selectValue == null ? null : selectValue.toString();
        String str = getColumnName();
        int index = ViewModels.findRowByStringValue(csm, "CRITERIA_NAME", str);
        // A criteria name absent from the model adds a new row; otherwise the existing row at that
        // index is updated.
        if (index == -1)
            csm.insertRow(viewName, getColumnName(), context, value, isEnabled(), isNegated(), getModifier());
        else
            csm.updateRow(index, value, isEnabled(), isNegated(), getModifier());
    }

    /**
     * Get select cell renderer.
     * @return the renderer
     */
    @Override
    public CellRenderer getRenderer() {
        // The base descriptor has no renderer; subclasses supply one.
        return null;
    }
    
    /**
     * Get select field.
     * @return the field
     */
    @Override
    public MaskField createSelectField() {
        EditField selectField = new EditField();
        // The field is created in both multiple-edit and select mode.
        selectField.setMultipleEdit(true);
        selectField.setSelectMode(true);
        return selectField;
    }

    @Override
    public boolean isOr() {
        // Base selectors are never OR, so getAllSQL includes them when enabled and not special.
        return false;
    }
    
    /** Return select icon for selector parameter token. */
    protected static ImageIcon getIcon(String iconToken) {
        ImageIcon icon;
        // Only the first character counts: 'c' gives the scroll-down arrow, 'l' the details icon,
        // and anything else, '-' included, gives no icon.
        switch (iconToken.charAt(0)) {
        case 'c':
            icon = Icons.defaultScrollDownArrowIcon();
            break;
        case 'l':
            icon = Icons.detailsViewIcon();
            break;
        case '-':
            icon = null;
            break;
        default:
            icon = null;
            break;
        }
        return icon;
    }

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		SelectorDesc that = (SelectorDesc) object;
		// maskPane and maskPosition change through the setters, which alters equality and hash for
		// a descriptor already used as a key.
		return Objects.equals(mySelectIcon, that.mySelectIcon)
				&& Objects.equals(sqlTemplate, that.sqlTemplate)
				&& Objects.equals(paneType, that.paneType)
				&& Objects.equals(paneParams, that.paneParams)
				&& Objects.equals(maskPane, that.maskPane)
				&& Objects.equals(maskPosition, that.maskPosition)
				&& super.equals(object);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals so that equal descriptors hash alike.
		return 31 * super.hashCode()
				+ Objects.hash(mySelectIcon, sqlTemplate, paneType, paneParams, maskPane,
				maskPosition);
	}
}
