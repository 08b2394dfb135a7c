package xcnf.core.keylist;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import xcnf.core.context.ViewContext;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;

/**
 * A keylist standing for another one, which {@link #createProxiedKeylist()} supplies on first use; after
 * {@link #clearProxiedKeyList()} the next use supplies it anew, so the proxy follows the state of its owner.
 */
public abstract class AbstractKeylistProxy<K, V> implements Keylist<K, V> {

    /**
     * Null until first use and again after clearProxiedKeyList(); it is read only through
     * proxied().
     */
    private Keylist<K, V> proxiedKeylist;

    /**
     * @return the view context of the keylists
     */
    public abstract ViewContext getViewContext();

    /**
     * @return the keylist to work on now
     */
    public abstract Keylist<K, V> createProxiedKeylist();

    /**
     * Drops the keylist in use, so the next call works on a newly supplied one.
     */
    public void clearProxiedKeyList() {
        // Settings made through setReload or setStaticReload went to the dropped keylist; the
        // proxy keeps none of them, so the next keylist starts without them.
        proxiedKeylist = null;
    }

    /**
     * Every delegating method goes through here, so a cleared proxy is refilled on its next call.
     * If createProxiedKeylist() returns null, the delegating call throws NullPointerException and
     * the next call asks again.
     */
    private Keylist<K, V> proxied() {
        if (proxiedKeylist == null) {
            proxiedKeylist = createProxiedKeylist();
        }
        return proxiedKeylist;
    }

    @Override
    public void setStaticReload(boolean staticReload) {
        proxied().setStaticReload(staticReload);
    }

    @Override
    public void setReload(boolean reload) {
        proxied().setReload(reload);
    }

    @Override
    public boolean mustReload() {
        return proxied().mustReload();
    }

    @Override
    public void reload() throws InterruptedException, ExecutionException {
        proxied().reload();
    }

    @Override
    public void rehash() {
        proxied().rehash();
    }

    @Override
    public void init() {
        proxied().init();
    }

    @Override
    public V getValue(Object k) {
        return proxied().getValue(k);
    }

    @Override
    public boolean containsKey(Object k) {
        return proxied().containsKey(k);
    }

    @Override
    public K getKey(String value) {
        return proxied().getKey(value);
    }

    @Override
    public int getRow(Object key) {
        return proxied().getRow(key);
    }

    @Override
    public FilterModel getModel() {
        return proxied().getModel();
    }

    @Override
    public ViewModel getBaseModel() {
        return proxied().getBaseModel();
    }

    @Override
    public int getValueIndex() {
        return proxied().getValueIndex();
    }

    @Override
    public int getKeyIndex() {
        return proxied().getKeyIndex();
    }

    @Override
    public int getValidIndex() {
        return proxied().getValidIndex();
    }

    @Override
    public AbstractSelector getValueSelector() {
        return proxied().getValueSelector();
    }

    @Override
    public AbstractSelector getValidSelector() {
        return proxied().getValidSelector();
    }

    @Override
    public Map<String, K> getValueMap() {
        return proxied().getValueMap();
    }
}
