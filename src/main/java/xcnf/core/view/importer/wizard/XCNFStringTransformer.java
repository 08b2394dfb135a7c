package xcnf.core.view.importer.wizard;

import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A function transforming any object into a string; null and blank results become null.
 */
public final class XCNFStringTransformer implements Function<Object, String> {

    /**
     * One shared instance; the class keeps no state, so it can be shared freely.
     */
    private static final Function<Object, String> INSTANCE = new XCNFStringTransformer();

    private XCNFStringTransformer() {
        // singleton
    }

    public static Function<Object, String> instance() {
        return INSTANCE;
    }

    @Override
    public String apply(Object input) {
        // Null becomes an empty string first so that defaultIfBlank maps it to null, just like
        // blank text.
        final String transformedInput = Objects.toString(input, "");
        return StringUtils.defaultIfBlank(transformedInput, null);
    }
}
