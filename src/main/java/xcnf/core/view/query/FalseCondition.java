package xcnf.core.view.query;

import java.util.Collections;
import java.util.List;

/**
 * A {@link Condition} that is evaluated to false, e.g., generates <code>WHERE 1=0</code>.
 * 
 * 
 */
public final class FalseCondition implements Condition {

    /**
     * One shared instance, since it holds no state.
     */
    private static final FalseCondition SINGLETON = new FalseCondition();

    private FalseCondition() {
        // resolved by static method
    }

    /**
     * @return singleton instance
     */
    public static FalseCondition get() {

        return SINGLETON;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSQL() {
        return "1=0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> getBindings() {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSingleTerm() {
        // The text "1=0" needs no parentheses, so negating it gives "NOT 1=0".
        return true;
    }

}
