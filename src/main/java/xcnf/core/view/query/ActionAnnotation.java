package xcnf.core.view.query;

import java.util.Map;
import java.util.Optional;

/**
 * An action run before or after saving: the SQL statement {@code with}, or the function
 * {@code call} with the statement's values as arguments.
 */
public final class ActionAnnotation extends Annotation {

    private final Optional<String> with;
    private final Optional<String> call;
    private final boolean performOnUpgrade;

    ActionAnnotation(final Type type, final Map<String, Object> attributes) {
        super(type);
        // A value that is not a JSON string fails this cast with ClassCastException.
        this.with = Optional.ofNullable((String) attributes.get("with"));
        this.call = Optional.ofNullable((String) attributes.get("call"));
        // Only the value true, in any case, turns it on; a missing attribute becomes "null" and
        // thus false.
        this.performOnUpgrade = Boolean.parseBoolean(String.valueOf(attributes.get("upgrade")));
    }

    public Optional<String> getWith() {
        return with;
    }

    public Optional<String> getCall() {
        return call;
    }

    public boolean isPerformOnUpgrade() {
        return performOnUpgrade;
    }
}
