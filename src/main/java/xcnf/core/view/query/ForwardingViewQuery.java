package xcnf.core.view.query;

import java.util.List;

/**
 * A view query passing everything to another one; subclasses change single calls.
 */
public class ForwardingViewQuery implements ViewQuery {

    private final ViewQuery delegate;

    public ForwardingViewQuery(final ViewQuery delegate) {
        this.delegate = delegate;
    }

    /**
     * Final, so subclasses can reach the wrapped query but cannot replace it.
     */
    protected final ViewQuery delegate() {
        return delegate;
    }

    @Override
    public String getSQL() {
        return delegate.getSQL();
    }

    @Override
    public List<Object> getBindings() {
        return delegate.getBindings();
    }
}
