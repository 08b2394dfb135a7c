/*
 * Describes a criterion over a column whose options come from a keylist, with the selection stored
 * as one integer. parseParams must run first, since value loading, rendering and equality all read
 * the keylist name, key and value columns and separator it sets. A criteria value may arrive as an
 * integer or as whitespace-separated option values; the latter become the sum of the matching
 * keys. getSelectTerm then inlines that integer into the SQL template in place of '@'.
 */
package xcnf.core.view.column;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.MultipleChoiceRenderer;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;

/**
 * Multiple choice selector descriptor.
 */
public final class MultipleChoiceSelector extends SelectorDesc {

    private static final Logger logger = LoggerFactory.getLogger(MultipleChoiceSelector.class);
  
    private String          myKeylistName;
    private String          myKeyColumn;
    private String          myValueColumn;
    private String          mySeparator;
    
	// selector parameters (whitespace separated): keylist name, key column, value column, optional icon tokens
    @Override
    public void parseParams(String params) {
        // The first three tokens are required; with fewer, nextToken throws
        // NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(params);
        myKeylistName = tokenizer.nextToken();
        myKeyColumn = tokenizer.nextToken();
        myValueColumn = tokenizer.nextToken();
        // The separator is parsed from the whole parameter string, independently of the tokenizer
        // position.
        mySeparator = ColumnDescMultipleChoice.parseSeparator(params);
        String token;
        // With a fourth token, that token is ignored and a fifth sets the icon; a sixth token then
        // overrides it. "K KEY VAL x c" gives the scroll-down arrow, and "K KEY VAL x c l" gives
        // the details icon.
        if (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken(); // skipped
            if (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                mySelectIcon = getIcon(token);
            }
        }
        if (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            mySelectIcon = getIcon(token);
        }
    }
    
    /**
     * Load select value from string.
     * @param value whitespace separated values
     */
    @Override
    public boolean loadSelectValue(String value) {
        // Returns true on failure and false on success, following loadFromString.
        return loadFromString(value);
    }
	
    /**
     * Load from string as the sum of the keys of the matching values (bitset field).
     * @param value String
     */
    private boolean loadFromString(String value) {
        try {
            // Tokens are whitespace separated; a null value yields no tokens and so a sum of 0.
            List<String> column = new ArrayList<>();
            if (value != null) {
                StringTokenizer tokeniyer = new StringTokenizer(value);
                while (tokeniyer.hasMoreTokens()) {
                    String token = tokeniyer.nextToken();
                    column.add(token);
                }
            }
            ViewModel model = ViewContexts.getKeylist(getViewContext(), myKeylistName).getBaseModel();
            int keyIndex = model.findColumn(myKeyColumn);
            int valueIndex = model.findColumn(myValueColumn);            
            int rowCount = model.getRowCount();
            int keySum = 0;
            // Each keylist row is visited once, so a duplicated token adds its key only once and
            // tokens matching no row are ignored.
            for (int i = 0; i < rowCount; i++) {
                String symbol = (String)model.getValueAt(i, valueIndex);
                int found = -1;
                int size = column.size();
                for (int t = 0; t < size; t++) {
                    Object token = column.get(t);
                    if (symbol.equals(token)) {
                        found = t;
                        break;
                    }
                }
                // With keys 1, 2 and 4 for values A, B and C, the text "A C" sums to 5. The sum
                // equals a bitwise OR only while the keys are distinct powers of two.
                if (found != -1) {
                    Integer key = (Integer)model.getValueAt(i, keyIndex);
                    keySum += key.intValue();
                }
            }
            setSelectValue(keySum);
        } catch (NoSuchElementException | NumberFormatException exc) {
            Global.err(getViewContext(), "can't load from " + value, exc);
            return true;
        }
        return false;
    }

    /**
     * Load criteria value and enabled flag.
     * @param criteriaValue String criteria value
     * @param enabled boolean enabled flag
     * @param negated - not used for multiple choice selector
     * @param modifier - not used for multiple choice selector
     */
    @Override
    protected boolean doLoadSelectValue(String criteriaValue, boolean enabled, boolean negated,
            Modifier modifier) {
        // setEnabled is a no-op in this class, so the enabled flag leaves the selector unchanged.
        boolean res = loadSValue(criteriaValue);
        setEnabled(enabled);
        return res;
    }

    /**
     * Load integer select value.
     * @param value String
     */
    private boolean loadSValue(String value) {
        // "5" is taken as the stored integer directly. Text such as "A C" fails to parse, is
        // logged, and is then converted through the keylist sum.
        try {
            setSelectValue(Integer.valueOf(value));
        } catch (NumberFormatException exc) {
    		Loggers.logMaskedThrowable(logger, exc);
    		return loadSelectValue(value);
        }
        return false;
    }

    @Override
    public CellRenderer getRenderer() {
        // The renderer is built once, with the same keylist parameters, and cached for later
        // calls.
        if (getCellRenderer() == null) {
            MultipleChoiceRenderer renderer = new MultipleChoiceRenderer(getViewContext());
            renderer.init(myKeylistName, myKeyColumn, myValueColumn, mySeparator);
            setCellRenderer(renderer);
        }
        return getCellRenderer();
    }

    /**
     * Generate WHERE expression.
     * @return the condition
     */  
    @Override
    protected Condition getSelectTerm() {
        // No value or a disabled selector yields the empty condition, which getAllSQL drops.
        if (!isSelectEnabled() || getSelectValue() == null) {
            return Condition.of();
        }
        String sqlTemplate = getSqlTemplate();
        if (sqlTemplate == null) {
            return Condition.of();
        }
        // Unlike the base class, the integer is written into the SQL text with no binding.
        // Template "FLAGS & @ <> 0" with value 5 gives "FLAGS & 5 <> 0", and only the first '@' is
        // replaced.
        int index = sqlTemplate.indexOf('@');
        return Condition.of(index == -1 ? sqlTemplate
                : sqlTemplate.substring(0, index) + getValueSQL() + sqlTemplate.substring(index + 1));
    }

    @Override
    protected String getValueSQL() {
        // The selection is always an Integer once loaded, so its text is a plain number.
        return getSelectValue().toString();
    }

    @Override
    public void setEnabled(boolean newValue) {
        // ignored by the multiple choice selector
    }

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		MultipleChoiceSelector that = (MultipleChoiceSelector) object;
		// Besides the inherited state, two selectors are equal only with the same keylist
		// parameters and separator.
		return Objects.equals(myKeylistName, that.myKeylistName)
				&& Objects.equals(myKeyColumn, that.myKeyColumn)
				&& Objects.equals(myValueColumn, that.myValueColumn)
				&& Objects.equals(mySeparator, that.mySeparator)
				&& super.equals(object);
	}

	@Override
	public int hashCode() {
		// Combines the same fields as equals, keeping the two consistent.
		return 31 * super.hashCode() + Objects.hash(myKeylistName, myKeyColumn, myValueColumn, mySeparator);
	}
}
