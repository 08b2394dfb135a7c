package xcnf.core.keylist;

import java.util.Objects;

import xcnf.core.context.ViewContext;

/**
 * Builds the {@link KeylistManager} of a view context: with the built-in keylists, and with the keylists marked for
 * preloading in XCNF_KEYLIST already loaded.
 */
public final class KeylistManagerBuilder {

    private final ViewContext ctx;

    private KeylistManagerBuilder(ViewContext ctx) {
        // Fails here on a null context rather than in build().
        this.ctx = Objects.requireNonNull(ctx);
    }

    public static KeylistManagerBuilder builder(ViewContext ctx) {
        return new KeylistManagerBuilder(ctx);
    }

    public KeylistManager build() {
        // The steps run in this order: init, then the built-in keylists, then preloading.
        // preload() first reads XCNF_KEYLIST through the context's content data source.
        KeylistManager keylistManager = KeylistManager.newKeyListManager(ctx);
        keylistManager.init();
        keylistManager.addBuildinKeylists();
        keylistManager.preload(KeylistDescription.queryPreloadedKeylistDescriptions(ctx));
        return keylistManager;
    }
}
