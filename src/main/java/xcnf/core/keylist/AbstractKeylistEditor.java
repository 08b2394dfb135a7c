/*
 * Combo box cell editor that fills a cell from a keylist and is configured by one parameter
 * string. getEditor and getSelectEditor set the view context and run parseParams. parseParams
 * reads the keylist name with its optional brace modes, then either bracketed filter terms or one
 * brace dynamic selector, then source/destination column pairs. An inner proxy picks the keylist
 * by select or filter mode, and parsing already reads keylist columns through it, so the mode must
 * be set first. While editing, setFilter narrows the keylist with selectors fed from the edited
 * row and removeFilter takes them off again. updateValue copies mapped keylist columns into the
 * edited row and rolls them back when a check rejects one.
 */
package xcnf.core.keylist;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.swing.XJComboBox;
import xcnf.core.view.SingleValueModel;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.editor.AbstractComboBoxEditor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.editor.Editors;
import xcnf.core.view.column.editor.LegacyEditorFactory;
import xcnf.core.view.column.editor.SimpleComboBoxEditor;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.AbstractDynamicSelector;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.DipSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.XTabbedPane;

/**
 * Abstrakte Implementation eines Table-Cell-Editors, der die Eingabe von Schlüssel-Wert-Paaren mittels Auswahl aus enger Liste
 * unterstützt.
 * 
 *
 * @param <T>
 *            Editor's field type
 */
public abstract class AbstractKeylistEditor<T extends KeylistField> extends AbstractComboBoxEditor<T> implements LegacyEditorFactory<T, T> {

    private static final long serialVersionUID = 1L;

    /**
     * Values of keylistMode set by parseModus: NORMAL names a managed select keylist, TEMPORARY
     * (leading '+') an unmanaged one, and WHERE_TERM takes a second brace group as a term on the
     * plain keylist.
     */
    private static final int NORMAL = 1;

    private static final int TEMPORARY = 2;

    private static final int WHERE_TERM = 3;

    /**
     * Initial size of the filter array and the step extendFilter grows it by; it does not cap the
     * number of bracketed filter terms.
     */
    private static final int MAX_FILTER_COUNT = 2;

    // keylist proxy accessing the correct keylist based on state of isSelectMode
    private final transient AbstractKeylistProxy<?, ?> keylistProxy = new KeylistProxy<>();

    /**
     * Value that resetValues puts back into myValue when a dependent column check cancels or
     * reopens the edit.
     */
    protected Object myOldValue;

    /**
     * Pairs of source keylist column index and destination column name, in parameter order; filled
     * by parseDepending and read by setDependingValues, resetValues and
     * mapDependentDestColumnsToIndicesFor.
     */
    private final List<DependentMapping> dependentMapping = new ArrayList<>();

    /**
     * Set by setFilter and cleared by removeFilter, so selectors are only removed after setFilter
     * has run.
     */
    private boolean filtered;

    /**
     * Name from the first brace group, used by the proxy in select or filter mode; in WHERE_TERM
     * mode it holds the second group's term instead of a name.
     */
    protected String selectKeylistName;

    protected int keylistMode;

    /**
     * Set when a '*' follows the select name in the keylist part of the parameters.
     */
    protected boolean distinctModus;

    protected boolean isFilterModus;

    /**
     * Dynamic selector from a brace spec after ':'; setFilter reassigns it to the selector it
     * configures for a 'd' term.
     */
    protected AbstractDynamicSelector myDs;

    protected String keylistName;

    /**
     * Called by setDependingValues after a dependent value check answers ERR_OK and the columns
     * written so far were restored.
     */
    protected abstract void reOpen();

    /**
     * Number of used entries at the front of filter; the array may hold spare null slots beyond
     * it.
     */
    private int myFilterCount;

    /**
     * Filter terms from the parameter string, null when none were given; setFilter and
     * removeFilter then do nothing.
     */
    private FilterConfiguration[] filter;

    @Override
    public AbstractKeylistEditor<T> getEditor(ViewContext ctx, String params) {
        setViewContext(ctx);
        parseParams(params);
        return this;
    }

    @Override
    public AbstractKeylistEditor<T> getSelectEditor(ViewContext ctx, String params) {
        setSelectMode();
        return getEditor(ctx, params);
    }

    /**
     * Parameterisierung des Editfelds
     * 
     * @param params
     *            Konfigurationsparameter
     */
    @Override
    public void parseParams(String params) {
        if (params == null) {
            throw new IllegalArgumentException("'params' must not be null, at least the name of a keylist is expected.");
        }

        // Everything before the first ':' names the keylist, trimmed, so "kl :a b" and "kl:a b"
        // both yield "kl".
        String klName = params;
        int pos = params.indexOf(':');
        if (pos != -1) {
            klName = params.substring(0, pos).trim();
        }

        // parseModus runs before any getKeylist call, since it sets the names the proxy resolves.
        keylistName = parseModus(klName);

        if (pos == -1) {
            return;
        }

        // After ':' come optionally '[' filter terms or a '{' selector, then source/destination
        // pairs; for example "kl: [ @ORT = ORT ] a b" yields one filter term and the mapping from
        // a to b.
        StringTokenizer tokenizer = new StringTokenizer(params.substring(pos + 1));
        if (!tokenizer.hasMoreTokens()) {
            return;
        }

        try {
            String token = tokenizer.nextToken();
            if ("[".equals(token)) {
                token = parseFilterSpec(tokenizer);
            } else if (token.startsWith("{")) {
                token = parseDynamicSelector(tokenizer, token);
            }
            // A returned "]" means the input ended with the filter or selector part, so there is
            // no mapping to parse.
            if (!"]".equals(token)) {
                parseDepending(tokenizer, token);
            }
        } catch (NoSuchElementException | InstantiationException | IllegalAccessException | ClassNotFoundException invalidParams) {
            throw new IllegalArgumentException("Illegal KeylistEditor parameterization encountered: " + params, invalidParams);
        }
    }

    private String parseFilterSpec(StringTokenizer tokenizer) throws NoSuchElementException {
        filter = new FilterConfiguration[MAX_FILTER_COUNT];
        myFilterCount = 0;

        String token;
        do {
            if (myFilterCount >= filter.length) {
                extendFilter();
            }

            token = tokenizer.nextToken();
            Object filterSpec = token.charAt(0) == '{' ? new TabSpec(tokenizer) : token;

            filter[myFilterCount] = new FilterConfiguration(filterSpec, tokenizer.nextToken().charAt(0), tokenizer.nextToken());
            // Looked up only so that an unknown keylist column is met at parse time; the index is
            // discarded and resolved again in setFilter.
            ViewModels.findColumn(getKeylist().getModel(), filter[myFilterCount].keylistFilterColumn());

            token = tokenizer.nextToken();
            // The token after the closing bracket decides whether another '[' term follows; any
            // other token goes back to parseParams as the first mapping source.
            if (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
            }

            myFilterCount++;
            boolean appendTermOp = "[".equals(token);
            if (!appendTermOp) {
                break;
            }
        } while (true);

        return token;
    }

    /**
     * Joins everything from '{' to the token ending in '}' into one string: "{my.Sel a b}" gives
     * type "my.Sel" with parameters "a b", while "{i}" gives type "i" with none. The selector then
     * replaces any filter terms with a single 'd' term on its filter column.
     */
    private String parseDynamicSelector(StringTokenizer tokenizer, String token) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        StringBuilder buffer = new StringBuilder();
        token = token.substring(1);
        if (!token.endsWith("}")) {
            buffer.append(token.trim());
            for (token = tokenizer.nextToken(); !token.endsWith("}"); token = tokenizer.nextToken()) {
                buffer.append(' ').append(token);
            }
        }
        token = token.substring(0, token.length() - 1);
        buffer.append(' ').append(token);

        String configuration = buffer.toString().trim();
        String type;
        String params = null;
        int pos = configuration.indexOf(' ');
        if (pos != -1) {
            type = configuration.substring(0, pos);
            params = configuration.substring(pos + 1);
        } else {
            type = configuration;
        }
        AbstractDynamicSelector selector;
        // The short type "i" builds a DipSelector on the keylist model and key column; any other
        // type is instantiated by name through the view context.
        switch (type) {
        case "i":
            selector = new DipSelector(getKeylist().getModel(), getKeylist().getKeyIndex());
            break;
        default:
            selector = createAbstractDynamicSelector(type);
            break;
        }

        myDs = selector;
        if (params != null) {
            myDs.parseParams(params);
        }
        myFilterCount = 1;
        filter = new FilterConfiguration[]{new FilterConfiguration(myDs, 'd', myDs.getFilterColumn())};
        // "]" is returned as a marker when the selector ends the parameters, so parseParams skips
        // the mapping part.
        return tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "]";
    }

    private AbstractDynamicSelector createAbstractDynamicSelector(String type) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        AbstractDynamicSelector newSelector = ViewContexts.newInstanceOf(getViewContext(), type, AbstractDynamicSelector.class);
        newSelector.setModel(getKeylist().getModel(), getKeylist().getKeyIndex());
        return newSelector;
    }

    /**
     * Grows the array by MAX_FILTER_COUNT slots, keeping existing terms at their indices.
     */
    private void extendFilter() {
        FilterConfiguration[] oldFilter = filter;
        int length = oldFilter.length;
        filter = new FilterConfiguration[length + MAX_FILTER_COUNT];
        System.arraycopy(oldFilter, 0, filter, 0, length);
    }

    /**
     * Hole Ansichtsmoduls
     * 
     * @param params
     *            Parameter der Editorkonfiguration
     * @return Name der im Normal-Modus anzuzeigenden Keyliste
     */
    private String parseModus(String params) {
        // Class-declaring brace groups are removed first, so only select keylist groups remain;
        // for example "kl{+tmp}" sets TEMPORARY with select name "tmp", and "kl{sel*}" sets
        // NORMAL, distinct mode and "sel".
        String strippedParams = stripClasses(params);
        int pos = strippedParams.indexOf('{');
        if (pos == -1) {
            return strippedParams.trim();
        }
        // A second brace group makes a where term on the plain keylist: "kl{a}{X = 1}" gives
        // WHERE_TERM with term "X = 1" and ignores the first group's content.
        int sqlPos = strippedParams.indexOf('{', pos + 1);
        if (sqlPos != -1) {
            int sqlEndPos = strippedParams.indexOf('}', sqlPos);
            selectKeylistName = strippedParams.substring(sqlPos + 1, sqlEndPos).trim();
            keylistMode = WHERE_TERM;
            int stPos = strippedParams.indexOf('*', sqlEndPos);
            if (stPos != -1) {
                distinctModus = true;
            }
            return strippedParams.substring(0, pos).trim();
        }
        // With one group a '*' ends the select name and sets distinct mode; without it the name
        // runs to the closing brace.
        int stPos = strippedParams.indexOf('*', pos);
        if (stPos != -1) {
            distinctModus = true;
            selectKeylistName = strippedParams.substring(pos + 1, stPos).trim();
        } else {
            int endPos = strippedParams.indexOf('}', pos);
            selectKeylistName = strippedParams.substring(pos + 1, endPos).trim();
        }
        // On empty braces keylistMode keeps its earlier value and selectKeylistName stays an empty
        // string.
        if (selectKeylistName.isEmpty()) {
            // empty braces: the plain keylist name is used
            return strippedParams.substring(0, pos).trim();
        }

        // A leading '+' asks for an unmanaged keylist built from the select name instead of the
        // managed one.
        if (selectKeylistName.startsWith("+")) {
            selectKeylistName = selectKeylistName.substring(1);
            keylistMode = TEMPORARY;
        } else {
            keylistMode = NORMAL;
        }
        // The select keylist is used in select mode only; normal mode keeps the plain name.
        return strippedParams.substring(0, pos).trim();
    }

    /**
     * Bereinige die Parameterisierung, indem Java-Klassen-Deklarationen entfernt werden.
     * 
     * @param params
     *            Parameterisierungsstring
     * @return Bereinigter Parameterisierungsstring
     */
    private static String stripClasses(String params) {
        // Each brace group whose first character is e, n, r or v is cut out, and trailing
        // whitespace before it goes too: "kl {eFoo} {sel}" becomes "kl {sel}". The scan resumes at
        // the cut position since the text shifted; an unclosed brace stops it and returns the
        // input untrimmed.
        int pos = params.indexOf('{');
        while (pos != -1) {
            int endPos = params.indexOf('}', pos);
            if (endPos == -1) {
                return params;
            }
            switch (params.charAt(pos + 1)) {
            case 'e':
            case 'n':
            case 'r':
            case 'v':
                // class declarations starting with e, n, r or v are removed
                params = params.substring(0, pos).trim() + params.substring(endPos + 1);
                endPos = pos;
                break;
            default:
                break;
            }
            pos = params.indexOf('{', endPos);
        }
        return params.trim();
    }

    /**
     * Reads pairs until tokens run out, the first source being the token the caller already read;
     * "." as destination reuses the source name, so "ORT . PLZ ZIP" maps ORT to ORT and PLZ to
     * ZIP. An odd token count ends in NoSuchElementException. Source columns become indices here,
     * once, against the keylist model.
     */
    private void parseDepending(StringTokenizer tokenizer, String token) {
        // Earlier pairs are dropped, so parsing again does not stack mappings.
        dependentMapping.clear();

        ViewModel keylistModel = getKeylist().getModel();

        String src;
        do {
            if (token != null) {
                src = token;
                token = null;
            } else {
                src = tokenizer.nextToken();
            }
            String dst = tokenizer.nextToken();
            if (".".equals(dst)) {
                dst = src;
            }
            dependentMapping.add(new DependentMapping(ViewModels.findColumn(keylistModel, src), dst));
        } while (tokenizer.hasMoreTokens());
    }

    @Override
    protected void makeCBoxEditor() {
        myCBoxEditor = new SimpleComboBoxEditor();
        myCBoxEditor.setContext(myComboBox, getKeylist());
    }

    @Override
    protected void makeComboBoxModel(boolean selectModus) {
        ComboFilterModel filterModel = new ComboFilterModel();
        EditDesc editDesc = getEditDesc();
        filterModel.setContext(getKeylist().getModel(), getKeylist().getValueIndex(), !editDesc.isNotNull() && !editDesc.isUsrNotNull());
        if (selectModus) {
            mySelectComboBoxModel = filterModel;
        } else {
            myComboBoxModel = filterModel;
        }
    }

    @Override
    protected XJComboBox makeOwnBox() {
        Keylist<?, ?> keylist = getKeylist();

        ComboFilterModel filterModel = new ComboFilterModel();
        EditDesc editDesc = getEditDesc();
        filterModel.setContext(keylist.getModel(), getKeylist().getValueIndex(), !editDesc.isNotNull() && !editDesc.isUsrNotNull());
        XJComboBox ownBox = new XJComboBox<>(filterModel);
        ownBox.setEditable(true);

        myCBoxEditor = new SimpleComboBoxEditor();
        myCBoxEditor.setContext(ownBox, keylist);
        ownBox.setEditor(myCBoxEditor);

        return ownBox;
    }

    /**
     * Chooses the filter value by spec kind: a String reads the edited row or a constant, a
     * TabSpec the selected tab, and a dynamic selector its own value; null turns that term off.
     */
    private Object getFilterValue(int index, AbstractColumnDesc columnDesc) {
        if (filter[index].filterSpec() instanceof String) {
            String spec = (String) filter[index].filterSpec();
            return getFilterValueForSpec(index, columnDesc, spec);
        } else if (filter[index].filterSpec() instanceof TabSpec) {
            TabSpec tabSpec = (TabSpec) filter[index].filterSpec();
            return getFilterValueForTabSpec(columnDesc, tabSpec);
        }
        return filter[index].filterSpec() instanceof AbstractDynamicSelector ? ((AbstractDynamicSelector) filter[index].filterSpec()).getFilterValue() : null;
    }

    private Object getFilterValueForSpec(int index, AbstractColumnDesc columnDesc, String spec) {
        // A leading '@' marks a term that is left out in filter mode; otherwise the '@' is dropped
        // and the name is looked up in the edited model. A spec naming no column there is handed
        // unchanged to loadInitialValue as a constant.
        if (spec.charAt(0) == '@') {
            if (isFilterModus) {
                return null;
            }
            spec = spec.substring(1);
        }
        int column = myModel.findColumn(spec);
        if (column != -1) {
            return myModel.getValueAt(myRow, column);
        }
        return columnDesc.loadInitialValue(filter[index].filterSpec());
    }

    /**
     * Yields a value only when the edited model is a ViewModel whose panel has a horizontal tabbed
     * pane with tabs, a tab is selected and the TabSpec maps that tab index; every other case
     * gives null.
     */
    private Object getFilterValueForTabSpec(AbstractColumnDesc columnDesc, TabSpec tabSpec) {
        if (myModel instanceof ViewModel) {

            ViewModel model = (ViewModel) myModel;
            ViewPanel viewPanel = model.getViewPanel();
            if (viewPanel != null && viewPanel.getHorizontalTabbedPane() != null && viewPanel.getHorizontalTabbedPane().hasTabs()) {
                XTabbedPane tabbedPane = viewPanel.getHorizontalTabbedPane();
                int tabIndex = tabbedPane.getSelectedIndex();
                if (tabIndex == -1) {
                    return null;
                }
                String value = tabSpec.getValue(tabIndex);
                if (value == null) {
                    return null;
                }
                return columnDesc.loadInitialValue(value);
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Installs one selector per term whose value is non-null, then evaluates the keylist model
     * once. In select mode nothing is filtered. filtered is set even when every term came out
     * null.
     */
    protected void setFilter() {
        if (filter == null || isSelectMode) {
            return;
        }
        FilterModel filterModel = getKeylist().getModel();
        for (int i = 0; i < myFilterCount; i++) {
            int index = ViewModels.findColumn(filterModel, filter[i].keylistFilterColumn());
            AbstractColumnDesc columnDesc = filterModel.getColumnDesc(index);
            Object filterValue = getFilterValue(i, columnDesc);
            if (filterValue == null) {
                filter[i].setKeylistFilter(null);
            } else {
                FilterConfiguration configuration = filter[i];
                AbstractSelector selector;
                // The type character picks the selector kind passed to addSelector; an unknown
                // character throws NoSuchElementException carrying that character.
                switch (filter[i].filterType()) {
                case '!':
                    selector = filterModel.addSelector(index, 9);
                    break;
                case '&':
                    selector = filterModel.addSelector(index, 8);
                    break;
                case '*':
                    selector = filterModel.addSelector(index, 10);
                    break;
                case '=':
                    selector = filterModel.addSelector(index, 6);
                    break;
                case 'd':
                    myDs = configureDynamicSelector((AbstractDynamicSelector) filter[i].filterSpec(), index);
                    selector = filterModel.addSelector(myDs);
                    break;
                default:
                    throw new NoSuchElementException(String.valueOf(filter[i].filterType()));
                }
                // The selector is stored in the term so removeFilter can take it off later.
                configuration.setKeylistFilter(selector);
                filterModel.enableSelector(filter[i].keylistFilter(), filterValue);
            }
        }
        filterModel.evaluate();
        filtered = true;
    }

    /**
     * Binds the selector to the keylist's base model and column and to the current edit row; edit
     * model and column are set only the first time, while the row is updated on every call.
     */
    private AbstractDynamicSelector configureDynamicSelector(AbstractDynamicSelector dynamicSelector, int index) {
        dynamicSelector.setModel(getKeylist().getBaseModel(), index);
        if (dynamicSelector.getEditModel() == null) {
            dynamicSelector.setEditModel((ViewModel) myModel);
            dynamicSelector.setEditColumn(myColumn);
        }
        dynamicSelector.setEditRow(myRow);
        return dynamicSelector;
    }

    /**
     * Entferne einen vorhandenen Filter.
     */
    protected final void removeFilter() {
        if (filter == null || !filtered) {
            return;
        }
        FilterModel filterModel = getKeylist().getModel();
        // Selectors come off in reverse order of installation, skipping terms whose value was
        // null; one evaluate follows.
        for (int i = myFilterCount - 1; i >= 0; i--) {
            if (filter[i].keylistFilter() != null) {
                filterModel.removeSelector(filter[i].keylistFilter());
            }
        }
        filterModel.evaluate();
        filtered = false;
    }

    @Override
    public void refresh() {
        // Needs myComboBox to hold a ComboFilterModel, as makeComboBoxModel and makeOwnBox create,
        // since its model is cast to that type below.
        if (!keylistProxy.mustReload()) {
            // nothing to do, since the combobox is still working with the existing keylist
            return;
        }
        // clear the old and reference/retrieve the new keylist to use
        keylistProxy.clearProxiedKeyList();
        // prepare model
        ComboFilterModel filterModel = (ComboFilterModel) myComboBox.getModel();
        EditDesc editDesc = getEditDesc();
        filterModel.setContext(keylistProxy.getModel(), keylistProxy.getValueIndex(), !editDesc.isNotNull() && !editDesc.isUsrNotNull());
        // apply model on the combobox
        myCBoxEditor.setContext(myComboBox, keylistProxy);
    }

    /**
     * Werte Keyliste aus.
     */
    @Override
    protected void updateValue() {
        // In normal mode the chosen key drives the dependent columns; in select mode the value is
        // kept in its string form, and null stays null.
        if (!isSelectMode) {
            setDependingValues(myValue, true);
        } else if (myValue != null) {
            myValue = myValue.toString();
        }
    }

    /**
     * Belegung abhängiger Felder.
     */
    protected final void setDependingValues(Object value, boolean isKeylistKey) {
        // Does nothing without mappings or for a SingleValueModel. With isKeylistKey the value is
        // a key found through the keylist; otherwise it is a shown value matched against the value
        // column of the base model, and null then finds no row.
        int size = dependentMapping.size();
        if (size == 0 || myModel instanceof SingleValueModel) {
            return;
        }
        // Choosing the key already in the cell leaves the dependent columns untouched.
        if (isKeylistKey && Objects.equals(value, myModel.getValueAt(myRow, myColumn))) {
            return;
        }
        ViewModel keylistBaseModel = getKeylist().getBaseModel();

        int srcRow = -1;
        if (isKeylistKey) {
            srcRow = getKeylist().getRow(value);
        } else if (value != null) {
            int valueIndex = getKeylist().getValueIndex();
            srcRow = findSrcRow(keylistBaseModel, value, valueIndex);
        }
        if (srcRow == -1) {
            return;
        }
        // Holds each destination's previous value so resetValues can restore the columns written
        // before a rejection.
        Object[] valuesToSet = new Object[size];

        for (int k = 0; k < size; k++) {
            DependentMapping mapping = dependentMapping.get(k);
            int dstColumn = myModel.findColumn(mapping.destColumn());
            if (dstColumn == -1) {
                continue;
            }
            // Wenn keine Value selektiert wurde, muss auch die abh. Val. zurückgesetzt werden!
            Object val = value == null ? null : keylistBaseModel.getValueAt(srcRow, mapping.srcIndex());
            // Each value goes through the column check, and the checked result, not the raw
            // keylist value, is what gets written.
            val = Editors.checkValue(val, myModel, myRow, dstColumn, myComponent);
            // ERR_CANCEL and ERR_OK both restore myValue and the columns before index k, then
            // leave; the first also ends editing and reselects the cell, the second reopens the
            // editor.
            switch (Editors.resultType(val)) {
            case ERR_CANCEL:
                resetValues(k, valuesToSet);
                EditorControl.cancelEditing();
                selectCell();
                return;
            case ERR_OK:
                resetValues(k, valuesToSet);
                reOpen();
                return;
            case ERR_NONE:
                valuesToSet[k] = myModel.getValueAt(myRow, dstColumn);
                break;
            default:
                break;
            }
            myModel.setValueAt(val, myRow, dstColumn);
        }
    }

    /**
     * Linear scan for the first row whose value column equals value; value must be non-null, which
     * the caller ensures. Returns -1 when nothing matches.
     */
    private static int findSrcRow(ViewModel keylistModel, Object value, int valueIndex) {
        int rows = keylistModel.getRowCount();
        for (int i = 0; i < rows; i++) {
            Object sValue = keylistModel.getValueAt(i, valueIndex);
            if (value.equals(sValue)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Restores myValue and the columns before endColumnIndex; the column at endColumnIndex was
     * never written, so it needs no reset. Missing destination columns are skipped, just as when
     * writing.
     */
    private void resetValues(int endColumnIndex, Object[] valuesToSet) {
        myValue = myOldValue;
        for (int column = 0; column < endColumnIndex; column++) {
            int dstColumn = myModel.findColumn(dependentMapping.get(column).destColumn());
            if (dstColumn == -1) {
                continue;
            }
            myModel.setValueAt(valuesToSet[column], myRow, dstColumn);
        }
    }

    /**
     * Determine indices of destination columns "dependent" of specified set of columns.
     * <p>
     * Mapped column is used to filter depending keylist by.
     * </p>
     * 
     * @param model
     *            Resource model to map dependent destination columns
     * @return Indices of depending destination columns
     */
    public final int[] mapDependentDestColumnsToIndicesFor(ViewModel model) {
        // One index per pair, in mapping order, each resolved by name in the given model.
        return dependentMapping.stream().mapToInt(mapping -> ViewModels.findColumn(model, mapping.destColumn())).toArray();
    }

    /**
     * Liefert die {@link AbstractKeylistProxy}
     */
    @SuppressWarnings("unchecked")
    public <K, V> Keylist<K, V> getKeylist() {
        // Returns the proxy itself, so callers always see the keylist of the current mode; K and V
        // are unchecked and chosen by the caller.
        return (Keylist<K, V>) keylistProxy;
    }

    public void setFilterModus(boolean modus) {
        isFilterModus = modus;
    }

    public AbstractDynamicSelector getDynamicSelector() {
        return myDs;
    }

    /**
     * Copy all attributes from this instance to the specified instance.
     * 
     * @param clone
     *            Target instance
     */
    protected void cloneCopy(AbstractKeylistEditor<T> clone) {
        // The filter array is shared, not copied, so both editors use the same FilterConfiguration
        // objects and their stored selectors; selectKeylistName, keylistMode and myDs are not
        // copied.
        clone.keylistName = keylistName;
        clone.dependentMapping.addAll(dependentMapping);
        clone.myFilterCount = myFilterCount;
        clone.filter = filter;
        clone.setViewContext(getViewContext());
    }

    /**
     * Table from tab index to filter value, read from tokens "count index value ... }": "2 0 A 1 B
     * }" maps tab 0 to A and tab 1 to B. getValue returns the first match or null.
     */
    private static final class TabSpec {

        private final int[] myTabIndex;

        private final String[] myTabValue;

        TabSpec(StringTokenizer tokenizer) {
            int count = Integer.parseInt(tokenizer.nextToken());

            myTabIndex = new int[count];
            myTabValue = new String[count];
            for (int i = 0; i < count; i++) {
                myTabIndex[i] = Integer.parseInt(tokenizer.nextToken());
                myTabValue[i] = tokenizer.nextToken();
            }
            tokenizer.nextToken(); // skip trailing token
        }

        String getValue(int index) {
            for (int i = 0; i < myTabIndex.length; i++) {
                if (index == myTabIndex[i]) {
                    return myTabValue[i];
                }
            }
            return null;
        }

    }
    
    private final class KeylistProxy<K, V> extends AbstractKeylistProxy<K, V> {

        @Override
        public final ViewContext getViewContext() {
            return AbstractKeylistEditor.this.getViewContext();
        }

        @Override
        public String getKeylistName() {
            // Outside select and filter mode, or without a select name, the plain name is
            // reported; WHERE_TERM also reports the plain name because selectKeylistName then
            // holds a term.
            if (!(isSelectMode || isFilterModus) || selectKeylistName == null) {
                return keylistName;
            }
            switch (keylistMode) {
            case NORMAL:
                return selectKeylistName;
            case TEMPORARY:
                return selectKeylistName;
            case WHERE_TERM:
                return keylistName;
            }
            return selectKeylistName;
        }

        @Override
        public Keylist<K, V> createProxiedKeylist() {
            ViewContext ctx = getViewContext();
            KeylistManager keylistManager = ctx.getInstance(KeylistManager.class);
            // NORMAL loads the managed select keylist, TEMPORARY builds an unmanaged one from the
            // select name, and WHERE_TERM builds an unmanaged one from the plain name with the
            // term as second argument.
            if (!(isSelectMode || isFilterModus) || StringUtils.isBlank(selectKeylistName)) {
                return keylistManager.getKeylist(keylistName);
            }
            Keylist<K, V> keylist;
            switch (keylistMode) {
            case NORMAL:
                keylist = keylistManager.getKeylist(selectKeylistName);
                break;
            case TEMPORARY:
                keylist = keylistManager.newUnmanagedKeylist(selectKeylistName, null);
                break;
            case WHERE_TERM:
                keylist = keylistManager.newUnmanagedKeylist(keylistName, selectKeylistName);
                break;
            default:
                keylist = keylistManager.getKeylist(selectKeylistName);
                break;
            }
            return keylist;
        }
    }

    /**
     * Encapsulates a dependent column mapping.
     */
    private record DependentMapping(int srcIndex, String destColumn) {}

    /**
     * One filter term: its spec (String, TabSpec or AbstractDynamicSelector), type character,
     * keylist column name, and the selector currently installed for it, or null when none is.
     */
    private static class FilterConfiguration {

        private final Object filterSpec;

        private final char filterType;

        private final String keylistFilterColumn;

        private AbstractSelector keylistFilter;

        FilterConfiguration(Object filterSpec, char filterType, String keylistFilterColumn) {
            this.filterSpec = filterSpec;
            this.filterType = filterType;
            this.keylistFilterColumn = keylistFilterColumn;
        }

        String keylistFilterColumn() {
            return keylistFilterColumn;
        }

        Object filterSpec() {
            return filterSpec;
        }

        char filterType() {
            return filterType;
        }

        void setKeylistFilter(AbstractSelector keylistFilter) {
            this.keylistFilter = keylistFilter;
        }

        AbstractSelector keylistFilter() {
            return keylistFilter;
        }

    }
}
